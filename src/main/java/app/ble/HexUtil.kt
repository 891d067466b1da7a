package app.ble

/** Hex text and byte-array helpers of lock system B (upper-case hex; parsing takes either case). */
object HexUtil {

    fun bytesToHex(data: ByteArray): String = data.joinToString("") { byteToHex(it) }

    fun byteToHex(value: Byte): String = "%02X".format(value.toInt() and 0xFF)

    fun isHexString(text: String): Boolean = text.length % 2 == 0 && text.all { Character.digit(it, 16) >= 0 }

    /** Throws IllegalArgumentException when [text] is not hex. */
    fun parseBytes(text: String): ByteArray {
        require(isHexString(text)) { "Not a hex string: $text" }
        return ByteArray(text.length / 2) { ((Character.digit(text[2 * it], 16) shl 4) or Character.digit(text[2 * it + 1], 16)).toByte() }
    }

    fun parseByte(text: String): Byte = parseBytes(text).single()

    /** The bytes as an unsigned big-endian number (at most eight bytes). */
    fun bytesToLong(data: ByteArray): Long = data.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    /** The hex text of [data] as ASCII bytes. */
    fun encodeBytes(data: ByteArray): ByteArray = bytesToHex(data).toByteArray(Charsets.US_ASCII)

    fun prefixWith(prefix: Byte, data: ByteArray): ByteArray = byteArrayOf(prefix) + data

    fun concatWith(first: ByteArray, second: ByteArray): ByteArray = first + second

    /** The bytes moved one place toward the end (RIGHT) or the start (LEFT), the outermost wrapping round. */
    fun rotate(data: ByteArray, direction: Direction): ByteArray = when (direction) {
        Direction.RIGHT -> byteArrayOf(data.last()) + data.copyOfRange(0, data.size - 1)
        Direction.LEFT -> data.copyOfRange(1, data.size) + data.first()
    }
}

enum class Direction {
    LEFT,
    RIGHT,
}
