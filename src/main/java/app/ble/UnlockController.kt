/*
 * Runs one BLE unlock session. startUnlocking refuses to start if a session is already running,
 * marks the session running, checks permissions, arms a main-thread timeout and starts a scan; the
 * first device found goes to a connector, whose UnlockAttemptCallback supplies keys, retries and
 * reports the outcome. The running flag lives in BackendState under Backend.BLE, while the bound
 * service, scanner, connector, retry count and callbacks are fields these steps share. Errors and
 * results are posted to a Handler on the main looper. finishExecution releases and unbinds the
 * service, clears the running flag, drops pending posts and stops the scanner.
 */
package app.ble

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import salto.KeyProvider as KeyCallback
import salto.SaltoCallback as PreDeviceListener
import salto.SaltoCallback as ResultListener
import salto.SaltoCallback as UnlockCallbacks
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import saltoerrors.SaltoError as ErrorResult
import saltokeys.Key2
import saltoparams.KeyResult
import saltoparams.SaltoMode as ProtocolVersion
import saltoparams.BleConnectionManager as UnlockMode
import saltoparams.RetrieveParams as UnlockParams

/**
 * Base class for unlocking an access point over Bluetooth Low Energy: it scans for a device,
 * connects to it and reports the outcome through the callbacks on the main thread.
 */
abstract class UnlockController {
    /**
     * Created on the main looper by startUnlocking. Every callback and the timeout are posted
     * through it, and while it is null, reportError only logs.
     */
    private var callbackHandler: Handler? = null
    private var callbacks: UnlockCallbacks? = null
    private var provider: KeyCallback? = null
    /**
     * Starting value of currentRetries for each session; with 3, a device gets at most three
     * connection attempts before the error is reported.
     */
    private val numberOfRetries = 3
    private var currentRetries = 0
    private var connector: BleConnection? = null

    private var scanner: BleScanner2? = null

    private var bleService: JustinBleService? = null
    private var attemptedBind = false
    /**
     * Attempt count handed to the connector on each start; it is separate from the retries counted
     * in currentRetries.
     */
    private val connectAttempts = 3

    /**
     * 10 000 ms, used both as the scan duration and as the delay of the session timeout posted in
     * startUnlocking.
     */
    private val scanTimeout = 10 * 1000

    private val logger: Logger
    private val appContext: Context
    private val preChecks: BlePermissionChecker
    /**
     * attemptedBind is cleared on connect and on disconnect, so bindService can bind again once
     * the earlier bind has settled.
     */
    private val serviceServConn = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast holds only for the service's LocalBinder. A failed initialize is only
            // logged and bleService stays set, so attempts still use it.
            bleService = (service as JustinBleService.LocalBinder).service
            if (bleService != null) if (!bleService!!.initialize()) {
                logger.error("Unable to initialize Bluetooth")
            }
            attemptedBind = false
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
            attemptedBind = false
        }
    }

    private var unlockParams =
        UnlockParams.Builder().connectionMode(UnlockMode.STANDARD_MODE).saltoMode(ProtocolVersion.V1).build()


    protected constructor(context: Context) {
        this.logger = LoggerFactory.getLogger(UnlockController::class.java)
        this.appContext = context
        this.preChecks = BlePermissionChecker(context)
        // Binding starts before the permission check, so a missing Bluetooth permission throws out
        // of the constructor after the bind request was made.
        bindService()
        val bluetoothException = preChecks.checkBluetoothPermissions()
        if (bluetoothException != null) {
            throw bluetoothException
        }
    }

    /**
     * Scans for a device and connects to the first one found.
     */
    private fun startScan(unlockingParams: UnlockParams) {
        logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")
        // A new scanner is created on each call; it is stored in scanner after startScan returns,
        // so finishExecution can stop it.
        val scanner = BleScanner2(appContext)
        scanner.startScan(
            unlockingParams.scanFilter,
            scanTimeout,
            object : BleScanner2.ScanCallback2 {
                override fun onDeviceFound(scannedDevice: ScannedDevice?) {
                    // A null device is treated as the scan ending without a match and is reported
                    // as 410, the same code onTimeout uses.
                    if (scannedDevice != null) {
                        val logString = String.format(
                            "Success called with device: %s - Address: %s - Path Loss: %s",
                            scannedDevice.name,
                            scannedDevice.address,
                            scannedDevice.rssi
                        )
                        logger.debug(logString)
                        notifyPreDeviceFound()
                        // A null key makes retrieveKey ask the KeyCallback for a key on this
                        // first attempt.
                        connectToDevice(appContext, scannedDevice, null, unlockingParams)
                    } else {
                        logger.debug("Timeout reached with no devices found")
                        reportError(ErrorResult(410))
                    }
                }

                override fun onScanError(error: ErrorResult) {
                    reportError(error)
                }
            })
        this.scanner = scanner
    }

    private fun finishExecution() {
        logger.debug("finishExecutionTasks")
        logger.info("\u04ff Elapsed time: " + ElapsedTimer.elapsedSeconds() + " sec")
        // The unbind may throw if the service is not bound; that is ignored so the remaining
        // cleanup still runs.
        this.bleService?.release()
        try {
            appContext.unbindService(this.serviceServConn)
        } catch (throwable: Throwable) {
            // the service may not be bound
        }
        // Clearing the flag turns later startUnlockAttempt, succeed and notifyPreDeviceFound calls
        // into no-ops. cancelCallbacks then removes the pending timeout and any undelivered posts.
        setRunning(false)
        cancelCallbacks()
        val currentScanner = this.scanner
        currentScanner?.stopScan()
    }

    /**
     * Read and written through BackendState under Backend.BLE rather than kept in this object.
     */
    private val isRunning: Boolean
        get() = BackendState.getState(Backend.BLE)

    private fun setRunning(running: Boolean) {
        BackendState.setState(Backend.BLE, running)
    }

    private fun connectToDevice(
        context: Context,
        scannedDevice: ScannedDevice,
        key: Key2?,
        unlockingParams: UnlockParams
    ) {
        startUnlockAttempt(context, scannedDevice, key, unlockingParams)
    }

    private fun startUnlockAttempt(
        context: Context,
        scannedDevice: ScannedDevice,
        key: Key2?,
        unlockingParams: UnlockParams
    ) {
        // A retry or found device arriving after finishExecution (timeout, error or success) stops
        // here without reporting.
        if (!isRunning) {
            logger.debug("Executed executeConnectDevice when Running = false")
            return
        }
        logger.debug("\u04ff Connecting to " + scannedDevice.address + "...")
        logger.info("\u04ff Scanning finished, connecting...")
        val service = this.bleService
        // The service is null until onServiceConnected runs, or after a disconnect; either case is
        // reported as 500.
        if (service == null) {
            reportError(ErrorResult(500))
            return
        }
        val connector =
            BleConnectionFactory.getConnector(context, service, scannedDevice)
        // Each attempt gets a fresh UnlockAttemptCallback carrying that attempt's key: null on the
        // first attempt, the updated key on retries.
        connector.start(key, this.connectAttempts, UnlockAttemptCallback(
            key,
            unlockingParams,
            context,
            scannedDevice
        ))
        this.connector = connector
    }


    /**
     * Posted in startUnlocking, it fires unless finishExecution removes it first, so it bounds the
     * whole session, connection included, and not only the scan.
     */
    private fun onTimeout() {
        logger.debug("Fired timeout of " + this.scanTimeout)
        reportError(ErrorResult(410))
    }

    /**
     * Bind the BLE service.
     */
    private fun bindService() {
        synchronized(this) {
            // attemptedBind stops a second bind request while one is pending.
            if (bleService == null && !attemptedBind) {
                attemptedBind = true
                val bleIntent = Intent(appContext, JustinBleService::class.java)
                appContext.bindService(bleIntent, this.serviceServConn, Context.BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Starts unlocking an access point: binds the BLE service, checks the permissions
     * and scans for a device until the scan timeout fires.
     */
    protected fun startUnlocking(
        keyCallback: KeyCallback,
        callbacks: UnlockCallbacks,
        unlockingParams: UnlockParams
    ) {
        bindService()
        logger.debug("\u04ff Starting access point unlocking...")
        ElapsedTimer.start()

        // A session already running is refused with 401. onErrorPosted skips finishExecution for
        // that code, so the running session carries on.
        if (this.isRunning) {
            reportError(ErrorResult(401))
            return
        }

        val serviceIntent = Intent(appContext, JustinBleService::class.java)
        appContext.bindService(serviceIntent, this.serviceServConn, Context.BIND_AUTO_CREATE)
        this.callbacks = callbacks
        this.provider = keyCallback
        this.callbackHandler = Handler(appContext.mainLooper)

        synchronized(this) {
            // The flag is set before the permission check. A permission error then goes through
            // reportError, whose onErrorPosted clears the flag unless the code is 401.
            setRunning(true)
            val permissionErrorResult = preChecks.checkPermissions()
            if (permissionErrorResult == null) {
                val handler = this.callbackHandler!!
                // The timeout is armed before the scan starts: 10 000 ms later, onTimeout reports
                // 410 if the session has not finished.
                handler.postDelayed({ this.onTimeout() }, scanTimeout.toLong())
                // Reset for each session so retries used in an earlier session don't carry over.
                currentRetries = numberOfRetries
                try {
                    startScan(unlockingParams)
                } catch (e: ErrorResult) {
                    reportError(e)
                } catch (e: Exception) {
                    reportError(ErrorResult(400))
                }
                return
            }
            reportError(permissionErrorResult)
        }
    }

    private fun notifyPreDeviceFound() {
        if (isRunning) {
            logger.info("\u04ff Pre device Found: " + ElapsedTimer.elapsedSeconds() + " sec")
            this.callbackHandler?.post { this.onDeviceFound() }
        }
    }

    /**
     * This runs in the main thread because callbackHandler is on main thread
     */
    private fun onDeviceFound() {
        logger.info("\u04ff Device Found: " + ElapsedTimer.elapsedSeconds() + " sec")
        // PreDeviceListener, ResultListener and UnlockCallbacks are import aliases of one type, so
        // this cast succeeds whenever callbacks is non-null.
        val preDevice = this.callbacks as? PreDeviceListener
        preDevice?.onStarted()
    }

    /**
     * This runs in this thread
     */
    private fun reportError(e: ErrorResult) {
        logger.error(e.localizedMessage!!)
        // The error reaches the listener on the main thread; cleanup happens there too, in
        // onErrorPosted.
        this.callbackHandler?.post { this.onErrorPosted(e) }
    }

    /**
     * This runs in the main thread because callbackHandler is on main thread
     */
    private fun onErrorPosted(e: ErrorResult) {
        try {
            if (this.callbacks != null) {
                // The finally block runs cleanup even if the listener throws; the connector is
                // cancelled after finishExecution.
                this.callbacks!!.onError(e)
            }
        } finally {
            if (e.code != 401) {
                this.finishExecution()
                if (this.connector != null) {
                    this.connector!!.cancel()
                }
            }
        }
    }


    /**
     * This runs in this thread.
     */
    private fun succeed(result: OpResultReport) {
        if (this.isRunning) {
            // finishExecution runs before the post because it removes every pending message on the
            // handler; posting first would drop the result.
            finishExecution()
            this.callbackHandler?.post { this.onResultPosted(result) }
        }
    }

    /**
     * This runs in the main thread because callbackHandler is on main thread
     */
    private fun onResultPosted(result: OpResultReport) {
        if (this.callbacks is ResultListener) {
            val delegate = this.callbacks as ResultListener?
            val payload = result.getAuditTrail()
            delegate!!.onResult(payload)
        }
        // With callbacks cleared, a later error post finds no listener.
        callbacks = null
    }

    private fun cancelCallbacks() {
        this.callbackHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Handles the outcome of a connection attempt and supplies the digital key.
     */
    private inner class UnlockAttemptCallback(
        private val key: Key2?,
        private val unlockParams: UnlockParams,
        private val context: Context,
        private val scannedDevice: ScannedDevice
    ) :
        ProcessCallback {
        override fun onError(ex: ErrorResult, updatedKey: Key2?) {
            // Logs how many retries were used before this failure, for example 0 on the first.
            logger.debug("Error startUnlocking onFailure numberOfRetries: " + (numberOfRetries - currentRetries))
            // Only a failure that returns an updated key is retried, on the same device and
            // without a new scan. Starting from 3, failures take currentRetries to 2 and 1 (each
            // retried) and then 0 (reported), so three attempts in all.
            if (updatedKey != null) {
                currentRetries--
                scanner = null
                if (currentRetries > 0) {
                    logger.warn("Retrying connection with previous device...")
                    startUnlockAttempt(context, scannedDevice, updatedKey, unlockParams)
                } else {
                    reportError(ex)
                }
            } else {
                reportError(ex)
            }
        }

        override fun retrieveKey(params: KeyResult): Key2? {
            val providedKey: Key2?
            if (key != null) {
                logger.debug("Retrying with digital key: " + key.keyId)
                return key
            } else {
                // A provider that throws is treated like one that returns null.
                providedKey = try {
                    provider?.provide(params)
                } catch (t: Throwable) {
                    null
                }
                // A missing or invalid key is reported as 402, and null goes back to the
                // connector.
                if (providedKey == null || !providedKey.isValid()) {
                    logger.error("Provided key is not valid")
                    reportError(ErrorResult(402))
                    return null
                } else {
                    // Add the supported unlocking mode to the key
                    KeyTagCodec.addUnlockingMode(providedKey, unlockParams.mode)
                    return providedKey
                }
            }
        }

        override fun onReport(deviceRawResult: OpResultReport) {
            logger.debug("Success startUnlocking with numberOfRetries: " + (numberOfRetries - currentRetries))
            // succeed ignores the report if the session has already finished, for example after
            // the timeout.
            succeed(deviceRawResult)
        }
    }


}
