/*
 * Wraps an Android Handler as a TaskScheduler, with a paused flag that stops all further posting
 * and removal once set. Each scheduling call checks the flag first, then hands the runnable to the
 * handler; exceptions from the handler are caught, logged as warnings and turned into a false
 * result instead of being thrown. Warning texts are not literals: they are produced at run time by
 * the companion's decodeString, which runs a char table through reflectively resolved methods. The
 * logger is likewise resolved reflectively in the companion's static initializer, and all
 * instances share the companion's counters and caches.
 */
package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.IndexHolder
import java.lang.reflect.Method

/*
 * This file provides common functionality when scheduling tasks on a Looper thread or similar.
 * Sub classes need to provide access to the Handler used.
 */
abstract class HandlerScheduler : TaskScheduler {

    /**
     * Must be assigned by the subclass before use; post, postDelayed and remove read it inside
     * their try blocks, so an unassigned handler is logged and reported as false rather than
     * thrown.
     */
    protected lateinit var handler: Handler
    /**
     * Only this class can write this private flag, and it only ever sets it to true, so once
     * paused, post, postDelayed, remove and postAtFront keep returning false.
     */
    private var paused = false

    /**
     * Returns false without touching the handler while paused, and false when the handler throws;
     * otherwise true. The boolean from handler.post is not used, so a refused post still reports
     * true.
     */
    override fun post(runnable: Runnable): Boolean {
        val step = flowIndex + 69
        flowCount = step % 128
        try {
            if (paused) {
                val message = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
                return false
            }
            handler.post(runnable)
        } catch (e: Exception) {
            // The second decodeString argument is false here but true in the paused branch, so the
            // two warnings come from differently processed text.
            val message = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            return false
        }
        flowIndex = (flowCount + 65) % 128
        return true
    }

    /**
     * Same paused and exception handling as post, but the success value comes from the parity of
     * the shared counter rather than from handler.postDelayed.
     */
    override fun postDelayed(runnable: Runnable, delay: Long): Boolean {
        var step = (flowIndex + 71) % 128
        flowCount = step
        return try {
            if (paused) {
                val message = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
                return false
            }
            step += 101
            flowIndex = step % 128
            handler.postDelayed(runnable, delay)
            step % 2 != 0
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    /**
     * Pauses the scheduler and posts the optional callback.
     *
     * @return true if previous state was not paused.
     */
    fun pauseAndPost(callback: Runnable?): Boolean {
        // Stays false when already paused or when the clearing steps throw, so only the first
        // successful pause reports true.
        var result = false
        try {
            if (!paused) {
                val step = flowIndex + 39
                flowCount = step % 128
                // Set before clearing the queue so that any concurrent post sees the paused state
                // and is refused rather than queued after the clear.
                this.paused = true

                // A null token removes every pending callback and message of this handler, not
                // only those posted through this class.
                handler.removeCallbacksAndMessages(null)
                if (callback != null) {
                    val next = flowCount + 81
                    flowIndex = next % 128
                    // Posted straight to the handler instead of through post(), which would refuse
                    // it because paused is already true; the callback therefore becomes the only
                    // queued item.
                    handler.post(callback)
                    if (next % 2 == 0) {
                        throw NullPointerException()
                    }
                }
                // Subclass hook that runs after the queue is cleared, while still inside the try,
                // so an exception from an override is logged and makes this method return false.
                resetState()
                result = true
            }
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
        }
        flowIndex = (flowCount + 85) % 128
        return result
    }

    /**
     * While paused nothing is removed and false is returned, because pauseAndPost already emptied
     * the queue.
     */
    override fun remove(task: Runnable): Boolean {
        var step = (flowCount + 85) % 128
        flowIndex = step
        return try {
            if (paused) {
                return false
            }
            step += 33
            flowCount = step % 128
            handler.removeCallbacks(task)
            step % 2 == 0
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), "", message)
            logger.warn((message[0] as String).intern(), e)
            false
        }
    }

    /**
     * Uses the non-short-circuit and, so postAtFront runs even when remove reports false, and the
     * result is true only if both steps succeed.
     */
    override fun moveToFront(event: Runnable): Boolean {
        flowCount = (flowIndex + 125) % 128
        val remove = remove(event) and postAtFront(event)
        val step = flowIndex + 119
        flowCount = step % 128
        if (step % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return remove
    }

    /**
     * Same effect as pauseAndPost with no callback: empties the queue and pauses, returning true
     * only on the first call.
     */
    fun clearPending(): Boolean {
        flowCount = (flowIndex + 21) % 128
        val pauseAndPost = pauseAndPost(null)
        val step = flowIndex + 109
        flowCount = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        return pauseAndPost
    }

    /**
     * Default does nothing but advance the shared counter; subclasses override it to drop their
     * own state when the scheduler pauses.
     */
    protected open fun resetState() {
        flowCount = (flowIndex + 41) % 128
    }

    /**
     * Removes any queued instance of the task before posting it again, so it runs once after the
     * new delay instead of twice; both calls always run because and does not short-circuit.
     */
    override fun replaceDelayed(task: Runnable, delay: Long): Boolean {
        val step = flowIndex + 27
        flowCount = step % 128
        if (step % 2 != 0) {
            remove(task)
            postDelayed(task, delay)
            throw NullPointerException()
        }
        val remove = remove(task) and postDelayed(task, delay)
        return remove
    }

    /**
     * Runs the event directly when called on the looper thread, otherwise posts it at the front of the queue.
     * Does not throw; the caller needs to handle the return value.
     */
    fun postAtFront(event: Runnable): Boolean {
        val step = flowIndex + 87
        flowCount = step % 128
        val fallback = step % 2 != 0
        var result = true
        // The paused branch only logs; the event is neither run nor posted, and the result falls
        // back to the counter parity.
        if (paused) {
            try {
                val message = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern())
            } catch (e: Exception) {
                val message = arrayOfNulls<Any>(1)
                decodeString(false, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern(), e)
            }
            result = fallback
        } else {
            try {
                // On the handler's own thread the event runs synchronously, ahead of everything
                // already queued; elsewhere it is placed at the front of the queue.
                if (isOnLooperThread) {
                    event.run()
                } else {
                    handler.postAtFrontOfQueue(event)
                    flowIndex = (flowCount + 53) % 128
                }
            } catch (e: Exception) {
                // Catches exceptions from the handler and also from event.run() in the inline
                // case, so a failing event is logged instead of propagating to the caller.
                val message = arrayOfNulls<Any>(1)
                decodeString(false, intArrayOf(), "", message)
                logger.warn((message[0] as String).intern(), e)
                result = fallback
            }
        }
        val next = flowIndex + 71
        flowCount = next % 128
        if (next % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return result
    }

    /**
     * Reads the private flag for callers; it never changes it.
     */
    val isPaused: Boolean
        get() {
            val count = flowCount
            val step = count + 45
            flowIndex = step % 128
            val result = paused
            if (step % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            val next = count + 87
            flowIndex = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return result
        }

    /**
     * Compares the calling thread with the thread of the handler's looper; reading handler here
     * throws if the subclass has not assigned it yet.
     */
    val isOnLooperThread: Boolean
        get() {
            val step = flowIndex + 71
            flowCount = step % 128
            if (step % 2 != 0) {
                val currentThread: Thread = Thread.currentThread()
                currentThread.equals(handler.looper.thread)
                throw NullPointerException()
            }
            val currentThread2: Thread = Thread.currentThread()
            val equals = currentThread2.equals(handler.looper.thread)
            flowCount = (flowIndex + 29) % 128
            return equals
        }

    /**
     * Everything here is static, so all HandlerScheduler instances share the logger, the char
     * table and the counters.
     */
    companion object {

        private var keyBytes: ByteArray? = null
        private var intKey = 0
        private var charTable: CharArray? = null
        private var decodeStep = 0
        private var decodeState = 0
        /**
         * The two counters are rewritten modulo 128 by almost every method, so their values depend
         * on the order of calls across all instances.
         */
        private var flowCount = 0
        private var flowIndex = 0

        private val logger: Log4KeysLogger

        /**
         * Runs once on class load; the key bytes and char table are set before the logger lookup
         * so that decodeString and buildName can be used afterwards.
         */
        init {
            initKeyBytes()
            decodeStep = 0
            decodeState = 1
            flowCount = 0
            flowIndex = 1
            initCharTable()
            // The logger is obtained through a reflectively resolved factory method.
            logger = try {
                // The resolved factory Method is cached under a fixed key in
                // ReflectionCache.methodCache, so later class loads in the same process skip the
                // lookup.
                var method = ReflectionCache.methodCache[-697036319]
                if (method == null) {
                    method = (ReflectionCache.loadClass(
                        752 - (ViewConfiguration.getTapTimeout() shr 16),
                        (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                        View.combineMeasuredStates(0, 0) + 43
                    ) as Class<*>).getMethod("", Class::class.java)
                    ReflectionCache.methodCache[-697036319] = method
                }
                (method as Method).invoke(null, LooperExecutor::class.java) as Log4KeysLogger
            } catch (t: Throwable) {
                // Reflective invoke wraps failures in InvocationTargetException; rethrowing the
                // cause exposes the real error, which then fails static initialization of this
                // class.
                throw t.cause ?: t
            }
            val step = flowCount + 93
            flowIndex = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
        }

        private fun initKeyBytes() {
            keyBytes = byteArrayOf()
            intKey = 72
        }

        private fun initCharTable() {
            charTable = charArrayOf()
        }

        /**
         * Writes its result into decodedString[0] instead of returning it. Reads arr at indices 0
         * to 3 as start index, length, subtraction offset and rotation amount, and uses the bytes
         * of humanReadableString as per-position flags.
         */
        private fun decodeString(reverse: Boolean, arr: IntArray, humanReadableString: String?, decodedString: Array<Any?>) {
            val step = decodeState + 31
            decodeStep = step % 128
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            var flagBytes: ByteArray? = null
            if (humanReadableString != null) {
                flagBytes = humanReadableString.toByteArray(charset(""))
                decodeState = (decodeStep + 29) % 128
            }

            val holder = IndexHolder()
            val index = arr[0]
            val len = arr[1]
            val lenDecoded = arr[2]
            val shift = arr[3]
            val intType = Int::class.javaPrimitiveType

            // 1. Map every character of the table through a reflectively resolved method
            var table = charTable
            // When a table is present, each char is replaced by the result of a reflectively found
            // one-argument method, with the Method cached after the first lookup.
            if (table != null) {
                decodeStep = (decodeState + 119) % 128
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    val ch = table[i]
                    mapped[i] = try {
                        var method = ReflectionCache.methodCache[-960256294]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                TextUtils.indexOf("", "", 0, 0) + 2165,
                                (43229 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                20 - Gravity.getAbsoluteGravity(0, 0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            buildName(0, 0, 0, name)
                            method = owner.getMethod(name[0] as String, intType)
                            ReflectionCache.methodCache[-960256294] = method
                        }
                        (method as Method).invoke(null, ch.code) as Char
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                }
                table = mapped
            }

            // 2. Slice the section
            var charArray = CharArray(len)
            // Copies len chars starting at index out of the mapped table; every later step works
            // only on this slice.
            System.arraycopy(table, index, charArray, 0, len)

            // 3. Transform each character depending on its flag and the previous result
            if (flagBytes != null) {
                val transformed = CharArray(len)
                holder.index = 0
                var previous = '\u0000'
                while (true) {
                    val position = holder.index
                    if (position >= len) {
                        charArray = transformed
                        break
                    }
                    // A flag byte of 1 selects one two-argument method and any other value
                    // another; both receive the current char and the previous output char, so each
                    // result depends on everything before it.
                    if (flagBytes[position].toInt() == 1) {
                        val current = charArray[position]
                        transformed[position] = try {
                            var method = ReflectionCache.methodCache[313208980]
                            if (method == null) {
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                val sign = if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1
                                method = (ReflectionCache.loadClass(
                                    472 - TextUtils.getCapsMode("", 0, 0),
                                    (1 - sign).toChar(),
                                    52 - TextUtils.lastIndexOf("", '0', 0)
                                ) as Class<*>).getMethod("", intType, intType)
                                ReflectionCache.methodCache[313208980] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        decodeState = (decodeStep + 5) % 128
                    } else {
                        val current = charArray[position]
                        transformed[position] = try {
                            var method = ReflectionCache.methodCache[-1102400338]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    1154 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                    ((ViewConfiguration.getWindowTouchSlop() shr 8) + 20922).toChar(),
                                    19 - View.MeasureSpec.getMode(0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                buildName(0, 0, 3, name)
                                method = owner.getMethod(name[0] as String, intType, intType)
                                ReflectionCache.methodCache[-1102400338] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                    }
                    // Read back from the output array because it feeds the next position's
                    // transformation.
                    previous = transformed[holder.index]
                    // Advances the holder's index
                    try {
                        // The loop counter lives in an IndexHolder and is advanced by a reflected
                        // method called with the holder as both arguments, not by a plain
                        // increment.
                        var method = ReflectionCache.methodCache[-1065176232]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollBarSize() shr 8) + 1908,
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                (ViewConfiguration.getWindowTouchSlop() shr 8) + 20
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            buildName(0, 0, 1, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            ReflectionCache.methodCache[-1065176232] = method
                        }
                        (method as Method).invoke(null, holder, holder)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                }
            }

            // 4. Rotate section
            if (shift > 0) {
                val arrayCopy = CharArray(len)
                System.arraycopy(charArray, 0, arrayCopy, 0, len)
                // Rotates left by shift: with len 5, shift 2 and slice "abcde", split is 3, the
                // first two chars move to positions 3 and 4, the last three to positions 0 to 2,
                // giving "cdeab".
                val split = len - shift
                System.arraycopy(arrayCopy, 0, charArray, split, shift)
                System.arraycopy(arrayCopy, shift, charArray, 0, split)
            }

            // 5. Reverse section
            if (reverse) {
                val reverseStep = decodeState + 41
                decodeStep = reverseStep % 128
                // Builds a reversed copy, so "cdeab" becomes "baedc".
                val reverseArray = CharArray(len)
                holder.index = 0
                while (true) {
                    val position = holder.index
                    if (position >= len) {
                        break
                    }
                    reverseArray[position] = charArray[len - position - 1]
                    holder.index = position + 1
                }
                charArray = reverseArray
            }

            // 6. Subtract the offset from every character
            if (lenDecoded > 0) {
                holder.index = 0
                while (true) {
                    val position = holder.index
                    if (position >= len) {
                        break
                    }
                    // Lowers every char by arr[2]; for example a char with code 100 and an offset
                    // of 3 becomes code 97.
                    charArray[position] = charArray[position] - arr[2]
                    holder.index = position + 1
                }
            }

            // 7. Return result as a String
            decodedString[0] = String(charArray)
        }

        /**
         * Produces count*4+1 bytes: the first is base plus 69, and each later one adds the next
         * key byte to the running value, starting at index 3 minus offset*4.
         */
        private fun buildName(count: Int, offset: Short, base: Byte, out: Array<Any?>) {
            var position = 3 - offset * 4
            val scaled = count * 4
            val source = keyBytes
            var value = base + 69
            // With count 0 the array has one byte and last is 0, so the loop writes base plus 69
            // once and returns before any key byte is read.
            val result = ByteArray(1 - scaled)
            val last = 0 - scaled
            var i: Int
            if (source == null) {
                value = position + value
                i = 0
            } else {
                i = 0
            }
            while (true) {
                result[i] = value.toByte()
                position++
                if (i == last) {
                    // Each byte becomes one char with a zero high byte
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                // The key byte is read only after the return check, so the final written byte
                // never consumes a key byte beyond the last needed position.
                i++
                value += source!![position]
            }
        }
    }
}
