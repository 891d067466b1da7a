/*
 * Answers NFC reader commands as an Android host card emulation service by passing each command
 * APDU to a SEOS session and returning its response. A session is opened only when keys exist, the
 * NFC parameters allow it and the screen state permits, and only after this service acquires the
 * shared connection supervisor. Each APDU restarts an inactivity timer, and deactivation or that
 * timer closes the session and releases the supervisor. A counter shared by all instances groups
 * sessions into one unlock transaction: OPENED is reported on the first, CLOSED when the needed
 * count is reached, and a 750 ms timer reports CLOSED if the next session never comes.
 */
package com.assaabloy.mobilekeys.api.internal.hce

import android.content.Context
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.internal.BleEventListener
import com.assaabloy.mobilekeys.api.internal.ChannelConfig
import com.assaabloy.mobilekeys.api.internal.HceEventListener
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.NetworkReaderSessions
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.SeosSession
import com.assaabloy.mobilekeys.api.internal.event.EventBus
import com.assaabloy.mobilekeys.api.internal.statistics.ConnectionStatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEventType
import com.assaabloy.mobilekeys.api.internal.util.EventPublisher
import com.assaabloy.mobilekeys.common.device.display.ScreenStateChecker
import com.assaabloy.seos.access.apdu.StatusWord
import com.crypto.block.BlockCipher
import java.lang.reflect.Method

open class SeosApduService : HostApduService(), HceEventListener {

    private val logger: Log4KeysLogger

    /**
     * Last deactivation reason from the platform, -1 until the first deactivation; carried in
     * CLOSED events.
     */
    private var reason: Int = -1

    /**
     * Assigned only in processCommandApdu, after the supervisor has been acquired.
     */
    private lateinit var session: SeosSession

    /**
     * Per-instance inactivity timer: cleared and re-posted around every APDU, so the session
     * closes after `timeout` ms without a command.
     */
    private val timeoutHandler = Handler()

    companion object {
        // Milliseconds allowed between consecutive NFC sessions of one unlock transaction.
        private const val NFC_TRANSACTION_INTERVAL = 750L

        // Lives in the companion, so it is shared by every service instance; reset to 0 when the
        // unlock completes or its timer fires.
        private var numberOfNfcTransactionsOccurred = 0

        // Shared handler so a pending unlock timeout posted by one session can be cancelled when
        // the next session opens.
        val unlockTransactionTimeoutHandler: Handler by lazy { Handler() }

        private val keyTable = intArrayOf()

        private val nameTable = byteArrayOf()

        // Looks the method up once through the shared cache, calls it and rethrows the underlying cause on failure
        private fun callCached(key: Int, lookup: () -> Method, receiver: Any?, vararg args: Any?): Any? {
            // On a cache miss the lookup result is stored under the key, so later calls skip the
            // lookup; a null receiver means a static method is called.
            try {
                var method = ReflectionCache.methodCache[key]
                if (method == null) {
                    method = lookup()
                    ReflectionCache.methodCache[key] = method
                }
                return (method as Method).invoke(receiver, *args)
            } catch (e: Throwable) {
                // Unwraps the exception raised inside the invoked method; a failure with no cause
                // is rethrown as it is.
                throw e.cause ?: e
            }
        }

        // Runs one key through a reflectively resolved static int-to-int method; decode applies it
        // to every table entry on each call.
        private fun transformKey(value: Int): Int {
            return callCached(463610232, {
                (ReflectionCache.loadClass(922, 0.toChar(), 17) as Class<*>)
                    .getMethod("", Int::class.javaPrimitiveType)
            }, null, value) as Int
        }

        // Decodes an encrypted string constant, two ints per block of four chars
        private fun decode(encoded: IntArray, length: Int): String {
            // Works on two 32-bit halves per pair of ints: 16 rounds each XOR the left half with a
            // key, mix it and derive the new right half reflectively, then a swap and the last two
            // keys finish the block.
            val state = BlockCipher()
            val block = CharArray(4)
            val output = CharArray(encoded.size * 2)
            val keys = IntArray(keyTable.size) { transformKey(keyTable[it]) }
            state.index = 0
            // state.index is changed only by the reflective call made after each block is written,
            // which receives the state, so the loop depends on that call to move forward.
            while (state.index < encoded.size) {
                val position = state.index
                // Each int is split into its high and low 16 bits, giving four chars per pair; for
                // example 0x00010002 gives chars 0x0001 and 0x0002.
                block[0] = (encoded[position] shr 16).toChar()
                block[1] = encoded[position].toChar()
                block[2] = (encoded[position + 1] shr 16).toChar()
                block[3] = encoded[position + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // Reversing the keys before the rounds and again after the block runs the schedule
                // backwards while leaving the array order unchanged for the next block.
                BlockCipher.reverse(keys)
                for (round in 0 until 16) {
                    state.left = state.left xor keys[round]
                    val mixed = BlockCipher.mix(state.left)
                    val next = callCached(-1767166647, {
                        (ReflectionCache.loadClass(181, 18064.toChar(), 53) as Class<*>)
                            .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                    }, null, state, mixed, state, state) as Int
                    state.left = state.right
                    state.right = next
                }
                // Undoes the swap left by the final round, then applies keys 16 and 17 to the two
                // halves.
                val left = state.left
                state.left = state.right
                state.right = left xor keys[16]
                state.left = state.left xor keys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                BlockCipher.reverse(keys)
                // Int position i maps to char position 2i, so a pair at ints i and i+1 fills chars
                // 2i through 2i+3.
                val offset = state.index * 2
                output[offset] = block[0]
                output[offset + 1] = block[1]
                output[offset + 2] = block[2]
                output[offset + 3] = block[3]
                callCached(-1262417949, {
                    (ReflectionCache.loadClass(1761, 0.toChar(), 19) as Class<*>)
                        .getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                }, null, state, state)
            }
            // Only the first `length` chars are kept, dropping the rest of the last block.
            return String(output, 0, length)
        }

        // Builds `size` bytes from a start value, adding a delta from nameTable before each later
        // byte; the table is read only between bytes, so a one-byte result never touches it.
        private fun decodeName(first: Byte, second: Byte, third: Byte): String {
            val size = 1 - first * 3
            var value = 117 - second * 2
            var offset = 3 - third * 3
            val bytes = ByteArray(size)
            var index = 0
            while (true) {
                bytes[index] = value.toByte()
                index++
                offset++
                if (index == size) {
                    // Each byte becomes the char with the same low byte
                    return String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                // offset has already been advanced, so the delta read belongs to the next byte.
                value += nameTable[offset]
            }
        }
    }

    init {
        // The logger comes from a reflectively called static factory that is given this class.
        this.logger = callCached(-697036319, {
            (ReflectionCache.loadClass(752, 0.toChar(), 43) as Class<*>).getMethod("", Class::class.java)
        }, null, SeosApduService::class.java) as Log4KeysLogger
    }

    private val connectionSupervisor: BleEventListener
        get() {
            // Looked up again on each access by reflectively calling a no-argument method on the
            // current MobileKeys.
            val mobileKeys = mobileKeys
            return callCached(591161422, {
                (ReflectionCache.loadClass(45, 38409.toChar(), 44) as Class<*>).getMethod("")
            }, mobileKeys) as BleEventListener
        }

    private val eventReporter: EventPublisher
        get() = EventPublisher((mobileKeys as InternalMobileKeys).statisticsRecorder())

    open fun identifier(): String {
        // Decoded and interned, so each call returns the same String instance.
        return decode(intArrayOf(1062196814, 1363052915), 3).intern()
    }

    override fun getEventBroadcaster(): EventBus {
        return EventBus.getInstance(this)
    }

    override fun getLogger(): Log4KeysLogger {
        return logger
    }

    public override fun attachBaseContext(baseContext: Context?) {
        super.attachBaseContext(baseContext)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDeactivated(reason: Int) {
        // Saved before closing so that CLOSED events posted later, including by the unlock timer,
        // carry this reason.
        this.reason = reason
        closeSession()
    }

    private fun closeSession() {
        // Work happens only when the supervisor reports a release; the back-off passed is 0 while
        // more sessions are still needed.
        if (connectionSupervisor.release(this, transactionBackOff)) {
            // Cancels the inactivity timer so it cannot close again after deactivation.
            timeoutHandler.removeCallbacksAndMessages(null)

            session.close()

            // Example with two sessions needed: the first close sees 1 and starts the 750 ms
            // timer; a second tap in time cancels it, reaches 2 and resets the counter here.
            if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded) {
                numberOfNfcTransactionsOccurred = 0
            } else {
                val unlock = unlockTransactionTimeoutHandler
                unlock.postDelayed({ unlockTransactionTimeout() }, NFC_TRANSACTION_INTERVAL)
            }
        }
    }

    // Ends an unlock transaction that did not reach the needed number of NFC transactions
    private fun unlockTransactionTimeout() {
        // Reports the close itself, since reportOnClosed and onSessionClosedEvent report only when
        // the needed count was reached.
        eventReporter.recorder.record(ConnectionStatisticsEvent(StatisticsEventType.HCE_CLOSED, 0, 0L, "", 0L, 0L, 0L, ""))
        getEventBroadcaster().post(HceConnectionEvent(
                ReaderConnection(),
                ReaderConnectionEventType.CLOSED,
                reason,
                ReaderConnectionInfoType.INFO_NO_INFO))
        numberOfNfcTransactionsOccurred = 0

        // The 750 ms already waited counts toward the back-off; a configured 2000 ms leads to a
        // release with the remaining 1250 ms.
        if (transactionBackOffConfigured > NFC_TRANSACTION_INTERVAL) {
            if (connectionSupervisor.acquire(this)) {
                val timeLeft = transactionBackOffConfigured - NFC_TRANSACTION_INTERVAL
                connectionSupervisor.release(this, timeLeft)
            }
        }
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        // Null means no response is ready for this command.
        if (!shouldAttemptNfc()) return null

        // First APDU of a session: acquire the supervisor, count the session, cancel any pending
        // unlock timeout, then open the session.
        if (!connectionSupervisor.isHeldBy(this)) {
            if (!connectionSupervisor.acquire(this)) return null
            numberOfNfcTransactionsOccurred += 1
            unlockTransactionTimeoutHandler.removeCallbacksAndMessages(null)
            session = runSeos()
        }

        // Stopped before processing so the session cannot be closed while an APDU is being
        // handled.
        timeoutHandler.removeCallbacksAndMessages(null)

        val responseApdu = session.processApdu(commandApdu).toBytes()

        timeoutHandler.postDelayed({ this.closeSession() }, timeout)
        return responseApdu
    }

    override fun reportOnClosed(reporter: EventPublisher) {
        // Unlocks that ended early are recorded by unlockTransactionTimeout instead.
        if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded)
            reporter.recorder.record(ConnectionStatisticsEvent(StatisticsEventType.HCE_CLOSED, 0, 0L, "", 0L, 0L, 0L, ""))
    }

    override fun onSessionOpenedEvent(): Any? {
        // Only the first session of an unlock transaction produces OPENED.
        if (numberOfNfcTransactionsOccurred == 1) {
            return HceConnectionEvent(
                    ReaderConnection(),
                    ReaderConnectionEventType.OPENED,
                    -1,
                    ReaderConnectionInfoType.INFO_NO_INFO)
        }
        return null
    }

    override fun onSessionClosedEvent(): Any? {
        if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded) {
            return HceConnectionEvent(
                    ReaderConnection(),
                    ReaderConnectionEventType.CLOSED,
                    reason,
                    ReaderConnectionInfoType.INFO_NO_INFO)
        }
        return null
    }

    override fun onSessionInfoEvent(sw: StatusWord): Any? {
        // The info type is derived from the status word.
        val type = ReaderConnectionInfoType.fromStatusWord(sw)
        return HceConnectionEvent(
                ReaderConnection(),
                ReaderConnectionEventType.INFO,
                -1,
                type)
    }

    protected open fun runSeos(): SeosSession {
        // Passes this service as the event listener for the HCE channel session.
        return NetworkReaderSessions.openSession(mobileKeys, this, ChannelConfig.HCE)
    }

    protected open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    protected open val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    protected open fun shouldAttemptNfc(): Boolean {
        // hasKeys runs first, so the NFC parameters are read only when keys are present.
        return hasKeys() && attemptNfc &&
                (ScreenStateChecker.isScreenOn(applicationContext) || attemptNfcWithScreenOff)
    }

    private fun hasKeys(): Boolean {
        return try {
            val endpointInfo = mobileKeys.endpointInfo
            endpointInfo.isPersonalized() && !mobileKeys.listMobileKeys().isEmpty()
        } catch (e: Exception) {
            false
        }
    }

    private val attemptNfc: Boolean
        get() {
            val nfcParameters = this.nfcParameters
            return nfcParameters.attemptNfcPredicate().attemptNfc()
        }

    private val attemptNfcWithScreenOff: Boolean
        get() {
            val nfcParameters = this.nfcParameters
            return nfcParameters.attemptNfcWithScreenOff()
        }

    private val numberOfNfcTransactionsNeeded: Int
        get() = this.nfcParameters.numberOfNfcTransactionsNeeded()

    private val transactionBackOff: Long
        get() = if (numberOfNfcTransactionsOccurred < numberOfNfcTransactionsNeeded) 0 else transactionBackOffConfigured

    private val transactionBackOffConfigured: Long
        get() = this.nfcParameters.transactionBackOff()

    private val timeout: Long
        get() = (this.nfcParameters.timeout().takeIf { it.toInt() > 0 }?.toInt() ?: Integer.MAX_VALUE).toLong()
}
