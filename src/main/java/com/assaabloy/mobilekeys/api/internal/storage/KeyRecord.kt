package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import org.bouncycastle.util.encoders.Base64
import java.nio.ByteBuffer

/**
 * Stored data encrypted under a key of the store: the encrypted bytes, the cipher's IV and the key's alias.
 * In preferences it is kept as an envelope: the data and the IV as Base64 text (value and tag).
 */
class KeyRecord(val data: ByteArray?, val iv: ByteArray?, val alias: String) {

    /** How an envelope was stored: one record, a record split in chunks, or the legacy form. */
    enum class EnvelopeMode {
        LEGACY,
        CURRENT,
        BULK,
        SINGLE
    }

    /** An envelope read back from preferences. */
    constructor(value: String?, valueMode: EnvelopeMode, tag: String?, tagMode: EnvelopeMode, alias: String?) :
        this(value?.let { Base64.decode(it) }, tag?.let { Base64.decode(it) }, alias ?: StorageKeys.StorageKeyAlias.DEFAULT.name)

    /** The envelope's value: the data as Base64 text (the same in every mode). */
    fun encryptedValue(mode: EnvelopeMode): String? = data?.let { Base64.toBase64String(it) }

    /** The envelope's tag: the IV as Base64 text (the same in every mode). */
    fun tagValue(mode: EnvelopeMode): String? = iv?.let { Base64.toBase64String(it) }

    /** Bytes of the record: alias, IV and data, each after its length. */
    fun toBytes(): ByteArray {
        val aliasBytes = alias.toByteArray(Charsets.UTF_8)
        val ivBytes = iv ?: ByteArray(0)
        val dataBytes = data ?: ByteArray(0)
        return ByteBuffer.allocate(12 + aliasBytes.size + ivBytes.size + dataBytes.size)
            .putInt(aliasBytes.size).put(aliasBytes).putInt(ivBytes.size).put(ivBytes)
            .putInt(dataBytes.size).put(dataBytes).array()
    }

    companion object {
        /** The envelope's tag of args[0] (a KeyRecord): its IV as Base64 text. */
        @JvmStatic
        fun decodeValue(args: Array<Any?>, selector: Int, check: Int, hash: Int): Any? =
            (args[0] as KeyRecord).tagValue(EnvelopeMode.LEGACY)

        /** The record of [toBytes]. */
        @JvmStatic
        fun fromBytes(bytes: ByteArray): KeyRecord {
            try {
                val buffer = ByteBuffer.wrap(bytes)
                val alias = ByteArray(buffer.int).also { buffer.get(it) }
                val iv = ByteArray(buffer.int).also { buffer.get(it) }
                val data = ByteArray(buffer.int).also { buffer.get(it) }
                return KeyRecord(data, iv, String(alias, Charsets.UTF_8))
            } catch (e: RuntimeException) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }
}
