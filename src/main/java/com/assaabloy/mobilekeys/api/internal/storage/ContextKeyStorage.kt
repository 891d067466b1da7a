package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A key store whose AES key is derived from the app's package name and the salt of [store]
 * (SHA-256, first 16 bytes); data is encrypted with AES/CBC/PKCS5Padding and a random IV.
 */
internal class ContextKeyStorage(private val store: SecureDataStore) : StorageCipher() {

    private fun key(): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(store.context.packageName.toByteArray(Charsets.UTF_8))
        digest.update(store.readOrCreateSalt())
        return SecretKeySpec(digest.digest().copyOf(16), "AES")
    }

    override fun encrypt(data: ByteArray, aliasName: String?): KeyRecord = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        KeyRecord(cipher.doFinal(data), cipher.iv, aliasName ?: StorageKeys.StorageKeyAlias.DEFAULT.name)
    } catch (e: GeneralSecurityException) {
        throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
    }

    override fun decrypt(record: KeyRecord): ByteArray = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key(), IvParameterSpec(record.iv))
        cipher.doFinal(record.data)
    } catch (e: GeneralSecurityException) {
        throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
    }

    /** The key is derived, not kept: the alias stays. */
    override fun regenerateKey(aliasName: String?): String = aliasName ?: ""

    /** The key is derived, not kept: nothing to remove. */
    override fun clear() {}
}
