/*
 * Brokers one secure element connection for Seos work: running an offline command batch, opening a
 * Seos session, creating an APDU reader session, uninstalling, and removing the vault. The batch,
 * session and reader calls first pass the session guard, then wait until the connection is free,
 * open it, and select the Seos applet where needed. A batch run always closes the connection
 * afterwards. The two session-creating calls leave it open for the returned session and close it
 * only on IOException. Log and error texts are built at run time by a block-decoding routine whose
 * steps are methods looked up reflectively and cached by integer key.
 */
package com.assaabloy.mobilekeys.api.internal.reader

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.seos.CommandBatch
import com.assaabloy.mobilekeys.api.internal.seos.OfflineScriptResult
import com.assaabloy.mobilekeys.api.internal.session.SessionGuard
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.SeosConnection
import com.assaabloy.seos.access.SeosOfflineScriptExecutor
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.util.SeosConstants
import com.crypto.cipher.BlockCipher
import java.io.IOException
import java.lang.reflect.Method
import java.util.Collections

/**
 * Every public entry point except removeVault calls guard.ensureAvailable before touching the
 * connection.
 */
internal open class SeosSessionManager(private val connection: SecureElementConnection, private var guard: SessionGuard) {

    companion object {
        /**
         * Read by decodeName and decodeString, which both branch on whether this table is null.
         */
        private val nameTable: ByteArray? = byteArrayOf()
        private val keySchedule: IntArray? = intArrayOf()
        /**
         * Built during class initialization through a reflective call, so any failure there
         * surfaces as a failure to initialize the class.
         */
        private val logger: Log4KeysLogger = createLogger()

        @JvmStatic
        fun getAppletAid(): ByteArray = SeosConstants.getSeosAppletAid()

        private fun createLogger(): Log4KeysLogger =
            invokeCached(-697036319, SeosSessionManager::class.java) {
                val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                (ReflectionCache.resolveClass(
                    751 - TextUtils.indexOf("", '0', 0, 0),
                    (1 - signOf(zoomTimeout)).toChar(),
                    MotionEvent.axisFromString("") + 44
                ) as Class<*>).getMethod("", Class::class.java)
            } as Log4KeysLogger

        /**
         * Returns -1, 0 or 1 for value below, equal to or above pivot, so 1 - signOf(t, -1L) is 0
         * for any t above -1.
         */
        private fun signOf(value: Long, pivot: Long = 0L): Int =
            if (value < pivot) -1 else if (value == pivot) 0 else 1

        /**
         * A NaN value fails both comparisons and yields -1.
         */
        private fun signOf(value: Float): Int =
            if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

        // Looks up a reflectively resolved method in the shared cache, resolving it on first use,
        // and rethrows the underlying cause of any failure.
        private fun invokeCached(key: Int, vararg args: Any?, resolve: () -> Method): Any? {
            try {
                val cache = ReflectionCache.methods
                // Methods are shared process-wide by key, so resolve runs only on the first call
                // per key; later calls skip the lookup.
                var method = cache[key]
                if (method == null) {
                    method = resolve()
                    cache[key] = method
                }
                // A null receiver means every cached method is invoked as a static method.
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Unwraps one level so callers see the invoked method's own exception rather than
                // the reflection wrapper; a cause-less error is rethrown as is.
                throw e.cause ?: e
            }
        }

        // Rebuilds an obfuscated method name from the name table.
        private fun decodeName(start: Int, seed: Int, halfLength: Int): String {
            val length = halfLength * 2
            // Produces halfLength * 2 + 1 bytes; each byte after the first is the previous one
            // minus the next table entry, starting at table[start + 5].
            var value = seed * 4 + 117
            val table = nameTable
            var index = start + 4
            val bytes = ByteArray(length + 1)
            var position = 0
            if (table == null) {
                value -= length
            }
            while (true) {
                index++
                bytes[position] = value.toByte()
                // With halfLength 0 the loop stores the seed-derived byte once and returns without
                // reading the table.
                if (position == length) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                position++
                value -= table!![index].toInt()
            }
        }

        // Decodes an obfuscated string with a 16-round Feistel cipher whose round steps are resolved reflectively.
        private fun decodeString(data: IntArray, length: Int): String {
            // Treats data as consecutive pairs of ints, each pair one 64-bit block, and writes
            // four chars per block.
            val cipher = BlockCipher()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)

            // Each key-schedule entry is passed through the cached method under key 463610232;
            // this first pass only sets how many round keys there are.
            var schedule = keySchedule
            if (schedule != null) {
                val transformed = IntArray(schedule.size)
                for (index in schedule.indices) {
                    val key = schedule[index]
                    transformed[index] = invokeCached(463610232, key) {
                        val classId = 922 - ExpandableListView.getPackedPositionGroup(0L)
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        (ReflectionCache.resolveClass(
                            classId,
                            (1 - signOf(threadTime, -1L)).toChar(),
                            65 - AndroidCharacter.getMirror('0').code
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    } as Int
                }
                schedule = transformed
            }
            val keyCount = schedule!!.size
            val roundKeys = IntArray(keyCount)

            // The same transform runs again, and this second result is what gets copied into
            // roundKeys.
            var current = keySchedule
            if (current != null) {
                val transformed = IntArray(current.size)
                for (index in current.indices) {
                    val key = current[index]
                    transformed[index] = invokeCached(463610232, key) {
                        val packed = ExpandableListView.getPackedPositionForGroup(0)
                        (ReflectionCache.resolveClass(
                            922 - signOf(packed),
                            TextUtils.indexOf("", "", 0, 0).toChar(),
                            17 - View.combineMeasuredStates(0, 0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    } as Int
                }
                current = transformed
            }
            System.arraycopy(current!!, 0, roundKeys, 0, keyCount)

            cipher.index = 0
            // Nothing in this loop body changes cipher.index except the reflective call at the end
            // of the block, so termination depends on that call advancing it.
            while (cipher.index < data.size) {
                var position = cipher.index
                val first = data[position]
                block[0] = (first shr 16).toChar()
                block[1] = first.toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                position++
                block[3] = data[position].toChar()
                // Rebuilds the two 32-bit halves from the four 16-bit chars. Chars are unsigned,
                // so the addition acts as a bitwise OR of the high and low parts.
                cipher.left = (block[0].code shl 16) + block[1].code
                cipher.right = (block[2].code shl 16) + block[3].code
                BlockCipher.prepareKeys(roundKeys)
                // Sixteen Feistel rounds. Each XORs the left half with roundKeys[round], mixes it,
                // and combines it with the right half through a reflective call. The halves then
                // swap.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor roundKeys[round]
                    val mixed = BlockCipher.mix(cipher.left)
                    val result = invokeCached(-1767166647, cipher, mixed, cipher, cipher) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val cpuTime = Process.getElapsedCpuTime()
                        val packed = ExpandableListView.getPackedPositionForGroup(0)
                        (ReflectionCache.resolveClass(
                            signOf(maxVolume) + 180,
                            (signOf(cpuTime) + 18063).toChar(),
                            53 - signOf(packed)
                        ) as Class<*>).getMethod(
                            "",
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                    } as Int
                    // The old right half becomes the new left and the round result becomes the new
                    // right, the standard Feistel swap.
                    cipher.left = cipher.right
                    cipher.right = result
                }
                // Undoes the last round's swap, then whitens with roundKeys[16] and roundKeys[17],
                // so the schedule needs at least 18 entries.
                val left = cipher.left
                val right = cipher.right
                cipher.left = right
                cipher.right = left
                val newRight = left xor roundKeys[16]
                cipher.right = newRight
                val newLeft = right xor roundKeys[17]
                cipher.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipher.prepareKeys(roundKeys)
                // Each block writes at cipher.index * 2, so a block covering data[i] and data[i+1]
                // fills output[2i] through output[2i+3].
                val offset = cipher.index
                output[offset * 2] = block[0]
                output[offset * 2 + 1] = block[1]
                output[offset * 2 + 2] = block[2]
                output[offset * 2 + 3] = block[3]
                invokeCached(-1262417949, cipher, cipher) {
                    val classId = Color.argb(0, 0, 0, 0) + 1761
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val owner = ReflectionCache.resolveClass(
                        classId,
                        (signOf(zoomTimeout) - 1).toChar(),
                        -16777197 - Color.rgb(0, 0, 0)
                    ) as Class<*>
                    owner.getMethod(decodeName(-1, 0, 0), Any::class.java, Any::class.java)
                }
            }
            // Output holds data.size * 2 chars; only the first length chars are returned.
            return String(output, 0, length)
        }
    }

        /**
         * Wraps the same secure element connection and is used only by establishSession.
         */
        private val seosConnection: SeosConnection = SeosConnection(connection)

        /**
         * With a 2000 ms budget and 20 ms sleeps, awaitConnection gives up after 100 waits.
         */
        private val retryInterval = 20
        private val timeoutMillis = 2000

        fun executeOfflineScript(batch: CommandBatch): OfflineScriptResult {
            guard.ensureAvailable()

            // Opens the connection, so the finally block below is what releases it.
            awaitConnection(connection, timeoutMillis, retryInterval)

            val results: List<ApduResult> = try {
                // The boolean argument is passed as false here and in establishSession.
                connection.select(getAppletAid(), false)

                val executor = SeosOfflineScriptExecutor(connection)
                // The executor receives a read-only view of the batch's command list.
                executor.execute(Collections.unmodifiableList(batch.commands))
            } catch (e: IOException) {
                // Only IOException is translated to a secure element error; other exceptions
                // propagate unchanged, still after the finally block closes the connection.
                throw ApiException(
                    InternalErrorCode.SECURE_ELEMENT_ERROR,
                    e,
                    decodeString(intArrayOf(), 31 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).intern()
                )
            } finally {
                // Runs on success and failure alike, so the connection is never left open after a
                // batch.
                connection.close()
            }

            return OfflineScriptResult(results)
        }

        fun establishSession(parameters: SessionParameters): Session {
            guard.ensureAvailable()

            awaitConnection(connection, timeoutMillis, retryInterval)

            return try {
                connection.select(SeosConstants.getSeosAppletAid(), false)

                // Reuses the wrapper created at construction, which shares the same underlying
                // connection.
                val seosSession = seosConnection.establishSession(parameters)

                // On success the connection stays open and is handed to the returned session.
                SecureElementSession(connection, seosSession)
            } catch (e: IOException) {
                // Closed only on IOException; any other exception leaves the connection open.
                connection.close()
                throw SecureElementConnectionException(
                    decodeString(intArrayOf(), (ViewConfiguration.getTouchSlop() shr 8) + 27).intern(),
                    e
                )
            }
        }

        fun createReaderSession(uuid: ByteArray, isBleCentralRole: Boolean): ReaderSession {
            guard.ensureAvailable()

            awaitConnection(connection, timeoutMillis, retryInterval)

            return try {
                // No applet is selected here; the reader session receives the opened connection
                // directly.
                ApduReaderSession(connection, uuid, isBleCentralRole)
            } catch (e: IOException) {
                connection.close()
                throw SecureElementConnectionException(
                    decodeString(intArrayOf(), 29 - signOf(PointF.length(0.0f, 0.0f))).intern(),
                    e
                )
            }
        }

        /**
         * Unlike the other guarded calls, this skips awaitConnection and does not open the
         * connection first.
         */
        fun uninstall(parameters: AsynchronousUninstallParameters): SecureElementConnection.UninstallResult {
            guard.ensureAvailable()

            return try {
                connection.uninstall(parameters)
            } catch (e: Exception) {
                // Every exception, not only IOException, is logged and turned into FAILED instead
                // of being thrown.
                logger.error(decodeString(intArrayOf(), View.getDefaultSize(0, 0) + 16).intern(), e)
                SecureElementConnection.UninstallResult.FAILED
            }
        }

        /**
         * Not guarded and does not wait for the connection.
         */
        fun removeVault(): Boolean = connection.removeVault()

        /**
         * Loops until it finds the connection closed, then opens it and returns; an open
         * connection is taken as busy.
         */
        private fun awaitConnection(connection: SecureElementConnection, timeoutMillis: Int, retryInterval: Int) {
            var timer = timeoutMillis

            while (true) {
                // The closed check and open() happen under the connection's monitor, so two
                // callers synchronizing here cannot both see it closed and both open it.
                synchronized(connection) {
                    if (!connection.isConnectionOpen) {
                        connection.open()
                        return
                    }
                }

                try {
                    logger.debug(decodeString(intArrayOf(), 34 - ExpandableListView.getPackedPositionGroup(0L)).intern())
                    // The sleep happens outside the lock, so another holder can close the
                    // connection meanwhile.
                    Thread.sleep(retryInterval.toLong())
                } catch (e: InterruptedException) {
                    // An interrupt is logged and the wait continues; the thread's interrupt flag
                    // is not restored.
                    logger.warn(decodeString(intArrayOf(), 15 - signOf(TypedValue.complexToFloat(0))).intern(), e)
                }

                // Example: starting at 2000 and subtracting 20 per pass, the timer reaches 0 on
                // the 100th pass, which throws.
                timer -= retryInterval
                if (timer <= 0) {
                    // Signals SDK_BUSY when the connection stayed open for the whole timeout.
                    throw ApiException(
                        InternalErrorCode.SDK_BUSY,
                        decodeString(intArrayOf(), (Process.myPid() shr 22) + 40).intern()
                    )
                }
            }
        }
}
