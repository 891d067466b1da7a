/*
 * Holds one keyed data entry: raw bytes, optional access flags and a persistence flag. Equality
 * and hashing work on the byte content rather than the array reference and treat the flags as
 * unordered, and toString gives a hex form with the flag names for logging.
 */
package app.ble

import java.util.Arrays

class DataFileRecord(val identifier: KeyId, var rawData: ByteArray, val accessFlags: List<AccessFlag>?, val persistent: Boolean) {
    /**
     * Each flag value is a distinct single bit, from 1 up to 32.
     */
    enum class AccessFlag(val value: Byte) {
        WRITE_WITHOUT_SECURITY(32.toByte()),
        READ_WITHOUT_SECURITY(16.toByte()),
        WRITABLE(8.toByte()),
        READABLE(4.toByte()),
        REMOVE_IF_ABSENT(2.toByte()),
        OVERWRITE_IF_PRESENT(1.toByte())
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is DataFileRecord) {
            return false
        }
        if (this.identifier != other.identifier) {
            return false
        }
        if (!Arrays.equals(this.rawData, other.rawData)) {
            return false
        }
        // A null flag list never equals a present one, even an empty one. When both are null, the
        // check moves on to persistence.
        if (this.accessFlags == null && other.accessFlags != null || this.accessFlags != null && other.accessFlags == null) {
            return false
        }
        if (this.accessFlags != null && other.accessFlags != null && !SetComparer.sameElements(this.accessFlags, other.accessFlags)) {
            return false
        }
        return this.persistent == other.persistent
    }

    override fun hashCode(): Int {
        var result = this.identifier.hashCode()
        result = result * 31 + Arrays.hashCode(this.rawData)
        // Flags are hashed as a set, so list order does not change the hash, in line with the
        // order-free flag comparison in equals.
        result = result * 31 + (this.accessFlags?.toSet()?.hashCode() ?: 0)
        result = result * 31 + this.persistent.hashCode()
        return result
    }

    fun toHexString(): String {
        return rawData.toHexString()
    }

    override fun toString(): String {
        var rawData = this.rawData.toHexString()
        var accessFlags = StringBuilder("$identifier-$rawData")
        for (accessFlag in this.accessFlags.orEmpty()) {
            accessFlags.append(" (" + accessFlag.name + ")")
        }
        return accessFlags.toString()
    }


}
