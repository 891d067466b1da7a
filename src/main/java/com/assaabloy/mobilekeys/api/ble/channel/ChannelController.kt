/*
 * Runs four named timeouts, each a ScheduledTask paired with a fixed ChannelState, and reports
 * each expiry to a single TimeoutListener. initChannels must run first, because it fills the
 * lateinit listener and task fields. A stop call arms a task by storing an event and scheduling it
 * with the task's delay. When the task fires, the scheduler calls handle, which passes the event's
 * state and timestamp to the listener. A start call goes through dispatchReflective to
 * releaseChannel, which cancels the task only if it is armed; trace messages come from
 * decodeString and go to a logger looked up when the companion loads.
 */
package com.assaabloy.mobilekeys.api.ble.channel

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.reader.connection.ChannelException
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.ScheduledTask
import com.assaabloy.mobilekeys.api.internal.events.SessionHandler
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.support.runtime.IndexHolder
import java.lang.reflect.Method

/**
 * Each task is built with this controller as its handler, so every scheduled expiry comes back
 * through handle on the same instance.
 */
public open class ChannelController : SessionHandler<ChannelEvent<ChannelState>> {
    /**
     * T is contravariant, so a listener for a supertype of ChannelState can also be passed in.
     */
    interface TimeoutListener<in T> {
        fun onTimeout(channelEvent: T, timestamp: Long)
    }

    /**
     * It is assigned only in initChannels; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: TimeoutListener<ChannelState>
    
    /**
     * Every start/stop pair below works on exactly one of these four tasks and passes the matching
     * ChannelState.
     */
    private lateinit var primaryChannel: ScheduledTask<ChannelEvent<ChannelState>>
    private lateinit var secondaryChannel: ScheduledTask<ChannelEvent<ChannelState>>
    private lateinit var tertiaryChannel: ScheduledTask<ChannelEvent<ChannelState>>
    private lateinit var quaternaryChannel: ScheduledTask<ChannelEvent<ChannelState>>

    @Synchronized
    fun startPrimary() {
        dispatchReflective(arrayOf<Any?>(primaryChannel, ChannelState.PRIMARY), -1117003737, 1117003737, System.currentTimeMillis().toInt())
    }

    /**
     * Arms the primary timer; closeChannel throws ChannelException if it is already armed.
     */
    @Synchronized
    fun stopPrimary() {
        closeChannel(primaryChannel, ChannelState.PRIMARY)
    }

    /**
     * Uses the same cancel path as startPrimary, for the secondary task.
     */
    @Synchronized
    fun startSecondary() {
        dispatchReflective(arrayOf<Any?>(secondaryChannel, ChannelState.SECONDARY), -1117003737, 1117003737, System.currentTimeMillis().toInt())
    }

    @Synchronized
    fun stopSecondary() {
        closeChannel(secondaryChannel, ChannelState.SECONDARY)
    }

    /**
     * Uses the same cancel path as startPrimary, for the tertiary task.
     */
    @Synchronized
    fun startTertiary() {
        dispatchReflective(arrayOf<Any?>(tertiaryChannel, ChannelState.TERTIARY), -1117003737, 1117003737, System.currentTimeMillis().toInt())
    }

    @Synchronized
    fun stopTertiary() {
        closeChannel(tertiaryChannel, ChannelState.TERTIARY)
    }

    /**
     * Uses the same cancel path as startPrimary, for the quaternary task.
     */
    @Synchronized
    fun startQuaternary() {
        dispatchReflective(arrayOf<Any?>(quaternaryChannel, ChannelState.QUATERNARY), -1117003737, 1117003737, System.currentTimeMillis().toInt())
    }

    @Synchronized
    fun stopQuaternary() {
        closeChannel(quaternaryChannel, ChannelState.QUATERNARY)
    }

    /**
     * The listener receives the event's state (its `object`) and its timestamp, not the event
     * itself.
     */
    private fun notifyListener(finishedChannel: ChannelEvent<ChannelState>) {
        listener.onTimeout(finishedChannel.`object`, finishedChannel.timestamp)
    }

    /**
     * This method arms a task only once: it stores the event as the task result, sets scheduled,
     * and then hands the task to its owner with the task's own delay. For example, with
     * delayMillis of 5000 it calls owner.schedule(channel, 5000). The flag is set before
     * scheduling, so a second call throws, and releaseChannel can see the timer as pending.
     */
    private fun closeChannel(channel: ScheduledTask<ChannelEvent<ChannelState>>, channelState: ChannelState) {
        if (!channel.scheduled) {
            val event = ChannelEvent(channelState, channel.delayMillis)
            val message = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), "", message)
            // The trace arguments are the state name, the event's hash code and the delay.
            logger.trace((message[0] as String).intern(), channelState.name, event.hashCode(), channel.delayMillis)
            val delayMillis = channel.delayMillis
            channel.result = event
            channel.scheduled = true
            channel.owner.schedule(channel, delayMillis)
        } else {
            // This branch is reached when the task is already armed; the exception message begins
            // with the state name.
            val message = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", message)
            throw ChannelException(channelState.name + (message[0] as String).intern(), true)
        }
    }

    /**
     * The time parameters are not in field order: secondary, tertiary, primary, then quaternary.
     * Callers must pass them in that order, or two timers swap delays.
     */
    fun initChannels(controller: TaskScheduler, timeoutListener: TimeoutListener<ChannelState>, secondaryChannelTime: Long, tertiaryChannelTime: Long, primaryChannelTime: Long, quaternaryChannelTime: Long) {
        listener = timeoutListener
        secondaryChannel = ScheduledTask<ChannelEvent<ChannelState>>(controller, this, secondaryChannelTime, true)
        tertiaryChannel = ScheduledTask<ChannelEvent<ChannelState>>(controller, this, tertiaryChannelTime, true)
        primaryChannel = ScheduledTask<ChannelEvent<ChannelState>>(controller, this, primaryChannelTime, true)
        quaternaryChannel = ScheduledTask<ChannelEvent<ChannelState>>(controller, this, quaternaryChannelTime, true)
    }

    /**
     * Logs once, then cancels the four timers in the order primary, quaternary, secondary,
     * tertiary. This method is not synchronized, so each start call takes the lock on its own and
     * other calls may run between them.
     */
    fun startAll() {
        val message = arrayOfNulls<Any>(1)
        decodeString(true, intArrayOf(), "", message)
        logger.trace((message[0] as String).intern())
        startPrimary()
        startQuaternary()
        startSecondary()
        startTertiary()
    }

    /**
     * The scheduler calls this when a task expires, and the event is forwarded to the listener.
     */
    override fun handle(finishedChannel: ChannelEvent<ChannelState>) {
        notifyListener(finishedChannel as ChannelEvent<ChannelState>)
    }

    companion object {
        /**
         * The array holds the task at index 0 and its ChannelState at index 1. If the task is
         * armed, the flag is cleared and the task is removed from its owner; an unarmed task is
         * left alone. The method returns null in both cases.
         */
        private fun releaseChannel(obj: Array<Any?>): Any? {
            val channelEventScheduledTask = obj[0] as ScheduledTask<ChannelEvent<ChannelState>>
            val channelState = obj[1] as ChannelState
            if (channelEventScheduledTask.scheduled) {
                val message = arrayOfNulls<Any>(1)
                decodeString(false, intArrayOf(), "", message)
                logger.trace((message[0] as String).intern(), channelState.name)
                channelEventScheduledTask.scheduled = false
                channelEventScheduledTask.owner.remove(channelEventScheduledTask)
            }
            return null
        }

        /**
         * Forwards the array unchanged to releaseChannel. Any other layout than [ScheduledTask,
         * ChannelState] fails with ClassCastException.
         */
        fun dispatchReflective(objArr: Array<Any?>, token: Int, inverseToken: Int, timestamp: Int): Any? {
            return releaseChannel(objArr)
        }

        /**
         * Packs a task and its state into the two-slot array that releaseChannel expects, in the
         * same way the start methods do.
         */
        private fun dispatchRelease(channel: ScheduledTask<ChannelEvent<ChannelState>>, channelState: ChannelState) {
            dispatchReflective(arrayOf<Any?>(channel, channelState), -1117003737, 1117003737, System.currentTimeMillis().toInt())
        }

        // Builds a method name from the byte table into out[0].
        private fun decodeName(valueOffset: Int, indexSeed: Byte, lengthSeed: Short, out: Array<Any?>) {
            // The first byte is 72 minus valueOffset, and each later byte adds the next table
            // entry to the one before it. The output length is 1 - 2 * lengthSeed. For example,
            // valueOffset 2 and lengthSeed 0 give a one-byte array holding 70; lengthSeed -2 gives
            // five bytes.
            var index = indexSeed * 4 + 4
            var value = 72 - valueOffset
            val doubled = lengthSeed * 2
            val table = byteTable
            val bytes = ByteArray(1 - doubled)
            val last = 0 - doubled
            var position = -1
            if (table == null) {
                value += index
                index++
            }
            while (true) {
                position++
                bytes[position] = value.toByte()
                // The loop stops once the last slot is written. An n-byte result therefore reads n
                // - 1 table entries, starting at indexSeed * 4 + 4.
                if (position == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                val step = table!![index]
                index++
                value += step
            }
        }

        // Decodes an obfuscated string from the char table into out[0].
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?, out: Array<Any?>) {
            // The method builds a string in stages. It maps every char of charTable through a
            // reflected one-int method, then takes a slice. It optionally mixes each char with the
            // previous output char, following the mask, and then rotates the slice left. Finally
            // it optionally reverses the slice and subtracts a shift from each char code.
            val maskBytes = mask?.toByteArray(charset(""))
            val holder = IndexHolder()
            // The params layout is [offset, length, shift, rotation], so at least four entries are
            // needed.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            val intType = Int::class.javaPrimitiveType
            // The mapped copy replaces only the local table; charTable itself is never
            // overwritten, so the mapping is repeated on every call.
            if (table != null) {
                val size = table.size
                val decoded = CharArray(size)
                for (index in 0 until size) {
                    val source = table[index]
                    val value = try {
                        // Each reflected Method is looked up once and kept in ReflectionCache
                        // under a fixed key, so later calls skip loadClass and getMethod.
                        var method = ReflectionCache.methodCache.get(-960256294)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(-16775051 - Color.rgb(0, 0, 0),
                                    (43230 - KeyEvent.keyCodeFromString("")).toChar(),
                                    KeyEvent.getDeadChar(0, 0) + 20) as Class<*>
                            val first = (byteTable!![0] - 1).toByte()
                            val second = (first - 3).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(first.toInt(), second, second.toShort(), name)
                            method = type.getMethod(name[0] as String, intType)
                            ReflectionCache.methodCache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, source.code) as Char
                    } catch (th: Throwable) {
                        // Reflection wraps errors thrown by the target in
                        // InvocationTargetException; rethrowing the cause surfaces the original
                        // exception instead.
                        throw th.cause ?: th
                    }
                    decoded[index] = value
                }
                table = decoded
            }
            var chars = CharArray(length)
            // offset + length must lie within the table, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(table, offset, chars, 0, length)
            if (maskBytes != null) {
                val mixed = CharArray(length)
                holder.index = 0
                var previous = '\u0000'
                // A mask byte of 1 chooses the first two-int method, and any other value chooses
                // the second. The mask must be at least length bytes long.
                while (holder.index < length) {
                    val index = holder.index
                    if (maskBytes[index] == 1.toByte()) {
                        val current = chars[index]
                        val value = try {
                            var method = ReflectionCache.methodCache.get(313208980)
                            if (method == null) {
                                method = (ReflectionCache.loadClass(View.combineMeasuredStates(0, 0) + 472,
                                        (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 53) as Class<*>)
                                        .getMethod("", intType, intType)
                                ReflectionCache.methodCache.put(313208980, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (th: Throwable) {
                            throw th.cause ?: th
                        }
                        mixed[index] = value
                    } else {
                        val current = chars[index]
                        val value = try {
                            var method = ReflectionCache.methodCache.get(-1102400338)
                            if (method == null) {
                                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                                val type = ReflectionCache.loadClass(1154 - Color.red(0),
                                        (20923 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                                        19 - (ViewConfiguration.getFadingEdgeLength() shr 16)) as Class<*>
                                val first = 0.toByte()
                                val second = first
                                val name = arrayOfNulls<Any>(1)
                                decodeName(first.toInt(), second, second.toShort(), name)
                                method = type.getMethod(name[0] as String, intType, intType)
                                ReflectionCache.methodCache.put(-1102400338, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (th: Throwable) {
                            throw th.cause ?: th
                        }
                        mixed[index] = value
                    }
                    previous = mixed[holder.index]
                    // Advances the holder's index.
                    try {
                        var method = ReflectionCache.methodCache.get(-1065176232)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(Color.red(0) + 1908,
                                    KeyEvent.keyCodeFromString("").toChar(),
                                    TextUtils.indexOf("", "", 0) + 20) as Class<*>
                            val first = 2.toByte()
                            val second = (first - 2).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(first.toInt(), second, second.toShort(), name)
                            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache.put(-1065176232, method)
                        }
                        (method as Method).invoke(null, holder, holder)
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                }
                chars = mixed
            }
            // This is a left rotation by rotation places. With length 5 and rotation 2, split is
            // 3: copy[0..2) moves to the end, and copy[2..5) moves to the front. rotation must not
            // exceed length, or split becomes negative.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversing happens after rotation, so the two steps are not interchangeable.
            if (reverse) {
                val reversed = CharArray(length)
                holder.index = 0
                while (holder.index < length) {
                    val index = holder.index
                    reversed[index] = chars[length - index - 1]
                    holder.index = index + 1
                }
                chars = reversed
            }
            // Each char code drops by params[2]; for example, code 100 with shift 3 becomes 97.
            // The step is skipped when shift is zero or negative.
            if (shift > 0) {
                holder.index = 0
                while (holder.index < length) {
                    val index = holder.index
                    chars[index] = (chars[index].code - params[2]).toChar()
                    holder.index = index + 1
                }
            }
            out[0] = String(chars)
        }

        /**
         * Called first in the companion init, so the table is set before any decodeName call can
         * run.
         */
        private fun initByteTable() {
            byteTable = byteArrayOf()
            byteTableOffset = 217
        }

        private fun initCharTable() {
            charTable = charArrayOf()
        }

        /**
         * decodeName reads it directly, and decodeString reads element 0 when building its first
         * reflected method.
         */
        private var byteTable: ByteArray? = null
        private var byteTableOffset: Int = 0

        /**
         * decodeString reads this table but never writes to it; only initCharTable assigns it.
         */
        private var charTable: CharArray? = null

        /**
         * A single logger is shared by every ChannelController instance and by the companion's own
         * helpers.
         */
        private val logger: Log4KeysLogger

        /**
         * The tables are filled first, and then the logger comes from a cached static method that
         * is invoked with ChannelController's class. A failure here is rethrown unwrapped, which
         * aborts class initialization with ExceptionInInitializerError.
         */
        init {
            initByteTable()
            initCharTable()
            logger = try {
                var method = ReflectionCache.methodCache.get(-697036319)
                if (method == null) {
                    val classId = Color.blue(0) + 752
                    val length = PointF.length(0.0f, 0.0f)
                    val complexToFloat = TypedValue.complexToFloat(0)
                    method = (ReflectionCache.loadClass(classId,
                            (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar(),
                            (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 43) as Class<*>)
                            .getMethod("", Class::class.java)
                    ReflectionCache.methodCache.put(-697036319, method)
                }
                (method as Method).invoke(null, ChannelController::class.java) as Log4KeysLogger
            } catch (th: Throwable) {
                throw th.cause ?: th
            }
        }
    }
}
