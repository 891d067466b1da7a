/*
 * Base for BLE processes that share a context, a JustinBleService and a ProcessStatus. Subclasses
 * fill in connected, receiver and key. stop clears the active and started flags before
 * unregistering the receiver.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import saltokeys.Key2
import com.saltosystems.justinmobile.sdk.ble.JustinBleService

abstract class BaseJustinProcess(
    protected val context: Context,
    protected val bleService: JustinBleService,
    protected val status: ProcessStatus
) : JustinProcess {

    var connected: Boolean = true
        protected set

    protected var receiver: BroadcastReceiver? = null
    protected var key: Key2? = null

    open fun stop() {
        status.setActive(false)
        status.setStarted(false)
        unregisterReceiver()
    }

    /**
     * Any exception is swallowed and reported as false, such as the one Android raises for a
     * receiver that is not registered. This lets stop run more than once.
     */
    protected fun unregisterReceiver(): Boolean {
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (ex: Exception) {
            false
        }
    }
}
