/*
 * Kotlin extension shorthands that forward to HexUtil; both hex-string forms uppercase HexUtil's
 * result.
 */
package app.ble

fun ByteArray.toLongValue(): Long = HexUtil.bytesToLong(this)

fun Byte.toHexString(): String = HexUtil.byteToHex(this).uppercase()

fun ByteArray.toHexString(): String = HexUtil.bytesToHex(this).uppercase()

fun ByteArray.encodeBytes(): ByteArray = HexUtil.encodeBytes(this)

fun ByteArray.concatWith(data: ByteArray): ByteArray = HexUtil.concatWith(this, data)
