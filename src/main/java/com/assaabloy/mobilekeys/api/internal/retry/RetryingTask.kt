/*
 * Runs a Callable repeatedly on a ScheduledExecutorService until it reports done or the policy's
 * retry count is passed, then hands the outcome to a Dispatch on the executor. When a run is not
 * done and rounds are still within policy.retries, run logs, reschedules this task with the delay
 * in phoneSides and grows that delay by policy.attempts. Log messages are built at run time by
 * decode from companion tables, and the logger is looked up reflectively in the companion init, so
 * that init finishes before any instance runs. The counters flowStep, flowTrace, decodeStep and
 * decodeTrace live in the companion, so all instances share them and keep them within 0 to 127.
 */
package com.assaabloy.mobilekeys.api.internal.retry

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.DecodeState3

import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService

/**
 * Extends FutureTask with work, but run is overridden, so FutureTask's own run never calls work;
 * callers blocked in get() return only once set is reached at the end of run.
 */
internal class RetryingTask (
    private val executor: ScheduledExecutorService,
    private val work: Callable<TaskResult>,
    private val policy: TimeoutPolicy)
    : FutureTask<RetryingTask.TaskResult>(work) {

    /**
     * done decides between finishing and retrying; a null outcome makes dispatchResult return
     * without dispatching anything.
     */
    class TaskResult constructor(val done: Boolean, val outcome: Outcome?)

    /**
     * Counts runs that ended not done; it is incremented before being compared with
     * policy.retries, so retries = 2 allows three runs in all.
     */
    private var rounds = 0

    /**
     * Holds the next delay in policy.timeUnit, starting at policy.timeout; scheduleRetry reads it
     * and then grows it.
     */
    private var phoneSides = policy.timeout

    private fun dispatchResult(outcome: Outcome?) {
        val step = flowStep + 83
        flowTrace = step % 128
        if (step % 2 == 0) {
            @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
            val trap = 50 / 0
            if (outcome == null) {
                return
            }
        } else if (outcome == null) {
            return
        }
        // Delivery is handed to the executor rather than run inline in this call.
        executor.execute(Dispatch(outcome))
        flowTrace = (flowStep + 107) % 128
    }

    /**
     * Schedules this task with the current delay, then grows the delay for the next round. The
     * parity of flowTrace + 97 chooses how: with timeout 2 and attempts 3, adding gives 2, 5, 8
     * and multiplying gives 2, 6, 18. Because flowTrace is shared, the choice can change between
     * rounds.
     */
    private fun scheduleRetry() {
        val step = flowTrace + 97
        flowStep = step % 128
        phoneSides = if (step % 2 != 0) {
            // Multiplying by 1L widens the Int delay to the Long that schedule takes.
            executor.schedule(this, phoneSides * 1L, policy.timeUnit)
            phoneSides + policy.attempts
        } else {
            executor.schedule(this, phoneSides * 1L, policy.timeUnit)
            phoneSides * policy.attempts
        }
    }

    override fun run() {
        // Starting from the shared lastResult (not done, null outcome) means a throwing call
        // counts as a failed round with nothing to dispatch.
        var result = lastResult
        try {
            result = work.call()
        }
        catch (e: Exception) {
            val length = PointF.length(0.0f, 0.0f)
            // The sign test on PointF.length(0, 0), which is 0, adds nothing here, so codeChars is
            // 1457268872.
            val codeChars = (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 1457268872
            val codePoint = (ViewConfiguration.getFadingEdgeLength() shr 16) - 72
            val length1 = PointF.length(0.0f, 0.0f)
            val mask = (if (length1 > 0.0f) 1 else if (length1 == 0.0f) 0 else -1).toByte()
            val addend = ExpandableListView.getPackedPositionGroup(0L).toShort()
            val start = 1653341201 - TextUtils.indexOf("", "", 0)
            val out = arrayOfNulls<Any>(1)
            decode(codeChars, codePoint, mask, addend, start, out)
            // out[0] holds the decoded message; the exception is passed so the logger records its
            // stack trace.
            logger.warn((out[0] as String).intern(), e)
        }
        if (!result.done) {
            // Pre-increment: with retries = 2, runs one and two reschedule and run three gives
            // rounds 3 > 2, so the task stops.
            if (++rounds > policy.retries) {
                flowStep = (flowTrace + 103) % 128
                val codeChars = 1457268887 - View.getDefaultSize(0, 0)
                val codePoint = -53 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                val cpuTime = Process.getElapsedCpuTime()
                val mask = ((if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) - 1).toByte()
                val realtime = SystemClock.elapsedRealtime()
                val addend = (1 - (if (realtime < 0L) -1 else if (realtime == 0L) 0 else 1)).toShort()
                val start = KeyEvent.normalizeMetaState(0) + 1653341231
                val out = arrayOfNulls<Any>(1)
                decode(codeChars, codePoint, mask, addend, start, out)
                // The message takes policy.retries as its argument.
                logger.warn((out[0] as String).intern(), policy.retries)
                // On giving up, whatever outcome the last result carried is still dispatched, and
                // the method returns before set is reached.
                dispatchResult(result.outcome)
                return
            }
            val friction = ViewConfiguration.getScrollFriction()
            val codeChars = (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) + 1457268886
            val codePoint = Process.getGidForName("") - 47
            val mask = TextUtils.indexOf("", "", 0, 0).toByte()
            val addend = TextUtils.getOffsetBefore("", 0).toShort()
            val start = TextUtils.getTrimmedLength("") + 1653341280
            val out = arrayOfNulls<Any>(1)
            decode(codeChars, codePoint, mask, addend, start, out)
            // Logs the current round number before the task reschedules itself.
            logger.debug((out[0] as String).intern(), rounds)
            // set is not called on this path, so the future stays incomplete while retries are
            // pending.
            scheduleRetry()
            flowTrace = (flowStep + 39) % 128
            return
        }
        // Done path: the outcome is dispatched first, then set completes the future so get()
        // returns this result.
        dispatchResult(result.outcome)
        set(result)
    }

    companion object {

        /**
         * Each use widens a value to Long, XORs it with this key and truncates back to Int, so
         * only the key's low 32 bits affect results, and only its low 8 or 16 bits after a further
         * byte or short cast.
         */
        private val xorKey = 0xfdcebb714ee0016eu.toLong()

        /**
         * Table read by unscramble; when it is null, unscramble uses a different start value and
         * index.
         */
        private var methodNameBytes: ByteArray? = null
        private var methodNameSeed = 0
        private var charOffset = 0
        private var decodeKey = 0
        private var indexOffset = 0
        /**
         * Source tables for decode; decode reads bytes whenever encodedBytes is non-null and
         * otherwise falls back to encodedShorts.
         */
        private var encodedBytes: ByteArray? = null
        private var encodedShorts: ShortArray? = null
        private var decodeStep = 0
        private var decodeTrace = 0
        private var flowStep = 0
        private var flowTrace = 0
        private lateinit var logger: Log4KeysLogger
        /**
         * A fallback result shared by all instances, used in run when work.call() throws.
         */
        private lateinit var lastResult: TaskResult

        /**
         * Tables and keys are set before the logger lookup, and lastResult is set last; if the
         * lookup throws, class initialization fails and no RetryingTask can be used.
         */
        init {
            val loggerKey = -697036319
            initMethodNames()
            decodeStep = 0
            decodeTrace = 1
            flowStep = 0
            flowTrace = 1
            initKeys()
            logger = try {
                val args = arrayOf<Any?>(RetryingTask::class.java)
                val cache = ReflectionCache.cache
                // ReflectionCache.cache is keyed by Int, so each reflective method is resolved
                // once and reused by later calls with the same key.
                var method = cache[loggerKey]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(752 - View.resolveSizeAndState(0, 0, 0),
                            TextUtils.getOffsetAfter("", 0).toChar(), View.MeasureSpec.makeMeasureSpec(0, 0) + 43) as Class<*>)
                            .getMethod("", Class::class.java)
                    cache[loggerKey] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection wraps exceptions thrown by the target, so the cause is rethrown when
                // present and callers see the original exception.
                throw e.cause ?: e
            }
            lastResult = TaskResult(false, null)
            flowTrace = (flowStep + 71) % 128
        }

        /**
         * Sets the keys that decode combines with xorKey and resets encodedBytes.
         */
        internal fun initKeys() {
            decodeKey = -406595885
            charOffset = 1323303177
            indexOffset = -745274751
            encodedBytes = byteArrayOf()
        }

        internal fun initMethodNames() {
            methodNameBytes = byteArrayOf()
            methodNameSeed = 127
        }

        // Decodes an obfuscated string literal into out[0].
        private fun decode(codeChars: Int, codePoint: Int, mask: Byte, addend: Short, start: Int, out: Array<Any?>) {
            // Cache keys for the three reflective methods decode uses; intKey is shared by the two
            // calls that each take two Ints.
            val builderKey = 466111261
            val byteKey = -1635358463
            val intKey = -64891814
            val state = DecodeState3()
            val builder = StringBuilder()
            val offset = charOffset
            val intType = Int::class.java
            // The first length comes from a reflective call on (codePoint, charOffset); a result
            // of -1 sets flag, and length is then read from the tables instead.
            var length = try {
                val args = arrayOfNulls<Any>(2)
                args[1] = offset
                args[0] = codePoint
                val cache = ReflectionCache.cache
                var method = cache[intKey]
                if (method == null) {
                    val type = ReflectionCache.resolveClass(View.combineMeasuredStates(0, 0) + 2047,
                            (-16712789 - Color.rgb(0, 0, 0)).toChar(),
                            (ViewConfiguration.getTapTimeout() shr 16) + 19) as Class<*>
                    val first: Byte = 0
                    val second = first
                    val name = arrayOfNulls<Any>(1)
                    unscramble(first.toShort(), second.toInt(), second.toInt(), name)
                    method = type.getMethod(name[0] as String, intType, intType)
                    cache[intKey] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val flag: Int
            if (length == -1) {
                decodeTrace = (decodeStep + 105) % 128
                flag = 1
            } else {
                flag = 0
            }
            // On the flag path each byte of encodedBytes is first passed through a reflective byte
            // function; the mapped array only decides the branch below.
            if (flag != 0) {
                var bytes = encodedBytes
                if (bytes != null) {
                    val size = bytes.size
                    val mapped = ByteArray(size)
                    for (position in 0 until size) {
                        val value = bytes[position]
                        val converted = try {
                            val args = arrayOf<Any?>(value.toInt())
                            val cache = ReflectionCache.cache
                            var method = cache[byteKey]
                            if (method == null) {
                                val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                                val type = ReflectionCache.resolveClass(1388
                                        - (if (packed < 0L) -1 else if (packed == 0L) 0 else 1),
                                        (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                                        (ViewConfiguration.getScrollDefaultDelay() shr 16) + 24) as Class<*>
                                val first = (methodNameSeed and 1).toByte()
                                val second = (first - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                unscramble(first.toShort(), second.toInt(), second.toInt(), name)
                                method = type.getMethod(name[0] as String, intType)
                                cache[byteKey] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        mapped[position] = converted
                    }
                    bytes = mapped
                }
                if (bytes != null) {
                    val source = encodedBytes
                    val indexKey = indexOffset
                    // The table index comes from a reflective call on (start, indexOffset).
                    val index = try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = indexKey
                        args[0] = start
                        val cache = ReflectionCache.cache
                        var method = cache[intKey]
                        if (method == null) {
                            val classId = (ViewConfiguration.getJumpTapTimeout() shr 16) + 2047
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val type = ReflectionCache.resolveClass(classId,
                                    ((if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 64427).toChar(),
                                    AndroidCharacter.getMirror('0').code - 29) as Class<*>
                            val first: Byte = 0
                            val second = first
                            val name = arrayOfNulls<Any>(1)
                            unscramble(first.toShort(), second.toInt(), second.toInt(), name)
                            method = type.getMethod(name[0] as String, intType, intType)
                            cache[intKey] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Reads the byte at that index from encodedBytes, adds charOffset (both taken
                    // through xorKey) and truncates to a byte, so the length lies between -128 and
                    // 127.
                    length = ((source!![index].toLong() xor xorKey).toInt().toByte()
                            + (charOffset.toLong() xor xorKey).toInt()).toByte().toInt()
                } else {
                    // When there is no byte table, the same sum is taken from encodedShorts and
                    // truncated to a short, with the index built from start and indexOffset.
                    length = ((encodedShorts!![start + (indexOffset.toLong() xor xorKey).toInt()].toLong()
                            xor xorKey).toInt().toShort() + (charOffset.toLong() xor xorKey).toInt()).toShort().toInt()
                }
            }
            // If length is zero or negative, nothing is appended and out[0] becomes an empty
            // string.
            if (length > 0) {
                // Start index of the backward read: for start 10, length 4 and key term k, it is
                // 12 + k, or 13 + k on the flag path.
                val position = start + length - 2 + (indexOffset.toLong() xor xorKey).toInt()
                val extra: Int
                if (flag != 0) {
                    decodeTrace = (decodeStep + 125) % 128
                    extra = 1
                } else {
                    extra = 0
                }
                state.index = position + extra
                val key = decodeKey
                // A reflective call gets state, codeChars, decodeKey and builder and returns the
                // builder; the character it leaves in state.current becomes the first character of
                // the result.
                val target = try {
                    val args = arrayOfNulls<Any>(4)
                    args[3] = builder
                    args[2] = key
                    args[1] = codeChars
                    args[0] = state
                    val cache = ReflectionCache.cache
                    var method = cache[builderKey]
                    if (method == null) {
                        val classId = 2535 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                        val classChar = (10579 - TextUtils.indexOf("", "")).toChar()
                        val nanos = SystemClock.elapsedRealtimeNanos()
                        method = (ReflectionCache.resolveClass(classId, classChar,
                                20 - (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1)) as Class<*>)
                                .getMethod("", Any::class.java, intType, intType, Any::class.java)
                        cache[builderKey] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (target as StringBuilder).append(state.current)
                state.previous = state.current
                // The XOR-mapped copy is only used to test whether a byte table exists.
                var bytes = encodedBytes
                if (bytes != null) {
                    val size = bytes.size
                    val mapped = ByteArray(size)
                    for (i in 0 until size) {
                        mapped[i] = (bytes[i].toLong() xor xorKey).toInt().toByte()
                    }
                    bytes = mapped
                }
                val fromBytes = if (bytes != null) 1 else 0
                state.count = 1
                // Appends length - 1 more characters, so the result has length characters in all.
                while (state.count < length) {
                    var step = (decodeStep + 63) % 128
                    decodeTrace = step
                    if (fromBytes != 0) {
                        step += 19
                        decodeStep = step % 128
                        // Reads move backward because of the post-decrement, and each new
                        // character is the previous one plus (value + addend, truncated) XOR mask.
                        // For example, previous 65 with a masked term of 3 gives 68.
                        val value = (encodedBytes!![state.index--].toLong() xor xorKey).toInt().toByte()
                        state.current = (state.previous.code + ((value + addend).toByte().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (encodedShorts!![state.index--].toLong() xor xorKey).toInt().toShort()
                        state.current = (state.previous.code + ((value + addend).toShort().toInt() xor mask.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count++
                }
            }
            // out[0] is always set, even when no characters were produced.
            out[0] = builder.toString()
        }

        // Builds a reflective method name from the name table into out[0].
        private fun unscramble(seed: Short, offset: Int, span: Int, out: Array<Any?>) {
            // Every call in this class passes span 0, so size is 1 and the loop below writes a
            // single byte and returns without reading table.
            val size = 1 - span * 2
            var index = offset * 4 + 4
            // For seed 0 the value is 118, and for seed 1 it is 120.
            var value = seed * 2 + 118
            val table = methodNameBytes
            val bytes = ByteArray(size)
            var position = 0
            // With no table, the start value comes from index and size instead of seed.
            if (table == null) {
                value = index + size
                index++
            }
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                if (next == size) {
                    // ISO-8859-1 maps each byte to one character, so the string's length equals
                    // size.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value += table!![index]
                index++
                position = next
            }
        }
    }
}
