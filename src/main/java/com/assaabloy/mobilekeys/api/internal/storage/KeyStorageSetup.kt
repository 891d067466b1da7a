/*
 * Decides whether key data in an older SharedPreferences layout must move into the current key
 * storage, runs that move when needed and reports the result as a MigrationState. getState
 * forwards to the static computeState, which opens the preferences file and checks two entries.
 * When migration is needed, it builds the destination and source StorageCipher objects, logs a
 * warning and hands both to KeyStorageMigrator.migrate. The preferences file name, the entry keys
 * and the log text are all produced at runtime by decodeString, whose per-character steps are
 * methods found by reflection and kept in ReflectionCache.methodCache. The companion's counter
 * fields are shared mutable state that most helpers read and write, so the order of calls affects
 * their values.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler.MigrationState
import com.cipher.support.DecodeState
import java.lang.reflect.Method

/**
 * Acts as the ActionHandler for the storage migration step; it keeps the context so computeState
 * can open preferences and build ContextKeyStorage.
 */
class KeyStorageSetup(private val context: Context) : ActionHandler {
    /**
     * Assigned once in init; it is only used by computeState, on the migration path.
     */
    private val logger: Log4KeysLogger

    init {
        // The logger is obtained through a reflectively resolved factory method
        logger = try {
            // Slot in ReflectionCache.methodCache for the logger factory method; once that slot
            // holds a Method, later instances reuse it instead of resolving the class again.
            val cacheKey: Int = -697036319
            val args = arrayOf<Any?>(KeyStorageSetup::class.java)
            val cache = ReflectionCache.methodCache
            var factory = cache[cacheKey]
            if (factory == null) {
                // The three resolveClass arguments are computed from framework calls at runtime.
                // On the class that is found, the public method taking a single Class parameter is
                // looked up.
                factory = (ReflectionCache.resolveClass(
                    752 - TextUtils.getOffsetBefore("", 0),
                    (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                    43 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                ) as Class<*>).getMethod("", Class::class.java)
                // Cached before it is invoked, so the Method stays cached even if the invocation
                // throws. The method is invoked with a null receiver, that is, as a static method,
                // and receives KeyStorageSetup's class.
                cache[cacheKey] = factory
            }
            (factory as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            // Method.invoke wraps exceptions from the target in InvocationTargetException;
            // rethrowing the cause surfaces the original exception, and the caught throwable is
            // used when there is no cause.
            throw e.cause ?: e
        }
    }

    /**
     * computeState reads only args[0], so the three int arguments passed here do not change the
     * returned state.
     */
    override fun getState(): MigrationState {
        return computeState(
            arrayOf(this),
            -454299606,
            454299606,
            System.identityHashCode(this)
        ) as MigrationState
    }

    /**
     * Builds the destination storage: a ContextKeyStorage over a SecureDataStore bound to the held
     * context.
     */
    private fun createStorage(): StorageCipher {
        val storage: StorageCipher = ContextKeyStorage(SecureDataStore(context))
        // For example, if flowParity is 1, n is 6, flowCounter becomes 6 and the storage is
        // returned.
        val n = flowParity + 5
        flowCounter = n % 128
        if (n % 2 != 0) {
            throw NullPointerException()
        }
        return storage
    }

    companion object {
        /**
         * Each key field is XORed with this mask before it is mixed into an output character in
         * decodeString, so the stored field values are not used directly.
         */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * Set by initNameTable during companion initialisation; methodName reads nameTable and
         * decodeString reads nameSeed.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed = 0

        /**
         * Companion initialisers run in textual order, so this block runs after nameTable and
         * nameSeed get their defaults and before the counters and key fields below are assigned.
         */
        init {
            initNameTable()
        }

        /**
         * After their first assignment, the counters stay within 0..127 because every update takes
         * % 128.
         */
        private var decodeCounter = 0
        private var decodeParity = 1
        private var flowCounter = 0
        private var flowParity = 1
        /**
         * keyChar, keyInt and keyLong are folded into every character that decodeString produces.
         */
        private var keyChar = '\uDE48'
        private var keyInt = -258088679
        private var keyLong = -6887075729790607079L

        /**
         * Both branches call decodeString with the same source, seed and data strings. They differ
         * only in how the offset and mask are derived from the process id and elapsed time.
         */
        private fun openPreferences(context: Context): SharedPreferences {
            val n = flowParity + 91
            flowCounter = n % 128
            val name: Any?
            if (n % 2 != 0) {
                val offset = 508603572 / (android.os.Process.myPid() shr 9)
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                // For a positive elapsedRealtimeNanos the sign is 1 and -1 % 1 is 0, so mask is
                // char 0.
                val mask = (-1 % (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)).toChar()
                val out = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", offset, mask, "", out)
                name = out[0]
            } else {
                // myPid() shr 22 is 0 for any pid below 4194304, which leaves the offset at
                // 508603572.
                val offset = (android.os.Process.myPid() shr 22) + 508603572
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                // For a positive elapsedRealtimeNanos this gives 1 - 1 = 0, so this branch also
                // uses mask char 0.
                val mask = ((if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) - 1).toChar()
                val out = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", offset, mask, "", out)
                name = out[0]
            }
            // intern() returns the canonical instance of the decoded name; mode 0 is
            // Context.MODE_PRIVATE.
            return context.getSharedPreferences((name as String).intern(), 0)
        }

        /**
         * Both entry keys come from decodeString; the second key is decoded only when the first
         * entry is present.
         */
        private fun isMigrationNeeded(preferences: SharedPreferences): Boolean {
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            // For a positive zoom controls timeout the sign is 1, so offset is 632541076.
            val offset = 632541077 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
            val length = PointF.length(0.0f, 0.0f)
            // PointF.length(0, 0) is 0, so mask is char 0.
            val mask = (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar()
            val out = arrayOfNulls<Any>(1)
            decodeString("\u0000\u0000\u0000\u0000", "", offset, mask, "", out)
            // Migration is needed when the old entry exists and the second one does not
            if (preferences.getString((out[0] as String).intern(), null) != null) {
                flowCounter = (flowParity + 39) % 128
                val scrollFriction = ViewConfiguration.getScrollFriction()
                // For a positive scroll friction the sign is 1, so offset2 is -372419959.
                val offset2 = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 372419960
                // lastIndexOf on an empty text finds nothing and returns -1, so mask2 is -1 - (-1)
                // = char 0.
                val mask2 = (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar()
                val out2 = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", offset2, mask2, "", out2)
                if (preferences.getString((out2[0] as String).intern(), null) == null) {
                    flowParity = (flowCounter + 31) % 128
                    return true
                }
            }
            return false
        }

        /**
         * Builds the source storage: a SecureDataStore2 reading the same preferences object that
         * isMigrationNeeded checked.
         */
        private fun createPreferencesStorage(preferences: SharedPreferences): StorageCipher {
            val storage: StorageCipher = SecureDataStore2(preferences)
            val n = flowCounter + 59
            flowParity = n % 128
            if (n % 2 == 0) {
                throw NullPointerException()
            }
            return storage
        }

        @JvmStatic
        fun computeState(args: Array<Any?>, first: Int, second: Int, third: Int): Any? {
            val setup = args[0] as KeyStorageSetup
            flowCounter = (flowParity + 55) % 128
            val prefs = openPreferences(setup.context)
            if (isMigrationNeeded(prefs)) {
                // Old key storage found, migrate it to the new storage
                val keyStorage = setup.createStorage()
                val oldPrefKeyStorage = createPreferencesStorage(prefs)
                val logger = setup.logger
                // longPressTimeout shr 16 is 0 for any timeout below 65536 ms; indexOf on an empty
                // text returns -1, so mask is char 17515.
                val offset = ViewConfiguration.getLongPressTimeout() shr 16
                val mask = (TextUtils.indexOf("", '0', 0) + 17516).toChar()
                val out = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", offset, mask, "", out)
                // Logged before migrate is called, so the warning appears whether or not the
                // migration succeeds.
                logger.warn((out[0] as String).intern())
                // migrate receives the destination storage first, then the source storage, then
                // the preferences.
                if (KeyStorageMigrator.migrate(keyStorage, oldPrefKeyStorage, prefs)) {
                    return MigrationState.SUCCESS
                }
                return MigrationState.FAILED
            }
            val state = MigrationState.NOT_NEEDED
            flowParity = (flowCounter + 19) % 128
            return state
        }

        /**
         * Decodes an embedded string at runtime; the result is stored in out[0].
         */
        private fun decodeString(
            source: String?,
            seed: String?,
            offset: Int,
            mask: Char,
            data: String?,
            out: Array<Any?>
        ) {
            // Cache slots for the four step methods; each method is resolved on first use and
            // reused for every later character and call.
            val swapKey: Int = -201115866
            val storeKey: Int = -1527941699
            val rightKey: Int = -1684721868
            val leftKey: Int = 386230242
            decodeCounter = (decodeParity + 35) % 128
            val dataChars = data?.toCharArray()
            val seedChars: CharArray?
            if (seed != null) {
                val n = decodeCounter + 125
                decodeParity = n % 128
                if (n % 2 == 0) {
                    seed.toCharArray()
                    throw NullPointerException()
                }
                seedChars = seed.toCharArray()
            } else {
                seedChars = null
            }
            val sourceChars = source?.toCharArray()
            val state = DecodeState()
            // source, seed and data must not be null; any null one makes the !! here or at
            // dataChars throw NullPointerException.
            val keyCount = seedChars!!.size
            // keys and table are working copies that the loop changes in place.
            val keys = CharArray(keyCount)
            val tableCount = sourceChars!!.size
            val table = CharArray(tableCount)
            System.arraycopy(seedChars, 0, keys, 0, keyCount)
            System.arraycopy(sourceChars, 0, table, 0, tableCount)
            // Applying mask to the first key character and adding offset to table[2] lets the same
            // strings produce different output for different offset and mask values.
            keys[0] = (keys[0].code xor mask.code).toChar()
            table[2] = (table[2].code + offset).toChar()
            val outLength = dataChars!!.size
            // One output character is produced per data character.
            val result = CharArray(outLength)
            state.index = 0
            // state.index is the loop position; the reflective step methods receive the same state
            // object.
            while (state.index < outLength) {
                decodeParity = (decodeCounter + 45) % 128
                val cache = ReflectionCache.methodCache
                val leftIndex: Int
                val rightIndex: Int
                try {
                    val leftArgs = arrayOf<Any?>(state)
                    var leftMethod = cache[leftKey]
                    if (leftMethod == null) {
                        val holder = ReflectionCache.resolveClass(
                            Color.rgb(0, 0, 0) + 16779342,
                            View.resolveSize(0, 0).toChar(),
                            ImageFormat.getBitsPerPixel(0) + 20
                        ) as Class<*>
                        // With nameSeed set to 241 by initNameTable, 241 and 7 is 1, so nameStart
                        // is 1 and nameOffset is 0.
                        val nameStart = (nameSeed and 7).toByte()
                        val nameOffset = (nameStart - 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        methodName(nameStart.toShort(), nameOffset, nameOffset.toShort(), nameOut)
                        leftMethod = holder.getMethod(nameOut[0] as String, Any::class.java)
                        cache[leftKey] = leftMethod
                    }
                    // Invoked as a static method; the Int result is used as an index into table.
                    leftIndex = (leftMethod as Method).invoke(null, *leftArgs) as Int
                    val rightArgs = arrayOf<Any?>(state)
                    var rightMethod = cache[rightKey]
                    if (rightMethod == null) {
                        val classId = 973 - Color.red(0)
                        val classMask = (36902 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        rightMethod = (ReflectionCache.resolveClass(
                            classId,
                            classMask,
                            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 15
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[rightKey] = rightMethod
                    }
                    rightIndex = (rightMethod as Method).invoke(null, *rightArgs) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // keys is read cyclically by state.index % 4, and the product is passed to the
                // store step together with state and a table character.
                val mixed = keys[state.index % 4].code * 32718
                val picked = table[leftIndex]
                val intType = Int::class.java
                try {
                    val storeArgs = arrayOfNulls<Any>(3)
                    storeArgs[2] = picked.code
                    storeArgs[1] = mixed
                    storeArgs[0] = state
                    var storeMethod = cache[storeKey]
                    if (storeMethod == null) {
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val classId = (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 1726
                        val classMask = (837 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val holder = ReflectionCache.resolveClass(
                            classId,
                            classMask,
                            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 16
                        ) as Class<*>
                        // With both name arguments 0, methodName computes a length of 1 - 0 * 4 =
                        // 1.
                        val nameStart: Byte = 0
                        val nameOffset: Byte = nameStart
                        val nameOut = arrayOfNulls<Any>(1)
                        methodName(nameStart.toShort(), nameOffset, nameOffset.toShort(), nameOut)
                        storeMethod = holder.getMethod(nameOut[0] as String, Any::class.java, intType, intType)
                        cache[storeKey] = storeMethod
                    }
                    (storeMethod as Method).invoke(null, *storeArgs)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // This mix uses the key at rightIndex rather than the cyclic position used for the
                // store step.
                val mixed2 = keys[rightIndex].code * 32718
                val picked2 = table[leftIndex]
                val swapped: Char
                try {
                    val swapArgs = arrayOfNulls<Any>(2)
                    swapArgs[1] = picked2.code
                    swapArgs[0] = mixed2
                    var swapMethod = cache[swapKey]
                    if (swapMethod == null) {
                        val classId = (ViewConfiguration.getWindowTouchSlop() shr 8) + 905
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        swapMethod = (ReflectionCache.resolveClass(
                            classId,
                            ((if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 25708).toChar(),
                            17 - (android.os.Process.myPid() shr 22)
                        ) as Class<*>).getMethod("", intType, intType)
                        cache[swapKey] = swapMethod
                    }
                    // The swap step returns the Char that replaces table[rightIndex].
                    swapped = (swapMethod as Method).invoke(null, *swapArgs) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                table[rightIndex] = swapped
                // state.current is read after the store step, which was handed state, and becomes
                // the new key at rightIndex.
                keys[rightIndex] = state.current
                val current = keys[rightIndex]
                val position = state.index
                // The output character is the current key XOR the data character, XORed with each
                // key field after it is unmasked and narrowed to its own width.
                result[position] = ((current.code xor dataChars[position].code).toLong()
                        xor (keyLong xor KEY_MASK)
                        xor (keyInt.toLong() xor KEY_MASK).toInt().toLong()
                        xor (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                state.index = position + 1
            }
            // out acts as a one-slot return value.
            out[0] = String(result)
        }

        /**
         * Builds a reflective method name from the name table; the result is stored in out[0].
         */
        private fun methodName(seed: Short, offset: Byte, lengthSeed: Short, out: Array<Any?>) {
            // The name length is 1 - 4 * lengthSeed, the first byte is 108 - 4 * seed, and
            // position starts at 3 - 2 * offset. Each following byte adds the table entry at the
            // next position.
            val length = 1 - lengthSeed * 4
            val table = nameTable
            var value = 108 - seed * 4
            var position = 3 - offset * 2
            val bytes = ByteArray(length)
            var index: Int
            // When no table is set, the starting position is added to the first byte; the table is
            // only read when more than one byte is needed.
            if (table == null) {
                value += position
                index = 0
            } else {
                index = 0
            }
            while (true) {
                val next = index + 1
                position++
                bytes[index] = value.toByte()
                if (next == length) {
                    // ISO-8859-1 maps each byte to exactly one character.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value += table!![position]
                index = next
            }
        }

        @JvmStatic
        internal fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 241
        }
    }
}
