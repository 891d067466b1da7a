/*
 * Runs a repeating Bluetooth readiness check on a TaskScheduler and tracks whether the controller
 * counts as running. startService, stopService and getBluetoothManager all go through the
 * companion's dispatch, which picks one of three paths: start schedules the StartTask at once,
 * stop cancels the pending StartTask and posts the StopTask, and the third looks up a
 * BluetoothManager on the stored context. StartTask either sets running from checkConnected and
 * stops rescheduling, or posts itself again after 10000 or after the connection manager's
 * scanInterval. StopTask calls checkBleEnabled, logs any exception it throws and clears running.
 * Log texts and reflected helper names are built at run time, and each resolved Method is kept in
 * ReflectionCache.methods under a fixed int key. Counters, keys and the logger live in companion
 * objects, so every controller instance shares them.
 */
package com.assaabloy.mobilekeys.api.ble.bluetoothservice

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.decoder.state.CharDecodeState
import com.decoder.state.CipherState
import com.decoder.state.GridCipherState
import java.lang.reflect.Method

/**
 * Subclasses supply checkBleEnabled, checkConnected and checkScanReady, and everything else is
 * driven here. The scheduler runs the two task instances, and appContext feeds both the permission
 * check and the BluetoothManager lookup. connectionManager supplies the scan interval, settings
 * supplies the Bluetooth mode, and stateController receives pause, resume, stop and destroy.
 */
abstract class BleController(
    private val scheduler: TaskScheduler,
    private val appContext: Context,
    private val connectionManager: BaseFlow,
    private val settings: BleSettings,
    private val stateController: BleStateController
) {
    /**
     * Starts false. It is written only through the companion's setRunning, which StartTask calls
     * with checkConnected's result and StopTask calls with false. isRunning reads it.
     */
    private var running: Boolean = false
    /**
     * One StartTask per controller, created once, so scheduleTask and removeCallbacks post and
     * remove the very same Runnable instance. A fresh instance would not be found by
     * scheduler.remove.
     */
    private val scanTask: Runnable = StartTask(this)
    /**
     * The StopTask that removeCallbacks posts once the pending scanTask has been taken off the
     * scheduler. When it runs, it ends by clearing running.
     */
    private val errorTask: Runnable = StopTask(this)

    /**
     * Passes -995897779 and 995897781 to dispatch. Their sum is 2, so dispatch runs doStart, which
     * logs and schedules scanTask with no delay. The identity hash only fills the salt argument,
     * which drops out of the selector.
     */
    fun startService() {
        dispatch(arrayOf<Any?>(this), -995897779, 995897781, System.identityHashCode(this))
    }

    /**
     * Locks on this instance while reading running. The value is whatever the last task run stored
     * through setRunning, or false before any task has run.
     */
    @Synchronized
    fun isRunning(): Boolean {
        // This index arithmetic only advances the shared companion counters and has no effect on
        // the returned value. The modulo keeps the counters within 0..127, since they start at 0
        // and 1 and only positive constants are added.
        val index = flowIndex
        val result = running
        flowKey = (index + 3) % 128
        return result
    }

    /**
     * Forwards to stateController.pause(). The counter updates around it touch only companion
     * state shared by all controllers.
     */
    fun pause() {
        flowKey = (flowIndex + 125) % 128
        stateController.pause()
        flowKey = (flowIndex + 1) % 128
    }

    /**
     * Forwards to stateController.destroy(). destroy does not remove scanTask from the scheduler;
     * stopService is the call that does that.
     */
    fun destroy() {
        flowIndex = (flowKey + 51) % 128
        stateController.destroy()
        val step = flowKey + 119
        flowIndex = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
    }

    /**
     * Forwards to stateController.stop(). Like pause and destroy, it leaves the scheduled tasks
     * and the running flag as they are.
     */
    fun stopController() {
        val step = flowIndex + 81
        flowKey = step % 128
        if (step % 2 == 0) {
            stateController.stop()
            throw NullPointerException()
        }
        stateController.stop()
        flowIndex = (flowKey + 55) % 128
    }

    /**
     * Protected accessor for the constructor's connection manager. StartTask calls it to read
     * scanInterval, and it also calls it on the missing-permission path.
     */
    protected fun getConnectionManager(): BaseFlow {
        flowKey = (flowIndex + 87) % 128
        val step = flowKey
        val result = connectionManager
        val next = step + 19
        flowIndex = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        return result
    }

    /**
     * Returns the context given to the constructor, the same object contextOf reads for the
     * permission check.
     */
    fun getContext(): Context {
        var index = flowIndex
        val step = index + 3
        flowKey = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        val result = appContext
        index += 65
        flowKey = index % 128
        return result
    }

    /**
     * Forwards to stateController.resume(). It does not post scanTask again, so resuming does not
     * by itself restart the readiness check.
     */
    fun resume() {
        flowKey = (flowIndex + 23) % 128
        stateController.resume()
        val step = flowIndex + 111
        flowKey = step % 128
        if (step % 2 == 0) {
            val fault = 27 / 0
        }
    }

    /**
     * The pair 1714107513 and -1714107512 sums to 1, so dispatch looks the service up through
     * appContext.getSystemService. The result is returned as a nullable BluetoothManager, so a
     * context without that service gives null.
     */
    fun getBluetoothManager(): BluetoothManager? {
        return dispatch(arrayOf<Any?>(this), 1714107513, -1714107512, System.identityHashCode(this)) as BluetoothManager?
    }

    /**
     * Runs the stop path (sum 0) before the start path (sum 2). The pending scanTask is removed
     * and StopTask posted, then scanTask is posted again with delay 0. Both land on the scheduler,
     * so which of StopTask and the new scanTask runs first is up to TaskScheduler.
     */
    fun restartService() {
        val step = flowKey + 93
        flowIndex = step % 128
        if (step % 2 != 0) {
            dispatch(arrayOf<Any?>(this), -887973541, 887973541, System.identityHashCode(this))
            dispatch(arrayOf<Any?>(this), -995897779, 995897781, System.identityHashCode(this))
            throw NullPointerException()
        }
        dispatch(arrayOf<Any?>(this), -887973541, 887973541, System.identityHashCode(this))
        dispatch(arrayOf<Any?>(this), -995897779, 995897781, System.identityHashCode(this))
    }

    /**
     * Posts the single scanTask after delay, in whatever units TaskScheduler.postDelayed uses.
     * doStart passes 0, the missing-permission path passes 10000 and the normal path passes the
     * connection manager's scanInterval.
     */
    fun scheduleTask(delay: Long) {
        flowKey = (flowIndex + 21) % 128
        scheduler.postDelayed(scanTask, delay)
        flowKey = (flowIndex + 67) % 128
    }

    /**
     * -887973541 and 887973541 sum to 0, which is neither 1 nor 2. dispatch therefore falls to its
     * default branch: a debug log, then removeCallbacks.
     */
    fun stopService() {
        dispatch(arrayOf<Any?>(this), -887973541, 887973541, System.identityHashCode(this))
    }

    /**
     * The removal comes before the post, so the stop request is queued only after the pending
     * check has been taken off the scheduler. A check that is already executing is not
     * interrupted.
     */
    private fun removeCallbacks() {
        val step = flowKey + 25
        flowIndex = step % 128
        if (step % 2 != 0) {
            scheduler.remove(scanTask)
            scheduler.post(errorTask)
            throw NullPointerException()
        }
        scheduler.remove(scanTask)
        scheduler.post(errorTask)
    }

    /**
     * Called only by StopTask. Its run ignores the returned Boolean and only logs an exception
     * thrown from here.
     */
    protected abstract fun checkBleEnabled(): Boolean

    /**
     * Called by StartTask once checkScanReady is true; its result becomes the running flag.
     */
    protected abstract fun checkConnected(): Boolean

    /**
     * Decides the branch in StartTask.run. True ends the cycle after running is set. False leads
     * to the permission check and another scheduled run.
     */
    protected abstract fun checkScanReady(): Boolean

    /**
     * The Runnable posted on stop. It runs checkBleEnabled and catches any Exception from it,
     * logging that exception with a message built by decodeMessage. It then clears running through
     * setRunning whether or not the check failed.
     */
    private class StopTask(private val controller: BleController) : Runnable {
        companion object {
            /**
             * Byte source for decodeName. initMethodNames sets it to an empty array, and it is
             * only read when a name longer than one byte is requested.
             */
            private var methodNameBytes: ByteArray? = null
            private var methodNameSeed = 0
            /**
             * cipherCounter and cipherParity advance each other modulo 128 inside decodeMessage,
             * and the parity of their step picks how a block is filled. runIndex and runKey are
             * stepped the same way in run.
             */
            private var cipherCounter = 0
            private var cipherParity = 0
            private var runIndex = 0
            private var runKey = 0
            /**
             * The four Char keys set in init. decodeMessage XORs the two shift keys with
             * 0x443eee5a59870eedL and hands the two mix keys to the reflected round function.
             */
            private var secondMixKey: Char = '\u0000'
            private var secondShiftKey: Char = '\u0000'
            private var firstShiftKey: Char = '\u0000'
            private var firstMixKey: Char = '\u0000'

            /**
             * Runs once when StopTask's companion loads. It sets the name bytes first, then the
             * counters, then the four key characters that decodeMessage reads.
             */
            init {
                initMethodNames()
                cipherCounter = 0
                cipherParity = 1
                runIndex = 0
                runKey = 1
                secondMixKey = '\u5244'
                secondShiftKey = '\ud214'
                firstShiftKey = '\ua728'
                firstMixKey = '\u41f1'
            }

            // Decodes a message with 16 rounds per character pair, the round function being resolved by reflection
            private fun decodeMessage(text: String?, length: Int, out: Array<Any?>) {
                // Method-cache keys. roundMethodKey names the four-int round function, used twice
                // per round. advanceMethodKey names the call that moves state.position on to the
                // next pair.
                val advanceMethodKey: Int = -1488822954
                val roundMethodKey: Int = -327420348
                val source: CharArray?
                if (text != null) {
                    cipherCounter = (cipherParity + 63) % 128
                    source = text.toCharArray()
                } else {
                    source = null
                }
                val state = CipherState()
                // decoded is as long as the whole source, but the result keeps only its first
                // length characters.
                val decoded = CharArray(source!!.size)
                state.position = 0
                val block = CharArray(2)
                val intType = Int::class.javaPrimitiveType
                // Each pass decodes two characters, and the loop stops once state.position reaches
                // the source size. The position moves forward only because the reflected advance
                // call below updates state.position; the local position++ is never written back.
                while (true) {
                    var position = state.position
                    if (position >= source.size) {
                        break
                    }
                    // The parity of the counter step chooses how the two-char block is filled. On
                    // the odd side, block[0] and block[1] take the characters at position and
                    // position + 1.
                    val step = cipherCounter + 115
                    cipherParity = step % 128
                    val parity = step % 2
                    // sum starts at 58224 and drops by 40503 after each of the 16 rounds, in plain
                    // Int arithmetic. It runs 58224, then 17721, then -22782, and so on down to
                    // 58224 - 15 × 40503 = -549321 in the last round.
                    var sum = 58224
                    if (parity == 0) {
                        block[1] = source[position]
                        block[1] = source[position % 0]
                    } else {
                        // This side also reads source[position + 1], so the source must hold an
                        // even number of characters.
                        block[0] = source[position]
                        position++
                        block[1] = source[position]
                    }
                    // Each round first updates the right half from the left half, then the left
                    // half from the new right half, a two-step Feistel-style exchange. Each step
                    // is delegated to the reflected round function along with the mixed value, the
                    // shifted value and a mix key.
                    for (round in 0 until 16) {
                        val right = block[1]
                        val left = block[0]
                        // mixed combines left + sum with (left shl 4) plus a key char. The
                        // .toChar().code keeps only the low 16 bits of the key XOR, so the added
                        // key term lies in 0..65535.
                        val mixed = (left.code + sum) xor ((left.code shl 4) + (firstShiftKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                        // ushr 5 on a char code in 0..65535 gives a value in 0..2047.
                        val shifted = left.code ushr 5
                        val mixKey = firstMixKey
                        val newRight = try {
                            val args = arrayOfNulls<Any>(4)
                            args[3] = mixKey.code
                            args[2] = shifted
                            args[1] = mixed
                            args[0] = right.code
                            val cache = ReflectionCache.methods
                            var method = cache[roundMethodKey]
                            // On first use, the class is resolved through
                            // ReflectionCache.loadClass and the method name through decodeName.
                            // The Method is then stored, so later rounds skip the lookup.
                            if (method == null) {
                                val type = ReflectionCache.loadClass(2126 - (ViewConfiguration.getEdgeSlop() shr 16),
                                    (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                    19 - (ViewConfiguration.getLongPressTimeout() shr 16)) as Class<*>
                                val nameFirst: Byte = 0
                                val nameSecond: Byte = nameFirst
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameFirst.toInt(), nameSecond, (nameSecond + 1).toByte().toInt(), name)
                                method = type.getMethod(name[0] as String, intType, intType, intType, intType)
                                cache[roundMethodKey] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            // Method.invoke wraps whatever the invoked method threw in an
                            // InvocationTargetException, so the cause is rethrown to surface the
                            // real exception. Other failures, such as a missing method, have no
                            // cause and are rethrown as they are.
                            throw e.cause ?: e
                        }
                        // The new right half must be stored before the second step, because that
                        // step mixes newRight, not the old block[1].
                        block[1] = newRight
                        val nextLeft = block[0]
                        val mixedRight = (newRight.code + sum) xor ((newRight.code shl 4) + (secondShiftKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                        val shiftedRight = newRight.code ushr 5
                        val otherKey = secondMixKey
                        val newLeft = try {
                            val args = arrayOfNulls<Any>(4)
                            args[3] = otherKey.code
                            args[2] = shiftedRight
                            args[1] = mixedRight
                            args[0] = nextLeft.code
                            val cache = ReflectionCache.methods
                            // Same cache key as the first step, so once the first call has
                            // resolved it, both steps share one Method.
                            var method = cache[roundMethodKey]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(Color.green(0) + 2126,
                                    (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19) as Class<*>
                                val nameFirst: Byte = 0
                                val nameSecond: Byte = nameFirst
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameFirst.toInt(), nameSecond, (nameSecond + 1).toByte().toInt(), name)
                                method = type.getMethod(name[0] as String, intType, intType, intType, intType)
                                cache[roundMethodKey] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        block[0] = newLeft
                        // Moves sum on for the next round, only after both halves of this round
                        // have been updated.
                        sum -= 40503
                    }
                    val index = state.position
                    // Writes both halves back at state.position and state.position + 1, before the
                    // advance call moves the position on.
                    decoded[index] = block[0]
                    decoded[index + 1] = block[1]
                    // The advance call receives state twice and is what moves state.position to
                    // the next pair. Without it the outer loop would keep decoding the same pair.
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        val cache = ReflectionCache.methods
                        var method = cache[advanceMethodKey]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                            val type = ReflectionCache.loadClass(1907
                                - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1),
                                View.resolveSizeAndState(0, 0, 0).toChar(),
                                KeyEvent.getModifierMetaStateMask().toByte() + 21) as Class<*>
                            val nameFirst: Byte = 0
                            val nameSecond: Byte = nameFirst
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameFirst.toInt(), nameSecond, nameSecond.toInt(), name)
                            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[advanceMethodKey] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    cipherParity = (cipherCounter + 73) % 128
                }
                // Keeps only the first length chars, so length must not exceed the source size; a
                // larger value makes the String constructor throw IndexOutOfBoundsException.
                out[0] = String(decoded, 0, length)
            }

            /**
             * Builds an ISO-8859-1 string of 1 - 2 × count bytes. The first byte comes from base ×
             * 54 + 68. Each later byte subtracts the next methodNameBytes entry, starting at index
             * 4 - 2 × shift, from the previous value. Every caller here passes count 0, so exactly
             * one byte is produced and the table is never read.
             */
            private fun decodeName(count: Int, shift: Byte, base: Int, out: Array<Any?>) {
                var value = base * 54 + 68
                val length = 1 - count * 2
                val source = methodNameBytes
                var index = 4 - shift * 2
                val result = ByteArray(length)
                // When the table is null, the start index moves one step and the running value is
                // lowered by the old index. With a one-byte result, this only changes that byte.
                if (source == null) {
                    var next = index
                    next++
                    value = -index + value
                    index = next
                }
                var position = 0
                while (true) {
                    // toByte keeps the low 8 bits, so a value above 127 wraps into the negative
                    // byte range. ISO-8859-1 then maps it back to 0..255.
                    result[position] = value.toByte()
                    if (++position == length) {
                        out[0] = String(result, Charsets.ISO_8859_1)
                        return
                    }
                    val current = source!![index]
                    index++
                    value = -current + value
                }
            }

            /**
             * Leaves the table empty and the seed at 59. It must run before decodeName is used,
             * and init guarantees that.
             */
            internal fun initMethodNames() {
                methodNameBytes = byteArrayOf()
                methodNameSeed = 59
            }
        }

        /**
         * The parity of the counter step picks between two try paths. Both call checkBleEnabled,
         * and any Exception it throws becomes failure.
         */
        override fun run() {
            val step = runIndex + 107
            runKey = step % 128
            val parity = step % 2
            var failure: Exception? = null
            try {
                if (parity != 0) {
                    controller.checkBleEnabled()
                } else {
                    controller.checkBleEnabled()
                    throw NullPointerException()
                }
            } catch (e: Exception) {
                failure = e
            }
            // Only a caught exception triggers the error log. The message length is worked out
            // below and passed, together with the exception, to the logger's error.
            if (failure != null) {
                val log = scanLogger()
                val threadTime = SystemClock.currentThreadTimeMillis()
                // The three-way sign of the thread time is subtracted from 33. A time of 0 or more
                // yields 1 and a length of 32, exactly -1 gives 33, and anything below -1 gives
                // 34.
                val length = 33 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                val text = arrayOfNulls<Any>(1)
                decodeMessage("",
                    length, text)
                log.error((text[0] as String).intern(), failure)
            }
            // Runs after the log step, so running ends false whether checkBleEnabled returned or
            // threw.
            setRunning(controller, false)
            runIndex = (runKey + 113) % 128
        }
    }

    /**
     * A Runnable that performs one readiness check and decides whether to post itself again
     * through scheduleTask. Its companion is shared, so the counters and grid are common to all
     * controllers.
     */
    private class StartTask(private val controller: BleController) : Runnable {
        companion object {
            /**
             * lookupNameBytes and lookupNameSeed back decodeName. grid is the character table
             * decodeMessage reads cells from. gridWidth is turned into the row width by the
             * reflected char function.
             */
            private var lookupNameBytes: ByteArray? = null
            private var lookupNameSeed = 0
            private var gridCounter = 0
            private var gridParity = 0
            private var taskIndex = 0
            private var taskKey = 0
            private var grid: CharArray? = null
            private var gridWidth: Char = '\u0000'

            /**
             * Sets the name table, then the counters, then the grid and its width char, all before
             * any run uses decodeMessage.
             */
            init {
                initLookupNames()
                gridCounter = 0
                gridParity = 1
                taskIndex = 0
                taskKey = 1
                grid = charArrayOf()
                gridWidth = '\u556e'
            }

            // Decodes a message pair by pair against a character grid, with the lookups resolved by reflection
            private fun decodeMessage(shift: Byte, text: String?, length: Int, out: Array<Any?>) {
                // Cache keys. charMethodKey maps one int to a char and serves both the grid
                // entries and the width. pairMethodKey returns an int that is compared with
                // state.secondColumn. columnMethodKey returns a grid cell for a same-column pair.
                val columnMethodKey: Int = -1075289698
                val pairMethodKey: Int = -161983611
                val charMethodKey: Int = -1133624659
                val source: CharArray?
                if (text != null) {
                    source = text.toCharArray()
                    gridParity = (gridCounter + 109) % 128
                } else {
                    source = null
                }
                val state = GridCipherState()
                var table = grid
                val intType = Int::class.javaPrimitiveType
                // Each grid char is passed through the char function into a fresh array, and table
                // then points at that copy. The stored grid itself is left unchanged.
                if (table != null) {
                    val size = table.size
                    val translated = CharArray(size)
                    for (i in 0 until size) {
                        val raw = table[i]
                        val value = try {
                            val args = arrayOf<Any?>(raw.code)
                            val cache = ReflectionCache.methods
                            var method = cache[charMethodKey]
                            if (method == null) {
                                val classId = MotionEvent.axisFromString("") + 1654
                                val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                                val type = ReflectionCache.loadClass(classId,
                                    ((if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)
                                        + 62040).toChar(), (ViewConfiguration.getScrollBarSize() shr 8) + 18) as Class<*>
                                val nameFirst: Byte = 0
                                val nameSecond: Byte = nameFirst
                                val parameterTypes = arrayOfNulls<Class<*>>(1)
                                parameterTypes[0] = intType
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameFirst.toShort(), nameSecond.toShort(), (nameSecond + 3).toByte(), name)
                                method = type.getMethod(name[0] as String, *parameterTypes)
                                cache[charMethodKey] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        translated[i] = value
                    }
                    table = translated
                }
                val widthChar = gridWidth
                // width.code is the row length used in every row × width + column index below. It
                // is fetched through the same cached Method as the grid entries.
                val width = try {
                    val args = arrayOf<Any?>(widthChar.code)
                    val cache = ReflectionCache.methods
                    var method = cache[charMethodKey]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(1653 - Color.blue(0),
                            (TextUtils.indexOf("", '0') + 62042).toChar(),
                            18 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)) as Class<*>
                        val nameFirst: Byte = 0
                        val nameSecond: Byte = nameFirst
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameFirst.toShort(), nameSecond.toShort(), (nameSecond + 3).toByte(), name)
                        method = type.getMethod(name[0] as String, intType)
                        cache[charMethodKey] = method
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val decoded = CharArray(length)
                val end: Int
                // An odd length leaves one last character outside the pairs. On the odd counter
                // side it is decoded alone as source[length - 1] - shift, and end becomes length -
                // 1 so the pair loop covers an even count.
                if (length % 2 != 0) {
                    val step = gridCounter + 41
                    gridParity = step % 128
                    if (step % 2 == 0) {
                        end = length + 9
                        decoded[end] = (source!![end].code ushr shift.toInt()).toChar()
                    } else {
                        end = length - 1
                        decoded[end] = (source!![end].code - shift).toChar()
                    }
                } else {
                    end = length
                }
                // When end is 0 or 1 there is no full pair, and the loop is skipped.
                if (end > 1) {
                    state.position = 0
                    while (true) {
                        var position = state.position
                        if (position >= end) {
                            break
                        }
                        val first = source!![position]
                        state.first = first
                        val second = source[position + 1]
                        state.second = second
                        // A pair of equal characters is not looked up in the grid; each one is
                        // just lowered by shift. For example, two 100s with shift 3 both become 97
                        // before the final XOR.
                        if (first == second) {
                            decoded[position] = (first.code - shift).toChar()
                            position++
                            decoded[position] = (second.code - shift).toChar()
                            gridParity = (gridCounter + 119) % 128
                        } else {
                            // The reflected call gets state and width in a fixed order that must
                            // match the 13 parameter types declared below. Changing one list
                            // without the other makes getMethod or invoke fail.
                            val column = try {
                                val args = arrayOfNulls<Any>(13)
                                args[12] = state
                                args[11] = width.code
                                args[10] = state
                                args[9] = state
                                args[8] = width.code
                                args[7] = state
                                args[6] = state
                                args[5] = width.code
                                args[4] = state
                                args[3] = state
                                args[2] = width.code
                                args[1] = state
                                args[0] = state
                                val cache = ReflectionCache.methods
                                var method = cache[pairMethodKey]
                                if (method == null) {
                                    val minVolume = AudioTrack.getMinVolume()
                                    val classId = 1097 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
                                    val classKey = (ViewConfiguration.getLongPressTimeout() shr 16).toChar()
                                    val maxVolume = AudioTrack.getMaxVolume()
                                    val type = ReflectionCache.loadClass(classId, classKey,
                                        (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 18) as Class<*>
                                    val nameFirst: Byte = 0
                                    val nameSecond: Byte = nameFirst
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(nameFirst.toShort(), nameSecond.toShort(), nameSecond, name)
                                    val methodName = name[0] as String
                                    val parameterTypes = arrayOfNulls<Class<*>>(13)
                                    parameterTypes[0] = Any::class.java
                                    parameterTypes[1] = Any::class.java
                                    parameterTypes[2] = intType
                                    parameterTypes[3] = Any::class.java
                                    parameterTypes[4] = Any::class.java
                                    parameterTypes[5] = intType
                                    parameterTypes[6] = Any::class.java
                                    parameterTypes[7] = Any::class.java
                                    parameterTypes[8] = intType
                                    parameterTypes[9] = Any::class.java
                                    parameterTypes[10] = Any::class.java
                                    parameterTypes[11] = intType
                                    parameterTypes[12] = Any::class.java
                                    method = type.getMethod(methodName, *parameterTypes)
                                    cache[pairMethodKey] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // Read after the call, so it sees any column the call stored in state.
                            val secondColumn = state.secondColumn
                            // Same column: the reflected call gives the first cell. The second
                            // cell is rebuilt from state.secondRow and state.secondColumn as row ×
                            // width + column.
                            if (column == secondColumn) {
                                gridParity = (gridCounter + 33) % 128
                                val cell = try {
                                    val args = arrayOfNulls<Any>(11)
                                    args[10] = state
                                    args[9] = width.code
                                    args[8] = state
                                    args[7] = width.code
                                    args[6] = width.code
                                    args[5] = state
                                    args[4] = state
                                    args[3] = width.code
                                    args[2] = width.code
                                    args[1] = state
                                    args[0] = state
                                    val cache = ReflectionCache.methods
                                    var method = cache[columnMethodKey]
                                    if (method == null) {
                                        val type = ReflectionCache.loadClass(1570
                                            - TextUtils.indexOf("", '0'), (58191 - Color.red(0)).toChar(),
                                            TextUtils.indexOf("", "", 0) + 26) as Class<*>
                                        val nameFirst: Byte = 0
                                        val nameSecond: Byte = nameFirst
                                        val name = arrayOfNulls<Any>(1)
                                        decodeName(nameFirst.toShort(), nameSecond.toShort(), (nameSecond + 1).toByte(), name)
                                        val methodName = name[0] as String
                                        val parameterTypes = arrayOfNulls<Class<*>>(11)
                                        parameterTypes[0] = Any::class.java
                                        parameterTypes[1] = Any::class.java
                                        parameterTypes[2] = intType
                                        parameterTypes[3] = intType
                                        parameterTypes[4] = Any::class.java
                                        parameterTypes[5] = Any::class.java
                                        parameterTypes[6] = intType
                                        parameterTypes[7] = intType
                                        parameterTypes[8] = Any::class.java
                                        parameterTypes[9] = intType
                                        parameterTypes[10] = Any::class.java
                                        method = type.getMethod(methodName, *parameterTypes)
                                        cache[columnMethodKey] = method
                                    }
                                    (method as Method).invoke(null, *args) as Int
                                } catch (e: Throwable) {
                                    throw e.cause ?: e
                                }
                                val otherCell = state.secondRow * width.code + state.secondColumn
                                val index = state.position
                                decoded[index] = table!![cell]
                                decoded[index + 1] = table[otherCell]
                            } else {
                                val firstRow = state.firstRow
                                val secondRow = state.secondRow
                                // Same row: both columns step one to the left with wrap-around.
                                // Adding width - 1 before the modulo keeps the result
                                // non-negative, so with width 5, column 0 becomes (0 + 4) % 5 = 4
                                // and column 3 becomes 2.
                                if (firstRow == secondRow) {
                                    state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                                    val firstColumn = state.firstColumn
                                    state.secondColumn = (secondColumn + width.code - 1) % width.code
                                    val shiftedColumn = state.secondColumn
                                    val index = state.position
                                    decoded[index] = table!![firstRow * width.code + firstColumn]
                                    decoded[index + 1] = table[secondRow * width.code + shiftedColumn]
                                } else {
                                    // Different row and column: each character takes its own row
                                    // and the other character's column, the rectangle rule of a
                                    // Playfair-style grid.
                                    val otherCell = secondRow * width.code + state.firstColumn
                                    val index = state.position
                                    decoded[index] = table!![firstRow * width.code + secondColumn]
                                    decoded[index + 1] = table[otherCell]
                                }
                            }
                        }
                        // Moves to the next pair. The loop ends when state.position reaches end,
                        // which is even here.
                        state.position += 2
                    }
                }
                // A final XOR with 0x359a is applied to all length chars, including an odd last
                // char and the chars of equal pairs.
                for (i in 0 until length) {
                    decoded[i] = (decoded[i].code xor 0x359a).toChar()
                }
                out[0] = String(decoded)
            }

            /**
             * Produces count × 3 + 1 ISO-8859-1 bytes. The first is 115 - base, and each later
             * byte adds the next lookupNameBytes entry, starting at index 4 - 2 × shift. All
             * callers pass count 0, giving a single byte.
             */
            private fun decodeName(shift: Short, count: Short, base: Byte, out: Array<Any?>) {
                var index = 4 - shift * 2
                val length = count * 3 + 1
                val source = lookupNameBytes
                var value = 115 - base
                val result = ByteArray(length)
                if (source == null) {
                    var next = index
                    next++
                    value = index + value
                    index = next
                }
                var position = 0
                while (true) {
                    result[position] = value.toByte()
                    if (++position == length) {
                        out[0] = String(result, Charsets.ISO_8859_1)
                        return
                    }
                    val current = source!![index]
                    index++
                    value = current + value
                }
            }

            /**
             * Sets an empty table and seed 223, from init, before anything calls decodeName.
             */
            internal fun initLookupNames() {
                lookupNameBytes = byteArrayOf()
                lookupNameSeed = 223
            }
        }

        /**
         * Three outcomes, checked in order: scan readiness, then BLE permission for the configured
         * Bluetooth mode, then the normal reschedule.
         */
        override fun run() {
            taskKey = (taskIndex + 7) % 128
            // Ready: it logs at debug, stores checkConnected's result as running, and returns
            // without calling scheduleTask. The cycle stops here until startService is called
            // again.
            if (controller.checkScanReady()) {
                val log = scanLogger()
                // shift and length come from platform calls. When normalizeMetaState(0) is 0 the
                // shift is 83, and a positive elapsed CPU time makes the length 23.
                val shift = (KeyEvent.normalizeMetaState(0) + 83).toByte()
                val cpuTime = Process.getElapsedCpuTime()
                val length = (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 22
                val text = arrayOfNulls<Any>(1)
                decodeMessage(shift, "",
                    length, text)
                log.debug((text[0] as String).intern())
                val owner = controller
                setRunning(owner, owner.checkConnected())
                taskIndex = (taskKey + 83) % 128
                return
            }
            // Missing permission: running is left unchanged, a warning is logged, and the check is
            // tried again after 10000.
            if (!BleSupportHelper.hasBlePermission(contextOf(controller), settingsOf(controller).bluetoothMode())) {
                val log = scanLogger()
                // With resolveSizeAndState(0, 0, 0) at 0 the shift is 84, and a touch slop below
                // 256 gives a length of 50.
                val shift = (View.resolveSizeAndState(0, 0, 0) + 84).toByte()
                val length = 50 - (ViewConfiguration.getTouchSlop() shr 8)
                val text = arrayOfNulls<Any>(1)
                decodeMessage(shift, "",
                    length, text)
                log.warn((text[0] as String).intern())
                val owner = controller
                owner.getConnectionManager()
                owner.scheduleTask(10000L)
                return
            }
            // Not ready but permitted: it logs at trace and runs again after the connection
            // manager's scanInterval. The check keeps repeating until checkScanReady turns true or
            // stopService removes it.
            val log = scanLogger()
            val elapsedNanos = SystemClock.elapsedRealtimeNanos()
            // A positive elapsedRealtimeNanos gives a shift of 50. Color.argb(0, 0, 0, 0) is 0, so
            // length is 53.
            val shift = (51 - (if (elapsedNanos < 0L) -1 else if (elapsedNanos == 0L) 0 else 1)).toByte()
            val length = 53 - Color.argb(0, 0, 0, 0)
            val text = arrayOfNulls<Any>(1)
            decodeMessage(shift, "",
                length, text)
            log.trace((text[0] as String).intern())
            val owner = controller
            owner.scheduleTask(owner.getConnectionManager().scanInterval())
        }
    }

    /**
     * Shared by every BleController. It holds dispatch and its three paths, the logger,
     * decodeString with its key tables, and the accessors the tasks use to reach private fields.
     */
    companion object {
        // 0xfdcebb714ee0016e as a signed long
        private const val KEY_MASK = -0x231448EB11FFE92L

        /**
         * nameBytes and nameSeed back decodeName. keyBytes, keyShorts, seedKey, charKey and
         * indexKey feed decodeString, and decodeCounter and decodeParity are stepped inside it.
         * flowIndex and flowKey are advanced by the controller's methods.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var indexKey = 0
        private var charKey = 0
        private var keyBytes: ByteArray? = null
        private var seedKey = 0
        private var keyShorts: ShortArray? = null
        private var decodeCounter = 0
        private var decodeParity = 0
        private var flowIndex = 0
        private var flowKey = 0
        /**
         * Assigned once in init from the reflected factory call with BleController::class.java;
         * scanLogger hands it to the tasks.
         */
        private val logger: Log4KeysLogger

        /**
         * Runs once, on first use of the companion: names, counters and keys first, then the
         * logger lookup. If that lookup throws, the exception leaves the static initializer, and
         * the JVM then reports BleController as failed to initialize.
         */
        init {
            val loggerMethodKey: Int = -697036319
            initNames()
            decodeCounter = 0
            decodeParity = 1
            flowIndex = 0
            flowKey = 1
            initKeys()
            // The logger factory is resolved through the reflection cache
            val resolved = try {
                val args = arrayOf<Any?>(BleController::class.java)
                val cache = ReflectionCache.methods
                var method = cache[loggerMethodKey]
                if (method == null) {
                    method = (ReflectionCache.loadClass(Color.green(0) + 752,
                        (-1 - TextUtils.indexOf("", '0')).toChar(),
                        43 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)) as Class<*>).getMethod("", Class::class.java)
                    cache[loggerMethodKey] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            logger = resolved
            val step = flowKey + 29
            flowIndex = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
        }

        // Routes to stop (sum 0), the Bluetooth manager lookup (sum 1) or start (sum 2)
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? {
            // The selector reduces to first + second, whatever salt is. Per bit, the three bitwise
            // terms add up to the first bit plus the second bit, so -55 (first + second) + 56
            // (first + second) leaves first + second. startService passes a sum of 2,
            // getBluetoothManager 1 and stopService 0.
            val selector = first * -55 + second * -55 + ((first or salt).inv() or second) * 56 + (first or second).inv() * -56 + (first or (second or salt.inv()).inv()) * 56
            // Any selector other than 1 or 2 takes the stop path.
            if (selector != 1) {
                if (selector != 2) {
                    // Stop path: a debug log, then removeCallbacks cancels scanTask and posts
                    // StopTask. It returns null.
                    val controller = args[0] as BleController
                    flowIndex = (flowKey + 89) % 128
                    val log = logger
                    val seed = 1761531020 - Color.rgb(0, 0, 0)
                    val offset = -28 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                    val mask = (KeyEvent.getMaxKeyCode() shr 16).toByte()
                    val shift = (ImageFormat.getBitsPerPixel(0) + 1).toShort()
                    val start = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1754335722
                    val text = arrayOfNulls<Any>(1)
                    // decodeString receives five derived numbers and writes its text into out[0].
                    // The other two paths make the same call with their own numbers.
                    decodeString(seed, offset, mask, shift, start, text)
                    log.debug((text[0] as String).intern())
                    controller.removeCallbacks()
                    flowIndex = (flowKey + 55) % 128
                    return null
                }
                // Selector 2 is the start path.
                return doStart(args)
            }
            // Selector 1 decodes the service name and asks the controller's context for that
            // service.
            val controller = args[0] as BleController
            flowIndex = (flowKey + 99) % 128
            val context = controller.appContext
            val seed = 1778308266 - (Process.myPid() shr 22)
            val offset = ExpandableListView.getPackedPositionType(0L) - 26
            val mask = KeyEvent.keyCodeFromString("").toByte()
            val shift = (ViewConfiguration.getScrollDefaultDelay() shr 16).toShort()
            val start = 1754335728 - (ViewConfiguration.getJumpTapTimeout() shr 16)
            val text = arrayOfNulls<Any>(1)
            decodeString(seed, offset, mask, shift, start, text)
            // The nullable cast accepts a null from getSystemService. An object that is not a
            // BluetoothManager would throw ClassCastException.
            val manager = context.getSystemService((text[0] as String).intern()) as BluetoothManager?
            flowKey = (flowIndex + 121) % 128
            return manager
        }

        /**
         * Returns the constructor's settings, which StartTask reads for the Bluetooth mode.
         */
        internal fun settingsOf(controller: BleController): BleSettings {
            flowIndex = (flowKey + 49) % 128
            val step = flowIndex
            val result = controller.settings
            val next = step + 3
            flowKey = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return result
        }

        /**
         * Logs at debug and schedules scanTask with delay 0, so the first readiness check runs as
         * soon as the scheduler reaches it. Returns null to dispatch.
         */
        private fun doStart(args: Array<Any?>): Any? {
            val controller = args[0] as BleController
            flowKey = (flowIndex + 33) % 128
            val log = logger
            val complexValue = TypedValue.complexToFloat(0)
            val seed = 1778308235 - (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1)
            val offset = -16777245 - Color.rgb(0, 0, 0)
            val mask = View.getDefaultSize(0, 0).toByte()
            val elapsed = SystemClock.elapsedRealtime()
            val shift = (1 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1)).toShort()
            val start = 1754335718 + TextUtils.lastIndexOf("", '0')
            val text = arrayOfNulls<Any>(1)
            decodeString(seed, offset, mask, shift, start, text)
            log.debug((text[0] as String).intern())
            controller.scheduleTask(0L)
            val step = flowIndex + 39
            flowKey = step % 128
            if (step % 2 == 0) {
                val fault = 1 / 0
            }
            return null
        }

        /**
         * Sets an empty name table and seed 232; init calls it before the logger lookup.
         */
        internal fun initNames() {
            nameBytes = byteArrayOf()
            nameSeed = 232
        }

        /**
         * Returns the companion logger shared by both tasks.
         */
        internal fun scanLogger(): Log4KeysLogger {
            val step = flowKey + 53
            flowIndex = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return logger
        }

        /**
         * Produces 1 - 3 × size bytes. The first is base × 2 + 118, and each later byte subtracts
         * a nameBytes entry; the index starts at 3 - 2 × shift and is incremented before each
         * read. All callers pass size 0, giving a single byte.
         */
        private fun decodeName(shift: Byte, base: Int, size: Int, out: Array<Any?>) {
            var value = base * 2 + 118
            var index = 3 - shift * 2
            val length = 1 - size * 3
            val source = nameBytes
            val result = ByteArray(length)
            if (source == null) {
                value = -index + value
            }
            var position = 0
            while (true) {
                val next = position + 1
                index++
                result[position] = value.toByte()
                if (next == length) {
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                value = -source!![index] + value
                position = next
            }
        }

        /**
         * keyBytes starts empty and keyShorts is not assigned here, so decodeString takes its
         * byte-table branches. seedKey, charKey and indexKey are the fixed ints it mixes in.
         */
        internal fun initKeys() {
            seedKey = -656332074
            charKey = 1323303245
            indexKey = -644941963
            keyBytes = byteArrayOf()
        }

        /**
         * Builds a string of length chars. length comes from a reflected two-int call, and the
         * first char from a reflected call that fills state.current. Each later char is the
         * previous one plus a table entry adjusted by shift and mask. A length of 0 or less yields
         * an empty string.
         */
        private fun decodeString(seed: Int, offset: Int, mask: Byte, shift: Short, start: Int, out: Array<Any?>) {
            val appendMethodKey: Int = 466111261
            val byteMethodKey: Int = -1635358463
            val lengthMethodKey: Int = -64891814
            val state = CharDecodeState()
            val builder = StringBuilder()
            val key = charKey
            val intType = Int::class.javaPrimitiveType
            // The length call gets offset and charKey. A result of -1 makes the length be
            // recomputed from the key table below.
            var length = try {
                val args = arrayOfNulls<Any>(2)
                args[1] = key
                args[0] = offset
                val cache = ReflectionCache.methods
                var method = cache[lengthMethodKey]
                if (method == null) {
                    val type = ReflectionCache.loadClass(2047 - Color.green(0),
                        (View.resolveSize(0, 0) + 64427).toChar(), (ViewConfiguration.getEdgeSlop() shr 16) + 19) as Class<*>
                    val nameFirst: Byte = 0
                    val nameSecond: Byte = nameFirst
                    val name = arrayOfNulls<Any>(1)
                    decodeName(nameFirst, nameSecond.toInt(), nameSecond.toInt(), name)
                    method = type.getMethod(name[0] as String, intType, intType)
                    cache[lengthMethodKey] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val flagged = if (length == -1) 1 else 0
            if (flagged != 0) {
                decodeParity = (decodeCounter + 59) % 128
                var bytes = keyBytes
                if (bytes != null) {
                    val size = bytes.size
                    val translated = ByteArray(size)
                    // Each byte goes through the reflected byte function into translated. The
                    // counter parity only picks which lookup resolves the Method, and both
                    // branches store and read it under byteMethodKey.
                    for (i in 0 until size) {
                        val step = decodeParity + 55
                        decodeCounter = step % 128
                        if (step % 2 != 0) {
                            val raw = bytes[i]
                            val value = try {
                                val args = arrayOf<Any?>(raw.toInt())
                                val cache = ReflectionCache.methods
                                var method = cache[byteMethodKey]
                                if (method == null) {
                                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                    val cpuTime = Process.getElapsedCpuTime()
                                    val type = ReflectionCache.loadClass(1389
                                        - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                        ((if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) - 1).toChar(),
                                        24 - (ViewConfiguration.getLongPressTimeout() shr 16)) as Class<*>
                                    val nameFirst: Byte = 0
                                    val nameSecond = (nameFirst + 1).toByte()
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(nameFirst, nameSecond.toInt(), (nameSecond - 1).toByte().toInt(), name)
                                    method = type.getMethod(name[0] as String, intType)
                                    cache[byteMethodKey] = method
                                }
                                (method as Method).invoke(null, *args) as Byte
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            translated[i] = value
                        } else {
                            val raw = bytes[i]
                            val value = try {
                                val args = arrayOf<Any?>(raw.toInt())
                                val cache = ReflectionCache.methods
                                var method = cache[byteMethodKey]
                                if (method == null) {
                                    val type = ReflectionCache.loadClass(KeyEvent.normalizeMetaState(0)
                                        + 1389, (ImageFormat.getBitsPerPixel(0) + 1).toChar(),
                                        View.getDefaultSize(0, 0) + 24) as Class<*>
                                    val nameFirst: Byte = 0
                                    val nameSecond = (nameFirst + 1).toByte()
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(nameFirst, nameSecond.toInt(), (nameSecond - 1).toByte().toInt(), name)
                                    method = type.getMethod(name[0] as String, intType)
                                    cache[byteMethodKey] = method
                                }
                                (method as Method).invoke(null, *args) as Byte
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            translated[i] = value
                        }
                    }
                    bytes = translated
                }
                // With a byte table, the position comes from the same two-int function called with
                // start and indexKey. The new length is a byte sum, so it lies in -128..127.
                if (bytes != null) {
                    decodeCounter = (decodeParity + 87) % 128
                    val table = keyBytes
                    val index = indexKey
                    val position = try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = index
                        args[0] = start
                        val cache = ReflectionCache.methods
                        var method = cache[lengthMethodKey]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(2047
                                - Drawable.resolveOpacity(0, 0),
                                (64427 - (ViewConfiguration.getTapTimeout() shr 16)).toChar(),
                                View.MeasureSpec.getSize(0) + 19) as Class<*>
                            val nameFirst: Byte = 0
                            val nameSecond: Byte = nameFirst
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameFirst, nameSecond.toInt(), nameSecond.toInt(), name)
                            method = type.getMethod(name[0] as String, intType, intType)
                            cache[lengthMethodKey] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // (x.toLong() xor KEY_MASK).toInt() is x xor the low 32 bits, 0x4ee0016e, and
                    // toByte keeps only x xor 0x6e. The sum is cut to a byte again, so a total
                    // above 127 wraps negative and the string comes out empty.
                    length = ((table!![position].toLong() xor KEY_MASK).toInt().toByte()
                        + (charKey.toLong() xor KEY_MASK).toInt()).toByte().toInt()
                } else {
                    // Without a byte table, the length comes from keyShorts the same way but is
                    // cut to a short instead of a byte.
                    length = ((keyShorts!![start + (indexKey.toLong() xor KEY_MASK).toInt()].toLong()
                        xor KEY_MASK).toInt().toShort() + (charKey.toLong() xor KEY_MASK).toInt()).toShort().toInt()
                }
            }
            if (length > 0) {
                // The first table index is start + length - 2 + (indexKey xor 0x4ee0016e), plus 1
                // when the length was recomputed. Later reads walk this index downwards.
                val base = start + length - 2 + (indexKey.toLong() xor KEY_MASK).toInt()
                val extra: Int
                if (flagged != 0) {
                    decodeCounter = (decodeParity + 3) % 128
                    extra = 1
                } else {
                    extra = 0
                }
                state.index = base + extra
                val seedValue = seedKey
                // The reflected append call gets state, seed, seedKey and the builder. Its return
                // value is cast to StringBuilder, and the first char, state.current, is appended
                // to that returned builder.
                val result = try {
                    val args = arrayOfNulls<Any>(4)
                    args[3] = builder
                    args[2] = seedValue
                    args[1] = seed
                    args[0] = state
                    val cache = ReflectionCache.methods
                    var method = cache[appendMethodKey]
                    if (method == null) {
                        val classId = (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 2535
                        val classKey = (10579 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar()
                        val cpuTime = Process.getElapsedCpuTime()
                        method = (ReflectionCache.loadClass(classId, classKey,
                            (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 18) as Class<*>)
                            .getMethod("", Any::class.java, intType, intType, Any::class.java)
                        cache[appendMethodKey] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (result as StringBuilder).append(state.current)
                // previous seeds the step below, so each char is built on the one before it.
                state.previous = state.current
                var bytes = keyBytes
                if (bytes != null) {
                    val size = bytes.size
                    val translated = ByteArray(size)
                    for (i in 0 until size) {
                        translated[i] = (bytes[i].toLong() xor KEY_MASK).toInt().toByte()
                    }
                    bytes = translated
                }
                // Chooses the byte table when keyBytes is non-null and the short table otherwise.
                // The choice is fixed for the whole string.
                val useBytes = if (bytes != null) 1 else 0
                state.count = 1
                // Adds length - 1 more chars. Example: previous 65, a decoded table byte of 3,
                // shift 1 and mask 0 give 65 + ((3 + 1) xor 0) = 69. Because value + shift is cut
                // to a byte, 127 + 1 wraps to -128 and lowers the char instead.
                while (state.count < length) {
                    if (useBytes != 0) {
                        // state.index-- reads the current entry and then steps back by one, so the
                        // table is consumed from high index to low.
                        val value = (keyBytes!![state.index--].toLong() xor KEY_MASK).toInt().toByte()
                        state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (keyShorts!![state.index--].toLong() xor KEY_MASK).toInt().toShort()
                        state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count++
                }
            }
            // Empty when length was 0 or less.
            out[0] = builder.toString()
        }

        /**
         * Returns the controller's appContext for StartTask's permission check.
         */
        internal fun contextOf(controller: BleController): Context {
            val step = flowKey + 3
            flowIndex = step % 128
            val parity = step % 2
            val result = controller.appContext
            if (parity != 0) {
                throw NullPointerException()
            }
            return result
        }

        /**
         * Stores value into the controller's running field before the parity step and returns the
         * same value.
         */
        internal fun setRunning(controller: BleController, value: Boolean): Boolean {
            val step = flowIndex + 97
            flowKey = step % 128
            val parity = step % 2
            controller.running = value
            if (parity == 0) {
                throw NullPointerException()
            }
            return value
        }
    }
}
