/*
 * Supplies a fixed set of reader connection parameters together with string values produced by a
 * companion decoder. Each string getter calls decodeString with a reverse flag, gets the text back
 * through a one-element out array and interns it. decodeString maps every char of the shared table
 * through a reflectively resolved method, copies a window of it and passes each char to one of two
 * methods picked by a mask byte, chaining in the previous output char. It then optionally rotates,
 * reverses and shifts the result. Resolved methods are stored in ReflectionCache.methods under
 * fixed integer keys, so the class lookup and its decodeName call are skipped once a key is
 * filled.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model.ReaderDescriptor
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams as ConnectionParams
import com.assaabloy.mobilekeys.api.ble.bluetoothservice.AdapterProvider
import com.assaabloy.mobilekeys.api.ble.reader.session.link.params.LinkParameters
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.runtime.support.IndexHolder
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.EnumSet

/**
 * Holds only the codes list; every other value is a constant or is decoded on each call.
 */
class BleConnectionSettings(private val codes: List<Int>) : ConnectionParams, AdapterProvider {

    override fun getAlias(): String {
        val out = arrayOfNulls<Any>(1)
        // The reverse flag is true, so the decoder's reversal step runs before the shift step.
        decodeString(true, intArrayOf(), "", out)
        // Interning makes repeated calls return the canonical instance of equal text.
        return (out[0] as String).intern()
    }

    override fun getKeyName(): String {
        val out = arrayOfNulls<Any>(1)
        // Passes exactly the same arguments to decodeString as getAlias does.
        decodeString(true, intArrayOf(), "", out)
        return (out[0] as String).intern()
    }

    override fun getLabel(): String {
        val out = arrayOfNulls<Any>(1)
        // Differs from getAlias only in passing reverse as false, so the reversal step is skipped.
        decodeString(false, intArrayOf(), "", out)
        return (out[0] as String).intern()
    }

    override fun createConnectionConfig(): ReaderDescriptor {
        // Each call creates a new random UUID, so descriptors from separate calls get distinct
        // identifiers. Tx power and opening types come from this class's own getters, so
        // overriding either one also changes the config.
        val config = ReaderDescriptor(
            UUID.randomUUID(), LinkParameters(
                1.toByte(),
                getTxPower(),
                -65,
                -65,
                -75,
                false,
                false,
                null,
                getOpeningTypes()), "", 0)
        return config
    }

    override fun getOptionalTag(): String? {
        return null
    }

    override fun getMaxConnections(): Int {
        return 2
    }
    override fun getCodes(): List<Int> {
        return codes
    }
    override fun getTxPower(): Int {
        return -39
    }

    /**
     * EnumSet.of builds a new set on every call, so callers can't alter each other's result.
     */
    override fun getOpeningTypes(): Set<OpeningType> = EnumSet.of(OpeningType.PROXIMITY)
    override fun getEotPayload() = byteArrayOf()
    override fun autoConnect() = false

    override fun getConnectionTimeout() = 2000
    /**
     * TimeUnit converts 5 seconds to 5000 milliseconds.
     */
    override fun getDisconnectionTimeout() = TimeUnit.SECONDS.toMillis(5).toInt()
    override fun getApduTimeout() = 500
    override fun getApduFragmentTimeout() = 100
    override fun getMaxPayload() = 302
    override fun shouldNegotiateMtu() = true
    override fun transportFlags() = 0
    override fun physicalFlags() = 0
    /**
     * Evaluates to 1000 milliseconds. Unlike the timeouts above it is returned as a Long.
     */
    override fun getRetryDelay() = TimeUnit.SECONDS.toMillis(1)
    override fun getAdvertisingMode() = 2
    override fun getConnectionPriority() = 0

    companion object {
        private val nameBytes: ByteArray? = byteArrayOf()
        /**
         * Only its low three bits are used: 161 and 7 gives 1, the first seed passed to decodeName
         * for the advance method.
         */
        private val nameKey = 161
        private val charTable: CharArray? = charArrayOf()

        // A failed reflective call surfaces its underlying cause when there is one.
        private fun rethrowCause(t: Throwable): Nothing {
            // Returning Nothing lets each catch branch stand in for a Char inside the try
            // expressions that call it.
            throw t.cause ?: t
        }

        // Builds a string from the shared char table, transforming each char through reflectively resolved methods.
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?, out: Array<Any?>) {
            // Each key names one slot in the method cache, so every distinct reflective method is
            // looked up once and reused.
            val advanceKey = -1065176232
            val plainCharKey = -1102400338
            val maskedCharKey = 313208980
            val tableCharKey = -960256294
            // A null mask skips the whole per-char stage below.
            val maskBytes = mask?.toByteArray(charset(""))
            val holder = IndexHolder()
            // params must hold at least four entries: window start, window length, shift and
            // rotation.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            val intType = Int::class.javaPrimitiveType
            // The mapped copy replaces only the local reference, so the shared charTable is never
            // modified.
            if (table != null) {
                val size = table.size
                val transformed = CharArray(size)
                for (index in 0 until size) {
                    val source = table[index]
                    val value = try {
                        val args = arrayOf<Any?>(source.code)
                        val cache = ReflectionCache.methods
                        var method = cache[tableCharKey]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (Process.myTid() shr 22) + 2165,
                                (View.combineMeasuredStates(0, 0) + 43230).toChar(),
                                20 - (ViewConfiguration.getTouchSlop() shr 8)) as Class<*>
                            val first: Byte = 0
                            val second = first
                            val name = arrayOfNulls<Any>(1)
                            // Both seeds are zero, so decodeName produces a one-byte name (size =
                            // 1 - 0 * 2).
                            decodeName(first.toShort(), second.toShort(), second, name)
                            method = owner.getMethod(name[0] as String, intType)
                            cache[tableCharKey] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (t: Throwable) {
                        rethrowCause(t)
                    }
                    transformed[index] = value
                }
                table = transformed
            }
            var chars = CharArray(length)
            // offset + length must fit inside the table, or arraycopy throws.
            System.arraycopy(table, offset, chars, 0, length)
            if (maskBytes != null) {
                val decoded = CharArray(length)
                // The loop has no increment of its own. It advances only through the reflective
                // call that receives holder, so it ends only if that call moves holder.index
                // forward.
                holder.index = 0
                var previous = '\u0000'
                while (true) {
                    val position = holder.index
                    if (position >= length) {
                        chars = decoded
                        break
                    }
                    // A mask byte of 1 selects the masked-char method and any other byte selects
                    // the plain one. The mask must therefore have at least length bytes.
                    if (maskBytes[position] == 1.toByte()) {
                        val current = chars[position]
                        decoded[position] = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methods
                            var method = cache[maskedCharKey]
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    472 - KeyEvent.normalizeMetaState(0),
                                    KeyEvent.normalizeMetaState(0).toChar(),
                                    53 - (ViewConfiguration.getPressedStateDuration() shr 16)) as Class<*>)
                                    .getMethod("", intType, intType)
                                cache[maskedCharKey] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (t: Throwable) {
                            rethrowCause(t)
                        }
                    } else {
                        val current = chars[position]
                        decoded[position] = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methods
                            var method = cache[plainCharKey]
                            if (method == null) {
                                val start = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 1154
                                val seed = ((Process.myTid() shr 22) + 20922).toChar()
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                val owner = ReflectionCache.loadClass(start, seed,
                                    (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 18) as Class<*>
                                val first: Byte = 3
                                val second = (first - 3).toByte()
                                val name = arrayOfNulls<Any>(1)
                                // first is 3 and second is 0, so the name is again one byte long.
                                decodeName(first.toShort(), second.toShort(), second, name)
                                method = owner.getMethod(name[0] as String, intType, intType)
                                cache[plainCharKey] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (t: Throwable) {
                            rethrowCause(t)
                        }
                    }
                    // Captured before the advance call, so the next position is combined with this
                    // position's output.
                    previous = decoded[holder.index]
                    try {
                        val args = arrayOfNulls<Any>(2)
                        // The same holder object is passed as both arguments.
                        args[1] = holder
                        args[0] = holder
                        val cache = ReflectionCache.methods
                        var method = cache[advanceKey]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                TextUtils.indexOf("", '0', 0, 0) + 1909,
                                TextUtils.getOffsetAfter("", 0).toChar(),
                                ExpandableListView.getPackedPositionGroup(0L) + 20) as Class<*>
                            val first = (nameKey and 7).toByte()
                            val second = (first - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            // first is 1 and second is 0, giving a one-byte name.
                            decodeName(first.toShort(), second.toShort(), second, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceKey] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (t: Throwable) {
                        rethrowCause(t)
                    }
                }
            }
            // Rotates left by rotation, which must not exceed length. For example, length 5 and
            // rotation 2 turn "abcde" into "cdeab": copy[0..1] lands at 3..4 and copy[2..4] at
            // 0..2.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            if (reverse) {
                val reversed = CharArray(length)
                holder.index = 0
                while (true) {
                    var position = holder.index
                    if (position >= length) {
                        break
                    }
                    // Fills from the end, so "cdeab" becomes "baedc".
                    reversed[position] = chars[length - position - 1]
                    position++
                    holder.index = position
                }
                chars = reversed
            }
            if (shift > 0) {
                holder.index = 0
                while (true) {
                    var position = holder.index
                    if (position >= length) {
                        break
                    }
                    // Subtracts shift (params[2]) from each char code, so with shift 3 a 'd'
                    // becomes 'a'.
                    chars[position] = chars[position] - params[2]
                    position++
                    holder.index = position
                }
            }
            // The result goes back through out[0] because the function returns Unit.
            out[0] = String(chars)
        }

        // Builds a method name from the running differences stored in the name byte table.
        private fun decodeName(seed: Short, offsetSeed: Short, lengthSeed: Byte, out: Array<Any?>) {
            val source = nameBytes
            // The start index is 4 - 3 * offsetSeed, so an offsetSeed of 0 starts reading at index
            // 4 and an offsetSeed of 1 starts at index 1.
            var index = 4 - offsetSeed * 3
            var value = seed + 69
            // The name length is 1 - 2 * lengthSeed. Every caller shown passes 0, which gives a
            // length of 1.
            val size = 1 - lengthSeed * 2
            val buffer = ByteArray(size)
            var position = 0
            // With no table, the first byte is recomputed as size minus the start index, and the
            // index moves one step on.
            if (source == null) {
                value = size + -index
                index++
            }
            while (true) {
                // Exactly size bytes are written. The check after each write returns as soon as
                // the buffer is full.
                buffer[position] = value.toByte()
                if (++position == size) {
                    // Each byte becomes the char with the same low 8 bits.
                    out[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                // Each later byte is the previous byte minus the next table entry, so the table
                // stores running differences rather than the bytes themselves.
                value += -source!![index]
                index++
            }
        }
    }
}
