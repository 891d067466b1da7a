/*
 * Logger that discards every message and cause, for use where no output is wanted.
 */
package app.ble

import app.ble.logging.Logger

class NoOpLogger : Logger {
    override fun debug(msg: String) = Unit
    override fun info(msg: String) = Unit
    override fun warn(msg: String) = Unit
    override fun error(msg: String) = Unit
    override fun info(msg: String, cause: Throwable) = Unit
    override fun error(msg: String, cause: Throwable) = Unit
}
