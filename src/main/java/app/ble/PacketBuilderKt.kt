/*
 * Forwards the control byte and the data to HexUtil.prefixWith to build one packet.
 */
package app.ble

fun buildPacket(control: Byte, data: ByteArray): ByteArray = HexUtil.prefixWith(control, data)
