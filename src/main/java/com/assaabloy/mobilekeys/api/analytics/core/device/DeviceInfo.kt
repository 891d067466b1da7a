/*
 * DeviceInfo collects device and app facts for an Android context. Two system-feature flags, the
 * app's own version data and the resource configuration are read once at construction; the network
 * operator name, a hardware feature name and several permission-gated states are read on demand.
 * Feature, service and permission names are not stored as literals but rebuilt at run time by the
 * companion helpers decodeIndexed and decodeCipher, which write their result into a one-element
 * out array and reach some steps by reflection, caching each Method in ReflectionCache.methodCache
 * under a fixed int key. Companion counters (flowCounter, flowCounterAlt, decodeCounter,
 * decodeCounterAlt) are shared by every instance and are rewritten modulo 128 by most methods, and
 * several getters branch on their parity. The two getIsPermissionGranted methods reach their work
 * only through the static dispatch method, which picks a handler from its two int arguments.
 */
package com.assaabloy.mobilekeys.api.analytics.core.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.device2.DeviceInfo as DeviceUtils
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.codec.state.ByteCursor
import com.codec.state.DecodeState
import java.lang.reflect.Method

class DeviceInfo(private val context: Context) {

    /**
     * Cached once for the two feature checks in init; getHardwareFeatureName reads
     * context.packageManager again instead of using this field.
     */
    private val packageManager: PackageManager = context.packageManager
    /**
     * Both flags are assigned only in init, from hasSystemFeature with a name decoded at run time,
     * and are never reassigned afterwards.
     */
    private val featureFlagA: Boolean
    private val featureFlagB: Boolean
    /**
     * versionName and versionCode stay null when DeviceUtils.getPackageInfoOrNull finds no package
     * info for this app's own package name.
     */
    private val versionName: String?
    private val versionCode: Long?
    private val configuration: Configuration

    /**
     * The steps run in order: two decoded feature lookups, then package info, then configuration.
     * Every later getter only reads these fields.
     */
    init {
        // The platform call's result shifts the offset, and decodeIndexed adds that offset to each
        // input byte before its table lookup.
        val firstOffset = 126 - ExpandableListView.getPackedPositionChild(0L)
        // The one-element array is an out parameter. Every return path of decodeIndexed writes
        // slot 0, so the cast below fails only if the decoded value is not a String.
        val firstResult = arrayOfNulls<Any>(1)
        decodeIndexed(null, null, firstOffset, "", firstResult)
        // intern() returns the canonical instance of the decoded name before it is handed to
        // hasSystemFeature.
        featureFlagA = packageManager.hasSystemFeature((firstResult[0] as String).intern())
        val secondOffset = 127 - TextUtils.indexOf("", "")
        val secondResult = arrayOfNulls<Any>(1)
        decodeIndexed(null, null, secondOffset, "", secondResult)
        featureFlagB = packageManager.hasSystemFeature((secondResult[0] as String).intern())
        val packageName = context.packageName
        val packageInfo = DeviceUtils.getPackageInfoOrNull(packageManager, packageName)
        versionName = packageInfo?.versionName
        // getVersionCode is called only when package info exists, so a missing package leaves
        // versionCode null instead of throwing.
        versionCode = if (packageInfo != null) DeviceUtils.getVersionCode(packageInfo) else null
        configuration = context.resources.configuration
    }

    /**
     * Each call rewrites flowCounterAlt from flowCounter before returning, so calling any getter
     * changes the shared state that other getters branch on.
     */
    fun getConfiguration(): Configuration {
        val counter = flowCounter + 87
        flowCounterAlt = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
        return configuration
    }

    /**
     * The flag is read before the counter update. flowCounter becomes (flowCounterAlt + 11) mod
     * 128; for example, flowCounterAlt 1 gives 12.
     */
    fun isFeatureAvailableA(): Boolean {
        val current = flowCounterAlt
        val flag = featureFlagA
        val counter = current + 11
        flowCounter = counter % 128
        if (counter % 2 != 0) {
            throw NullPointerException()
        }
        return flag
    }

    /**
     * This getter never branches on the counter. It only writes flowCounter, then returns
     * versionCode, which may be null.
     */
    fun getVersionCode(): Long? {
        val current = flowCounterAlt
        val code = versionCode
        flowCounter = (current + 11) % 128
        return code
    }

    fun isFeatureAvailableB(): Boolean {
        // flowCounter becomes (flowCounterAlt + 29) mod 128; for example, flowCounterAlt 1 gives
        // 30, an even value, so featureFlagB is returned directly.
        val counter = flowCounterAlt + 29
        flowCounter = counter % 128
        if (counter % 2 != 0) {
            val flag = featureFlagB
            val trap = 32 / 0
            return flag
        }
        return featureFlagB
    }

    /**
     * The lint suppression covers the permission-guarded calls that run inside the dispatched
     * handler. The first and second arguments sum to 1, which sends dispatch to readState, and its
     * result is cast to Boolean.
     */
    @SuppressLint("MissingPermission")
    fun getIsPermissionGrantedA(): Boolean {
        return dispatch(arrayOf<Any?>(this), -1410645658, 1410645659, System.identityHashCode(this)) as Boolean
    }

    /**
     * The first and second arguments sum to 0, so dispatch runs checkGuardedState. The identity
     * hash only feeds the salt, which does not change which handler is chosen.
     */
    @SuppressLint("MissingPermission")
    fun getIsPermissionGrantedB(): Boolean {
        return dispatch(arrayOf<Any?>(this), -882481580, 882481580, System.identityHashCode(this)) as Boolean
    }

    /**
     * Falls through three tiers: a name tied to the first decoded feature, then one tied to the
     * second, then a default from decodeCipher. Every returned name is interned.
     */
    fun getHardwareFeatureName(): String {
        val manager = context.packageManager
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        // Only the sign (-1, 0 or 1) of the platform result is folded into the decode offset.
        val firstOffset = 127 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)
        val firstFeature = arrayOfNulls<Any>(1)
        decodeIndexed(null, null, firstOffset, "", firstFeature)
        if (manager.hasSystemFeature((firstFeature[0] as String).intern())) {
            // Counter parity chooses between two decode calls that differ only in how their offset
            // is derived.
            val counter = flowCounterAlt + 93
            flowCounter = counter % 128
            if (counter % 2 != 0) {
                val nameOffset = View.getDefaultSize(0, 0) + 68
                val name = arrayOfNulls<Any>(1)
                decodeIndexed(null, null, nameOffset, "", name)
                return (name[0] as String).intern()
            }
            val nameOffset = 127 - View.getDefaultSize(0, 0)
            val name = arrayOfNulls<Any>(1)
            decodeIndexed(null, null, nameOffset, "", name)
            return (name[0] as String).intern()
        }
        // Reached only when the first decoded feature is absent.
        val secondManager = context.packageManager
        val secondOffset = TextUtils.getOffsetAfter("", 0) + 127
        val secondFeature = arrayOfNulls<Any>(1)
        decodeIndexed(null, null, secondOffset, "", secondFeature)
        if (secondManager.hasSystemFeature((secondFeature[0] as String).intern())) {
            val counter = flowCounterAlt + 109
            flowCounter = counter % 128
            if (counter % 2 != 0) {
                // The shift and the mask derived here become decodeCipher's keyShift and seedMask,
                // which perturb its key and seed copies before decoding.
                val shift = 943825200 % TextUtils.lastIndexOf("", '\u0004', 1, 1)
                val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(1)
                val mask = (if (packedPositionForGroup < 1L) -1 else if (packedPositionForGroup == 1L) 0 else 1).toChar()
                val name = arrayOfNulls<Any>(1)
                decodeCipher("", "", shift, mask, "", name)
                return (name[0] as String).intern()
            }
            val shift = TextUtils.lastIndexOf("", '0', 0, 0) + 943825200
            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
            val mask = (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1).toChar()
            val name = arrayOfNulls<Any>(1)
            decodeCipher("", "", shift, mask, "", name)
            return (name[0] as String).intern()
        }
        // Reached only when neither decoded feature is reported, so this is the default name.
        val absoluteGravity = Gravity.getAbsoluteGravity(0, 0)
        val mask = (4738 - TextUtils.indexOf("", '0', 0, 0)).toChar()
        val name = arrayOfNulls<Any>(1)
        decodeCipher("", "", absoluteGravity, mask, "", name)
        return (name[0] as String).intern()
    }

    /**
     * Decodes a system-service name, fetches that service and reads its networkOperatorName, which
     * may itself be null or empty.
     */
    fun getNetworkOperator(): String? {
        flowCounterAlt = (flowCounter + 71) % 128
        val appContext = context
        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
        // Only the sign of the packed position is added to the base shift passed to decodeCipher.
        val shift = (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1) + 586302222
        val mask = (Color.green(0) + 63437).toChar()
        val serviceName = arrayOfNulls<Any>(1)
        decodeCipher("", "", shift, mask, "", serviceName)
        val systemService = appContext.getSystemService((serviceName[0] as String).intern())
        // The cast to TelephonyManager throws if the service lookup returns null or a different
        // type, instead of yielding a null result.
        val networkOperatorName = (systemService as TelephonyManager).networkOperatorName
        val counter = flowCounter + 119
        flowCounterAlt = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
        return networkOperatorName
    }

    /**
     * Returns true only when the decoded permission is granted and DeviceUtils.isBluetoothEnabled
     * also reports true; with the permission missing it returns false without asking about
     * Bluetooth.
     */
    @SuppressLint("MissingPermission")
    fun getIsDeviceReady(): Boolean {
        flowCounter = (flowCounterAlt + 115) % 128
        val appContext = context
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // elapsedRealtime counts time since boot, so only its sign term (0 or 1) reaches the
        // shift. The constants here resemble those in checkGuardedState (52325 and a shift near
        // -1286937613) and differ only in the platform-derived adjustments.
        val shift = -1286937613 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
        val mask = (52325 - ExpandableListView.getPackedPositionGroup(0L)).toChar()
        val permission = arrayOfNulls<Any>(1)
        decodeCipher("", "", shift, mask, "", permission)
        if (DeviceUtils.hasPermission(appContext, (permission[0] as String).intern())) {
            flowCounter = (flowCounterAlt + 39) % 128
            return DeviceUtils.isBluetoothEnabled(context)
        }
        flowCounterAlt = (flowCounter + 67) % 128
        return false
    }

    fun getVersionName(): String? {
        // flowCounter becomes (flowCounterAlt + 103) mod 128; for example, flowCounterAlt 1 gives
        // 104, an even value, so versionName is returned directly.
        val counter = flowCounterAlt + 103
        flowCounter = counter % 128
        if (counter % 2 != 0) {
            val name = versionName
            val trap = 90 / 0
            return name
        }
        return versionName
    }

    companion object {
        /**
         * The delta table read by decodeName; decodeCipher also uses its size as the base argument
         * for one reflected name.
         */
        private var nameBytes: ByteArray? = null
        private var nameOffset = 0

        /**
         * Companion initializers run in textual order, so this block runs after nameBytes and
         * nameOffset get their defaults. Moving those two declarations below this block would let
         * their initializers overwrite the values initNameBytes sets.
         */
        init {
            initNameBytes()
        }

        /**
         * These counters are shared by all instances and the companion, with no synchronization.
         * Each update takes a sum modulo 128, which keeps non-negative values in 0..127.
         */
        private var decodeCounter = 0
        private var decodeCounterAlt = 1
        private var flowCounter = 0
        private var flowCounterAlt = 1
        /**
         * Both flags are private and never reassigned in this class, so decodeIndexed always takes
         * its byte-input path and returns before the other paths.
         */
        private var useCharInput = true
        private var useByteInput = true
        /**
         * decodeIndexed maps every char of this table through a reflected method into a local copy
         * before any lookup; this field itself is never rewritten.
         */
        private var decodeTable: CharArray? = charArrayOf()
        /**
         * decodeIndexed passes this seed through another reflected method, and the result is
         * subtracted from every decoded char.
         */
        private var decodeSeed = 2069601050
        /**
         * decodeCipher XORs each of these three keys with the same 64-bit constant and folds the
         * results into every output char.
         */
        private var keyChar = '\ue9e9'
        private var keyInt = -258088679
        private var keyLong = -6887075729790607079L

        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any {
            val notSecond = second.inv()
            val mixed = (notSecond or first or salt).inv()
            // The expression always equals first + second; a sum of 1 selects readState.
            if (first * 477 + second * -475 + ((first.inv() or second).inv() or mixed) * -476 + mixed * 952
                + (first or (notSecond or salt.inv())).inv() * 476 != 1
            ) {
                return checkGuardedState(args)
            }
            return readState(args)
        }

        private fun initNameBytes() {
            // Sets the delta table and offset once, from the companion init block.
            nameBytes = byteArrayOf()
            nameOffset = 149
        }

        /**
         * Builds a string into out[0]: source becomes bytes, the char table is remapped, a shift
         * is derived from decodeSeed, and then the input is walked from its last element to its
         * first. Output position p gets table[input[length - 1 - p] + offset] minus the shift. The
         * ints and chars parameters are read only by paths that the flags leave unused.
         */
        private fun decodeIndexed(ints: IntArray?, chars: String?, offset: Int, source: String?, out: Array<Any?>) {
            var encoded: Any? = source
            val seedMethodKey = -2058747952
            val charMethodKey = 1955049735
            val advanceMethodKey = -397210164
            // A null source leaves the byte array null, and the byte path's bytes!! then throws,
            // so callers must pass a non-null source.
            if (source != null) {
                decodeCounter = (decodeCounterAlt + 79) % 128
                encoded = source.toByteArray(charset(""))
            }
            val bytes = encoded as ByteArray?
            val charInput = chars?.toCharArray()
            val cursor = ByteCursor()
            var table = decodeTable
            val intClass = Int::class.javaPrimitiveType
            if (table != null) {
                val counter = decodeCounterAlt + 69
                decodeCounter = counter % 128
                var index: Int
                val length: Int
                val mapped: CharArray
                if (counter % 2 != 0) {
                    length = table.size
                    mapped = CharArray(length)
                    index = 1
                } else {
                    length = table.size
                    mapped = CharArray(length)
                    index = 0
                }
                while (index < length) {
                    val original = table[index]
                    // Each reflected Method is looked up once per key, stored in
                    // ReflectionCache.methodCache and reused on later calls.
                    val charValue = try {
                        val args = arrayOf<Any?>(original.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[charMethodKey]
                        if (method == null) {
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val classId = 2186 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                            val owner = ReflectionCache.loadClass(classId,
                                (847 - TextUtils.indexOf("", "", 0)).toChar(),
                                AndroidCharacter.getMirror('0').code - 28) as Class<*>
                            val zero: Byte = 0
                            val count: Byte = zero
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, count.toInt(), (count.toInt() or 0xa).toByte().toInt(), name)
                            method = owner.getMethod(name[0] as String, intClass)
                            cache[charMethodKey] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Rethrowing the cause unwraps the InvocationTargetException that
                        // Method.invoke raises, so callers see the invoked method's own exception.
                        throw e.cause ?: e
                    }
                    mapped[index] = charValue
                    index++
                }
                // Only the local reference switches to the remapped copy; decodeTable keeps its
                // unmapped chars.
                table = mapped
            }
            val seed = decodeSeed
            // The shift is computed once per call and subtracted from every output char.
            val shift = try {
                val args = arrayOf<Any?>(seed)
                val cache = ReflectionCache.methodCache
                var method = cache[seedMethodKey]
                if (method == null) {
                    val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                    method = (ReflectionCache.loadClass(938
                            - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1),
                        ExpandableListView.getPackedPositionGroup(0L).toChar(), Color.blue(0) + 17) as Class<*>)
                        .getMethod("", intClass)
                    cache[seedMethodKey] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Because end is decremented first, position 0 reads the last byte. With 3 bytes,
            // positions 0, 1 and 2 read bytes[2], bytes[1] and bytes[0]. Bytes are signed
            // (-128..127), so the offset moves them into table range; for example, byte -5 with
            // offset 127 reads table[122].
            if (useByteInput) {
                cursor.length = bytes!!.size
                val decoded = CharArray(cursor.length)
                cursor.position = 0
                // The loop advances only through the reflected call on the cursor, and it ends
                // once cursor.position reaches cursor.length.
                while (true) {
                    val position = cursor.position
                    var end = cursor.length
                    if (position >= end) {
                        out[0] = String(decoded)
                        return
                    }
                    decodeCounter = (decodeCounterAlt + 103) % 128
                    end--
                    decoded[position] = (table!![bytes[end - position] + offset].code - shift).toChar()
                    try {
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.methodCache
                        var method = cache[advanceMethodKey]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(View.resolveSizeAndState(0, 0, 0) + 1634,
                                (1134 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                                Color.argb(0, 0, 0, 0) + 19) as Class<*>
                            val zero: Byte = 0
                            val count: Byte = zero
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, count.toInt(), (count + 5).toByte().toInt(), name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceMethodKey] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // This char path subtracts the offset from each char code, where the byte path adds
            // it.
            if (useCharInput) {
                cursor.length = charInput!!.size
                val decoded = CharArray(cursor.length)
                cursor.position = 0
                while (true) {
                    val position = cursor.position
                    var end = cursor.length
                    if (position >= end) {
                        break
                    }
                    end--
                    decoded[position] = (table!![charInput[end - position].code - offset].code - shift).toChar()
                    try {
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.methodCache
                        var method = cache[advanceMethodKey]
                        if (method == null) {
                            val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val owner = ReflectionCache.loadClass(1634
                                    - (if (convertQuartSecToDecDegrees > 0.0) 1
                                    else if (convertQuartSecToDecDegrees == 0.0) 0 else -1),
                                (View.resolveSize(0, 0) + 1134).toChar(), View.MeasureSpec.getSize(0) + 19) as Class<*>
                            val zero: Byte = 0
                            val count: Byte = zero
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, count.toInt(), (count + 5).toByte().toInt(), name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceMethodKey] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Only the char path updates decodeCounterAlt for each char.
                    decodeCounterAlt = (decodeCounter + 53) % 128
                }
                out[0] = String(decoded)
                return
            }
            // The int path needs ints to be non-null and moves the cursor itself, with no
            // reflected call.
            cursor.length = ints!!.size
            val decoded = CharArray(cursor.length)
            cursor.position = 0
            while (true) {
                var position = cursor.position
                var end = cursor.length
                if (position >= end) {
                    break
                }
                end--
                decoded[position] = (table!![ints[end - position] - offset].code - shift).toChar()
                position++
                cursor.position = position
            }
            out[0] = String(decoded)
        }

        /**
         * Decodes cipherText into out[0] using a key and a seed. Both copies are perturbed once,
         * and then for each cipher char two reflected index functions read the state, a reflected
         * step gets the state, a scaled seed char and a key char, and a reflected mix produces a
         * new key char. The seed slot then takes state.output, and that char is XORed with the
         * cipher char and the key constants. keyText, seedText and cipherText must all be
         * non-null; the key needs at least 3 chars, and a non-empty cipher needs a seed of at
         * least 4 chars, because of index mod 4.
         */
        private fun decodeCipher(keyText: String?, seedText: String?, keyShift: Int, seedMask: Char, cipherText: String?, out: Array<Any?>) {
            val mixMethodKey = -201115866
            val stepMethodKey = -1527941699
            val secondIndexKey = -1684721868
            val firstIndexKey = 386230242
            var counter = decodeCounterAlt
            decodeCounter = (counter + 125) % 128
            val cipherSource: Any?
            if (cipherText != null) {
                counter += 17
                decodeCounter = counter % 128
                if (counter % 2 != 0) {
                    cipherText.toCharArray()
                    throw NullPointerException()
                }
                cipherSource = cipherText.toCharArray()
            } else {
                cipherSource = cipherText
            }
            val cipher = cipherSource as CharArray?
            val seed = seedText?.toCharArray()
            val keySource: Any?
            if (keyText != null) {
                decodeCounter = (decodeCounterAlt + 23) % 128
                keySource = keyText.toCharArray()
            } else {
                keySource = keyText
            }
            val key = keySource as CharArray?
            val state = DecodeState()
            val seedLength = seed!!.size
            val seedCopy = CharArray(seedLength)
            val keyLength = key!!.size
            val keyCopy = CharArray(keyLength)
            // The copies are what get modified, so the key and seed arrays built from the
            // arguments stay unchanged.
            System.arraycopy(seed, 0, seedCopy, 0, seedLength)
            System.arraycopy(key, 0, keyCopy, 0, keyLength)
            // For example, a first seed char code of 0x41 with a mask code of 0x01 becomes 0x40,
            // and keyShift is added to the third key char's code.
            seedCopy[0] = (seedCopy[0].code xor seedMask.code).toChar()
            keyCopy[2] = (keyCopy[2].code + keyShift).toChar()
            val cipherLength = cipher!!.size
            val plain = CharArray(cipherLength)
            state.index = 0
            while (state.index < cipherLength) {
                decodeCounter = (decodeCounterAlt + 97) % 128
                val cache = ReflectionCache.methodCache
                val firstIndex = try {
                    val args = arrayOf<Any?>(state)
                    var method = cache[firstIndexKey]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(2126 - View.getDefaultSize(0, 0),
                            ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19) as Class<*>
                        val zero: Byte = 0
                        val base = nameBytes!!.size.toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, zero.toInt(), base.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java)
                        cache[firstIndexKey] = method
                    }
                    (method as Method).invoke(null, *args) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val secondIndex = try {
                    val args = arrayOf<Any?>(state)
                    var method = cache[secondIndexKey]
                    if (method == null) {
                        val classId = 973 - Color.red(0)
                        val minVolume = AudioTrack.getMinVolume()
                        method = (ReflectionCache.loadClass(classId,
                            ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 36902).toChar(),
                            16 - View.resolveSize(0, 0)) as Class<*>).getMethod("", Any::class.java)
                        cache[secondIndexKey] = method
                    }
                    (method as Method).invoke(null, *args) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The seed char is chosen by state.index mod 4, so the four leading seed chars are
                // reused in cycles.
                val scaled = seedCopy[state.index % 4].code * 32718
                val firstKeyChar = keyCopy[firstIndex]
                val intClass = Int::class.javaPrimitiveType
                try {
                    val args = arrayOf<Any?>(state, scaled, firstKeyChar.code)
                    var method = cache[stepMethodKey]
                    if (method == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass((if (elapsedRealtime < 0L) -1
                                else if (elapsedRealtime == 0L) 0 else 1) + 1725,
                            (839 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                            18 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)) as Class<*>
                        val zero: Byte = 0
                        val count: Byte = zero
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, count.toInt(), count.toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, intClass, intClass)
                        cache[stepMethodKey] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val scaledSecond = seedCopy[secondIndex].code * 32718
                val secondKeyChar = keyCopy[firstIndex]
                val mixed = try {
                    val args = arrayOf<Any?>(scaledSecond, secondKeyChar.code)
                    var method = cache[mixMethodKey]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(ExpandableListView.getPackedPositionChild(0L) + 906,
                            (25708 - View.getDefaultSize(0, 0)).toChar(), 17 - Color.green(0)) as Class<*>)
                            .getMethod("", intClass, intClass)
                        cache[mixMethodKey] = method
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Writing the mixed char and state.output back into the copies makes each later
                // char depend on every earlier step.
                keyCopy[secondIndex] = mixed
                seedCopy[secondIndex] = state.output
                val stepChar = seedCopy[secondIndex]
                val index = state.index
                // The Int and Char truncations mean only the low 32 bits of the keyInt term and
                // the low 16 bits of the keyChar term matter. The final toInt().toChar() keeps the
                // low 16 bits of the whole XOR.
                plain[index] = (stepChar.code.toLong() xor cipher[index].code.toLong()
                        xor (keyLong xor -0x5f93cee30f621ee7L)
                        xor (keyInt.toLong() xor -0x5f93cee30f621ee7L).toInt().toLong()
                        xor (keyChar.code.toLong() xor -0x5f93cee30f621ee7L).toInt().toChar().code.toLong()).toInt().toChar()
                // The index advances only here, after the reflected calls have read the state for
                // this position.
                state.index = index + 1
            }
            out[0] = String(plain)
        }

        /**
         * Writes count * 4 + 1 bytes: the first is 108 - base, and each following byte adds the
         * next delta from nameBytes, starting at index start * 4 + 4. Every call in this class
         * passes count 0, so each result is the single byte 108 - base and the delta table is
         * never read.
         */
        private fun decodeName(start: Byte, count: Int, base: Int, out: Array<Any?>) {
            val source = nameBytes
            var index = start * 4 + 4
            var value = 108 - base
            val length = count * 4 + 1
            val result = ByteArray(length)
            var written: Int
            // With a null table the first value also gains index. A count above 0 would then throw
            // at source!!, so a null table works only with count 0.
            if (source == null) {
                var next = index
                next++
                value = index + value
                index = next
                written = 0
            } else {
                written = 0
            }
            while (true) {
                val next = written + 1
                // toByte() keeps the low 8 bits, so sums outside -128..127 wrap.
                result[written] = value.toByte()
                if (next == length) {
                    // Each byte becomes the char of its unsigned value.
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                val delta = source!![index]
                index++
                value = delta + value
                written = next
            }
        }

        /**
         * Returns DeviceUtils.readRestrictedState only when the decoded permission is granted, and
         * false otherwise. getIsPermissionGrantedB casts the result to Boolean, so
         * readRestrictedState must return a Boolean.
         */
        private fun checkGuardedState(args: Array<Any?>): Any {
            val info = args[0] as DeviceInfo
            flowCounterAlt = (flowCounter + 1) % 128
            val appContext = info.context
            val shift = (KeyEvent.getMaxKeyCode() shr 16) - 1286937614
            val mask = (52325 - TextUtils.getOffsetBefore("", 0)).toChar()
            val permission = arrayOfNulls<Any>(1)
            decodeCipher("", "", shift, mask, "", permission)
            if (DeviceUtils.hasPermission(appContext, (permission[0] as String).intern())) {
                return DeviceUtils.readRestrictedState(info.context)
            }
            val counter = flowCounterAlt + 81
            flowCounter = counter % 128
            if (counter % 2 != 0) {
                throw NullPointerException()
            }
            return false
        }

        /**
         * Calls DeviceUtils.readOpenState with no permission check, unlike checkGuardedState, and
         * its result is cast to Boolean by getIsPermissionGrantedA.
         */
        private fun readState(args: Array<Any?>): Any {
            val info = args[0] as DeviceInfo
            val counter = flowCounterAlt + 123
            flowCounter = counter % 128
            val parity = counter % 2
            val state = DeviceUtils.readOpenState(info.context)
            if (parity != 0) {
                val trap = 6 / 0
            }
            return state
        }
    }
}
