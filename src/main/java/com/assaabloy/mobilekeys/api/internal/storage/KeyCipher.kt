package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteEncoder

/** A store that encrypts data under its keys into [KeyRecord]s, and turns records into stored bytes and back. */
interface KeyCipher {
    /** Encrypts [data] under the key of [aliasName] (the default key when null). */
    fun encrypt(data: ByteArray, aliasName: String?): KeyRecord

    fun decrypt(record: KeyRecord): ByteArray

    /** Replaces the key of [aliasName] with a new one; the alias of the new key. */
    fun regenerateKey(aliasName: String?): String

    /** Removes the store's keys. */
    fun clear()

    /** The record's stored bytes, split in chunks. */
    fun encryptChunks(record: KeyRecord): Array<ByteArray>

    /** The record of stored chunks; its key must be [expectedKeyId] when that is given. */
    fun decrypt(chunks: Array<ByteArray>, expectedKeyId: String?): KeyRecord

    fun encrypt(keyRecord: KeyRecord): ByteArray

    /** The record's stored bytes. */
    fun encryptRecord(record: KeyRecord): ByteArray = record.toBytes()

    /** The record of stored bytes; its key must be [expectedKeyId] when that is given. */
    fun decryptRecord(bytes: ByteArray, expectedKeyId: String?): KeyRecord {
        val record = KeyRecord.fromBytes(bytes)
        if (expectedKeyId != null && expectedKeyId != record.alias) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED,
                "record of key " + record.alias + ", expected " + expectedKeyId)
        }
        return record
    }

    /** The decrypted data of an envelope, in chunks. */
    fun decryptEntries(record: KeyRecord): Array<ByteArray> = ByteEncoder.toChunks(decrypt(record))
}
