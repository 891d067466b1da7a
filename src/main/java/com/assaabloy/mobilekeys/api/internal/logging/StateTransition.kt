/*
 * Implements MobileKeysLogging by handing each step to static methods found through reflection.
 * The constructor builds a default LoggingConfiguration and passes it, with the package string, to
 * a resolved setup method. stopLogging passes the stored context to a resolved method and returns
 * its Log4keysReport. startLogging runs four checks in order. Each check takes a status array from
 * a static field while that field's stored timestamp is within a window, and otherwise computes
 * the array and stores it with the current time. Only a passing third check leads to the start
 * call. Resolved methods are memoized in ReflectionCache.cache under integer keys, and member
 * names come from the companion's decoders.
 */
package com.assaabloy.mobilekeys.api.internal.logging

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import com.assaabloy.mobilekeys.api.filelogger.Log4keysReport
import com.assaabloy.mobilekeys.api.filelogger.MobileKeysLogging
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.runtime.LongDecodeState
import java.lang.reflect.Method
import java.util.ArrayList

/**
 * Keeps [context] for stopLogging, while configPackage is used only by the constructor's setup
 * call.
 */
class StateTransition(private val context: Context, configPackage: String) : MobileKeysLogging {
    /**
     * Static state shared by all instances and all calls: the decoders read the tables, and the
     * counters persist between startLogging and stopLogging calls and steer which branch each
     * takes.
     */
    companion object {
        // Byte tables read by the two name decoders.
        private var tableA: ByteArray? = null
        private var offsetA = 0
        private var tableB: ByteArray? = null
        private var offsetB = 0

        // Counters that steer the flattened control flow.
        private var decodeCounter = 0
        private var decodeBranch = 0
        /**
         * flowCounter and flowBranch start at 0 and 1 and are only ever assigned sums taken modulo
         * 128, so they stay within 0..127 and their parity picks branches.
         */
        private var flowCounter = 0
        private var flowBranch = 0

        /**
         * Combined by XOR with a fixed constant in decodeString, and every decoded long is XORed
         * with that combination, so changing either changes every decoded name.
         */
        private var xKEY = 0L

        /**
         * Runs once, when the companion is first used. The tables are filled before the decoders
         * can run, because the decoders are reached only from decodeString and from instance
         * methods.
         */
        init {
            initTableB()
            decodeCounter = 0
            decodeBranch = 1
            initTableA()
            flowCounter = 0
            flowBranch = 1
            xKEY = -757060412048189910L
        }

        /**
         * Must run before decodeTableA, which takes a separate key path for a null tableA. The
         * later tableA!!.size lookups in startLogging throw NullPointerException if it is null.
         */
        private fun initTableA() {
            tableA = byteArrayOf()
            offsetA = 103
        }

        /**
         * Must run before decodeTableB. With the delta 0 that each decodeString lookup passes,
         * decodeTableB returns before it reads this table.
         */
        private fun initTableB() {
            tableB = byteArrayOf()
            offsetB = 84
        }

        // Three-way comparisons used when computing reflective lookup indices.
        private fun compareToZero(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

        /**
         * Same sign test for Double. NaN fails both comparisons and yields -1, as in the Float
         * version above.
         */
        private fun compareToZero(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1

        /**
         * Tests the negative case first but returns the same signs as the floating versions, e.g.
         * -5 gives -1, 0 gives 0 and 7 gives 1.
         */
        private fun compareToZero(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1

        /**
         * Three-way comparison against -1 rather than 0: -3 gives -1, -1 gives 0, and 0 or
         * anything larger gives 1. A zero input therefore yields 1 here but 0 from compareToZero.
         */
        private fun compareToMinusOne(value: Long): Int = if (value < -1L) -1 else if (value == -1L) 0 else 1

        /** Decodes [encrypted] char by char through reflectively resolved helpers and stores the result in r[0]. */
        private fun decodeString(encrypted: String, seed: Int, r: Array<Any?>) {
            // Cache key for the per-char method. Once a Method is stored under it in
            // ReflectionCache.cache, later characters and later calls reuse it without resolving
            // the class or decoding its name.
            val decodeMethodKey = -810763621
            // Cache key for the method that advances [state]. Both loops below share it, so
            // whichever loop resolves it first fixes the Method that both loops use.
            val advanceMethodKey = -276662121
            // decodeCounter is set to 0 in the companion init and is never written afterwards, so
            // entry is 33, which is odd, and the second branch runs.
            val entry = decodeCounter + 33
            decodeBranch = entry % 128
            val chars: CharArray
            if (entry % 2 == 0) {
                // Always throws ArithmeticException.
                @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
                val failure = 15 / 0
                chars = encrypted.toCharArray()
            } else {
                // toCharArray copies the input, so decoding never changes [encrypted].
                chars = encrypted.toCharArray()
            }
            // Carries the seed and the current index between the reflective calls, and both
            // methods receive it. This loop never increments state.index itself, so it ends only
            // when the advance method moves the index forward.
            val state = LongDecodeState()
            state.seed = seed
            // length is fixed from the input; both arrays use it, and the loops test chars.size,
            // which has the same value.
            val length = chars.size
            // Holds one long per input char, written at the position read before each call, so the
            // output keeps the input's length and order.
            val decoded = LongArray(length)
            state.index = 0
            while (state.index < chars.size) {
                val position = state.index
                val ch = chars[position]
                val cache = ReflectionCache.cache
                val value = try {
                    // The argument order must match the lookup below: the char code as an int
                    // first, then the state object for each of the two Any parameters.
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = ch.code
                    // A cached Method is reused. Only a cache miss resolves the class and decodes
                    // the name, and the result is then stored for every later char and call.
                    var decodeMethod = cache[decodeMethodKey]
                    if (decodeMethod == null) {
                        // The class comes from ReflectionCache.resolveClass, with arguments
                        // computed from platform calls on fixed inputs. The cast throws
                        // ClassCastException if anything other than a Class is returned.
                        val decodeClass = ReflectionCache.resolveClass(
                            View.resolveSize(0, 0) + 1008,
                            (62684 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                            18 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                        ) as Class<*>
                        // Delta 0 makes decodeTableB allocate a single byte and return before
                        // reading tableB. The method name is therefore one character, chosen by
                        // the offset argument.
                        val nameDelta: Byte = 0
                        val nameOffset = (nameDelta + 1).toByte()
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableB(nameDelta, nameOffset.toShort(), (nameOffset - 1).toByte().toInt(), nameHolder)
                        // getMethod finds a public method with parameters (int, Object, Object).
                        // It is invoked with a null receiver, so it must be static.
                        decodeMethod = decodeClass.getMethod(
                            nameHolder[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[decodeMethodKey] = decodeMethod
                    }
                    (decodeMethod as Method).invoke(null, *args) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps an exception thrown by the target in
                    // InvocationTargetException. Rethrowing the cause lets callers see the
                    // original exception, while lookup failures, which have no cause, are rethrown
                    // unchanged.
                    throw e.cause ?: e
                }
                // Unmasks the returned long with xKEY XORed with a fixed constant. Only the low 16
                // bits survive the later Int and Char conversions.
                decoded[position] = value xor (xKEY xor 0xfaa7149655534266UL.toLong())
                try {
                    // Advances the shared state after each char. The same state object fills both
                    // slots, matching the (Object, Object) lookup.
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var advanceMethod = cache[advanceMethodKey]
                    if (advanceMethod == null) {
                        // Built from KeyEvent.getMaxKeyCode shifted right by 16. Like the other
                        // derived arguments, it is evaluated only while advanceMethodKey has no
                        // cached Method.
                        val classIndex = 1078 - (KeyEvent.getMaxKeyCode() shr 16)
                        val firstPacked = ExpandableListView.getPackedPositionForChild(0, 0)
                        val secondPacked = ExpandableListView.getPackedPositionForChild(0, 0)
                        val advanceClass = ReflectionCache.resolveClass(
                            classIndex,
                            (compareToZero(firstPacked) + 1).toChar(),
                            compareToZero(secondPacked) + 20
                        ) as Class<*>
                        val nameDelta: Byte = 0
                        val nameOffset: Byte = nameDelta
                        val nameHolder = arrayOfNulls<Any>(1)
                        // Delta 0 with offset 0 gives a one-byte name from a different starting
                        // key than the offset 1 used for the per-char lookup, so the two lookups
                        // ask for different names.
                        decodeTableB(nameDelta, nameOffset.toShort(), nameOffset.toInt(), nameHolder)
                        advanceMethod = advanceClass.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                        cache[advanceMethodKey] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The second pass turns each long into a char. state.index is reset so that the
            // advance method walks the positions again from 0.
            val result = CharArray(length)
            state.index = 0
            decodeBranch = (decodeCounter + 5) % 128
            // The loop stops once the advance method brings state.index to chars.size or beyond,
            // because the test is <.
            while (state.index < chars.size) {
                val position = state.index
                // With decodeCounter fixed at 0, step is 119, which is odd, so every character
                // takes the path after this if block.
                val step = decodeCounter + 119
                decodeBranch = step % 128
                if (step % 2 == 0) {
                    result[position] = decoded[position].toInt().toChar()
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        val cache = ReflectionCache.cache
                        var advanceMethod = cache[advanceMethodKey]
                        if (advanceMethod == null) {
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val advanceClass = ReflectionCache.resolveClass(
                                1078 - compareToZero(degrees),
                                (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                19 - ((Process.getThreadPriority(0) + 20) shr 6)
                            ) as Class<*>
                            val nameDelta: Byte = 0
                            val nameOffset: Byte = nameDelta
                            val nameHolder = arrayOfNulls<Any>(1)
                            decodeTableB(nameDelta, nameOffset.toShort(), nameOffset.toInt(), nameHolder)
                            advanceMethod = advanceClass.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                            cache[advanceMethodKey] = advanceMethod
                        }
                        (advanceMethod as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    throw NullPointerException()
                }
                // Narrows the long to its low 16 bits, e.g. a decoded value of 65601 becomes char
                // code 65.
                result[position] = decoded[position].toInt().toChar()
                // Same advance call as in the first loop, so this pass also depends on the advance
                // method to end the loop.
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    val cache = ReflectionCache.cache
                    var advanceMethod = cache[advanceMethodKey]
                    if (advanceMethod == null) {
                        // On a cache miss this site resolves the advance class from its own
                        // platform values. When the first loop has already cached the Method,
                        // these arguments are never evaluated.
                        val advanceClass = ReflectionCache.resolveClass(
                            KeyEvent.getModifierMetaStateMask().toByte() + 1079,
                            (ImageFormat.getBitsPerPixel(0) + 1).toChar(),
                            19 - (ViewConfiguration.getLongPressTimeout() shr 16)
                        ) as Class<*>
                        val nameDelta: Byte = 0
                        val nameOffset: Byte = nameDelta
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableB(nameDelta, nameOffset.toShort(), nameOffset.toInt(), nameHolder)
                        advanceMethod = advanceClass.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                        cache[advanceMethodKey] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Joins the chars into the result string. With decodeCounter at 0, exit is 13, which
            // is odd, so the string is stored in r[0].
            val text = String(result)
            val exit = decodeCounter + 13
            decodeBranch = exit % 128
            if (exit % 2 == 0) {
                throw NullPointerException()
            }
            r[0] = text
        }

        /** Builds a name from [tableA], one char per byte with a zero high byte. */
        private fun decodeTableA(delta: Byte, offset: Short, length: Short, r: Array<Any?>) {
            // The key starts at 104 minus length, and the buffer holds offset * 3 + 1 bytes. Each
            // step stores the current key as a byte and then adds the next table byte.
            var key = 104 - length
            val table = tableA
            var index = delta + 4
            val last = offset * 3
            // Every call in startLogging passes offset 0, so last is 0, one byte is stored and the
            // method returns before reading the table. length alone then picks the name, so equal
            // lengths give equal names.
            val buffer = ByteArray(last + 1)
            var position = 0
            // A null table shifts the key by last, which is 0 for offset 0. With a larger offset
            // the loop would then reach table!!.
            if (table == null) {
                key += last
            }
            while (true) {
                index++
                buffer[position] = key.toByte()
                if (position == last) {
                    // ISO-8859-1 maps each byte to the char with the same low 8 bits and a zero
                    // high byte.
                    r[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                position++
                key += table!![index]
            }
        }

        /** Builds a name from [tableB], one char per byte with a zero high byte. */
        private fun decodeTableB(delta: Byte, offset: Short, length: Int, r: Array<Any?>) {
            // The key starts at 106 minus offset * 4, and each later byte subtracts the next table
            // byte.
            val table = tableB
            var key = 106 - offset * 4
            val scaled = delta * 4
            // Table reads start at length * 2 + 4, e.g. at index 4 for length 0. A null table
            // moves the start one further and adds -last to the key.
            var index = length * 2 + 4
            // The buffer holds 1 - delta * 4 bytes, so delta must be 0 or negative. For example,
            // delta -1 gives 5 bytes, and delta 1 gives a negative size and
            // NegativeArraySizeException.
            val buffer = ByteArray(1 - scaled)
            val last = 0 - scaled
            var position = -1
            if (table == null) {
                index++
                key += -last
            }
            while (true) {
                // position starts at -1, so the first increment writes index 0. Reaching last is
                // the only exit, and it happens before the table is read for that step.
                position++
                buffer[position] = key.toByte()
                if (position == last) {
                    r[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                // Each step subtracts a table byte from the key, and storing the key with toByte
                // wraps it into a byte.
                val step = table!![index]
                index++
                key += -step
            }
        }
    }

    /**
     * Builds a configuration from the same context with the Builder's defaults. It then passes
     * that configuration and configPackage to a static (LoggingConfiguration, String) method, so
     * constructing an instance fails with whatever that method throws.
     */
    init {
        val configuration = LoggingConfiguration.Builder(context).withDefaults().build()
        try {
            val args = arrayOfNulls<Any>(2)
            args[1] = configPackage
            args[0] = configuration
            val cache = ReflectionCache.cache
            // 1410030469 is the cache key for the setup method, and the class is resolved only
            // when no Method is cached yet.
            var setupMethod = cache[1410030469]
            if (setupMethod == null) {
                // Platform values shifted right feed resolveClass. compareToZero turns the
                // TypedValue fraction into -1, 0 or 1 for the last argument.
                val classIndex = 379 - (ViewConfiguration.getTouchSlop() shr 8)
                val classKey = ((ViewConfiguration.getFadingEdgeLength() shr 16) + 15513).toChar()
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                setupMethod = (ReflectionCache.resolveClass(classIndex, classKey, 46 - compareToZero(fraction)) as Class<*>)
                    .getMethod("", LoggingConfiguration::class.java, String::class.java)
                cache[1410030469] = setupMethod
            }
            (setupMethod as Method).invoke(null, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    override fun startLogging() {
        // The first, second and fourth checks share selectMethodKey and indexMethodKey. The first
        // call site to resolve either key decides the Method that every later site uses, whatever
        // class arguments those later sites compute.
        val selectMethodKey = 1817752003
        val indexMethodKey = 299110162
        flowBranch = (flowCounter + 61) % 128
        val defaultArgument = 0
        // decodeString supplies the class and method names of the clock. They are decoded once
        // here and reused for every time read below.
        val timeClassKey = View.resolveSizeAndState(0, 0, 0) + 43963
        val timeClassHolder = arrayOfNulls<Any>(1)
        decodeString("", timeClassKey, timeClassHolder)
        val timeClassName = (timeClassHolder[0] as String).intern()
        val timeMethodKey = 952 - TextUtils.lastIndexOf("", '0')
        val timeMethodHolder = arrayOfNulls<Any>(1)
        decodeString("", timeMethodKey, timeMethodHolder)
        val timeMethodName = (timeMethodHolder[0] as String).intern()

        // Each check reuses a status kept in a static field while its timestamp is recent enough,
        // otherwise it computes the status again and stores it with a new timestamp.
        val decodeDelta: Byte
        val decodeOffset: Byte
        val firstTimestampKey: Byte
        // Reads the first stored timestamp from a static long field. Any failure while resolving
        // or reading it becomes a RuntimeException with no message and no cause.
        val firstTimestamp = try {
            val timestampClass = ReflectionCache.resolveClass(
                1078 - (KeyEvent.getMaxKeyCode() shr 16),
                compareToZero(ExpandableListView.getPackedPositionForGroup(0)).toChar(),
                19 - (ViewConfiguration.getLongPressTimeout() shr 16)
            ) as Class<*>
            // decodeDelta -1 and decodeOffset 0 go to every decodeTableA call below, so each name
            // there is a single byte chosen only by the length argument. firstTimestampKey is 5.
            decodeDelta = -1
            decodeOffset = (decodeDelta + 1).toByte()
            firstTimestampKey = (decodeOffset + 5).toByte()
            val nameHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), firstTimestampKey.toShort(), nameHolder)
            // getLong(null) reads a static long field. A field of another type, or an instance
            // field, throws, and that exception becomes the RuntimeException below.
            timestampClass.getField(nameHolder[0] as String).getLong(null)
        } catch (e: Exception) {
            throw RuntimeException()
        }
        val intType = Int::class.javaPrimitiveType
        var firstCached = false
        // -1 marks a timestamp that was never stored, so the status is computed without reading
        // the clock.
        if (firstTimestamp != -1L) {
            // The stored status stays valid while the stored time plus 1868 is not earlier than
            // now. For example, a timestamp of 1000 still counts at 2868 but not at 2869.
            val firstDeadline = firstTimestamp + 1868L
            // The clock is a no-arg static method, looked up with getDeclaredMethod on each read
            // and invoked with a null receiver. Its result must be a Long.
            val now = try {
                Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
            } catch (e: Exception) {
                throw RuntimeException()
            }
            firstCached = firstDeadline >= now
        }
        val firstStatus: Array<Any?>?
        if (firstCached) {
            flowBranch = (flowCounter + 7) % 128
            val statusClass = ReflectionCache.resolveClass(
                View.MeasureSpec.getSize(0) + 1078,
                KeyEvent.keyCodeFromString("").toChar(),
                (ViewConfiguration.getFadingEdgeLength() shr 16) + 19
            ) as Class<*>
            val statusHolder = arrayOfNulls<Any>(1)
            // Name length 0 picks the first status field, and the store in the else branch uses
            // the same length, so the read and the write use one name.
            decodeTableA(decodeDelta, decodeOffset.toShort(), decodeOffset.toShort(), statusHolder)
            // get(null) reads the stored status from a static field. It must be an object array,
            // because select is looked up with an Object[] parameter.
            val storedStatus = statusClass.getField(statusHolder[0] as String).get(null)
            // On the stored path, the index method maps the fixed constant and defaultArgument 0
            // to an int. The select method then takes the stored value and that index and returns
            // the status array.
            firstStatus = try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = -1132064756
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    val indexClass = ReflectionCache.resolveClass(
                        compareToZero(fraction) + 1078,
                        View.MeasureSpec.getMode(0).toChar(),
                        18 - ImageFormat.getBitsPerPixel(0)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                    // Each index lookup names two int parameters, which matches the two boxed Int
                    // arguments passed to invoke.
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = storedStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    // Process.myPid shifted right by 22 goes into the class index. Like the other
                    // derived arguments, it is used only until a select Method is cached.
                    val classIndex = (Process.myPid() shr 22) + 2572
                    val length = PointF.length(0.0f, 0.0f)
                    selectMethod = (ReflectionCache.resolveClass(
                        classIndex,
                        (20603 - compareToZero(length)).toChar(),
                        18 - ExpandableListView.getPackedPositionType(0L)
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs) as Array<Any?>?
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        } else {
            // On the fresh path, a static method named through decodeString receives this instance
            // and returns an int. That int goes to the status method together with a fixed
            // constant.
            val codeClassKey = Gravity.getAbsoluteGravity(0, 0) + 53003
            val codeClassHolder = arrayOfNulls<Any>(1)
            decodeString("", codeClassKey, codeClassHolder)
            val codeClass = Class.forName((codeClassHolder[0] as String).intern())
            val codeMethodKey = 34721 - TextUtils.getOffsetAfter("", 0)
            val codeMethodHolder = arrayOfNulls<Any>(1)
            decodeString("", codeMethodKey, codeMethodHolder)
            // getMethod looks up a method with one Object parameter, which is then invoked with a
            // null receiver and this. The cast requires an Int result.
            val instanceCode = codeClass.getMethod((codeMethodHolder[0] as String).intern(), Any::class.java)
                .invoke(null, this) as Int
            // The status method takes two ints and returns the status array used below. A null
            // result fails at the !! when the array is first read.
            val computedStatus = try {
                val args = arrayOfNulls<Any>(2)
                args[1] = -1132064756
                args[0] = instanceCode
                val cache = ReflectionCache.cache
                var statusMethod = cache[-588393519]
                if (statusMethod == null) {
                    val statusMethodClass = ReflectionCache.resolveClass(
                        1078 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                        TextUtils.getTrimmedLength("").toChar(),
                        19 - TextUtils.indexOf("", "")
                    ) as Class<*>
                    // The name key is tableA's size narrowed to a byte, so decodeTableA returns
                    // the name for that length. tableA must be non-null here.
                    val nameKey = tableA!!.size.toByte()
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), nameKey.toShort(), nameHolder)
                    statusMethod = statusMethodClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[-588393519] = statusMethod
                }
                (statusMethod as Method).invoke(null, *args) as Array<Any?>?
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Stores the computed status before reading the clock, then stores the time under name
            // key 5, so the next call within the window takes the stored path.
            val statusClass = ReflectionCache.resolveClass(
                Process.getGidForName("") + 1079,
                (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(),
                19 - (ViewConfiguration.getEdgeSlop() shr 16)
            ) as Class<*>
            val statusHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), decodeOffset.toShort(), statusHolder)
            // set(null, ...) writes a static field, so every instance and every later call reads
            // this status while its timestamp is fresh.
            statusClass.getField(statusHolder[0] as String).set(null, computedStatus)
            val now = try {
                Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
            } catch (e: Exception) {
                throw RuntimeException()
            }
            val timestampClass = ReflectionCache.resolveClass(
                1078 - Gravity.getAbsoluteGravity(0, 0),
                TextUtils.getOffsetAfter("", 0).toChar(),
                19 - TextUtils.getCapsMode("", 0, 0)
            ) as Class<*>
            val timestampHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), firstTimestampKey.toShort(), timestampHolder)
            timestampClass.getField(timestampHolder[0] as String).set(null, now)
            firstStatus = computedStatus
        }
        // Status layout as read here: slots 0 and 1 hold IntArrays whose first values are
        // compared, and slot 3 holds the entry for the index method. A null status or a slot of
        // the wrong type throws.
        val firstReference = (firstStatus!![1] as IntArray)[0]
        val firstResult = (firstStatus[0] as IntArray)[0]
        // On a match, the entry from slot 3 goes through the index and select methods. The select
        // result is discarded, so only its side effects count.
        if (firstResult == firstReference) {
            val entry = (firstStatus[3] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = entry
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val classIndex = 1078 - (ViewConfiguration.getTapTimeout() shr 16)
                    val classKey = View.combineMeasuredStates(0, 0).toChar()
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val indexClass = ReflectionCache.resolveClass(
                        classIndex,
                        classKey,
                        compareToZero(zoomTimeout) + 18
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = firstStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    selectMethod = (ReflectionCache.resolveClass(
                        -16774644 - Color.rgb(0, 0, 0),
                        (20603 - Color.blue(0)).toChar(),
                        18 - ExpandableListView.getPackedPositionType(0L)
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        } else {
            ArrayList<String>().add(firstStatus[2] as String)
            Toast.makeText(null, firstResult / ((firstResult - 1) * firstResult % 2), 0).show()
            // The mismatch path also passes slot 3 through the same index and select steps.
            val entry = (firstStatus[3] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = entry
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val cpuTime = Process.getElapsedCpuTime()
                    val indexClass = ReflectionCache.resolveClass(
                        1079 - compareToZero(cpuTime),
                        ExpandableListView.getPackedPositionGroup(0L).toChar(),
                        18 - TextUtils.indexOf("", '0', 0, 0)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = firstStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    selectMethod = (ReflectionCache.resolveClass(
                        TextUtils.lastIndexOf("", '0') + 2573,
                        (20602 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                        TextUtils.indexOf("", '0') + 19
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // The second check repeats the pattern with a window of 1993, status name key 7, and
        // timestamp name key 6 (0 or 6).
        val secondTimestampKey: Byte
        val secondTimestamp = try {
            val timestampClass = ReflectionCache.resolveClass(
                Drawable.resolveOpacity(0, 0) + 1078,
                (TextUtils.indexOf("", '0') + 1).toChar(),
                18 - ExpandableListView.getPackedPositionChild(0L)
            ) as Class<*>
            secondTimestampKey = (decodeOffset.toInt() or 6).toByte()
            val nameHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), nameHolder)
            timestampClass.getField(nameHolder[0] as String).getLong(null)
        } catch (e: Exception) {
            throw RuntimeException()
        }
        var secondCached = false
        if (secondTimestamp != -1L) {
            // In this part, flowCounter changes only when a second timestamp exists, so the later
            // parity tests depend on whether one was ever stored.
            flowCounter = (flowBranch + 109) % 128
            val secondDeadline = secondTimestamp + 1993L
            val now = try {
                Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
            } catch (e: Exception) {
                throw RuntimeException()
            }
            // As in the first check, the stored path is taken while the deadline is at least now,
            // and equality counts as valid.
            secondCached = secondDeadline >= now
        }
        val secondStatus: Array<Any?>?
        if (secondCached) {
            // The odd and even branches run the same steps. They differ only in the second index
            // argument, which is 1 in the odd branch and defaultArgument 0 in the other.
            val branch = flowBranch + 17
            flowCounter = branch % 128
            val selected: Any?
            if (branch % 2 != 0) {
                val statusClassIndex = View.getDefaultSize(0, 0) + 1078
                val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                val statusClass = ReflectionCache.resolveClass(
                    statusClassIndex,
                    (1 - compareToZero(actionTimeout)).toChar(),
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19
                ) as Class<*>
                val statusHolder = arrayOfNulls<Any>(1)
                decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset.toInt() or 7).toByte().toShort(), statusHolder)
                // Name key 7 reads the second stored status, the same key the fresh path uses when
                // it stores one.
                val storedStatus = statusClass.getField(statusHolder[0] as String).get(null)
                selected = try {
                    val indexArgs = arrayOfNulls<Any>(2)
                    indexArgs[1] = 1
                    indexArgs[0] = 1302343751
                    val cache = ReflectionCache.cache
                    var indexMethod = cache[indexMethodKey]
                    if (indexMethod == null) {
                        val indexClass = ReflectionCache.resolveClass(
                            Color.argb(0, 0, 0, 0) + 1078,
                            (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                            TextUtils.indexOf("", "") + 19
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                        indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                        cache[indexMethodKey] = indexMethod
                    }
                    val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                    val selectArgs = arrayOfNulls<Any>(2)
                    selectArgs[1] = index
                    selectArgs[0] = storedStatus
                    var selectMethod = cache[selectMethodKey]
                    if (selectMethod == null) {
                        val selectClassIndex = TextUtils.indexOf("", '0', 0, 0) + 2573
                        // compareToMinusOne of the thread CPU time feeds the class key. Like the
                        // other derived arguments, it is used only while selectMethodKey has no
                        // cached Method.
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        selectMethod = (ReflectionCache.resolveClass(
                            selectClassIndex,
                            (20604 - compareToMinusOne(threadTime)).toChar(),
                            17 - KeyEvent.getModifierMetaStateMask().toByte()
                        ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                        cache[selectMethodKey] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            } else {
                val statusClass = ReflectionCache.resolveClass(
                    TextUtils.indexOf("", '0', 0) + 1079,
                    (Process.myTid() shr 22).toChar(),
                    Process.getGidForName("") + 20
                ) as Class<*>
                val statusHolder = arrayOfNulls<Any>(1)
                decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset.toInt() or 7).toByte().toShort(), statusHolder)
                // Performs the same read as the odd branch, from a class resolved with different
                // arguments.
                val storedStatus = statusClass.getField(statusHolder[0] as String).get(null)
                selected = try {
                    val indexArgs = arrayOfNulls<Any>(2)
                    indexArgs[1] = defaultArgument
                    indexArgs[0] = 1302343751
                    val cache = ReflectionCache.cache
                    var indexMethod = cache[indexMethodKey]
                    if (indexMethod == null) {
                        val indexClass = ReflectionCache.resolveClass(
                            1078 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                            Color.argb(0, 0, 0, 0) + 19
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                        indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                        cache[indexMethodKey] = indexMethod
                    }
                    val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                    val selectArgs = arrayOfNulls<Any>(2)
                    selectArgs[1] = index
                    selectArgs[0] = storedStatus
                    var selectMethod = cache[selectMethodKey]
                    if (selectMethod == null) {
                        selectMethod = (ReflectionCache.resolveClass(
                            KeyEvent.getModifierMetaStateMask().toByte() + 2573,
                            ((ViewConfiguration.getPressedStateDuration() shr 16) + 20603).toChar(),
                            18 - TextUtils.getTrimmedLength("")
                        ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                        cache[selectMethodKey] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Casts the selected value to a nullable array. A null selection passes this cast and
            // fails at the !! below, and a non-array fails here with ClassCastException.
            secondStatus = selected as Array<Any?>?
        } else {
            // On the fresh path, a no-arg static method named by decodeString returns a Context.
            // When that Context is non-null, it is replaced by its application context.
            val contextClassKey = 4079 - Color.red(0)
            val contextClassHolder = arrayOfNulls<Any>(1)
            decodeString("", contextClassKey, contextClassHolder)
            val contextClass = Class.forName((contextClassHolder[0] as String).intern())
            val contextMethodKey = 49003 - TextUtils.indexOf("", "", 0)
            val contextMethodHolder = arrayOfNulls<Any>(1)
            decodeString("", contextMethodKey, contextMethodHolder)
            // Invoked with a null receiver. A null result leaves appContext null, and the status
            // method then receives null.
            var appContext = contextClass.getMethod((contextMethodHolder[0] as String).intern()).invoke(null) as Context?
            if (appContext != null) {
                appContext = appContext.applicationContext
            }
            val codeClassKey = 53003 - View.resolveSizeAndState(0, 0, 0)
            val codeClassHolder = arrayOfNulls<Any>(1)
            decodeString("", codeClassKey, codeClassHolder)
            val codeClass = Class.forName((codeClassHolder[0] as String).intern())
            val codeMethodKey = View.resolveSizeAndState(0, 0, 0) + 34721
            val codeMethodHolder = arrayOfNulls<Any>(1)
            decodeString("", codeMethodKey, codeMethodHolder)
            val instanceCode = codeClass.getMethod((codeMethodHolder[0] as String).intern(), Any::class.java)
                .invoke(null, this) as Int
            // This status method takes (Context, int, int): the possibly null context, the
            // instance code and a fixed constant.
            val computedStatus = try {
                val args = arrayOfNulls<Any>(3)
                args[2] = 1302343751
                args[1] = instanceCode
                args[0] = appContext
                val cache = ReflectionCache.cache
                var statusMethod = cache[-200742672]
                if (statusMethod == null) {
                    val statusMethodClass = ReflectionCache.resolveClass(
                        1078 - (ViewConfiguration.getTouchSlop() shr 8),
                        TextUtils.getOffsetAfter("", 0).toChar(),
                        18 - TextUtils.indexOf("", '0')
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), firstTimestampKey.toShort(), nameHolder)
                    statusMethod = statusMethodClass.getMethod(nameHolder[0] as String, Context::class.java, intType, intType)
                    cache[-200742672] = statusMethod
                }
                (statusMethod as Method).invoke(null, *args) as Array<Any?>?
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Without an application context the status is used but not stored.
            if (appContext != null) {
                val statusClass = ReflectionCache.resolveClass(
                    TextUtils.indexOf("", "", 0, 0) + 1078,
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                    18 - TextUtils.indexOf("", '0')
                ) as Class<*>
                val statusHolder = arrayOfNulls<Any>(1)
                decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset.toInt() or 7).toByte().toShort(), statusHolder)
                // Stores the status under name key 7, the key the stored path reads.
                statusClass.getField(statusHolder[0] as String).set(null, computedStatus)
                val now = try {
                    Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
                } catch (e: Exception) {
                    throw RuntimeException()
                }
                val timestampClassIndex = 1078 - KeyEvent.getDeadChar(0, 0)
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val timestampClass = ReflectionCache.resolveClass(
                    timestampClassIndex,
                    compareToZero(fraction).toChar(),
                    19 - (Process.myPid() shr 22)
                ) as Class<*>
                val timestampHolder = arrayOfNulls<Any>(1)
                decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), timestampHolder)
                // The timestamp name key is 6, matching the read at the start of this check.
                timestampClass.getField(timestampHolder[0] as String).set(null, now)
            }
            secondStatus = computedStatus
        }
        // Uses the same slot layout as the first status: slots 0 and 1 are compared, and slot 3
        // goes to the index method.
        val secondReference = (secondStatus!![1] as IntArray)[0]
        val secondResult = (secondStatus[0] as IntArray)[0]
        if (secondResult == secondReference) {
            val entry = (secondStatus[3] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = entry
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val length = PointF.length(0.0f, 0.0f)
                    val cpuTime = Process.getElapsedCpuTime()
                    val minVolume = AudioTrack.getMinVolume()
                    val indexClass = ReflectionCache.resolveClass(
                        1078 - compareToZero(length),
                        (1 - compareToZero(cpuTime)).toChar(),
                        compareToZero(minVolume) + 19
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = secondStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    val selectClassIndex = ExpandableListView.getPackedPositionChild(0L) + 2573
                    val maxVolume = AudioTrack.getMaxVolume()
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    selectMethod = (ReflectionCache.resolveClass(
                        selectClassIndex,
                        (20604 - compareToZero(maxVolume)).toChar(),
                        19 - compareToMinusOne(threadTime)
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        } else {
            Toast.makeText(null, secondResult / ((secondResult - 1) * secondResult % 2), 0).show()
            // The mismatch path still passes slot 3 through index and select, like the match path.
            val entry = (secondStatus[3] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = entry
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val indexClass = ReflectionCache.resolveClass(
                        (ViewConfiguration.getTapTimeout() shr 16) + 1078,
                        (-1 - ImageFormat.getBitsPerPixel(0)).toChar(),
                        19 - Color.green(0)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset + 3).toByte().toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = secondStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    val selectClassIndex = 2572 - (ViewConfiguration.getTouchSlop() shr 8)
                    val selectClassKey = (ExpandableListView.getPackedPositionType(0L) + 20603).toChar()
                    val maxVolume = AudioTrack.getMaxVolume()
                    selectMethod = (ReflectionCache.resolveClass(
                        selectClassIndex,
                        selectClassKey,
                        compareToZero(maxVolume) + 17
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // The third check uses a window of 1961, status name key 6 and timestamp name key 3. Its
        // classes come from resolveClass indices built from 1096 or 1097 rather than 1078.
        val thirdTimestampKey: Byte
        val thirdCached: Boolean
        try {
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val timestampClass = ReflectionCache.resolveClass(
                compareToZero(fraction) + 1097,
                View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                19 - (ViewConfiguration.getScrollBarSize() shr 8)
            ) as Class<*>
            thirdTimestampKey = (decodeOffset + 3).toByte()
            val nameHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), nameHolder)
            val thirdTimestamp = timestampClass.getField(nameHolder[0] as String).getLong(null)
            // && reads the clock only when a timestamp is stored. Any exception here, including
            // one from the clock, becomes a RuntimeException.
            thirdCached = thirdTimestamp != -1L &&
                thirdTimestamp + 1961L >= (Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long)
        } catch (e: Exception) {
            throw RuntimeException()
        }
        val thirdStatus: Array<Any?>?
        if (thirdCached) {
            val statusClass = ReflectionCache.resolveClass(
                TextUtils.getCapsMode("", 0, 0) + 1097,
                (Process.myTid() shr 22).toChar(),
                ExpandableListView.getPackedPositionGroup(0L) + 19
            ) as Class<*>
            val statusHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), statusHolder)
            val storedStatus = statusClass.getField(statusHolder[0] as String).get(null)
            // This stage caches its index and select methods under 506970148 and 295923959,
            // separate from the keys the other checks share.
            thirdStatus = try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = -2122449992
                val cache = ReflectionCache.cache
                var indexMethod = cache[506970148]
                if (indexMethod == null) {
                    val indexClass = ReflectionCache.resolveClass(
                        1096 - TextUtils.lastIndexOf("", '0', 0, 0),
                        (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        19 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    // The index name here is decoded with key 6, unlike the length-3 name used
                    // under indexMethodKey.
                    decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[506970148] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = storedStatus
                var selectMethod = cache[295923959]
                if (selectMethod == null) {
                    val selectClassIndex = TextUtils.indexOf("", '0', 0, 0) + 2518
                    val selectClassKey = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                    val realtime = SystemClock.elapsedRealtime()
                    selectMethod = (ReflectionCache.resolveClass(
                        selectClassIndex,
                        selectClassKey,
                        19 - compareToZero(realtime)
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[295923959] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs) as Array<Any?>?
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        } else {
            val length = PointF.length(0.0f, 0.0f)
            val codeClassKey = compareToZero(length) + 53003
            val codeClassHolder = arrayOfNulls<Any>(1)
            decodeString("", codeClassKey, codeClassHolder)
            val codeClass = Class.forName((codeClassHolder[0] as String).intern())
            val codeMethodKey = 34721 - View.MeasureSpec.makeMeasureSpec(0, 0)
            val codeMethodHolder = arrayOfNulls<Any>(1)
            decodeString("", codeMethodKey, codeMethodHolder)
            val instanceCode = codeClass.getMethod((codeMethodHolder[0] as String).intern(), Any::class.java)
                .invoke(null, this) as Int
            // This status method takes three ints: the instance code, defaultArgument 0 and a
            // fixed constant.
            val computedStatus = try {
                val args = arrayOfNulls<Any>(3)
                args[2] = -2122449992
                args[1] = defaultArgument
                args[0] = instanceCode
                val cache = ReflectionCache.cache
                var statusMethod = cache[-2057214110]
                if (statusMethod == null) {
                    val methodLength = PointF.length(0.0f, 0.0f)
                    val statusMethodClass = ReflectionCache.resolveClass(
                        1097 - compareToZero(methodLength),
                        (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                        19 - TextUtils.indexOf("", "", 0)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), (decodeOffset.toInt() or 7).toByte().toShort(), nameHolder)
                    statusMethod = statusMethodClass.getMethod(nameHolder[0] as String, intType, intType, intType)
                    cache[-2057214110] = statusMethod
                }
                (statusMethod as Method).invoke(null, *args) as Array<Any?>?
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The computed status is stored with key 6 and the time with key 3, so the next call
            // within the window finds both.
            val statusClassIndex = KeyEvent.keyCodeFromString("") + 1097
            val uptime = SystemClock.uptimeMillis()
            val statusClass = ReflectionCache.resolveClass(
                statusClassIndex,
                (1 - compareToZero(uptime)).toChar(),
                ExpandableListView.getPackedPositionGroup(0L) + 19
            ) as Class<*>
            val statusHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), statusHolder)
            statusClass.getField(statusHolder[0] as String).set(null, computedStatus)
            val now = try {
                Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
            } catch (e: Exception) {
                throw RuntimeException()
            }
            val timestampClass = ReflectionCache.resolveClass(
                1097 - (ViewConfiguration.getScrollBarSize() shr 8),
                View.MeasureSpec.getMode(0).toChar(),
                (ViewConfiguration.getEdgeSlop() shr 16) + 19
            ) as Class<*>
            val timestampHolder = arrayOfNulls<Any>(1)
            decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), timestampHolder)
            // The timestamp is written last, so a failure while storing the status leaves the old
            // timestamp in place.
            timestampClass.getField(timestampHolder[0] as String).set(null, now)
            thirdStatus = computedStatus
        }
        // Unlike the first two checks, a match here takes the index input from slot 9. A mismatch
        // skips the rest and ends at the RuntimeException at the end of the method.
        val thirdReference = (thirdStatus!![1] as IntArray)[0]
        val thirdResult = (thirdStatus[0] as IntArray)[0]
        if (thirdResult == thirdReference) {
            val entry = (thirdStatus[9] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = entry
                val cache = ReflectionCache.cache
                var indexMethod = cache[506970148]
                if (indexMethod == null) {
                    val indexClassIndex = Color.red(0) + 1097
                    val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                    val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                    val indexClass = ReflectionCache.resolveClass(
                        indexClassIndex,
                        (1 - compareToZero(realtimeNanos)).toChar(),
                        compareToZero(actionTimeout) + 18
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), secondTimestampKey.toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[506970148] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = thirdStatus
                var selectMethod = cache[295923959]
                if (selectMethod == null) {
                    selectMethod = (ReflectionCache.resolveClass(
                        2517 - (ViewConfiguration.getScrollBarSize() shr 8),
                        ExpandableListView.getPackedPositionType(0L).toChar(),
                        18 - View.MeasureSpec.getSize(0)
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[295923959] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
                // After the select step, a no-arg static method cached under -1009318875 is
                // called. It runs only when the third result matches its reference.
                var startMethod = cache[-1009318875]
                if (startMethod == null) {
                    val startClassIndex = 378 - ImageFormat.getBitsPerPixel(0)
                    val startClassKey = (15513 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar()
                    val scrollFriction = ViewConfiguration.getScrollFriction()
                    startMethod = (ReflectionCache.resolveClass(
                        startClassIndex,
                        startClassKey,
                        47 - compareToZero(scrollFriction)
                    ) as Class<*>).getMethod("")
                    cache[-1009318875] = startMethod
                }
                (startMethod as Method).invoke(null)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // This flowBranch value, together with any update in the fourth check, sets the parity
            // for the final slot choice.
            flowBranch = (flowCounter + 115) % 128

            val fourthTable: ByteArray?
            val fourthCached: Boolean
            try {
                val timestampClass = ReflectionCache.resolveClass(
                    1078 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                    TextUtils.indexOf("", "").toChar(),
                    19 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                ) as Class<*>
                // tableA is captured once. Its size, narrowed to a byte, names the fourth
                // timestamp both when it is read here and when it is written below.
                fourthTable = tableA
                val fourthTimestampKey = fourthTable!!.size.toByte()
                val nameHolder = arrayOfNulls<Any>(1)
                decodeTableA(decodeDelta, decodeOffset.toShort(), fourthTimestampKey.toShort(), nameHolder)
                val fourthTimestamp = timestampClass.getField(nameHolder[0] as String).getLong(null)
                // The fourth window is 1905, and, as in the third check, the clock is read only
                // when a timestamp is stored.
                fourthCached = fourthTimestamp != -1L &&
                    fourthTimestamp + 1905L >= (Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long)
            } catch (e: Exception) {
                throw RuntimeException()
            }
            val fourthStatus: Array<Any?>?
            if (fourthCached) {
                val statusClass = ReflectionCache.resolveClass(
                    1078 - KeyEvent.normalizeMetaState(0),
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                    19 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                ) as Class<*>
                val statusHolder = arrayOfNulls<Any>(1)
                // Name key 3 reads the fourth stored status, the same key used when the computed
                // status is stored below.
                decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), statusHolder)
                val storedStatus = statusClass.getField(statusHolder[0] as String).get(null)
                fourthStatus = try {
                    val indexArgs = arrayOfNulls<Any>(2)
                    indexArgs[1] = defaultArgument
                    indexArgs[0] = -1241606749
                    val cache = ReflectionCache.cache
                    var indexMethod = cache[indexMethodKey]
                    if (indexMethod == null) {
                        val indexClass = ReflectionCache.resolveClass(
                            1078 - (KeyEvent.getMaxKeyCode() shr 16),
                            (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                            -16777197 - Color.rgb(0, 0, 0)
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), nameHolder)
                        indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                        cache[indexMethodKey] = indexMethod
                    }
                    val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                    val selectArgs = arrayOfNulls<Any>(2)
                    selectArgs[1] = index
                    selectArgs[0] = storedStatus
                    var selectMethod = cache[selectMethodKey]
                    if (selectMethod == null) {
                        selectMethod = (ReflectionCache.resolveClass(
                            2572 - Color.argb(0, 0, 0, 0),
                            (TextUtils.indexOf("", "", 0, 0) + 20603).toChar(),
                            18 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                        ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                        cache[selectMethodKey] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs) as Array<Any?>?
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            } else {
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val contextClassKey = 4079 - compareToZero(fraction)
                val contextClassHolder = arrayOfNulls<Any>(1)
                decodeString("", contextClassKey, contextClassHolder)
                val contextClass = Class.forName((contextClassHolder[0] as String).intern())
                val contextMethodKey = (ViewConfiguration.getFadingEdgeLength() shr 16) + 49003
                val contextMethodHolder = arrayOfNulls<Any>(1)
                decodeString("", contextMethodKey, contextMethodHolder)
                val foundContext = contextClass.getMethod((contextMethodHolder[0] as String).intern()).invoke(null) as Context?
                val appContext = if (foundContext != null) foundContext.applicationContext else foundContext
                val codeClassKey = 53003 - Gravity.getAbsoluteGravity(0, 0)
                val codeClassHolder = arrayOfNulls<Any>(1)
                decodeString("", codeClassKey, codeClassHolder)
                val codeClass = Class.forName((codeClassHolder[0] as String).intern())
                val codeMethodKey = (Process.myPid() shr 22) + 34721
                val codeMethodHolder = arrayOfNulls<Any>(1)
                decodeString("", codeMethodKey, codeMethodHolder)
                val instanceCode = codeClass.getMethod((codeMethodHolder[0] as String).intern(), Any::class.java)
                    .invoke(null, this) as Int
                val computedStatus = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = -1241606749
                    args[1] = instanceCode
                    args[0] = appContext
                    val cache = ReflectionCache.cache
                    var statusMethod = cache[1850241326]
                    if (statusMethod == null) {
                        val statusMethodClass = ReflectionCache.resolveClass(
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1078,
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            TextUtils.getOffsetAfter("", 0) + 19
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), nameHolder)
                        statusMethod = statusMethodClass.getMethod(nameHolder[0] as String, Context::class.java, intType, intType)
                        cache[1850241326] = statusMethod
                    }
                    (statusMethod as Method).invoke(null, *args) as Array<Any?>?
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Without an application context the status is used but not stored.
                if (appContext != null) {
                    // The parity of flowCounter + 37 picks one of two branches. Each stores the
                    // status with key 3 and then picks the timestamp class and the name derived
                    // from tableA's size.
                    val branch = flowCounter + 37
                    flowBranch = branch % 128
                    val now: Long
                    val timestampClass: Class<*>
                    val timestampName: Any?
                    if (branch % 2 == 0) {
                        val statusClass = ReflectionCache.resolveClass(
                            1078 - Color.blue(0),
                            (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19
                        ) as Class<*>
                        val statusHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), statusHolder)
                        statusClass.getField(statusHolder[0] as String).set(null, computedStatus)
                        now = try {
                            Class.forName(timeClassName).getDeclaredMethod(timeMethodName)
                                .invoke(null, *arrayOfNulls<Any>(1)) as Long
                        } catch (e: Exception) {
                            throw RuntimeException()
                        }
                        val timestampClassIndex = 1078 - View.MeasureSpec.getSize(0)
                        val timestampClassKey = (TextUtils.indexOf("", '0', 0) + 1).toChar()
                        val complexValue = TypedValue.complexToFloat(0)
                        timestampClass = ReflectionCache.resolveClass(
                            timestampClassIndex,
                            timestampClassKey,
                            compareToZero(complexValue) + 19
                        ) as Class<*>
                        val nameKey = fourthTable!!.size.toByte()
                        val timestampHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), nameKey.toShort(), timestampHolder)
                        timestampName = timestampHolder[0]
                    } else {
                        val uptime = SystemClock.uptimeMillis()
                        val statusClassIndex = 1079 - compareToZero(uptime)
                        val statusClassKey = ExpandableListView.getPackedPositionGroup(0L).toChar()
                        val minVolume = AudioTrack.getMinVolume()
                        val statusClass = ReflectionCache.resolveClass(
                            statusClassIndex,
                            statusClassKey,
                            19 - compareToZero(minVolume)
                        ) as Class<*>
                        val statusHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), statusHolder)
                        statusClass.getField(statusHolder[0] as String).set(null, computedStatus)
                        now = try {
                            Class.forName(timeClassName).getDeclaredMethod(timeMethodName).invoke(null) as Long
                        } catch (e: Exception) {
                            throw RuntimeException()
                        }
                        val maxVolume = AudioTrack.getMaxVolume()
                        val timestampFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        timestampClass = ReflectionCache.resolveClass(
                            1079 - compareToZero(maxVolume),
                            compareToZero(timestampFraction).toChar(),
                            18 - ImageFormat.getBitsPerPixel(0)
                        ) as Class<*>
                        val nameKey = fourthTable!!.size.toByte()
                        val timestampHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), nameKey.toShort(), timestampHolder)
                        timestampName = timestampHolder[0]
                    }
                    // The timestamp field is written once, after either branch has chosen its
                    // class and name.
                    timestampClass.getField(timestampName as String).set(null, now)
                }
                fourthStatus = computedStatus
            }
            val fourthReference = (fourthStatus!![1] as IntArray)[0]
            if ((fourthStatus[0] as IntArray)[0] != fourthReference) {
                throw NullPointerException()
            }
            // The parity of flowBranch + 91 picks the index input: odd uses slot 5 and even uses
            // slot 3. For example, flowBranch 61 gives 152, which is even, so slot 3 is used.
            val finalBranch = flowBranch + 91
            flowCounter = finalBranch % 128
            if (finalBranch % 2 != 0) {
                val finalEntry = (fourthStatus[5] as IntArray)[0]
                try {
                    val indexArgs = arrayOfNulls<Any>(2)
                    indexArgs[1] = defaultArgument
                    indexArgs[0] = finalEntry
                    val cache = ReflectionCache.cache
                    var indexMethod = cache[indexMethodKey]
                    if (indexMethod == null) {
                        val indexClass = ReflectionCache.resolveClass(
                            1078 - (ViewConfiguration.getScrollBarSize() shr 8),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                            19 - (ViewConfiguration.getTapTimeout() shr 16)
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), nameHolder)
                        indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                        cache[indexMethodKey] = indexMethod
                    }
                    val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                    val selectArgs = arrayOfNulls<Any>(2)
                    selectArgs[1] = index
                    selectArgs[0] = fourthStatus
                    var selectMethod = cache[selectMethodKey]
                    if (selectMethod == null) {
                        selectMethod = (ReflectionCache.resolveClass(
                            2572 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            (Color.rgb(0, 0, 0) + 16797819).toChar(),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 18
                        ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                        cache[selectMethodKey] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs)
                    // Both final paths return right after their select call, so the code after
                    // this if block runs only when the third check did not match.
                    return
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The even parity case reaches here and uses slot 3 of the fourth status.
            val finalEntry = (fourthStatus[3] as IntArray)[0]
            try {
                val indexArgs = arrayOfNulls<Any>(2)
                indexArgs[1] = defaultArgument
                indexArgs[0] = finalEntry
                val cache = ReflectionCache.cache
                var indexMethod = cache[indexMethodKey]
                if (indexMethod == null) {
                    val indexClass = ReflectionCache.resolveClass(
                        KeyEvent.getDeadChar(0, 0) + 1078,
                        (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        18 - ExpandableListView.getPackedPositionChild(0L)
                    ) as Class<*>
                    val nameHolder = arrayOfNulls<Any>(1)
                    decodeTableA(decodeDelta, decodeOffset.toShort(), thirdTimestampKey.toShort(), nameHolder)
                    indexMethod = indexClass.getMethod(nameHolder[0] as String, intType, intType)
                    cache[indexMethodKey] = indexMethod
                }
                val index = (indexMethod as Method).invoke(null, *indexArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = index
                selectArgs[0] = fourthStatus
                var selectMethod = cache[selectMethodKey]
                if (selectMethod == null) {
                    val selectClassIndex = TextUtils.indexOf("", '0') + 2573
                    val selectClassKey = (TextUtils.getCapsMode("", 0, 0) + 20603).toChar()
                    val complexValue = TypedValue.complexToFloat(0)
                    selectMethod = (ReflectionCache.resolveClass(
                        selectClassIndex,
                        selectClassKey,
                        compareToZero(complexValue) + 18
                    ) as Class<*>).getMethod("", Array<Any>::class.java, intType)
                    cache[selectMethodKey] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs)
                return
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        val failures: MutableList<String> = ArrayList()
        failures.add(thirdStatus[2] as String)
        failures.add(thirdStatus[3] as String)
        failures.add(thirdStatus[4] as String)
        failures.add(thirdStatus[5] as String)
        failures.add(thirdStatus[6] as String)
        failures.add(thirdStatus[7] as String)
        failures.add(thirdStatus[8] as String)
        // The third check's result code becomes the exception message, e.g. a result of 7 gives
        // the message "7".
        throw RuntimeException(thirdResult.toString())
    }

    override fun stopLogging(): Log4keysReport {
        // Cache key for the static method with one Context parameter that builds the report. Both
        // paths share it.
        val reportMethodKey = 200198341
        // When entry is odd, flowBranch = entry % 128 is odd too, so flowBranch + 31 is even and
        // the report is returned. For example, flowCounter 0 gives entry 99 and exit 130.
        val entry = flowCounter + 99
        flowBranch = entry % 128
        if (entry % 2 == 0) {
            val callerContext = context
            try {
                val args = arrayOf<Any?>(callerContext)
                val cache = ReflectionCache.cache
                var reportMethod = cache[reportMethodKey]
                if (reportMethod == null) {
                    reportMethod = (ReflectionCache.resolveClass(
                        379 - TextUtils.indexOf("", ""),
                        (15513 - Drawable.resolveOpacity(0, 0)).toChar(),
                        46 - View.MeasureSpec.makeMeasureSpec(0, 0)
                    ) as Class<*>).getMethod("", Context::class.java)
                    cache[reportMethodKey] = reportMethod
                }
                (reportMethod as Method).invoke(null, *args) as Log4keysReport
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            throw NullPointerException()
        }
        // Passes the instance's stored context, not an application context, to the report method.
        val callerContext = context
        val report = try {
            val args = arrayOf<Any?>(callerContext)
            val cache = ReflectionCache.cache
            var reportMethod = cache[reportMethodKey]
            if (reportMethod == null) {
                reportMethod = (ReflectionCache.resolveClass(
                    Color.red(0) + 379,
                    (TextUtils.lastIndexOf("", '0', 0) + 15514).toChar(),
                    46 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                ) as Class<*>).getMethod("", Context::class.java)
                cache[reportMethodKey] = reportMethod
            }
            (reportMethod as Method).invoke(null, *args) as Log4keysReport
        } catch (e: Throwable) {
            // As elsewhere, the cause of an InvocationTargetException is rethrown, so the report
            // method's own exception reaches the caller.
            throw e.cause ?: e
        }
        val exit = flowBranch + 31
        flowCounter = exit % 128
        if (exit % 2 != 0) {
            throw NullPointerException()
        }
        return report
    }
}
