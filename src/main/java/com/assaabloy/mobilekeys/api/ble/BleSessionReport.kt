/*
 * Records the timeline and outcome of one Bluetooth session with a reader and writes it to a
 * shared logger. Callbacks such as onConnect, onTimeout, onEotReceived and onDisconnect update a
 * few mutable fields and log a timestamped event. The constructor and the no-argument onClose
 * write start and end banners. getReport later reads the same fields to build a multi-line
 * summary. Each callback overwrites what an earlier one stored, so the report shows only the
 * latest attempt, status and disconnect state.
 */
package com.assaabloy.mobilekeys.api.ble

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.reader.EndOfTransmission
import com.assaabloy.mobilekeys.api.ble.channel.ChannelState
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.lang.reflect.Method

class BleSessionReport(private val openingRequest: OpeningTriggerAction) {

    /**
     * Zero means no event has been logged yet; the first logEvent call sets it.
     */
    private var startTime: Long = 0
    private var lastEventTime: Long = 0
    private var connectionAttempts: Int = 0
    private var disconnectState: SessionState? = null
    private var readerDisconnectCode: EndOfTransmission? = null
    private var readerTimeoutType: TIMEOUT_TYPE = TIMEOUT_TYPE.NONE
    /**
     * Starts as a failure, so a session that never reaches onClose(status), onTimeout or
     * onEotReceived reports a Bluetooth communication failure.
     */
    private var openingStatus: OpeningStatus? = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED

    init {
        logMessage(
                "======== Start BLe session with device " + openingRequest.getReaderAddress() +
                        " ========")
    }

    /**
     * Starts from toString() and adds one line per field. A null status, disconnect state or
     * reader code is left out, while attempts and timeout type always appear. If the line
     * separator property is absent, StringBuilder appends the text "null".
     */
    fun getReport(): String {
        val stringBuilder = StringBuilder(toString())
                .append(LINE_SEPARATOR)
                .append("Connection attempts remaining: ")
                .append(connectionAttempts)
        if (openingStatus != null) {
            stringBuilder
                    .append(LINE_SEPARATOR)
                    .append("Opening status: ")
                    .append(openingStatus)
        }
        if (disconnectState != null) {
            stringBuilder
                    .append(LINE_SEPARATOR)
                    .append("Disconnect state: ")
                    .append(disconnectState)
        }
        if (readerDisconnectCode != null) {
            stringBuilder
                    .append(LINE_SEPARATOR)
                    .append("PeripheralDevice code: ")
                    .append(readerDisconnectCode)
        }
        stringBuilder
                .append(LINE_SEPARATOR)
                .append("PeripheralDevice Timeout type: ")
                .append(readerTimeoutType)

        return stringBuilder.toString()
    }

    fun onClose() {
        logMessage(
                "======== End BLe session with device " + openingRequest.getReaderAddress() +
                        " ========")
    }

    fun onConnect(attemptNumber: Int) {
        // Overwrites rather than adds, so the field holds the attemptNumber of the latest call.
        connectionAttempts = attemptNumber
        logEvent("Connect to device: " + openingRequest.getReaderAddress() + ", attempt: "
                + connectionAttempts)
    }

    fun onClose(openingStatus: OpeningStatus) {
        this.openingStatus = openingStatus
        logEvent("Closing with opening status: " + openingStatus.toString())
    }

    fun onDisconnect(state: SessionState) {
        disconnectState = state
        // The reader code in this message is set only if onEotReceived ran before this call.
        logEvent("Disconnecting from device, with " + connectionAttempts +
                " connections attempts remaining, reader close code: " + readerDisconnectCode)
    }

    fun onTimeout(channelState: ChannelState) {
        // Channel states other than these four leave the timeout type unchanged, yet the status
        // below is still set to timed out.
        when (channelState) {
            ChannelState.APDU -> readerTimeoutType = TIMEOUT_TYPE.READER_APDU
            ChannelState.FRAGMENT -> readerTimeoutType = TIMEOUT_TYPE.READER_FRAGMENT
            ChannelState.BLUETOOTH, ChannelState.CONNECTION -> readerTimeoutType = TIMEOUT_TYPE.READER_BLE
            else -> {}
        }
        openingStatus = OpeningStatus.TIMED_OUT
        logEvent("Timeout: " + channelState.name)
    }

    fun fragmentReceived(payload: ByteArray?) {
        logEvent(
                String.format(
                        "",
                        RECEIVED_PREFIX,
                        payload!!.size,
                        HexUtils.toHex(payload)))
    }

    fun sendingFragment(fragment: ByteArray?) {
        logEvent(
                String.format(
                        "",
                        SENT_PREFIX,
                        fragment?.size ?: 0,
                        HexUtils.toHex(fragment)))
    }

    fun onEotReceived(eotCode: EndOfTransmission) {
        // Replaces any status set earlier, including a timeout.
        openingStatus = eotCode.status
        readerDisconnectCode = eotCode
    }

    /**
     * Durations are measured from the first logged event, and deltas from the previous one. For
     * example, events at 1000, 1250 and 1400 ms of elapsed realtime log durations 0, 250 and 400,
     * with deltas 0, 250 and 150.
     */
    fun logEvent(message: String) {
        val now = SystemClock.elapsedRealtime()
        if (startTime == 0L) {
            startTime = now
            lastEventTime = startTime
        }
        val elapsed = now - startTime
        val delta = now - lastEventTime
        logMessage("Event: " + message + ", duration: " + elapsed + "ms, delta: " + delta + "")
        lastEventTime = now
    }

    override fun toString(): String {
        return "Session # $openingRequest"
    }

    fun getOpeningRequest(): OpeningTriggerAction {
        return this.openingRequest
    }

    fun getDisconnectState(): SessionState? {
        return this.disconnectState
    }

    fun getReaderDisconnectCode(): EndOfTransmission? {
        return this.readerDisconnectCode
    }

    fun getReaderTimeoutType(): TIMEOUT_TYPE {
        return this.readerTimeoutType
    }

    fun getOpeningStatus(): OpeningStatus? {
        return this.openingStatus
    }

    /**
     * The logger's two placeholders put the " # " separator between the fixed prefix and the
     * message.
     */
    private fun logMessage(message: String) {
        LOGGER.info("BLE Session: {}{}", MESSAGE_INLINE_SEPARATOR, message)
    }

    enum class TIMEOUT_TYPE {
        NONE, READER_APDU, READER_FRAGMENT, READER_BLE
    }

    private companion object {
        private val LOGGER: Log4KeysLogger = createLogger()
        private val LINE_SEPARATOR: String? = System.getProperty("line.separator")
        private const val SENT_PREFIX = "phone -> reader"
        private const val RECEIVED_PREFIX = "phone <- reader"
        private const val MESSAGE_INLINE_SEPARATOR = " # "

        // The logger factory method is resolved reflectively and cached for later lookups.
        private fun createLogger(): Log4KeysLogger {
            try {
                val cache = ReflectionCache.methodCache
                // The resolved method is kept in the shared cache under this key, so later calls
                // skip the reflective lookup.
                var factoryMethod = cache[-697036319]
                if (factoryMethod == null) {
                    factoryMethod = (ReflectionCache.resolveClass(752, 0.toChar(), 43) as Class<*>)
                            .getMethod("", Class::class.java)
                    cache[-697036319] = factoryMethod
                }
                // The null receiver makes this a static call, with this class passed as the only
                // argument.
                return (factoryMethod as Method).invoke(null, BleSessionReport::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Rethrows the cause when there is one, so an exception thrown inside the factory
                // surfaces directly rather than wrapped by Method.invoke.
                throw e.cause ?: e
            }
        }
    }
}
