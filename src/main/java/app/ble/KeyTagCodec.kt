/*
 * Converts between a map of KeyId to DataFileRecord and a TLV byte packet. encodeKeys writes
 * persistent records as plain TLVs and wraps each non-persistent record, with a header byte of
 * access flags, inside a TLV under the fourth service UUID; it then hex-encodes the result.
 * decodeKeys seeds two fixed entries and copies the fifth, sixth and seventh UUID tags as
 * persistent records. It unwraps fourth-UUID wrappers into non-persistent records with their
 * flags. Tags equal to one of the first three UUIDs are never written and are ignored when read.
 */
package app.ble

import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.and
import kotlin.experimental.or
import app.ble.DataFileRecord.AccessFlag
import saltokeys.Key2
import saltoparams.BleConnectionManager as UnlockingMode
import app.ble.logging.LoggerFactory
import saltoerrors.SaltoError as ErrorResult

object KeyTagCodec {
    private val logger = LoggerFactory.getLogger(KeyTagCodec::class.java);

    /**
     * These tags are treated as known: encodeKeys leaves them out, and decodeKeys skips them both
     * at the top level and inside wrappers.
     */
    private val knownTagIds = listOf(
        ServiceUuids.getFirstUuid(),
        ServiceUuids.getSecondUuid(),
        ServiceUuids.getThirdUuid()
    )

    /**
     * Main method to turn a key file into a tlv packet
     */
    @JvmStatic
    fun encodeKeys(key: Map<KeyId, DataFileRecord>): String
    {
        val codec = TlvCodec()
        // Keys are sorted, so the same map always encodes in the same order.
        val tagsList = ArrayList(key.keys).sorted()
        val dataTlvs: MutableList<Tlv> = ArrayList()
        for (tagId in tagsList)
        {
            val tag = key[tagId]!!
            if (!isKnownTag(tag.identifier.bytes)) {
                // Persistent records are written as a bare tag/value TLV.
                if (tag.persistent) {
                    dataTlvs.add(
                        Tlv(
                            toTag(tag.identifier.bytes),
                            tag.rawData
                        )
                    )
                } else {
                    // For a non-persistent record, the record's own TLV is encoded first so that
                    // it becomes the body of the wrapper.
                    val rawDataTlv = codec.encodeAll(
                        mutableListOf(
                            Tlv(
                                toTag(tag.identifier.bytes),
                                tag.rawData
                            )
                        )
                    )
                    var header: Byte = 0x00
                    // The header is the bitwise OR of all flag values; for example, flags with
                    // values 0x01 and 0x04 give 0x05. accessFlags must be non-null here.
                    for (flag in tag.accessFlags!!) header = (header or flag.value)
                    val nonPersistentPayload = buildPacket(header, rawDataTlv)
                    // The wrapper is tagged with the fourth UUID, which decodeKeys recognises in
                    // order to read the header back.
                    dataTlvs.add(
                        Tlv(
                            toTag(ServiceUuids.getFourthUuid()),
                            nonPersistentPayload
                        )
                    )
                }
            }
        }

        val fullKey = codec.encodeAll(dataTlvs)

        // Returns hex text rather than bytes, while decodeKeys takes raw bytes.
        val buildKey = fullKey.toHexString()

        return buildKey
    }

    /**
     * Main method to turn a tlv packet into a key file
     * @throws ErrorResult(402)
     */
    @JvmStatic
    @Throws(ErrorResult::class)
    fun decodeKeys(inData: ByteArray?): Map<KeyId, DataFileRecord> {
        val keysMap: MutableMap<KeyId, DataFileRecord> = ConcurrentHashMap()
        val codec = TlvCodec()
        val tlvValues: List<Tlv>
        try {
            // A null input fails the !! inside the try, so it surfaces as ErrorResult(402), like
            // any packet that cannot be decoded.
            tlvValues = codec.decode(inData!!)
        } catch (e: Exception) {
            throw ErrorResult(402)
        }

        var accessFlags: MutableList<AccessFlag>
        var accessFlag = AccessFlag.WRITABLE
        var accessFlag2 = AccessFlag.WRITE_WITHOUT_SECURITY
        accessFlags = ArrayList()
        accessFlags.add(accessFlag)
        accessFlags.add(accessFlag2)
        // The second and first UUID entries are always in the result, with empty data, WRITABLE
        // and WRITE_WITHOUT_SECURITY flags, and non-persistent, whatever the packet holds.
        var keyId = KeyId(ServiceUuids.getSecondUuid())
        keysMap[keyId] = DataFileRecord(
            keyId,
            ByteArray(0),
            accessFlags,
            false
        )

        accessFlag = AccessFlag.WRITABLE
        accessFlag2 = AccessFlag.WRITE_WITHOUT_SECURITY
        accessFlags = ArrayList()
        accessFlags.add(accessFlag)
        accessFlags.add(accessFlag2)
        keyId = KeyId(ServiceUuids.getFirstUuid())
        keysMap[keyId] = DataFileRecord(
            keyId, ByteArray(0),
            accessFlags, false
        )

        val tlvValues_Size = tlvValues.size
        for (i in 0 until tlvValues_Size) {
            val tlvValue = tlvValues[i]
            var rawData: ByteArray

            // A fresh flags list is made for each TLV, so flags from one wrapper never carry over
            // into another record; the fifth, sixth and seventh entries keep it empty.
            accessFlags = ArrayList()
            val normalizedTag = normalizeTag(encode(tlvValue.tagNumber))
            if (!isKnownTag(normalizedTag)) {
                // A later TLV with the same fifth, sixth or seventh tag overwrites an earlier one.
                if (normalizedTag.contentEquals(ServiceUuids.getFifthUuid())) {
                    keyId = KeyId(ServiceUuids.getFifthUuid())
                    keysMap[keyId] = DataFileRecord(
                        keyId, tlvValue.value,
                        accessFlags, true
                    )
                } else if (normalizedTag.contentEquals(ServiceUuids.getSixthUuid())) {
                    keyId = KeyId(ServiceUuids.getSixthUuid())
                    keysMap[keyId] = DataFileRecord(
                        keyId, tlvValue.value,
                        accessFlags, true
                    )

                } else if (normalizedTag.contentEquals(ServiceUuids.getSeventhUuid())) {
                    keyId = KeyId(ServiceUuids.getSeventhUuid())
                    keysMap[keyId] = DataFileRecord(
                        keyId, tlvValue.value,
                        accessFlags, true
                    )
                } else if (normalizedTag.contentEquals(ServiceUuids.getFourthUuid())) {
                    rawData = tlvValue.value
                    try {
                        // The first byte of a wrapper is the flags header written by encodeKeys,
                        // and each flag is added when all of its bits are set. An empty value
                        // throws here; the catch below logs it and the entry is skipped.
                        val flags = rawData[0]
                        if ((flags and AccessFlag.WRITE_WITHOUT_SECURITY.value) == AccessFlag.WRITE_WITHOUT_SECURITY.value) {
                            accessFlags.add(AccessFlag.WRITE_WITHOUT_SECURITY)
                        }
                        if ((flags and AccessFlag.READ_WITHOUT_SECURITY.value) == AccessFlag.READ_WITHOUT_SECURITY.value) {
                            accessFlags.add(AccessFlag.READ_WITHOUT_SECURITY)
                        }
                        if ((flags and AccessFlag.WRITABLE.value) == AccessFlag.WRITABLE.value) {
                            accessFlags.add(AccessFlag.WRITABLE)
                        }
                        if ((flags and AccessFlag.READABLE.value) == AccessFlag.READABLE.value) {
                            accessFlags.add(AccessFlag.READABLE)
                        }
                        if ((flags and AccessFlag.REMOVE_IF_ABSENT.value) == AccessFlag.REMOVE_IF_ABSENT.value) {
                            accessFlags.add(AccessFlag.REMOVE_IF_ABSENT)
                        }
                        if ((flags and AccessFlag.OVERWRITE_IF_PRESENT.value) == AccessFlag.OVERWRITE_IF_PRESENT.value
                        ) {
                            accessFlags.add(AccessFlag.OVERWRITE_IF_PRESENT)
                        }

                        val dataTlv: List<Tlv>
                        try {
                            // Body TLVs start after the one-byte header.
                            dataTlv = codec.decode(rawData, 1)
                        } catch (e: Exception) {
                            throw ErrorResult(402)
                        }

                        val responseContents_Size = dataTlv.size
                        // Only a wrapper holding exactly one inner TLV yields a record; any other
                        // wrapper is dropped without logging.
                        if (responseContents_Size == 1) {
                            val dataContent = dataTlv[0]
                            val uuid = KeyId(normalizeTag(encode(dataContent.tagNumber)))
                            if (!isKnownTag(normalizeTag(encode(dataContent.tagNumber)))) {
                                var addValue = true
                                // The first wrapper for a tag wins. A wrapper can never add a
                                // known tag, replace any tag already in the map, or supply the
                                // fifth, sixth or seventh entries.
                                if (keysMap.keys.any { it == uuid }) addValue = false
                                if (!uuid.bytes.contentEquals(ServiceUuids.getFifthUuid()) && !uuid.bytes.contentEquals(
                                        ServiceUuids.getSixthUuid()
                                    ) && !uuid.bytes.contentEquals(ServiceUuids.getSeventhUuid())
                                ) {
                                    if (addValue) {
                                        keysMap[uuid] = DataFileRecord(
                                            uuid, dataContent.value,
                                            accessFlags, false
                                        )
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // A bad wrapper is logged and skipped instead of failing the whole decode.
                        logger.error("Error adding general purpose tags", ex)
                    }
                }
            }
        }

        // The fifth, sixth and seventh entries are mandatory; if any one is missing, the packet is
        // rejected with 402.
        if (!keysMap.containsKey(KeyId(ServiceUuids.getFifthUuid())) ||
            !keysMap.containsKey(KeyId(ServiceUuids.getSixthUuid())) ||
            !keysMap.containsKey(KeyId(ServiceUuids.getSeventhUuid()))
        ) {
            throw ErrorResult(402)
        }

        return keysMap
    }

    /**
     * Used to determine if the tag provided is a known tag or not
     */
    private fun isKnownTag(uuid: ByteArray): Boolean {
        // Compares by content, because ByteArray equality is by reference.
        for (tagId in knownTagIds) {
            if (tagId.contentEquals(uuid)) {
                return true
            }
        }
        return false
    }

    /**
     * Used to add a new unlocking mode key to a key file
     */
    fun addUnlockingMode(digitalKey: Key2, unlockingMode: UnlockingMode) {
        // Only OFFICE_MODE adds anything; other modes leave the key unchanged. The added record
        // uses the third UUID, holds the mode's code as a single byte, and is READABLE and
        // non-persistent.
        if (unlockingMode == UnlockingMode.OFFICE_MODE) {
            val officeModeAccessFlags: MutableList<AccessFlag> =
                ArrayList()
            officeModeAccessFlags.add(AccessFlag.READABLE)
            val officeModeKeyItem =
                DataFileRecord(
                    KeyId(ServiceUuids.getThirdUuid()),
                    byteArrayOf(unlockingMode.code),
                    officeModeAccessFlags, false
                )
            digitalKey.addTag(officeModeKeyItem)
        }
    }
}
