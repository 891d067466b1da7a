/*
 * Converts between lists of Tlv items and BER-style bytes. Each item is written as an identifier
 * byte, with the class in bits 7-6, the constructed flag in bit 5 and either a short tag or the
 * marker 0x1F followed by 7-bit tag groups. A short length, or 0x80 plus a byte count and then
 * that many bytes, comes next, followed by the raw value. encodeAll encodes each item and joins
 * the results. decode walks the buffer from an index and returns what it has read once it reaches
 * the end, the requested count or the first malformed item.
 */
package app.ble

import kotlin.experimental.and
import kotlin.experimental.or

class TlvCodec {

    fun encodeAll(tlvs: List<Tlv>): ByteArray {
        val byteArrays = tlvs.map { encode(it) }
        return concatenate(byteArrays)
    }

    fun decode(
            data: ByteArray,
            idx: Int = 0,
            itemCount: Int = -1
    ): List<Tlv> {

        var count = idx
        val res = mutableListOf<Tlv>()
                // An itemCount of zero or less means no limit. A malformed item ends decoding
                // quietly and keeps the items already read.
                while (itemCount <= 0 || itemCount != res.size) {
            val decodeResult = decodeOptional(data, count)
            if (!decodeResult.first) {
                break
            }
            // decodeOptional returns (ok, (item, bytes consumed)), and the consumed count moves
            // the cursor to the next identifier byte.
            count += decodeResult.second.second
            decodeResult.second.first?.let { res.add(it) }
        }

        return res
    }

    private fun encode(tlv: Tlv): ByteArray {

        val encodedTlv = encodeTlv(tlv)
        val encodedValueLength = encodeTlvLength(tlv)
        val encodedValue = getValue(tlv)

        val byteArray = newZeroedBytes(encodedTlv.size + encodedValueLength.size + encodedValue.size)

        System.arraycopy(encodedTlv, 0, byteArray, 0, encodedTlv.size)

        System.arraycopy(encodedValueLength, 0, byteArray, encodedTlv.size, encodedValueLength.size)

        System.arraycopy(encodedValue, 0, byteArray, encodedTlv.size + encodedValueLength.size, encodedValue.size)

        return byteArray
    }

    private fun getValue(tlv: Tlv): ByteArray {
        return tlv.value
    }

    private fun toBytes(value: Int): ByteArray {
        return ByteUtils.intToBytes(value)
    }

    private fun encodeTlvLength(tlv: Tlv): ByteArray {
        return encodeLength( toBytes(tlv.value.size))
    }

    /**
     * Lengths below 128 use the short form, so 5 gives 05. Larger ones use 0x80 OR the number of
     * significant length bytes, followed by those bytes, so 01 2C gives 82 01 2C. Zero trims to
     * nothing and is written as a single 00.
     */
    private fun encodeLength(lengthBytes: ByteArray): ByteArray {
        val chopped = trimLeadingZeros(lengthBytes)
        if (chopped.isEmpty()) {
            return byteArrayOf(0)
        }
        var retBytes : ByteArray

        // toUInt sign-extends, so any byte with its top bit set compares far above 0x80 and takes
        // the long form.
        if (chopped.size == 1 && chopped[0].toUInt() < 0x80u) {
            retBytes = byteArrayOf(chopped[0])
        } else {
            retBytes = byteArrayOf((0x80 or chopped.size).toByte())
            retBytes = retBytes.concatWith(chopped)
        }

        return retBytes
    }

    /**
     * The class and constructed bit are read from the identifier byte before readTag consumes it.
     * The returned count is the number of bytes the whole item spans.
     */
    private fun decodeTlv(
            data: ByteArray,
            idx: Int): Pair<Tlv, Int> {
        var count = idx
        val tlvClass: TlvClass = tlvClassOf(data[count])
        val contentType: ContentType = contentTypeOf(data[count])
        val tagData = readTag(data, count)
        count = tagData.second

        val tagNumber = parseUnsigned(tagData.first)

        val length = readLength(data, count)
        count = length.second

        val value = readValue(data, unsignedValue(length.first), count)
        count = value.second

        return Pair(
                Tlv(tlvClass, contentType, tagNumber, value.first),
                count - idx
        )
    }

    /**
     * An empty list gives an empty byte array.
     */
    private fun concatenate(bytes: List<ByteArray>): ByteArray {
        return bytes.fold(ByteArray(0)) { z, u -> z + u }
    }

    private fun readTag(
            data: ByteArray,
            idx: Int
    ): Pair<ByteArray, Int> {
        // Tag bytes
        val tlvPartBytes = mutableListOf<Byte>()
        var count = idx
        // The low five bits hold the tag. 0x1F means the tag continues in the following bytes; any
        // other value is the tag itself. For example, 0x81 gives tag 1, while 0x9F reads on.
        val firstByteTemp: Byte = (data[count] and 0x1F) // & 00011111
        count++
        if (firstByteTemp != 0x1F.toByte()) {
            return Pair(byteArrayOf(firstByteTemp), count)
        }
        var continueReading: Boolean
        do {
            if (count >= data.size) {
                throw IllegalArgumentException("Tag exceeds available data")
            }
            // Each continuation byte adds its low seven bits, and reading stops after a byte whose
            // top bit is clear, so 81 05 yields the groups 01 and 05. Running out of data throws,
            // which decodeOptional turns into a stop.
            val byte = (data[count] and 0x7F) // 01111111 - 1 leading zero
            tlvPartBytes.add(byte)
            continueReading = ((data[count].toInt() shr 7) and 1) == 1 // bit 7 set: another tag byte follows
            count++
        } while (continueReading)
        return Pair(tlvPartBytes.toByteArray(), count)
    }

    private fun decodeOptional(
            data: ByteArray,
            idx: Int
    ): Pair<Boolean, Pair<Tlv?, Int>> {
        // A cursor at or past the end is a normal stop. Only IllegalArgumentException from the
        // readers is caught.
        if (idx >= data.size) return Pair(false, Pair(null, 0))
        val res = try {
            decodeTlv(data, idx)
        } catch (e: IllegalArgumentException) {
            return Pair(false, Pair(null, 0))
        }
        return Pair(true, res)
    }

    /**
     * The top two bits pick the class, and masking with 3 discards the sign extension from toInt;
     * for example, 0xDF gives 3, which is Private.
     */
    private fun tlvClassOf(byte: Byte): TlvClass {
        val bytes = byte.toInt()
        return when ((bytes shr 6) and 3) { // >> 6 -> shift 6 bits to the right
            0 -> TlvClass.Universal
            1 -> TlvClass.Application
            2 -> TlvClass.ContextSpecific
            3 -> TlvClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }

    private fun contentTypeOf(byte: Byte): ContentType {
        return when (((byte.toInt() shr 5) and 1)) { // >> 5 -> shift 5 bits to the right
            0 -> ContentType.Primitive
            else -> ContentType.Constructed
        }
    }

    private fun readLength(
            data: ByteArray,
            idx: Int
    ): Pair<ByteArray, Int> {
        var count = idx
        val tlvValueLengthBytes = mutableListOf<Byte>()
        if (count >= data.size) {
            throw IllegalArgumentException("Length exceeds available data")
        }
        val firstByte: Byte = data[count]
        val firstByteWithoutLeading = firstByte and 0x7F

        // Bit 7 of the first length byte picks the form. When it is clear, the low seven bits are
        // the length; when it is set, they count the length bytes that follow.
        val isMoreThanOneLengthByte = (firstByte and 0x7F.inv().toByte()).toInt() shr 7 != 0

        count++
        if (!isMoreThanOneLengthByte) {
            return Pair(
                    byteArrayOf(firstByteWithoutLeading),
                    count
            )
        }
        // A long form must name 1 to 8 bytes so that the value fits a Long, and all of them must
        // be present. 0x80 on its own therefore throws.
        if (firstByteWithoutLeading < 1 || firstByteWithoutLeading > Long.SIZE_BYTES ||
                firstByteWithoutLeading > data.size - count) {
            throw IllegalArgumentException("Invalid length encoding")
        }
        for (i in 0 until firstByteWithoutLeading) {
            tlvValueLengthBytes.add(data[count])
            count++
        }
        return Pair(tlvValueLengthBytes.toByteArray(), count)
    }

    private fun readValue(
            data: ByteArray,
            valueLength: Long,
            idx: Int
    ): Pair<ByteArray, Int> {
        var count = idx
        // Lengths below zero or beyond the remaining bytes throw; for example, length 5 with 3
        // bytes left ends decoding.
        if (valueLength < 0 || valueLength > (data.size - idx).toLong()) {
            throw IllegalArgumentException("Value exceeds available data")
        }
        val value = data.copyOfRange(idx, valueLength.toInt() + idx)
        count += valueLength.toInt()

        return Pair(value, count)
    }

    /**
     * Pads the length bytes on the left to a power-of-two size before toLongValue, so 01 00 00
     * becomes 00 01 00 00.
     */
    private fun unsignedValue(data: ByteArray): Long {
        var bytes = data
        // left-pad with zeroes up to the next power of two
        val missingZeroes = nextPowerOfTwo(bytes.size) - bytes.size
        if (missingZeroes > 0) {
            val prepend = ByteArray(missingZeroes + bytes.size)
            System.arraycopy(bytes, 0, prepend, missingZeroes, bytes.size)
            bytes = prepend
        }
        return  bytes.toLongValue()
    }

    /**
     * Each tag byte is isolated in its own array, passed to ByteUtils.shiftLeft with its distance
     * from the last byte, and OR-ed into the accumulator. The result is then left-padded the same
     * way as in unsignedValue.
     */
    private fun parseUnsigned(data: ByteArray): Long {
        var charArray : ByteArray? = ByteArray(data.size)
        var j = data.size - 1

        for (i in 0 until data.size) {
            val temp = ByteArray(data.size)
            temp[j] = data[j]
            charArray = charArray?.let { ByteUtils.or(ByteUtils.shiftLeft(temp, i), it) }
            j -= 1
        }

        var bytes = charArray!!
        // left-pad with zeroes up to the next power of two
        val missingZeroes = nextPowerOfTwo(bytes.size) - bytes.size
        if (missingZeroes > 0) {
            val prepend = ByteArray(missingZeroes + bytes.size)
            System.arraycopy(bytes, 0, prepend, missingZeroes, bytes.size)
            bytes = prepend
        }
        return bytes.toLongValue()
    }

    /**
     * Rounds up through logarithms, so 3 gives 4 and 5 gives 8.
     */
    private fun nextPowerOfTwo(num: Int): Int {
        val power = Math.pow(2.0, Math.ceil(Math.log(num.toDouble()) / Math.log(2.0)))
        return power.toInt()
    }

    companion object Encoder {

        /**
         * There is one mask per position of the 4-byte tag, taking bits 0-6, 7-13, 14-20 and 21-27
         * in turn.
         */
        private val masks = listOf<ByteArray>(
                byteArrayOf(0, 0, 0, 0x7F),
                byteArrayOf(0, 0, 0x3F, 0x80.toByte()),
                byteArrayOf(0, 0x1F, 0xC0.toByte(), 0),
                byteArrayOf(0xF, 0xE0.toByte(), 0, 0)
        )

        /**
         * Masks out 7-bit group i, passes it to ByteUtils.shiftRight with i and ORs it into the
         * result. Only the 28 bits covered by the masks survive, and bal is truncated to an Int
         * first.
         */
        private fun encodeTag(bal: Long): ByteArray? {
            var byteArray = ByteUtils.intToBytes(bal.toInt())
            var byteResult: ByteArray? = newZeroedBytes(byteArray.size)

            for (i in byteArray.indices) {
                byteResult = ByteUtils.or(ByteUtils.shiftRight(ByteUtils.and(byteArray, masks[i]!!), i), byteResult!!)
                if (byteResult == null) return null
            }

            return byteResult
        }

        /**
         * Builds the identifier bytes: the tag layout from encodeValueLength, with the class value
         * ORed into bits 7-6 and the content type into bit 5 of the first byte.
         */
        private fun encodeTlv(tlv: Tlv): ByteArray {
            val classBits = classBits(tlv.tlvClass)
            val contentBit = contentTypeBit(tlv.contentType)

            val tag: ByteArray? = encodeTag(tlv.tagNumber)

            val encoded = encodeValueLength(tag!!)

            encoded[0] = encoded[0] or  classBits // OR operation.
            encoded[0] = encoded[0] or  contentBit // OR operation.
            return encoded
        }

        /**
         * Returns the bytes from the first nonzero one onward. All-zero or empty input gives an
         * empty array, which the callers turn into a single 00.
         */
        private fun trimLeadingZeros(encoded: ByteArray): ByteArray {
            val i = encoded.indexOfFirst { it != 0.toByte() }
            var j = -1
            if (i != -1) {
                j = i
            }

            if (j != -1) {
                return encoded.copyOfRange(j, encoded.size)
            }
            return byteArrayOf()
        }

        /**
         * Lays out the tag groups. A tag of 30 or less fits in the identifier byte itself. A
         * larger tag sets bit 7 on every group but the last and follows the 0x1F marker through
         * buildPacket. The trimmed copy is changed in place, so the caller's array stays as it
         * was.
         */
        private fun encodeValueLength(encoded: ByteArray): ByteArray {
            val chopped = trimLeadingZeros(encoded)
            if (chopped.isEmpty()) {
                return byteArrayOf(0)
            }
            var retBytes : ByteArray

            if (chopped.size == 1 && chopped[0] <= 30) {
                retBytes = byteArrayOf(chopped[0])
            } else {
                for (i in 0 until chopped.size - 1) {
                    chopped[i] = chopped[i] or 0x80.toByte()
                }
                chopped[chopped.size - 1] = chopped[chopped.size - 1] and 0x7F
                retBytes = buildPacket(0x1F.toByte(), chopped)
            }

            return retBytes
        }

        private fun classBits(tlvClass: TlvClass): Byte {
            // The masks keep each field inside its own bits, so it cannot spill into the tag bits.
            return ((tlvClass.value shl 6) and 0b11000000).toByte()
        }

        private fun contentTypeBit(contentType: ContentType): Byte {
            return ((contentType.value shl 5) and 0b00100000).toByte()
        }

        private fun newZeroedBytes(i: Int): ByteArray {
            val bytes = ByteArray(i)
            bytes.fill(0)
            return bytes
        }
    }

}
