package com.assaabloy.mobilekeys.api.filelogger

/** Logging of the engine to files, started and stopped by the app; stopping hands over the report. */
interface MobileKeysLogging {
    fun startLogging()

    fun stopLogging(): Log4keysReport
}
