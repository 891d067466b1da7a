/*
 * Encrypts and decrypts byte arrays with AES-style symmetric keys held in the platform KeyStore,
 * one key per StorageKeyAlias name. The public encrypt and decrypt calls resolve an alias, fetch
 * or generate its key, and pack the instance, data, key and alias or IV into an argument array.
 * The companion's internal helpers unpack that array, initialise a Cipher and stream the data
 * through the instance's private encrypt helper. The KeyStore comes from a Lazy in the companion
 * and is shared by every instance, and failures surface as ApiException with an error code per
 * operation.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import collections.CollectionUtils
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.storage.StorageKeys.StorageKeyAlias
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import functions.Action
import io.IoUtils
import lazy.Lazy
import lazy.LazyFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

internal open class SecureDataStore2 (
    private val preferences: SharedPreferences
) : StorageCipher() {

    // the logger factory method is resolved reflectively and cached by its id
    private val logger: Log4KeysLogger = try {
        // The Method is looked up in ReflectionCache.methods under a fixed integer id and stored
        // there on a miss, so later instances reuse it; it is invoked statically with this class
        // as its argument.
        val methods = ReflectionCache.methods
        var method = methods.get(-697036319)
        if (method == null) {
            method = (ReflectionCache.loadClass(752, '\u0000', 43) as Class<*>)
                .getMethod("", Class::class.java)
            methods.put(-697036319, method)
        }
        (method as Method).invoke(null, SecureDataStore2::class.java) as Log4KeysLogger
    }
    catch (throwable: Throwable) {
        // Unwraps the cause, such as the target exception of a reflective invocation, so callers
        // see the underlying failure.
        throw throwable.cause ?: throwable
    }

    private val entries: List<CipherEntry>
    private val maxBlockSize: Int

    init {
        this.entries = CollectionUtils.listOf(
            CipherEntry(DisabledCondition)
        )

        // block size of the first enabled entry, 16 KiB otherwise
        maxBlockSize = entries
            .find { it.condition().invoke() as Boolean }
            ?.blockSize()
            ?: 16 * 1024
    }

    final override fun clear() {
        try {
            // deleteEntryLogged logs KeyStore failures instead of throwing, so one bad alias does
            // not stop the others from being deleted.
            StorageKeyAlias.values().indices
                .forEach { deleteEntryLogged(StorageKeyAlias.values()[it].name) }
            // commit writes synchronously, so the removal is persisted before clear returns.
            preferences.edit().remove("").commit()
        }
        catch (exception: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, exception)
        }
    }

    final override fun decrypt(record: KeyRecord): ByteArray {
        return try {
            // The argument order (instance, ciphertext, key, IV) must match the casts in
            // decryptInternal. If the record's alias has no key, getOrCreateKey makes a new one
            // and decryption then fails with DATA_STORAGE_DECRYPTION_FAILED.
            dispatchDecrypt(
                arrayOf (
                    this,
                    record.data,
                    getOrCreateKey(record.alias),
                    record.iv))
                    as ByteArray
        }
        catch (exception: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, exception)
        }
    }

    final override fun regenerateKey(aliasName: String?): String {
        return try {
            // The alias replaced is the one returned by next() on the parsed alias, not the parsed
            // alias itself. Its old entry is dropped before a fresh key is generated, and its name
            // is returned to the caller.
            val key = StorageKeyAlias.parse(aliasName, StorageKeyAlias.DEFAULT).next().name
            deleteEntryLogged(key)
            getOrCreateKey(key)
            key
        }
        catch (exception: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, exception)
        }
    }

    final override fun encrypt(data: ByteArray, aliasName: String?): KeyRecord {
        return try {
            val alias = StorageKeyAlias.parse(aliasName, StorageKeyAlias.DEFAULT).name
            // The argument order (instance, data, key, alias) must match the casts in
            // encryptInternal. The returned KeyRecord carries the alias actually used, so decrypt
            // later finds the same key.
            encryptInternal(
                arrayOf (
                    this,
                    data,
                    getOrCreateKey(alias),
                    alias))
                    as KeyRecord
        }
        catch (exception: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, exception)
        }
    }

    private fun deleteEntryLogged(alias: String) {
        val exists = try {
            // A missing alias yields false, so nothing is deleted and no error is raised.
            containsAliasCheck(alias)
        }
        catch (exception: KeyStoreException) {
            logger.warn("", exception)
            return
        }

        try {
            if (exists) {
                KeyStoreHolder.keyStore().deleteEntry(alias)
            }
        }
        catch (exception: KeyStoreException) {
            logger.warn("", exception)
        }
    }

    private fun containsAliasCheck(alias: String): Boolean {
        return try {
            KeyStoreHolder.keyStore().containsAlias(alias)
        }
        catch (exception: KeyStoreException) {
            false
        }
    }

    private fun encrypt(cipher: Cipher, data: ByteArray) : ByteArray {
        val input = ByteArrayInputStream(data)
        val cipherOutput = ByteArrayOutputStream()
        // Closing the CipherOutputStream finalises the cipher and flushes the last block, so the
        // output is only complete after stream.close().
        val stream: OutputStream = CipherOutputStream(cipherOutput, cipher)
        try {
            // Data is copied in chunks of maxBlockSize bytes. The same helper serves decryption,
            // because the direction comes only from how the Cipher was initialised.
            IoUtils.copy(input, stream, maxBlockSize)
            input.close()
            stream.close()
        }
        catch (exception: Throwable) {
            // close quietly and rethrow the original failure
            try {
                stream.close()
            }
            catch (closeException: IOException) {
                logger.error("", closeException)
            }
            throw exception
        }
        // Safe to read here because cipherOutput is an in-memory stream that stays readable after
        // the cipher stream is closed.
        return cipherOutput.toByteArray()
    }

    /**
     * equals comes from the constructor property key alone, while hashCode also mixes in the fixed
     * bufferSize of 2048.
     */
    data class CipherEntry(
        private val key: Action
    ) {
        private val bufferSize = 2 * 1024

        fun blockSize() : Int {
            return bufferSize
        }

        fun condition(): Action {
            return key
        }

        override fun hashCode(): Int {
            return key.hashCode() * 31 + bufferSize.hashCode()
        }

        override fun toString(): String {
            return StringBuilder()
                .append("").append(key)
                .append("").append(bufferSize)
                .append(')')
                .toString()
        }
    }

    private object DisabledCondition : Action {
        override fun invoke (): Any {
            return false
        }
    }

    private object KeyStoreProvider : Action {
        override fun invoke (): Any {
            return KeyStoreHolder.createKeyStore()
        }
    }

    companion object KeyStoreHolder {
        /**
         * Built from KeyStoreProvider, so the first keyStore() call runs createKeyStore, and its
         * ApiException propagates to that caller.
         */
        private val keyStoreLazy: Lazy<KeyStore> = LazyFactory.of(KeyStoreProvider)

        fun keyStore(): KeyStore {
            return cachedKeyStore()
        }

        private fun cachedKeyStore(): KeyStore {
            return keyStoreLazy.value
        }

        fun createKeyStore(): KeyStore {
            return loadKeyStore()
        }

        private fun loadKeyStore(): KeyStore {
            return try {
                val keyStore = KeyStore.getInstance("")

                // Loading with a null parameter initialises a provider-backed store that has no
                // input file.
                keyStore.load(null)
                keyStore
            }
            catch (exception: Exception) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, exception)
            }
        }

        private fun getOrCreateKey(s: String): Key {
            // Keys are read with a null password. A null result or an absent alias triggers
            // generation, so callers always get a usable key for the alias.
            var key = keyStore().getKey(s, null)
            if (key == null || !keyStore().containsAlias(s)) {
                key = generateKey(s)
            }
            return key
        }

        private fun generateKey(alias: String) : Key {
            val keyGenerator = KeyGenerator.getInstance("", "")

            // Purpose 3 combines the Android KeyProperties encrypt and decrypt flags. With
            // randomized encryption not required, the IV may come from the cipher or be supplied
            // on decrypt.
            keyGenerator.init(KeyGenParameterSpec.Builder(alias, 3)
                .setBlockModes("")
                .setEncryptionPaddings("")
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(128)
                .build())

            return keyGenerator.generateKey()
        }

        private fun createCipher(): Cipher {
            return Cipher.getInstance("")
        }

        private fun dispatchDecrypt(args: Array<Any?>) : Any {
            return decryptInternal(args)
        }

        private fun encryptInternal(args: Array<Any?>): Any {
            val instance = args[0] as SecureDataStore2
            val data = args[1] as ByteArray
            val key = args[2] as Key
            val alias = args[3] as String

            return try {
                val cipher = createCipher()
                // Without an explicit IV the cipher chooses one during init; cipher.iv reads it
                // back so it is stored in the KeyRecord for decryption.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                KeyRecord(
                    instance.encrypt(cipher, data),
                    cipher.iv,
                    alias)
            }
            catch (exception: InvalidKeyException) {
                // describes the rejected key in the error message
                val message = StringBuilder()
                    .append("").append(alias)
                    .append("").append(key.algorithm)
                    .append("").append(key.format)
                    .append("").append(key.encoded?.size?.toString() ?: "")
                    .toString()
                throw RuntimeException(message, exception)
            }
            catch (exception: GeneralSecurityException) {
                // These failures become RuntimeException here, and the outer encrypt rewraps them
                // as DATA_STORAGE_ENCRYPTION_FAILED.
                throw RuntimeException(exception)
            }
            catch (exception: IOException) {
                throw RuntimeException(exception)
            }
        }

        private fun decryptInternal(args: Array<Any?>) : Any {
            val instance = args[0] as SecureDataStore2
            val bytes = args[1] as ByteArray
            val key = args[2] as Key
            val iv = args[3] as ByteArray

            return try {
                val cipher = createCipher()
                // The IV must be the one stored with the record at encryption time; any other IV
                // produces wrong output or a padding failure.
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                instance.encrypt(cipher, bytes)
            }
            catch (exception: GeneralSecurityException) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, exception)
            }
            catch (exception: IOException) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, exception)
            }
        }
    }
}
