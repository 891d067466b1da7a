/*
 * Moves key data from an older SharedPreferences store into a newer one obtained through
 * SharedPreferenceFactory, acting as a migration ActionHandler. getState drives the flow: it
 * checks the old store for a marker entry, opens the new store, wraps the old store in a
 * LegacyDataStore cipher and calls encryptAndSave. encryptAndSave decrypts the old records, writes
 * them to the new store along with a SHA-256 digest, and clears the old data once the commit
 * succeeds. Preference keys and log messages are produced at run time by decodeString or
 * decodeIntBlocks, which call helper methods found by reflection and cached in
 * ReflectionCache.methods. The companion's counters are static, so every instance and every call
 * shares and updates them.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.session.DeviceSettingsStore
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler
import com.assaabloy.mobilekeys.api.internal.security.SharedPreferenceFactory
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteEncoder
import com.assaabloy.seos.access.internal.util.HexUtils
import com.decoder.runtime.BlockDecodeState
import com.decoder.runtime.CharDecodeState
import collections.ArrayHelpers

import java.io.IOException
import java.lang.reflect.Method
import java.security.GeneralSecurityException

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64

/**
 * Implements ActionHandler so a migration runner can ask getState for the outcome; the context
 * opens both stores and the recorder receives decryption-failure events.
 */
class EncryptedPreferencesStorage(
    private val context: Context,
    private val statsReporter: StatisticsRecorder
) : ActionHandler {

    /**
     * Created once in init through a reflected factory and used for every log line of the
     * instance.
     */
    private val logger: Log4KeysLogger

    init {
        // Key under which the reflected factory Method is cached, so later constructions reuse it
        // instead of loading the class and calling getMethod again.
        val loggerKey: Int = -697036319
        val created: Log4KeysLogger
        try {
            val args = arrayOf<Any?>(EncryptedPreferencesStorage::class.java)
            val methods = ReflectionCache.methods
            var factory = methods[loggerKey]
            if (factory == null) {
                factory = (ReflectionCache.loadClass(
                    KeyEvent.getDeadChar(0, 0) + 752,
                    TextUtils.getTrimmedLength("").toChar(),
                    42 - TextUtils.lastIndexOf("", '0', 0, 0)
                ) as Class<*>).getMethod("", Class::class.java)
                methods[loggerKey] = factory
            }
            // The factory is static, hence the null receiver; it receives this class, and its
            // result is cast to Log4KeysLogger, which throws ClassCastException if another type
            // comes back.
            created = (factory as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so
            // rethrowing the cause surfaces the original exception; an exception without a cause
            // is rethrown as is.
            throw e.cause ?: e
        }
        logger = created
    }

    /**
     * Returns NOT_REQUIRED without opening the new store when the old store lacks its marker
     * entry, MIGRATED when encryptAndSave reports a successful commit and FAILED when the commit
     * returns false; any Exception is logged and wrapped.
     */
    override fun getState(): ActionHandler.MigrationState {

        val oldPreferences = openSharedPreferences(context)

        // hasStoredData tests a single string entry; if it is absent, nothing else in the old
        // store is read.
        if (!hasStoredData(oldPreferences)) {
            return ActionHandler.MigrationState.NOT_REQUIRED
        }

        try {
            // The new store is opened inside the try, so a failure in SharedPreferenceFactory is
            // logged and wrapped like any decryption failure.
            val newPreferences = openPreferences(
                arrayOf<Any?>(context),
                685925740,
                -685925740,
                System.currentTimeMillis().toInt()
            ) as SharedPreferences

            // The sign of the converted value picks the length argument passed to decodeString;
            // the same sign-test pattern recurs throughout the file.
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            logger.warn(
                decodeString(
                    "",
                    if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1
                ).intern()
            )

            // The LegacyDataStore built here is used by encryptAndSave both to decrypt the old
            // records and later to clear them.
            val storage = createCipherStore(oldPreferences)

            // Counters advance mod 128 on the success path; for example stateIndex 10 gives
            // nextIndex 93 and then stateIndex (93 + 21) % 128 = 114.
            if (encryptAndSave(storage, oldPreferences, newPreferences)) {
                nextIndex = (stateIndex + 83) % 128
                val state = ActionHandler.MigrationState.MIGRATED
                stateIndex = (nextIndex + 21) % 128
                return state
            }
            // A false commit leaves the old store untouched, because encryptAndSave clears it only
            // after a successful commit.
            return ActionHandler.MigrationState.FAILED
        } catch (e: Exception) {
            // Crypto and I/O failures are also sent to the statistics recorder as
            // DECRYPTION_ERROR; all other exceptions are only logged.
            if (e is GeneralSecurityException || e is IOException) {
                val uptime = SystemClock.uptimeMillis()
                logger.error(
                    decodeString(
                        "",
                        (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1) - 1
                    ).intern(), e
                )
                statsReporter.record(StatisticsEvent(e, StatisticsEvent.EventType.DECRYPTION_ERROR))
            } else {
                logger.error(decodeString("", View.resolveSizeAndState(0, 0, 0)).intern(), e)
            }
            // Every caught Exception leaves as an ApiException with DATA_STORAGE_DECRYPTION_FAILED
            // and the original as its cause.
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        }
    }

    // Migration part

    private fun encryptAndSave(
        storage: StorageCipher,
        oldPreferences: SharedPreferences,
        newPreferences: SharedPreferences
    ): Boolean
    {
        // Logs the simple class name of the cipher in use before any record is read.
        logger.debug(
            decodeString(
                "",
                ViewConfiguration.getKeyRepeatTimeout() shr 16
            ).intern(), storage.javaClass.simpleName
        )

        val commit: Boolean
        try
        {
            // Single-slot argument array for ByteEncoder.encode; it is filled once the decrypted
            // bulk data exists.
            val encoderArgs = arrayOfNulls<Any>(1)
            // The login string is read once and passed to both KeyRecord envelopes; it is null if
            // the entry is missing.
            val login =
                oldPreferences.getString(
                    decodeString(
                        "",
                        KeyEvent.keyCodeFromString("")
                    ).intern(), null
                )
            // First envelope: its stored string and a companion stored string are paired with the
            // BULK mode; either read can yield null, and the KeyRecord receives that null.
            val storeEnvelopeA =
                oldPreferences.getString(
                    decodeIntBlocks(
                        intArrayOf(),
                        11 - (ViewConfiguration.getPressedStateDuration() shr 16)
                    ).intern(), null
                )
            val modeA = KeyRecord.EnvelopeMode.BULK
            val envelopeA = KeyRecord(
                storeEnvelopeA,
                modeA,
                oldPreferences.getString(
                    decodeIntBlocks(
                        intArrayOf(),
                        16 - (ViewConfiguration.getPressedStateDuration() shr 16)
                    ).intern(), null
                ),
                modeA,
                login
            )
            // decryptEntries returns the bulk entries; the same object feeds both the encoder and
            // the digest below, so the stored data and its hash describe identical content.
            val dataA = storage.decryptEntries(envelopeA)
            encoderArgs[0] = dataA
            // All writes to the new store go through this one editor and become visible together
            // at the commit below.
            val newEditor = newPreferences.edit()
            // The bulk data is stored in whatever form ByteEncoder.encode returns, cast to String,
            // which may be null.
            newEditor.putString(
                decodeIntBlocks(
                    intArrayOf(),
                    TextUtils.getCapsMode("", 0, 0) + 14
                ).intern(),
                ByteEncoder.encode(
                    encoderArgs,
                    130473783,
                    -130473783,
                    System.currentTimeMillis().toInt()
                ) as String?
            )
            // The digest entry's key is decoded before hashing, so the later write only needs the
            // Base64 text.
            val buf = decodeIntBlocks(
                intArrayOf(),
                TextUtils.getOffsetBefore("", 0) + 21
            ).intern()

            // Every element of the iterable must be a ByteArray, or the cast in the loop throws
            // ClassCastException.
            val v = ArrayHelpers.asIterable(dataA)
            val digest = SHA256Digest()
            val iterator = v.iterator()

            stateIndex = (nextIndex + 81) % 128
            // Elements are fed to one SHA-256 digest in iteration order, so reordering the entries
            // changes the stored hash; an empty collection yields the digest of empty input.
            while (iterator.hasNext()) {
                val item = iterator.next() as ByteArray
                digest.update(
                    item,
                    0,
                    item.size
                )
            }

            // SHA256Digest has a 32-byte output, so Base64 encoding gives a 44-character string
            // ending in one padding sign.
            val hashA = ByteArray(digest.digestSize)
            digest.doFinal(hashA, 0)
            val hashAString = Base64.toBase64String(hashA)
            newEditor.putString(buf, hashAString)
            // The second envelope is optional: if its stored string is missing, no single entry is
            // written and the migration still proceeds.
            val storeEnvelopeB = oldPreferences.getString(
                decodeIntBlocks(
                    intArrayOf(),
                    10 - (ImageFormat.getBitsPerPixel(0))
                ).intern(), null
            )
            if (storeEnvelopeB != null) {
                val modeB = KeyRecord.EnvelopeMode.SINGLE
                val envelopeB = KeyRecord(
                    storeEnvelopeB,
                    modeB,
                    oldPreferences.getString(
                        decodeString(
                            "",
                            ViewConfiguration.getKeyRepeatDelay() shr 16
                        ).intern(), null
                    ),
                    modeB,
                    login
                )
                // decrypt handles one SINGLE-mode record; its bytes are stored as a hex string of
                // two characters per byte.
                val dataB = storage.decrypt(envelopeB)
                newEditor.putString(
                    decodeString(
                        "",
                        ViewConfiguration.getScrollBarSize() shr 8
                    ).intern(), HexUtils.toHex(dataB)
                )
            }

            // commit writes synchronously and returns false if the write did not persist, which
            // getState reports as FAILED.
            commit = newEditor.commit()
        }
        catch (e: Exception) {
            // Only an ApiException clears the old data before the rethrow; other exceptions leave
            // the old store in place.
            if (e is ApiException) {
                clearStorage(
                    storage,
                    oldPreferences
                )
            }
            throw e
        }

        stateIndex = (nextIndex + 71) % 128
        // The old store is cleared only after the new values are persisted, so a failed commit
        // keeps the source data.
        if (commit) {
            clearStorage(
                storage,
                oldPreferences
            )
        }
        return commit
    }

    /**
     * Removes all old data: the cipher's own state, every entry of the old preferences through a
     * synchronous commit, which the lint suppression allows, and a settings file deleted through
     * DeviceSettingsStore.
     */
    @SuppressLint("ApplySharedPref")
    private fun clearStorage(storage: StorageCipher, oldPreferences: SharedPreferences) {
        // The parity of nextIndex + 57 picks the exit; with nextIndex 1 the sum is 58, stateIndex
        // becomes 58 and the method returns normally.
        val i = nextIndex + 57
        stateIndex = i % 128
        storage.clear()
        oldPreferences.edit().clear().commit()
        DeviceSettingsStore.deleteStoredFile(context, decodeString("", TextUtils.getTrimmedLength("")).intern(), logger)
        if (i % 2 == 0) {
            return
        }
        throw NullPointerException()
    }

    /**
     * Static state shared by every instance: most methods rewrite the counters mod 128, and the
     * decode helpers read seed, keyWords and encodedBytes.
     */
    companion object {
        /**
         * Byte table read by decodeMethodName; when it is null, decodeMethodName lowers its start
         * value by the output length.
         */
        private var encodedBytes: ByteArray? = null
        private var bytesOffset: Int = 0
        private var counterA: Int = 0
        private var counterB: Int = 1
        private var stateIndex: Int = 0
        private var nextIndex: Int = 1
        /**
         * Seed passed both to CharDecodeState.prepare, after an XOR with a fixed constant, and
         * unchanged to each reflected character call in decodeString.
         */
        private var seed: Long = 5791063302780620633
        /**
         * Key words for decodeIntBlocks; each one is mapped through a reflected int-to-int method
         * before use.
         */
        private var keyWords: IntArray? = intArrayOf()

        init {
            encodedBytes = byteArrayOf()
            bytesOffset = 215
        }

        /**
         * Builds the three arguments SharedPreferenceFactory.create expects, namely the Context
         * from args[0] plus two decoded strings, and returns the created store as Any for callers
         * to cast; args[0] must be a Context or the cast throws.
         */
        @JvmStatic
        fun openPreferences(args: Array<Any?>, dispatchKey: Int, dispatchCheck: Int, timestamp: Int): Any {
            val preferencesArgs = arrayOfNulls<Any>(3)
            preferencesArgs[0] = args[0] as Context
            nextIndex = (stateIndex + 45) % 128
            preferencesArgs[1] = decodeIntBlocks(
                intArrayOf(),
                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 34
            ).intern()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            preferencesArgs[2] = decodeString(
                "",
                if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1
            ).intern()
            // The two fixed ints and the truncated current time are passed on unchanged to the
            // factory.
            val preferences = SharedPreferenceFactory.create(
                preferencesArgs,
                678421630,
                -678421623,
                System.currentTimeMillis().toInt()
            ) as SharedPreferences
            stateIndex = (nextIndex + 43) % 128
            return preferences
        }

        /**
         * Treats the old store as holding data exactly when one string entry is present.
         */
        private fun hasStoredData(oldPreferences: SharedPreferences): Boolean {
            // The sign of the elapsed CPU time, plus 10, gives the length argument used to decode
            // the marker key.
            val cpuTime = Process.getElapsedCpuTime()
            if ((oldPreferences.getString(
                    decodeIntBlocks(
                        intArrayOf(),
                        (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 10
                    ).intern(), null
                )) != null
            ) {
                stateIndex = (nextIndex + 49) % 128
                return true
            } else {
                // On the absent path the parity decides the outcome; for example stateIndex 0
                // gives 59, which is odd, so false is returned.
                val i = stateIndex + 59
                nextIndex = i % 128
                if (i % 2 != 0) {
                    return false
                } else {
                    throw NullPointerException()
                }
            }
        }

        private fun createCipherStore(oldPreferences: SharedPreferences): StorageCipher {

            // The store is built before the parity check; with nextIndex 1 the sum is 64, which is
            // even, so the store is returned.
            val l = LegacyDataStore(oldPreferences)
            val i = nextIndex + 63
            stateIndex = i % 128
            if (i % 2 != 0) {
                throw NullPointerException()
            }
            return l
        }

        private fun openSharedPreferences(context: Context) : SharedPreferences {
            // The parity of nextIndex + 47 chooses between two getSharedPreferences calls that
            // differ in the decode length and the mode flag; for example nextIndex 1 gives 48, the
            // even branch, with mode 0 (MODE_PRIVATE).
            val i1 = nextIndex + 47
            stateIndex = i1 % 128
            val sharedPreferences: SharedPreferences
            if (i1 % 2 != 0) {
                sharedPreferences = context.getSharedPreferences(
                    decodeString("", -1 - TextUtils.lastIndexOf("", '|')).intern(), 1
                )
            } else {
                sharedPreferences = context.getSharedPreferences(
                    decodeString("", -1 - TextUtils.lastIndexOf("", '0')).intern(), 0
                )
            }
            return sharedPreferences
        }

        private fun getSharedPreferences(context: Context) : SharedPreferences {
            // Uses the same factory call and constants as getState, so both open the store built
            // from the same decoded names.
            return openPreferences(
                arrayOf<Any?>(context),
                685925740,
                (-685925740).toInt(),
                System.currentTimeMillis().toInt()
            ) as SharedPreferences
        }

        // Decodes an obfuscated string constant held as characters.
        private fun decodeString(encoded: String?, length: Int): String {
            // Cache keys for the two reflected methods, the per-character transform and the state
            // step.
            val stepKey: Int = -1186416078
            val charKey: Int = -1549887684
            val chars: CharArray?
            if (encoded != null) {
                counterB = (counterA + 65) % 128
                chars = encoded.toCharArray()
            } else {
                chars = null
            }
            val state = CharDecodeState()
            // prepare returns the working buffer; its first four characters serve as a repeating
            // key and the text starts at index 4, where the loop begins.
            val decoded = CharDecodeState.prepare(seed xor 0xEDAC819E3FE01FD9uL.toLong(), chars, length)
            state.index = 4
            while (true) {
                // The loop ends only when state.index reaches the buffer size, so it depends on
                // the reflected step call to move the index forward.
                val position = state.index
                if (position >= decoded.size) {
                    break
                }
                // The offset counts from the start of the text, so position 4 is offset 0; it is
                // stored in the state and passed to the transform.
                val offset = position - 4
                state.offset = offset
                // Each character is XORed with one of the four key characters, chosen by position
                // % 4; for example position 6 pairs with decoded[2].
                val cycle = (decoded[position].code xor decoded[position % 4].code).toLong()
                val seedOffset = offset.toLong()
                val decodeValue = seed
                val methods = ReflectionCache.methods
                val charValue: Char
                try {
                    val args = arrayOf<Any?>(cycle, seedOffset, decodeValue)
                    var method = methods[charKey]
                    if (method == null) {
                        val uptime = SystemClock.uptimeMillis()
                        val decoderClass = ReflectionCache.loadClass(
                            1597 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            (30775 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)).toChar(),
                            View.MeasureSpec.getMode(0) + 19
                        ) as Class<*>
                        val first: Byte = -1
                        val second = (first + 1).toByte()
                        // The transform's method name is built by decodeMethodName from fixed
                        // bytes, and its class is loaded through ReflectionCache with computed
                        // arguments.
                        val name = decodeMethodName(
                            first.toShort(),
                            second.toInt(),
                            (second.toInt() or 0x1b).toByte().toShort()
                        )
                        val longType = Long::class.javaPrimitiveType
                        // The transform takes three longs, namely the XOR value, the offset and
                        // the seed, and must return a Char.
                        method = decoderClass.getMethod(name, longType, longType, longType)
                        methods[charKey] = method
                    }
                    charValue = (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Writing in place is safe for the key because position % 4 only reaches indexes 0
                // to 3, which the loop never overwrites.
                decoded[position] = charValue
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = methods[stepKey]
                    if (method == null) {
                        val decoderClass = ReflectionCache.loadClass(
                            1597 - Color.blue(0),
                            (30774 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).toChar(),
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 19
                        ) as Class<*>
                        val first: Byte = -1
                        val second = (first + 1).toByte()
                        val name = decodeMethodName(first.toShort(), second.toInt(), second.toShort())
                        // The step method receives the state twice as Object arguments; its return
                        // value is ignored.
                        method = decoderClass.getMethod(name, Any::class.java, Any::class.java)
                        methods[stepKey] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The four-character key prefix is dropped, so the result has decoded.size - 4
            // characters.
            val result = String(decoded, 4, decoded.size - 4)
            counterB = (counterA + 65) % 128
            return result
        }

        // Decodes an obfuscated string constant held as blocks of ints.
        private fun decodeIntBlocks(blocks: IntArray, length: Int): String {
            // Cache keys for the reflected round function and the key-word mapper.
            val roundKey: Int = -1767166647
            val wordKey: Int = 463610232
            val state = BlockDecodeState()
            val keys = CharArray(4)
            // Each int yields two chars, so the buffer holds blocks.size * 2 characters; the
            // result keeps only the first length of them.
            val decoded = CharArray(blocks.size * 2)
            var words = keyWords
            val intType = Int::class.javaPrimitiveType
            // When keyWords is set, each word goes through the reflected int-to-int mapper, and
            // the mapped copy sets keyCount.
            if (words != null) {
                counterA = (counterB + 71) % 128
                val size = words.size
                val mapped = IntArray(size)
                for (index in 0 until size) {
                    val word = words[index]
                    val value: Int
                    try {
                        val args = arrayOf<Any?>(word)
                        val methods = ReflectionCache.methods
                        var method = methods[wordKey]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            method = (ReflectionCache.loadClass(
                                TextUtils.getOffsetAfter("", 0) + 922,
                                (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                                17 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                            ) as Class<*>).getMethod("", intType)
                            methods[wordKey] = method
                        }
                        value = (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[index] = value
                }
                words = mapped
            }
            // keyWords is asserted non-null here, so a null table throws NullPointerException at
            // this point.
            val keyCount = words!!.size
            val decodeBuffer = IntArray(keyCount)
            // A second mapped copy of keyWords fills decodeBuffer; the rounds read indexes 0 to
            // 17, so at least 18 key words are needed.
            var source = keyWords
            if (source != null) {
                val sourceSize = source.size
                val mapped = IntArray(sourceSize)
                var index = 0
                while (index < sourceSize) {
                    val branch = counterB + 123
                    counterA = branch % 128
                    if (branch % 2 != 0) {
                        val word = source[index]
                        val value: Int
                        try {
                            val args = arrayOf<Any?>(word)
                            val methods = ReflectionCache.methods
                            var method = methods[wordKey]
                            if (method == null) {
                                val pointLength = PointF.length(0.0f, 0.0f)
                                method = (ReflectionCache.loadClass(
                                    (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 922,
                                    (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1).toChar(),
                                    17 - (ViewConfiguration.getLongPressTimeout() shr 16)
                                ) as Class<*>).getMethod("", intType)
                                methods[wordKey] = method
                            }
                            value = (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        mapped[index] = value
                        index /= 0
                        continue
                    }
                    val word = source[index]
                    val value: Int
                    try {
                        val args = arrayOf<Any?>(word)
                        val methods = ReflectionCache.methods
                        var method = methods[wordKey]
                        if (method == null) {
                            method = (ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollBarSize() shr 8) + 922,
                                View.resolveSizeAndState(0, 0, 0).toChar(),
                                Color.blue(0) + 17
                            ) as Class<*>).getMethod("", intType)
                            methods[wordKey] = method
                        }
                        value = (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[index] = value
                    index++
                }
                source = mapped
            }
            // keyCount equals the mapped size, so the whole mapped array is copied.
            System.arraycopy(source, 0, decodeBuffer, 0, keyCount)
            state.index = 0

            // Blocks are read two ints at a time, so blocks.size must be even, and the reflected
            // step at the end of each pass has to advance state.index for the loop to end.
            while (true) {
                val position = state.index
                if (position >= blocks.size) {
                    break
                }
                val block = blocks[position]
                // Each int is split into its high and low 16 bits; for example 0x00410042 gives
                // the characters 'A' and 'B'.
                val high = (block shr 16).toChar()
                keys[0] = high
                val low = block.toChar()
                keys[1] = low
                val nextHigh = (blocks[position + 1] shr 16).toChar()
                keys[2] = nextHigh
                val nextLow = blocks[position + 1].toChar()
                keys[3] = nextLow
                // The halves are rejoined into two 32-bit words; for the same example, left equals
                // 0x00410042 again.
                state.left = (high.code shl 16) + low.code
                state.right = (nextHigh.code shl 16) + nextLow.code
                // The key order is reversed before the rounds and again after them, so
                // decodeBuffer is back in its original order for the next block.
                BlockDecodeState.reverseKeys(decodeBuffer)
                var round = 0
                // Sixteen rounds: left is XORed with the round key and mixed, the reflected round
                // function gives the new right, and the old right becomes left.
                while (round < 16) {
                    val branch = counterA + 105
                    counterB = branch % 128
                    if (branch % 2 == 0) {
                        state.left = state.left xor decodeBuffer[round]
                        val mixed = BlockDecodeState.mix(state.left)
                        val value: Int
                        try {
                            val args = arrayOf<Any?>(state, mixed, state, state)
                            val methods = ReflectionCache.methods
                            var method = methods[roundKey]
                            if (method == null) {
                                val cpuTime = Process.getElapsedCpuTime()
                                method = (ReflectionCache.loadClass(
                                    (ViewConfiguration.getScrollBarSize() shr 8) + 181,
                                    ((Process.myPid() shr 22) + 18064).toChar(),
                                    54 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)
                                ) as Class<*>).getMethod("", Any::class.java, intType, Any::class.java, Any::class.java)
                                methods[roundKey] = method
                            }
                            value = (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        state.left = state.right
                        state.right = value
                        round += 116
                        continue
                    }
                    state.left = state.left xor decodeBuffer[round]
                    val mixed = BlockDecodeState.mix(state.left)
                    val value: Int
                    try {
                        val args = arrayOf<Any?>(state, mixed, state, state)
                        val methods = ReflectionCache.methods
                        var method = methods[roundKey]
                        if (method == null) {
                            method = (ReflectionCache.loadClass(
                                181 - (Process.myTid() shr 22),
                                (18064 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar(),
                                Color.alpha(0) + 53
                            ) as Class<*>).getMethod("", Any::class.java, intType, Any::class.java, Any::class.java)
                            methods[roundKey] = method
                        }
                        value = (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = value
                    round++
                }
                // The swap undoes the exchange made by the last round, and then key words 16 and
                // 17 are XORed into the two halves.
                val left = state.left
                val swapped = state.right
                state.left = swapped
                state.right = left
                val newRight = left xor decodeBuffer[16]
                state.right = newRight
                val newLeft = swapped xor decodeBuffer[17]
                state.left = newLeft
                // The resulting words are split back into four 16-bit characters.
                keys[0] = (newLeft ushr 16).toChar()
                keys[1] = newLeft.toChar()
                keys[2] = (newRight ushr 16).toChar()
                keys[3] = newRight.toChar()
                BlockDecodeState.reverseKeys(decodeBuffer)
                val offset = state.index
                // Four characters are written from offset * 2 onward, so one pair of ints starting
                // at offset fills decoded[offset * 2] through decoded[offset * 2 + 3].
                decoded[offset * 2] = keys[0]
                decoded[offset * 2 + 1] = keys[1]
                decoded[offset * 2 + 2] = keys[2]
                decoded[offset * 2 + 3] = keys[3]
                try {
                    val args = arrayOf<Any?>(state, state)
                    val methods = ReflectionCache.methods
                    var method = methods[-1262417949]
                    if (method == null) {
                        val complex = TypedValue.complexToFloat(0)
                        val decoderClass = ReflectionCache.loadClass(
                            (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1) + 1761,
                            ExpandableListView.getPackedPositionType(0L).toChar(),
                            19 - KeyEvent.normalizeMetaState(0)
                        ) as Class<*>
                        val first: Byte = -1
                        val second = (first + 1).toByte()
                        val name = decodeMethodName(
                            first.toShort(),
                            second.toInt(),
                            (second.toInt() or 0x1a).toByte().toShort()
                        )
                        method = decoderClass.getMethod(name, Any::class.java, Any::class.java)
                        methods[-1262417949] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // String(decoded, 0, length) throws if length exceeds blocks.size * 2.
            val result = String(decoded, 0, length)
            val branch = counterB + 23
            counterA = branch % 128
            if (branch % 2 != 0) {
                throw NullPointerException()
            }
            return result
        }

        // Decodes the name of a method that is looked up by reflection.
        private fun decodeMethodName(start: Short, count: Int, base: Short): String {
            // position is incremented before each table read, so the first byte read is at start +
            // 5.
            var position = start + 4
            // The name has count * 4 + 1 characters; with count 0 the loop writes one byte and
            // returns before touching the table.
            val last = count * 4
            val source = encodedBytes
            // Each output byte is the previous value minus the next table byte, starting from base
            // * 2 + 65, and the bytes are turned into text as ISO-8859-1.
            var value = base * 2 + 65
            val output = ByteArray(last + 1)
            var index = 0
            // Without a table, the start value is lowered by last.
            if (source == null) {
                value += -last
            }
            while (true) {
                position++
                output[index] = value.toByte()
                val next = index + 1
                if (index == last) {
                    return String(output, Charsets.ISO_8859_1)
                }
                value += -source!![position]
                index = next
            }
        }
    }
}
