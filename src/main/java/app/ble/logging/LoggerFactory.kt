/*
 * Each getLogger call wraps a new AndroidLogger around the tag from LogTagFormatter, with nothing
 * cached or shared; each level calls the android.util.Log method of that level, and the
 * two-argument forms pass the cause along with the message.
 */
package app.ble.logging

import android.util.Log
import app.ble.LogTagFormatter

/** Hands out loggers that write to Android's log, tagged with the class name (LogTagFormatter). */
object LoggerFactory {

    /**
     * JvmStatic lets Java code call LoggerFactory.getLogger(X.class) directly.
     */
    @JvmStatic
    fun getLogger(cls: Class<*>): Logger = AndroidLogger(LogTagFormatter.tagFor(cls))

    private class AndroidLogger(private val tag: String) : Logger {
        override fun debug(msg: String) { Log.d(tag, msg) }
        override fun info(msg: String) { Log.i(tag, msg) }
        override fun warn(msg: String) { Log.w(tag, msg) }
        override fun error(msg: String) { Log.e(tag, msg) }
        override fun info(msg: String, cause: Throwable) { Log.i(tag, msg, cause) }
        override fun error(msg: String, cause: Throwable) { Log.e(tag, msg, cause) }
    }
}
