package com.assaabloy.mobilekeys.api.filelogger

/**
 * The engine's logger: a message with "{}" places and the values that fill them (a Throwable
 * among the values is logged with its stack trace).
 */
interface Log4KeysLogger {

    fun trace(message: String?, vararg arguments: Any?)

    fun debug(message: String?, vararg arguments: Any?)

    fun info(message: String?, vararg arguments: Any?)

    fun warn(message: String?, vararg arguments: Any?)

    fun error(message: String?, vararg arguments: Any?)
}
