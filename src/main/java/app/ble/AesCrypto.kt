/*
 * Wraps the JCA Cipher API for AES encryption and decryption. The transformation string is built
 * from the enum names, and an IvParameterSpec is built from the caller's IV. Both operations share
 * the same setup. Both log any GeneralSecurityException and rethrow it as an
 * IllegalStateException. getIv supplies a fixed 16-byte IV with every byte set to 0xFF.
 */
package app.ble

import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

abstract class AesCrypto {
    enum class Algorithm {
        AES,
    }

    enum class CipherMode {
        CBC,
    }

    enum class Padding {
        NoPadding,
    }

    companion object {
        /**
         * Custom getter, so the logger is fetched from LoggerFactory on every access rather than
         * stored once.
         */
        private val logger: Logger
            get() = LoggerFactory.getLogger(AesCrypto::class.java)
        private val ALL_ONES_IV =
            byteArrayOf(
                255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(),
                255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(),
                255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(), 255.toByte(),
                255.toByte(),
            )

        /**
         * Returns the shared array itself, not a copy, so a caller that mutates it changes the IV
         * every later caller receives.
         */
        fun getIv(): ByteArray = ALL_ONES_IV

        fun encrypt(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode, padding: Padding = Padding.NoPadding): ByteArray =
            try {
                val keySpec = SecretKeySpec(key, Algorithm.AES.toString())
                // With the current enums this yields "AES/CBC/NoPadding". With NoPadding, the
                // input length must be a multiple of the 16-byte block, or doFinal throws and the
                // error is wrapped below.
                val cipher = Cipher.getInstance(String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding.toString()))
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv))
                cipher.doFinal(input)
            } catch (exception: GeneralSecurityException) {
                logger.error("Error encrypting AES 128", exception)
                // Callers only ever see an unchecked IllegalStateException, with the security
                // exception as its cause.
                throw IllegalStateException(exception)
            }

        /**
         * Unlike encrypt, padding has no default here and must be passed explicitly.
         */
        fun decrypt(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode, padding: Padding): ByteArray =
            try {
                val keySpec = SecretKeySpec(key, Algorithm.AES.toString())
                val cipher = Cipher.getInstance(String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding.toString()))
                cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
                cipher.doFinal(input)
            } catch (exception: GeneralSecurityException) {
                logger.error("Error decrypting AES 128", exception)
                throw IllegalStateException(exception)
            }
    }
}
