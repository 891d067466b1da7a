/*
 * Migrates keys kept in a legacy preference layout into the current record layout. getState goes
 * through dispatch to resolveStatus, which works in this order: it checks the legacy count in a
 * private preferences file, picks a VaultManager, and decrypts the legacy blob under the stored
 * alias or a fallback alias. It then splits the blob into zero-padded blocks, stores them under a
 * regenerated key with a checksum, and removes the legacy entries. Preference keys and log
 * messages are built at runtime by decodeBlockString and decodeShiftedString. Several helpers are
 * called by reflection through invokeCached, which keeps each resolved Method in
 * ReflectionCache.methodCache under a fixed int key.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import com.decoder.state.CharDecodeState
import com.decoder.state.CharState

import org.bouncycastle.asn1.ASN1InputStream

import java.io.IOException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.zip.Adler32

/**
 * Moves data kept in the legacy preference format into the current key store format.
 */
class PreferenceKeyStore(private val context: Context) : ActionHandler {

    /**
     * Built once per instance by a reflective static call that receives this class object. The
     * resolved Method is cached under LOGGER_FACTORY_KEY, so later instances skip the lookup.
     */
    private val logger: Log4KeysLogger = invokeCached(
        LOGGER_FACTORY_KEY, 752, '\u0000', 43, { "" },
        arrayOf<Class<*>>(Class::class.java), arrayOf<Any?>(PreferenceKeyStore::class.java)
    ) as Log4KeysLogger

    /**
     * The arguments sum to zero, so dispatch takes its resolveStatus branch. Each call runs the
     * whole migration synchronously instead of only reporting a stored state.
     */
    override fun getState(): ActionHandler.MigrationState =
        dispatch(arrayOf<Any?>(this), 2083341981, -2083341981, System.identityHashCode(this))
                as ActionHandler.MigrationState

    /**
     * The test uses the same decode call as legacyAliasKey. When that entry exists, the store is
     * backed by the preferences themselves; otherwise it falls back to the context-backed store.
     */
    private fun readKeyStore(prefs: SharedPreferences): VaultManager {
        if (prefs.getString(decodeBlockString("", 11).intern(), null) != null) {
            return createLocalKeyStore(prefs)
        }

        return createDefaultKeyStore()
    }

    /**
     * Tries the stored alias first, then each fallback alias in array order, and stops at the
     * first non-null result. Value and tag stay the same for every attempt; only the alias
     * changes. Returns null when every alias fails.
     */
    private fun loadKeys(preferences: SharedPreferences, enc: VaultManager): ByteArray? {
        val value = preferences.getString(legacyValueKey, null)
        val tag = preferences.getString(legacyTagKey, null)
        val alias = preferences.getString(legacyAliasKey, null)
        var key = fetchKeyFromStore(value, enc, tag, alias)
        if (key == null) {
            for (fallbackAlias in fallbackAliases) {
                key = fetchKeyFromStore(value, enc, tag, fallbackAlias)
                if (key != null) {
                    break
                }
            }
        }
        return key
    }

    /**
     * An ApiException from the vault is logged and turned into null, which lets loadKeys try the
     * next alias. Other exceptions propagate.
     */
    private fun fetchKeyFromStore(value: String?, enc: VaultManager, tag: String?, alias: String?): ByteArray? {
        return try {
            enc.decrypt(KeyRecord(value, KeyRecord.EnvelopeMode.LEGACY, tag, KeyRecord.EnvelopeMode.LEGACY, alias))
        } catch (e: ApiException) {
            logger.error(decodeShiftedString(true, 277, 22, 35, "").intern(), e)
            null
        }

    }

    /**
     * Creates the default key store, backed by the context.
     *
     * @return Default key store using context for cryptography
     */
    private fun createDefaultKeyStore(): VaultManager {
        return ContextKeyStorage(SecureDataStore(context))
    }

    /**
     * Splits the data into a fixed-size header block followed by one fixed-size block for each
     * application-tagged (0x61) ASN.1 element that follows the header.
     * Each block is padded with zero bytes.
     *
     * @return An array of individual blocks
     */
    private fun splitCertificates(data: ByteArray): Array<ByteArray> {
        // Only the header is added before any step that can throw, so the result always holds at
        // least that block.
        val certificates = mutableListOf<ByteArray>()
        try {
            val header = ByteArray(CERT_BUFFER_SIZE)
            // Copies the first 134 (0x86) bytes into a 512-byte buffer. If data is shorter,
            // copyOfRange pads with zeros rather than failing.
            Arrays.copyOfRange(data, 0, HEADER_LENGTH.toInt()).copyInto(header)
            certificates.add(header)
            // One separator byte follows the header
            val remainder = Arrays.copyOfRange(data, HEADER_LENGTH + 1, data.size)
            val input = ASN1InputStream(remainder)
            try {
                var element = input.readObject()
                while (element != null) {
                    // 0x61 is the BER identifier for application class, constructed, tag number 1.
                    // The first element of any other kind stops the loop, and the blocks collected
                    // so far are kept.
                    if (element !is org.bouncycastle.asn1.ASN1TaggedObject || element.encoded[0] != APPLICATION_TAG) {
                        // Anything else ends the import
                        break
                    }
                    val cert = ByteArray(CERT_MAX_SIZE)
                    val stream = FluentOutputStream()
                    // Strips the tag byte and length octets. With short-form length, such as 61
                    // 10, content starts at index 2. With long form, such as 61 82 01 00, the low
                    // 7 bits give 2 extra length bytes, so content starts at 4.
                    val contents = element.encoded.let { it.copyOfRange(2 + (if (it[1] < 0) it[1].toInt() and 0x7f else 0), it.size) }
                    stream.write(APPLICATION_TAG)
                    // The content is re-encoded with the same tag and a length written by
                    // FluentOutputStream.writeLength with 2 as its second argument.
                    stream.writeLength(contents.size, 2)
                    stream.write(contents)
                    // Pads each block to 0x7fff bytes. An encoding longer than that throws
                    // IndexOutOfBoundsException, which is not an IOException, so the outer catch
                    // ends the split.
                    stream.toByteArray().copyInto(cert)
                    certificates.add(cert)
                    element = input.readObject()
                }
            } catch (e: IOException) {
                // A read error keeps every block gathered before it and logs the block count and
                // remainder size.
                logger.error(decodeBlockString("", 80).intern(), certificates.size, remainder.size)
            }
        } catch (e: Exception) {
            logger.error(decodeShiftedString(false, 276, 15, 46, "").intern(), e)
        }

        return certificates.toTypedArray()
    }

    /**
     * Encrypt and store the blocks to preference storage
     *
     * @param certificates List of separate byte arrays that should be stored
     * @param preferences Preferences to write to
     * @param store Key store cipher for the blocks
     *
     * @return True if the changes were committed
     */
    private fun saveKeys(certificates: Array<ByteArray>,
                         preferences: SharedPreferences,
                         store: VaultManager
                         ): Boolean {
        // The checksum covers the padded blocks in order, so any change in content or order
        // changes the stored value.
        val checksum = computeChecksum(certificates)
        val alias = preferences.getString(decodeBlockString("", 11).intern(), null)
        // Previous env in-case of failures during replacement
        var previousKey: ByteArray? = null
        // When an earlier value exists, it is decrypted with the old alias before regenerateKey
        // replaces that alias's key. Otherwise it could no longer be read.
        val previousValue = preferences.getString(decodeShiftedString(false, 284, 3, 11, "").intern(), null)
        if (previousValue != null) {
            val previousTag = preferences.getString(decodeShiftedString(true, 282, 14, 16, "").intern(), null)
            previousKey = store.decrypt(
                KeyRecord(previousValue, KeyRecord.EnvelopeMode.LEGACY, previousTag, KeyRecord.EnvelopeMode.LEGACY, alias)
            )
        }
        // The returned key string is passed to store.decrypt for the new blocks, written to the
        // preferences and used to re-wrap the previous key.
        val storeKey = store.regenerateKey(alias)
        val record = store.decrypt(certificates, storeKey)
        val editor = preferences.edit()
        editor.putString(decodeBlockString("", 11).intern(), record.encryptedValue(KeyRecord.EnvelopeMode.CURRENT))
        editor.putString(decodeBlockString("", 16).intern(), record.tagValue(KeyRecord.EnvelopeMode.CURRENT))
        editor.putString(decodeBlockString("", 11).intern(), storeKey)
        editor.putLong(decodeShiftedString(false, 282, 1, 18, "").intern(), checksum)
        if (previousKey != null) {
            // Re-wraps the earlier key under the new key, so the previous data is still
            // recoverable if the replacement fails.
            val previousRecord = store.encrypt(previousKey, storeKey)
            editor.putString(decodeShiftedString(false, 284, 2, 11, "").intern(), previousRecord.encryptedValue(KeyRecord.EnvelopeMode.LEGACY))
            editor.putString(
                decodeShiftedString(true, 282, 14, 16, "").intern(),
                KeyRecord.decodeValue(
                    arrayOf<Any?>(previousRecord), 396866750, -396866750, System.identityHashCode(previousRecord)
                ) as String
            )
        }
        // commit writes synchronously and returns false if the write fails; resolveStatus then
        // reports FAILED.
        return editor.commit()
    }

    /**
     * Computes a sum over all blocks that can be compared to detect changes.
     *
     * Uses Adler32 for calculating the checksum
     *
     * @param certificates List of arrays to calculate checksum for
     * @return Checksum
     */
    private fun computeChecksum(certificates: Array<ByteArray>): Long {
        // Adler32 yields an unsigned 32-bit sum, so the Long lies in 0 to 4294967295. It starts at
        // 1 for empty input.
        val adler = Adler32().apply {
            reset()
        }
        for (certificate in certificates) {
            adler.update(certificate, 0, certificate.size)
        }
        return adler.value
    }

    /**
     * Removing the count key is what makes the next resolveStatus return NOT_REQUIRED, because
     * getInt then falls back to 0. The alias entry is not removed.
     */
    private fun clearStoredKeys(preferences: SharedPreferences): Boolean =
        preferences.edit()
            .remove(legacyValueKey)
            .remove(legacyTagKey)
            .remove(legacyCountKey)
            .commit()

    /**
     * Creates a key store backed by the given shared preferences.
     *
     * @return Key store for using/storing keystore data in the preferences
     */
    private fun createLocalKeyStore(preferences: SharedPreferences): VaultManager = SecureDataStore2(preferences)

    companion object {
        private val nameTable: ByteArray? = byteArrayOf()

        // Inputs to the decode routines; decodeShiftedString passes shiftKey to its reflected
        // method, and decodeBlockString uses the four round keys in its rounds.
        private const val shiftKey = 1656209730
        private const val roundKeyA = '\u4e4a'
        private const val roundKeyB = '\ub9c4'
        private const val roundKeyC = '\u93c6'
        private const val roundKeyD = '\u1501'
        // XORed with roundKeyA and roundKeyC, of which only the low 16 bits survive
        // toInt().toChar().
        private const val ROUND_KEY_MASK = 0x443eee5a59870eedL

        // Keys into ReflectionCache.methodCache, one per looked-up method. BLOCK_ROUND_KEY serves
        // both half-rounds of decodeBlockString.
        private const val LOGGER_FACTORY_KEY = -697036319
        private const val BLOCK_ADVANCE_KEY = -1488822954
        private const val BLOCK_ROUND_KEY = -327420348
        private const val SHIFT_METHOD_KEY = -858023218
        private const val SHIFT_ADVANCE_KEY = -1912469676

        // Name of the preferences file opened with MODE_PRIVATE in dispatch.
        private val preferencesName = decodeBlockString("", 7).intern()
        private val legacyValueKey = decodeShiftedString(false, 287, 8, 10, "").intern()
        private val legacyTagKey = decodeShiftedString(false, 284, 6, 15, "").intern()
        private val legacyCountKey = decodeShiftedString(false, 285, 3, 14, "").intern()
        private val legacyAliasKey = decodeBlockString("", 11).intern()

        private val fallbackAliases = arrayOf(
            decodeShiftedString(true, 254, 1, 14, "").intern(),
            decodeShiftedString(true, 254, 13, 14, "").intern(),
            decodeShiftedString(true, 254, 7, 14, "").intern()
        )

        // Header block size; the copied 134 header bytes are followed by zero padding.
        private const val CERT_BUFFER_SIZE = 512

        private const val CERT_MAX_SIZE = 0x7fff
        private const val HEADER_LENGTH = 0x86.toShort()
        private const val APPLICATION_TAG: Byte = 0x61

        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, third: Int): Any {
            // The whole expression equals first + second (mod 2^32). A truth table over one bit
            // each of first, second and third gives 0, 0, 1, 1, 1, 1, 2, 2, matching first +
            // second in every case. So only a sum of exactly 1 opens the preferences.
            val masked = (first.inv() or second).inv()
            if (first * 71 + second * -69 + ((second or third).inv() or masked) * -140 +
                (first or second or third).inv() * 70 +
                ((first or third).inv() or ((second.inv() or first).inv() or masked)) * 70 != 1
            ) {
                // getState passes 2083341981 and -2083341981, which sum to 0, so it lands here.
                // third never affects the result.
                return resolveStatus(args)
            }
            val context = args[0] as Context
            return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }

        // -409366462 + 409366463 = 1, so dispatch returns the preferences regardless of the
        // timestamp passed as third.
        private fun getPreferences(context: Context): SharedPreferences =
            dispatch(arrayOf<Any?>(context), -409366462, 409366463, System.currentTimeMillis().toInt())
                    as SharedPreferences

        private fun resolveStatus(args: Array<Any?>): Any {
            val keyStore = args[0] as PreferenceKeyStore
            val prefs = getPreferences(keyStore.context)
            // A missing or non-positive legacy count means there is nothing to migrate, and
            // nothing is read or written.
            if (prefs.getInt(legacyCountKey, 0) <= 0) {
                return ActionHandler.MigrationState.NOT_REQUIRED
            }
            val enc = keyStore.readKeyStore(prefs)
            keyStore.logger.warn(decodeShiftedString(true, 268, 18, 22, "").intern())

            // Decrypt the legacy data
            val legacyData = keyStore.loadKeys(prefs, enc) ?: run {
                keyStore.logger.error(decodeBlockString("", 63).intern())
                return ActionHandler.MigrationState.FAILED
            }

            val certificates = keyStore.splitCertificates(legacyData)
            if (certificates.isEmpty()) {
                keyStore.logger.error(decodeBlockString("", 66).intern())
                return ActionHandler.MigrationState.FAILED
            }

            // The new entries must be committed before the legacy ones are removed, so a failed
            // save never leaves the data without a copy.
            if (!keyStore.saveKeys(certificates, prefs, enc)) {
                keyStore.logger.error(decodeBlockString("", 61).intern())
                return ActionHandler.MigrationState.FAILED
            }

            // Remove the legacy entries from storage
            if (!keyStore.clearStoredKeys(prefs)) {
                return ActionHandler.MigrationState.FAILED
            }
            return ActionHandler.MigrationState.COMPLETED
        }

        /**
         * Looks up a static method once per key, caches it and invokes it.
         */
        private fun invokeCached(
            key: Int,
            classId: Int,
            classSeed: Char,
            classSize: Int,
            methodName: () -> String,
            parameterTypes: Array<Class<*>>,
            arguments: Array<Any?>
        ): Any? {
            try {
                val cache = ReflectionCache.methodCache
                // The first call for a key resolves the class and method; later calls reuse the
                // cached Method even if they pass different lookup arguments.
                var method = cache[key]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(classId, classSeed, classSize) as Class<*>)
                        .getMethod(methodName(), *parameterTypes)
                    cache[key] = method
                }
                // A null receiver means every target must be a static method.
                return (method as Method).invoke(null, *arguments)
            } catch (e: Throwable) {
                // Rethrow the failure of the invoked method rather than the reflection wrapper
                throw e.cause ?: e
            }
        }

        // The same state object is passed as both arguments of the reflected call.
        // decodeBlockString depends on this call to move state.position forward.
        private fun advanceBlock(state: CharDecodeState) {
            invokeCached(
                BLOCK_ADVANCE_KEY, 1908, '\u0000', 20, { decodeName(0, 1, 0) },
                arrayOf<Class<*>>(Any::class.java, Any::class.java), arrayOf<Any?>(state, state)
            )
        }

        private fun advanceShift(state: CharState) {
            invokeCached(
                SHIFT_ADVANCE_KEY, 1908, '\u0000', 20, { decodeName(0, 0, 0) },
                arrayOf<Class<*>>(Any::class.java, Any::class.java), arrayOf<Any?>(state, state)
            )
        }

        /**
         * Decodes pairs of chars with 16 rounds each.
         */
        private fun decodeBlockString(encoded: String, length: Int): String {
            val chars = encoded.toCharArray()
            val state = CharDecodeState()
            val decoded = CharArray(chars.size)
            state.position = 0
            val block = CharArray(2)
            // Each pass reads two chars, so encoded needs an even length. The loop ends only once
            // position reaches the array size.
            while (state.position < chars.size) {
                val position = state.position
                block[0] = chars[position]
                block[1] = chars[position + 1]
                // sum starts at 58224 and falls by 40503 in each of the 16 rounds. It is an Int
                // and may go negative.
                var sum = 58224
                for (round in 0 until 16) {
                    val right = block[1]
                    val left = block[0]
                    val leftMix = (left.code + sum) xor
                            ((left.code shl 4) + (roundKeyA.code.toLong() xor ROUND_KEY_MASK).toInt().toChar().code)
                    // The right half is replaced using the left half, sum and a round key. The
                    // updated right half then feeds the left half's update, so the two calls must
                    // stay in this order.
                    val newRight = invokeCached(
                        BLOCK_ROUND_KEY, 2126, '\u0000', 19, { decodeName(0, 28, 0) },
                        arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                        arrayOf<Any?>(right.code, leftMix, left.code ushr 5, roundKeyB.code)
                    ) as Char
                    block[1] = newRight
                    val currentLeft = block[0]
                    val rightMix = (newRight.code + sum) xor
                            ((newRight.code shl 4) + (roundKeyC.code.toLong() xor ROUND_KEY_MASK).toInt().toChar().code)
                    val newLeft = invokeCached(
                        BLOCK_ROUND_KEY, 2126, '\u0000', 19, { decodeName(0, 28, 0) },
                        arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                        arrayOf<Any?>(currentLeft.code, rightMix, newRight.code ushr 5, roundKeyD.code)
                    ) as Char
                    block[0] = newLeft
                    sum -= 40503
                }
                decoded[position] = block[0]
                decoded[position + 1] = block[1]
                advanceBlock(state)
            }
            // Only the first length decoded chars are returned; trailing chars are dropped.
            return String(decoded, 0, length)
        }

        /**
         * Decodes chars by shifting, then optionally rotating and reversing the result.
         */
        private fun decodeShiftedString(reverse: Boolean, offset: Int, rotation: Int, length: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            val state = CharState()
            var decoded = CharArray(length)
            state.position = 0
            // encoded must hold at least length chars, because exactly length positions are read.
            while (state.position < length) {
                val position = state.position
                state.current = chars[position]
                val shifted = (offset + state.current.code).toChar()
                decoded[position] = shifted
                decoded[position] = invokeCached(
                    SHIFT_METHOD_KEY, 2624, 31792.toChar(), 17, { "" },
                    arrayOf<Class<*>>(Int::class.java, Int::class.java), arrayOf<Any?>(shifted.code, shiftKey)
                ) as Char
                advanceShift(state)
            }
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                // Rotates left by rotation: with length 5 and rotation 2, "abcde" becomes "cdeab".
                // rotation must not exceed length.
                System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
            }
            // Reversal runs after rotation, so "cdeab" then becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                state.position = 0
                while (state.position < length) {
                    val position = state.position
                    reversed[position] = decoded[length - position - 1]
                    advanceShift(state)
                }
                decoded = reversed
            }
            return String(decoded)
        }

        /**
         * Decodes a method name from the name table.
         */
        private fun decodeName(offset: Int, seed: Byte, lengthSeed: Byte): String {
            // With lengthSeed 0, length is 1, so the loop stores one byte and returns before
            // reading table.
            val length = 1 - lengthSeed * 3
            var index = 4 - offset * 4
            val table = nameTable
            var value = seed * 2 + 66
            val bytes = ByteArray(length)
            var position = 0
            // The null-table adjustment never applies here, because nameTable is a non-null array.
            if (table == null) {
                value += -length
                index++
            }
            // Each further byte subtracts the next table byte from value, starting at index 4 -
            // offset * 4.
            while (true) {
                bytes[position] = value.toByte()
                if (++position == length) {
                    // Each byte becomes one char with a zero high byte
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                value += -table!![index]
                index++
            }
        }
    }
}
