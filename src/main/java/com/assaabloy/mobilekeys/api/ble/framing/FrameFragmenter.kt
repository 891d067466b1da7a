/*
 * Splits outgoing BLE payloads into typed frames and parses incoming ones, with both limits
 * derived from a configurable maximum frame size. setMaxFrameSize, called from the constructor
 * with 23, sets singleFrameLimit and fragmentSize. splitFrames passes data through splitChunks at
 * fragmentSize bytes and labels the chunks, while parseFrame accepts only values no longer than
 * singleFrameLimit. Error and log messages come from decrypt_string, which fills a one-element
 * array, and the logger and the decoder steps are static methods found by reflection and kept in
 * the shared method cache. The companion's initializers run in source order, so the name table and
 * key fields are set before the logger is looked up.
 */
package com.assaabloy.mobilekeys.api.ble.framing

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.stringdecoder.core.DecodeState
import java.io.ByteArrayInputStream
import java.lang.reflect.Method
import java.util.Arrays

/**
 * Holds the two size limits for one link; each instance starts at the 23-byte minimum until
 * setMaxFrameSize is called again.
 */
class FrameFragmenter {
    /**
     * Payload bytes per fragment when splitting, always one less than singleFrameLimit.
     */
    private var fragmentSize = 0
    /**
     * Largest whole value parseFrame accepts, header byte included.
     */
    private var singleFrameLimit = 0

    init {
        // 23 is the lowest size setMaxFrameSize allows, giving singleFrameLimit 20 and
        // fragmentSize 19.
        setMaxFrameSize(23)
    }

    /**
     * Reads the first byte as the header: its type comes from FrameType.fromHeader and its index
     * from the low five bits, so the index is 0 to 31; a header of 0x45 gives index 5. The
     * remaining bytes are copied as the payload, which is empty for a one-byte value. A null value
     * throws from the non-null assertion.
     */
    fun parseFrame(value: ByteArray?): BleFrame {
        if (value!!.size <= singleFrameLimit) {
            val frameType: BleFrame.FrameType = BleFrame.FrameType.fromHeader(value[0])
            val frameIndex = (value[0].toInt() and 31).toByte()
            return BleFrame(frameType, frameIndex.toInt(), if (value.size > 1) Arrays.copyOfRange(value, 1, value.size) else ByteArray(0))
        }
        // Values longer than singleFrameLimit are rejected, with a message built from two decoded
        // pieces around the limit and the actual size.
        val prefix = arrayOfNulls<Any?>(1)
        decrypt_string(
            "",
            "",
            TextUtils.indexOf("", '0') + 1,
            (30851 + TextUtils.indexOf("", "")).toChar(),
            "",
            prefix
        )
        val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val pointLength = PointF.length(0F, 0F)
        val separator = arrayOfNulls<Any?>(1)
        decrypt_string(
            "",
            "",
            1 - (if (actionKeyTimeout < 0L) -1 else if (actionKeyTimeout == 0L) 0 else 1),
            (if (pointLength > 0F) 1 else if (pointLength == 0F) 0 else -1).toChar(),
            "",
            separator
        )
        throw IllegalArgumentException(
            (prefix[0] as String).intern() + singleFrameLimit + (separator[0] as String).intern() + value.size
        )
    }

    /**
     * Accepts 23 to 517 inclusive and otherwise throws IllegalArgumentException naming the
     * rejected size. The limits follow by subtraction, so 517 gives singleFrameLimit 514 and
     * fragmentSize 513.
     */
    fun setMaxFrameSize(maxFrameSize: Int) {
        // These counter updates feed neither the limits nor the logged value.
        flowCounter = (flowCounterNext + 115) % 128
        if (maxFrameSize >= 23) {
            flowCounter = (flowCounterNext + 25) % 128
        }
        require(!(maxFrameSize < 23 || maxFrameSize > 517)) {
            val maxVolume = AudioTrack.getMaxVolume()
            val message = arrayOfNulls<Any?>(1)
            decrypt_string(
                "",
                "",
                ViewConfiguration.getScrollBarFadeDuration() shr 16,
                ((if (maxVolume > 0F) 1 else if (maxVolume == 0F) 0 else -1) + 63064).toChar(),
                "",
                message
            )
            (message[0] as String).intern() + maxFrameSize
        }
        // Set only after require passes, so an out-of-range call leaves the previous limits in
        // place.
        singleFrameLimit = maxFrameSize - 3
        fragmentSize = maxFrameSize - 4
        val message = arrayOfNulls<Any?>(1)
        decrypt_string(
            "",
            "",
            View.MeasureSpec.getMode(0) - 174357422,
            (Color.rgb(0, 0, 0) + 16777216).toChar(),
            "",
            message
        )
        // Logs the new fragment size at debug level.
        logger.debug(
            (message[0] as String).intern(),
            fragmentSize
        )
    }

    /**
     * Cuts data into fragmentSize pieces and labels them. One chunk becomes a SINGLE frame;
     * several become FIRST, MIDDLE and LAST, each indexed by how many frames follow it. For
     * example, 50 bytes with fragmentSize 19 gives chunks of 19, 19 and 12, labelled FIRST 2,
     * MIDDLE 1, LAST 0. Empty data yields no chunks, so the loop adds nothing and an empty list is
     * returned.
     */
    fun splitFrames(data: ByteArray?): List<BleFrame> {
        val frames: MutableList<BleFrame> = ArrayList<BleFrame>()
        val chunks: MutableList<ByteArray> = splitChunks(data, fragmentSize)
        if (chunks.size == 1) {
            // Passes data itself rather than the chunk; with one chunk they hold the same bytes.
            frames.add(BleFrame(BleFrame.FrameType.SINGLE, 0, data))
            flowCounterNext = (flowCounter + 109) % 128
            return frames
        }
        flowCounter = (flowCounterNext + 93) % 128
        for (i in chunks.indices) {
            flowCounter = (flowCounterNext + 65) % 128
            if (i == 0) {
                // FIRST carries the number of frames after it, so the indices count down to 0 at
                // LAST.
                frames.add(BleFrame(BleFrame.FrameType.FIRST, chunks.size - 1, chunks[i]))
            } else if (i == chunks.size - 1) {
                frames.add(BleFrame(BleFrame.FrameType.LAST, 0, chunks[i]))
            } else {
                frames.add(BleFrame(BleFrame.FrameType.MIDDLE, chunks.size - 1 - i, chunks[i]))
            }
        }
        return frames
    }

    companion object {
        // 0xa06c311cf09de119 as a signed long
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * Table read by decodeName; decrypt_keytab sets it to an empty array.
         */
        private var nameBytes: ByteArray? = null
        private var offset = 0

        // Control-flow counters.
        private var decodeCounter = 0
        private var decodeCounterNext = 1
        private var flowCounter = 0
        private var flowCounterNext = 1

        /**
         * Key values mixed into every character decrypt_string produces, each XORed with KEY_MASK
         * first; set by decrypt_keyinit.
         */
        private var keyLong = 0L
        private var keyInt = 0
        private var keyChar = '\u0000'

        /**
         * Runs before the logger initializer below, so the table and keys exist before any
         * instance can reach decrypt_string or decodeName.
         */
        init {
            decrypt_keytab()
            offset = 14
            decrypt_keyinit()
        }

        // The logger factory is looked up reflectively and cached in the shared method cache.
        private val logger: Log4KeysLogger = try {
            // The factory is resolved once per cache key and stored, so later lookups skip
            // resolveClass and getMethod.
            val cache = ReflectionCache.methodCache
            var factoryMethod = cache[-697036319]
            if (factoryMethod == null) {
                val bitsPerPixel = ImageFormat.getBitsPerPixel(0) + 753
                val positionType = ExpandableListView.getPackedPositionType(0L).toChar()
                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                factoryMethod = (ReflectionCache.resolveClass(
                    bitsPerPixel,
                    positionType,
                    (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = factoryMethod
            }
            (factoryMethod as Method).invoke(null, FrameFragmenter::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Unwraps the cause that Method.invoke wraps in InvocationTargetException, so the
            // factory's own exception propagates; any failure here fails class initialisation.
            throw e.cause ?: e
        }

        init {
            val next = flowCounter + 61
            flowCounterNext = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
        }

        /**
         * Reads input through a ByteArrayInputStream in pieces of at most chunkSize, so only the
         * final piece can be shorter; 40 bytes at 19 give 19, 19 and 2. Each piece is a new array.
         * chunkSize must be positive for the loop to advance, which fragmentSize, at least 19,
         * ensures.
         */
        private fun splitChunks(input: ByteArray?, chunkSize: Int): MutableList<ByteArray> {
            val chunks: MutableList<ByteArray> = ArrayList<ByteArray>()
            val `is` = ByteArrayInputStream(input)
            var nextChunkSize: Int
            while (`is`.available() > 0) {
                flowCounter = (flowCounterNext + 83) % 128
                nextChunkSize = chunkSize.coerceAtMost(`is`.available())
                val buf = ByteArray(nextChunkSize)
                val read = `is`.read(buf, 0, nextChunkSize)
                // A short read fails with IllegalStateException instead of adding a partial chunk.
                if (read == nextChunkSize) {
                    chunks.add(buf)
                } else {
                    val message = arrayOfNulls<Any?>(1)
                    decrypt_string(
                        "",
                        "",
                        -840453281 - Color.alpha(0),
                        Color.red(0).toChar(),
                        "",
                        message
                    )
                    throw IllegalStateException((message[0] as String).intern())
                }
            }
            val next = flowCounterNext + 49
            flowCounter = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
            return chunks
        }

        /**
         * Decodes [encrypted] with the given key and nonce and stores the result in `writeTo[0]`.
         */
        private fun decrypt_string(
            nonce: String?,
            salt: String?,
            extra: Int,
            book: Char,
            encrypted: String?,
            writeTo: Array<Any?>
        ) {
            // encrypted, salt and nonce must all be non-null, since the non-null assertions below
            // throw otherwise.
            val encryptedChars = encrypted?.toCharArray()

            val keyChars = if (salt != null) {
                decodeCounterNext = (decodeCounter + 75) % 128
                salt.toCharArray()
            } else {
                null
            }

            val nonceChars = nonce?.toCharArray()

            val decoder = DecodeState()
            // Works on copies, so the caller's strings stay unchanged; the key needs at least four
            // characters because it is indexed by position modulo 4, and the nonce at least three.
            val newKeyChars = keyChars!!.copyOf()
            val newNonceChars = nonceChars!!.copyOf()

            // Adjust the key and nonce according to the parameters.
            newKeyChars[0] = (newKeyChars[0].code xor book.code).toChar()
            newNonceChars[2] = (newNonceChars[2].code + extra).toChar()

            // Actual decryption; the decoder steps are resolved reflectively and cached.
            val len = encryptedChars!!.size
            val decrypted = CharArray(len)
            val intType = Int::class.javaPrimitiveType
            decoder.index = 0
            // One character per pass: the decoder yields a read and a write index and is updated
            // from a key and a nonce character. A mix of key and nonce characters then replaces
            // the nonce slot at the write index, and the decoder's current value replaces the key
            // slot there.
            while (decoder.index < len) {
                decodeCounter = (decodeCounterNext + 59) % 128
                try {
                    val cache = ReflectionCache.methodCache
                    // Each of the four static steps is resolved once under its own cache key and
                    // reused for every later character and call.
                    var readIndexMethod = cache[386230242]
                    if (readIndexMethod == null) {
                        val pointLength = PointF.length(0.0F, 0.0F)
                        val ownerClass = ReflectionCache.resolveClass(
                            (if (pointLength > 0.0F) 1 else if (pointLength == 0.0F) 0 else -1) + 2126,
                            View.combineMeasuredStates(0, 0).toChar(),
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 19
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeName(0, 0, -1, name)
                        readIndexMethod = ownerClass.getMethod(name[0] as String, Any::class.java)
                        cache[386230242] = readIndexMethod
                    }
                    // readIndex must be a valid index into newNonceChars.
                    val readIndex = (readIndexMethod as Method).invoke(null, decoder) as Int

                    var writeIndexMethod = cache[-1684721868]
                    if (writeIndexMethod == null) {
                        writeIndexMethod = (ReflectionCache.resolveClass(
                            973 - TextUtils.indexOf("", "", 0),
                            (36902 - TextUtils.getTrimmedLength("")).toChar(),
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 16
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = writeIndexMethod
                    }
                    val writeIndex = (writeIndexMethod as Method).invoke(null, decoder) as Int

                    // The key character is chosen by position modulo 4, so positions 0, 4 and 8
                    // read the same slot.
                    val keyProduct = newKeyChars[decoder.index % 4].code * 32718
                    val nonceChar = newNonceChars[readIndex]
                    var updateMethod = cache[-1527941699]
                    if (updateMethod == null) {
                        val ownerClass = ReflectionCache.resolveClass(
                            MotionEvent.axisFromString("") + 1727,
                            (838 - (android.os.Process.myPid() shr 22)).toChar(),
                            17 - ExpandableListView.getPackedPositionType(0L)
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeName(1, 0, -1, name)
                        updateMethod = ownerClass.getMethod(name[0] as String, Any::class.java, intType, intType)
                        cache[-1527941699] = updateMethod
                    }
                    (updateMethod as Method).invoke(null, decoder, keyProduct, nonceChar.code)

                    val mixProduct = newKeyChars[writeIndex].code * 32718
                    val mixChar = newNonceChars[readIndex]
                    var mixMethod = cache[-201115866]
                    if (mixMethod == null) {
                        mixMethod = (ReflectionCache.resolveClass(
                            KeyEvent.keyCodeFromString("") + 905,
                            (25708 - View.combineMeasuredStates(0, 0)).toChar(),
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 17
                        ) as Class<*>).getMethod("", intType, intType)
                        cache[-201115866] = mixMethod
                    }
                    val mixedChar = (mixMethod as Method).invoke(null, mixProduct, mixChar.code) as Char

                    newNonceChars[writeIndex] = mixedChar
                    // This key slot is read back on the next line, so each output character
                    // depends on decoder.current.
                    newKeyChars[writeIndex] = decoder.current
                    val keyCharValue = newKeyChars[writeIndex]
                    val position = decoder.index
                    // The output is the key character XOR the encrypted character XOR three terms
                    // from keyLong, keyInt and keyChar, each unmasked with KEY_MASK; the int and
                    // char terms are truncated to their own width first.
                    decrypted[position] = (keyCharValue.code.toLong() xor
                        encryptedChars[position].code.toLong() xor
                        (keyLong xor KEY_MASK) xor
                        (keyInt.toLong() xor KEY_MASK).toInt().toLong() xor
                        (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                    decoder.index = position + 1
                } catch (e: Throwable) {
                    // Unwraps the InvocationTargetException from the reflective calls so the
                    // step's own exception propagates.
                    throw e.cause ?: e
                }
            }
            val result = String(decrypted)
            decodeCounterNext = (decodeCounter + 65) % 128
            // Returns through writeTo[0] rather than a return value; callers cast it to String and
            // intern it.
            writeTo[0] = result
        }

        // Builds a method name from the name table and stores it in `out[0]`.
        private fun decodeName(seed: Int, lengthSeed: Byte, start: Int, out: Array<Any?>) {
            // The first byte is seed*4+104, and each further byte subtracts the next table entry,
            // starting at index start+5. With lengthSeed 0, as in both calls, the length is 1, so
            // seed 1 yields the single byte 108 and the table is not read.
            var position = start + 4
            val length = lengthSeed * 2 + 1
            val table = nameBytes
            var value = seed * 4 + 104
            val bytes = ByteArray(length)
            if (table == null) {
                value = length + -position
            }
            var index = 0
            while (true) {
                val next = index + 1
                bytes[index] = value.toByte()
                if (next == length) {
                    // ISO-8859-1 maps each byte to one char, so the name has exactly length
                    // characters.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                position++
                value += -table!![position]
                index = next
            }
        }

        /**
         * Initialize the table used to build method names.
         */
        private fun decrypt_keytab() {
            // Non-null, so decodeName keeps seed*4+104 as its first byte rather than the
            // null-table fallback.
            nameBytes = ByteArray(0)
        }

        /**
         * Initialize the keys that are mixed into each decoded character.
         */
        private fun decrypt_keyinit() {
            // Stored unmasked; decrypt_string XORs each with KEY_MASK before use.
            keyChar = '\ue119'
            keyInt = -258088679
            keyLong = 5735664508035528354L
        }
    }
}
