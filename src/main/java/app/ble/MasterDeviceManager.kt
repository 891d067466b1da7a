/*
 * Drives one connection session to a scanned device. start resets the session state, runs the
 * subclass hooks, starts the flow, connects through bleService and registers a broadcast receiver
 * whose intents go to handleIntent. Outcomes reach the caller's ProcessCallback only through
 * internalCallback, which forwards the first error or report while flowState is active and then
 * marks it inactive, so later outcomes are dropped. cancel and finishExecution both remove the
 * receiver and return the state to IDLE; cancel also clears the callback and stops the current
 * operation.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.saltosystems.justinmobile.sdk.ble.JustinBleService

import au.com.ds.ef.EasyFlow
import au.com.ds.ef.StatefulContext
import saltoerrors.SaltoError as ErrorResult
import saltokeys.Key2 as DigitalKey
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import saltoparams.KeyResult as DigitalKeyRetrieveParams

abstract class MasterDeviceManager(val context: Context, val bleService: JustinBleService, private var device: ScannedDevice) : BleConnection {
    var flow: EasyFlow<StatefulContext>? = null
    private val logger: Logger = LoggerFactory.getLogger(MasterDeviceManager::class.java)
    var operation: BaseJustinProcess? = null
    private var callback: ProcessCallback? = null
    protected var request: DigitalKey? = null
    val state: ConnectionContext = ConnectionContext()
    val flowState: ProcessStatus = ProcessStatus()
    private var receiver: BroadcastReceiver? = null
    /**
     * Stands between the running flow and the caller. onError and onReport clear isActive before
     * forwarding, so each start delivers at most one of them. retrieveKey leaves the flag alone
     * and returns null when the session is inactive or there is no callback.
     */
    val internalCallback: ProcessCallback = object : ProcessCallback {
        override fun onError(ex: ErrorResult, key: DigitalKey?) {
            if (this@MasterDeviceManager.flowState.isActive) {
                this@MasterDeviceManager.flowState.setActive(false)
                this@MasterDeviceManager.callback?.onError(ex, key)
            }
        }

        override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            if (this@MasterDeviceManager.flowState.isActive) {
                val callback = this@MasterDeviceManager.callback
                if (callback != null) {
                    return callback.retrieveKey(digitalKeyRetrieveParams)
                }
            }
            return null
        }

        override fun onReport(opResultReportData: OpResultReport) {
            if (this@MasterDeviceManager.flowState.isActive) {
                this@MasterDeviceManager.flowState.setActive(false)
                this@MasterDeviceManager.callback?.onReport(opResultReportData)
            }
        }
    }

    override fun setDevice(justinBluetoothDevice: ScannedDevice) {
        device = justinBluetoothDevice
    }

    override fun start(
        dkr: DigitalKey?,
        major: Int,
        callback: ProcessCallback
    ) {
        flowState.setActive( true)
        flowState.setFinished(false)
        request = dkr
        this.callback = callback
        operation = null
        logger.debug("Starting flow version ")
        // The hooks run in the order execute, then prepare; after that the flow starts on the
        // freshly reset context in IDLE.
        execute()
        prepare()
        state.reset()
        state.state = SessionEvent.IDLE
        flow?.start(true, state)
        // Fails with error 400 only when the address is empty or connect returns false, and the
        // context also does not allow a disconnect action. An empty address skips the connect call
        // entirely. If disconnect is allowed, setup goes on to register the receiver.
        if ((this.device.address.isEmpty() || !bleService.connect(
                this.device.address
            )) && !state.isAllowed(SessionAction.disconnect)
        ) {
            finishExecution(ErrorResult(400))
            return
        }
        // Any receiver left from an earlier start is removed first, so two receivers never feed
        // the same manager.
        unregisterReceiverSafely()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }
        context.registerReceiverCompat(receiver!!, ProcessFactory.createIntentFilter())
    }

    protected abstract fun handleIntent(intent: Intent)
    protected abstract fun prepare()
    protected abstract fun execute()

    override fun cancel() {
        logger.debug("Canceling MasterDeviceManager processes...")
        this.flowState.setActive(false)
        this.flowState.setFinished(false)
        unregisterReceiverSafely()
        this.callback = null
        this.request = null
        this.disconnectGatt()
        this.state.state = SessionEvent.IDLE
        if (this.operation != null) {
            this.operation!!.stop()
        }
        logger.debug("MasterDeviceManager processes cancelled")
    }

    /**
     * fromErrorOrReport decides whether the GATT link is closed. The error always goes through
     * internalCallback, so it is dropped if the session is no longer active.
     */
    fun finishExecution(
        justinException: ErrorResult,
        fromErrorOrReport: Boolean = true,
        callbackError: DigitalKey? = null
    ) {
        this.logger.debug("Finishing execution with $justinException and force $fromErrorOrReport")
        this.request = null
        this.unregisterReceiverSafely()
        this.state.state = SessionEvent.IDLE
        if (fromErrorOrReport) {
            this.disconnectGatt()
        }
        internalCallback.onError(justinException, callbackError)
    }

    /**
     * unregisterReceiver throws for a receiver that is not currently registered. That exception is
     * swallowed and reported as false.
     */
    fun unregisterReceiverSafely(): Boolean {
        try {
            context.unregisterReceiver(this.receiver)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun disconnectGatt() {
        this.logger.debug("tryDisconnectGattIfConnected")
        try {
            bleService.disconnect()
            bleService.close()
        } catch (e: Exception) {
        }
    }
}
