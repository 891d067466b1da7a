/*
 * Starts a session as a Startable step and waits briefly for a device callback before finishing.
 * execute asks the DeviceInfo to run its root check, then waits up to three seconds on a one-shot
 * latch that onReady releases from the callback. It logs a warning on timeout or interrupt, then
 * always releases the manager, flushes statistics and returns a TransactionResult wrapping the
 * callback. Log texts come from the companion's decode, which builds each character through
 * methods found by reflection and cached in ReflectionCache.methodCache under fixed integer keys.
 * The companion counters are shared by every instance.
 */
package com.assaabloy.mobilekeys.api.internal.session

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.retry.Outcome
import com.assaabloy.mobilekeys.api.internal.retry.Startable
import com.assaabloy.mobilekeys.api.internal.retry.TransactionResult
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.decoder.support.CharState
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

open class SessionStarter(private val callback: MobileKeysCallback,
                          private val statistics: StatisticsRecorder,
                          private val sessionManager: DeviceInfo) : Startable {
    /**
     * Count of one, so only the first onReady call matters; a second execute on the same instance
     * finds it already at zero and returns from await at once.
     */
    private val readyLatch: CountDownLatch = CountDownLatch(1)
    /**
     * Assigned once in init; a failing lookup ends construction with the exception.
     */
    private val logger: Log4KeysLogger

    init {
        val loggerKey = -697036319
        // The logger factory is looked up reflectively and cached
        this.logger = try {
            // Repeat constructions take the cached Method and skip the class load and getMethod.
            val cache = ReflectionCache.methodCache
            var method = cache[loggerKey]
            if (method == null) {
                method = (ReflectionCache.loadClass((ViewConfiguration.getWindowTouchSlop() shr 8) + 752,
                        TextUtils.indexOf("", "", 0).toChar(),
                        TextUtils.indexOf("", '0') + 44) as Class<*>)
                        .getMethod("", Class::class.java)
                cache.put(loggerKey, method)
            }
            (method as Method).invoke(null, SessionStarter::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflective invoke wraps errors thrown by the target, so the cause is rethrown to
            // surface the real failure; a failure with no cause is rethrown as is.
            throw e.cause ?: e
        }
    }

    override fun execute(): Outcome {
        // Adds a constant to the shared counter; its parity picks the branch below and its value
        // modulo 128 becomes branchParity.
        val counter = branchCounter + 103
        branchParity = counter % 128
        if (counter % 2 != 0) {
            // The callback may run on another thread; onReady counts the latch down, which lets
            // the await below return early.
            sessionManager.runRootCheck { isUnlock -> onReady(isUnlock) }

            try {
                // A false result means three seconds passed without onReady; the step still goes
                // on to release and flush.
                if (!readyLatch.await(3L, TimeUnit.SECONDS)) {
                    val out = arrayOfNulls<Any>(1)
                    decode(false, Color.blue(0) + 129, 16 - (ViewConfiguration.getTapTimeout() shr 16),
                            73 - ExpandableListView.getPackedPositionChild(0L), "", out)
                    logger.warn((out[0] as String).intern())
                }

                branchCounter = ((branchParity + 9) % 128)
            } catch (ex: InterruptedException) {
                val out = arrayOfNulls<Any>(1)
                decode(true, (ViewConfiguration.getJumpTapTimeout() shr 16) + 126, Color.alpha(0) + 56,
                        View.MeasureSpec.makeMeasureSpec(0, 0) + 61, "", out)
                logger.warn((out[0] as String).intern() + ex.message)
                // The interrupt is logged and printed, not rethrown, so cleanup below still runs
                // and the thread's interrupt flag stays cleared.
                ex.printStackTrace()
            }
        } else {
            // The counter is always odd, so this branch is never taken
            sessionManager.runRootCheck { isUnlock -> onReady(isUnlock) }

            try {
                readyLatch.await(3L, TimeUnit.SECONDS)
                throw NullPointerException()
            } catch (ex: InterruptedException) {
                val out = arrayOfNulls<Any>(1)
                decode(true, (ViewConfiguration.getJumpTapTimeout() shr 16) + 126, Color.alpha(0) + 56,
                        View.MeasureSpec.makeMeasureSpec(0, 0) + 61, "", out)
                logger.warn((out[0] as String).intern() + ex.message)
                ex.printStackTrace()
            }
        }

        // Reached on every path that does not throw, so the manager is released whether or not the
        // callback arrived.
        sessionManager.release()
        statistics.flush()
        return TransactionResult(callback)
    }

    /**
     * Receives the root-check result, logs it with a decoded prefix and then releases the waiting
     * execute.
     */
    private fun onReady(isUnlock: Boolean) {
        val length = PointF.length(0.0f, 0.0f)
        val out = arrayOfNulls<Any>(1)
        // PointF.length(0, 0) is 0, so the sign term is 0 and the offset is 129.
        decode(true, (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 129,
                24 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                52 - TextUtils.indexOf("", '0'), "", out)
        logger.debug((out[0] as String).intern() + isUnlock)
        // Counted down after logging, so a waiter resumes only once the debug line has been
        // written.
        readyLatch.countDown()
        branchParity = ((branchCounter + 87) % 128)
    }

    companion object {
        /**
         * Byte table read by decodeName; a null table takes a separate start-value path there.
         */
        private val nameTable: ByteArray? = byteArrayOf()
        private val nameBase = 61

        // Opaque-predicate counters
        private var cursorA = 0
        private var cursorB = 1
        private var branchCounter = 0
        private var branchParity = 1

        private val decodeSeed = 1656209872

        // Decodes an obfuscated string; the result is stored in out[0]
        private fun decode(reverse: Boolean, offset: Int, shift: Int, length: Int, input: String?, out: Array<Any?>) {
            val charKey = -858023218
            val stateKey = -1912469676
            cursorA = ((cursorB + 81) % 128)
            val source = input?.toCharArray()
            val charState = CharState()
            var cArr = CharArray(length)
            charState.index = 0
            // Nothing in this loop adds to charState.index, so it ends only because the reflective
            // call at the end of each pass advances it.
            while (charState.index < length) {
                val index = charState.index
                charState.current = source!![index]
                // Offset plus char code, e.g. offset 129 and code 65 gives 194, passed as an int
                // and replaced by the call's Char result.
                val mixed = (offset + charState.current.code).toChar()
                cArr[index] = mixed
                val seed = decodeSeed
                val cache = ReflectionCache.methodCache
                try {
                    var method = cache[charKey]
                    if (method == null) {
                        val decoderClass = ReflectionCache.loadClass((ViewConfiguration.getScrollDefaultDelay() shr 16) + 2624,
                                (31792 - Color.blue(0)).toChar(),
                                17 - (ViewConfiguration.getWindowTouchSlop() shr 8)) as Class<*>
                        method = decoderClass.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache.put(charKey, method)
                    }
                    cArr[index] = (method as Method).invoke(null, mixed.code, seed) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    var method = cache[stateKey]
                    if (method == null) {
                        // Method name for this lookup comes from decodeName, so the table must be
                        // readable before the first pass.
                        val classId = 1908 - (ViewConfiguration.getTapTimeout() shr 16)
                        val classKey = (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar()
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val stateClass = ReflectionCache.loadClass(classId, classKey,
                                packedPosition.compareTo(0L) + 21) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, nameOut)
                        method = stateClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(stateKey, method)
                    }
                    (method as Method).invoke(null, charState, charState)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by shift; with length 5 and shift 2, abcde becomes cdeab. A shift
            // larger than length makes arraycopy throw.
            if (shift > 0) {
                charState.shift = shift
                val cArr2 = CharArray(length)
                System.arraycopy(cArr, 0, cArr2, 0, length)
                // The first shift chars of the copy move to the end, then the rest fill the front.
                System.arraycopy(cArr2, 0, cArr, length - charState.shift, charState.shift)
                System.arraycopy(cArr2, charState.shift, cArr, 0, length - charState.shift)
            }
            // Runs after the rotation, so cdeab from the example above becomes baedc.
            if (reverse) {
                val reversed = CharArray(length)
                charState.index = 0
                cursorA = ((cursorB + 99) % 128)
                while (charState.index < length) {
                    cursorB = ((cursorA + 115) % 128)
                    val index = charState.index
                    // Reads from the rotated array into a new one, so cArr is never overwritten
                    // mid-loop.
                    reversed[index] = cArr[length - index - 1]
                    val cache = ReflectionCache.methodCache
                    try {
                        var method = cache[stateKey]
                        if (method == null) {
                            val stateClass = ReflectionCache.loadClass(1908 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                    (-1 - TextUtils.lastIndexOf("", '0')).toChar(),
                                    20 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, nameOut)
                            method = stateClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(stateKey, method)
                        }
                        (method as Method).invoke(null, charState, charState)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                cArr = reversed
            }
            // Result goes to out[0] rather than a return value; callers cast it to String and
            // intern it.
            out[0] = String(cArr)
        }

        // Decodes a reflective method name from the name table; the result is stored in out[0]
        private fun decodeName(base: Int, lengthFactor: Int, start: Short, out: Array<Any?>) {
            // With start 0 the table is read from index 4; each further byte advances one
            // position.
            var position = start * 2 + 4
            val scaled = lengthFactor * 3
            var value = base * 3 + 66
            val table = nameTable
            // Array size is 1 - 3*lengthFactor. With all-zero arguments it has one slot, last is
            // 0, and the loop stores value once and returns without reading the table.
            val bytes = ByteArray(1 - scaled)
            val last = 0 - scaled
            var count: Int
            if (table == null) {
                value = position + -value
                position++
                count = 0
            } else {
                count = 0
            }
            while (true) {
                bytes[count] = value.toByte()
                if (count == last) {
                    // The loop exits only here, once count reaches last; count then equals the
                    // index of the final byte written.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                val next = table!![position]
                count++
                value += -next
                position++
            }
        }
    }
}
