/*
 * Runs channel block processing through a CtsCipher once attach has run. processBlock decrypts a
 * byte range and copies the plaintext into the caller's buffer. processBlocks encrypts a range and
 * hands the result to BaseSecureChannel.call. attach forwards to performAttach, which resolves
 * three time-stamped state arrays kept in static fields of reflectively loaded classes, checks
 * each one, installs the cipher, writes the KeyMaterial segments and IV into the channel, and may
 * switch it to passthrough, after which the base class handles every block. The companion's
 * tables, counters and ReflectionCache entries are shared by all instances, and the static
 * initializer must fill the tables before any decode helper runs.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import channel.BaseSecureChannel
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.runtime.strings.BlockCipher
import java.lang.reflect.Method
import java.util.Arrays

/**
 * The constructor is private, so instances are created only through load. The short passed up to
 * BaseSecureChannel is the handle that load reads big-endian from the input bytes.
 */
open class SecureChannel private constructor(channelHandle: Short) : BaseSecureChannel(channelHandle) {

    /**
     * Set by performAttach from the third attach argument and null until then. The non-passthrough
     * paths of processBlock and processBlocks dereference it with !!, so calling them before
     * attach throws NullPointerException.
     */
    private var ctsCipher: CtsCipher? = null
    /**
     * Becomes true only in performAttach, after the IV tail has been written. Once true,
     * processBlock, processBlocks and processFinal defer to BaseSecureChannel and ignore
     * ctsCipher. Nothing in this class sets it back to false.
     */
    private var passthrough: Boolean = false

    companion object {
        /**
         * Read by decodeName, which subtracts successive entries from a running byte value. Its
         * size is also used as the shift argument of several decodeName calls in performAttach, so
         * changing the table's length changes which names those calls build.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed: Int = 0
        /**
         * Read by decodeMethodName, where each entry is subtracted from the previous byte to give
         * the next one. Set only by initMethodNameTable.
         */
        private var methodNameTable: ByteArray? = null
        private var methodNameSeed: Int = 0
        /**
         * Entries that decodeString passes one by one through a reflective transform to build its
         * round schedule. Once a block is processed, the transformed schedule must hold at least
         * eighteen entries, because the rounds read indices 0 to 15 and the final whitening reads
         * 16 and 17.
         */
        private var stringKey: IntArray? = null
        private var decodeCounter: Int = 0
        private var decodeSeed: Int = 0
        /**
         * branchCounter and branchSeed form a pair of mod-128 counters: most methods set one from
         * the other plus a constant, and several branches test the parity of the sum before the
         * modulo. Example: with branchSeed 1, load computes 1 + 85 = 86, sets branchCounter to 86
         * and takes the even path.
         */
        private var branchCounter: Int = 0
        private var branchSeed: Int = 0
        /**
         * Assigned once in the static initializer from a reflectively found factory method that
         * receives SecureChannel's Class. processFinal logs through it.
         */
        private val logger: Log4KeysLogger

        /**
         * Order matters here: the method-name table, name table and string key are set before the
         * logger lookup, so any decode helper reached afterwards finds non-null tables. The
         * counters are also seeded here, to 0 and 1, before load or processBlock first read them.
         */
        init {
            // Key for the logger factory in ReflectionCache.methods. The lookup reuses a cached
            // Method, and only a cache miss loads the class and resolves the method.
            val loggerKey = -697036319
            initMethodNameTable()
            decodeCounter = 0
            decodeSeed = 1
            initNameTable()
            branchCounter = 0
            branchSeed = 1
            initStringKey()
            logger = try {
                val args = arrayOf<Any?>(SecureChannel::class.java)
                val cache = ReflectionCache.methods
                var factory = cache[loggerKey]
                if (factory == null) {
                    // The class id, key character and third argument passed to
                    // ReflectionCache.loadClass are each built from a framework call result plus
                    // or minus an offset. Changing either part changes which class is loaded.
                    val classId = View.MeasureSpec.getSize(0) + 752
                    val elapsedNanos = SystemClock.elapsedRealtimeNanos()
                    factory = (ReflectionCache.loadClass(classId, (1 - elapsedNanos.compareTo(0L)).toChar(),
                        42 - ExpandableListView.getPackedPositionChild(0L)) as Class<*>)
                        .getMethod("", Class::class.java)
                    // Storing the Method under loggerKey lets later lookups with the same key skip
                    // class loading. Any other code using this key receives this same factory.
                    cache[loggerKey] = factory
                }
                (factory as Method).invoke(null, *args) as Log4KeysLogger
            } catch (ex: Throwable) {
                // Method.invoke wraps exceptions thrown by the target in
                // InvocationTargetException. The cause is therefore rethrown when present, so
                // callers see the target's own error, and exceptions without a cause are rethrown
                // unchanged. Every reflective call below uses this same pattern.
                throw ex.cause ?: ex
            }
            // branchSeed is recomputed from branchCounter after the logger is set up. With
            // branchCounter still 0 it becomes 37.
            branchSeed = (branchCounter + 37) % 128
        }

        @JvmStatic
        fun load(bytes: ByteArray, offset: Short) {
            // bytes[offset] acts as a length byte: the handle starts that many bytes plus four
            // past offset. Example: offset 10 with bytes[10] = 3 gives handleOffset 17. A negative
            // length byte moves the read before offset.
            val handleOffset = (bytes[offset.toInt()] + offset + 4).toShort()
            // The handle is read big-endian from two bytes. Only the low byte is masked, because
            // the final toShort drops any sign bits above 16. Example: 0x12, 0x34 give 0x1234, and
            // 0xFF, 0x80 give -256 + 128 = -128, which is 0xFF80. initialize receives the data
            // starting after the length byte, with that byte as the length. load keeps no
            // reference to the new instance.
            SecureChannel(((bytes[handleOffset.toInt()].toInt() shl 8) + (bytes[handleOffset + 1].toInt() and 0xff)).toShort())
                .initialize(bytes, (offset + 1).toShort(), bytes[offset.toInt()])
            // branchCounter is advanced from branchSeed, and the parity of the unreduced sum picks
            // the branch below.
            val next = branchSeed + 85
            branchCounter = next % 128
            // Counter-driven trap
            if (next % 2 != 0) {
                val crash = 12 / 0
            }
        }

        /**
         * selector, mask and hash are ignored. Only args reaches performAttach, which expects a
         * channel, KeyMaterial and CtsCipher at indices 0, 1 and 2 and returns null.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, mask: Int, hash: Int): Any? = performAttach(args)

        /**
         * Resets nameTable and nameSeed. The static initializer calls it before decodeName can
         * first run.
         */
        @JvmStatic
        fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 175
        }

        /**
         * Resets methodNameTable and methodNameSeed. The static initializer calls it first, before
         * any reflective lookup.
         */
        @JvmStatic
        fun initMethodNameTable() {
            methodNameTable = byteArrayOf()
            methodNameSeed = 106
        }

        /**
         * Resets stringKey. decodeString dereferences the transformed key with !!, so this must
         * have run before any string is decoded.
         */
        @JvmStatic
        fun initStringKey() {
            stringKey = intArrayOf()
        }

        /** Decodes an obfuscated string block by block with the string key schedule. */
        private fun decodeString(data: IntArray, length: Int, out: Array<Any?>) {
            // Three ReflectionCache keys: one for the per-entry key transform, one for the round
            // function used in each of the sixteen rounds, and one for the method that moves
            // cipher.index forward after each block.
            val advanceKey = -1262417949
            val roundKey = -1767166647
            val transformKey = 463610232
            val cipher = BlockCipher()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)
            // key starts as stringKey, and when that is non-null every entry is replaced by the
            // reflective transform's result. The key!! below throws NullPointerException when
            // stringKey is null.
            var key = stringKey
            val intType = Int::class.javaPrimitiveType
            if (key != null) {
                val count = key.size
                val transformed = IntArray(count)
                for (index in 0 until count) {
                    val entry = key[index]
                    val value: Int = try {
                        val args = arrayOf<Any?>(entry)
                        val cache = ReflectionCache.methods
                        var transform = cache[transformKey]
                        // The resolved transform is stored under transformKey, which the second
                        // transform loop below also uses. Whichever loop misses the cache first
                        // decides the Method both loops call.
                        if (transform == null) {
                            val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val classId = groupPosition.compareTo(0L) + 922
                            val classKey = (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar()
                            val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            transform = (ReflectionCache.loadClass(classId, classKey, actionTimeout.compareTo(0L) + 16) as Class<*>)
                                .getMethod("", intType)
                            cache[transformKey] = transform
                        }
                        (transform as Method).invoke(null, *args) as Int
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                    transformed[index] = value
                }
                key = transformed
            }
            // Only the length of this first transformed copy is used. The schedule's contents come
            // from a second transform pass over stringKey, which has the same length, so the
            // arraycopy below fills the schedule exactly.
            val keyLength = key!!.size
            val schedule = IntArray(keyLength)
            var source = stringKey
            if (source != null) {
                decodeCounter = (decodeSeed + 71) % 128
                val count = source.size
                val transformed = IntArray(count)
                for (index in 0 until count) {
                    val entry = source[index]
                    val value: Int = try {
                        val args = arrayOf<Any?>(entry)
                        val cache = ReflectionCache.methods
                        var transform = cache[transformKey]
                        if (transform == null) {
                            val classId = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 922
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val childPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                            transform = (ReflectionCache.loadClass(classId, fraction.compareTo(0.0f).toChar(),
                                childPosition.compareTo(0L) + 18) as Class<*>)
                                .getMethod("", intType)
                            cache[transformKey] = transform
                        }
                        (transform as Method).invoke(null, *args) as Int
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                    transformed[index] = value
                }
                source = transformed
            }
            // The transformed entries are copied into a separate schedule array, so the
            // reverseKeys calls act on this copy rather than on stringKey.
            System.arraycopy(source, 0, schedule, 0, keyLength)
            // cipher.index walks data in int units. Each pass reads data[position] and
            // data[position + 1], so data must hold an even number of ints, or the second read
            // throws ArrayIndexOutOfBoundsException.
            cipher.index = 0
            while (true) {
                val position = cipher.index
                // Decoding ends as soon as the index reaches data.size, and only the first length
                // chars are kept, so length may not exceed data.size * 2. Example: 6 ints give 12
                // chars, and length 11 drops the last one.
                if (position >= data.size) {
                    out[0] = String(chars, 0, length)
                    return
                }
                // Each int is split into a high and a low 16-bit char. The block array first holds
                // these input halves and is later overwritten with the output halves.
                val first = data[position]
                val firstHigh = (first shr 16).toChar()
                block[0] = firstHigh
                val firstLow = first.toChar()
                block[1] = firstLow
                val secondHigh = (data[position + 1] shr 16).toChar()
                block[2] = secondHigh
                val secondLow = data[position + 1].toChar()
                block[3] = secondLow
                // left and right are rebuilt from the chars. Shifting the high half by 16 and
                // adding the unsigned low half gives back data[position] and data[position + 1]
                // exactly.
                cipher.left = (firstHigh.code shl 16) + firstLow.code
                cipher.right = (secondHigh.code shl 16) + secondLow.code
                BlockCipher.reverseKeys(schedule)
                // Sixteen Feistel rounds. In each round, left is xored with schedule[step],
                // BlockCipher.round mixes it, and the reflective round method turns that into a
                // value. The halves then rotate, so old right becomes left and the method's result
                // becomes right.
                for (step in 0 until 16) {
                    cipher.left = cipher.left xor schedule[step]
                    val mixed = BlockCipher.round(cipher.left)
                    val value: Int = try {
                        // Argument order matters: the resolved Method has the signature (Any, Int,
                        // Any, Any). It receives the cipher in slots 0, 2 and 3 and the
                        // BlockCipher.round output in slot 1.
                        val args = arrayOfNulls<Any>(4)
                        args[3] = cipher
                        args[2] = cipher
                        args[1] = mixed
                        args[0] = cipher
                        val cache = ReflectionCache.methods
                        var roundMethod = cache[roundKey]
                        if (roundMethod == null) {
                            val classId = (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 181
                            val classKey = (18064 - ((Process.getThreadPriority(0) + 20) shr 6)).toChar()
                            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                            roundMethod = (ReflectionCache.loadClass(classId, classKey, 54 - zoomTimeout.compareTo(0L)) as Class<*>)
                                .getMethod("", Any::class.java, intType, Any::class.java, Any::class.java)
                            cache[roundKey] = roundMethod
                        }
                        (roundMethod as Method).invoke(null, *args) as Int
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                    cipher.left = cipher.right
                    cipher.right = value
                }
                // After the rounds the halves are swapped back. The new right is old left xor
                // schedule[16], and the new left is old right xor schedule[17]; these final steps
                // are why the schedule needs eighteen entries.
                val left = cipher.left
                val swapped = cipher.right
                cipher.left = swapped
                cipher.right = left
                val newRight = left xor schedule[16]
                cipher.right = newRight
                val newLeft = swapped xor schedule[17]
                cipher.left = newLeft
                // ushr moves the top 16 bits down without sign extension, and toChar keeps only
                // the low 16 bits, so each output int becomes exactly two chars.
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipher.reverseKeys(schedule)
                val at = cipher.index
                // The output char offset is twice the int index, because two ints yield four
                // chars. Example: index 4 writes chars 8 to 11.
                chars[at * 2] = block[0]
                chars[at * 2 + 1] = block[1]
                chars[at * 2 + 2] = block[2]
                chars[at * 2 + 3] = block[3]
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = cipher
                    args[0] = cipher
                    val cache = ReflectionCache.methods
                    var advance = cache[advanceKey]
                    if (advance == null) {
                        // On a cache miss, the advance method's name comes from decodeMethodName
                        // with all-zero arguments. With count zero, that produces a one-character
                        // name without reading methodNameTable.
                        val holder = ReflectionCache.loadClass((ViewConfiguration.getScrollBarSize() shr 8) + 1761,
                            (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                            Process.getGidForName("") + 20) as Class<*>
                        val zero: Byte = 0
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(zero.toInt(), zero.toInt(), zero.toInt(), nameOut)
                        // The advance method receives the cipher twice and is the only step in
                        // this loop that can move cipher.index. If it does not move the index
                        // forward, the while loop never reaches data.size.
                        advance = holder.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[advanceKey] = advance
                    }
                    (advance as Method).invoke(null, *args)
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
                decodeCounter = (decodeSeed + 107) % 128
            }
        }

        /** Builds a reflective method name from the method name table. */
        private fun decodeMethodName(count: Int, offset: Int, seed: Int, out: Array<Any?>) {
            // index starts at 3 - 4*offset and value at 4*seed + 117. The output has 3*count + 1
            // bytes. Example: count 2 gives last = 6 and a 7-byte array.
            var index = 3 - offset * 4
            var value = seed * 4 + 117
            val table = methodNameTable
            val last = count * 3
            val bytes = ByteArray(last + 1)
            var position: Int
            // Without a table, the first byte is recomputed as last minus the starting index. With
            // count zero the loop ends after that one byte and never touches the table. With a
            // larger count, table!! throws NullPointerException.
            if (table == null) {
                value = -index + last
                position = 0
            } else {
                position = 0
            }
            while (true) {
                bytes[position] = value.toByte()
                index++
                if (position == last) {
                    // java.lang.String(bytes, 0) uses the high-byte constructor, so each byte
                    // becomes one char from 0 to 255, with no charset decoding.
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                // Each later byte is the previous value minus the next table entry, read after
                // index has been incremented. The table must therefore hold more than 3 - 4*offset
                // + 3*count entries.
                position++
                value = -table!![index] + value
            }
        }

        /** Builds a reflective member name from the name table. */
        private fun decodeName(base: Int, shift: Int, span: Int, out: Array<Any?>) {
            // index starts at 4*base + 4 and value at 104 - shift. The name is 1 - 2*span bytes
            // long, so span must be zero or negative, or the array size is negative and the
            // allocation throws. Example: span -1 gives a three-byte name whose last position is
            // 2.
            var index = base * 4 + 4
            val doubled = span * 2
            var value = 104 - shift
            val table = nameTable
            val bytes = ByteArray(1 - doubled)
            val last = 0 - doubled
            var position = -1
            // Without a table, the starting value drops by last and index skips one entry. When
            // span is zero only one byte is produced, so the table is never read.
            if (table == null) {
                value += -last
                index++
            }
            while (true) {
                // position starts at -1, so the first increment writes index 0. The loop finishes
                // when position equals last.
                position++
                bytes[position] = value.toByte()
                if (position == last) {
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                // Each following byte is the running value minus the table entry at index, after
                // which index moves on by one.
                value += -table!![index]
                index++
            }
        }

        /** Binds the cipher to the channel and writes the key material into it. */
        private fun performAttach(args: Array<Any?>): Any? {
            // selectKey and mixKey cache the two reflective methods used to turn each state array
            // into its selected array. Every lookup site for a key shares one cache slot, so
            // whichever site misses first decides the Method used by all later sites. Each site's
            // class and name arguments must therefore resolve to the same method.
            val selectKey = 1817752003
            val mixKey = 299110162
            val zero = 0
            // args come from attach in the order channel, KeyMaterial, CtsCipher. The nullable
            // casts accept null here. channel!! throws NullPointerException when it is reached,
            // and keyMaterial!! throws only once a checkKeys call has returned true.
            val channel = args[0] as SecureChannel?
            val keyMaterial = args[1] as KeyMaterial?
            val cipher = args[2] as CtsCipher?
            branchCounter = (branchSeed + 33) % 128
            // The clock class and method names are decoded once, interned, and reused for every
            // current-time reading below, both for validity tests and for writing new stamps.
            val clockClassOut = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), TextUtils.indexOf("", "", 0) + 22, clockClassOut)
            val clockClassName = (clockClassOut[0] as String).intern()
            val clockMethodOut = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), 15 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), clockMethodOut)
            val clockMethodName = (clockMethodOut[0] as String).intern()
            val base: Byte = 0
            // With base 0, primaryShift and primarySpan are the decodeName arguments for the first
            // stamp field's name. The same triple later names the second state's create method.
            val primaryShift = (base + 5).toByte()
            val primarySpan = (primaryShift - 5).toByte()
            // firstStamp is a static long read from a field of a reflectively loaded class, and -1
            // means no stored state. Any failure while loading the class, naming the field or
            // reading it becomes a RuntimeException with no message or cause.
            val firstStamp: Long = try {
                val holder = ReflectionCache.loadClass(1078 - (Process.myTid() shr 22),
                    (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(),
                    19 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)) as Class<*>
                val nameOut = arrayOfNulls<Any>(1)
                decodeName(base.toInt(), primaryShift.toInt(), primarySpan.toInt(), nameOut)
                holder.getField(nameOut[0] as String).getLong(null)
            } catch (ex: Exception) {
                throw RuntimeException()
            }
            val intType = Int::class.javaPrimitiveType
            // Reuse the cached state while its stamp is recent; otherwise rebuild and store it.
            val firstState: Array<*> = run {
                // The stored first state is reused only when a stamp exists and stamp + 2027 is at
                // least the current clock reading. Example: stamp 10000 stays valid through a
                // reading of 12027, and a reading of 12028 forces a rebuild.
                if (firstStamp != -1L) {
                    val validUntil = firstStamp + 2027L
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (ex: Exception) {
                        throw RuntimeException()
                    }
                    if (validUntil >= now) {
                        branchSeed = (branchCounter + 121) % 128
                        val holder = ReflectionCache.loadClass(1078 - Color.red(0), Color.blue(0).toChar(),
                            19 - TextUtils.getTrimmedLength("")) as Class<*>
                        val stateShift = base
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), stateShift.toInt(), stateShift.toInt(), nameOut)
                        // cached is the static state field that the rebuild path below writes. It
                        // is passed to select without a null check.
                        val cached = holder.getField(nameOut[0] as String).get(null)
                        try {
                            val mixArgs = arrayOfNulls<Any>(2)
                            mixArgs[1] = zero
                            mixArgs[0] = -659768117
                            val cache = ReflectionCache.methods
                            var mix = cache[mixKey]
                            if (mix == null) {
                                val mixHolder = ReflectionCache.loadClass(1077 - TextUtils.lastIndexOf("", '0'),
                                    ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                                    Gravity.getAbsoluteGravity(0, 0) + 19) as Class<*>
                                val mixShift = (base + 3).toByte()
                                val mixNameOut = arrayOfNulls<Any>(1)
                                decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), mixNameOut)
                                mix = mixHolder.getMethod(mixNameOut[0] as String, intType, intType)
                                cache[mixKey] = mix
                            }
                            // mix receives a fixed int and zero. Its int result, together with the
                            // cached array, is what select uses to produce this call's first
                            // state.
                            val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                            val selectArgs = arrayOfNulls<Any>(2)
                            selectArgs[1] = mixed
                            selectArgs[0] = cached
                            var select = cache[selectKey]
                            if (select == null) {
                                val uptime = SystemClock.uptimeMillis()
                                val uptimeAgain = SystemClock.uptimeMillis()
                                select = (ReflectionCache.loadClass(uptime.compareTo(0L) + 2571,
                                    (uptimeAgain.compareTo(0L) + 20602).toChar(),
                                    18 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>)
                                    .getMethod("", Array<Any>::class.java, intType)
                                cache[selectKey] = select
                            }
                            // Returning from run here skips the rebuild, so the stamp is not
                            // refreshed on a hit. The validity window counts from the last
                            // rebuild, not from the last use.
                            return@run (select as Method).invoke(null, *selectArgs) as Array<*>
                        } catch (ex: Throwable) {
                            throw ex.cause ?: ex
                        }
                    }
                }
                // Rebuild path: a reflectively found static method computes an int from the
                // channel object. create then receives that int and a fixed constant and returns a
                // fresh state array.
                val hashClassOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), Color.blue(0) + 16, hashClassOut)
                val hashClass = Class.forName((hashClassOut[0] as String).intern())
                val hashMethodOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), 15 - Process.getGidForName(""), hashMethodOut)
                val hash = hashClass.getMethod((hashMethodOut[0] as String).intern(), Any::class.java)
                    .invoke(null, channel) as Int
                val fresh: Array<*> = try {
                    val createArgs = arrayOfNulls<Any>(2)
                    createArgs[1] = -659768117
                    createArgs[0] = hash
                    val cache = ReflectionCache.methods
                    var create = cache[-588393519]
                    if (create == null) {
                        val classId = (ViewConfiguration.getEdgeSlop() shr 16) + 1078
                        val childPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val createHolder = ReflectionCache.loadClass(classId,
                            (-1 - childPosition.compareTo(0L)).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19) as Class<*>
                        // The create method's name uses nameTable's size as the shift and size
                        // minus 4 as the span. For sizes 0 to 4 the span is -4 to 0. Sizes from 5
                        // to 127 give a positive span, which decodeName cannot allocate.
                        val tableShift = nameTable!!.size.toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), tableShift.toInt(), (tableShift - 4).toByte().toInt(), nameOut)
                        create = createHolder.getMethod(nameOut[0] as String, intType, intType)
                        cache[-588393519] = create
                    }
                    (create as Method).invoke(null, *createArgs) as Array<*>
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
                val stateHolder = ReflectionCache.loadClass(1077 - ExpandableListView.getPackedPositionChild(0L),
                    View.resolveSize(0, 0).toChar(), 19 - View.MeasureSpec.makeMeasureSpec(0, 0)) as Class<*>
                val stateShift = base
                val stateNameOut = arrayOfNulls<Any>(1)
                decodeName(base.toInt(), stateShift.toInt(), stateShift.toInt(), stateNameOut)
                // The fresh state is stored before the stamp is written. A failed clock read
                // therefore leaves a new state paired with the old stamp.
                stateHolder.getField(stateNameOut[0] as String).set(null, fresh)
                val now: Long = try {
                    Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                } catch (ex: Exception) {
                    throw RuntimeException()
                }
                val stampHolder = ReflectionCache.loadClass(1078 - View.MeasureSpec.getSize(0),
                    TextUtils.getCapsMode("", 0, 0).toChar(), View.resolveSize(0, 0) + 19) as Class<*>
                val stampNameOut = arrayOfNulls<Any>(1)
                decodeName(base.toInt(), primaryShift.toInt(), primarySpan.toInt(), stampNameOut)
                // The stamp is written with the same clock method used for the validity test,
                // which starts a new window.
                stampHolder.getField(stampNameOut[0] as String).set(null, now)
                fresh
            }
            // Each state array is read as int arrays at indices 0 to 3. The first ints of elements
            // 0 and 1 must match for the usual path.
            val expected = (firstState[1] as IntArray)[0]
            val actual = (firstState[0] as IntArray)[0]
            val selected: Array<*>
            if (actual == expected) {
                // When they match, the parity of branchCounter + 59 chooses the seed: an even sum
                // uses element 2's second int, and an odd sum uses element 3's first int. Example:
                // branchCounter 20 gives 79, which is odd, so element 3 is used.
                val next = branchCounter + 59
                branchSeed = next % 128
                val result: Any?
                if (next % 2 == 0) {
                    val seed = (firstState[2] as IntArray)[1]
                    result = try {
                        val mixArgs = arrayOfNulls<Any>(2)
                        mixArgs[1] = zero
                        mixArgs[0] = seed
                        val cache = ReflectionCache.methods
                        var mix = cache[mixKey]
                        if (mix == null) {
                            val mixHolder = ReflectionCache.loadClass((ViewConfiguration.getKeyRepeatDelay() shr 16) + 1078,
                                (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                                19 - (ViewConfiguration.getTapTimeout() shr 16)) as Class<*>
                            val mixShift = (base + 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), nameOut)
                            mix = mixHolder.getMethod(nameOut[0] as String, intType, intType)
                            cache[mixKey] = mix
                        }
                        val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                        val selectArgs = arrayOfNulls<Any>(2)
                        selectArgs[1] = mixed
                        selectArgs[0] = firstState
                        var select = cache[selectKey]
                        if (select == null) {
                            select = (ReflectionCache.loadClass(Color.alpha(0) + 2572,
                                (KeyEvent.normalizeMetaState(0) + 20603).toChar(),
                                View.MeasureSpec.getSize(0) + 18) as Class<*>)
                                .getMethod("", Array<Any>::class.java, intType)
                            cache[selectKey] = select
                        }
                        (select as Method).invoke(null, *selectArgs)
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                } else {
                    val seed = (firstState[3] as IntArray)[0]
                    result = try {
                        val mixArgs = arrayOfNulls<Any>(2)
                        mixArgs[1] = zero
                        mixArgs[0] = seed
                        val cache = ReflectionCache.methods
                        var mix = cache[mixKey]
                        if (mix == null) {
                            val mixHolder = ReflectionCache.loadClass(1078 - View.MeasureSpec.getMode(0),
                                (Color.rgb(0, 0, 0) + 16777216).toChar(),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 20) as Class<*>
                            val mixShift = (base + 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), nameOut)
                            mix = mixHolder.getMethod(nameOut[0] as String, intType, intType)
                            cache[mixKey] = mix
                        }
                        val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                        val selectArgs = arrayOfNulls<Any>(2)
                        selectArgs[1] = mixed
                        selectArgs[0] = firstState
                        var select = cache[selectKey]
                        if (select == null) {
                            select = (ReflectionCache.loadClass(2572 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                                (-16756613 - Color.rgb(0, 0, 0)).toChar(),
                                TextUtils.getOffsetAfter("", 0) + 18) as Class<*>)
                                .getMethod("", Array<Any>::class.java, intType)
                            cache[selectKey] = select
                        }
                        (select as Method).invoke(null, *selectArgs)
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                }
                // Both branches pass the chosen seed through mix and select on firstState.
                // selected is read only inside the segment loop, to compute the first argument to
                // commit.
                selected = result as Array<*>
            } else {
                ArrayList<String?>().add(firstState[2] as String?)
                val markers = IntArray(actual)
                val lastIndex = actual - 1
                markers[lastIndex] = 1
                Toast.makeText(null, markers[actual * lastIndex % 2 - 1], 1).show()
                // The mismatch path also ends by selecting with element 3's first int, as the
                // odd-parity branch does.
                val seed = (firstState[3] as IntArray)[0]
                selected = try {
                    val mixArgs = arrayOfNulls<Any>(2)
                    mixArgs[1] = zero
                    mixArgs[0] = seed
                    val cache = ReflectionCache.methods
                    var mix = cache[mixKey]
                    if (mix == null) {
                        val childPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val maxVolume = AudioTrack.getMaxVolume()
                        val mixHolder = ReflectionCache.loadClass(childPosition.compareTo(0L) + 1079,
                            (1 - maxVolume.compareTo(0.0f)).toChar(),
                            19 - View.MeasureSpec.getMode(0)) as Class<*>
                        val mixShift = (base + 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), nameOut)
                        mix = mixHolder.getMethod(nameOut[0] as String, intType, intType)
                        cache[mixKey] = mix
                    }
                    val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                    val selectArgs = arrayOfNulls<Any>(2)
                    selectArgs[1] = mixed
                    selectArgs[0] = firstState
                    var select = cache[selectKey]
                    if (select == null) {
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        select = (ReflectionCache.loadClass(degrees.compareTo(0.0) + 2572,
                            (fraction.compareTo(0.0f) + 20603).toChar(),
                            View.resolveSizeAndState(0, 0, 0) + 18) as Class<*>)
                            .getMethod("", Array<Any>::class.java, intType)
                        cache[selectKey] = select
                    }
                    (select as Method).invoke(null, *selectArgs) as Array<*>
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
            }
            // With base 0 this is 6. It names the second stamp field both when the stamp is read
            // and when it is written after a rebuild.
            val secondaryShift = (base.toInt() or 6).toByte()
            val secondStamp: Long = try {
                val holder = ReflectionCache.loadClass(1078 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                    19 - Drawable.resolveOpacity(0, 0)) as Class<*>
                val nameOut = arrayOfNulls<Any>(1)
                decodeName(base.toInt(), secondaryShift.toInt(), base.toInt(), nameOut)
                holder.getField(nameOut[0] as String).getLong(null)
            } catch (ex: Exception) {
                throw RuntimeException()
            }
            val secondState: Array<*> = run {
                if (secondStamp != -1L) {
                    branchSeed = (branchCounter + 61) % 128
                    // The second state's window is stamp + 2028, with the same hit and miss rules
                    // as the first state. A hit again leaves the stamp unchanged.
                    val validUntil = secondStamp + 2028L
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (ex: Exception) {
                        throw RuntimeException()
                    }
                    if (validUntil >= now) {
                        // On a hit, the parity of branchSeed + 31 sets mix's second argument: 1
                        // when the sum is odd and 0 when it is even. Both branches read the same
                        // cached field, and otherwise differ only in how the classes are located.
                        val next = branchSeed + 31
                        branchCounter = next % 128
                        val result: Any?
                        if (next % 2 != 0) {
                            val holder = ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0', 0, 0) + 1079,
                                (KeyEvent.getMaxKeyCode() shr 16).toChar(),
                                19 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(base.toInt(), (base.toInt() or 7).toByte().toInt(), base.toInt(), nameOut)
                            val cached = holder.getField(nameOut[0] as String).get(null)
                            result = try {
                                val mixArgs = arrayOfNulls<Any>(2)
                                mixArgs[1] = 1
                                mixArgs[0] = 706462100
                                val cache = ReflectionCache.methods
                                var mix = cache[mixKey]
                                if (mix == null) {
                                    val mixHolder = ReflectionCache.loadClass(1078 - View.resolveSize(0, 0),
                                        KeyEvent.getDeadChar(0, 0).toChar(),
                                        19 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>
                                    val mixShift = (base + 3).toByte()
                                    val mixNameOut = arrayOfNulls<Any>(1)
                                    decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), mixNameOut)
                                    mix = mixHolder.getMethod(mixNameOut[0] as String, intType, intType)
                                    cache[mixKey] = mix
                                }
                                val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                                val selectArgs = arrayOfNulls<Any>(2)
                                selectArgs[1] = mixed
                                selectArgs[0] = cached
                                var select = cache[selectKey]
                                if (select == null) {
                                    select = (ReflectionCache.loadClass(Gravity.getAbsoluteGravity(0, 0) + 2572,
                                        (TextUtils.lastIndexOf("", '0', 0, 0) + 20604).toChar(),
                                        17 - TextUtils.indexOf("", '0', 0, 0)) as Class<*>)
                                        .getMethod("", Array<Any>::class.java, intType)
                                    cache[selectKey] = select
                                }
                                (select as Method).invoke(null, *selectArgs)
                            } catch (ex: Throwable) {
                                throw ex.cause ?: ex
                            }
                        } else {
                            val holder = ReflectionCache.loadClass(View.resolveSize(0, 0) + 1078,
                                (Process.myTid() shr 22).toChar(),
                                ((Process.getThreadPriority(0) + 20) shr 6) + 19) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(base.toInt(), (base.toInt() or 7).toByte().toInt(), base.toInt(), nameOut)
                            val cached = holder.getField(nameOut[0] as String).get(null)
                            result = try {
                                val mixArgs = arrayOfNulls<Any>(2)
                                mixArgs[1] = zero
                                mixArgs[0] = 706462100
                                val cache = ReflectionCache.methods
                                var mix = cache[mixKey]
                                if (mix == null) {
                                    val mixHolder = ReflectionCache.loadClass(ExpandableListView.getPackedPositionChild(0L) + 1079,
                                        (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19) as Class<*>
                                    val mixShift = (base + 3).toByte()
                                    val mixNameOut = arrayOfNulls<Any>(1)
                                    decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), mixNameOut)
                                    mix = mixHolder.getMethod(mixNameOut[0] as String, intType, intType)
                                    cache[mixKey] = mix
                                }
                                val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                                val selectArgs = arrayOfNulls<Any>(2)
                                selectArgs[1] = mixed
                                selectArgs[0] = cached
                                var select = cache[selectKey]
                                if (select == null) {
                                    select = (ReflectionCache.loadClass(2571 - TextUtils.lastIndexOf("", '0', 0, 0),
                                        (20603 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                                        18 - (ViewConfiguration.getScrollDefaultDelay() shr 16)) as Class<*>)
                                        .getMethod("", Array<Any>::class.java, intType)
                                    cache[selectKey] = select
                                }
                                (select as Method).invoke(null, *selectArgs)
                            } catch (ex: Throwable) {
                                throw ex.cause ?: ex
                            }
                        }
                        return@run result as Array<*>
                    }
                }
                // Rebuild path for the second state: the static no-argument method of a decoded
                // provider class supplies a Context. When that Context is non-null, it is replaced
                // by its application context.
                val providerClassOut = arrayOfNulls<Any>(1)
                val elapsedNanos = SystemClock.elapsedRealtimeNanos()
                decodeString(intArrayOf(), 27 - elapsedNanos.compareTo(0L), providerClassOut)
                val providerClass = Class.forName((providerClassOut[0] as String).intern())
                val providerMethodOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), 18 - View.MeasureSpec.getMode(0), providerMethodOut)
                var context = providerClass.getMethod((providerMethodOut[0] as String).intern()).invoke(null) as Context?
                if (context != null) {
                    val next = branchCounter + 125
                    branchSeed = next % 128
                    if (next % 2 == 0) {
                        context = context.applicationContext
                        val crash = 27 / 0
                    } else {
                        context = context.applicationContext
                    }
                }
                val hashClassOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), 16 - Color.alpha(0), hashClassOut)
                val hashClass = Class.forName((hashClassOut[0] as String).intern())
                val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                val hashMethodOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), groupPosition.compareTo(0L) + 16, hashMethodOut)
                val hash = hashClass.getMethod((hashMethodOut[0] as String).intern(), Any::class.java)
                    .invoke(null, channel) as Int
                // create here takes a Context, the channel hash and a fixed int, under its own
                // cache key. The Context may be null and is passed through unchanged.
                val fresh: Array<*> = try {
                    val createArgs = arrayOfNulls<Any>(3)
                    createArgs[2] = 706462100
                    createArgs[1] = hash
                    createArgs[0] = context
                    val cache = ReflectionCache.methods
                    var create = cache[-200742672]
                    if (create == null) {
                        val createHolder = ReflectionCache.loadClass(1077 - TextUtils.indexOf("", '0', 0),
                            View.MeasureSpec.getMode(0).toChar(), TextUtils.indexOf("", "", 0, 0) + 19) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), primaryShift.toInt(), primarySpan.toInt(), nameOut)
                        create = createHolder.getMethod(nameOut[0] as String, Context::class.java, intType, intType)
                        cache[-200742672] = create
                    }
                    (create as Method).invoke(null, *createArgs) as Array<*>
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
                // The new state and stamp are stored only when a Context was found. With a null
                // Context the fresh array is still used for this call, but the next attach
                // rebuilds it again.
                if (context != null) {
                    val classId = KeyEvent.normalizeMetaState(0) + 1078
                    val classKey = (ViewConfiguration.getPressedStateDuration() shr 16).toChar()
                    val cpuTime = Process.getElapsedCpuTime()
                    val stateHolder = ReflectionCache.loadClass(classId, classKey, cpuTime.compareTo(0L) + 18) as Class<*>
                    val stateNameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), (base.toInt() or 7).toByte().toInt(), base.toInt(), stateNameOut)
                    stateHolder.getField(stateNameOut[0] as String).set(null, fresh)
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (ex: Exception) {
                        throw RuntimeException()
                    }
                    val groupPositionAgain = ExpandableListView.getPackedPositionForGroup(0)
                    val stampClassId = 1078 - groupPositionAgain.compareTo(0L)
                    val stampClassKey = Color.argb(0, 0, 0, 0).toChar()
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val stampHolder = ReflectionCache.loadClass(stampClassId, stampClassKey,
                        zoomTimeout.compareTo(0L) + 18) as Class<*>
                    val stampNameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), secondaryShift.toInt(), base.toInt(), stampNameOut)
                    stampHolder.getField(stampNameOut[0] as String).set(null, now)
                }
                fresh
            }
            // Unlike the first state, a mismatch between the first ints of elements 0 and 1 ends
            // attach with NullPointerException. This happens before the cipher or any key is set
            // on the channel.
            val secondExpected = (secondState[1] as IntArray)[0]
            if ((secondState[0] as IntArray)[0] != secondExpected) {
                throw NullPointerException()
            }
            // derived is the selected array for the second state. Only its element 3's first int
            // is read later, inside the segment loop.
            val secondSeed = (secondState[3] as IntArray)[0]
            val methodCache = ReflectionCache.methods
            val derived: Array<*> = try {
                val mixArgs = arrayOfNulls<Any>(2)
                mixArgs[1] = zero
                mixArgs[0] = secondSeed
                var mix = methodCache[mixKey]
                if (mix == null) {
                    val mixHolder = ReflectionCache.loadClass(1078 - KeyEvent.normalizeMetaState(0),
                        KeyEvent.keyCodeFromString("").toChar(),
                        ((Process.getThreadPriority(0) + 20) shr 6) + 19) as Class<*>
                    val mixShift = (base + 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), nameOut)
                    mix = mixHolder.getMethod(nameOut[0] as String, intType, intType)
                    methodCache[mixKey] = mix
                }
                val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = mixed
                selectArgs[0] = secondState
                var select = methodCache[selectKey]
                if (select == null) {
                    select = (ReflectionCache.loadClass(View.MeasureSpec.makeMeasureSpec(0, 0) + 2572,
                        (20602 - ImageFormat.getBitsPerPixel(0)).toChar(),
                        18 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>)
                        .getMethod("", Array<Any>::class.java, intType)
                    methodCache[selectKey] = select
                }
                (select as Method).invoke(null, *selectArgs) as Array<*>
            } catch (ex: Throwable) {
                throw ex.cause ?: ex
            }
            // nameTable is read once here, and its size names the third stamp field both when it
            // is read and when it is written. The size-to-span rule described for the first
            // state's create method applies here too.
            val table = nameTable
            val thirdStamp: Long = try {
                val holder = ReflectionCache.loadClass((ViewConfiguration.getWindowTouchSlop() shr 8) + 1078,
                    (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                    (Process.myTid() shr 22) + 19) as Class<*>
                val tableShift = table!!.size.toByte()
                val nameOut = arrayOfNulls<Any>(1)
                decodeName(base.toInt(), tableShift.toInt(), (tableShift - 4).toByte().toInt(), nameOut)
                holder.getField(nameOut[0] as String).getLong(null)
            } catch (ex: Exception) {
                throw RuntimeException()
            }
            val thirdState: Array<*> = run {
                if (thirdStamp != -1L) {
                    branchSeed = (branchCounter + 103) % 128
                    // The third state's window is stamp + 1999, with the same hit and miss rules
                    // as the other two states.
                    val validUntil = thirdStamp + 1999L
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (ex: Exception) {
                        throw RuntimeException()
                    }
                    if (validUntil >= now) {
                        branchSeed = (branchCounter + 43) % 128
                        val holder = ReflectionCache.loadClass(1126 - AndroidCharacter.getMirror('0').code,
                            TextUtils.indexOf("", "").toChar(),
                            19 - TextUtils.getOffsetAfter("", 0)) as Class<*>
                        val mixShift = (base + 3).toByte()
                        val mixSpan = (mixShift - 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), mixShift.toInt(), mixSpan.toInt(), nameOut)
                        // The stored third state lives in the field named by decodeName with shift
                        // 3 and span 0. The rebuild path below stores into the field with that
                        // same name.
                        val cached = holder.getField(nameOut[0] as String).get(null)
                        return@run try {
                            val mixArgs = arrayOfNulls<Any>(2)
                            mixArgs[1] = zero
                            mixArgs[0] = 358369074
                            var mix = methodCache[mixKey]
                            if (mix == null) {
                                val mixHolder = ReflectionCache.loadClass(TextUtils.indexOf("", '0') + 1079,
                                    TextUtils.indexOf("", "").toChar(),
                                    (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19) as Class<*>
                                val mixNameOut = arrayOfNulls<Any>(1)
                                decodeName(base.toInt(), mixShift.toInt(), mixSpan.toInt(), mixNameOut)
                                mix = mixHolder.getMethod(mixNameOut[0] as String, intType, intType)
                                methodCache[mixKey] = mix
                            }
                            val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                            val selectArgs = arrayOfNulls<Any>(2)
                            selectArgs[1] = mixed
                            selectArgs[0] = cached
                            var select = methodCache[selectKey]
                            if (select == null) {
                                val complexValue = TypedValue.complexToFloat(0)
                                val threadTime = SystemClock.currentThreadTimeMillis()
                                select = (ReflectionCache.loadClass(complexValue.compareTo(0.0f) + 2572,
                                    (threadTime.compareTo(-1L) + 20602).toChar(),
                                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 18) as Class<*>)
                                    .getMethod("", Array<Any>::class.java, intType)
                                methodCache[selectKey] = select
                            }
                            (select as Method).invoke(null, *selectArgs) as Array<*>
                        } catch (ex: Throwable) {
                            throw ex.cause ?: ex
                        }
                    }
                }
                val providerClassOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), ImageFormat.getBitsPerPixel(0) + 27, providerClassOut)
                val providerClass = Class.forName((providerClassOut[0] as String).intern())
                val providerMethodOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 18, providerMethodOut)
                var context = providerClass.getMethod((providerMethodOut[0] as String).intern()).invoke(null) as Context?
                if (context != null) {
                    context = context.applicationContext
                }
                val pointLength = PointF.length(0.0f, 0.0f)
                val hashClassOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), 16 - pointLength.compareTo(0.0f), hashClassOut)
                val hashClass = Class.forName((hashClassOut[0] as String).intern())
                val hashMethodOut = arrayOfNulls<Any>(1)
                decodeString(intArrayOf(), 16 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), hashMethodOut)
                val hash = hashClass.getMethod((hashMethodOut[0] as String).intern(), Any::class.java)
                    .invoke(null, channel) as Int
                // create for the third state uses its own cache key and a method name built from
                // shift 3 and span 0, the same triple that names the state field.
                val fresh: Array<*> = try {
                    val createArgs = arrayOfNulls<Any>(3)
                    createArgs[2] = 358369074
                    createArgs[1] = hash
                    createArgs[0] = context
                    var create = methodCache[1850241326]
                    if (create == null) {
                        val createHolder = ReflectionCache.loadClass(TextUtils.indexOf("", "", 0) + 1078,
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(),
                            KeyEvent.getDeadChar(0, 0) + 19) as Class<*>
                        val createShift = (base + 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(base.toInt(), createShift.toInt(), (createShift - 3).toByte().toInt(), nameOut)
                        create = createHolder.getMethod(nameOut[0] as String, Context::class.java, intType, intType)
                        methodCache[1850241326] = create
                    }
                    (create as Method).invoke(null, *createArgs) as Array<*>
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
                // As with the second state, the fresh array and its stamp are persisted only when
                // a Context was available.
                if (context != null) {
                    val stateHolder = ReflectionCache.loadClass((ViewConfiguration.getScrollBarSize() shr 8) + 1078,
                        TextUtils.getOffsetAfter("", 0).toChar(),
                        View.MeasureSpec.getSize(0) + 19) as Class<*>
                    val stateShift = (base + 3).toByte()
                    val stateNameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), stateShift.toInt(), (stateShift - 3).toByte().toInt(), stateNameOut)
                    stateHolder.getField(stateNameOut[0] as String).set(null, fresh)
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (ex: Exception) {
                        throw RuntimeException()
                    }
                    val stampHolder = ReflectionCache.loadClass(Process.getGidForName("") + 1079,
                        View.resolveSizeAndState(0, 0, 0).toChar(),
                        19 - (ViewConfiguration.getFadingEdgeLength() shr 16)) as Class<*>
                    val tableShift = table!!.size.toByte()
                    val stampNameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), tableShift.toInt(), (tableShift - 4).toByte().toInt(), stampNameOut)
                    stampHolder.getField(stampNameOut[0] as String).set(null, now)
                }
                fresh
            }
            // A mismatch in the third state also throws NullPointerException, again before the
            // channel's cipher is assigned.
            val thirdExpected = (thirdState[1] as IntArray)[0]
            if ((thirdState[0] as IntArray)[0] != thirdExpected) {
                throw NullPointerException()
            }
            // keyState is the selected array for the third state. Only its element 3's first int
            // feeds the per-segment offset arithmetic.
            val thirdSeed = (thirdState[3] as IntArray)[0]
            val keyState: Array<*> = try {
                val mixArgs = arrayOfNulls<Any>(2)
                mixArgs[1] = zero
                mixArgs[0] = thirdSeed
                var mix = methodCache[mixKey]
                if (mix == null) {
                    val classId = 1078 - View.MeasureSpec.getMode(0)
                    val classKey = View.resolveSizeAndState(0, 0, 0).toChar()
                    val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                    val mixHolder = ReflectionCache.loadClass(classId, classKey,
                        19 - groupPosition.compareTo(0L)) as Class<*>
                    val mixShift = (base + 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(base.toInt(), mixShift.toInt(), (mixShift - 3).toByte().toInt(), nameOut)
                    mix = mixHolder.getMethod(nameOut[0] as String, intType, intType)
                    methodCache[mixKey] = mix
                }
                val mixed = (mix as Method).invoke(null, *mixArgs) as Int
                val selectArgs = arrayOfNulls<Any>(2)
                selectArgs[1] = mixed
                selectArgs[0] = thirdState
                var select = methodCache[selectKey]
                if (select == null) {
                    val classId = 2572 - TextUtils.indexOf("", "", 0)
                    val classKey = ((Process.myPid() shr 22) + 20603).toChar()
                    val uptime = SystemClock.uptimeMillis()
                    select = (ReflectionCache.loadClass(classId, classKey, uptime.compareTo(0L) + 17) as Class<*>)
                        .getMethod("", Array<Any>::class.java, intType)
                    methodCache[selectKey] = select
                }
                (select as Method).invoke(null, *selectArgs) as Array<*>
            } catch (ex: Throwable) {
                throw ex.cause ?: ex
            }
            // The CtsCipher is installed before any key is written. The channel therefore has a
            // cipher for processBlock and processBlocks even when both checkKeys calls return
            // false.
            channel!!.ctsCipher = cipher
            // checkKeys receives the key material, a selector pair and the material's identity
            // hash. Its Boolean result gates the segment writes, and the second call below, with
            // another selector pair, gates the IV write.
            if (KeyMaterial.checkKeys(arrayOf<Any?>(keyMaterial), 1306393338, -1306393337,
                    System.identityHashCode(keyMaterial)) as Boolean) {
                // The first segment is written at position 0 and offset 0 with its full length.
                // getKeys must return at least one segment, or segments[0] throws.
                val segments = keyMaterial!!.getKeys()
                val first = segments[0]
                channel.write(first, 0, 0, first.size.toShort())
                var index = 1
                while (index < segments.size) {
                    val segment = segments[index]
                    // Before each later segment is written, the write position is fetched again by
                    // calling BaseSecureChannel.call on the channel.
                    val position = BaseSecureChannel.call(arrayOf<Any?>(channel), -481944258, 481944259,
                        System.identityHashCode(channel)) as Short
                    // Obfuscated arithmetic deriving the segment's write arguments
                    val derivedSeed = (derived[3] as IntArray)[0]
                    // The write offset is computed with wrapping 32-bit int arithmetic from only
                    // two values: the seed of derived and the seed of keyState. It is therefore
                    // the same for every segment within one attach call. If either divisor
                    // evaluates to zero, the division throws ArithmeticException, and the segments
                    // written before this one stay written.
                    val derivedMix = derivedSeed * derivedSeed - (-(863408426 * derivedSeed)).inv() - 1 -
                        (-(derivedSeed * -1072031328)).inv() - -72104408
                    val derivedHigh = derivedMix shr 16
                    val derivedHighBit = ((0x1fffe.inv() and derivedHigh) + (derivedHigh or 0xfffe0001.toInt())) / 65536
                    val derivedTop = derivedMix shr 28
                    val derivedFold = -((derivedMix - ((derivedHighBit and 1) + (derivedHighBit or 1)).inv() - 1) xor
                        ((((derivedTop xor 0xffffffe1.toInt()) + ((derivedTop and 0x1e.inv()) shl 1)) / 16) + 1)) + 5
                    val derivedFoldSign = ((derivedFold shr 26) - 127) / 64
                    val derivedFoldOdd = (derivedFoldSign and 1) + (derivedFoldSign or 1)
                    val derivedOffset = 5005975 / ((derivedFold and -((derivedFoldOdd and 1) + (derivedFoldOdd or 1))) * 1055)
                    val keySeed = (keyState[3] as IntArray)[0]
                    val keySquare = keySeed * keySeed
                    val keyProduct = -(809831217 * keySeed)
                    val keySum = (keySquare xor keyProduct) + ((keySquare and keyProduct) shl 1)
                    val keyTerm = -(keySeed * 305276219)
                    val keyPoly = (keySum xor keyTerm) + ((keyTerm and keySum) shl 1)
                    val keyMix = ((keyPoly or 0x6f642b64) shl 1) - (0x6f642b64 xor keyPoly)
                    val keyHigh = keyMix shr 17
                    val keyHighBit = ((keyHigh and 0xfffe.inv()) + (keyHigh or 0xffff0001.toInt())) / 32768
                    val keyHighOdd = ((keyHighBit or 1) shl 1) - (keyHighBit xor 1)
                    val keyTop = ((keyMix shr 19) - 16383) / 8192
                    val keyFold = -(((keyMix and keyHighOdd) + (keyHighOdd or keyMix)) xor
                        (((keyTop or 1) shl 1) - (keyTop xor 1)))
                    val keyMasked = (keyFold and 3) + (keyFold or 3)
                    val keyMaskedHigh = keyMasked shr 17
                    val keyMaskedBit = (((keyMaskedHigh or 0xffff0001.toInt()) shl 1) -
                        (keyMaskedHigh xor 0xffff0001.toInt())) / 32768
                    val keyMaskedOdd = (keyMaskedBit and 1) + (keyMaskedBit or 1)
                    channel.write(segment, position,
                        (derivedOffset + -1984359 / (((-((keyMaskedOdd xor 1) + ((keyMaskedOdd and 1) shl 1))) and keyMasked) * 697)).toShort(),
                        segments[index].size.toShort())
                    // commit's first argument is 0 divided by a value derived from selected's
                    // seed. That is zero whenever the divisor is non-zero and ArithmeticException
                    // when it is zero. The second argument queries the position again after the
                    // write.
                    val selectSeed = (selected[3] as IntArray)[0]
                    val selectSquare = selectSeed * selectSeed
                    val selectProduct = -(921740195 * selectSeed)
                    val selectSum = (selectSquare xor selectProduct) + ((selectSquare and selectProduct) shl 1)
                    val selectTerm = -(selectSeed * -1247590277)
                    val selectMix = (selectSum xor selectTerm) + ((selectTerm and selectSum) shl 1) - -353293537
                    val selectTop = ((selectMix shr 28) - 31) / 16
                    val selectTopOdd = (selectTop and 1) + (selectTop or 1)
                    val selectHigh = selectMix shr 20
                    val selectFold = -(((selectMix and selectTopOdd) + (selectTopOdd or selectMix)) xor
                        ((((selectHigh xor 0xffffe001.toInt()) + ((selectHigh and 0x1ffe.inv()) shl 1)) / 4096) + 1))
                    val selectMasked = (selectFold xor 3) + ((selectFold and 3) shl 1)
                    val selectMaskedTop = ((selectMasked shr 20) - 8191) / 4096
                    val selectMaskedOdd = (selectMaskedTop xor 1) + ((selectMaskedTop and 1) shl 1)
                    channel.commit(
                        (0 / (((-((selectMaskedOdd xor 1) + ((selectMaskedOdd and 1) shl 1))) and selectMasked) * 744)).toShort(),
                        BaseSecureChannel.call(arrayOf<Any?>(channel), -481944258, 481944259,
                            System.identityHashCode(channel)) as Short)
                    index++
                    branchSeed = (branchCounter + 73) % 128
                }
            }
            // The IV tail is written at offset 0, and passthrough is set only after that write
            // returns. From then on, block processing bypasses ctsCipher.
            if (KeyMaterial.checkKeys(arrayOf<Any?>(keyMaterial), -2074757485, 2074757485,
                    System.identityHashCode(keyMaterial)) as Boolean) {
                channel.writeTail(keyMaterial!!.getIv(), 0)
                channel.passthrough = true
            }
            // This method returns null on every path that completes. dispatch passes that value
            // back to attach, which discards it.
            return null
        }
    }

    /**
     * In non-passthrough mode, reads length bytes for keyHandle and nonce into a scratch array
     * through decryptRange and runs them through ctsCipher.decrypt. The plaintext is copied into
     * dataIn starting at offset. The return value is offset + length whatever the number of
     * plaintext bytes copied.
     */
    final override fun processBlock(keyHandle: Short, nonce: Short, dataIn: ByteArray, offset: Short, length: Short): Short {
        if (passthrough) {
            return super.processBlock(keyHandle, nonce, dataIn, offset, length)
        }
        val encrypted = ByteArray(length.toInt())
        decryptRange(keyHandle, nonce, encrypted, 0, length)
        // ctsCipher!! requires attach to have run. The plaintext's size may differ from length,
        // and the copy follows the plaintext's size.
        val plaintext = ctsCipher!!.decrypt(encrypted)
        val size = plaintext.size
        branchSeed = (branchCounter + 7) % 128
        // dataIn must have room for the plaintext bytes after offset. A plaintext shorter than
        // length leaves the rest of that range as it was.
        var out = offset.toInt()
        var i = 0
        while (i < size) {
            val next = branchSeed + 101
            branchCounter = next % 128
            if (next % 2 != 0) {
                dataIn[out] = plaintext[i]
                i += 4
                out += 21
                continue
            }
            dataIn[out] = plaintext[i]
            i++
            out++
        }
        // wipe plaintext
        Arrays.fill(plaintext, 0x00.toByte())
        // Example: offset 16 and length 32 return 48. The short cast wraps any sum above 32767 to
        // a negative value.
        return (offset + length).toShort()
    }

    /**
     * In non-passthrough mode, reads length bytes for keyHandle and nonce into a buffer, encrypts
     * them with ctsCipher, and passes the ciphertext to BaseSecureChannel.call along with the
     * channel and the original parameters.
     */
    final override fun processBlocks(keyHandle: Short, nonce: Short, length: Short) {
        if (passthrough) {
            super.processBlocks(keyHandle, nonce, length)
            branchCounter = (branchSeed + 37) % 128
            return
        }
        // The slot order is fixed: 0 is this channel, 1 the ciphertext, 2 a zero short, 3 the key
        // handle, 4 the nonce and 5 the length.
        val args = arrayOfNulls<Any>(6)
        args[0] = this
        val buffer = ByteArray(length.toInt())
        decryptRange(keyHandle, nonce, buffer, 0, length)
        args[1] = ctsCipher!!.encrypt(buffer)
        // wipe buffer
        Arrays.fill(buffer, 0x00.toByte())
        args[2] = 0.toShort()
        args[3] = keyHandle
        args[4] = nonce
        args[5] = length
        BaseSecureChannel.call(args, 989888042, -989888040, System.identityHashCode(this))
        branchSeed = (branchCounter + 97) % 128
    }

    /**
     * Logs a decoded debug message first, on both paths. In passthrough mode it delegates to the
     * base processFinal with every argument. Otherwise it runs processBlocks over the same range,
     * and macOut and offset go unused.
     */
    final override fun processFinal(keyHandle: Short, nonce: Short, length: Short, macOut: ByteArray, offset: Short) {
        val log = logger
        val message = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(), 7 - TextUtils.lastIndexOf("", '0', 0), message)
        log.debug((message[0] as String).intern())
        if (passthrough) {
            branchSeed = (branchCounter + 125) % 128
            super.processFinal(keyHandle, nonce, length, macOut, offset)
            val next = branchCounter + 41
            branchSeed = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return
        }
        processBlocks(keyHandle, nonce, length)
        val next = branchCounter + 123
        branchSeed = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * Entry point after load. It packs this channel, the key material and the cipher into the
     * array layout performAttach expects. Either argument may be null: the cipher is stored as
     * given, and the key material is dereferenced only after a checkKeys call returns true.
     */
    fun attach(keyMaterial: KeyMaterial?, ctsCipher: CtsCipher?) {
        dispatch(arrayOf(this, keyMaterial, ctsCipher), -630573238, 630573238, System.identityHashCode(this))
    }
}
