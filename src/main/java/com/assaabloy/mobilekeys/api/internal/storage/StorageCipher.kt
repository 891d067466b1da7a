/*
 * Wraps the record encryption and decryption steps for key storage, turning a record into one byte
 * array or into chunks through ByteEncoder and back, and turning encoding failures into
 * ApiException with a storage error code. Failures are also reported as statistics events to the
 * recorder of the current MobileKeys instance, but only when that instance is an
 * InternalMobileKeys. The logger and the helper methods used to build log messages are found by
 * reflection and kept in ReflectionCache under integer keys, so each lookup runs once.
 * decodeString builds message text from a shared character table through a fixed chain of
 * per-character transforms.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.InvalidKeyEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsFailureEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsFailureEvent.FailureType
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteEncoder
import com.common.util.IndexHolder
import org.bouncycastle.util.encoders.EncoderException
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.security.InvalidKeyException

/**
 * Class used for encrypting a key when putting it into storage and for decrypting when getting it
 * from storage.
 */
internal abstract class StorageCipher : KeyCipher {
    /**
     * Resolved when each instance is built by invoking a static method found through
     * ReflectionCache, passing this class. unwrapCause rethrows the cause of a failure, so an
     * error raised inside the invoked method surfaces as itself and not as a reflection wrapper.
     */
    private val logger: Log4KeysLogger = unwrapCause {
        cachedMethod(-697036319) {
            (ReflectionCache.resolveClass(
                TextUtils.getOffsetAfter("", 0) + 752,
                Drawable.resolveOpacity(0, 0).toChar(),
                (android.os.Process.myTid() shr 22) + 43
            ) as Class<*>).getMethod("", Class::class.java)
        }.invoke(null, StorageCipher::class.java) as Log4KeysLogger
    }

    /**
     * Encrypts the whole record first and only then splits it. Encoding failures become
     * ApiException with DATA_STORAGE_DECRYPTION_FAILED, and an ApiException from either step is
     * rethrown unchanged. Every handled case records a DECRYPTION failure, and any other exception
     * type propagates with no statistic.
     */
    final override fun encryptChunks(record: KeyRecord): Array<ByteArray> {
        return try {
            val encrypted: ByteArray = encryptRecord(record)
            ByteEncoder.toChunks(encrypted)
        } catch (e: UnsupportedEncodingException) {
            reportStatistic(StatisticsFailureEvent(FailureType.DECRYPTION))
            logger.error(decodeString(true, intArrayOf(), "").intern(), e)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: EncoderException) {
            reportStatistic(StatisticsFailureEvent(FailureType.DECRYPTION))
            logger.error(decodeString(true, intArrayOf(), "").intern(), e)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            // An ApiException keeps its own error code here: a statistic is added but nothing is
            // logged.
            reportStatistic(StatisticsFailureEvent(FailureType.DECRYPTION))
            throw e
        }
    }

    /**
     * The chunks are joined back into one array before decryptRecord runs, and expectedKeyId,
     * which may be null, is passed on untouched. Both handlers log first and then record an
     * ENCRYPTION failure.
     */
    final override fun decrypt(chunks: Array<ByteArray>, expectedKeyId: String?): KeyRecord {
        return try {
            val record: KeyRecord = decryptRecord(ByteEncoder.fromChunks(chunks), expectedKeyId)
            record
        } catch (e: UnsupportedEncodingException) {
            logger.error(decodeString(true, intArrayOf(), null).intern(), e)
            reportStatistic(StatisticsFailureEvent(FailureType.ENCRYPTION))
            // The encoding failure is wrapped under DATA_STORAGE_ENCRYPTION_FAILED with the
            // original as its cause.
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            logger.error(decodeString(true, intArrayOf(), null).intern(), e)
            reportStatistic(StatisticsFailureEvent(FailureType.ENCRYPTION))
            throw e
        }
    }

    /**
     * This single-array form skips chunking and never wraps errors. An ApiException produces a
     * statistic only when its cause is an InvalidKeyException, and it is rethrown as it came.
     */
    public final override fun encrypt(keyRecord: KeyRecord): ByteArray {
        return try {
            val encrypted: ByteArray = encryptRecord(keyRecord)
            encrypted
        } catch (e: ApiException) {
            if (e.cause is InvalidKeyException) {
                reportStatistic(InvalidKeyEvent())
            }
            throw e
        }
    }

    companion object {
        /**
         * Shared tables read by every decodeString and decodeName call.
         */
        private val encodedChars: CharArray = charArrayOf()
        private val nameData: ByteArray = byteArrayOf()

        /**
         * Does nothing when getMobileKeys returns null, when the instance is not an
         * InternalMobileKeys (the safe cast yields null), or when it has no recorder.
         */
        private fun reportStatistic(statisticEvent: StatisticEvent) {
            val mobileKeys: MobileKeys? = MobileKeysApi.getInstance().getMobileKeys()
            val internalMobileKeys: InternalMobileKeys? = mobileKeys as? InternalMobileKeys
            if (internalMobileKeys != null) {
                val statisticsRecorder: StatisticsRecorder? = internalMobileKeys.statisticsRecorder()
                statisticsRecorder?.record(statisticEvent)
            }
        }

        /** Runs the block and rethrows the cause of a failure when there is one. */
        private fun <T> unwrapCause(block: () -> T): T {
            // Catches every Throwable, errors included. If there is no cause, the original
            // throwable is rethrown.
            try {
                return block()
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /** Returns the method cached under the given key, looking it up and caching it on first use. */
        private fun cachedMethod(cacheKey: Int, lookup: () -> Method): Method {
            // The lookup runs only when the key has no entry. The cast below fails if something
            // other than a Method is stored under the key.
            val cache = ReflectionCache.cache
            var method = cache[cacheKey]
            if (method == null) {
                method = lookup()
                cache[cacheKey] = method
            }
            return method as Method
        }

        /** Builds a method name from the shared name data. */
        private fun decodeName(lengthSeed: Byte, start: Short, base: Byte): String {
            val data = nameData
            var value = 72 - base
            val length = 1 - lengthSeed * 4
            var position = start + 4
            val out = ByteArray(length)
            var written = 0
            while (true) {
                // Position is advanced before any read, so the first entry read is at start + 5.
                position++
                val next = written + 1
                out[written] = value.toByte()
                // The end is checked only after a byte is written. lengthSeed must be zero or less
                // so that length is at least 1, and with length 1 no nameData entry is read.
                if (next == length) {
                    // Each byte maps to the char with the same low eight bits
                    return String(out, Charsets.ISO_8859_1)
                }
                // The running value is an Int. toByte keeps only its low eight bits, so the
                // arithmetic wraps.
                value = -data[position] + value
                written = next
            }
        }

        /** Decodes a string from the shared character table using the given parameters and mask. */
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?): String {
            val maskBytes: ByteArray? = mask?.toByteArray(Charsets.ISO_8859_1)
            val holder = IndexHolder()
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            val intType = Int::class.javaPrimitiveType

            // Every table character goes through a reflectively found single-int method, even
            // though only the range from offset to offset + length is kept.
            val source = CharArray(encodedChars.size)
            for (i in encodedChars.indices) {
                val encoded = encodedChars[i]
                source[i] = unwrapCause {
                    cachedMethod(-960256294) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val targetClass = ReflectionCache.resolveClass(
                            (android.os.Process.myPid() shr 22) + 2165,
                            (43229 - TextUtils.indexOf("", '0')).toChar(),
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 19
                        ) as Class<*>
                        // The name inputs come from nameData[0]: start is seed - 1 and base is
                        // seed + 3.
                        val seed = nameData[0]
                        val previous = (seed - 1).toByte()
                        targetClass.getMethod(
                            decodeName(seed, previous.toShort(), (previous + 4).toByte()),
                            intType
                        )
                    }.invoke(null, encoded.code) as Char
                }
            }

            var chars = CharArray(length)
            // offset + length must lie within the table, or copyInto throws.
            source.copyInto(chars, 0, offset, offset + length)

            // Each character is combined with the previous output character, so the results chain.
            // Mask byte 1 picks one two-int method, and any other value picks the other.
            if (maskBytes != null) {
                val masked = CharArray(length)
                holder.index = 0
                var previousChar = '\u0000'
                while (holder.index < length) {
                    val position = holder.index
                    val current = chars[position]
                    masked[position] = if (maskBytes[position].toInt() == 1) {
                        unwrapCause {
                            cachedMethod(313208980) {
                                (ReflectionCache.resolveClass(
                                    472 - (android.os.Process.myTid() shr 22),
                                    TextUtils.getOffsetBefore("", 0).toChar(),
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 53
                                ) as Class<*>).getMethod("", intType, intType)
                            }.invoke(null, current.code, previousChar.code) as Char
                        }
                    } else {
                        unwrapCause {
                            cachedMethod(-1102400338) {
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                val targetClass = ReflectionCache.resolveClass(
                                    (android.os.Process.myTid() shr 22) + 1154,
                                    (20922 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                                    20 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                                ) as Class<*>
                                val seed = nameData[0]
                                targetClass.getMethod(
                                    decodeName(seed, (seed - 1).toByte().toShort(), seed),
                                    intType,
                                    intType
                                )
                            }.invoke(null, current.code, previousChar.code) as Char
                        }
                    }
                    // The next character is combined with the result just produced, not with the
                    // unmasked input.
                    previousChar = masked[holder.index]
                    // Nothing else in this loop advances holder.index, so the loop ends only
                    // through this call, which receives the holder twice.
                    unwrapCause {
                        cachedMethod(-1065176232) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val targetClass = ReflectionCache.resolveClass(
                                TextUtils.indexOf("", '0', 0, 0) + 1909,
                                Color.red(0).toChar(),
                                21 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
                            ) as Class<*>
                            val seed = nameData[0]
                            val previous = (seed - 1).toByte()
                            targetClass.getMethod(
                                decodeName(seed, previous.toShort(), (previous + 3).toByte()),
                                Any::class.java,
                                Any::class.java
                            )
                        }.invoke(null, holder, holder)
                    }
                }
                chars = masked
            }

            // Rotates left by rotation, which must not exceed length. For example, "abcde" with
            // rotation 2 gives split 3, and the result is "cdeab".
            if (rotation > 0) {
                val copy = chars.copyOf()
                val split = length - rotation
                copy.copyInto(chars, split, 0, rotation)
                copy.copyInto(chars, 0, rotation, rotation + split)
            }

            // Runs after rotation, so "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                holder.index = 0
                while (holder.index < length) {
                    val position = holder.index
                    reversed[position] = chars[length - position - 1]
                    holder.index = position + 1
                }
                chars = reversed
            }

            // Each code unit is lowered by shift, which is read again as params[2].
            if (shift > 0) {
                holder.index = 0
                while (holder.index < length) {
                    val position = holder.index
                    chars[position] = chars[position] - params[2]
                    holder.index = position + 1
                }
            }

            // The result is built from whichever array the last applied step produced.
            return String(chars)
        }
    }
}
