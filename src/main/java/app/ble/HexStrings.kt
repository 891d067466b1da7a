/*
 * Kotlin String extensions that hand hex parsing and checks to HexCodec.
 */
package app.ble

import app.ble.HexUtil as HexCodec

fun String.toHexByte(): Byte = HexCodec.parseByte(this)

fun String.isHex(): Boolean = HexCodec.isHexString(this)

fun String.hexToBytes(): ByteArray = HexCodec.parseBytes(this)
