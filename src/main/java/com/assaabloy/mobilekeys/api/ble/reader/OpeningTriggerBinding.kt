/*
 * Holds a context, an opening trigger action and a reader as one value. Its getters, equals,
 * hashCode and toString read one of two counters in the companion object and write the other
 * modulo 128. Some of them throw when the sum they compute is even, so a call's outcome depends on
 * calls made earlier on any instance. toString builds its text from labels produced by decode.
 * decode walks a key table and a state table with helper methods found by reflection and kept in
 * ReflectionCache, and decodeName builds some of those helpers' names from nameBytes.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.support.DecodeState
import java.lang.reflect.Method

/**
 * Pairs a reader with the opening trigger action bound to it.
 */
class OpeningTriggerBinding(
    private val context: Context,
    private val triggerAction: OpeningTriggerAction,
    private val reader: Reader
) {

    /**
     * Calls the companion's dispatch with this instance as the only argument. dispatch passes args
     * on to triggerActionOf, so the value is the same triggerAction that getTriggerAction returns;
     * only the counter updates differ.
     */
    val triggerActionViaDispatch: OpeningTriggerAction
        get() = dispatch(
            arrayOf<Any?>(this),
            1847301830,
            -1847301830,
            System.identityHashCode(this)
        ) as OpeningTriggerAction


    /**
     * Returns the same context as getContext but never throws. It only sets flowCounterMirror, for
     * example to 91 when flowCounter is 0.
     */
    val cachedContext: Context
        get() {
            val counter = flowCounter
            flowCounterMirror = (counter + 91) % 128
            return context
        }

    /**
     * The context is compared by reference, while triggerAction and reader use their own equals.
     * The counter updates on some exits never change the boolean result.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            flowCounterMirror = (flowCounter + 29) % 128
            return true
        }
        if (other !is OpeningTriggerBinding) {
            return false
        }
        if (context !== other.context) {
            return false
        }
        if (triggerAction != other.triggerAction) {
            flowCounterMirror = (flowCounter + 27) % 128
            return false
        }
        if (reader != other.reader) {
            flowCounter = (flowCounterMirror + 13) % 128
            return false
        }
        return true
    }


    /**
     * Adds 39 to flowCounter. From the starting value 0 this gives 39, which is odd, so the
     * context is returned and flowCounter becomes (39 + 115) % 128 = 26. An even sum throws
     * NullPointerException instead.
     */
    fun getContext(): Context {
        val next = flowCounter + 39
        var mirror = next % 128
        flowCounterMirror = mirror
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        val session = context
        mirror += 115
        flowCounter = mirror % 128
        return session
    }

    override fun hashCode(): Int {
        val next = flowCounterMirror + 29
        flowCounter = next % 128
        // The formula depends on the parity of flowCounterMirror + 29, not on the fields alone.
        // With the starting mirror of 1 the sum is 30, which is even, so the result is (context *
        // 31 + action) * 31 + reader. An odd sum uses the shifted product form.
        val result = (if (next % 2 != 0) {
            (context.hashCode() * 47 % triggerAction.hashCode()) shl 11
        } else {
            (context.hashCode() * 31 + triggerAction.hashCode()) * 31
        }) + reader.hashCode()
        flowCounter = (flowCounterMirror + 31) % 128
        return result
    }

    /**
     * Joins three decoded labels with context, triggerAction and reader, then closes with ')'.
     * Each label is decoded with an offset and a mask taken from platform calls, and then
     * interned.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        val offset = Gravity.getAbsoluteGravity(0, 0) - 911575499
        val mask = (Process.myTid() shr 22).toChar()
        val out = arrayOfNulls<Any>(1)
        decode("\u0000\u0000\u0000\u0000", "", offset, mask, "", out)
        val withContext = builder.append((out[0] as String).intern()).append(context)
        val keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val offset1 = (if (keyTimeout < 0L) -1 else if (keyTimeout == 0L) 0 else 1) - 1512475065
        val mask1 = ExpandableListView.getPackedPositionGroup(0L).toChar()
        val out1 = arrayOfNulls<Any>(1)
        decode("\u0000\u0000\u0000\u0000", "", offset1, mask1, "", out1)
        val withAction = withContext.append((out1[0] as String).intern()).append(triggerAction)
        val offset2 = TextUtils.indexOf("", '0') - 1371418553
        val mask2 = (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar()
        val out2 = arrayOfNulls<Any>(1)
        decode("\u0000\u0000\u0000\u0000", "", offset2, mask2, "", out2)
        val text = withAction.append((out2[0] as String).intern()).append(reader).append(')').toString()
        // After the text is built, flowCounter + 47 decides the outcome: an odd sum returns the
        // text and an even sum throws NullPointerException. From flowCounter 0 the sum is 47, so
        // the text is returned.
        val next = flowCounter + 47
        flowCounterMirror = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return text
    }

    /**
     * Plain getter for triggerAction that also moves both counters. From flowCounter 0, the mirror
     * becomes 27 and flowCounter becomes 52.
     */
    fun getTriggerAction(): OpeningTriggerAction {
        val mirror = (flowCounter + 27) % 128
        flowCounterMirror = mirror
        val action = triggerAction
        flowCounter = (mirror + 25) % 128
        return action
    }

    companion object {
        /**
         * XOR mask that decode applies to keyLong, keyInt and keyChar before folding them into
         * every output character.
         */
        private val KEY_MASK = 0xa06c311cf09de119uL.toLong()

        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var decodeFlow = 0
        private var decodeFlowMirror = 1
        /**
         * These two counters are shared by every instance and stay in 0..127 because each write is
         * taken modulo 128. decodeFlow and decodeFlowMirror play the same role for decode.
         */
        private var flowCounter = 0
        private var flowCounterMirror = 1
        private var keyChar = '\ue119'
        private var keyInt = 1088208803
        private var keyLong = -6887075729790607079L

        init {
            initTables()
        }

        /**
         * Runs from the static initializer, so nameBytes and nameSeed are set before decode or
         * decodeName reads them. Calling it again resets both.
         */
        @JvmStatic
        internal fun initTables() {
            nameBytes = byteArrayOf()
            nameSeed = 147
        }

        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, inverse: Int, identity: Int): Any? {
            return triggerActionOf(args)
        }

        private fun triggerActionOf(args: Array<Any?>): Any {
            val binding = args[0] as OpeningTriggerBinding
            val counter = flowCounter
            flowCounterMirror = (counter + 93) % 128
            val action = binding.triggerAction
            val next = counter + 119
            flowCounterMirror = next % 128
            // Throws when counter + 119 is even. From counter 0 the sum is 119, which is odd, so
            // the action is returned.
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return action
        }

        /**
         * Decodes an obfuscated string into out[0], using helper methods that are
         * resolved by reflection and cached in [ReflectionCache].
         */
        private fun decode(
            keySource: String?,
            stateSource: String?,
            offset: Int,
            mask: Char,
            dataSource: String?,
            out: Array<Any?>
        ) {
            // These four integers are the keys under which the resolved helper methods are stored
            // in ReflectionCache.methodCache. A helper is looked up by reflection only while its
            // key is absent from that cache.
            val charKey = -201115866
            val updateKey = -1527941699
            val secondIndexKey = -1684721868
            val firstIndexKey = 386230242
            // decodeFlow + 17 decides whether decoding goes on. With decodeFlow 0 the sum is 17,
            // which is odd, so decoding continues; an even sum throws ArithmeticException.
            val flow = decodeFlow
            val flowNext = flow + 17
            decodeFlowMirror = flowNext % 128
            if (flowNext % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            val data = if (dataSource == null) {
                null
            } else {
                decodeFlowMirror = (flow + 1) % 128
                dataSource.toCharArray()
            }
            val stateChars = if (stateSource != null) {
                val check = decodeFlow + 61
                decodeFlowMirror = check % 128
                if (check % 2 == 0) {
                    stateSource.toCharArray()
                    throw NullPointerException()
                }
                stateSource.toCharArray()
            } else {
                null
            }
            val keyChars = keySource?.toCharArray()
            val state = DecodeState()
            // The state, key and data sources are all required: a null one fails at its non-null
            // assertion with NullPointerException.
            val stateLength = stateChars!!.size
            val stateKey = CharArray(stateLength)
            val keyLength = keyChars!!.size
            val keyTable = CharArray(keyLength)
            // Working copies let the per-character updates change stateKey and keyTable without
            // touching the caller's strings. Only the first state char is masked and only the
            // third key char is shifted by offset. The key source therefore needs at least three
            // chars and the state source at least one.
            System.arraycopy(stateChars, 0, stateKey, 0, stateLength)
            System.arraycopy(keyChars, 0, keyTable, 0, keyLength)
            stateKey[0] = (stateKey[0].code xor mask.code).toChar()
            keyTable[2] = (keyTable[2].code + offset).toChar()
            val dataLength = data!!.size
            val result = CharArray(dataLength)
            state.index = 0
            // Produces one output char per data char. The helpers read and update state, so they
            // must run in this order: first index, second index, update, next char. Only then is
            // result[index] written and state.index advanced.
            while (state.index < dataLength) {
                decodeFlowMirror = (decodeFlow + 123) % 128
                try {
                    // On a cache miss, the owner class is loaded through
                    // ReflectionCache.loadClass. The method, named either by decodeName or by a
                    // literal, is then stored under its key, so later positions and later calls
                    // reuse it.
                    val cache = ReflectionCache.methodCache
                    var firstIndexMethod = cache[firstIndexKey]
                    if (firstIndexMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 2126,
                            (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                        ) as Class<*>
                        val nameByte = nameBytes!![3]
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(nameByte.toShort(), nameByte.toShort(), (nameByte + 1).toByte(), nameOut)
                        firstIndexMethod = owner.getMethod(nameOut[0] as String, Any::class.java)
                        cache[firstIndexKey] = firstIndexMethod
                    }
                    val firstIndex = (firstIndexMethod as Method).invoke(null, state) as Int
                    var secondIndexMethod = cache[secondIndexKey]
                    if (secondIndexMethod == null) {
                        secondIndexMethod = (ReflectionCache.loadClass(
                            973 - KeyEvent.normalizeMetaState(0),
                            (36902 - TextUtils.indexOf("", "", 0)).toChar(),
                            15 - TextUtils.indexOf("", '0')
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[secondIndexKey] = secondIndexMethod
                    }
                    val secondIndex = (secondIndexMethod as Method).invoke(null, state) as Int

                    // The state char at index % 4 times 32718 and the key char at firstIndex go to
                    // the update helper. That helper changes state, including the state.current
                    // value read below.
                    val mixed = stateKey[state.index % 4].code * 32718
                    val tableChar = keyTable[firstIndex]
                    var updateMethod = cache[updateKey]
                    if (updateMethod == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(
                            1727 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1),
                            (838 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                            17 - View.resolveSizeAndState(0, 0, 0)
                        ) as Class<*>
                        val nameByte = nameBytes!![3]
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(nameByte.toShort(), nameByte.toShort(), nameByte, nameOut)
                        updateMethod = owner.getMethod(
                            nameOut[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[updateKey] = updateMethod
                    }
                    (updateMethod as Method).invoke(null, state, mixed, tableChar.code)

                    val mixed1 = stateKey[secondIndex].code * 32718
                    val tableChar1 = keyTable[firstIndex]
                    var charMethod = cache[charKey]
                    if (charMethod == null) {
                        val classId = TextUtils.lastIndexOf("", '0') + 906
                        val classMask = (KeyEvent.normalizeMetaState(0) + 25708).toChar()
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        charMethod = (ReflectionCache.loadClass(
                            classId,
                            classMask,
                            17 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[charKey] = charMethod
                    }
                    // The char helper's result replaces keyTable[secondIndex], and state.current
                    // replaces stateKey[secondIndex]. Both tables therefore change from one
                    // position to the next.
                    val nextChar = (charMethod as Method).invoke(null, mixed1, tableChar1.code) as Char
                    keyTable[secondIndex] = nextChar
                    val current = state.current
                    stateKey[secondIndex] = current
                    val index = state.index
                    // The output char is state.current XOR the data char XOR the masked keyLong,
                    // keyInt and keyChar values, truncated to 16 bits.
                    result[index] = (((current.code xor data[index].code).toLong() xor
                            (keyLong xor KEY_MASK) xor
                            (keyInt.toLong() xor KEY_MASK).toInt().toLong() xor
                            (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar())
                    state.index = index + 1
                } catch (e: Throwable) {
                    // reflective calls wrap their failure; rethrow the original one
                    throw e.cause ?: e
                }
            }
            // The result has exactly as many chars as the data source.
            out[0] = String(result)
        }

        /**
         * Builds a method name from [nameBytes] into out[0].
         */
        private fun decodeName(count: Short, start: Short, base: Byte, out: Array<Any?>) {
            val source = nameBytes
            // Produces count * 4 + 1 bytes, so a count of 1 gives five bytes. The first byte is
            // 108 - base * 4. Each later byte adds the nameBytes entry at a position that starts
            // at 3 - start * 3 and moves up by one per byte.
            val last = count * 4
            var value = 108 - base * 4
            var position = 3 - start * 3
            val bytes = ByteArray(last + 1)
            var index = 0
            if (source == null) {
                value += last
            }
            while (true) {
                position++
                bytes[index] = value.toByte()
                if (index == last) {
                    // each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })
                    return
                }
                index++
                value += source!![position]
            }
        }
    }

}
