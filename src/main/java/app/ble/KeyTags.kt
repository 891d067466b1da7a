package app.ble

import java.nio.ByteBuffer

/* Tag ids of key records as TLV tag numbers and back (KeyTagCodec). */

/** The tag number of a record id: its bytes as an unsigned big-endian number. */
internal fun toTag(id: ByteArray): Long = id.toLongValue()

/** A tag number as eight big-endian bytes. */
internal fun encode(tag: Long): ByteArray = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(tag).array()

/** A record id without its leading zero bytes (one byte at least). */
internal fun normalizeTag(id: ByteArray): ByteArray {
    val first = id.indexOfFirst { it != 0.toByte() }
    return if (first < 0) byteArrayOf(0) else id.copyOfRange(first, id.size)
}
