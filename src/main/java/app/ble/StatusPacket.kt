/*
 * Wraps a status packet of at least five bytes. Each getter reads the array on every access: bytes
 * 0 and 1 for the header check, byte 2 for the code and byte 4 for the status type.
 */
package app.ble

open class StatusPacket(private val data: ByteArray) {

    init {
        if (data == null) {
            throw IllegalArgumentException("Null argument")
        }
        if (data.size < 5) {
            throw IllegalArgumentException("Invalid data length")
        }
    }

    open val code: Byte get() = data[2]

    open val type: StatusType get() = StatusType(data[4])

    open val isNear: Boolean get() = type.proximity == StatusType.Proximity.NEAR

    /**
     * Valid only when the header bytes are exactly 0x99 then 0x01.
     */
    open val isHeaderValid: Boolean get() = ((data[0] == 0x99.toByte()) && (data[1] == 0x01.toByte()))
}
