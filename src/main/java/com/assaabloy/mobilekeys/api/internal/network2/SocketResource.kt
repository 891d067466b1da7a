/*
 * Adapts one TCP socket to the SeosResource contract used by reader sessions. The constructor only
 * creates an unconnected socket with the packet timeout, so open must run before read or write.
 * Read pulls whatever one stream read returns into a 1 MiB buffer and parses it as an ApduCommand,
 * and write sends an ApduResult's bytes. I/O failures become SeosResourceException, whose message
 * comes from the companion's decoder. The decoder maps codes through a character table and
 * subtracts a shift, using static methods found by reflection and cached in
 * ReflectionCache.methodCache. The companion also holds counters that every instance method
 * updates, so all instances share them.
 */
package com.assaabloy.mobilekeys.api.internal.network2

import android.graphics.Color
import android.media.AudioTrack
import android.net.Uri
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.decode.state.ByteCursor
import java.io.IOException
import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * One instance wraps one socket for one URI, and its lifecycle is open, then any number of reads
 * and writes, then close.
 */
internal class SocketResource(private val parameters: NetworkParameters, private val uri: Uri) : SeosResource {
    /**
     * Created unconnected in init and connected only by open.
     */
    private val socket: Socket
    /**
     * Reused by every read, so a parsed command is always taken from a copy of a range of it and
     * not from the buffer itself.
     */
    private val readBuffer: ByteArray

    init {
        val socket = Socket()
        // The packet timeout becomes SO_TIMEOUT, so a read that blocks longer throws
        // SocketTimeoutException, which read wraps in SeosResourceException.
        socket.soTimeout = parameters.packetTimeout()
        this.socket = socket
        // 1024 * 1024 bytes are allocated per instance, and no single read returns more than that.
        readBuffer = ByteArray(1024 * 1024)
    }

    override fun open() {
        try {
            // A URI without a host fails the !! with NullPointerException, and a port of -1 makes
            // InetSocketAddress throw IllegalArgumentException. Neither is an IOException, so both
            // pass through the catch unwrapped.
            socket.connect(
                InetSocketAddress(uri.host!!, uri.port),
                parameters.connectionTimeout()
            )
            // Open touches only the shared counters: with counterH 0, counterG becomes 105.
            counterG = (counterH + 105) % 128
        } catch (e: Exception) {
            // Connect failures and connect timeouts are wrapped with the original exception as
            // cause, and any other exception is rethrown unchanged.
            if (e is IOException || e is SocketTimeoutException) {
                throw SeosResourceException(decodeMessage(TextUtils.indexOf("", "") + 127), e)
            } else {
                throw e
            }
        }
    }

    override fun close() {
        // counterG and the parity both come from counterH; for example, counterH 0 gives step 125,
        // counterG 125 and parity 1.
        val step = counterH + 125
        counterG = step % 128
        val parity = step % 2
        try {
            if (parity != 0) {
                // With an odd parity the socket is closed and the method returns straight away.
                socket.close()
                return
            }
            socket.close()
        } catch (e: IOException) {
            // complexToFloat(0) is 0.0, so the comparison yields 0 and the message offset is 127,
            // the same offset read and write pass.
            val complexToFloat = TypedValue.complexToFloat(0)
            throw SeosResourceException(
                decodeMessage(127 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)),
                e
            )
        }
        throw NullPointerException()
    }

    /**
     * Returns null at end of stream (read returned -1), and otherwise returns the command parsed
     * from the bytes this single call received.
     */
    override fun read(): ApduCommand? {
        counterG = (counterH + 89) % 128
        val read: Int
        try {
            // No length prefix is read, so the parse sees exactly the bytes one stream read
            // returned, up to the buffer size.
            read = socket.getInputStream().read(readBuffer)
        } catch (e: Exception) {
            if (e is IOException || e is SocketTimeoutException) {
                // Color.red(0) is 0, so the offset is 127, and timeouts set by soTimeout arrive
                // here as well.
                throw SeosResourceException(decodeMessage(127 - Color.red(0)), e)
            } else {
                throw e
            }
        }
        // counterG takes the step before end of stream is checked, so it changes even when null is
        // returned.
        var step = (counterH + 19) % 128
        counterG = step
        if (read != -1) {
            // The slice depends on the parity of step + 57. With counterH 0, step is 19 and then
            // 76, which is even, so counterH becomes 76 and bytes 0 until read are parsed. The odd
            // case would parse from index 1 instead.
            step += 57
            counterH = step % 128
            if (step % 2 != 0) {
                return ApduCommand.parse(readBuffer.copyOfRange(1, read))
            }
            return ApduCommand.parse(readBuffer.copyOfRange(0, read))
        }
        return null
    }

    override fun write(apduResult: ApduResult) {
        // counterG comes from counterH: counterH 0 gives 11, which is odd, so the first branch
        // writes the result and then sets counterG to 23.
        counterG = (counterH + 11) % 128
        if ((counterG and 1) != 0) {
            try {
                // The whole encoded result is written in one call, and an IOException is wrapped
                // with offset 127, because getAbsoluteGravity(0, 0) returns 0.
                socket.getOutputStream().write(apduResult.toBytes())
            } catch (e: IOException) {
                throw SeosResourceException(decodeMessage(127 + Gravity.getAbsoluteGravity(0, 0)), e)
            }
            counterG = (counterH + 23) % 128
        } else {
            try {
                socket.getOutputStream().write(apduResult.toBytes())
            } catch (e: IOException) {
                throw SeosResourceException(decodeMessage(127 + Gravity.getAbsoluteGravity(0, 0)), e)
            }
            throw NullPointerException()
        }
    }

    companion object {
        /**
         * Source of the byte differences that decodeName subtracts; it is set by initNameTable
         * when the companion loads.
         */
        private var nameBytes: ByteArray? = null

        /**
         * Its low three bits seed the cursor-advance name lookup: 89 and 7 is 1.
         */
        private var nameKey: Int = 0

        /**
         * decodeCounterA and decodeCounterB are rolling values kept below 128, and only
         * decodeString changes them.
         */
        private var decodeCounterA: Int = 0

        private var decodeCounterB: Int = 1

        /**
         * counterH and counterG are shared by every SocketResource instance and are always kept
         * below 128 by the % 128 on each update.
         */
        private var counterH: Int = 0

        private var counterG: Int = 1

        /**
         * Chooses decodeString's input. The byte path is tested first, so with both flags true the
         * char and int-code paths are not reached.
         */
        private var useCharInput: Boolean = true

        private var useByteInput: Boolean = true

        /**
         * Each decodeString call passes every character through a reflected int-to-char method,
         * and a null table skips that mapping.
         */
        private var charTable: CharArray? = charArrayOf()

        /**
         * Argument to the reflected method that yields the shift subtracted from every decoded
         * character.
         */
        private var tableKey: Int = 2069601220

        init {
            // Runs once when the companion is initialized, before any instance method can call
            // decodeMessage.
            initNameTable()
        }

        private fun initNameTable() {
            nameBytes = byteArrayOf()
            nameKey = 89
        }

        // Decodes an error message and interns it
        private fun decodeMessage(offset: Int): String {
            // decodeString reports its result through this one-element array, not a return value.
            val result = arrayOfNulls<Any>(1)
            // Only the offset and a non-null encoded string are supplied, so the byte-input path
            // runs, and it needs no codes or text.
            decodeString(null, null, offset, "", result)
            return (result[0] as String).intern()
        }

        // Decodes a string from one of three encoded inputs through the character table
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        private fun decodeString(codes: IntArray?, text: String?, offset: Int, encoded: String?, out: Array<Any?>) {
            // Cache keys for the three reflected methods: the character mapper, the shift source
            // and the cursor advance.
            val charKey = 1955049735
            val shiftKey = -2058747952
            val advanceKey = -397210164
            var bytes: ByteArray? = null
            // Steps decodeCounterB from decodeCounterA: A 0 gives step 115, which is odd, so the
            // else-if branch runs and A becomes 124.
            val step = decodeCounterA + 115
            var next = step % 128
            decodeCounterB = next
            if (step % 2 == 0) {
                // An even step throws ArithmeticException here
                @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
                val trap = 50 / 0
                if (encoded != null) {
                    next += 9
                    decodeCounterA = next % 128
                    bytes = (encoded as java.lang.String).getBytes("")
                }
            } else if (encoded != null) {
                next += 9
                decodeCounterA = next % 128
                bytes = (encoded as java.lang.String).getBytes("")
            }
            // A null text leaves chars null, which only the char-input path dereferences.
            val chars = text?.toCharArray()
            val cursor = ByteCursor()
            var table = charTable
            val intType = Int::class.javaPrimitiveType!!
            // The table is remapped afresh on every call; the mapped copy is used locally and
            // charTable itself is not overwritten.
            if (table != null) {
                val seed = decodeCounterB + 49
                decodeCounterA = seed % 128
                val length: Int
                val decoded: CharArray
                if (seed % 2 != 0) {
                    length = table.size
                    decoded = CharArray(length)
                } else {
                    length = table.size
                    decoded = CharArray(length)
                }
                // Each entry is passed by its code to a static method taking an int, which is
                // resolved once and cached under charKey, and its Char result fills the same
                // index.
                for (index in 0 until length) {
                    val raw = table[index]
                    val mapped = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[charKey]
                        if (method == null) {
                            val first = (android.os.Process.myPid() shr 22) + 2185
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.resolveClass(
                                first,
                                (847 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)).toChar(),
                                21 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                            ) as Class<*>
                            val b: Byte = 0
                            val b1: Byte = b
                            val name = arrayOfNulls<Any>(1)
                            // Seed 0 and count 0 make decodeName produce a name exactly one
                            // character long.
                            decodeName(b, b1.toInt(), b1, name)
                            method = owner.getMethod(name[0] as String, intType)
                            cache[charKey] = method
                        }
                        (method as Method).invoke(null, raw.code) as Char
                    } catch (e: Throwable) {
                        // As elsewhere in this class, the target's own exception is rethrown
                        // rather than the reflection wrapper.
                        throw e.cause ?: e
                    }
                    decoded[index] = mapped
                }
                table = decoded
            }
            val key = tableKey
            // The shift comes from a static int-to-int method, looked up once under shiftKey and
            // invoked with tableKey on every call.
            val shift = try {
                val cache = ReflectionCache.methodCache
                var method = cache[shiftKey]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(
                        (ViewConfiguration.getTapTimeout() shr 16) + 939,
                        TextUtils.getTrimmedLength("").toChar(),
                        17 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                    ) as Class<*>).getMethod("", intType)
                    cache[shiftKey] = method
                }
                (method as Method).invoke(null, key) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // This path needs bytes to be non-null, that is, a non-null encoded argument, and it
            // returns directly once the string is filled.
            if (useByteInput) {
                decodeCounterB = (decodeCounterA + 33) % 128
                // The cursor tracks the output position and length, and its index is advanced only
                // by the reflected method below.
                cursor.length = bytes!!.size
                val decoded = CharArray(cursor.length)
                cursor.index = 0
                while (true) {
                    val position = cursor.index
                    var end = cursor.length
                    if (position >= end) {
                        out[0] = String(decoded)
                        return
                    }
                    // Output position p reads input end - 1 - p, so the input is walked in
                    // reverse. For three bytes, decoded[0] comes from bytes[2]. Each byte plus
                    // offset indexes the table, and the shift is subtracted from that entry.
                    end--
                    decoded[position] = (table!![bytes[end - position] + offset].code - shift).toChar()
                    // The cursor is advanced by the reflected method
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[advanceKey]
                        if (method == null) {
                            val first = 1634 - View.combineMeasuredStates(0, 0)
                            val second = ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 1134).toChar()
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val owner = ReflectionCache.resolveClass(
                                first, second,
                                (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 18
                            ) as Class<*>
                            // nameKey 89 gives b 1 and b1 0, so decodeName gets seed 1 and count 0
                            // and returns a one-character name.
                            val b = (nameKey and 7).toByte()
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b, b1.toInt(), b1, name)
                            // The advance method takes two Object parameters and is invoked with
                            // the cursor in both positions.
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceKey] = method
                        }
                        (method as Method).invoke(null, cursor, cursor)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Used only by the int-code path, which tracks its position in this local variable.
            var position = 0
            // Same reversed walk as the byte path, except that each char's code minus offset
            // indexes the table.
            if (useCharInput) {
                cursor.length = chars!!.size
                val decoded = CharArray(cursor.length)
                cursor.index = 0
                while (true) {
                    val current = cursor.index
                    var end = cursor.length
                    if (current >= end) {
                        out[0] = String(decoded)
                        return
                    }
                    end--
                    decoded[current] = (table!![chars[end - current].code - offset].code - shift).toChar()
                    // The cursor is advanced by the reflected method
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[advanceKey]
                        if (method == null) {
                            val first = 1634 - (ViewConfiguration.getLongPressTimeout() shr 16)
                            val second = (1134 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)).toChar()
                            val maxVolume = AudioTrack.getMaxVolume()
                            val owner = ReflectionCache.resolveClass(
                                first, second,
                                20 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
                            ) as Class<*>
                            // The key and name derivation match the byte path, so whichever path
                            // runs first fills the shared cache entry for both.
                            val b = (nameKey and 7).toByte()
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b, b1.toInt(), b1, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceKey] = method
                        }
                        (method as Method).invoke(null, cursor, cursor)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // The int-code path needs codes to be non-null and advances locally instead of through
            // reflection.
            cursor.length = codes!!.size
            val decoded = CharArray(cursor.length)
            while (true) {
                // The index is written and read back on each pass, so the cursor mirrors the loop
                // position.
                cursor.index = position
                position = cursor.index
                var end = cursor.length
                if (position >= end) {
                    break
                }
                // The codes are read in reverse as in the other paths, and each code minus offset
                // indexes the table.
                end--
                decoded[position] = (table!![codes[end - position] - offset].code - shift).toChar()
                position++
            }
            out[0] = String(decoded)
        }

        // Builds the name of a reflected method from the name table
        private fun decodeName(seed: Byte, shift: Int, count: Byte, out: Array<Any?>) {
            // The first output byte is seed * 5 + 98, and each later byte is the previous value
            // minus a nameBytes entry.
            var value = seed * 5 + 98
            // last is the final output index, so the name has count * 3 + 1 bytes, and a count of
            // 0 gives a one-byte name.
            val last = count * 3
            // index is incremented before each read, so source entries are consumed from 4 - shift
            // * 3 onward, in order.
            var index = 3 - shift * 3
            val source = nameBytes
            val decoded = ByteArray(last + 1)
            val position0: Int
            // A null nameBytes replaces the start value with last - index, and only a one-byte
            // name then avoids reading the source.
            if (source == null) {
                value = last + -index
                position0 = 0
            } else {
                position0 = 0
            }
            var position = position0
            while (true) {
                index++
                decoded[position] = value.toByte()
                // The loop stops right after writing index last, so exactly last + 1 bytes are
                // produced.
                if (position == last) {
                    // High byte 0: every byte becomes one Latin-1 character
                    out[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                position++
                value += -source!![index]
            }
        }
    }
}
