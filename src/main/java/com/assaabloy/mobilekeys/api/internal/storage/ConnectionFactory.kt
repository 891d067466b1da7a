/*
 * Builds a secure element connection backed by shared preferences from SharedPreferenceFactory.
 * createConnection opens those preferences, logs a message, and passes the same preferences object
 * to both a PreferenceKeyStore2 and a StatisticsTracker, which are wrapped in a
 * SecureElementSession. Preference names and log text come from decode. decode rewrites characters
 * one at a time by calling methods that are looked up by reflection and cached in
 * ReflectionCache.methods under fixed integer keys. methodName builds some of those method names
 * from NAME_TABLE.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.security.SharedPreferenceFactory
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.decoder.state.DecodeState2
import java.io.IOException
import java.lang.reflect.Method
import java.security.GeneralSecurityException

/**
 * Open so subclasses can override createConnection; the context is used both to open preferences
 * and to build the key store.
 */
open class ConnectionFactory(private val context: Context) {
    companion object {
        // Table from which the names of the reflectively called methods are built
        private val NAME_TABLE = byteArrayOf()

        private const val KEY = -2874696351770417570L
        private const val KEY_MASK = -0x12537e61c01fe027L

        /**
         * Runs once when the companion loads. The factory method is resolved only on the first
         * miss in the shared cache and reused after that. A reflective failure wraps the real
         * error as its cause, so that cause is rethrown instead, and class initialisation fails.
         */
        private val logger: Log4KeysLogger = try {
            @Suppress("UNCHECKED_CAST")
            val cache = ReflectionCache.methods as MutableMap<Any, Any>
            var loggerFactory = cache[-697036319] as Method?
            if (loggerFactory == null) {
                loggerFactory = (ReflectionCache.loadClass(752, '\u0000', 43) as Class<*>)
                    .getMethod("", Class::class.java)
                cache[-697036319] = loggerFactory
            }
            loggerFactory.invoke(null, ConnectionFactory::class.java) as Log4KeysLogger
        } catch (throwable: Throwable) {
            throw throwable.cause ?: throwable
        }

        private fun openPreferences(
            context: Context,
            statisticsRecorder: StatisticsRecorder?,
        ): SharedPreferences {
            // Security and I/O failures are recorded as STORAGE_ERROR and then wrapped in an
            // INTERNAL_ERROR ApiException; any other exception propagates unchanged.
            return try {
                SharedPreferenceFactory.create(
                    arrayOf<Any?>(
                        context,
                        decode("", 1).intern(),
                        decode("", 1).intern(),
                    ),
                    678421630,
                    -678421623,
                    System.currentTimeMillis().toInt(),
                ) as SharedPreferences
            } catch (exception: GeneralSecurityException) {
                // With a null recorder, recording is skipped but the ApiException is still thrown.
                statisticsRecorder?.record(
                    StatisticsEvent(exception, StatisticsEvent.EventType.STORAGE_ERROR),
                )
                throw ApiException(InternalErrorCode.INTERNAL_ERROR, exception)
            } catch (exception: IOException) {
                statisticsRecorder?.record(
                    StatisticsEvent(exception, StatisticsEvent.EventType.STORAGE_ERROR),
                )
                throw ApiException(InternalErrorCode.INTERNAL_ERROR, exception)
            }
        }

        /**
         * Writes length * 2 + 1 bytes, starting from 119 - start * 54 and adding NAME_TABLE
         * entries from index 4 - tableOffset * 4. With length 0, as in every call here, size is 1
         * and the loop returns before reading the table: start 0 gives byte 119 and start 1 gives
         * 65.
         */
        private fun methodName(length: Byte, tableOffset: Byte, start: Int): String {
            var value = 119 - start * 54
            val size = length * 2 + 1
            var tableIndex = 3 - tableOffset * 4
            val bytes = ByteArray(size)
            var position = 0
            while (true) {
                val next = position + 1
                tableIndex++
                bytes[position] = value.toByte()
                if (next == size) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                value += NAME_TABLE[tableIndex]
                position = next
            }
        }

        // Decodes an obfuscated string with the help of reflectively resolved methods
        private fun decode(encoded: String, seed: Int): String {
            val state = DecodeState2()
            // The first four prepared chars only serve as key chars for the rest and are dropped
            // from the result.
            val chars = DecodeState2.prepare(KEY xor KEY_MASK, encoded.toCharArray(), seed)
            @Suppress("UNCHECKED_CAST")
            val cache = ReflectionCache.methods as MutableMap<Any, Any>
            // The primitive long class is needed so that getMethod matches a (long, long, long)
            // signature rather than boxed Long parameters.
            val longType = Long::class.javaPrimitiveType
            state.position = 4
            // The loop body never changes state.position; it advances only through advanceMethod,
            // so the loop ends only if that call moves it forward.
            while (state.position < chars.size) {
                val position = state.position
                val offset = position - 4
                state.offset = offset
                // Example: at position 5, offset is 1 and mixed is chars[5] xor chars[1]; the char
                // method then replaces chars[5].
                val mixed = (chars[position].code xor chars[position % 4].code).toLong()
                try {
                    var charMethod = cache[-1549887684] as Method?
                    if (charMethod == null) {
                        charMethod = (ReflectionCache.loadClass(1597, 30774.toChar(), 19) as Class<*>)
                            .getMethod(methodName(0, 0, 0), longType, longType, longType)
                        cache[-1549887684] = charMethod
                    }
                    chars[position] = charMethod.invoke(null, mixed, offset.toLong(), KEY) as Char

                    var advanceMethod = cache[-1186416078] as Method?
                    if (advanceMethod == null) {
                        advanceMethod = (ReflectionCache.loadClass(1597, 30774.toChar(), 19) as Class<*>)
                            .getMethod(methodName(0, 0, 1), Any::class.java, Any::class.java)
                        cache[-1186416078] = advanceMethod
                    }
                    advanceMethod.invoke(null, state, state)
                } catch (throwable: Throwable) {
                    // Unwraps the reflective wrapper so callers see the underlying error.
                    throw throwable.cause ?: throwable
                }
            }
            return String(chars, 4, chars.size - 4)
        }
    }

    /** @throws com.assaabloy.mobilekeys.api.internal.util.ApiException if internal error. */
    fun createConnection(statisticsRecorder: StatisticsRecorder?): SecureElementConnection {
        // Preferences are opened first, so a storage failure surfaces as an ApiException before
        // any store or session is built.
        val preferences = openPreferences(context, statisticsRecorder)
        logger.debug(decode("", 1).intern())
        val secureDataStore = PreferenceKeyStore2(context, preferences)
        val dataStoreStatisticsRecorder = StatisticsTracker(preferences, statisticsRecorder)
        // The session owns both the file system session over the key store and the tracker, which
        // share one preferences instance.
        return SecureElementSession(
            SeosFileSystemSession(secureDataStore),
            dataStoreStatisticsRecorder,
        )
    }
}
