/*
 * Moves string preferences from a legacy SharedPreferences file into a store built by
 * SharedPreferenceFactory, and reports the result as an ActionHandler migration state. getState
 * delegates to migrate, which opens the legacy store and asks isMigrationNeeded whether any
 * watched key holds a string. It then sends three keys through copyPreference, dispatch and
 * moveValue, which stage a put on the destination editor and a remove on the legacy editor. All
 * file names and keys are built at run time by decrypt or decryptString, whose per-character steps
 * call static methods looked up by reflection and kept in ReflectionCache.methodCache. The
 * companion's counters and cipher fields are shared by every instance and changed by nearly every
 * method.
 */
package com.assaabloy.mobilekeys.api.internal.session

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler
import com.assaabloy.mobilekeys.api.internal.security.SharedPreferenceFactory
import com.decoder.state.DecodeState
import com.decoder.state.IndexHolder
import java.io.IOException
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import kotlin.math.sign

/**
 * Works as an ActionHandler step: context opens both preference stores, and reporter receives
 * failure events.
 */
class SharedPrefsMigrator(
        private val context: Context,
        private val reporter: StatisticsRecorder
) : ActionHandler {
    /**
     * The returned state comes from migrate; the rest of the body only updates the shared flow
     * counters.
     */
    override fun getState(): ActionHandler.MigrationState {
        val check = flowCounter + 117
        flowGuard = check % 128
        if (check % 2 == 0) {
            migrate()
            throw NullPointerException()
        }
        val state = migrate()
        flowCounter = (flowGuard + 41) % 128
        return state
    }

    /**
     * Returns MIGRATED only when isMigrationNeeded is true and all three copies and both commits
     * finish without an exception; every other path ends at NOT_MIGRATED.
     */
    @SuppressLint("ApplySharedPref")
    private fun migrate(): ActionHandler.MigrationState {
        // The legacy store is opened on every call, even when nothing needs moving, because the
        // check reads from it.
        val legacyPrefs = openLegacyPreferences(context)

        if (isMigrationNeeded(legacyPrefs)) {
            flowCounter = (flowGuard + 45) % 128
            try {
                // The destination is built only once migration is known to be needed, so a failure
                // inside SharedPreferenceFactory is handled by the catch below.
                val dest = openPreferences(context)
                val editor = dest.edit()
                val legacyEditor = legacyPrefs.edit()

                // Each copy only stages changes on the two editors; nothing is written until the
                // commits, so a throw partway through leaves both files as they were.
                copyPreference(decrypt("", "", MotionEvent.axisFromString("") + 1,
                        (19016 - TextUtils.indexOf("", "", 0, 0)).toChar(), "").intern(),
                        legacyPrefs, legacyEditor, editor)
                copyPreference(decryptString(true, intArrayOf(), "").intern(), legacyPrefs, legacyEditor, editor)
                copyPreference(decrypt("", "", ViewConfiguration.getPressedStateDuration() shr 16,
                        (ViewConfiguration.getPressedStateDuration() shr 16).toChar(), "").intern(),
                        legacyPrefs, legacyEditor, editor)

                // The destination is committed before the legacy store, so if the process stops
                // between the two commits the values exist in both files rather than in neither.
                // The boolean results of commit are not checked.
                editor.commit()
                legacyEditor.commit()

                flowGuard = (flowCounter + 45) % 128
                return ActionHandler.MigrationState.MIGRATED
            } catch (e: Exception) {
                // Only GeneralSecurityException and IOException are logged and reported. Any other
                // Exception, such as a ClassCastException from getString, is caught without a
                // record, and every caught case still returns NOT_MIGRATED.
                when (e) {
                    is GeneralSecurityException, is IOException -> {
                        logger.error(decrypt("", "", (ViewConfiguration.getTouchSlop() shr 8) - 2112454257,
                                ((KeyEvent.getMaxKeyCode() shr 16) + 27486).toChar(), "").intern(), e)
                        // The failure event carries the exception itself, so the recorder sees its
                        // cause.
                        reporter.record(StatisticsEvent(e, StatisticsEvent.EventType.MIGRATION_FAILURE))
                    }
                }
            }
        }

        // Reached when no migration was needed or after a caught failure.
        val state = ActionHandler.MigrationState.NOT_MIGRATED
        val check = flowGuard + 83
        flowCounter = check % 128
        if (check % 2 != 0) {
            throw NullPointerException()
        }
        return state
    }

    companion object {
        /**
         * Byte source read by decodeMethodName. It must be set, as initMethodNames does, before
         * any lookup that builds a method name.
         */
        private var methodNameBytes: ByteArray? = null
        private var methodNameBase = 0
        /**
         * cipherIntKey, cipherLongKey and cipherCharKey are read only by decrypt's final XOR. Each
         * one is XORed with the same 64-bit constant there, so changing any of them changes every
         * decoded key.
         */
        private var cipherIntKey = 0
        private var cipherLongKey = 0L
        private var cipherCharKey = '\u0000'
        /**
         * When non-null, decryptString maps each char of this table through a reflective method
         * before slicing it. The array itself is never replaced.
         */
        private var cipherTable: CharArray? = null

        // Control-flow counters used by the parity checks below
        private var decoderCounter = 0
        private var decoderGuard = 0
        private var flowCounter = 0
        private var flowGuard = 0

        /**
         * Resolved once, during companion initialization, by a reflective static call. No migrate
         * failure can be logged before it exists.
         */
        private val logger: Log4KeysLogger

        /**
         * Method-name bytes and cipher keys are set before the logger lookup because every later
         * decoding reads them.
         */
        init {
            initMethodNames()
            decoderCounter = 0
            decoderGuard = 1
            flowCounter = 0
            flowGuard = 1
            initCipherKeys()
            logger = try {
                val cache = ReflectionCache.methodCache
                // The cache key identifies the logger factory method. After the first lookup it is
                // stored so later reads skip class loading and getMethod.
                var method = cache[-697036319]
                if (method == null) {
                    val uptime = SystemClock.uptimeMillis()
                    val length = PointF.length(0f, 0f)
                    method = (ReflectionCache.loadClass(uptime.sign + 751,
                            (if (length > 0f) 1 else if (length == 0f) 0 else -1).toChar(),
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 43) as Class<*>)
                            .getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, Companion::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Unwraps InvocationTargetException so the target's own exception is thrown.
                // Inside the companion initializer this makes the class fail to initialize.
                throw e.cause ?: e
            }
            val check = flowCounter + 17
            flowGuard = check % 128
            if (check % 2 == 0) {
                61 / 0
            }
        }

        private fun initMethodNames() {
            methodNameBytes = byteArrayOf()
            methodNameBase = 50
        }

        private fun initCipherKeys() {
            cipherCharKey = '\u035c'
            cipherIntKey = -258088679
            cipherLongKey = -6887075729790607079L
            cipherTable = charArrayOf()
        }

        /**
         * Opens a legacy file whose name is decoded at run time, in MODE_PRIVATE.
         * PointF.length(0f, 0f) is 0, so shift is 0. While elapsedRealtime is positive its sign is
         * 1, so the mask char is 0.
         */
        private fun openLegacyPreferences(context: Context): SharedPreferences {
            flowGuard = (flowCounter + 77) % 128
            val length = PointF.length(0f, 0f)
            val shift = if (length > 0f) 1 else if (length == 0f) 0 else -1
            val mask = (1 - SystemClock.elapsedRealtime().sign).toChar()
            val sharedPreferences = context.getSharedPreferences(decrypt("", "", shift, mask, "").intern(),
                    Context.MODE_PRIVATE)
            val check = flowGuard + 47
            flowCounter = check % 128
            if (check % 2 != 0) {
                throw NullPointerException()
            }
            return sharedPreferences
        }

        /**
         * Wraps the context and two decoded strings in an array for
         * SharedPreferenceFactory.create. Whatever that call throws reaches migrate's catch,
         * because migrate calls this inside its try.
         */
        private fun openPreferences(context: Context): SharedPreferences {
            flowGuard = (flowCounter + 93) % 128
            val sharedPrefs = SharedPreferenceFactory.create(arrayOf<Any?>(context,
                    decryptString(false, intArrayOf(), "").intern(),
                    decryptString(true, intArrayOf(), "").intern()),
                    678421630, -678421623, System.currentTimeMillis().toInt()) as SharedPreferences
            flowCounter = (flowGuard + 25) % 128
            return sharedPrefs
        }

        /**
         * Returns true as soon as either of the first two lookups finds a string. When both are
         * absent it returns false unless the third lookup finds one. Only string values count, so
         * a key of another type throws from getString instead.
         */
        private fun isMigrationNeeded(preferences: SharedPreferences): Boolean {
            val check: Int
            if (preferences.getString(decrypt("", "", Color.red(0),
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(), "").intern(), null) != null) {
                check = flowCounter + 1
            } else {
                val shift = TextUtils.getOffsetBefore("", 0)
                val mask = (ViewConfiguration.getGlobalActionKeyTimeout().sign + 19015).toChar()
                if (preferences.getString(decrypt("", "", shift, mask, "").intern(), null) == null) {
                    if (preferences.getString(decryptString(true, intArrayOf(), "").intern(), null) != null) {
                        val innerCheck = flowCounter + 3
                        flowGuard = innerCheck % 128
                        if (innerCheck % 2 != 0) {
                            return true
                        }
                    }
                    return false
                }
                check = flowCounter + 123
            }
            flowGuard = check % 128
            return true
        }

        /**
         * Packs the four values in the exact order that moveValue unpacks them.
         */
        private fun copyPreference(key: String, from: SharedPreferences, fromEditor: SharedPreferences.Editor,
                toEditor: SharedPreferences.Editor) {
            dispatch(arrayOf<Any?>(key, from, fromEditor, toEditor), -480256577, 480256577,
                    System.currentTimeMillis().toInt())
        }

        /**
         * Ignores selector, offset and timestamp, and returns moveValue's result, which is always
         * null.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, offset: Int, timestamp: Int): Any? {
            return moveValue(args)
        }

        // Moves a string value from the legacy editor to the destination editor
        private fun moveValue(args: Array<Any?>): Any? {
            // The argument array must hold a String, SharedPreferences and two Editors in this
            // order, or a cast throws ClassCastException.
            val key = args[0] as String
            val preferences = args[1] as SharedPreferences
            val fromEditor = args[2] as SharedPreferences.Editor
            val toEditor = args[3] as SharedPreferences.Editor
            flowGuard = (flowCounter + 17) % 128
            // A missing key returns null and leaves both editors untouched, so copying a key that
            // is not there does nothing. Per the SharedPreferences contract, a non-string value
            // under the key throws ClassCastException.
            val string = preferences.getString(key, null)
            return if (string != null) {
                val check = flowCounter + 105
                flowGuard = check % 128
                if (check % 2 == 0) {
                    toEditor.putString(key, string)
                    fromEditor.remove(key)
                    throw NullPointerException()
                }
                // The put is staged before the remove. Neither takes effect until migrate commits
                // the editors.
                toEditor.putString(key, string)
                fromEditor.remove(key)
                null
            } else {
                null
            }
        }

        // Decodes a string from the cipher table using reflectively resolved helpers
        private fun decryptString(reverse: Boolean, params: IntArray, flagSource: String?): String {
            decoderGuard = (decoderCounter + 29) % 128
            // Flags are one byte per output char. A byte equal to 1 selects the first reflective
            // combiner and any other value selects the second. A null flagSource skips the whole
            // chaining stage.
            val flags = flagSource?.toByteArray(charset(""))
            val holder = IndexHolder()
            // params must hold at least four entries: slice start, slice length, per-char
            // subtraction and rotation amount. start plus length must fit inside the table, or
            // arraycopy throws.
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = cipherTable
            val intType = Int::class.javaPrimitiveType
            // The mapped chars go into a fresh array, so cipherTable keeps its raw contents and
            // the mapping is repeated on every call.
            if (table != null) {
                val tableCheck = decoderCounter + 87
                decoderGuard = tableCheck % 128
                val size = table.size
                val decodedTable = CharArray(size)
                for (index in 0 until size) {
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-960256294]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(2165 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                                    (View.resolveSizeAndState(0, 0, 0) + 43230).toChar(),
                                    (ViewConfiguration.getTapTimeout() shr 16) + 20) as Class<*>
                            method = type.getMethod(decodeMethodName(0, (-1).toShort(), 0x27.toByte()), intType)
                            cache[-960256294] = method
                        }
                        decodedTable[index] = (method as Method).invoke(null, table[index].code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                table = decodedTable
            }
            // Stages run in a fixed order: table mapping, slice, flag chaining, rotation,
            // reversal, subtraction. Reordering them changes the output.
            var chars = CharArray(length)
            System.arraycopy(table, start, chars, 0, length)
            // Each char is combined with the previously decoded char, starting from char 0, so
            // position i depends on every position before it.
            if (flags != null) {
                val flagCheck = decoderGuard + 3
                decoderCounter = flagCheck % 128
                val decoded = CharArray(length)
                holder.index = 0
                var previous = '\u0000'
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        break
                    }
                    try {
                        val cache = ReflectionCache.methodCache
                        if (flags[index].toInt() == 1) {
                            var method = cache[313208980]
                            if (method == null) {
                                val value = TypedValue.complexToFloat(0)
                                method = (ReflectionCache.loadClass(
                                        (if (value > 0f) 1 else if (value == 0f) 0 else -1) + 472,
                                        (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                        (ViewConfiguration.getDoubleTapTimeout() shr 16) + 53) as Class<*>)
                                        .getMethod("", intType, intType)
                                cache[313208980] = method
                            }
                            decoded[index] = (method as Method).invoke(null, chars[index].code, previous.code) as Char
                        } else {
                            var method = cache[-1102400338]
                            if (method == null) {
                                val first = (ViewConfiguration.getJumpTapTimeout() shr 16) + 1154
                                val second = (20922 - TextUtils.getTrimmedLength("")).toChar()
                                val type = ReflectionCache.loadClass(first, second,
                                        ViewConfiguration.getZoomControlsTimeout().sign + 18) as Class<*>
                                method = type.getMethod(decodeMethodName(0, (-1).toShort(), 0x24.toByte()),
                                        intType, intType)
                                cache[-1102400338] = method
                            }
                            decoded[index] = (method as Method).invoke(null, chars[index].code, previous.code) as Char
                        }
                        // holder.index is changed only by the reflective advance call, which gets
                        // holder as both arguments. The loop ends only when that call moves the
                        // index to length.
                        previous = decoded[holder.index]
                        var advanceMethod = cache[-1065176232]
                        if (advanceMethod == null) {
                            val type = ReflectionCache.loadClass(1908 - (ViewConfiguration.getEdgeSlop() shr 16),
                                    View.MeasureSpec.getMode(0).toChar(), 20 - Color.blue(0)) as Class<*>
                            advanceMethod = type.getMethod(decodeMethodName(0, (-1).toShort(), 0x26.toByte()),
                                    Any::class.java, Any::class.java)
                            cache[-1065176232] = advanceMethod
                        }
                        (advanceMethod as Method).invoke(null, holder, holder)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decoderGuard = (decoderCounter + 109) % 128
                }
                chars = decoded
            }
            // Rotates left by rotation places and needs rotation no greater than length. For
            // "abcde" with rotation 2, offset is 3: "ab" moves to positions 3–4 and "cde" to
            // positions 0–2, giving "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val offset = length - rotation
                System.arraycopy(copy, 0, chars, offset, rotation)
                System.arraycopy(copy, rotation, chars, 0, offset)
            }
            // Writes chars in reverse order into a new array, so "cdeab" becomes "baedc".
            if (reverse) {
                decoderGuard = (decoderCounter + 91) % 128
                val reversed = CharArray(length)
                holder.index = 0
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        break
                    }
                    reversed[index] = chars[length - index - 1]
                    holder.index = index + 1
                }
                chars = reversed
            }
            if (shift > 0) {
                holder.index = 0
                while (true) {
                    val index = holder.index
                    if (index >= length) {
                        break
                    }
                    decoderGuard = (decoderCounter + 81) % 128
                    chars[index] = (chars[index].code - params[2]).toChar()
                    holder.index = index + 1
                }
            }
            val result = String(chars)
            val check = decoderCounter + 61
            decoderGuard = check % 128
            if (check % 2 == 0) {
                throw NullPointerException()
            }
            return result
        }

        // Decodes a string by mixing the key and table characters with the cipher keys
        private fun decrypt(table: String?, key: String?, shift: Int, mask: Char, data: String?): String {
            // table, key and data must be non-null because of the !! below, or a
            // NullPointerException is thrown. The key needs at least one char and the table at
            // least three, because indexes 0 and 2 are written.
            val dataChars = data?.let {
                decoderGuard = (decoderCounter + 115) % 128
                it.toCharArray()
            }
            val keyChars = key?.toCharArray()
            val tableChars = table?.toCharArray()
            val state = DecodeState()
            val keyLength = keyChars!!.size
            val keyCopy = CharArray(keyLength)
            val tableLength = tableChars!!.size
            val tableCopy = CharArray(tableLength)
            System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
            System.arraycopy(tableChars, 0, tableCopy, 0, tableLength)
            // The mask and shift change copies only, so the caller's strings are never modified.
            keyCopy[0] = (keyCopy[0].code xor mask.code).toChar()
            tableCopy[2] = (tableCopy[2].code + shift).toChar()
            val result = CharArray(dataChars!!.size)
            val intType = Int::class.javaPrimitiveType
            state.index = 0
            // One pass per data char. state carries the index and a value between the reflective
            // calls, and the index moves only at the end of each pass.
            while (state.index < result.size) {
                decoderGuard = (decoderCounter + 43) % 128
                try {
                    val cache = ReflectionCache.methodCache
                    var tableIndexMethod = cache[386230242]
                    if (tableIndexMethod == null) {
                        val uptime = SystemClock.uptimeMillis()
                        val type = ReflectionCache.loadClass(uptime.sign + 2125, View.resolveSize(0, 0).toChar(),
                                19 - TextUtils.getOffsetBefore("", 0)) as Class<*>
                        tableIndexMethod = type.getMethod(
                                decodeMethodName(0, (-1).toShort(), methodNameBytes!!.size.toByte()), Any::class.java)
                        cache[386230242] = tableIndexMethod
                    }
                    val tableIndex = (tableIndexMethod as Method).invoke(null, state) as Int
                    var keyIndexMethod = cache[-1684721868]
                    if (keyIndexMethod == null) {
                        val nanos = SystemClock.elapsedRealtimeNanos()
                        keyIndexMethod = (ReflectionCache.loadClass(nanos.sign + 972,
                                ((ViewConfiguration.getKeyRepeatDelay() shr 16) + 36902).toChar(),
                                View.MeasureSpec.getSize(0) + 16) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = keyIndexMethod
                    }
                    val keyIndex = (keyIndexMethod as Method).invoke(null, state) as Int
                    // The key char is chosen by index % 4, so the key must hold at least four
                    // chars whenever data has four or more.
                    val keyProduct = keyCopy[state.index % 4].code * 32718
                    val tableChar = tableCopy[tableIndex]
                    var stepMethod = cache[-1527941699]
                    if (stepMethod == null) {
                        val type = ReflectionCache.loadClass((ViewConfiguration.getLongPressTimeout() shr 16) + 1726,
                                (Drawable.resolveOpacity(0, 0) + 838).toChar(), (Process.myTid() shr 22) + 17) as Class<*>
                        stepMethod = type.getMethod(decodeMethodName(0, (-1).toShort(), 0.toByte()),
                                Any::class.java, intType, intType)
                        cache[-1527941699] = stepMethod
                    }
                    (stepMethod as Method).invoke(null, state, keyProduct, tableChar.code)
                    val mixedProduct = keyCopy[keyIndex].code * 32718
                    val mixedChar = tableCopy[tableIndex]
                    var mixMethod = cache[-201115866]
                    if (mixMethod == null) {
                        mixMethod = (ReflectionCache.loadClass(-16776311 - Color.rgb(0, 0, 0),
                                (25708 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar(),
                                17 - (KeyEvent.getMaxKeyCode() shr 16)) as Class<*>).getMethod("", intType, intType)
                        cache[-201115866] = mixMethod
                    }
                    // Both copies are overwritten at keyIndex, so later passes read tables changed
                    // by earlier ones, and each output char depends on every char before it.
                    tableCopy[keyIndex] = (mixMethod as Method).invoke(null, mixedProduct, mixedChar.code) as Char
                    keyCopy[keyIndex] = state.value
                    val current = keyCopy[keyIndex]
                    val position = state.index
                    // The output char is the low 16 bits of an XOR of the current key char, the
                    // data char and three terms from the cipher keys. The int and char terms are
                    // truncated to their widths before they are combined.
                    result[position] = (current.code.toLong()
                            xor dataChars[position].code.toLong()
                            xor (cipherLongKey xor -0x5f93cee30f621ee7L)
                            xor (cipherIntKey.toLong() xor -0x5f93cee30f621ee7L).toInt().toLong()
                            xor (cipherCharKey.code.toLong() xor -0x5f93cee30f621ee7L).toInt().toChar().code.toLong())
                            .toInt().toChar()
                    state.index = position + 1
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            return String(result)
        }

        // Builds a reflective method name from methodNameBytes
        private fun decodeMethodName(count: Int, position: Short, base: Byte): String {
            val bytes = methodNameBytes
            val doubled = count * 2
            var value = 108 - base
            var index = position + 4
            val out = ByteArray(1 - doubled)
            val last = 0 - doubled
            // With no byte source, the start value becomes position + 4 - 2 * count instead of 108
            // - base.
            if (bytes == null) {
                value = index + last
            }
            var outIndex = 0
            while (true) {
                out[outIndex] = value.toByte()
                index++
                if (outIndex == last) {
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                outIndex++
                value += bytes!![index]
            }
        }
    }
}
