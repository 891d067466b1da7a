/*
 * Runs a Bluetooth LE scan on top of a base connection manager and turns platform scan results
 * into ScannedDevice callbacks. startScan and stopScan only flip the scanActive flag and report
 * status, while isReady does the real work: it resolves a scan mode, builds one ScanFilter per
 * configured service UUID and registers a fresh ScanCallbackHandler, stopping any earlier one
 * first. Each result is posted to the owner's handler, given an RSSI correction from a threshold
 * table, wrapped in a ScannedDevice, handed to addCallback and recycled. Log texts are produced at
 * runtime by decoding routines whose helper methods are found by reflection and cached in
 * ReflectionCache.methodCache under fixed integer keys.
 */
package com.assaabloy.mobilekeys.api.ble.scanner

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.ParcelUuid
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.scan.core.cache.BleConnectionManager as BaseBleManager
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEventHandler
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScannedDevice
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.decoder.state.CharState
import com.decoder.state.CipherState
import com.decoder.state.DecodeState
import java.lang.reflect.Method
import java.util.Comparator
import java.util.TreeMap

/**
 * Scanner whose state is three fields: the registered platform callback, the active flag and the
 * mode last used to start a scan. Subclasses can replace abortScan, stopLeScan, isReady and
 * buildScanSettings; the other overrides are final.
 */
open class BleScanner2(
    context: Context,
    taskScheduler: TaskScheduler,
    scanEventHandler: ScanEventHandler,
    bleSettings: BleSettings
) : BaseBleManager(context, taskScheduler, scanEventHandler, bleSettings) {

    /**
     * Callback currently registered with the platform scanner, or null when none is. stopLeScan
     * clears it only after a successful stop, and isReady stops and replaces it each time it
     * starts a scan.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Set by startScan and cleared by stopScan. isReady passes it to resolveScanMode, where it
     * picks balanced over low-power scanning under the power-saving setting. isActive2 exposes it.
     */
    private var scanActive = false
    /**
     * ScanSettings mode used by the last successful start in isReady. It is compared with the
     * newly resolved mode so that a running scan in the same mode is not restarted.
     */
    private var activeMode = 0

    final override fun refreshScan() { }

    /**
     * Marks scanning as wanted and notifies the base class. The flag changes before reportStatus
     * is called, and no platform scan is started here.
     */
    final override fun startScan() {
        val args = arrayOfNulls<Any>(1)
        // The decoder writes its text into args[0], which is then cast to String and interned for
        // the log call. The numeric and char arguments come from platform calls at runtime and
        // feed the key and table adjustments inside decodeString.
        decodeString(
            "", "", -720260763 - (ViewConfiguration.getFadingEdgeLength() shr 16),
            (android.os.Process.getGidForName("") + 1).toChar(),
            "",
            args
        )
        log.debug((args[0] as String).intern())
        // Setting the flag before reportStatus means any status read during that call already sees
        // the new value.
        scanActive = true
        reportStatus()
    }

    /**
     * Mirror of startScan: logs, clears the active flag, then reports status. The platform scan
     * itself is only stopped by stopLeScan.
     */
    final override fun stopScan() {
        val scrollFriction = ViewConfiguration.getScrollFriction()
        val args = arrayOfNulls<Any>(1)
        // The char argument is built from the sign of the scroll friction (1, 0 or -1) minus 1 and
        // then converted to a char.
        decodeString(
            "", "", TextUtils.lastIndexOf("", '0', 0) - 720260762,
            ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
            "",
            args
        )
        log.debug((args[0] as String).intern())
        scanActive = false
        reportStatus()
    }

    /**
     * Delegates to stopLeScan and ignores its result.
     */
    final override fun stopAll() {
        stopLeScan()
    }

    /**
     * Stops the registered platform scan, if any. It always returns true, even when nothing was
     * registered or no scanner could be obtained.
     */
    override fun stopLeScan(): Boolean {
        val args = arrayOfNulls<Any>(1)
        decodeString(
            "", "", ViewConfiguration.getScrollDefaultDelay() shr 16,
            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
            "", args
        )
        log.debug((args[0] as String).intern())
        val callback = scanCallback
        // Without a registered callback there is nothing to stop, so only the debug message is
        // logged.
        if (callback != null) {
            val scanner = obtainScanner()
            if (scanner != null) {
                scanner.stopScan(callback)
                // The callback is cleared only after stopScan has been called with it, so a later
                // call can still stop it if no scanner was available this time.
                scanCallback = null
            } else {
                // No scanner is available, for example because the adapter is missing. The
                // callback is kept and a warning is logged.
                val maxVolume = AudioTrack.getMaxVolume()
                val warnArgs = arrayOfNulls<Any>(1)
                decodeShifted(
                    false,
                    227 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                    42 - View.resolveSize(0, 0),
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 46,
                    "",
                    warnArgs
                )
                log.warn((warnArgs[0] as String).intern())
            }
        }
        return true
    }

    /**
     * Open hook that by default does the same as stopLeScan, so subclasses can change abort
     * behaviour without touching stopLeScan.
     */
    open fun abortScan() {
        stopLeScan()
    }

    /**
     * True only while Bluetooth LE is enabled and the base manager reports it is not running.
     */
    final override fun hasPermission() = isBleEnabled() && !isRunning()

    final override fun stopAdvertising() { }

    /**
     * Starts or restarts the platform scan. It returns true only after startScan was issued. It
     * returns false when a scan is already running in the same mode, when no scanner exists, or
     * when any exception is thrown, in which case it logs the exception message.
     */
    override fun isReady(): Boolean {
        try {
            // May throw UnsupportedOperationException for a ScanMode it does not map. The generic
            // Exception branch below turns that into a logged false.
            val mode = resolveScanMode(scanActive)
            // Example: running in LOW_LATENCY while settings still ask for OPTIMIZE_PERFORMANCE
            // resolves LOW_LATENCY again, so the method warns and returns false. Under
            // OPTIMIZE_POWER_CONSUMPTION, a change of scanActive from false to true turns
            // LOW_POWER into BALANCED, so the scan is restarted.
            if (isRunning() && mode == activeMode) {
                val args = arrayOfNulls<Any>(1)
                decodeString(
                    "", "", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 1126663626,
                    (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                    "",
                    args
                )
                log.warn((args[0] as String).intern(), activeMode)
                return false
            }
            // A missing scanner ends the attempt quietly, without a log entry.
            val scanner = obtainScanner() ?: return false
            // Only the values' serviceUuid fields become filters; the keys are used only in the
            // debug log below.
            val pairs = settings.lockServiceCodeUuids()
            val debugArgs = arrayOfNulls<Any>(1)
            decodeString(
                "", "", java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1987722334,
                (57349 - Color.red(0)).toChar(),
                "",
                debugArgs
            )
            log.debug((debugArgs[0] as String).intern(), pairs.keys, mode)
            // A builder supplied by the settings replaces the default one, and a warning records
            // the override.
            val customFilterBuilder = settings.scanFilterBuilder()
            val filterBuilder = if (customFilterBuilder == null) {
                ScanFilter.Builder()
            } else {
                val args = arrayOfNulls<Any>(1)
                decodeString(
                    "", "", -1461196296 + Drawable.resolveOpacity(0, 0),
                    ExpandableListView.getPackedPositionType(0L).toChar(),
                    "",
                    args
                )
                log.warn((args[0] as String).intern())
                customFilterBuilder
            }
            // The same builder is reused for every filter. Each setServiceUuid overwrites the
            // previous UUID before build, so every filter carries its own UUID plus anything the
            // supplied builder had preset.
            val filters = pairs.values.map {
                filterBuilder.setServiceUuid(ParcelUuid(it.serviceUuid)).build()
            }
            val customSettings = settings.scanSettings()
            // This local val shadows the settings property: from here on, settings means the
            // ScanSettings passed to startScan.
            val settings = if (customSettings == null) {
                buildScanSettings(mode).build()
            } else {
                val args = arrayOfNulls<Any>(1)
                decodeString(
                    "", "", ViewConfiguration.getScrollBarSize() shr 8,
                    (-1 - java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0))).toChar(),
                    "",
                    args
                )
                log.warn((args[0] as String).intern())
                customSettings
            }
            val handler = ScanCallbackHandler(this)
            // The previous callback is stopped before the new one is stored, so two callbacks are
            // never registered from this object at once.
            scanCallback?.let { scanner.stopScan(it) }
            scanCallback = handler
            scanner.startScan(filters, settings, handler)
            // The mode is recorded only after startScan returned without throwing, so a failed
            // start leaves the old mode in place.
            activeMode = mode
            return true
        } catch (exception: SecurityException) {
            val args = arrayOfNulls<Any>(1)
            decodeString(
                "", "", 152557375 - (android.os.Process.myPid() shr 22),
                ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(),
                "",
                args
            )
            log.warn((args[0] as String).intern(), exception.message)
            return false
        } catch (exception: Exception) {
            val args = arrayOfNulls<Any>(1)
            decodeString(
                "", "", java.lang.Long.signum(SystemClock.uptimeMillis()) + 152557374,
                (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                "",
                args
            )
            log.warn((args[0] as String).intern(), exception.message)
            return false
        }
    }

    /**
     * Default settings use the resolved mode with report delay 0, which on Android delivers
     * results one by one through onScanResult rather than in batches. Subclasses can override this
     * to add options; it is skipped when the settings supply ready-made ScanSettings.
     */
    open fun buildScanSettings(mode: Int): ScanSettings.Builder {
        return ScanSettings.Builder().setScanMode(mode).setReportDelay(0L)
    }

    fun isActive2(): Boolean = scanActive

    /**
     * Null when there is no adapter or when the adapter returns no LE scanner, which Android does
     * while Bluetooth is off.
     */
    private fun obtainScanner(): BluetoothLeScanner? = getBluetoothAdapter()?.bluetoothLeScanner

    /**
     * Maps the configured ScanMode to a ScanSettings constant. Performance always means
     * LOW_LATENCY. Power saving means BALANCED when requestedMode is true and LOW_POWER otherwise.
     * Any other value throws with a decoded message.
     */
    private fun resolveScanMode(requestedMode: Boolean): Int {
        return when (settings.scanMode()) {
            ScanMode.OPTIMIZE_PERFORMANCE -> ScanSettings.SCAN_MODE_LOW_LATENCY
            ScanMode.OPTIMIZE_POWER_CONSUMPTION ->
                if (requestedMode) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_POWER
            else -> {
                val args = arrayOfNulls<Any>(1)
                decodeString(
                    "", "", 1260008831 - java.lang.Long.signum(SystemClock.uptimeMillis()),
                    TextUtils.indexOf("", "", 0).toChar(),
                    "",
                    args
                )
                throw UnsupportedOperationException((args[0] as String).intern())
            }
        }
    }

    /**
     * Platform callback that moves every result onto the owner's handler, so result processing and
     * addCallback run on that handler's thread instead of the thread that delivers scan callbacks.
     */
    private class ScanCallbackHandler(private val owner: BleScanner2) : ScanCallback() {

        /**
         * Logs the batch size, sorts the batch in place and posts each result separately.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            val args = arrayOfNulls<Any>(1)
            decodeText(
                (AndroidCharacter.getMirror('0').code + 64).toByte(), "",
                34 - View.MeasureSpec.makeMeasureSpec(0, 0), args
            )
            log.debug((args[0] as String).intern(), results.size)
            // The comparator sorts ascending by RSSI. For example, -40, -80 and -60 become -80,
            // -60 and -40, so the strongest device is posted last.
            results.sortWith(rssiComparator)
            for (result in results) {
                owner.handler.post { processResultWithRssi(result, owner) }
            }
        }

        /**
         * Logs the platform error code and lets the owner report its status. scanCallback is not
         * cleared here, so the next isReady stops it before registering a new one.
         */
        override fun onScanFailed(errorCode: Int) {
            val args = arrayOfNulls<Any>(1)
            decodeText(
                (122 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toByte(), "",
                51 - View.MeasureSpec.makeMeasureSpec(0, 0), args
            )
            log.error((args[0] as String).intern(), errorCode)
            owner.reportStatus()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // callbackType is not inspected; every single result goes through processResult.
            owner.handler.post { processResult(result, owner) }
        }

        companion object {

            private val nameData: ByteArray? = byteArrayOf()
            /**
             * When not null, this grid is passed char by char through a reflective helper inside
             * decodeText before use, and its width is derived from TABLE_KEY.
             */
            private val cipherTable: CharArray? = charArrayOf()
            /**
             * Fed to the same reflective helper as the grid chars; the char it returns, taken as
             * an int, becomes the grid width used for row and column arithmetic.
             */
            private const val TABLE_KEY = '\u556e'

            /**
             * Same conversion as processResult, used for results that come from batches. Only
             * SecurityException is caught; it is logged with its message and the result is
             * dropped.
             */
            @JvmStatic
            private fun processResultWithRssi(result: ScanResult, owner: BleScanner2) {
                try {
                    // The RSSI is corrected through correctionFor, and the timestamp is cut from
                    // nanoseconds to milliseconds. For example, rssi -50 gains 7 and becomes -43,
                    // and 5,000,000,000 ns becomes 5000 ms.
                    val scannedDevice = ScannedDevice.obtain(
                        result.device.address,
                        result.rssi + correctionFor(result.rssi),
                        result.scanRecord!!.bytes,
                        result.timestampNanos / 1000000L
                    )
                    owner.addCallback(scannedDevice)
                    // The pooled device is recycled right after addCallback returns, so code in
                    // addCallback should not keep using this instance afterwards.
                    scannedDevice.recycle()
                } catch (exception: SecurityException) {
                    val args = arrayOfNulls<Any>(1)
                    decodeText(
                        (java.lang.Long.signum(SystemClock.elapsedRealtimeNanos()) + 45).toByte(), "",
                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 42, args
                    )
                    log.warn((args[0] as String).intern(), exception.message)
                }
            }

            @JvmStatic
            private fun processResult(result: ScanResult, owner: BleScanner2) {
                try {
                    val device = result.device
                    val correction = correctionFor(result.rssi)
                    val scannedDevice = ScannedDevice.obtain(
                        device.address,
                        result.rssi + correction,
                        result.scanRecord!!.bytes,
                        result.timestampNanos / 1000000L
                    )
                    owner.addCallback(scannedDevice)
                    scannedDevice.recycle()
                } catch (exception: SecurityException) {
                    val args = arrayOfNulls<Any>(1)
                    decodeText(
                        (java.lang.Long.compare(SystemClock.currentThreadTimeMillis(), -1L) + 45).toByte(), "",
                        43 - java.lang.Long.compare(SystemClock.currentThreadTimeMillis(), -1L), args
                    )
                    log.warn((args[0] as String).intern(), exception.message)
                }
            }

            // Decodes an obfuscated text into out[0] using a pairwise substitution table.
            private fun decodeText(offset: Byte, text: String?, length: Int, out: Array<Any?>) {
                // Runs in stages. It first unmasks the grid through a cached helper, then gets the
                // grid width from TABLE_KEY. Next it maps the source two chars at a time using row
                // and column data that a locate helper writes into DecodeState, and last it XORs
                // every char with a constant. The result is written into out[0].
                val source = text?.toCharArray()
                val state = DecodeState()
                var table = cipherTable
                val intType = Int::class.java
                if (table != null) {
                    val tableLength = table.size
                    val decodedTable = CharArray(tableLength)
                    var position = 0
                    while (position < tableLength) {
                        val encoded = table[position]
                        val decoded = try {
                            // The helper Method is resolved and looked up only once, then reused
                            // from the shared cache under this integer key. TABLE_KEY below uses
                            // the same key and so the same helper.
                            val cache = ReflectionCache.methodCache
                            var unmaskMethod = cache[-1133624659]
                            if (unmaskMethod == null) {
                                val holder = ReflectionCache.resolveClass(
                                    1653 - ExpandableListView.getPackedPositionType(0L),
                                    (java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0))
                                            + 62042).toChar(),
                                    18 - (ViewConfiguration.getScrollBarSize() shr 8)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeMemberName(0, 0, 0, name)
                                unmaskMethod = holder.getMethod(name[0] as String, intType)
                                cache[-1133624659] = unmaskMethod
                            }
                            (unmaskMethod as Method).invoke(null, encoded.code) as Char
                        } catch (e: Throwable) {
                            // Reflection wraps exceptions from the helper, so the cause is
                            // rethrown to expose the helper's own exception. The wrapper itself is
                            // rethrown only when it has no cause.
                            throw e.cause ?: e
                        }
                        decodedTable[position] = decoded
                        position++
                    }
                    table = decodedTable
                }
                val tableWidth = try {
                    val cache = ReflectionCache.methodCache
                    var unmaskMethod = cache[-1133624659]
                    if (unmaskMethod == null) {
                        val holder = ReflectionCache.resolveClass(
                            1653 - View.MeasureSpec.getMode(0),
                            (KeyEvent.keyCodeFromString("") + 62041).toChar(),
                            ((android.os.Process.getThreadPriority(0) + 20) shr 6) + 18
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMemberName(0, 0, 0, name)
                        unmaskMethod = holder.getMethod(name[0] as String, intType)
                        cache[-1133624659] = unmaskMethod
                    }
                    (unmaskMethod as Method).invoke(null, TABLE_KEY.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }.code
                val result = CharArray(length)
                val pairLength: Int
                // An odd length leaves one char without a partner. For example, length 7 gives
                // pairLength 6, and the char at index 6 only has offset subtracted.
                if (length % 2 != 0) {
                    pairLength = length - 1
                    result[pairLength] = (source!![pairLength].code - offset).toChar()
                } else {
                    pairLength = length
                }
                // With pairLength 0, which happens for lengths 0 and 1, the pair loop is skipped
                // and only the XOR pass runs.
                if (pairLength > 1) {
                    state.index = 0
                    while (state.index < pairLength) {
                        var position = state.index
                        val first = source!![position]
                        state.first = first
                        val second = source[position + 1]
                        state.second = second
                        // Two identical chars are not looked up in the grid; each just has the
                        // offset subtracted.
                        if (first == second) {
                            result[position] = (first.code - offset).toChar()
                            position++
                            result[position] = (second.code - offset).toChar()
                        } else {
                            // The locate helper receives the state and the width several times. It
                            // returns an index compared with state.firstColumn, and the row and
                            // column fields read below come from state after this call.
                            val firstIndex = try {
                                val cache = ReflectionCache.methodCache
                                var locateMethod = cache[-161983611]
                                if (locateMethod == null) {
                                    val complexToFloat = TypedValue.complexToFloat(0)
                                    val holder = ReflectionCache.resolveClass(
                                        1097 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                        TextUtils.getCapsMode("", 0, 0).toChar(),
                                        19 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeMemberName(0, 0, 3, name)
                                    val objectType = Any::class.java
                                    locateMethod = holder.getMethod(
                                        name[0] as String,
                                        objectType, objectType, intType,
                                        objectType, objectType, intType,
                                        objectType, objectType, intType,
                                        objectType, objectType, intType,
                                        objectType
                                    )
                                    cache[-161983611] = locateMethod
                                }
                                (locateMethod as Method).invoke(
                                    null,
                                    state, state, tableWidth,
                                    state, state, tableWidth,
                                    state, state, tableWidth,
                                    state, state, tableWidth,
                                    state
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val column = state.firstColumn
                            // When the returned index equals the first column, a second helper
                            // computes the first output position. The second output is taken from
                            // the second row at the first column.
                            if (firstIndex == column) {
                                val mappedIndex = try {
                                    val cache = ReflectionCache.methodCache
                                    var mapMethod = cache[-1075289698]
                                    if (mapMethod == null) {
                                        val holder = ReflectionCache.resolveClass(
                                            1571 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                                            (58191 - KeyEvent.getDeadChar(0, 0)).toChar(),
                                            (ViewConfiguration.getTouchSlop() shr 8) + 26
                                        ) as Class<*>
                                        val name = arrayOfNulls<Any>(1)
                                        decodeMemberName(0, 0, 2, name)
                                        val objectType = Any::class.java
                                        mapMethod = holder.getMethod(
                                            name[0] as String,
                                            objectType, objectType, intType, intType,
                                            objectType, objectType, intType, intType,
                                            objectType, intType, objectType
                                        )
                                        cache[-1075289698] = mapMethod
                                    }
                                    (mapMethod as Method).invoke(
                                        null,
                                        state, state, tableWidth, tableWidth,
                                        state, state, tableWidth, tableWidth,
                                        state, tableWidth, state
                                    ) as Int
                                } catch (e: Throwable) {
                                    throw e.cause ?: e
                                }
                                val secondIndex = state.secondRow * tableWidth + state.firstColumn
                                val target = state.index
                                result[target] = table!![mappedIndex]
                                result[target + 1] = table[secondIndex]
                            } else {
                                val firstRow = state.firstRow
                                val secondRow = state.secondRow
                                if (firstRow == secondRow) {
                                    // Same row: both columns step one place left with wrap-around.
                                    // With width 5, column 0 becomes (0 + 5 - 1) % 5 = 4 and
                                    // column 3 becomes 2. The updated columns are also written
                                    // back into state.
                                    val secondColumn = (state.secondColumn + tableWidth - 1) % tableWidth
                                    state.secondColumn = secondColumn
                                    val firstColumn = (column + tableWidth - 1) % tableWidth
                                    state.firstColumn = firstColumn
                                    val target = state.index
                                    result[target] = table!![firstRow * tableWidth + secondColumn]
                                    result[target + 1] = table[secondRow * tableWidth + firstColumn]
                                } else {
                                    // Different rows and no column match: the outputs are read at
                                    // the first row and first column, and at the second row and
                                    // second column, as the state holds them after the locate
                                    // helper.
                                    val secondIndex = secondRow * tableWidth + state.secondColumn
                                    val target = state.index
                                    result[target] = table!![firstRow * tableWidth + column]
                                    result[target + 1] = table[secondIndex]
                                }
                            }
                        }
                        // Moves to the next pair; the loop condition keeps index below pairLength,
                        // so an odd tail char is never read as a pair member.
                        state.index += 2
                    }
                }
                // The XOR pass covers every position, including the odd tail char set before the
                // pair loop.
                for (position in 0 until length) {
                    result[position] = (result[position].code xor 0x359a).toChar()
                }
                out[0] = String(result)
            }

            // Builds a reflective member name into out[0] from the embedded name data.
            private fun decodeMemberName(first: Byte, lengthKey: Byte, start: Byte, out: Array<Any?>) {
                // Produces lengthKey * 3 + 1 bytes, decoded as ISO-8859-1. The first byte is start
                // + 112 and each later byte adds the next data byte, read from index 4 - first *
                // 2. With lengthKey 0 only one byte is written and data is never read; start 0
                // gives 112 and start 3 gives 115.
                var index = 4 - first * 2
                val last = lengthKey * 3
                val data = nameData
                var value = start + 112
                val bytes = ByteArray(last + 1)
                var position = 0
                if (data == null) {
                    val next = index + 1
                    value = index + last
                    index = next
                }
                while (true) {
                    bytes[position] = value.toByte()
                    // The check comes after the store, so the byte at index last is written before
                    // the name is returned.
                    if (position == last) {
                        out[0] = String(bytes, Charsets.ISO_8859_1)
                        return
                    }
                    position++
                    val delta = data!![index]
                    index++
                    value = delta + value
                }
            }
        }
    }

    /**
     * Shared by the scanner and its callback handler: the logger, the RSSI correction table, the
     * sort comparator and the two decoders used for log texts.
     */
    companion object RssiCorrection {

        /**
         * The MIX constants are used only in the final XOR of decodeString, each after being XORed
         * with MIX_MASK and narrowed to Int or Char. CHAR_KEY is passed to the mixing helper in
         * decodeShifted.
         */
        private const val MIX_CHAR = '\u2f57'
        private const val MIX_INT = -258088679
        private const val MIX_LONG = -6887075729790607079L
        private const val CHAR_KEY = 1656209777
        private const val MIX_MASK = -0x5f93cee30f621ee7L

        private val nameData: ByteArray? = byteArrayOf()
        /**
         * Only the low three bits are used, in decodeString. 234 and 7 gives 2, so the seed passed
         * on is 2 and the offset is 0.
         */
        private val nameSeed = 234

        /**
         * The logger comes from a static factory found by reflection, called with this companion's
         * class and cached. If that fails, the cause is rethrown, so the companion cannot
         * initialise and every use of log fails with it.
         */
        private val log: Log4KeysLogger = try {
            val cache = ReflectionCache.methodCache
            var factoryMethod = cache[-697036319]
            if (factoryMethod == null) {
                factoryMethod = (ReflectionCache.resolveClass(
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 752,
                    (java.lang.Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) - 1).toChar(),
                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = factoryMethod
            }
            (factoryMethod as Method).invoke(null, RssiCorrection::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            throw e.cause ?: e
        }

        // Maps a minimum RSSI (exclusive) to the correction added to it.
        private val rssiTable: TreeMap<Int, Int>

        /**
         * Thresholds run every 3 dBm from -43 to -70, with corrections from 10 down to 1. For
         * example, -45 matches key -46 and gains 9. -30 matches -43 and gains 10. -43 itself
         * matches -46, because lowerEntry needs a strictly smaller key.
         */
        init {
            val table = TreeMap<Int, Int>()
            table[-43] = 10
            table[-46] = 9
            table[-49] = 8
            table[-52] = 7
            table[-55] = 6
            table[-58] = 5
            table[-61] = 4
            table[-64] = 3
            table[-67] = 2
            table[-70] = 1
            // The floor entry makes sure lowerEntry finds a key for every RSSI above
            // Int.MIN_VALUE. It gives 0 for -70 and anything weaker, while -69 still matches -70
            // and gains 1.
            table[Int.MIN_VALUE] = 0
            rssiTable = table
        }

        /**
         * Orders results by ascending RSSI. The subtraction stays far from overflow for RSSI
         * values, which are small negative dBm numbers.
         */
        private val rssiComparator: Comparator<ScanResult> =
            Comparator { result1, result2 ->
                result1.rssi - result2.rssi
            }

        /**
         * Returns the correction for the greatest threshold strictly below rssi. The callers add
         * it to the raw RSSI before building a ScannedDevice.
         */
        fun correctionFor(rssi: Int): Int = rssiTable.lowerEntry(rssi).value

        // Decodes an obfuscated string into out[0] using a key that is permuted via reflective helpers.
        private fun decodeString(
            tableText: String?,
            keyText: String?,
            tableAdjust: Int,
            keySeed: Char,
            text: String?,
            out: Array<Any?>
        ) {
            // Works on copies of the key and table, so the caller's strings stay unchanged. Key
            // char 0 is XORed with keySeed and table char 2 is shifted by tableAdjust. Then one
            // output char is produced per source char, and each step changes the key and table
            // used by the steps after it.
            val source = text?.toCharArray()
            val keySource = keyText?.toCharArray()
            val tableSource = tableText?.toCharArray()
            val state = CipherState()
            val keyLength = keySource!!.size
            val key = CharArray(keyLength)
            val tableLength = tableSource!!.size
            val table = CharArray(tableLength)
            System.arraycopy(keySource, 0, key, 0, keyLength)
            System.arraycopy(tableSource, 0, table, 0, tableLength)
            key[0] = (key[0].code xor keySeed.code).toChar()
            table[2] = (table[2].code + tableAdjust).toChar()
            val length = source!!.size
            val result = CharArray(length)
            val intType = Int::class.java
            state.index = 0
            while (state.index < length) {
                val tableIndex = try {
                    val cache = ReflectionCache.methodCache
                    var indexMethod = cache[386230242]
                    if (indexMethod == null) {
                        val holder = ReflectionCache.resolveClass(
                            TextUtils.indexOf("", "", 0) + 2126,
                            (1 - java.lang.Long.signum(SystemClock.elapsedRealtimeNanos())).toChar(),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                        ) as Class<*>
                        // With nameSeed 234 this gives seed 2 and offset 0, and offset is also
                        // passed as the length key.
                        val seed = (nameSeed and 7).toByte()
                        val offset = (seed - 2).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMemberName(seed.toShort(), offset, offset, name)
                        indexMethod = holder.getMethod(name[0] as String, Any::class.java)
                        cache[386230242] = indexMethod
                    }
                    (indexMethod as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // A second cached helper gives the slot in both key and table that this step
                // overwrites.
                val swapIndex = try {
                    val cache = ReflectionCache.methodCache
                    var swapMethod = cache[-1684721868]
                    if (swapMethod == null) {
                        swapMethod = (ReflectionCache.resolveClass(
                            973 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                            (KeyEvent.getModifierMetaStateMask().toByte() + 36903).toChar(),
                            15 - android.os.Process.getGidForName("")
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = swapMethod
                    }
                    (swapMethod as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Cycles through the first four key chars by position. Scaled by 32718, it is
                // passed with the table char to the mix helper, which updates the state.
                val product = key[state.index % 4].code * 32718
                val tableChar = table[tableIndex]
                try {
                    val cache = ReflectionCache.methodCache
                    var mixMethod = cache[-1527941699]
                    if (mixMethod == null) {
                        val holder = ReflectionCache.resolveClass(
                            Gravity.getAbsoluteGravity(0, 0) + 1726,
                            (838 - TextUtils.getTrimmedLength("")).toChar(),
                            Color.green(0) + 17
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMemberName(0, 0, 0, name)
                        mixMethod = holder.getMethod(name[0] as String, Any::class.java, intType, intType)
                        cache[-1527941699] = mixMethod
                    }
                    (mixMethod as Method).invoke(null, state, product, tableChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key char at the slot is scaled the same way and combined with the table
                // char; the resulting char replaces the table entry at that slot.
                val keyProduct = key[swapIndex].code * 32718
                val nextChar = table[tableIndex]
                val swapped = try {
                    val cache = ReflectionCache.methodCache
                    var combineMethod = cache[-201115866]
                    if (combineMethod == null) {
                        combineMethod = (ReflectionCache.resolveClass(
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 905,
                            (TextUtils.indexOf("", '0', 0, 0) + 25709).toChar(),
                            16 - ImageFormat.getBitsPerPixel(0)
                        ) as Class<*>).getMethod("", intType, intType)
                        cache[-201115866] = combineMethod
                    }
                    (combineMethod as Method).invoke(null, keyProduct, nextChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                table[swapIndex] = swapped
                // keyChar is read from the state after the mix helper ran, and it also overwrites
                // the key entry at the slot, so the order of the three helper calls matters.
                val keyChar = state.keyChar
                key[swapIndex] = keyChar
                val position = state.index
                // The output char is the key char XOR the source char XOR the folded constants.
                // Only the low 16 bits survive the final toChar.
                result[position] = (keyChar.code.toLong()
                        xor source[position].code.toLong()
                        xor (MIX_LONG xor MIX_MASK)
                        xor (MIX_INT.toLong() xor MIX_MASK).toInt().toLong()
                        xor (MIX_CHAR.code.toLong() xor MIX_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                // Index advances by exactly one per char; the helpers read the state but the loop
                // owns the position update.
                state.index = position + 1
            }
            out[0] = String(result)
        }

        // Decodes an obfuscated string into out[0], optionally rotated and reversed.
        private fun decodeShifted(
            reverse: Boolean,
            delta: Int,
            rotation: Int,
            length: Int,
            text: String?,
            out: Array<Any?>
        ) {
            // Adds delta to each source char and passes it with CHAR_KEY through a mixing helper.
            // Then it can rotate the result left by rotation places and reverse it, and writes the
            // string to out[0].
            val source = text?.toCharArray()
            val state = CharState()
            var result = CharArray(length)
            state.index = 0
            // The loop body never increments state.index itself; the loop ends only because the
            // advance helper called below moves it forward.
            while (state.index < length) {
                val position = state.index
                state.current = source!![position]
                result[position] = (delta + state.current.code).toChar()
                val mixed = try {
                    val cache = ReflectionCache.methodCache
                    var mixMethod = cache[-858023218]
                    if (mixMethod == null) {
                        mixMethod = (ReflectionCache.resolveClass(
                            Color.rgb(0, 0, 0) + 16779840,
                            (TextUtils.getOffsetBefore("", 0) + 31792).toChar(),
                            (ViewConfiguration.getScrollBarSize() shr 8) + 17
                        ) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                        cache[-858023218] = mixMethod
                    }
                    (mixMethod as Method).invoke(null, result[position].code, CHAR_KEY) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[position] = mixed
                try {
                    val cache = ReflectionCache.methodCache
                    var advanceMethod = cache[-1912469676]
                    if (advanceMethod == null) {
                        val minVolume = AudioTrack.getMinVolume()
                        val holder = ReflectionCache.resolveClass(
                            1908 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                            (java.lang.Long.signum(SystemClock.uptimeMillis()) - 1).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMemberName(21, 0, 0, name)
                        advanceMethod = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1912469676] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Left rotation by shift places. For example, length 5 and shift 2 turn abcde into
            // cdeab. The arraycopy bounds need shift to be at most length.
            if (rotation > 0) {
                state.shift = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.shift, state.shift)
                System.arraycopy(copy, state.shift, result, 0, length - state.shift)
            }
            // Reversal uses its own array, and again only the advance helper moves state.index
            // forward.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val position = state.index
                    reversed[position] = result[length - position - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        var advanceMethod = cache[-1912469676]
                        if (advanceMethod == null) {
                            val holder = ReflectionCache.resolveClass(
                                1907 - TextUtils.lastIndexOf("", '0'),
                                (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                java.lang.Long.signum(SystemClock.elapsedRealtime()) + 19
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMemberName(21, 0, 0, name)
                            advanceMethod = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1912469676] = advanceMethod
                        }
                        (advanceMethod as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            out[0] = String(result)
        }

        // Builds a reflective member name into out[0] from the embedded name data.
        private fun decodeMemberName(seed: Short, offset: Byte, lengthKey: Byte, out: Array<Any?>) {
            // Produces 1 - lengthKey * 2 bytes, decoded as ISO-8859-1. The first byte is 108 -
            // seed * 2 and each later byte subtracts the next data byte, read from index offset *
            // 3 + 4. With lengthKey 0, as in every call shown, only one byte is written: seed 21
            // gives 66, seed 2 gives 104 and seed 0 gives 108.
            var index = offset * 3 + 4
            val data = nameData
            var value = 108 - seed * 2
            val length = 1 - lengthKey * 2
            val bytes = ByteArray(length)
            var position = 0
            if (data == null) {
                value += -index
                index++
            }
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                // The byte is stored before the length check, so a one-byte name returns without
                // reading data.
                if (next == length) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value += -data!![index]
                index++
                position = next
            }
        }
    }
}
