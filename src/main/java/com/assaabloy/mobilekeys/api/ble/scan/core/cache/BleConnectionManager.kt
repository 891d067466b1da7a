/*
 * Manages the lifecycle of a BLE scan. It listens for Bluetooth being switched on or off, runs a
 * repeating permission and readiness check on a TaskScheduler, and reports scan start, stop and
 * results to a ScanEventHandler. Subclasses do the actual scanning through the abstract hooks.
 * reportStatus, onBluetoothEnabled and scheduleRestart post PermissionCheckTask; it sets `running`
 * from isReady and either reports the start or posts itself again. cancelTasks removes any pending
 * check and posts ErrorRecoveryTask, which stops the scan and reports the stop. Log texts and the
 * system service name are built at runtime by companion helpers that find static methods by
 * reflection and cache them in ReflectionCache.methodCache.
 */
package com.assaabloy.mobilekeys.api.ble.scan.core.cache

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEventHandler
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScannedDevice
import com.assaabloy.mobilekeys.api.ble.scan.core.cache.controller.BleController
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.decoder.state.CharState
import com.decoder.state.LongKeyState
import com.decoder.state.ShortKeyState
import java.lang.reflect.Method

/**
 * Subclasses supply the scanning, advertising, permission and readiness hooks. This class owns the
 * scheduling and callback flow around them. The instance registers itself as the Bluetooth state
 * listener of its own receiver.
 */
abstract class BleConnectionManager(
    protected val context: Context,
    val handler: TaskScheduler,
    private val callbacks: ScanEventHandler,
    val settings: BleSettings
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener, BleController {
    /**
     * Set only inside PermissionCheckTask, from isReady(), and cleared only by ErrorRecoveryTask;
     * callers read it through isRunning.
     */
    private var running: Boolean = false
    /**
     * Changed only through setActive. When it is true, reportStatus does not schedule a new
     * permission check.
     */
    private var active: Boolean = false
    /**
     * One task instance is kept so that handler.remove in cancelTasks cancels the same Runnable
     * that scheduleCheck posts.
     */
    private var permissionTask: Runnable = PermissionCheckTask()
    private var errorTask: Runnable = ErrorRecoveryTask()
    /**
     * Constructed with this object as listener; registerReceiver registers it, while stop and
     * pause unregister it.
     */
    private val stateReceiver: BluetoothStateChangeReceiver = BluetoothStateChangeReceiver(this, context)

    /**
     * Removes the pending check before posting recovery, so a queued check cannot restart the scan
     * after the stop. Every call ends in stopLeScan and onScanStopped, even if no scan was
     * running.
     */
    fun cancelTasks() {
        handler.remove(permissionTask)
        handler.post(errorTask)
    }

    /**
     * Always stops the current scan first through cancelTasks. If not active, it then starts a
     * fresh check with no delay. If active, it only logs a warning, so the scan stays stopped.
     */
    fun reportStatus() {
        cancelTasks()
        if (!active) {
            scheduleCheck(0L)
        } else {
            logger.warn(
                decodeText(
                    false,
                    (ViewConfiguration.getTapTimeout() shr 16) + 232,
                    30 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                    (ViewConfiguration.getWindowTouchSlop() shr 8) + 42,
                    ""
                ).intern()
            )
        }
    }

    /**
     * The `also` chain runs in order: stopAll, then unregister the state receiver, then
     * stopLeScan. An exception in stopLeScan is not caught here, unlike in ErrorRecoveryTask.
     */
    fun stop(): Unit = stopAll().also { stateReceiver.unRegister() }.also { stopLeScan() }

    /**
     * Same sequence as stop, except that only advertising is stopped before the receiver is
     * unregistered and the scan stopped.
     */
    fun pause(): Unit = stopAdvertising().also { stateReceiver.unRegister() }.also { stopLeScan() }

    fun isActive(): Boolean = active

    protected fun isBleEnabled(): Boolean = BleSupportHelper.isBleEnabled(context)

    /**
     * Waits 1000 ms after Bluetooth comes on before the first permission and readiness check.
     */
    override fun onBluetoothEnabled() {
        logger.debug(
            decodeText(
                false,
                237 - Color.argb(0, 0, 0, 0),
                ViewConfiguration.getScrollFriction().compareTo(0.0f),
                17 - TextUtils.getTrimmedLength(""),
                ""
            ).intern()
        )
        scheduleCheck(1000L)
    }

    /**
     * Turning Bluetooth off cancels any pending check and posts recovery, which leads to
     * stopLeScan and an onScanStopped callback.
     */
    override fun onBluetoothDisabled() {
        logger.info(
            decodeText(
                false,
                AndroidCharacter.getMirror('0').code + 190,
                (ViewConfiguration.getEdgeSlop() shr 16) + 8,
                18 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                ""
            ).intern()
        )
        cancelTasks()
    }

    /**
     * Hooks that subclasses must implement. isReady is called only when hasPermission returns
     * true, and its result becomes `running`; stopLeScan is called from stop, pause and the
     * recovery task.
     */
    abstract override fun startScan()

    abstract override fun refreshScan()

    protected abstract fun stopLeScan(): Boolean

    protected abstract fun isReady(): Boolean

    protected abstract fun stopAll()

    protected abstract fun stopAdvertising()

    protected abstract fun hasPermission(): Boolean

    /**
     * The service name is built by decodeText and interned before the lookup. If getSystemService
     * returns null, the non-null cast throws instead of returning a null adapter.
     */
    protected fun getBluetoothAdapter(): BluetoothAdapter? {
        val service = decodeText(
            true,
            247 - (KeyEvent.getMaxKeyCode() shr 16),
            (ViewConfiguration.getEdgeSlop() shr 16) + 6,
            9 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
            ""
        )
        return (context.getSystemService(service.intern()) as BluetoothManager).adapter
    }

    /**
     * Runs on the scheduler and keeps posting itself until it sees `running` true. Without
     * permission, `running` keeps its previous value, so a scan that was already marked running is
     * still reported as started.
     */
    private inner class PermissionCheckTask : Runnable {
        override fun run() {
            if (hasPermission()) {
                logger.debug(
                    decodeCheckText(
                        273644415 - TypedValue.complexToFloat(0).compareTo(0.0f),
                        -88 - Drawable.resolveOpacity(0, 0),
                        (PointF.length(0.0f, 0.0f).compareTo(0.0f) + 60).toByte(),
                        (ViewConfiguration.getFadingEdgeLength() shr 16).toShort(),
                        TextUtils.indexOf("", '0', 0, 0) - 2030053958
                    ).intern()
                )

                // isReady is consulted only after hasPermission succeeds, so the subclass can
                // assume permission inside it.
                running = isReady()
            }
            // Reports the start and returns without posting again, which ends the retry loop.
            if (running) {
                callbacks.onScanStarted()
                return
            }
            // Chooses the retry delay: a missing BLE permission for the configured bluetooth mode
            // retries after 10000 ms, any other not-ready state after 1000 ms.
            if (!BleSupportHelper.hasBlePermission(context, settings.bluetoothMode())) {
                logger.warn(
                    decodeCheckText(
                        Color.red(0) + 273644422,
                        -87 - SystemClock.elapsedRealtime().compareTo(0L),
                        (-5 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toByte(),
                        View.resolveSizeAndState(0, 0, 0).toShort(),
                        -2030053938 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                    ).intern()
                )
                scheduleCheck(10000L)
            } else {
                logger.trace(
                    decodeCheckText(
                        TextUtils.lastIndexOf("", '0', 0) + 273644433,
                        -88 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                        (ExpandableListView.getPackedPositionGroup(0L) - 98).toByte(),
                        (-1 - TextUtils.lastIndexOf("", '0')).toShort(),
                        Color.green(0) - 2030053890
                    ).intern()
                )
                scheduleCheck(1000L)
            }
        }
    }

    /**
     * The scan is always marked stopped and onScanStopped is always delivered, because an
     * exception from stopLeScan is only logged.
     */
    private inner class ErrorRecoveryTask : Runnable {
        override fun run() {
            try {
                stopLeScan()
            } catch (e: Exception) {
                // The error text comes from decodeRecoveryText, and the exception is passed along
                // to the logger.
                logger.error(decodeRecoveryText("", TextUtils.indexOf("", "") + 1).intern(), e)
            }
            running = false
            callbacks.onScanStopped()
        }
    }

    /**
     * Posts the shared permissionTask after `delay` milliseconds. This is the only place in this
     * class where checks are posted.
     */
    protected fun scheduleCheck(delay: Long) {
        handler.postDelayed(permissionTask, delay)
    }

    /**
     * Public entry point for a restart; it uses the same 1000 ms delay as onBluetoothEnabled.
     */
    fun scheduleRestart() {
        scheduleCheck(1000L)
    }

    fun registerReceiver() {
        stateReceiver.register()
    }

    fun isRunning(): Boolean = running

    fun setActive(active: Boolean) {
        this.active = active
    }

    /**
     * Forwards each scanned device straight to onScanResult, with no filtering or check of the
     * running state.
     */
    fun addCallback(device: ScannedDevice) {
        callbacks.onScanResult(device)
    }

    companion object {
        /**
         * Resolved once when the class is initialised. A static method is found through
         * ReflectionCache, called with a null receiver and this class, and its result is cast to
         * Log4KeysLogger. A failure surfaces as the underlying cause, through unwrapped.
         */
        private val logger: Log4KeysLogger = unwrapped {
            cachedMethod(-697036319) {
                (ReflectionCache.resolveClass(
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 752,
                    ExpandableListView.getPackedPositionGroup(0L).toChar(),
                    42 - ImageFormat.getBitsPerPixel(0)
                ) as Class<*>).getMethod("", Class::class.java)
            }.invoke(null, BleConnectionManager::class.java) as Log4KeysLogger
        }

        /**
         * Passed as the second int to the per-character transform in decodeText.
         */
        private val textKey = 1656209786
        private val methodNameBytes: ByteArray? = byteArrayOf()

        /**
         * Used in two ways: XORed with a second constant before LongKeyState.prepare, and passed
         * as is to each per-character transform.
         */
        private val recoveryKey = 2444190234785366384L
        private val recoveryNameBytes: ByteArray? = byteArrayOf()

        /**
         * Masked with 7 in decodeCheckText to get the seed and length for checkMethodName.
         */
        private const val CHECK_NAME_SEED = 25
        private val checkNameBytes: ByteArray? = byteArrayOf()
        /**
         * Passed with appendSeed to the method that produces the first character in
         * decodeCheckText.
         */
        private val appendKey = -1588558419
        /**
         * Used twice in decodeCheckText: as the second argument when the length is resolved, and
         * XORed with keyMask when the length is read from a table.
         */
        private val lengthKey = 1323303225
        /**
         * Paired with the caller's offset to find the table index, and XORed with keyMask when the
         * start position is computed.
         */
        private val offsetKey = 937437993
        private val checkBytes: ByteArray? = byteArrayOf()
        private val checkShorts: ShortArray? = null
        /**
         * XORed with table entries and with lengthKey and offsetKey. The later toInt, toByte and
         * toShort calls keep only the low bits of the result.
         */
        private val keyMask = 0xfdcebb714ee0016euL.toLong()

        // Reflective failures are rethrown as their underlying cause.
        private inline fun <T> unwrapped(block: () -> T): T =
            try {
                // Catches every Throwable, not only reflective ones. An exception thrown by the
                // invoked method is usually wrapped, so its cause is rethrown; a throwable with no
                // cause is rethrown unchanged.
                block()
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

        // Looks up a method in the shared reflection cache, resolving and storing it on a miss.
        private inline fun cachedMethod(key: Int, lookup: () -> Method): Method {
            // Keyed by the caller's int, so each call site with the same key shares one resolved
            // Method and the lookup runs only on the first miss.
            val cache = ReflectionCache.methodCache
            var method = cache[key]
            if (method == null) {
                method = lookup()
                cache[key] = method
            }
            // The cast throws if the cache holds something other than a Method under this key.
            return method as Method
        }

        // Builds a method name from the seed values and the name table.
        private fun decodeMethodName(first: Int, second: Int, third: Int): String {
            val data = methodNameBytes
            var value = 66 - first * 3
            var position = 4 - second * 3
            val length = 1 - third * 3
            val out = ByteArray(length)
            var index = 0
            // With no table, the start value and position are taken from position and length
            // instead. Any length above 1 would then fail at `data!!`.
            if (data == null) {
                value = position + length
                position++
            }
            out[index] = value.toByte()
            while (index + 1 != length) {
                value += data!![position]
                position++
                index++
                out[index] = value.toByte()
            }
            return String(out, Charsets.ISO_8859_1)
        }

        // Decodes an obfuscated string: per-character transform, optional rotation and optional reversal.
        private fun decodeText(reverse: Boolean, key: Int, shift: Int, length: Int, data: String?): String {
            val chars = data?.toCharArray()
            val state = CharState()
            var out = CharArray(length)
            state.index = 0
            while (state.index < length) {
                val position = state.index
                state.current = chars!![position]
                val mixed = (key + state.current.code).toChar()
                out[position] = mixed
                out[position] = unwrapped {
                    cachedMethod(-858023218) {
                        (ReflectionCache.resolveClass(
                            TextUtils.lastIndexOf("", '0', 0) + 2625,
                            (View.resolveSizeAndState(0, 0, 0) + 31792).toChar(),
                            AudioTrack.getMinVolume().compareTo(0.0f) + 17
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    }.invoke(null, mixed.code, textKey) as Char
                }
                unwrapped {
                    cachedMethod(-1912469676) {
                        (ReflectionCache.resolveClass(
                            1908 - KeyEvent.getDeadChar(0, 0),
                            Color.blue(0).toChar(),
                            20 - (ViewConfiguration.getEdgeSlop() shr 16)
                        ) as Class<*>).getMethod(decodeMethodName(0, 0, 0), Any::class.java, Any::class.java)
                    }.invoke(null, state, state)
                }
            }
            // Rotates the result left by `shift`. For length 5 and shift 2, "abcde" becomes
            // "cdeab": copy[0..1] goes to out[3..4] and copy[2..4] goes to out[0..2]. A shift
            // greater than length makes arraycopy throw.
            if (shift > 0) {
                state.offset = shift
                val copy = CharArray(length)
                System.arraycopy(out, 0, copy, 0, length)
                System.arraycopy(copy, 0, out, length - state.offset, state.offset)
                System.arraycopy(copy, state.offset, out, 0, length - state.offset)
            }
            // Fills `reversed` from the end of `out`. As in the first loop, the index is advanced
            // only by the reflective call on `state`.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val position = state.index
                    reversed[position] = out[length - position - 1]
                    unwrapped {
                        cachedMethod(-1912469676) {
                            (ReflectionCache.resolveClass(
                                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1908,
                                (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                19 - Process.getGidForName("")
                            ) as Class<*>).getMethod(decodeMethodName(0, 0, 0), Any::class.java, Any::class.java)
                        }.invoke(null, state, state)
                    }
                }
                out = reversed
            }
            return String(out)
        }

        // Builds a method name for the recovery task decoder.
        private fun recoveryMethodName(first: Int, second: Int, third: Int): String {
            val data = recoveryNameBytes
            val doubled = first * 2
            var position = second * 4 + 4
            var value = third * 54 + 65
            val out = ByteArray(1 - doubled)
            val last = 0 - doubled
            if (data == null) {
                val start = position
                position++
                value = start + -last
            }
            var index = 0
            out[index] = value.toByte()
            while (index != last) {
                index++
                value -= data!![position]
                position++
                out[index] = value.toByte()
            }
            return String(out, Charsets.ISO_8859_1)
        }

        // Decodes an obfuscated string with the recovery task key.
        private fun decodeRecoveryText(data: String?, seed: Int): String {
            val chars = data?.toCharArray()
            val state = LongKeyState()
            val out = LongKeyState.prepare(recoveryKey xor 0xedac819e3fe01fd9uL.toLong(), chars, seed)
            state.index = 4
            // Ending this loop depends on the second reflective call advancing state.index. The
            // loop itself only reads it.
            while (state.index < out.size) {
                val index = state.index
                val position = index - 4
                state.position = position
                val mixed = (out[index].code xor out[index % 4].code).toLong()
                out[index] = unwrapped {
                    cachedMethod(-1549887684) {
                        (ReflectionCache.resolveClass(
                            (ViewConfiguration.getTapTimeout() shr 16) + 1597,
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 30775).toChar(),
                            ExpandableListView.getPackedPositionGroup(0L) + 19
                        ) as Class<*>).getMethod(
                            recoveryMethodName(0, 0, 1),
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                    }.invoke(null, mixed, position.toLong(), recoveryKey) as Char
                }
                unwrapped {
                    cachedMethod(-1186416078) {
                        (ReflectionCache.resolveClass(
                            Color.red(0) + 1597,
                            (TextUtils.indexOf("", '0', 0) + 30775).toChar(),
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 19
                        ) as Class<*>).getMethod(recoveryMethodName(0, 0, 0), Any::class.java, Any::class.java)
                    }.invoke(null, state, state)
                }
            }
            // Drops the four pad entries, so only the decoded tail is returned.
            return String(out, 4, out.size - 4)
        }

        // Builds a method name for the check task decoder.
        private fun checkMethodName(first: Int, second: Int, third: Int): String {
            var position = 3 - second * 2
            val last = third * 3
            var value = first * 2 + 118
            val data = checkNameBytes
            val out = ByteArray(last + 1)
            if (data == null) {
                value += position
            }
            var index = 0
            out[index] = value.toByte()
            while (index != last) {
                position++
                value += data!![position]
                index++
                out[index] = value.toByte()
            }
            return String(out, Charsets.ISO_8859_1)
        }

        // Decodes an obfuscated string from the check task's byte or short tables.
        private fun decodeCheckText(appendSeed: Int, lengthSeed: Int, xorKey: Byte, shift: Short, offset: Int): String {
            val state = ShortKeyState()
            val builder = StringBuilder()
            var length = unwrapped {
                cachedMethod(-64891814) {
                    (ReflectionCache.resolveClass(
                        Color.argb(0, 0, 0, 0) + 2047,
                        (TextUtils.getTrimmedLength("") + 64427).toChar(),
                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 19
                    ) as Class<*>).getMethod(checkMethodName(0, 0, 0), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                }.invoke(null, lengthSeed, lengthKey) as Int
            }
            // Remembered because the start index later gets one extra step when the length came
            // from a table.
            val fromBytes = length == -1
            if (fromBytes) {
                var decoded = checkBytes
                if (decoded != null) {
                    val source = decoded
                    val bytes = ByteArray(source.size)
                    for (index in source.indices) {
                        bytes[index] = unwrapped {
                            cachedMethod(-1635358463) {
                                val nameSeed = (CHECK_NAME_SEED and 7).toByte()
                                val nameLength = (nameSeed - 1).toByte()
                                (ReflectionCache.resolveClass(
                                    1389 - (ViewConfiguration.getPressedStateDuration() shr 16),
                                    (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                                    ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 23
                                ) as Class<*>).getMethod(
                                    checkMethodName(nameSeed.toInt(), nameLength.toInt(), nameLength.toInt()),
                                    Int::class.javaPrimitiveType
                                )
                            }.invoke(null, source[index].toInt()) as Byte
                        }
                    }
                    decoded = bytes
                }
                // Reads the length from the byte table when checkBytes is present, and from
                // checkShorts otherwise. In both cases the entry is unmasked with keyMask and then
                // has the masked lengthKey added.
                if (decoded != null) {
                    val source = checkBytes
                    val index = unwrapped {
                        cachedMethod(-64891814) {
                            (ReflectionCache.resolveClass(
                                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2047,
                                (64428 - AudioTrack.getMaxVolume().compareTo(0.0f)).toChar(),
                                19 - TextUtils.getTrimmedLength("")
                            ) as Class<*>).getMethod(checkMethodName(0, 0, 0), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        }.invoke(null, offset, offsetKey) as Int
                    }
                    length = ((source!![index].toLong() xor keyMask).toInt().toByte() +
                            (lengthKey.toLong() xor keyMask).toInt()).toByte().toInt()
                } else {
                    length = ((checkShorts!![offset + (offsetKey.toLong() xor keyMask).toInt()].toLong() xor keyMask)
                        .toInt().toShort() + (lengthKey.toLong() xor keyMask).toInt()).toShort().toInt()
                }
            }
            // A zero or negative length skips decoding, and an empty string is returned.
            if (length > 0) {
                // The start points at the table's last entry for this text; reading then moves
                // backwards. The byte table starts one entry further on than the short table.
                val start = offset + length - 2 + (offsetKey.toLong() xor keyMask).toInt()
                val extra = if (fromBytes) 1 else 0
                state.sourceIndex = start + extra
                // The reflective call receives the state, appendSeed, appendKey and builder, and
                // sets state.current to the first character. The builder it returns gets that
                // character appended.
                val result = unwrapped {
                    cachedMethod(466111261) {
                        (ReflectionCache.resolveClass(
                            ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 2534,
                            (10579 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 19
                        ) as Class<*>).getMethod(
                            "",
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Any::class.java
                        )
                    }.invoke(null, state, appendSeed, appendKey, builder)
                }
                (result as StringBuilder).append(state.current)
                state.previous = state.current
                var decoded = checkBytes
                if (decoded != null) {
                    val bytes = ByteArray(decoded.size)
                    for (index in bytes.indices) {
                        bytes[index] = (decoded[index].toLong() xor keyMask).toInt().toByte()
                    }
                    decoded = bytes
                }
                // The byte table is used whenever checkBytes is non-null; otherwise checkShorts is
                // used.
                val useBytes = decoded != null
                state.count = 1
                // Each next character is previous + (((entry xor keyMask) + shift) xor xorKey),
                // truncated to byte or short width. For example, if previous is 100 and the
                // unmasked entry plus shift, XORed with xorKey, is 3, the next code is 103.
                while (state.count < length) {
                    if (useBytes) {
                        // The post-decrement reads the current entry and then moves the source
                        // index one step back for the next character.
                        val value = (checkBytes!![state.sourceIndex--].toLong() xor keyMask).toInt().toByte()
                        state.current = (state.previous.code + ((value + shift).toByte().toInt() xor xorKey.toInt())).toChar()
                    } else {
                        val value = (checkShorts!![state.sourceIndex--].toLong() xor keyMask).toInt().toShort()
                        state.current = (state.previous.code + ((value + shift).toShort().toInt() xor xorKey.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count++
                }
            }
            return builder.toString()
        }
    }
}
