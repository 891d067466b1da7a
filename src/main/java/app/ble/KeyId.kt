package app.ble

/** The id of a key's tag record, compared by content and ordered as an unsigned number. */
class KeyId(val bytes: ByteArray) : Comparable<KeyId> {

    override fun compareTo(other: KeyId): Int {
        if (bytes.size != other.bytes.size) return bytes.size - other.bytes.size
        for (i in bytes.indices) {
            val diff = (bytes[i].toInt() and 0xFF) - (other.bytes[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is KeyId && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = bytes.toHexString()
}
