package app.ble.logging

/** The log of lock system B's classes. */
interface Logger {
    fun debug(msg: String)
    fun info(msg: String)
    fun warn(msg: String)
    fun error(msg: String)
    fun info(msg: String, cause: Throwable)
    fun error(msg: String, cause: Throwable)
}
