/*
 * Wraps a Seos Session and the SecureElementConnection it runs over. It forwards command
 * execution, reselection and selection results to the wrapped session only while both a local open
 * flag and the session report open. close clears that flag and then closes the session before the
 * connection. ensureOpen guards each forwarding call: when the wrapper is closed, it logs a
 * warning built by decodeString and throws ApiException with API_SESSION_CLOSED. The companion
 * object resolves the logger once through ReflectionCache and holds the counters and tables that
 * the string decoder shares across every instance.
 */
package com.assaabloy.mobilekeys.api.internal.reader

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
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.SessionBase
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.CommandResult
import com.assaabloy.seos.access.domain.SelectionResult
import com.decoder.runtime.IndexHolder

import java.lang.reflect.Method

internal open class SecureElementSession(
    private val connection: SecureElementConnection,
    private val session: Session
) : SessionBase, Session {
    /**
     * Only close clears this flag, and nothing sets it again. A closed wrapper therefore stays
     * closed even if the wrapped session could still report open.
     */
    private var open = true

    /**
     * Companion fields are static, so every instance reads and updates the same counters, tables
     * and logger.
     */
    companion object {
        /**
         * decodeName walks these bytes, and decodeString reads index 1 of them as the seed for
         * each reflective method-name lookup.
         */
        private var nameBytes: ByteArray? = null
        private var nameMarker = 0
        /**
         * decodeString maps every char of this table through a reflective helper and then slices
         * the result by offset and length.
         */
        private var encodedChars: CharArray? = null

        // State counters whose parity guards the branch checks below
        private var decodeCounter = 0
        private var decodeToggle = 0
        private var callCounter = 0
        private var callToggle = 0

        /**
         * Assigned exactly once in init from a reflectively resolved static method that takes this
         * class. ensureOpen uses it to log a warning before throwing.
         */
        private val logger: Log4KeysLogger

        /**
         * The name bytes, counters and char table are reset before the logger lookup, so the
         * counters start at the known values 0 and 1 before the checks that follow read them.
         */
        init {
            val loggerMethodKey: Int = -697036319
            initNameBytes()
            decodeCounter = 0
            decodeToggle = 1
            callCounter = 0
            callToggle = 1
            initEncodedChars()
            val loaded: Log4KeysLogger
            try {
                val args = arrayOf<Any?>(SecureElementSession::class.java)
                val cache = ReflectionCache.cache
                // The Method is cached under a fixed int key. Class loading and lookup happen only
                // on the first miss, and later calls reuse the cached Method.
                var method = cache[loggerMethodKey]
                if (method == null) {
                    val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                    val uptimeMillis = SystemClock.uptimeMillis()
                    method = (ReflectionCache.loadClass(
                        (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1) + 751,
                        ((if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) - 1).toChar(),
                        43 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[loggerMethodKey] = method
                }
                // The target is static, so invoke is called with a null receiver. The only
                // argument is this class object, and the result is cast to Log4KeysLogger.
                loaded = (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // Method.invoke wraps a failure of the target in InvocationTargetException.
                // Rethrowing the cause surfaces the original error, and the throwable itself is
                // rethrown when it has no cause. Every reflective call below uses the same
                // pattern.
                throw e.cause ?: e
            }
            logger = loaded
            val i = callCounter + 33
            callToggle = i % 128
            if (i % 2 == 0) {
                throw NullPointerException()
            }
        }

        internal fun initEncodedChars() {
            encodedChars = charArrayOf()
        }

        /**
         * Runs in init before anything reads nameBytes, and resets both the byte table and its
         * marker.
         */
        internal fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameMarker = 153
        }

        // Decodes an encoded string into out[0] using reflectively loaded character transforms
        private fun decodeString(reverse: Boolean, params: IntArray, input: String?, out: Array<Any?>) {
            // There is one fixed cache key per reflective helper, so each helper Method is
            // resolved once and then shared by every later decode.
            val advanceMethodKey: Int = -1065176232
            val plainMethodKey: Int = -1102400338
            val charMethodKey: Int = -960256294
            val flaggedMethodKey: Int = 313208980
            var toggle = decodeToggle
            decodeCounter = (toggle + 55) % 128
            var bytes: ByteArray? = null
            // A null input skips the per-position transform entirely. Only the slice, rotation,
            // reversal and subtraction steps then apply.
            if (input != null) {
                toggle += 61
                decodeCounter = toggle % 128
                // ISO_8859_1 maps each char to exactly one byte, so bytes[i] lines up with output
                // position i.
                bytes = input.toByteArray(Charsets.ISO_8859_1)
            }
            val indexHolder = IndexHolder()
            // params is read as offset, length, subtract amount and rotation, in that order, so it
            // needs at least four entries.
            val offset = params[0]
            val length = params[1]
            val subtract = params[2]
            val rotation = params[3]
            var chars = encodedChars
            val intType = Int::class.javaPrimitiveType
            // Builds a new mapped array, so encodedChars itself is never altered. A null table
            // skips the mapping.
            if (chars != null) {
                val count = chars.size
                val mapped = CharArray(count)
                var index = 0
                while (index < count) {
                    val current = chars[index]
                    val charValue: Char
                    try {
                        val args = arrayOf<Any?>(current.code)
                        val cache = ReflectionCache.cache
                        var method = cache[charMethodKey]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                TextUtils.getCapsMode("", 0, 0) + 2165,
                                ((ViewConfiguration.getEdgeSlop() shr 16) + 43230).toChar(),
                                (KeyEvent.getMaxKeyCode() shr 16) + 20
                            ) as Class<*>
                            // The helper's method name is rebuilt by decodeName from nameBytes[1].
                            // The three lookups differ only in the second argument, which is
                            // seed+3 here, seed for the plain helper and seed+2 for the index
                            // helper.
                            val seed = nameBytes!![1]
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(seed.toInt(), (seed + 3).toByte().toInt(), seed, nameOut)
                            method = type.getMethod(nameOut[0] as String, intType)
                            cache[charMethodKey] = method
                        }
                        charValue = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[index] = charValue
                    index++
                    decodeCounter = (decodeToggle + 117) % 128
                }
                chars = mapped
            }
            // Copies length chars starting at offset. System.arraycopy throws if offset+length
            // runs past the table, so offset 3 with length 4 needs at least 7 chars.
            var result = CharArray(length)
            System.arraycopy(chars, offset, result, 0, length)
            // Each position is transformed from its sliced char and the previously decoded char,
            // so output i depends on output i-1. The first position is paired with the zero char.
            if (bytes != null) {
                val decoded = CharArray(length)
                indexHolder.index = 0
                var prevChar = '\u0000'
                while (true) {
                    val position = indexHolder.index
                    if (position >= length) {
                        result = decoded
                        break
                    }
                    // A flag byte of exactly 1 selects the two-int helper cached under
                    // flaggedMethodKey. Any other byte value selects the one cached under
                    // plainMethodKey.
                    if (bytes[position].toInt() == 1) {
                        val check = decodeToggle + 41
                        decodeCounter = check % 128
                        if (check % 2 != 0) {
                            val current = result[position]
                            val charValue: Char
                            try {
                                val args = arrayOf<Any?>(current.code, prevChar.code)
                                val cache = ReflectionCache.cache
                                var method = cache[flaggedMethodKey]
                                if (method == null) {
                                    val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                    method = (ReflectionCache.loadClass(
                                        (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 472,
                                        View.resolveSizeAndState(0, 0, 0).toChar(),
                                        53 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                                    ) as Class<*>).getMethod("", intType, intType)
                                    cache[flaggedMethodKey] = method
                                }
                                charValue = (method as Method).invoke(null, *args) as Char
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            decoded[position] = charValue
                            throw NullPointerException()
                        }
                        // Both helpers take the current char code and the previous decoded char
                        // code, and they return the replacement char.
                        val current = result[position]
                        val charValue: Char
                        try {
                            val args = arrayOf<Any?>(current.code, prevChar.code)
                            val cache = ReflectionCache.cache
                            var method = cache[flaggedMethodKey]
                            if (method == null) {
                                method = (ReflectionCache.loadClass(
                                    TextUtils.getOffsetBefore("", 0) + 472,
                                    (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                    53 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                                ) as Class<*>).getMethod("", intType, intType)
                                cache[flaggedMethodKey] = method
                            }
                            charValue = (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = charValue
                    } else {
                        val current = result[position]
                        val charValue: Char
                        try {
                            val args = arrayOf<Any?>(current.code, prevChar.code)
                            val cache = ReflectionCache.cache
                            var method = cache[plainMethodKey]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    1154 - View.MeasureSpec.getSize(0),
                                    (20922 - KeyEvent.keyCodeFromString("")).toChar(),
                                    View.MeasureSpec.getSize(0) + 19
                                ) as Class<*>
                                val seed = nameBytes!![1]
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(seed.toInt(), seed.toInt(), seed, nameOut)
                                method = type.getMethod(nameOut[0] as String, intType, intType)
                                cache[plainMethodKey] = method
                            }
                            charValue = (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = charValue
                    }
                    // prevChar is read before the index moves. Only the reflective helper that
                    // receives the holder advances the index, so the loop ends only once that
                    // helper brings the index to length.
                    prevChar = decoded[indexHolder.index]
                    try {
                        val args = arrayOf<Any?>(indexHolder, indexHolder)
                        val cache = ReflectionCache.cache
                        var method = cache[advanceMethodKey]
                        if (method == null) {
                            val classId = 1908 - TextUtils.indexOf("", "")
                            val classKey = View.resolveSizeAndState(0, 0, 0).toChar()
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val type = ReflectionCache.loadClass(
                                classId,
                                classKey,
                                (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 20
                            ) as Class<*>
                            val seed = nameBytes!![1]
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(seed.toInt(), (seed + 2).toByte().toInt(), seed, nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache[advanceMethodKey] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Rotates left by rotation places: for length 5 and rotation 2, ABCDE gives CDEAB. A
            // rotation larger than length makes split negative and the copy throws.
            if (rotation > 0) {
                decodeCounter = (decodeToggle + 121) % 128
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, result, split, rotation)
                System.arraycopy(copy, rotation, result, 0, split)
            }
            // Reversal runs after rotation, so CDEAB becomes BAEDC.
            if (reverse) {
                val reversed = CharArray(length)
                indexHolder.index = 0
                while (true) {
                    var position = indexHolder.index
                    if (position >= length) {
                        break
                    }
                    decodeToggle = (decodeCounter + 125) % 128
                    reversed[position] = result[length - position - 1]
                    position++
                    indexHolder.index = position
                }
                result = reversed
            }
            // Subtracts params[2] from every char code as the last step, after rotation and
            // reversal. For example, 'd' minus 3 gives 'a'.
            if (subtract > 0) {
                indexHolder.index = 0
                while (true) {
                    var position = indexHolder.index
                    if (position >= length) {
                        break
                    }
                    decodeToggle = (decodeCounter + 97) % 128
                    result[position] = result[position] - params[2]
                    position++
                    indexHolder.index = position
                }
            }
            // The text is returned through out[0], which matches how decodeName reports its
            // result.
            out[0] = String(result)
        }

        // Builds a method name from nameBytes into out[0]
        private fun decodeName(first: Int, second: Int, lengthSeed: Byte, out: Array<Any?>) {
            // The output length is 1 - 2*lengthSeed, so a seed of -3 gives 7 bytes. A positive
            // seed gives a negative size, and allocation throws.
            val length = 1 - lengthSeed * 2
            // position is incremented before each read, so reading starts at nameBytes[4 -
            // 3*first]. The first output byte is 72 - second.
            var position = 3 - first * 3
            var value = 72 - second
            val source = nameBytes
            val decoded = ByteArray(length)
            var index: Int
            if (source == null) {
                index = 0
                value = length + value
            } else {
                index = 0
            }
            // Each later byte is the running sum of the previous value and the next source byte,
            // truncated on store. A start of 75 followed by source bytes 2 and -1 gives 75, 77,
            // 76.
            while (true) {
                decoded[index] = value.toByte()
                index++
                position++
                if (index == length) {
                    // ISO_8859_1 turns each byte into one char, so the name has exactly length
                    // chars.
                    out[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                value += source!![position]
            }
        }
    }

    override fun close() {
        val i = callCounter + 45
        callToggle = i % 128
        if (i % 2 == 0) {
            val sessionOpen = isSessionOpen()
            @Suppress("DIVISION_BY_ZERO")
            val trap = 51 / 0
            if (sessionOpen) {
                open = false
                session.close()
                connection.close()
            }
        } else if (isSessionOpen()) {
            open = false
            session.close()
            connection.close()
        }
        val i1 = callToggle + 53
        callCounter = i1 % 128
        if (i1 % 2 != 0) {
            throw NullPointerException()
        }
    }

    override fun <T> execute(command: Command<T>): CommandResult<T> {
        callCounter = (callToggle + 49) % 128
        // The open check comes first, so a closed wrapper throws ApiException before the command
        // reaches the session. Errors from session.execute propagate unchanged.
        ensureOpen()
        val result = session.execute(command)
        val i = callCounter + 9
        callToggle = i % 128
        if (i % 2 == 0) {
            throw NullPointerException()
        }
        return result
    }

    override fun isOpen(): Boolean {
        val i = callCounter + 119
        callToggle = i % 128
        val sessionOpen: Boolean
        if (i % 2 == 0) {
            sessionOpen = isSessionOpen()
            @Suppress("DIVISION_BY_ZERO")
            val trap = 44 / 0
        } else {
            // Gives the same answer as isSessionOpen: both the local flag and the wrapped session
            // must report open.
            sessionOpen = isSessionOpen()
        }
        callCounter = (callToggle + 47) % 128
        return sessionOpen
    }

    override fun isSessionOpen(): Boolean {
        // The local flag is checked first, so the wrapped session is not queried after close. A
        // session that closed by itself makes this false even while open is still true.
        if (open) {
            callCounter = (callToggle + 101) % 128
            if (session.isOpen()) {
                val i = callCounter + 81
                callToggle = i % 128
                if (i % 2 == 0) {
                    throw NullPointerException()
                }
                return true
            }
        }
        val i = callToggle + 7
        callCounter = i % 128
        if (i % 2 != 0) {
            throw NullPointerException()
        }
        return false
    }

    override fun reSelect(parameters: SessionParameters) {
        callCounter = (callToggle + 105) % 128
        // The parameters go to the wrapped session as given, and only after the open check passes.
        ensureOpen()
        session.reSelect(parameters)
        val i = callToggle + 77
        callCounter = i % 128
        if (i % 2 != 0) {
            throw NullPointerException()
        }
    }

    override fun selectionResult(): SelectionResult {
        val i = callToggle + 123
        callCounter = i % 128
        if (i % 2 != 0) {
            ensureOpen()
            session.selectionResult()
            throw NullPointerException()
        }
        // Returns the wrapped session's selection result once the open check passes. Nothing is
        // cached, so each call asks the session again.
        ensureOpen()
        val result = session.selectionResult()
        val i1 = callToggle + 71
        callCounter = i1 % 128
        if (i1 % 2 != 0) {
            @Suppress("DIVISION_BY_ZERO")
            val trap = 3 / 0
        }
        return result
    }

    private fun ensureOpen() {
        callToggle = (callCounter + 15) % 128
        // This guard serves execute, reSelect and selectionResult alike. It returns quietly while
        // open and otherwise warns and throws.
        if (isSessionOpen()) {
            callCounter = (callToggle + 47) % 128
            return
        }
        val out = arrayOfNulls<Any>(1)
        // The warning text is decoded without reversal into out[0], then interned before logging.
        decodeString(false, intArrayOf(), "", out)
        logger.warn((out[0] as String).intern())
        // Callers get API_SESSION_CLOSED whether close was called or the session closed by itself,
        // and the warning is already logged by then.
        throw ApiException(InternalErrorCode.API_SESSION_CLOSED)
    }
}
