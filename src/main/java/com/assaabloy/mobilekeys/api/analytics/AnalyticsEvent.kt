/*
 * Holds an analytics event as a name, a category, an optional context and a string property map,
 * built only through the nested EventBuilder. A builder takes the name, can take a source context
 * through setSource, and build() returns the event when the name is not blank and otherwise
 * throws. The category and the error message come from decodeString. decodeString rebuilds its
 * output one character at a time by calling three methods found by reflection, and
 * decodeMethodName assembles the names for two of those lookups from a byte table.
 */
package com.assaabloy.mobilekeys.api.analytics

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decode.runtime.DecodeState
import java.lang.reflect.Method
import java.util.HashMap

/**
 * The constructor is private, so instances come from EventBuilder.build, which hands over the
 * builder's own parameters map rather than a copy.
 */
class AnalyticsEvent private constructor(
    @JvmField val eventName: String,
    @JvmField val category: String,
    @JvmField val context: EventContext?,
    private val properties: MutableMap<String, String>
) {

    /**
     * Collects the event's fields; the name is fixed at construction and is checked only when
     * build() runs.
     */
    class EventBuilder(private var name: String) {
        companion object {
            /**
             * Each of keyLong, keyInt and keyChar is XORed with this mask in the final
             * per-character step of decodeString, so it only matters in those pairings.
             */
            private const val XOR_MASK = -0x5f93cee30f621ee7L
            /**
             * decodeMethodName adds successive entries of this table to a running value; a null
             * table changes that method's starting value and index instead.
             */
            private var byteTable: ByteArray? = byteArrayOf()
            private var byteTableSeed = 227
            /**
             * Updated in turn during decodeString and kept within 0..127 by the modulo, since both
             * start non-negative.
             */
            private var decodeCounter = 0
            private var decodeCounterBase = 1
            /**
             * The same kind of modulo-128 pair, updated by setSource and build.
             */
            private var builderCounter = 0
            private var builderCounterBase = 1
            private var keyChar = '\uE119'
            private var keyInt = -258088679
            private var keyLong = -6452449986308127062L

            // Decodes an encoded string with the help of reflectively resolved mixing methods.
            private fun decodeString(tableText: String, keyText: String, offset: Int, firstKey: Char, dataText: String, result: Array<Any?>) {
                // These four keys index ReflectionCache.cache, so each reflective Method is
                // resolved once and reused by later iterations and later calls.
                val charMethodKey = -201115866
                val mixMethodKey = -1527941699
                val secondIndexKey = -1684721868
                val firstIndexKey = 386230242
                decodeCounter = (decodeCounterBase + 49) % 128
                val data = dataText.toCharArray()
                val keySource = keyText.toCharArray()
                decodeCounter = (decodeCounterBase + 79) % 128
                val tableSource = tableText.toCharArray()
                // The state object goes to every reflective call that touches the loop position,
                // and its index field drives the loop.
                val state = DecodeState()
                val keyLength = keySource.size
                val keys = CharArray(keyLength)
                val tableLength = tableSource.size
                val table = CharArray(tableLength)
                // The loop writes into these working arrays, so it edits copies and never the
                // arrays from toCharArray.
                System.arraycopy(keySource, 0, keys, 0, keyLength)
                System.arraycopy(tableSource, 0, table, 0, tableLength)
                // firstKey is applied only to keys[0] and offset only to table[2], so keyText
                // needs at least one character and tableText at least three, or these lines throw
                // ArrayIndexOutOfBoundsException.
                keys[0] = (keys[0].code xor firstKey.code).toChar()
                table[2] = (table[2].code + offset.toChar().code).toChar()
                // One output character per input character; an empty dataText skips the loop and
                // yields an empty string.
                val outputLength = data.size
                val output = CharArray(outputLength)
                state.index = 0
                decodeCounterBase = (decodeCounter + 55) % 128
                while (state.index < outputLength) {
                    val cache = ReflectionCache.cache
                    val firstIndex: Int
                    val secondIndex: Int
                    try {
                        val firstArgs = arrayOf<Any?>(state)
                        // On a cache miss the class is loaded with arguments derived from platform
                        // calls; for example, PointF.length(0, 0) is 0, so the sign expression
                        // adds 0 and the third argument is 19.
                        var firstMethod = cache[firstIndexKey]
                        if (firstMethod == null) {
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val classId = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 2126
                            val classKey = (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar()
                            val pointLength = PointF.length(0.0f, 0.0f)
                            val stateClass = ReflectionCache.loadClass(classId, classKey,
                                (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 19) as Class<*>
                            val names = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toShort(), 1.toShort(), names)
                            firstMethod = stateClass.getMethod(names[0] as String, Any::class.java)
                            cache[firstIndexKey] = firstMethod
                        }
                        // firstIndex indexes table and secondIndex indexes keys, so both results
                        // must fall inside those arrays.
                        firstIndex = (firstMethod as Method).invoke(null, *firstArgs) as Int
                        val secondArgs = arrayOf<Any?>(state)
                        var secondMethod = cache[secondIndexKey]
                        if (secondMethod == null) {
                            secondMethod = (ReflectionCache.loadClass(973 - Color.argb(0, 0, 0, 0),
                                (Color.rgb(0, 0, 0) + 16814118).toChar(), 16 - Color.argb(0, 0, 0, 0)) as Class<*>)
                                .getMethod("", Any::class.java)
                            cache[secondIndexKey] = secondMethod
                        }
                        secondIndex = (secondMethod as Method).invoke(null, *secondArgs) as Int
                    } catch (e: Throwable) {
                        // Rethrows the cause of a reflective failure, so callers see the exception
                        // raised inside the invoked method rather than its wrapper.
                        throw e.cause ?: e
                    }
                    // Cycles through the first four key characters, so keyText needs at least four
                    // characters once the input is four or more characters long.
                    val mixedKey = keys[state.index % 4].code * 32718
                    val firstChar = table[firstIndex]
                    val intType = Int::class.javaPrimitiveType
                    try {
                        val mixArgs = arrayOfNulls<Any>(3)
                        mixArgs[2] = firstChar.code
                        mixArgs[1] = mixedKey
                        mixArgs[0] = state
                        // The result of this call is discarded; state.currentChar, read below, can
                        // only change through the three calls that receive state.
                        var mixMethod = cache[mixMethodKey]
                        if (mixMethod == null) {
                            val classId = 1725 - ExpandableListView.getPackedPositionChild(0L)
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val mixClass = ReflectionCache.loadClass(classId,
                                (839 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)).toChar(),
                                17 - (ViewConfiguration.getScrollBarSize() shr 8)) as Class<*>
                            val names = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toShort(), 0.toShort(), names)
                            mixMethod = mixClass.getMethod(names[0] as String, Any::class.java, intType, intType)
                            cache[mixMethodKey] = mixMethod
                        }
                        (mixMethod as Method).invoke(null, *mixArgs)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // mixedSecond and the table character are the only inputs of the next call,
                    // whose Char result is written back into table.
                    val mixedSecond = keys[secondIndex].code * 32718
                    val secondChar = table[firstIndex]
                    val nextChar: Char
                    try {
                        val charArgs = arrayOfNulls<Any>(2)
                        charArgs[1] = secondChar.code
                        charArgs[0] = mixedSecond
                        var charMethod = cache[charMethodKey]
                        if (charMethod == null) {
                            charMethod = (ReflectionCache.loadClass(ExpandableListView.getPackedPositionType(0L) + 905,
                                (25707 - Process.getGidForName("")).toChar(),
                                17 - View.MeasureSpec.getSize(0)) as Class<*>).getMethod("", intType, intType)
                            cache[charMethodKey] = charMethod
                        }
                        nextChar = (charMethod as Method).invoke(null, *charArgs) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Writing back at secondIndex lets later iterations see the updated table and
                    // keys; keys is written before it is read, so current equals
                    // state.currentChar.
                    table[secondIndex] = nextChar
                    keys[secondIndex] = state.currentChar
                    val current = keys[secondIndex]
                    val index = state.index
                    // The keyInt term is narrowed to 32 bits and the keyChar term to 16 bits
                    // before the XOR, and the final toInt().toChar() keeps only the low 16 bits of
                    // the whole value.
                    output[index] = ((current.code xor data[index].code).toLong()
                            xor (keyLong xor XOR_MASK)
                            xor (keyInt.toLong() xor XOR_MASK).toInt().toLong()
                            xor (keyChar.code.toLong() xor XOR_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                    // Advancing the shared index here is what moves the loop forward and ends it.
                    state.index = index + 1
                    decodeCounter = (decodeCounterBase + 53) % 128
                }
                // The result is returned through the caller's one-element array instead of a
                // return value.
                result[0] = String(output)
            }

            // Builds a method name from the byte table.
            private fun decodeMethodName(start: Int, length: Short, base: Short, result: Array<Any?>) {
                // Start sets the table position, base lowers the starting value by four per step,
                // and length sets the output to length * 4 + 1 bytes.
                var tableIndex = 4 - start * 4
                val table = byteTable
                var value = 108 - base * 4
                val end = length * 4
                val bytes = ByteArray(end + 1)
                var position: Int
                // A null table raises the starting value by end and moves the index one step; with
                // length 0, end is 0 and the table is never read.
                if (table == null) {
                    position = 0
                    value += end
                    tableIndex++
                } else {
                    position = 0
                }
                while (true) {
                    // Each byte is the running sum, and masking with 0xff maps it to a character
                    // from 0 to 255.
                    bytes[position] = value.toByte()
                    if (position == end) {
                        result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                        return
                    }
                    position++
                    value += table!![tableIndex]
                    tableIndex++
                }
            }

        }
        /**
         * Stays null unless setSource is called, and the built event accepts null.
         */
        private var source: EventContext? = null
        private var tags: String?
        private var parameters: MutableMap<String, String>

        /**
         * tags is decoded once per builder, with a seed that subtracts the sign of the platform's
         * minimum volume.
         */
        init {
            val minVolume = AudioTrack.getMinVolume()
            val seed = 2054721559 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
            val key = (TextUtils.indexOf("", "", 0, 0) + 63420).toChar()
            val result = arrayOfNulls<Any>(1)
            decodeString("", "", seed, key, "", result)
            // Interning lets equal tags share one String instance.
            tags = (result[0] as String).intern()
            // The built event receives this same map.
            parameters = HashMap()
        }

        /**
         * Returns this for chaining; a later call replaces the earlier source.
         */
        fun setSource(source: EventContext): EventBuilder {
            builderCounter = (builderCounterBase + 67) % 128
            this.source = source
            builderCounterBase = (builderCounter + 13) % 128
            return this
        }

        /**
         * Each call builds a new event, but all events from one builder share its parameters map.
         */
        fun build(): AnalyticsEvent {
            builderCounterBase = (builderCounter + 101) % 128
            // A name that is empty or only whitespace, such as "  ", fails this check and leads to
            // the throw below.
            if (this.name.isNotBlank()) {
                val event = AnalyticsEvent(name, tags!!, source, parameters)
                builderCounter = (builderCounterBase + 103) % 128
                return event
            } else {
                val seed = (ViewConfiguration.getTouchSlop() shr 8) + 815336761
                val threadTime = SystemClock.currentThreadTimeMillis()
                val key = ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 25156).toChar()
                val result = arrayOfNulls<Any>(1)
                decodeString("", "", seed, key, "", result)
                // The exception message is the decoded string, interned.
                throw RuntimeException((result[0] as String).intern())
            }
        }
    }
}
