/*
 * Writes each BLE notification, plain message or broadcast as one info line, prefixed with a tag,
 * to a Log4KeysLogger. Both the logger and the tag are set up when the object is created. The
 * logger comes from a static method found by reflection and kept under an integer key in the
 * shared method cache. The tag comes from decode, which cuts a slice out of a shared char table
 * and reshapes it. decode and decodeName also call helper methods through invokeCached. The
 * companion counters are read and rewritten by the listener methods, and their parity picks which
 * branch runs.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.content.Intent
import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.cipher.runtime.IndexHolder
import java.lang.reflect.Method

internal class BleEventLogger : BleEventListener {

    /**
     * The resolver runs only when this key is missing from the cache. The method it finds is
     * called statically with the class object, and its result is cast to the logger, so a failed
     * lookup or a failed cast aborts construction.
     */
    private val logger = invokeCached(-697036319, arrayOf(BleEventLogger::class.java)) {
        val nanos = SystemClock.elapsedRealtimeNanos()
        val scrollFriction = ViewConfiguration.getScrollFriction()
        (ReflectionCache.loadClass(
            (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1) + 751,
            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
            44 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
        ) as Class<*>).getMethod("", Class::class.java)
    } as Log4KeysLogger
    private val TAG: String = decode(true, intArrayOf(), "").intern()

    companion object {
        // Counters that only steer the branches below
        private var decodeCounterA = 0
        private var decodeCounterB = 1
        private var callCounterA = 0
        private var callCounterB = 1
        // Source characters for decode. When this is not null, each one is first mapped through a
        // cached single-int method before any slicing.
        private var charTable: CharArray? = charArrayOf()
        // Deltas that decodeName adds one at a time to build the bytes of a name.
        private var cipherTable: ByteArray? = byteArrayOf()
        private val cipherSeed = 103

        // Looks the method up once per key, then calls it statically and unwraps reflection errors
        private fun invokeCached(key: Int, args: Array<out Any?>, resolve: () -> Method): Any? {
            try {
                val cache = ReflectionCache.methodCache
                var method = cache[key]
                if (method == null) {
                    method = resolve()
                    cache[key] = method
                }
                // Null is passed as the receiver, so every resolved method must be static.
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Unwraps the reflection wrapper so callers see the method's own exception; a
                // throwable with no cause is rethrown unchanged.
                throw e.cause ?: e
            }
        }

        // Rebuilds a string from the shared char table: mask, rotate, reverse, then shift
        private fun decode(reverse: Boolean, params: IntArray, mask: String?): String {
            // ISO-8859-1 maps each char to exactly one byte, so maskBytes has one entry per char
            // of mask.
            val maskBytes = mask?.toByteArray(Charsets.ISO_8859_1)
            val holder = IndexHolder()
            // params must hold at least four entries, in this order: offset, length, shift and
            // rotation.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            val intType = Int::class.javaPrimitiveType
            // Mapped chars go into a fresh array, so the shared charTable itself is never changed.
            if (table != null) {
                decodeCounterB = (decodeCounterA + 71) % 128
                val decodedTable = CharArray(table.size)
                for (i in table.indices) {
                    decodeCounterB = (decodeCounterA + 123) % 128
                    decodedTable[i] = invokeCached(-960256294, arrayOf(table[i].code)) {
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val owner = ReflectionCache.loadClass(
                            2165 - (ViewConfiguration.getEdgeSlop() shr 16),
                            (43231 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
                            Process.getGidForName("") + 21
                        ) as Class<*>
                        owner.getMethod(decodeName(0, 0, 3), intType)
                    } as Char
                }
                table = decodedTable
            }
            var chars = CharArray(length)
            // Copies length chars starting at offset; if offset + length runs past the table, this
            // throws.
            System.arraycopy(table, offset, chars, 0, length)
            // At each position, a mask byte of 1 selects one two-int method and any other value
            // selects the other. Both methods also take the previous output char, so each result
            // depends on the one before it, and mask must be at least length long.
            if (maskBytes != null) {
                val state = decodeCounterA + 31
                decodeCounterB = state % 128
                val masked = CharArray(length)
                holder.index = 0
                // The first previous char is code 1 or 0, depending on the parity of the counter
                // sum.
                var previous = if (state % 2 == 0) '\u0001' else '\u0000'
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        chars = masked
                        break
                    }
                    val current = chars[index]
                    if (maskBytes[index].toInt() == 1) {
                        masked[index] = invokeCached(313208980, arrayOf(current.code, previous.code)) {
                            (ReflectionCache.loadClass(
                                TextUtils.lastIndexOf("", '0', 0) + 473,
                                TextUtils.indexOf("", "", 0, 0).toChar(),
                                Color.blue(0) + 53
                            ) as Class<*>).getMethod("", intType, intType)
                        } as Char
                    } else {
                        masked[index] = invokeCached(-1102400338, arrayOf(current.code, previous.code)) {
                            val minVolume = AudioTrack.getMinVolume()
                            val owner = ReflectionCache.loadClass(
                                1154 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                                (20922 - View.resolveSize(0, 0)).toChar(),
                                TextUtils.indexOf("", "", 0) + 19
                            ) as Class<*>
                            owner.getMethod(decodeName(0, 0, 0), intType, intType)
                        } as Char
                    }
                    previous = masked[holder.index]
                    // Moves the holder on to the next position
                    invokeCached(-1065176232, arrayOf(holder, holder)) {
                        val owner = ReflectionCache.loadClass(
                            1908 - KeyEvent.keyCodeFromString(""),
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            20 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                        ) as Class<*>
                        owner.getMethod(decodeName(0, 0, 2), Any::class.java, Any::class.java)
                    }
                }
            }
            // Moves the first rotation chars to the end. For example, with "abcde" and rotation 2,
            // split is 3: copy[0..1] land at positions 3..4 and copy[2..4] at 0..2, giving
            // "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reverses through a new array, so "cdeab" becomes "baedc"; this step runs after
            // rotation, and the two steps do not commute.
            if (reverse) {
                decodeCounterA = (decodeCounterB + 115) % 128
                val reversed = CharArray(length)
                holder.index = 0
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        break
                    }
                    reversed[index] = chars[length - index - 1]
                    holder.index = index + 1
                }
                chars = reversed
            }
            // Subtracts shift from every char code; for example, 'e' with shift 2 becomes 'c'. A
            // shift of zero or less leaves the chars as they are.
            if (shift > 0) {
                holder.index = 0
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        break
                    }
                    chars[index] = (chars[index].code - shift).toChar()
                    holder.index = index + 1
                }
            }
            return String(chars)
        }

        // Builds a method name by summing deltas from the cipher table
        private fun decodeName(start: Short, count: Short, base: Int): String {
            // The result has count * 2 + 1 bytes. The first byte is 72 - base, and each later byte
            // adds the next cipherTable entry, starting at position 4 - start * 4.
            val last = count * 2
            val source = cipherTable
            var value = 72 - base
            var position = 4 - start * 4
            val bytes = ByteArray(last + 1)
            var index = 0
            if (source == null) {
                value = position + last
                position++
            }
            while (true) {
                bytes[index] = value.toByte()
                // Every call here passes count 0, so last is 0 and the single byte 72 - base is
                // returned before the table is read.
                if (index == last) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                value += source!![position]
                position++
                index++
            }
        }
    }

    /**
     * Logs "{tag}: {message} {intent}" through the logger's placeholder substitution; a null
     * notification is handed to the formatter as is.
     */
    override fun logNotification(message: String, notification: Intent?) {
        // Each listener method writes one counter derived from the other, and only the parity of
        // the sum decides the branch.
        val state = callCounterA + 71
        callCounterB = state % 128
        if (state % 2 == 0) {
            logger.info("{}: {} {}", TAG, message, notification)
            throw ArithmeticException("/ by zero")
        } else {
            logger.info("{}: {} {}", TAG, message, notification)
        }
        val next = callCounterA + 43
        callCounterB = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * Logs "{tag}: {message}" at info level.
     */
    override fun logMessage(message: String) {
        val state = callCounterA + 121
        callCounterB = state % 128
        if (state % 2 == 0) {
            logger.info("{}: {}", TAG, message)
            throw NullPointerException()
        }
        logger.info("{}: {}", TAG, message)
        callCounterB = (callCounterA + 23) % 128
    }

    /**
     * Unlike the other two methods, this one reads callCounterB and writes callCounterA, so its
     * update feeds the next branch choice made by logNotification and logMessage.
     */
    override fun logBroadcast(message: String, broadcast: Intent) {
        val state = callCounterB + 13
        callCounterA = state % 128
        if (state % 2 != 0) {
            logger.info("{}: {} {}", TAG, message, broadcast)
            throw ArithmeticException("/ by zero")
        }
        logger.info("{}: {} {}", TAG, message, broadcast)
    }

}
