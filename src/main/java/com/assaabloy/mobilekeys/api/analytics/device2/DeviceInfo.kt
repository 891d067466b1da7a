/*
 * Reads connectivity, Bluetooth, permission and package state from Android system services, and
 * formats dates and analytics event keys. System service names, permission names, the date pattern
 * and the time zone ID are not literals; decodePairs or decodeLongs rebuild them on every call.
 * Those decoders reach their helper methods by reflection, and each Method is stored in the shared
 * ReflectionCache.methodCache under a fixed integer key, so the class load and lookup happen only
 * while that key is still empty. Reflective failures are unwrapped so callers see the exception
 * thrown inside the invoked helper.
 */
package com.assaabloy.mobilekeys.api.analytics.device2

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.AnalyticsEvent
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.CipherState
import com.decoder.state.Cursor2
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared device-state helpers: network, Bluetooth, permission and package checks,
 * date formatting and event keys.
 */
object DeviceInfo {

    /**
     * Byte table walked by decodeName, which adds its entries one by one to a running value; a
     * null table makes decodeName apply a separate start adjustment.
     */
    private val nameBytes: ByteArray? = byteArrayOf()
    private val nameSeed = 152
    /**
     * Substitution grid for decodePairs. Each entry passes through transformChar before use, and
     * grid indices are computed as row times the transformed pairKey plus column, so every such
     * index must fall inside this table.
     */
    private val pairTable = charArrayOf()
    private val pairKey = '\u556e'
    /**
     * Source characters for decodeLongs, read at offset plus position and mixed with longKey.
     */
    private val longTable = charArrayOf()
    private val longKey = 3954428367197043524L

    @JvmStatic
    fun isWifiActive(context: Context): Boolean {
        // The cast below throws ClassCastException unless the decoded name resolves to a
        // ConnectivityManager.
        val serviceName = decodeLongs(
            (ViewConfiguration.getWindowTouchSlop() shr 8) + 12,
            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 3,
            (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar()
        ).intern()
        val cm = context.getSystemService(serviceName) as ConnectivityManager
        // A device with no default network, or with no capabilities for it, reports false rather
        // than throwing.
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val serviceName = decodeLongs(
            View.MeasureSpec.makeMeasureSpec(0, 0) + 12,
            TextUtils.lastIndexOf("", '0') + 4,
            TextUtils.getTrimmedLength("").toChar()
        ).intern()
        val cm = context.getSystemService(serviceName) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        // Any one of these four transports counts as available. A default network that reports
        // none of them returns false. hasTransport does not check that the network is validated
        // for internet access.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }

    @JvmStatic
    fun isBluetoothEnabled(context: Context): Boolean {
        return try {
            // From API 31 one runtime permission name is checked, and on older releases a
            // different decoded name is checked, so each SDK level checks exactly one permission.
            val hasBluetoothPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val permission = decodePairs(
                    (117 - (ViewConfiguration.getScrollBarSize() shr 8)).toByte(),
                    "",
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 36
                ).intern()
                hasPermission(context, permission)
            } else {
                val permission = decodeLongs(
                    28 - View.combineMeasuredStates(0, 0),
                    ExpandableListView.getPackedPositionGroup(0L) + 15,
                    (33866 - TextUtils.indexOf("", "", 0, 0)).toChar()
                ).intern()
                hasPermission(context, permission)
            }
            // Returning here means the adapter is only touched after the permission check passes;
            // the catch below still turns any SecurityException into false.
            if (!hasBluetoothPermission) return false

            val serviceName = decodePairs(
                ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 105).toByte(),
                "",
                9 - Color.blue(0)
            ).intern()
            // A ClassCastException from this cast is not a SecurityException, so it escapes the
            // catch below.
            val bluetoothManager = context.getSystemService(serviceName) as BluetoothManager
            // A device without a Bluetooth adapter returns a null adapter and reports false.
            val adapter = bluetoothManager.adapter ?: return false
            adapter.isEnabled
        } catch (e: SecurityException) {
            false
        }
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        // Only a granted result counts; a denied or unknown permission name gives false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun getPackageInfoOrNull(packageManager: PackageManager, packageName: String): PackageInfo? {
        return try {
            // From API 33 the flags-object overload is used, and earlier releases take the
            // int-flags overload. A flag value of 0 requests no extra package data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // A package that is not installed, or not visible to this app, yields null instead of
            // an exception.
            null
        }
    }

    @JvmStatic
    fun getVersionCode(packageInfo: PackageInfo): Long {
        // longVersionCode packs versionCodeMajor into the high 32 bits and versionCode into the
        // low 32 bits. For example, major 1 with versionCode 5 gives 4294967296 + 5 = 4294967301.
        return packageInfo.longVersionCode
    }

    // The two device states read for core/device/DeviceInfo's permission flags. Which states they
    // are is not part of the first commit (one is guarded by a hidden permission), so they fail when asked.
    @JvmStatic
    fun readOpenState(context: Context): Boolean {
        throw UnsupportedOperationException("the state read here is not part of the first commit")
    }

    @JvmStatic
    fun readRestrictedState(context: Context): Boolean {
        throw UnsupportedOperationException("the state read here is not part of the first commit")
    }

    // Scales a value by a density in dpi relative to the 160 dpi baseline.
    @JvmStatic
    fun scaleByDensity(value: Int, densityDpi: Int): Int {
        // The multiplication happens before the integer division, so 10 at 480 dpi gives 4800 /
        // 160 = 30, while 3 at 200 dpi gives 600 / 160 = 3, truncated. The product is an Int, so
        // very large inputs overflow before the division.
        return value * densityDpi / 160
    }

    @JvmStatic
    fun formatDate(timestampMs: Long): String {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // The pattern and the time zone ID are rebuilt on every call.
        val pattern = decodePairs(
            (TextUtils.indexOf("", '0', 0) + 98).toByte(),
            "",
            29 - signOf(elapsedRealtime)
        ).intern()
        // A new SimpleDateFormat is created per call so no instance is shared across threads,
        // because the class holds mutable state. Month and day names follow the default locale.
        val formatter = SimpleDateFormat(pattern, Locale.getDefault())
        val timeZoneId = decodeLongs(
            TextUtils.getOffsetBefore("", 0) + 3,
            -1 - TextUtils.indexOf("", '0', 0, 0),
            ((Process.myTid() shr 22) + 7733).toChar()
        ).intern()
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a wrong ID
        // changes the output rather than failing.
        formatter.timeZone = TimeZone.getTimeZone(timeZoneId)
        return formatter.format(Date(timestampMs))
    }

    /*
     * Creates a non-identifying event key from the hash of the event name.
     */
    @JvmStatic
    fun eventKey(analyticsEvent: AnalyticsEvent): String {
        // Masking with Integer.MAX_VALUE clears the sign bit, so the key is never negative. A hash
        // of -1 becomes 2147483647, and Integer.MIN_VALUE becomes 0. Names whose hashes are equal,
        // or differ only in the sign bit, share a key.
        return analyticsEvent.eventName.toString().hashCode().and(Integer.MAX_VALUE).toString()
    }

    // Decodes a pair-substituted string using the substitution table.
    private fun decodePairs(shift: Byte, encoded: String, length: Int): String {
        // The catch at the end rethrows the cause of a failure, so an exception raised inside a
        // reflectively invoked helper reaches callers without its InvocationTargetException
        // wrapper.
        try {
            val input = encoded.toCharArray()
            val state = CipherState()
            val cache = ReflectionCache.methodCache
            // The grid is rebuilt on every call, with one reflective transformChar call per entry.
            val table = CharArray(pairTable.size)
            for (index in pairTable.indices) {
                table[index] = transformChar(pairTable[index])
            }
            // The transformed pairKey is the grid width, used as the modulus for column shifts and
            // the multiplier in row * key + column.
            val key = transformChar(pairKey).code
            val output = CharArray(length)
            val pairedLength: Int
            // With an odd length the last character has no partner, so it is only shifted down by
            // shift. For example, length 5 decodes indices 0 to 3 in pairs and index 4 alone.
            if (length % 2 != 0) {
                pairedLength = length - 1
                output[pairedLength] = (input[pairedLength].code - shift).toChar()
            } else {
                pairedLength = length
            }
            if (pairedLength > 1) {
                state.index = 0
                while (state.index < pairedLength) {
                    val position = state.index
                    state.first = input[position]
                    state.second = input[position + 1]
                    // A pair of identical characters skips the grid; both are shifted down by
                    // shift.
                    if (state.first == state.second) {
                        output[position] = (state.first.code - shift).toChar()
                        output[position + 1] = (state.second.code - shift).toChar()
                    } else {
                        // The invoked helper receives state in every object slot. The branches
                        // below read state's row and column fields, comparing the returned value
                        // with secondColumn to pick a case.
                        var locate = cache[-161983611]
                        if (locate == null) {
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val locateClass = ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 1097,
                                View.MeasureSpec.getSize(0).toChar(),
                                20 - signOf(elapsedCpuTime)
                            ) as Class<*>
                            val intType = Int::class.javaPrimitiveType
                            locate = locateClass.getMethod(
                                decodeName(0, 0, 0),
                                Any::class.java, Any::class.java, intType,
                                Any::class.java, Any::class.java, intType,
                                Any::class.java, Any::class.java, intType,
                                Any::class.java, Any::class.java, intType,
                                Any::class.java
                            )
                            cache[-161983611] = locate
                        }
                        val column = (locate as Method).invoke(
                            null,
                            state, state, key,
                            state, state, key,
                            state, state, key,
                            state, state, key,
                            state
                        ) as Int
                        val secondColumn = state.secondColumn
                        // When both characters share a column, the first index comes from a second
                        // reflective helper, and the second is the cell at secondRow,
                        // secondColumn.
                        if (column == secondColumn) {
                            var indexMethod = cache[-1075289698]
                            if (indexMethod == null) {
                                val indexClass = ReflectionCache.loadClass(
                                    Color.red(0) + 1571,
                                    (58191 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
                                    Color.green(0) + 26
                                ) as Class<*>
                                val intType = Int::class.javaPrimitiveType
                                indexMethod = indexClass.getMethod(
                                    decodeName(1, 0, 0),
                                    Any::class.java, Any::class.java, intType, intType,
                                    Any::class.java, Any::class.java, intType, intType,
                                    Any::class.java, intType, Any::class.java
                                )
                                cache[-1075289698] = indexMethod
                            }
                            val firstIndex = (indexMethod as Method).invoke(
                                null,
                                state, state, key, key,
                                state, state, key, key,
                                state, key, state
                            ) as Int
                            val secondIndex = state.secondRow * key + state.secondColumn
                            val current = state.index
                            output[current] = table[firstIndex]
                            output[current + 1] = table[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // When both characters share a row, each column moves one left with
                            // wrap-around. With width 5, column 0 becomes (0 + 5 - 1) % 5 = 4, and
                            // column 3 becomes 2.
                            if (firstRow == secondRow) {
                                state.firstColumn = (state.firstColumn + key - 1) % key
                                state.secondColumn = (secondColumn + key - 1) % key
                                val current = state.index
                                output[current] = table[firstRow * key + state.firstColumn]
                                output[current + 1] = table[secondRow * key + state.secondColumn]
                            } else {
                                val secondIndex = secondRow * key + state.firstColumn
                                val current = state.index
                                output[current] = table[firstRow * key + secondColumn]
                                output[current + 1] = table[secondIndex]
                            }
                        }
                    }
                    state.index += 2
                }
            }
            // The XOR mask covers every position, including the odd tail and identical pairs, so
            // every branch yields its final character only after this loop.
            for (index in 0 until length) {
                output[index] = (output[index].code xor 0x359a).toChar()
            }
            return String(output)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Maps one character through a reflectively loaded helper that takes its code as an Int and
     * returns a Char. The Method is looked up only while its cache key is empty.
     */
    private fun transformChar(value: Char): Char {
        val cache = ReflectionCache.methodCache
        var method = cache[-1133624659]
        if (method == null) {
            val length = PointF.length(0.0f, 0.0f)
            val transformClass = ReflectionCache.loadClass(
                (KeyEvent.getMaxKeyCode() shr 16) + 1653,
                (TextUtils.indexOf("", '0') + 62042).toChar(),
                signOf(length) + 18
            ) as Class<*>
            method = transformClass.getMethod(decodeName(3, 0, 0), Int::class.javaPrimitiveType)
            cache[-1133624659] = method
        }
        return (method as Method).invoke(null, value.code) as Char
    }

    // Decodes a string whose characters are derived from the long table and key.
    private fun decodeLongs(length: Int, offset: Int, key: Char): String {
        // Works in two passes. The first turns each source character into a Long through the
        // expand helper, then mixes it with the position, longKey and the key character. The
        // second keeps each value's low 16 bits as a character. offset plus length must not exceed
        // longTable's size.
        try {
            val cursor = Cursor2()
            val values = LongArray(length)
            val cache = ReflectionCache.methodCache
            cursor.index = 0
            // The loop ends only when advanceCursor moves cursor.index forward. The position is
            // captured before advancing, so each slot is written once.
            while (cursor.index < length) {
                val position = cursor.index
                val source = longTable[offset + position]
                var expand = cache[-1082056856]
                if (expand == null) {
                    val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                    val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                    val expandClass = ReflectionCache.loadClass(
                        signOf(packedPosition) + 1909,
                        (1 - signOf(actionKeyTimeout)).toChar(),
                        MotionEvent.axisFromString("") + 21
                    ) as Class<*>
                    expand = expandClass.getMethod(
                        decodeName((nameSeed and 0x2e).toByte().toInt(), 0, 0),
                        Int::class.javaPrimitiveType
                    )
                    cache[-1082056856] = expand
                }
                val expanded = (expand as Method).invoke(null, source.code) as Long
                val cursorPosition = cursor.index.toLong()
                var mix = cache[1116823229]
                if (mix == null) {
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    val mixClass = ReflectionCache.loadClass(
                        signOf(fraction) + 472,
                        View.combineMeasuredStates(0, 0).toChar(),
                        53 - TextUtils.indexOf("", "", 0, 0)
                    ) as Class<*>
                    val longType = Long::class.javaPrimitiveType
                    mix = mixClass.getMethod("", longType, longType, longType, Int::class.javaPrimitiveType)
                    cache[1116823229] = mix
                }
                values[position] = (mix as Method).invoke(null, expanded, cursorPosition, longKey, key.code) as Long
                advanceCursor(cursor)
            }
            val chars = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val position = cursor.index
                // toInt().toChar() keeps only the low 16 bits of each mixed value.
                chars[position] = values[position].toInt().toChar()
                advanceCursor(cursor)
            }
            return String(chars)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Steps the cursor through a reflected helper that receives the same Cursor2 twice. Both loops
     * in decodeLongs depend on this call increasing index.
     */
    private fun advanceCursor(cursor: Cursor2) {
        val cache = ReflectionCache.methodCache
        var advance = cache[-1046026790]
        if (advance == null) {
            val advanceClass = ReflectionCache.loadClass(
                TextUtils.getOffsetBefore("", 0) + 2027,
                (59588 - View.resolveSizeAndState(0, 0, 0)).toChar(),
                20 - View.MeasureSpec.getMode(0)
            ) as Class<*>
            advance = advanceClass.getMethod(decodeName(5, 0, 0), Any::class.java, Any::class.java)
            cache[-1046026790] = advance
        }
        (advance as Method).invoke(null, cursor, cursor)
    }

    // Builds a reflective member name from the name byte table.
    private fun decodeName(offset: Int, start: Int, count: Byte): String {
        // The first byte is 115 minus offset, and each later byte adds the next table entry to the
        // running sum, reading from index 4 - 3 * start upward. The output holds 1 - 3 * count
        // bytes, so count 0 gives a one-byte name, and count -1 gives four bytes with last equal
        // to 3.
        val bytes = nameBytes
        var index = 4 - start * 3
        val scaled = count * 3
        var value = 115 - offset
        val output = ByteArray(1 - scaled)
        val last = 0 - scaled
        var position = 0
        // With a null table the start index moves up by one and last is added to value. Because
        // the loop reads the table from the second byte onward, this path only returns when a
        // single byte is needed.
        if (bytes == null) {
            index++
            value += last
        }
        while (true) {
            // toByte keeps the low 8 bits, and ISO-8859-1 maps each byte to exactly one character,
            // so the name length equals the byte count.
            output[position] = value.toByte()
            if (position == last) {
                return String(output, Charsets.ISO_8859_1)
            }
            position++
            val next = bytes!![index]
            index++
            value += next
        }
    }

    /**
     * Maps a Long to -1, 0 or 1, so call sites that add it shift a length or offset by at most
     * one.
     */
    private fun signOf(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1

    /**
     * NaN fails both comparisons and yields -1, while -0.0f equals 0.0f and yields 0.
     */
    private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1
}
