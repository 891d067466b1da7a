/*
 * Holds reader-scanning settings behind the ScanConfiguration interface and turns each registered
 * lock service code into a pair of service and characteristic UUIDs. The constructor validates
 * some inputs, registers the codes and stores the rest. Most getters return stored fields or
 * fields of the scanning parameters. The setters for scan mode and service codes notify the
 * listener inherited from the base class, and the Bluetooth mode setter does so only on a real
 * change. Validation messages and the two UUID bases come from a companion routine that runs a
 * 16-round block cipher. Its key transform, round function and block step are reached through
 * methods resolved by reflection and cached in ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration

import com.assaabloy.mobilekeys.api.ble.AttemptBlePredicate
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ReaderScanningParams
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.util.InputValidator
import com.guard.cipher.BlockCipher

import java.lang.reflect.Method
import java.util.UUID

/**
 * Configuration of reader scanning.
 */
class ScanConfigurationImpl : BaseScanConfiguration, ScanConfiguration {

    /** The root of the opening triggers.  */
    private val rootTrigger = OpeningTriggerMediator()

    /** The UUID pairs of all registered lock service codes.  */
    private lateinit var uuidsByCode: MutableMap<Int, UuidPair>

    /** The configured RSSI sensitivity.  */
    private var sensitivity: RssiSensitivity

    /** The scan mode configuration.  */
    private var mode: ScanMode

    /** The scanning settings.  */
    private var scanningParams: ReaderScanningParams

    /** The connection settings.  */
    private var connectionParams: ReaderConnectionParams

    /** The configured Bluetooth mode  */
    private var btMode: BluetoothMode

    /** Allow background scanning.  */
    private val allowBackground: Boolean

    /** The default vendor data for advertisements. */
    private var vendorData: SparseArray<ByteArray>

    /** Tells if connecting to a reader stops scanning.  */
    private var stopsOnConnect: Boolean

    /** The predicate for attempting BLE.  */
    private val blePredicate: AttemptBlePredicate

    /**
     * Create a scan configuration with given settings.
     *
     * @param serviceCodes          The lock service codes, each in the range 1 to 0xFFFFFF.
     * @param sensitivity           The RSSI sensitivity.
     * @param mode                  The scanning mode.
     * @param rootTrigger           The opening triggers added to the root opening trigger.
     * @param connectionParams      The connection settings.
     * @param scanningParams        The scanning settings.
     * @param btMode                The Bluetooth mode.
     * @param allowBackground       Tells if background scanning is allowed.
     * @param stopsOnConnect        Tells if connecting to a reader stops scanning.
     * @param blePredicate          The predicate for attempting BLE.
     * @param vendorData            The default advertisement vendor data.
     */
    constructor(serviceCodes: List<Int>,
                sensitivity: RssiSensitivity,
                mode: ScanMode,
                rootTrigger: List<OpeningTrigger>,
                connectionParams: ReaderConnectionParams,
                scanningParams: ReaderScanningParams,
                btMode: BluetoothMode,
                allowBackground: Boolean,
                stopsOnConnect: Boolean,
                blePredicate: AttemptBlePredicate,
                vendorData: SparseArray<ByteArray>) : super() {
        // The trigger list, sensitivity and mode are checked for null before anything is stored.
        // The connection, scanning, Bluetooth and vendor data arguments are stored as given
        // without checks.
        InputValidator.validateNotNull(rootTrigger,
                decode(intArrayOf(), ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 23).intern())
        InputValidator.validateNotNull(sensitivity, decode(intArrayOf(), TextUtils.getTrimmedLength("") + 15).intern())
        InputValidator.validateNotNull(mode, decode(intArrayOf(), KeyEvent.keyCodeFromString("") + 8).intern())
        // Service codes are registered before the other fields are set, so an empty list or a code
        // outside 1 to 0xFFFFFF throws here and no configuration is created.
        registerLockServiceCodes(serviceCodes)
        this.sensitivity = sensitivity
        this.mode = mode
        // The given triggers are added to the mediator created with the field rather than
        // replacing it, so getRootOpeningTrigger always returns that one mediator object.
        this.rootTrigger.addAll(rootTrigger)
        this.connectionParams = connectionParams
        this.scanningParams = scanningParams
        this.btMode = btMode
        this.allowBackground = allowBackground
        this.stopsOnConnect = stopsOnConnect
        this.blePredicate = blePredicate
        this.vendorData = vendorData
    }

    override fun attemptBlePredicate(): AttemptBlePredicate {
        return blePredicate
    }

    override fun scanMode(): ScanMode {
        return mode
    }

    /**
     * The cleanup interval, filter builder, settings and timeout are read from scanningParams on
     * each call, not copied at construction.
     */
    override fun scanCleanupInterval(): Long {
        return scanningParams.scanCleanupInterval
    }

    override fun setScanMode(scanMode: ScanMode) {
        InputValidator.validateNotNull(scanMode, decode(intArrayOf(), 8 - View.combineMeasuredStates(0, 0)).intern())
        mode = scanMode
        // The listener is notified only after the new mode is stored, so a callback that reads
        // scanMode sees the new value; with no listener the change is stored silently.
        listener?.onScanConfigurationChanged()
    }

    override fun scanFilterBuilder(): ScanFilter.Builder {
        return scanningParams.scanFilterBuilder
    }

    override fun scanSettings(): ScanSettings {
        return scanningParams.scanSettings
    }

    override fun scanTimeout(): Long {
        return scanningParams.scanTimeout
    }

    override fun bluetoothMode(): BluetoothMode {
        return btMode
    }

    override fun setBluetoothModeIfSupported(bluetoothMode: BluetoothMode) {
        InputValidator.validateNotNull(bluetoothMode,
                decode(intArrayOf(), 14 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L)).intern())

        // Setting the mode already held does nothing and sends no event. On a change the old mode
        // is kept in tempBtMode so the listener gets both values, e.g. switching from A to B calls
        // onBluetoothModeChanged(A, B).
        if (btMode != bluetoothMode) {
            val tempBtMode = btMode
            btMode = bluetoothMode
            listener?.onBluetoothModeChanged(tempBtMode, bluetoothMode)
        }
    }

    /**
     * Returns the stored SparseArray object itself, so changes the caller makes to it are seen by
     * this configuration.
     */
    override fun defaultAdvertisementVendorData(): SparseArray<ByteArray> {
        return vendorData
    }

    override fun connectingToReaderStopsScanning(): Boolean {
        return stopsOnConnect
    }

    override fun rssiSensitivity(): RssiSensitivity {
        return sensitivity
    }

    override fun setRssiSensitivity(sensitivity: RssiSensitivity) {
        InputValidator.validateNotNull(sensitivity, decode(intArrayOf(), TextUtils.indexOf("", '0', 0, 0) + 16).intern())
        // Unlike setScanMode and setLockServiceCodes, a new sensitivity is stored without
        // notifying the listener.
        this.sensitivity = sensitivity
    }

    override fun lockServiceCodeUuids(): Map<Int, UuidPair> {
        // Returns a new HashMap so callers cannot add or remove entries in uuidsByCode; the
        // UuidPair values themselves are the same objects.
        return HashMap(uuidsByCode)
    }

    override fun setLockServiceCodes(vararg serviceCodes: Int) {
        // The vararg array is boxed into a list so the constructor's registration path checks and
        // stores the codes.
        val codes = ArrayList<Int>()
        for (code in serviceCodes) {
            codes.add(code)
        }
        registerLockServiceCodes(codes)

        // The listener hears of the change only after registration succeeds; an invalid code
        // throws first and sends no event.
        listener?.onScanConfigurationChanged()
    }

    override fun getRootOpeningTrigger(): OpeningTriggerMediator {
        return rootTrigger
    }

    /**
     * Fixed at construction, since the field is a val with no setter.
     */
    override fun allowBackgroundScanning(): Boolean {
        return allowBackground
    }

    override fun getReaderConnectionParams(): ReaderConnectionParams {
        return connectionParams
    }

    override fun getReaderScanningParams(): ReaderScanningParams {
        return scanningParams
    }

    /**
     * Register service codes.
     *
     * @param serviceCodes  the service codes to register
     */
    private fun registerLockServiceCodes(serviceCodes: List<Int>) {
        InputValidator.validateNotNull(serviceCodes,
                decode(intArrayOf(), (ViewConfiguration.getTouchSlop() shr 8) + 16).intern())
        InputValidator.validateNotEmpty(serviceCodes,
                decode(intArrayOf(), 16 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).intern())
        // All codes are checked before uuidsByCode is touched, so one bad code leaves the earlier
        // map in place. The upper limit keeps each code within 24 bits, and rejecting zero and
        // negatives means toLong never sign-extends into the high bits of the UUID.
        for (code: Number in serviceCodes) {
            if (code.toInt() <= 0 || code.toInt() > 0xffffff) {
                // The offending code is appended to the message.
                throw IllegalArgumentException(
                        decode(intArrayOf(), 27 - (ViewConfiguration.getLongPressTimeout() shr 16)).intern() + code)
            }
        }

        // A fresh map replaces the old one instead of merging, so codes from an earlier call are
        // dropped, and a code listed twice yields a single entry.
        uuidsByCode = HashMap()
        for (code: Number in serviceCodes) {
            val serviceUuid = serviceUuid(code.toInt())
            val characteristicUuid = characteristicUuid(code.toInt())
            val uuids = UuidPair(serviceUuid, characteristicUuid)
            uuidsByCode[code.toInt()] = uuids
        }
    }

    companion object {

        /** The bytes that reflectively looked up method names are built from. */
        private lateinit var encodedBytes: ByteArray

        /** The key words of the string cipher. */
        private lateinit var keyWords: IntArray

        /**
         * Companion initializers run in declaration order, so these tables are assigned before the
         * UUID base initializers below call decode, which reads keyWords; otherwise the lateinit
         * access would throw.
         */
        init {
            encodedBytes = byteArrayOf()
            keyWords = intArrayOf()
        }

        /** The base of the service UUIDs.  */
        private val uuidBaseFirst =
                UUID.fromString(decode(intArrayOf(), (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 36).intern())

        /** The base of the characteristic UUIDs.  */
        private val uuidBaseSecond =
                UUID.fromString(decode(intArrayOf(), (ViewConfiguration.getEdgeSlop() shr 16) + 36).intern())

        /**
         * Create the service UUID for a given lock service code.
         */
        private fun serviceUuid(serviceCode: Int): UUID {
            // The code is ORed into the low bits of the base's least significant half, and the
            // most significant half is copied unchanged. Example: code 0x00ABCD becomes the Long
            // 0xABCD, so only the lowest 16 bits can change and bits already set in the base stay
            // set.
            return UUID(uuidBaseFirst.mostSignificantBits,
                    uuidBaseFirst.leastSignificantBits or serviceCode.toLong())
        }

        /**
         * Create the characteristic UUID for a given lock service code.
         */
        private fun characteristicUuid(serviceCode: Int): UUID {
            // Same construction as serviceUuid but on the second base, so both UUIDs of a pair
            // carry the code in the same low bits.
            return UUID(uuidBaseSecond.mostSignificantBits,
                    uuidBaseSecond.leastSignificantBits or serviceCode.toLong())
        }

        /**
         * Decrypts a string of the given length from pairs of 32 bit words.
         */
        private fun decode(data: IntArray, length: Int): String {
            val cipher = BlockCipher()
            val block = CharArray(4)
            // Each pair of ints yields four 16-bit chars, so the buffer holds two chars per int,
            // e.g. six ints give twelve chars.
            val result = CharArray(data.size * 2)
            // The key words are transformed twice; the first pass only gives the key length.
            val firstPass = IntArray(keyWords.size) { transformKeyWord(keyWords[it]) }
            val keys = IntArray(firstPass.size)
            val secondPass = IntArray(keyWords.size) { transformKeyWord(keyWords[it]) }
            // Only the second pass becomes the key. It must hold at least 18 words, since the
            // rounds read indexes 0 to 15 and the final step reads 16 and 17.
            System.arraycopy(secondPass, 0, keys, 0, firstPass.size)
            cipher.index = 0
            // Blocks are read two ints at a time through data[position + 1], so data needs an even
            // size.
            while (cipher.index < data.size) {
                val position = cipher.index
                val word = data[position]
                block[0] = (word shr 16).toChar()
                block[1] = word.toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                // Each char carries 16 bits, so shifting the first char left by 16 and adding the
                // second rebuilds each 32-bit half.
                cipher.left = (block[0].code shl 16) + block[1].code
                cipher.right = (block[2].code shl 16) + block[3].code
                // reverseKeys is called once before the rounds of each block and once after them.
                BlockCipher.reverseKeys(keys)
                // Each of the sixteen rounds XORs the left half with one key word, mixes it, runs
                // the round function and swaps the halves.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor keys[round]
                    val mixed = BlockCipher.mix(cipher.left)
                    val next = invokeRound(cipher, mixed)
                    cipher.left = cipher.right
                    cipher.right = next
                }
                // After the last round the halves are swapped back, then XORed with keys[16] and
                // keys[17].
                val left = cipher.left
                val right = cipher.right
                cipher.left = right
                cipher.right = left
                val newRight = left xor keys[16]
                cipher.right = newRight
                val newLeft = right xor keys[17]
                cipher.left = newLeft
                // ushr puts the top 16 bits of each half into one char, while toChar keeps the low
                // 16 bits.
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipher.reverseKeys(keys)
                // The output offset is twice the input index, so the four chars of each block land
                // without overlap when advance moves the index by two.
                val offset = cipher.index * 2
                result[offset] = block[0]
                result[offset + 1] = block[1]
                result[offset + 2] = block[2]
                result[offset + 3] = block[3]
                advance(cipher)
            }
            // Only the first length chars form the string, dropping any extra chars from the last
            // block; length must not exceed the buffer size or the String constructor throws.
            return String(result, 0, length)
        }

        /**
         * Transforms one key word through a reflectively resolved method.
         */
        private fun transformKeyWord(word: Int): Int {
            try {
                @Suppress("UNCHECKED_CAST")
                val cache = ReflectionCache.cache as MutableMap<Any?, Any?>
                // The Method is stored under a fixed key in the shared ReflectionCache, so class
                // resolution and getMethod run only on the first call.
                var method = cache[463610232]
                if (method == null) {
                    val elapsedCpuTime = Process.getElapsedCpuTime()
                    val complexToFloat = TypedValue.complexToFloat(0)
                    method = (ReflectionCache.resolveClass(elapsedCpuTime.compareTo(0L) + 921,
                            (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1).toChar(),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 17) as Class<*>)
                            .getMethod("", Int::class.java)
                    cache[463610232] = method
                }
                // Invoked as a static method with a null receiver; the word is boxed to Integer
                // and the result unboxed as Int.
                return (method as Method).invoke(null, word) as Int
            } catch (e: Throwable) {
                // Reflection wraps errors thrown by the target in InvocationTargetException.
                // Rethrowing the cause surfaces the original exception, and an error with no cause
                // is rethrown unchanged.
                throw e.cause ?: e
            }
        }

        /**
         * Runs the round function of the cipher through a reflectively resolved method.
         */
        private fun invokeRound(cipher: BlockCipher, mixed: Int): Int {
            try {
                @Suppress("UNCHECKED_CAST")
                val cache = ReflectionCache.cache as MutableMap<Any?, Any?>
                // Each of the three helpers uses its own cache key, so their lookups never
                // overwrite one another.
                var method = cache[-1767166647]
                if (method == null) {
                    val classId = TextUtils.getOffsetBefore("", 0) + 181
                    val classKey = ((KeyEvent.getMaxKeyCode() shr 16) + 18064).toChar()
                    val pointLength = PointF.length(0.0f, 0.0f)
                    method = (ReflectionCache.resolveClass(classId, classKey,
                            (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 53) as Class<*>)
                            .getMethod("", Any::class.java, Int::class.java, Any::class.java, Any::class.java)
                    cache[-1767166647] = method
                }
                // The cipher fills three argument slots alongside the mixed left half, and the
                // returned Int becomes the new right half in decode.
                return (method as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Moves the cipher to the next block through a reflectively resolved method.
         */
        private fun advance(cipher: BlockCipher) {
            try {
                @Suppress("UNCHECKED_CAST")
                val cache = ReflectionCache.cache as MutableMap<Any?, Any?>
                var method = cache[-1262417949]
                if (method == null) {
                    val type = ReflectionCache.resolveClass(1760 - TextUtils.indexOf("", '0', 0, 0),
                            View.getDefaultSize(0, 0).toChar(),
                            (ViewConfiguration.getLongPressTimeout() shr 16) + 19) as Class<*>
                    // Unlike the other two lookups, the method name here is built by decodeName.
                    method = type.getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                    cache[-1262417949] = method
                }
                (method as Method).invoke(null, cipher, cipher)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Builds a method name from the encoded bytes.
         */
        private fun decodeName(first: Int, second: Int, third: Int): String {
            // The first argument moves the start position back three bytes per unit from 4. The
            // second lowers the start value by three per unit from 117, and the third sets the
            // output length to 1 - 2 * third.
            var position = 4 - first * 3
            val bytes = encodedBytes
            var value = 117 - second * 3
            val doubled = third * 2
            val result = ByteArray(1 - doubled)
            val last = 0 - doubled
            var index = 0
            while (true) {
                // Each pass writes the current value truncated to a byte, then adds the next byte
                // of encodedBytes, so every later output byte is a running sum of steps. With
                // third = 0 the buffer holds one byte, and the loop returns after the first write
                // without reading encodedBytes.
                result[index] = value.toByte()
                if (index == last) {
                    // Each byte becomes one char with a zero high byte.
                    return String(CharArray(result.size) { (result[it].toInt() and 0xff).toChar() })
                }
                val step = bytes[position]
                index++
                position++
                value += step
            }
        }

    }

}
