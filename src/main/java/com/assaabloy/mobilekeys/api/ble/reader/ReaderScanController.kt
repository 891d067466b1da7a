/*
 * Runs BLE reader scanning and the connection sessions that follow it. Scan results, visibility
 * changes and GATT callbacks come into one controller, which asks the opening-trigger mediator
 * whether to open a reader over the network or over BLE, and posts the outcomes as events on the
 * EventBus. The public entry points queue work on the LooperExecutor, and the companion tasks then
 * work on the shared ScanSession there. The session is lateinit and is built by the startScan
 * task, so most members need that task to have run first. A BLE attempt holds the BleEventListener
 * coordinator until endSession releases it; endSession then either finishes a deferred stop or
 * restarts scanning.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import callbacks.CompletionCallback
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import it.cydenia.app.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.analytics.device2.DeviceInfo as NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.protocol.session.ReaderFactory
import com.assaabloy.mobilekeys.api.ble.reader.connection.SessionBuilder
import com.assaabloy.mobilekeys.api.ble.reader.connection.SessionTimeoutListener
import com.assaabloy.mobilekeys.api.ble.channel.ChannelState
import com.assaabloy.mobilekeys.api.ble.scan.filter.BleDeviceFilter
import com.assaabloy.mobilekeys.api.ble.reader.gatt.session.BleGattCallback
import com.assaabloy.mobilekeys.api.ble.gatt.callback.BleGattSession
import com.assaabloy.mobilekeys.api.ble.gatt.callback.ConnectionOptions
import com.assaabloy.mobilekeys.api.ble.gatt.connection.GattConnector as BleGattSessionImpl
import com.assaabloy.mobilekeys.api.ble.scan.cache.AdvertisementCache
import com.assaabloy.mobilekeys.api.ble.scan.core.cache.BleConnectionManager as BaseBleManager
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEventHandler
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.ScanRegistry
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScannedDevice
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.BleController
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.ScanCallbackRegistry
import com.assaabloy.mobilekeys.api.ble.scan.ScanSession as ScanSessionImpl
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.BleEventListener
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReaderConnectionControllerImpl
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.LooperExecutor
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.event.EventBus
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.EventPublisher
import com.assaabloy.mobilekeys.common.util.state.StateMatcher
import com.decoder.state.CharDecodeState
import com.decoder.state.DecodeCursor
import com.decoder.state.LongDecodeState
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Locale

/**
 * One instance serves as the callback for several collaborators: startScanning passes it to the
 * GATT connector, the scan session, the reader tracker and the root opening trigger, so all their
 * events arrive at these overrides.
 */
class ReaderScanController(
    private val executor: LooperExecutor,
    private val connectionEvents: BleController,
    private val readerRegistry: ScanRegistry,
    private val connectionManager: BleGattCallback,
    private val scanResultHandler: SessionBuilder,
    private val readerFactory: ReaderFactory,
    private var scanListener: ScanModule.ReaderRegistry,
) : BleScanner, ReaderConnectionListener, BleController, ScanCallbackRegistry,
        ScanEventHandler, SessionTimeoutListener, ConnectionOptions {

    /**
     * Holds the SystemClock.elapsedRealtime value taken when the scheduleExitRange task restarts
     * scanning. It is zero until that happens, and it is passed with each session report to
     * statistics.publish.
     */
    private var lastScanTime = 0L
    /**
     * A new report is made for each attempt in startConnection. The session callbacks that read it
     * throw if it is read before the first attempt.
     */
    private lateinit var sessionReport: BleSessionReport
    /**
     * Set only after connect succeeds, and never reset here, so it keeps the last opened action.
     * It stays null before the first open, which is why readers of it use safe calls.
     */
    private var currentAction: OpeningTriggerAction? = null
    /**
     * Callback of a stop that was deferred while this controller held the coordinator. stopTask
     * runs it in place of the callback passed to the later stop call.
     */
    private var pendingCallback: CompletionCallback? = null
    /**
     * Set when a stop is deferred; endSession checks it to run the stop once the connection
     * session has ended.
     */
    private var reopenPending = false

    /**
     * The logger comes from a static factory method found by reflection, invoked with this class.
     * The Method is cached in ReflectionCache.methods, so the lookup runs only while that cache
     * entry is absent.
     */
    private val logger: Log4KeysLogger = try {
        var loggerFactory = ReflectionCache.methods.get(-697036319)
        if (loggerFactory == null) {
            loggerFactory = (ReflectionCache.loadClass(752, '\u0000', 43) as Class<*>)
                .getMethod("", Class::class.java)
            ReflectionCache.methods.put(-697036319, loggerFactory)
        }
        (loggerFactory as Method).invoke(null, ReaderScanController::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Rethrows the cause so callers see the factory's own exception rather than the reflection
        // wrapper; with no cause, the caught throwable is rethrown.
        throw e.cause ?: e
    }

    /**
     * Every access goes through the lateinit field, so reading it before startScanning assigns the
     * session throws UninitializedPropertyAccessException.
     */
    private val scanSession: ScanSession
        get() = session
    private lateinit var session: ScanSession

    override fun getReaderConnectionListener(): ReaderConnectionListener = this

    override fun getScanConfiguration(): ScanConfiguration = scanSession.scanConfiguration

    override fun listReaders(): List<Reader> = scanSession.readerTracker.listReaders()

    /**
     * Posts to the EventBus instance for the session's context, so it also needs an initialized
     * session.
     */
    private fun sendReaderEvent(event: Any) {
        EventBus.getInstance(scanSession.context).post(event)
    }

    /**
     * The busy check runs on the caller's thread. startConnection checks again on the executor,
     * because the connection may have become busy before the task runs.
     */
    override fun open(reader: Reader, type: OpeningType) {
        if (canConnect(reader)) {
            executor.execute { openTask(this, reader, type) }
        }
    }

    /**
     * No busy check here. openNetworkTask tries the network first and only falls back to open when
     * that fails and fallbackToBle is true.
     */
    override fun openNetwork(reader: Reader, type: OpeningType, fallbackToBle: Boolean) {
        executor.execute { openNetworkTask(this, reader, fallbackToBle, type) }
    }

    /**
     * Tells the mediator first, then starts scanning, then forwards the event to the wrapped
     * BleController. onNoReadersInRange does the same in reverse, stopping the scan.
     */
    override fun onReadersInRange() {
        scanSession.mediator.readersInRange()
        scanSession.readerScanner.startScan()
        connectionEvents.onReadersInRange()
    }

    override fun onNoReadersInRange() {
        scanSession.mediator.noReadersInRange()
        scanSession.readerScanner.stopScan()
        connectionEvents.onNoReadersInRange()
    }

    override fun onBleEnabled() {
        connectionEvents.onBleEnabled()
    }

    override fun onBleDisabled() {
        connectionEvents.onBleDisabled()
    }

    override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType) {
        sendReaderEvent(ReaderEvents.opened(reader, type))
    }

    override fun onReaderConnectionFailed(reader: Reader?, type: OpeningType?, status: OpeningStatus) {
        sendReaderEvent(ReaderEvents.failed(reader, type, status))
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        sendReaderEvent(ReaderEvents.closed(reader, result))
    }

    /**
     * Assumes every BleDevice the tracker reports is a Reader; any other type makes the cast
     * throw.
     */
    override fun onReaderAppeared(device: BleDevice) {
        sendReaderEvent(ReaderVisibilityEvent.readerAppeared(device as Reader))
    }

    override fun onReaderUpdated(device: BleDevice) {
        sendReaderEvent(ReaderVisibilityEvent.readerUpdated(device as Reader))
    }

    override fun onReaderDisappeared(device: BleDevice) {
        sendReaderEvent(ReaderVisibilityEvent.readerDisappeared(device as Reader))
    }

    /**
     * Passes the tracker and its identity hash to AdvertisementCache before starting the mediator,
     * then announces scanningStarted. onScanStopped mirrors this with its own constants and
     * stopTask on the mediator.
     */
    override fun onScanStarted() {
        val current = scanSession
        AdvertisementCache.dispatch(arrayOf<Any?>(current.readerTracker), 1912005875, -1912005874,
            System.identityHashCode(current.readerTracker))
        current.mediator.start()
        EventBus.getInstance(current.context).post(ScanStateEvent.scanningStarted())
    }

    override fun onScanStopped() {
        val current = scanSession
        AdvertisementCache.dispatch(arrayOf<Any?>(current.readerTracker), -1447127985, 1447127985,
            System.identityHashCode(current.readerTracker))
        current.mediator.stop()
        EventBus.getInstance(current.context).post(ScanStateEvent.scanningStopped())
    }

    /**
     * Handles one advertisement. Results are dropped while the scanner is flagged active, which
     * stop sets before its task runs, and also when the session is closed or Bluetooth is off.
     * Otherwise the device goes through the tracker, and if no connection is busy the mediator's
     * decision selects network, network with BLE fallback, or BLE. Any other decision does
     * nothing.
     */
    override fun onScanResult(device: ScannedDevice) {
        if (scanSession.readerScanner.isActive()) {
            // Reached between stop setting the active flag and stopTask clearing it, so results
            // that arrive during shutdown go no further.
            logger.warn(decode(46, 0, '\u0000').intern())
            return
        }
        if (scanSession.closed || !BleSupportHelper.isBleEnabled(scanSession.context)) {
            logger.warn(decode(57, 46, 27370.toChar()).intern())
            return
        }
        val current = scanSession
        // Busy is read before the tracker processes the device, so the tracker is updated even
        // when the result is then ignored.
        val busy = current.connection.isBusy()
        val reader = current.readerTracker.process(device) as Reader
        if (!busy) {
            // The binding's trigger action supplies both the decision, through action(), and the
            // reader address and opening type used later on.
            val binding = current.mediator.onScanReceivedInternal(current.context, reader)
            val decision = binding.triggerActionViaDispatch.action()
            val action = binding.triggerActionViaDispatch
            if (StateMatcher.isAnyOf(decision,
                    arrayOf(TriggerDecision.NETWORK, TriggerDecision.NETWORK_WITH_BLE_FALLBACK))) {
                val type = action.openingType()
                // The fallback flag is true only for NETWORK_WITH_BLE_FALLBACK. For a plain
                // NETWORK decision, a failed network open ends the attempt with no BLE try.
                openNetwork(reader, type, decision == TriggerDecision.NETWORK_WITH_BLE_FALLBACK)
                return
            }
            if (decision == TriggerDecision.BLE) {
                // When another reader still holds the connection, the attempt is closed at once
                // with BUSY so the mediator does not wait for a session that never started.
                if (!isReaderPending(reader)) {
                    startConnection(action)
                    return
                }
                current.mediator.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType())
            }
            return
        }
        // Reached only when the connection was busy; the result has already refreshed the tracker.
        logger.warn(decode(53, 103, 30429.toChar()).intern())
    }

    /**
     * CLOSED ends the report. Any other state is logged under a readable form of its enum name.
     */
    override fun onSessionStateChanged(state: SessionState) {
        if (state == SessionState.CLOSED) {
            sessionReport.onClose()
            return
        }
        val report = sessionReport
        val format = decode(17, 384, 30543.toChar()).intern()
        val name = state.name
        // First letter upper case, the rest lower case, then one fixed substring replaced. A name
        // READY, for example, becomes Ready before that replacement.
        val readableName = name.substring(0, 1).uppercase(Locale.ROOT) +
            name.lowercase(Locale.ROOT).substring(1).replace(
                decode(1, 401, 24077.toChar()).intern(),
                decode(1, 402, 16784.toChar()).intern(),
                false
            )
        report.logEvent(String.format(format, readableName))
    }

    /**
     * The order matters: the report is updated, the transaction is ended and the link dropped,
     * listeners get TIMED_OUT, and endSession then frees the coordinator. The reader and type are
     * null if no attempt has succeeded yet.
     */
    override fun onTimeout(state: ChannelState) {
        sessionReport.onTimeout(state)
        scanSession.connection.endTransaction()
        scanSession.connection.disconnect()
        val reader = currentAction?.reader()
        val type = currentAction?.openingType()
        onReaderConnectionFailed(reader, type, OpeningStatus.TIMED_OUT)
        logger.debug(decode(24, 493, '\u0000').intern())
        endSession()
    }

    /**
     * Only records the value on the report, and always returns true.
     */
    override fun onConnected(device: BleDevice, value: Int): Boolean {
        sessionReport.onConnect(value)
        return true
    }

    override fun onSendingFragment(bytes: ByteArray) {
        sessionReport.sendingFragment(bytes)
    }

    override fun onFragmentReceived(bytes: ByteArray) {
        sessionReport.fragmentReceived(bytes)
    }

    /**
     * The mediator gets the status the report derives, while the event sent to listeners uses the
     * status carried in the end-of-transmission bytes. SUCCESS gives a closed event with the
     * payload, and any other status gives a failed event.
     */
    override fun onEotReceived(bytes: ByteArray) {
        val eot = EndOfTransmission(bytes)
        sessionReport.onEotReceived(eot)
        scanSession.connection.endTransaction()
        // Statistics are published before the listeners are told, with lastScanTime as the
        // reference time.
        scanSession.statistics.publish(sessionReport, lastScanTime)
        scanSession.mediator.sessionFinished(currentAction?.getReaderAddress(), sessionReport.getOpeningStatus(),
            currentAction?.openingType())
        if (eot.status == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(currentAction?.reader(),
                OpeningResult(eot.status, eot.payload, currentAction?.openingType()))
            return
        }
        onReaderConnectionFailed(currentAction?.reader(), currentAction?.openingType(), eot.status)
    }

    /**
     * Disconnection always goes through endSession, which frees the coordinator and then either
     * runs a deferred stop or restarts scanning.
     */
    override fun onDisconnected(device: BleDevice?, state: SessionState) {
        val address = DeviceFormatter.addressOf(device)
        logger.debug(decode(39, 454, '\u0000').intern() + address +
            decode(10, 444, 56915.toChar()).intern() + state.name)
        sessionReport.onDisconnect(state)
        endSession()
    }

    /**
     * The device must be a non-null Reader, or the cast at the start throws. The failure is
     * reported to listeners, the report and the statistics as BLUETOOTH_COMMUNICATION_FAILED, and
     * endSession runs last.
     */
    override fun onConnectionFailed(device: BleDevice?, state: SessionState) {
        val address = DeviceFormatter.addressOf(device)
        logger.warn(decode(41, 403, '\u0000').intern() + address +
            decode(10, 444, 56915.toChar()).intern() + state.name)
        val reader = device as Reader
        val type = currentAction?.openingType()
        val status = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
        onReaderConnectionFailed(reader, type, status)
        sessionReport.onDisconnect(state)
        sessionReport.onClose(status)
        scanSession.statistics.publish(sessionReport, lastScanTime)
        // The mediator is keyed by the formatted address here, not by the action's reader address
        // as in onEotReceived.
        scanSession.mediator.sessionFinished(address, status, currentAction?.openingType())
        endSession()
    }

    /**
     * False when no reader is tracked; true as soon as one tracked reader supports enhanced tap.
     */
    fun isScanAllowed(): Boolean {
        val readers = scanSession.readerTracker.listReaders()
        return readers.any { it.isEnhancedTapSupported() }
    }

    /**
     * Queues scheduleExitRange, which stamps lastScanTime and restarts scanning unless the scanner
     * is already running.
     */
    fun scheduleEnterRange() {
        executor.execute { scheduleExitRange(this) }
    }

    /**
     * Queues checkExit, which restarts scanning only when the connection is not busy.
     */
    fun scheduleExitRange() {
        executor.execute { checkExit(this) }
    }

    /**
     * Each call builds a new ScanSession on the executor and assigns it over any earlier one.
     */
    fun startScan(context: Context, configuration: ScanConfiguration) {
        executor.execute { startScanning(this, context, configuration) }
    }

    /**
     * The active flag is set at once, on the caller's thread, so onScanResult ignores results
     * queued before stopTask runs. stopTask clears the flag at its end. The flag is skipped if the
     * executor is shut down or no session exists, but the task is queued either way.
     */
    fun stop(callback: CompletionCallback?) {
        if (!executor.isShutdown()) {
            if (this::session.isInitialized) {
                scanSession.readerScanner.setActive(true)
            }
        }
        executor.execute { stopTask(this, callback) }
    }

    companion object {
        /**
         * Data and seed read by methodName when it builds reflective method names.
         */
        private var methodNameData: ByteArray? = null
        private var methodNameSeed = 0
        /**
         * Encoded characters that decode reads by offset. They are filled once when the companion
         * is initialized.
         */
        private lateinit var charTable: CharArray
        /**
         * Fixed key passed to mixMethod for every character.
         */
        private var charKey = 0L

        init {
            methodNameData = byteArrayOf()
            methodNameSeed = 72
            loadCharTable()
        }

        /**
         * Views the bytes as a char buffer, two bytes per char in the ByteBuffer default
         * big-endian order, and copies exactly 822 chars into the table.
         */
        private fun loadCharTable() {
            val chars = CharArray(822)
            ByteBuffer.wrap("".toByteArray(charset(""))).asCharBuffer().get(chars, 0, 822)
            charTable = chars
            charKey = 2486046804748392719L
        }

        /** Decodes [length] characters of the character table, starting at [offset]. */
        private fun decode(length: Int, offset: Int, key: Char): String = try {
            val cursor = DecodeCursor()
            val values = LongArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val position = cursor.index
                val encoded = charTable[offset + position]
                val first = transformMethod().invoke(null, encoded.code) as Long
                values[position] = mixMethod().invoke(null, first, position.toLong(), charKey, key.code) as Long
                // The loop ends only because advanceMethod moves cursor.index forward.
                advanceMethod().invoke(null, cursor, cursor)
            }
            val chars = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val position = cursor.index
                chars[position] = values[position].toInt().toChar()
                advanceMethod().invoke(null, cursor, cursor)
            }
            String(chars)
        } catch (e: Throwable) {
            // Reflection wraps exceptions thrown by the invoked method, so the cause is rethrown.
            throw e.cause ?: e
        }

        /**
         * Each of these resolvers looks up a static method on a class loaded through
         * ReflectionCache and stores it under a fixed key. Later calls reuse the cached Method
         * instead of looking it up again.
         */
        private fun transformMethod(): Method {
            var method = ReflectionCache.methods.get(-1082056856)
            if (method == null) {
                method = (ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>)
                    .getMethod(methodName(0, 1, 0), Int::class.javaPrimitiveType)
                ReflectionCache.methods.put(-1082056856, method)
            }
            return method as Method
        }

        private fun mixMethod(): Method {
            var method = ReflectionCache.methods.get(1116823229)
            if (method == null) {
                val longType = Long::class.javaPrimitiveType
                method = (ReflectionCache.loadClass(472, '\u0000', 53) as Class<*>)
                    .getMethod("", longType, longType, longType, Int::class.javaPrimitiveType)
                ReflectionCache.methods.put(1116823229, method)
            }
            return method as Method
        }

        private fun advanceMethod(): Method {
            var method = ReflectionCache.methods.get(-1046026790)
            if (method == null) {
                method = (ReflectionCache.loadClass(2027, 59588.toChar(), 20) as Class<*>)
                    .getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                ReflectionCache.methods.put(-1046026790, method)
            }
            return method as Method
        }

        /** Builds a reflective method name from [methodNameData]. */
        private fun methodName(seed: Byte, shift: Int, length: Short): String {
            var index = seed * 4 + 4
            val data = methodNameData
            val count = length * 3
            var value = 110 - shift * 3
            val bytes = ByteArray(1 - count)
            val last = 0 - count
            var position = 0
            // Data is null only before the companion init runs. In that case the start value is
            // lowered by the index.
            if (data == null) {
                val next = index + 1
                value = -index + value
                index = next
            }
            while (true) {
                bytes[position] = value.toByte()
                if (position == last) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                position++
                val step = data!![index]
                index++
                value = -step + value
            }
        }

        private fun mobileKeys(): MobileKeys = MobileKeysApi.getInstance().getMobileKeys()

        /**
         * Fetches the BleEventListener from the MobileKeys instance through a cached reflective
         * accessor. It works as the shared lock for connections: acquire, isHeldBy and release are
         * all called on it.
         */
        private fun coordinator(): BleEventListener {
            val keys = mobileKeys()
            return try {
                var accessor = ReflectionCache.methods.get(591161422)
                if (accessor == null) {
                    accessor = (ReflectionCache.loadClass(45, 38409.toChar(), 44) as Class<*>).getMethod("")
                    ReflectionCache.methods.put(591161422, accessor)
                }
                (accessor as Method).invoke(keys) as BleEventListener
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Assumes the MobileKeys instance is an InternalMobileKeys; the cast throws otherwise.
         */
        private val statistics: StatisticsRecorder
            get() = (mobileKeys() as InternalMobileKeys).statisticsRecorder()

        /**
         * Manual opens go through startConnection like scan-driven ones, so they share the
         * coordinator check and the busy check.
         */
        private fun openTask(controller: ReaderScanController, reader: Reader, type: OpeningType) {
            val action = OpeningTriggerAction.openReader(reader, type)
            controller.startConnection(action)
        }

        private fun openNetworkTask(controller: ReaderScanController, reader: Reader, fallbackToBle: Boolean,
                type: OpeningType) {
            // The synchronous network attempt always runs first. Only when it returns false and
            // fallback is requested does open queue a BLE attempt.
            if (!controller.isNetworkOpen(reader) && fallbackToBle) {
                controller.open(reader, type)
            }
        }

        /**
         * Stamps lastScanTime just before restarting the scanner, and does neither while the
         * scanner reports running.
         */
        private fun scheduleExitRange(controller: ReaderScanController) {
            if (!controller.hasActiveSession()) {
                controller.logger.info(decode(31, 690, 22518.toChar()).intern())
                controller.lastScanTime = SystemClock.elapsedRealtime()
                controller.scanSession.readerScanner.startScan()
            }
        }

        private fun checkExit(controller: ReaderScanController) {
            if (!controller.scanSession.connection.isBusy()) {
                controller.scanSession.readerScanner.startScan()
            }
        }

        private fun stopTask(controller: ReaderScanController, callback: CompletionCallback?) {
            // While a connection session holds the coordinator, the stop is deferred until it ends.
            if (coordinator().isHeldBy(controller)) {
                // While the deferred stop waits, the state below records it so that endSession can
                // call stop(null) later.
                controller.logger.debug(decode(68, 721, 28170.toChar()).intern())
                controller.reopenPending = true
                controller.pendingCallback = callback
                return
            }
            // A stop before any startScan has nothing to tear down, so the callback runs at once.
            if (!controller::session.isInitialized) {
                callback?.invoke()
                return
            }
            // Teardown order: the scanner stops, the session is marked closed so late results are
            // dropped, the mediator and scanner tasks go, the link is cut, and the tracker is
            // cleared and detached from the listener.
            controller.scanSession.readerScanner.stop()
            controller.logger.info(decode(33, 789, '\u0000').intern())
            val current = controller.scanSession
            current.close()
            current.mediator.destroy()
            current.readerScanner.cancelTasks()
            current.connection.disconnect()
            current.readerTracker.clear()
            controller.scanListener.setTracker(null)
            // A deferred stop's callback takes priority. When endSession retries the stop it
            // passes null, so the original caller's callback runs here exactly once.
            val pending = controller.pendingCallback
            controller.pendingCallback = null
            controller.reopenPending = false
            if (pending != null) {
                pending.invoke()
            } else callback?.invoke()
            // Cleared last, so scan results stay ignored for the whole teardown.
            controller.scanSession.readerScanner.setActive(false)
        }

        /**
         * Builds a full ScanSession. The GATT connector, the scanner and the tracker all get this
         * controller as their callback, and the root opening trigger is created against it before
         * being stored as the session's mediator.
         */
        private fun startScanning(controller: ReaderScanController, context: Context,
                configuration: ScanConfiguration) {
            val deviceFilter = BleDeviceFilter(0.toByte())
            val lockServiceCodeUuids = configuration.lockServiceCodeUuids()
            val readerConnectionParams = configuration.getReaderConnectionParams()
            val paramsBuilder = deviceFilter.connectionParamsBuilder()
            val gattSession = BleGattSessionImpl(context, controller.executor, lockServiceCodeUuids, controller,
                readerConnectionParams, paramsBuilder)
            configuration.getRootOpeningTrigger().create(controller)
            val signalFilterCreator = configuration.getReaderScanningParams().getSignalFilterCreator()
            val readerTracker = controller.createReaderTracker(configuration, controller.executor, signalFilterCreator)
            val rootOpeningTrigger = configuration.getRootOpeningTrigger()
            val sessionStatistics = EventPublisher(statistics)
            val readerScanner: BaseBleManager = ScanSessionImpl(context, controller.executor, controller, configuration)
            // The scanner registers its receiver before the session field is assigned, so
            // callbacks it triggers at that moment would find the previous session or none.
            readerScanner.registerReceiver()
            controller.session = ScanSession(deviceFilter, context, readerTracker, rootOpeningTrigger,
                sessionStatistics, configuration, readerScanner, gattSession)
            val filter = IntentFilter(decode(94, 517, 20596.toChar()).intern())
            filter.addAction(decode(48, 611, '\u0000').intern())
            // The tracker is handed to scanListener only once the session exists; stopTask hands
            // it null again.
            controller.scanListener.setTracker(controller.scanSession.readerTracker)
            controller.logger.info(decode(31, 659, 4862.toChar()).intern())
        }
    }

    /** Returns whether the connection is busy with another reader. */
    private fun isReaderPending(reader: Reader): Boolean {
        // No current device, or a device that is not a Reader, counts as not pending. [reader]
        // only appears in the warning.
        val activeReader = scanSession.connection.currentDevice() as? Reader ?: return false
        val busy = scanSession.connection.isBusy()
        if (busy) {
            logger.warn(decode(78, 159, '\u0000').intern(), activeReader, reader)
        }
        return busy
    }

    /**
     * Used both on the caller's thread in open and again in startConnection once the coordinator
     * is held.
     */
    private fun canConnect(reader: Reader): Boolean = !isReaderPending(reader)

    /** Opens the reader over the network when possible and returns whether that succeeded. */
    private fun isNetworkOpen(reader: Reader): Boolean {
        // Needs both network support on the reader and an available network. The call blocks the
        // executor thread until the network controller answers.
        if (reader.isNetworkSupported() && NetworkTriggerHelper.isNetworkAvailable(scanSession.context)) {
            val readerConnectionController = MobileKeysApi.getInstance().getReaderConnectionController()
            val controller = (readerConnectionController as ReaderConnectionControllerImpl).networkReaderController()
            // The URI is the scheme string resource, a short fixed separator, and the reader's
            // network address.
            val uri = StringBuilder().append(scanSession.context.getString(R.string.networkreaderscheme))
                .append(decode(3, 156, 60766.toChar()).intern())
                .append(reader.networkAddress())
                .toString()
            return controller.openNetworkReaderSynchronous(Uri.parse(uri))
        }
        return false
    }

    /**
     * True while the reader scanner reports running, which stops scheduleExitRange from restarting
     * it.
     */
    private fun hasActiveSession(): Boolean = scanSession.readerScanner.isRunning()

    private fun createReaderTracker(configuration: ScanConfiguration, scheduler: TaskScheduler,
            creator: SignalFilterCreator): SignalFilterReaderFactory =
        SignalFilterReaderFactory(configuration, scheduler, this, this, creator)

    /**
     * Acquires the coordinator first. If it is taken, BUSY is reported and nothing else happens.
     * Otherwise BLE is tried only when the connection is free and the configured predicate allows
     * it; it may pause scanning and builds a new report and connection. A successful connect keeps
     * the coordinator until endSession. Every other path releases it at the end.
     */
    private fun startConnection(action: OpeningTriggerAction) {
        val reader = action.reader()
        val type = action.openingType()
        logger.debug(decode(28, 237, '\u0000').intern() + action.action() +
            decode(13, 265, 44519.toChar()).intern() + type)
        if (!coordinator().acquire(this)) {
            logger.warn(decode(54, 278, '\u0000').intern())
            onReaderConnectionFailed(reader, type, OpeningStatus.BUSY)
            return
        }

        if (canConnect(reader) && getScanConfiguration().attemptBlePredicate().attemptBle(reader, type)) {
            if (scanSession.scanConfiguration.connectingToReaderStopsScanning()) {
                scanSession.readerScanner.pause()
            } else {
                logger.info(decode(52, 332, 37711.toChar()).intern())
            }
            sessionReport = BleSessionReport(action)
            val connection = scanResultHandler.build(getScanConfiguration().getReaderConnectionParams(), this,
                executor, readerFactory)
            // Only a successful connect records the action, counts a session and a connection, and
            // sends the opened event.
            if (scanSession.connection.connect(reader, connection)) {
                currentAction = action
                val sessionStatistics = scanSession.statistics
                sessionStatistics.counters.increment(StatisticEvent.Type.SESSION_OPENED)
                sessionStatistics.counters.increment(StatisticEvent.Type.CONNECTION_OPENED)
                onReaderConnectionOpened(reader, type)
                return
            }
            // A failed connect queues a scan restart. No failure event is sent on this path.
            scheduleEnterRange()
        }
        BleEventListener.release(coordinator(), this)
    }

    /**
     * Frees the coordinator before the stop retry, because stopTask defers again for as long as
     * this controller holds it.
     */
    private fun endSession() {
        BleEventListener.release(coordinator(), this)
        if (reopenPending) {
            stop(null)
            return
        }
        scheduleEnterRange()
    }

    /**
     * Groups the collaborators of one scan run. Only the closed flag changes after construction.
     */
    class ScanSession(
        private val deviceFilter: BleDeviceFilter,
        val context: Context,
        val readerTracker: SignalFilterReaderFactory,
        val mediator: OpeningTriggerMediator,
        val statistics: EventPublisher,
        val scanConfiguration: ScanConfiguration,
        val readerScanner: BaseBleManager,
        val connection: BleGattSession,
    ) {
        /**
         * Set by stopTask through close(); onScanResult drops results once it is true.
         */
        var closed = false
            private set

        fun close() {
            closed = true
        }

        /**
         * Writes each field after a decoded label and closes with a parenthesis.
         */
        override fun toString(): String {
            return StringBuilder()
                .append(decodePairs("", 22).intern()).append(deviceFilter)
                .append(decodePairs("", 10).intern()).append(context)
                .append(decodePairs("", 16).intern()).append(readerTracker)
                .append(decodePairs("", 25).intern()).append(mediator)
                .append(decodeLongs("", 2777).intern()).append(statistics)
                .append(decodeLongs("", 38821).intern()).append(scanConfiguration)
                .append(decodePairs("", 17).intern()).append(readerScanner)
                .append(decodePairs("", 13).intern()).append(connection)
                .append(decodePairs("", 13).intern()).append(closed).append(')')
                .toString()
        }

        /**
         * Compares every field, including the mutable closed flag. Two sessions are equal only if
         * both are closed or both open.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ScanSession) return false

            if (deviceFilter != other.deviceFilter) return false
            if (context != other.context) return false
            if (readerTracker != other.readerTracker) return false
            if (mediator != other.mediator) return false
            if (statistics != other.statistics) return false
            if (scanConfiguration != other.scanConfiguration) return false
            if (readerScanner != other.readerScanner) return false
            if (connection != other.connection) return false

            return closed == other.closed
        }

        override fun hashCode(): Int {
            var result = deviceFilter.hashCode()
            result = 31 * result + context.hashCode()
            result = 31 * result + readerTracker.hashCode()
            result = 31 * result + mediator.hashCode()
            result = 31 * result + statistics.hashCode()
            result = 31 * result + scanConfiguration.hashCode()
            result = 31 * result + readerScanner.hashCode()
            result = 31 * result + connection.hashCode()
            // closed takes part in the hash, so a session's hash code changes when close() is
            // called.
            result = 31 * result + if (closed) 1 else 0
            return result
        }

        private companion object {
            /**
             * Data and seed read by resolveMethodName.
             */
            private var nameTable: ByteArray? = null
            private var nameSeed = 0
            /**
             * Characters and a long used only by decodePairs and decodeLongs as fixed mixing
             * inputs.
             */
            private val secondKey = '\u1b91'
            private val secondMask = '\ue4d4'
            private val firstMask = '\u18fe'
            private val firstKey = '\u2e2d'
            private val longKey = 3486367291081316886L

            init {
                nameTable = byteArrayOf()
                nameSeed = 127
            }

            /** Decodes [encoded] two characters at a time and keeps the first [length] characters. */
            private fun decodePairs(encoded: String?, length: Int): String = try {
                val chars = encoded!!.toCharArray()
                val state = CharDecodeState()
                val decoded = CharArray(chars.size)
                state.index = 0
                val pair = CharArray(2)
                while (state.index < chars.size) {
                    val position = state.index
                    pair[0] = chars[position]
                    pair[1] = chars[position + 1]
                    var sum = 58224
                    repeat(16) {
                        val right = pair[1]
                        val left = pair[0]
                        val leftMix = (left.code + sum) xor
                            ((left.code shl 4) + (firstMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                        val first = roundMethod().invoke(null, right.code, leftMix, left.code ushr 5,
                            firstKey.code) as Char
                        pair[1] = first
                        val nextLeft = pair[0]
                        val rightMix = (first.code + sum) xor
                            ((first.code shl 4) + (secondMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                        val second = roundMethod().invoke(null, nextLeft.code, rightMix, first.code ushr 5,
                            secondKey.code) as Char
                        pair[0] = second
                        sum -= 40503
                    }
                    decoded[state.index] = pair[0]
                    decoded[state.index + 1] = pair[1]
                    // The loop ends only because pairAdvanceMethod moves state.index past the
                    // pair.
                    pairAdvanceMethod().invoke(null, state, state)
                }
                String(decoded, 0, length)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            /** Decodes [encoded] character by character with the given [key]. */
            private fun decodeLongs(encoded: String?, key: Int): String = try {
                val chars = encoded!!.toCharArray()
                val state = LongDecodeState()
                state.key = key
                val length = chars.size
                val values = LongArray(length)
                state.index = 0
                while (state.index < chars.size) {
                    val position = state.index
                    val value = longTransformMethod().invoke(null, chars[position].code, state, state) as Long
                    values[position] = value xor (longKey xor 0xfaa7149655534266uL.toLong())
                    longAdvanceMethod().invoke(null, state, state)
                }
                val decoded = CharArray(length)
                state.index = 0
                while (state.index < chars.size) {
                    val position = state.index
                    decoded[position] = values[position].toInt().toChar()
                    longAdvanceMethod().invoke(null, state, state)
                }
                String(decoded)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            /**
             * Resolves the four-int round function and caches it under its own key, the same way
             * transformMethod does.
             */
            private fun roundMethod(): Method {
                var method = ReflectionCache.methods.get(-327420348)
                if (method == null) {
                    val intType = Int::class.javaPrimitiveType
                    method = (ReflectionCache.loadClass(2126, '\u0000', 19) as Class<*>)
                        .getMethod(resolveMethodName(0, 0x1b, -1), intType, intType, intType, intType)
                    ReflectionCache.methods.put(-327420348, method)
                }
                return method as Method
            }

            private fun pairAdvanceMethod(): Method {
                var method = ReflectionCache.methods.get(-1488822954)
                if (method == null) {
                    method = (ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>)
                        .getMethod(resolveMethodName(0, 0, -1), Any::class.java, Any::class.java)
                    ReflectionCache.methods.put(-1488822954, method)
                }
                return method as Method
            }

            private fun longTransformMethod(): Method {
                var method = ReflectionCache.methods.get(-810763621)
                if (method == null) {
                    method = (ReflectionCache.loadClass(1008, 62684.toChar(), 18) as Class<*>)
                        .getMethod(resolveMethodName(0, 0x11, -1), Int::class.javaPrimitiveType,
                            Any::class.java, Any::class.java)
                    ReflectionCache.methods.put(-810763621, method)
                }
                return method as Method
            }

            private fun longAdvanceMethod(): Method {
                var method = ReflectionCache.methods.get(-276662121)
                if (method == null) {
                    method = (ReflectionCache.loadClass(1078, '\u0000', 19) as Class<*>)
                        .getMethod(resolveMethodName(0, 0x13, -1), Any::class.java, Any::class.java)
                    ReflectionCache.methods.put(-276662121, method)
                }
                return method as Method
            }

            /** Builds a reflective method name from [nameTable]. */
            private fun resolveMethodName(length: Short, shift: Int, start: Int): String {
                val data = nameTable
                var value = shift * 2 + 68
                val count = length * 3
                var index = start + 4
                val bytes = ByteArray(1 - count)
                val last = 0 - count
                var position = -1
                if (data == null) {
                    value = -value + index
                    position = -1
                }
                while (true) {
                    position++
                    index++
                    bytes[position] = value.toByte()
                    if (position == last) {
                        return String(bytes, Charsets.ISO_8859_1)
                    }
                    value = -data!![index] + value
                }
            }
        }
    }
}
