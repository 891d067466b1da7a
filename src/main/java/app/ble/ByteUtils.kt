package app.ble

import java.math.BigInteger

/**
 * Bit operations on big-endian byte arrays for TlvCodec's tag coding. As TlvCodec uses them,
 * shiftLeft moves the bits toward the least significant end and shiftRight toward the most
 * significant end; bits moved past either end are dropped, and the size stays.
 */
object ByteUtils {

    fun intToBytes(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte()
    )

    fun or(a: ByteArray, b: ByteArray): ByteArray = ByteArray(a.size) { (a[it].toInt() or b[it].toInt()).toByte() }

    fun and(a: ByteArray, b: ByteArray): ByteArray = ByteArray(a.size) { (a[it].toInt() and b[it].toInt()).toByte() }

    fun shiftLeft(data: ByteArray, bits: Int): ByteArray = sized(BigInteger(1, data).shiftRight(bits), data.size)

    fun shiftRight(data: ByteArray, bits: Int): ByteArray = sized(BigInteger(1, data).shiftLeft(bits), data.size)

    private fun sized(value: BigInteger, size: Int): ByteArray {
        val bytes = value.toByteArray()
        return ByteArray(size) { i -> bytes.getOrElse(bytes.size - size + i) { 0 } }
    }
}
