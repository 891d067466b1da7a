/*
 * Holds a mutable map of tags keyed by KeyId. The map is decoded from a hex string through
 * KeyTagCodec and re-encoded by serialize. isValid requires two specific tags to be present with
 * hex content, and the first must be exactly 32 hex characters long. Equality depends only on the
 * set of tag identifiers, not on the tag contents.
 */
package app.ble

import android.text.TextUtils
import saltoerrors.SaltoError as ErrorResult

abstract class BleTagSet(hexData: String) {
    /**
     * Required length of the first tag's hex string, compared in characters, so 32 characters
     * correspond to 16 bytes.
     */
    private val dataLength: Byte = 32

    private val tags: MutableMap<KeyId, DataFileRecord>

    init {
        val tagsData: ByteArray
        try {
            tagsData = hexData.hexToBytes()
        } catch (e: IllegalArgumentException) {
            // Malformed hex surfaces as error code 402 instead of the parsing exception.
            throw ErrorResult(402)
        }
        val map = KeyTagCodec.decodeKeys(tagsData)
        this.tags = map.toMutableMap()
    }

    open fun serialize(): String = KeyTagCodec.encodeKeys(tags)

    open fun hasTag(tagId: KeyId): Boolean = tags.containsKey(tagId)

    open fun getTag(tagId: KeyId): DataFileRecord? = tags[tagId]

    open fun isValid(): Boolean {
        val firstTagId = KeyId(ServiceUuids.getSeventhUuid())
        val secondTagId = KeyId(ServiceUuids.getSixthUuid())
        if (tags.containsKey(firstTagId)) {
            val firstTag = tags[firstTagId]!!
            if (!TextUtils.isEmpty(firstTag.toHexString()) && firstTag.toHexString().isHex()) {
                val tagRecord = tags[firstTagId]!!
                // Only the first tag's length is checked; the second tag just has to be non-empty
                // hex.
                if (tagRecord.toHexString().length == dataLength.toInt() && tags.containsKey(secondTagId)) {
                    val secondTagRecord = tags[secondTagId]!!
                    return !(
                        TextUtils.isEmpty(secondTagRecord.toHexString()) ||
                            !secondTagRecord.toHexString().isHex()
                        )
                }
                return false
            }
            return false
        }
        return false
    }

    open fun addTag(tag: DataFileRecord) {
        // Replaces any tag already stored under the same identifier.
        tags[tag.identifier] = tag
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val that = other as BleTagSet
        return tags.keys == that.tags.keys
    }

    override fun hashCode(): Int {
        val tagKeys = tags.keys
        // Folds the key hashes in map iteration order. For example, keys hashing to 3 and 5 give
        // (0*17+3)*17+5 = 56.
        return tagKeys.map { key -> key.hashCode() }.fold(0) { i1, i2 -> i1 * 17 + i2 }
    }
}
