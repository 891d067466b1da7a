/*
 * Wraps the base BLE scanner in a session with a one-minute timeout. A readiness call arms the
 * timeout and then runs the base readiness check; stopping or aborting disarms it before the base
 * work runs. The session is the timeout task's handler, and `handle` logs and calls
 * `scheduleRestart` when the scanner is running but not active. Scan settings add a match mode and
 * an all-matches callback type. The companion holds counters shared by all instances, a logger
 * found by reflection at class load, and routines that build log text through cached reflected
 * helpers.
 */
package com.assaabloy.mobilekeys.api.ble.scan

import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEventHandler
import com.assaabloy.mobilekeys.api.ble.scanner.BleScanner2
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.ScheduledTask
import com.assaabloy.mobilekeys.api.internal.events.SessionHandler
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.decoder.state.DecodeState
import java.lang.reflect.Method

/** Manages scan session timeout for BLE scanning. */
open class ScanSession(context: Context, scheduler: TaskScheduler,
                       handler: ScanEventHandler, settings: BleSettings)
    : BleScanner2(context, scheduler, handler, settings), SessionHandler<Any> {

    /**
     * One task serves every start and stop of this session; its delay is 60L * 1000 = 60 000 ms,
     * and `this` is passed as its handler.
     */
    private val timeout: ScheduledTask<Any> = ScheduledTask<Any>(scheduler, this, 60L * 1000)


    /**
     * `dispatchStart` ignores the token pair and identity hash and forwards only the args array,
     * so this ends in `startWithTimeout`; the Boolean returned is the base class readiness result.
     */
    final override fun isReady(): Boolean {
        return dispatchStart(arrayOf<Any?>(this), -878064334, 878064334, System.identityHashCode(this)) as Boolean
    }

    final override fun stopLeScan(): Boolean {
        // The modulo-128 counter updates only change the parities that later branches in
        // `buildScanSettings`, `handle` and the companion read.
        val next = indexB + 119
        indexA = next % 128
        val task = timeout
        // Disarm before the base stop: clear the flag and remove the task from its scheduler, so
        // no pending expiry stays queued once scanning stops.
        task.scheduled = false
        task.owner.remove(task)
        val allowed = super.stopLeScan()
        indexA = (indexB + 47) % 128
        return allowed
    }

    final override fun abortScan() {
        indexA = (indexB + 115) % 128
        val task = timeout
        // Same disarm order as in `stopLeScan`, so an aborted scan also leaves no timeout queued.
        task.scheduled = false
        task.owner.remove(task)
        super.abortScan()
        indexB = (indexA + 31) % 128
    }

    final override fun buildScanSettings(mode: Int): ScanSettings.Builder {
        val next = indexA + 97
        indexB = next % 128
        // Parity of indexA + 97 picks the match mode; for example, with indexA at 0 the sum is 97,
        // which is odd, so the aggressive mode is used.
        val parity = next % 2
        val settings = super.buildScanSettings(mode)
        val result = if (parity == 0) {
            settings.setMatchMode(0)
        } else {
            settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        }.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        indexA = (indexB + 5) % 128
        return result
    }

    final override fun handle(value: Any) {
        val log = logger6
        // For these empty and zero arguments both platform calls return 0, so the shift stays
        // -1751547554 and the mask becomes char 41370.
        val shift = -1751547554 - TextUtils.getTrimmedLength("")
        val mask = (41370 - View.getDefaultSize(0, 0)).toChar()
        val out = arrayOfNulls<Any>(1)
        _decStr("\u0000\u0000\u0000\u0000", "", shift, mask,
                "", out)
        log.debug((out[0] as String).intern())
        // A restart is scheduled only when the scanner reports running but not active; otherwise
        // the expiry is just logged.
        if (!isActive() && isRunning()) {
            val next = indexB + 63
            indexA = next % 128
            val message: Any?
            if (next % 2 != 0) {
                val shift2 = (Process.getThreadPriority(1) - 11) * 76
                val mask2 = (27223 shl TextUtils.indexOf("", '_')).toChar()
                val out2 = arrayOfNulls<Any>(1)
                _decStr("\u0000\u0000\u0000\u0000", "", shift2, mask2,
                        "",
                        out2)
                message = out2[0]
            } else {
                val shift2 = (Process.getThreadPriority(0) + 20) shr 6
                val mask2 = (TextUtils.indexOf("", '0') + 6600).toChar()
                val out2 = arrayOfNulls<Any>(1)
                _decStr("\u0000\u0000\u0000\u0000", "", shift2, mask2,
                        "",
                        out2)
                message = out2[0]
            }
            log.debug((message as String).intern())
            // Logging comes first so the message is written before the restart request.
            scheduleRestart()
        }
        indexA = (indexB + 115) % 128
    }

    /**
     * Exposes the base `isReady` to the companion, which cannot call `super` itself.
     */
    private fun superIsReady(): Boolean {
        return super.isReady()
    }

    /**
     * State here is shared by every ScanSession instance and set once when the class loads.
     */
    companion object {
        // 0xa06c311cf09de119 as a signed long
        private const val MASK_XOR = -0x5f93cee30f621ee7L
        private var keyOffset = 0
        private var keyBytes2: ByteArray? = null
        private val logger6: Log4KeysLogger
        private var maskChar2: Char = '\u0000'
        private var maskLong2: Long = 0L
        /**
         * Counters kept in 0..127 by the `% 128` on each update; only their parity steers any
         * branch.
         */
        private var indexA = 0
        private var indexB = 0
        private var stateA = 0
        private var stateB = 0
        private var maskInt2: Int = 0

        /**
         * Key bytes and mask constants are set before anything else, because `_decStr` and
         * `_buildString` read them.
         */
        init {
            val loggerKey: Int = -697036319
            initKeyBytes()
            stateA = 0
            stateB = 1
            indexA = 0
            indexB = 1
            initConstants()
            val logger = try {
                val cache = ReflectionCache.methodCache
                // The logger factory is cached in the shared method cache under loggerKey, so the
                // class lookup runs only while that entry is missing.
                var factory = cache[loggerKey]
                if (factory == null) {
                    factory = (ReflectionCache.findClass((ViewConfiguration.getScrollBarSize() shr 8)
                            + 752, (Process.myPid() shr 22).toChar(), 43 - KeyEvent.getDeadChar(0, 0)) as Class<*>)
                            .getMethod("", Class::class.java)
                    cache[loggerKey] = factory
                }
                (factory as Method).invoke(null, ScanSession::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Rethrows the wrapped cause, such as an InvocationTargetException's target, so
                // callers see the original failure.
                throw e.cause ?: e
            }
            logger6 = logger
            val next = indexB + 59
            indexA = next % 128
            if (next % 2 != 0) {
                @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
                val trap = 99 / 0
            }
        }

        // Arms the timeout, then starts the session through the base class.
        private fun startWithTimeout(args: Array<Any?>): Any {
            val session = args[0] as ScanSession
            indexB = (indexA + 27) % 128
            // The timeout is scheduled before the base readiness runs, so the wait covers the
            // start itself.
            val task = session.timeout
            val delay = task.delayMillis
            task.result = null
            task.scheduled = true
            task.owner.schedule(task, delay)
            val started = session.superIsReady()
            val next = indexA + 57
            indexB = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return started
        }

        @JvmStatic
        fun dispatchStart(args: Array<Any?>, token: Int, tokenComplement: Int, identityHash: Int): Any {
            return startWithTimeout(args)
        }

        private fun initConstants() {
            maskChar2 = 61284.toChar()
            maskInt2 = -258088679
            maskLong2 = -6887075729790607079L
        }

        private fun initKeyBytes() {
            // `_buildString` reads these bytes only after its first character, so a one-character
            // name never indexes them.
            keyBytes2 = byteArrayOf()
            keyOffset = 195
        }

        // Decodes the data characters into out[0], using reflected helpers to evolve the key and table.
        private fun _decStr(table: String?, key: String?, tableOffset: Int, keyMask: Char, data: String?, out: Array<Any?>) {
            // Cache keys for the four reflected helpers; once a Method is stored, later calls and
            // iterations reuse it without another lookup.
            val mixKey: Int = -201115866
            val stepKey: Int = -1527941699
            val secondIndexKey: Int = -1684721868
            val firstIndexKey: Int = 386230242
            stateB = (stateA + 117) % 128
            val dataChars = data?.toCharArray()
            val keySource = if (key != null) {
                stateA = (stateB + 9) % 128
                key.toCharArray()
            } else {
                null
            }
            val tableSource = if (table != null) {
                stateB = (stateA + 57) % 128
                table.toCharArray()
            } else {
                null
            }
            val state = DecodeState()
            // Key and table are copied so the evolving state lives only in these local arrays and
            // the caller's strings stay unchanged.
            val keyLength = keySource!!.size
            val keyChars = CharArray(keyLength)
            val tableLength = tableSource!!.size
            val tableChars = CharArray(tableLength)
            System.arraycopy(keySource, 0, keyChars, 0, keyLength)
            System.arraycopy(tableSource, 0, tableChars, 0, tableLength)
            // The key mask is XORed into the first key char and the offset, cut to 16 bits by
            // toChar, is added to table char 2 with Char wraparound.
            keyChars[0] = (keyChars[0].code xor keyMask.code).toChar()
            tableChars[2] = tableChars[2] + tableOffset.toChar().code
            val dataLength = dataChars!!.size
            val result = CharArray(dataLength)
            val intType = Int::class.javaPrimitiveType
            state.index = 0
            // Each pass produces one output char at state.index; the helpers read and update the
            // shared DecodeState between steps.
            while (state.index < dataLength) {
                try {
                    val cache = ReflectionCache.methodCache
                    var firstMethod = cache[firstIndexKey]
                    if (firstMethod == null) {
                        val classId = 2126 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                        val classMask = (Process.myPid() shr 22).toChar()
                        val distance = PointF.length(0.0f, 0.0f)
                        val holder = ReflectionCache.findClass(classId, classMask,
                                (if (distance > 0.0f) 1 else if (distance == 0.0f) 0 else -1) + 19) as Class<*>
                        val base: Byte = 0
                        val baseCopy: Byte = base
                        val nameOut = arrayOfNulls<Any>(1)
                        _buildString(base.toShort(), baseCopy, baseCopy.toShort(), nameOut)
                        firstMethod = holder.getMethod(nameOut[0] as String, Any::class.java)
                        cache[firstIndexKey] = firstMethod
                    }
                    // Two reflected helpers derive the table index and the key/table index for
                    // this step from the current state.
                    val firstIndex = (firstMethod as Method).invoke(null, state) as Int
                    var secondMethod = cache[secondIndexKey]
                    if (secondMethod == null) {
                        secondMethod = (ReflectionCache.findClass(TextUtils.indexOf("", "", 0) + 973,
                                (-16740314 - Color.rgb(0, 0, 0)).toChar(), (Process.myTid() shr 22) + 16) as Class<*>)
                                .getMethod("", Any::class.java)
                        cache[secondIndexKey] = secondMethod
                    }
                    val secondIndex = (secondMethod as Method).invoke(null, state) as Int
                    // The key is cycled through its first four chars; for example, step 5 reads
                    // keyChars[1] and scales its code by 32718.
                    val keyValue = keyChars[state.index % 4].code * 32718
                    val tableChar = tableChars[firstIndex]
                    var stepMethod = cache[stepKey]
                    if (stepMethod == null) {
                        val holder = ReflectionCache.findClass(1726
                                - (ViewConfiguration.getFadingEdgeLength() shr 16),
                                (Gravity.getAbsoluteGravity(0, 0) + 838).toChar(), View.resolveSize(0, 0) + 17) as Class<*>
                        val base: Byte = 0
                        val next: Byte = (base + 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        _buildString(base.toShort(), next, (next - 1).toByte().toShort(), nameOut)
                        stepMethod = holder.getMethod(nameOut[0] as String, Any::class.java, intType, intType)
                        cache[stepKey] = stepMethod
                    }
                    (stepMethod as Method).invoke(null, state, keyValue, tableChar.code)
                    val mixValue = keyChars[secondIndex].code * 32718
                    val mixChar = tableChars[firstIndex]
                    var mixMethod = cache[mixKey]
                    if (mixMethod == null) {
                        mixMethod = (ReflectionCache.findClass(KeyEvent.getModifierMetaStateMask().toByte()
                                + 906, (TextUtils.lastIndexOf("", '0', 0, 0) + 25709).toChar(),
                                TextUtils.indexOf("", '0', 0, 0) + 18) as Class<*>).getMethod("", intType, intType)
                        cache[mixKey] = mixMethod
                    }
                    val mixed = (mixMethod as Method).invoke(null, mixValue, mixChar.code) as Char
                    // Writing back into the table and key at secondIndex makes each step depend on
                    // all earlier steps.
                    tableChars[secondIndex] = mixed
                    keyChars[secondIndex] = state.value
                    val current = keyChars[secondIndex]
                    val position = state.index
                    // The current key char is XORed with the data char and three masks, each first
                    // XORed with MASK_XOR; the int mask is cut to 32 bits and the char mask to 16,
                    // and the final toChar keeps the low 16 bits.
                    result[position] = ((current.code xor dataChars[position].code).toLong()
                            xor (maskLong2 xor MASK_XOR)
                            xor (maskInt2.toLong() xor MASK_XOR).toInt().toLong()
                            xor (maskChar2.code.toLong() xor MASK_XOR).toInt().toChar().code.toLong()).toInt().toChar()
                    state.index = position + 1
                } catch (e: Throwable) {
                    // Reflection failures are unwrapped the same way as in the class initializer.
                    throw e.cause ?: e
                }
            }
            out[0] = String(result)
        }

        // Builds a short name from the key bytes into out[0].
        private fun _buildString(start: Short, base: Byte, count: Short, out: Array<Any?>) {
            // Example: start 0, base 0 and count 0 give keyIndex 3, length 1 and value 104; the
            // first byte ends the loop, so keyBytes2 is never read.
            var keyIndex = 3 - start * 4
            val key = keyBytes2
            val length = 1 - count * 3
            var value = base * 4 + 104
            val bytes = ByteArray(length)
            var position = 0
            // A null key only shifts the starting value by the length; with length 1 the key is
            // never indexed.
            if (key == null) {
                value += length
            }
            while (true) {
                keyIndex++
                val nextPosition = position + 1
                bytes[position] = value.toByte()
                if (nextPosition == length) {
                    // Each byte becomes one character with a zero high byte.
                    out[0] = String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Each later byte is the previous value plus the next key byte, starting at
                // keyBytes2[4] for start 0.
                value += key!![keyIndex]
                position = nextPosition
            }
        }

    }

}
