package app.ble

/** Reads a BLE advertisement: its AD structures (length, type, data) and the data of some types. */
class ScanRecord2 {

    /** AD type to data, for each structure of [record] (a later structure of a type wins). */
    fun parse(record: ByteArray): Map<Int, ByteArray> {
        val structures = LinkedHashMap<Int, ByteArray>()
        var index = 0
        while (index < record.size) {
            val length = record[index].toInt() and 0xFF
            if (length == 0 || index + 1 + length > record.size) break
            structures[record[index + 1].toInt() and 0xFF] = record.copyOfRange(index + 2, index + 1 + length)
            index += length + 1
        }
        return structures
    }

    /** The advertised transmit power (AD 0x0A), in dBm. */
    fun getTxPower(data: ByteArray): Int = data[0].toInt()

    /** A 128-bit service UUID (AD 0x07) in big-endian order; the advertisement carries it reversed. */
    fun getPayload(data: ByteArray): ByteArray = data.reversedArray()

    /** The lock status in manufacturer data (AD 0xFF), or null when it is too short for one. */
    fun parseStatus(data: ByteArray): StatusPacket? = if (data.size >= 5) StatusPacket(data) else null

    companion object {
        val parser = ScanRecord2()
    }
}

/** The service UUID that legacy locks advertise: that of the lock service (characteristics B6E60002, B6E60003). */
object LegacyUuids {
    fun getLegacyUuid(): ByteArray = HexUtil.parseBytes("B6E60001E2E3BC824C72929D0D29CA17")
}

/** The type byte of a lock's status packet: bit 0 marks a lock that opens only from near by. */
class StatusType(private val value: Byte) {
    enum class Proximity {
        ANY,
        NEAR,
    }

    val proximity: Proximity
        get() = if ((value.toInt() and 0x01) != 0) Proximity.NEAR else Proximity.ANY

    /** No bit but bit 0 is defined. */
    val isValid: Boolean
        get() = (value.toInt() and 0xFE) == 0
}
