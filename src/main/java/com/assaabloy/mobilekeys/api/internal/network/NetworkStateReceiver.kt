/*
 * Tells a registered callback when a network becomes usable, driven by a system broadcast.
 * register stores the callback and registers this receiver with the context for one action;
 * unregister removes both. A broadcast reaches the callback only when the active network is both
 * available and connected. Log text, the action name and the service name are built at run time by
 * decrypt. decrypt and the logger rely on helper methods found by reflection and kept in
 * ReflectionCache.methods.
 */
package com.assaabloy.mobilekeys.api.internal.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.support.DecodeState
import java.lang.reflect.Method

/**
 * The instance is both the BroadcastReceiver handed to the context and the NetworkMonitor callers
 * use, so register and unregister must act on the same object.
 */
open class NetworkStateReceiver(private val context: Context) : BroadcastReceiver(), NetworkMonitor {
    /**
     * Set only between register and unregister; onReceive tests it for null, so a broadcast
     * arriving after unregister does nothing.
     */
    private var callback: ConnectionCallback? = null

    final override fun register(callback: ConnectionCallback) {
        // The second argument is the callback's simple class name, supplied for the decoded log
        // text.
        logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", ViewConfiguration.getScrollDefaultDelay() shr 16, View.combineMeasuredStates(0, 0).toChar(), "").intern(), callback::class.java.simpleName)

        val filter = IntentFilter()
        filter.addAction(decrypt("\u0000\u0000\u0000\u0000", "", View.MeasureSpec.getSize(0), (1 - SystemClock.uptimeMillis().compareTo(0L)).toChar(), "").intern())
        context.registerReceiver(this, filter)
        this.callback = callback
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the usable state is forwarded: a broadcast while the network is down produces no
        // call.
        if (callback != null && isNetworkAvailable) {
            logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", ViewConfiguration.getFadingEdgeLength() shr 16, (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(), "").intern())
            callback!!.onNetworkAvailable()
        }
    }

    final override val isNetworkAvailable: Boolean
        get() {
            // The sign of this converted value becomes the mask char passed to decrypt when it
            // builds the service name.
            val quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val mask = (if (quartSecDegrees > 0.0) 1 else if (quartSecDegrees == 0.0) 0 else -1).toChar()
            val connectivityManager = context.getSystemService(decrypt("\u0000\u0000\u0000\u0000", "", Process.getElapsedCpuTime().compareTo(0L) - 1, mask, "").intern()) as ConnectivityManager
            // With no active network the getter returns false without further checks.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            // Either flag false makes the whole result false.
            return activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected
        }


    final override fun unregister() {
        logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", SystemClock.currentThreadTimeMillis().compareTo(-1L) - 1, (ViewConfiguration.getZoomControlsTimeout().compareTo(0L) - 1).toChar(), "").intern())
        // Android throws if this receiver is not currently registered, so this must follow a
        // matching register.
        context.unregisterReceiver(this)
        callback = null
    }

    /**
     * Shared by all instances: the logger is created once when the class loads, and decrypt and
     * methodName produce names at run time.
     */
    companion object {
        // Ids under which the reflectively resolved methods are cached.
        private const val LOGGER_METHOD = -697036319
        private const val TABLE_INDEX_METHOD = 386230242
        private const val KEY_INDEX_METHOD = -1684721868
        private const val UPDATE_METHOD = -1527941699
        private const val MIX_METHOD = -201115866

        private const val NAME_SEED = 107
        private val nameBytes = byteArrayOf()

        private const val KEY_CHAR = '\u3fab'
        private const val KEY_INT = -258088679
        private const val KEY_LONG = -6887075729790607079L
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * The factory is looked up once, cached under LOGGER_METHOD and invoked statically with
         * this class to obtain the logger.
         */
        private val logger: Log4KeysLogger = try {
            val cache = ReflectionCache.methods
            var factory = cache[LOGGER_METHOD]
            if (factory == null) {
                factory = (ReflectionCache.loadClass(SystemClock.currentThreadTimeMillis().compareTo(-1L) + 751, (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(), (ViewConfiguration.getEdgeSlop() shr 16) + 43) as Class<*>).getMethod("", Class::class.java)
                cache[LOGGER_METHOD] = factory
            }
            (factory as Method).invoke(null, NetworkStateReceiver::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // A failure inside a reflectively invoked method arrives wrapped; rethrowing its cause
            // keeps the original exception type.
            throw e.cause ?: e
        }

        // Decodes an obfuscated string constant.
        private fun decrypt(key: String, seed: String, shift: Int, mask: Char, cipherText: String): String {
            // decrypt works on char copies, so keyState and table can be changed in place while
            // the cipher is only read.
            val cipher = cipherText.toCharArray()
            val keyState = seed.toCharArray()
            val table = key.toCharArray()
            val state = DecodeState()
            // These two adjustments run before the loop, so each caller's mask and shift change
            // the key material for every position.
            keyState[0] = (keyState[0].code xor mask.code).toChar()
            table[2] = (table[2].code + shift).toChar()
            val output = CharArray(cipher.size)
            state.index = 0
            // One output char is produced per cipher char, and state.index is the shared cursor
            // the helpers read.
            while (state.index < cipher.size) {
                // Each helper Method is resolved on first use, cached under its id and reused on
                // later iterations and calls.
                val cache = ReflectionCache.methods
                val tableIndex = try {
                    var method = cache[TABLE_INDEX_METHOD]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(KeyEvent.getDeadChar(0, 0) + 2126, TextUtils.getCapsMode("", 0, 0).toChar(), 19 - (Process.myPid() shr 22)) as Class<*>).getMethod(methodName(0, 0, 0), Any::class.java)
                        cache[TABLE_INDEX_METHOD] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val keyIndex = try {
                    var method = cache[KEY_INDEX_METHOD]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(974 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L), (36902 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar(), 16 - (ViewConfiguration.getTapTimeout() shr 16)) as Class<*>).getMethod("", Any::class.java)
                        cache[KEY_INDEX_METHOD] = method
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // keyState is read at index modulo 4, so its size must be at least four for the
                // reads to stay in range.
                val scaledKey = keyState[state.index % 4].code * 32718
                val tableChar = table[tableIndex]
                try {
                    var method = cache[UPDATE_METHOD]
                    if (method == null) {
                        val nameOffset = (NAME_SEED and 5).toByte()
                        val nameStart = (nameOffset - 1).toByte()
                        method = (ReflectionCache.loadClass(1726 - (ViewConfiguration.getScrollBarFadeDuration() shr 16), (Process.getElapsedCpuTime().compareTo(0L) + 837).toChar(), 16 - TextUtils.indexOf("", '0')) as Class<*>).getMethod(methodName(nameOffset.toInt(), nameStart.toShort(), nameStart.toInt()), Any::class.java, Int::class.java, Int::class.java)
                        cache[UPDATE_METHOD] = method
                    }
                    (method as Method).invoke(null, state, scaledKey, tableChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedKey = keyState[keyIndex].code * 32718
                val mixedTableChar = table[tableIndex]
                val mixed = try {
                    var method = cache[MIX_METHOD]
                    if (method == null) {
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        method = (ReflectionCache.loadClass(905 - KeyEvent.getDeadChar(0, 0), (25708 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)).toChar(), 17 - Color.green(0)) as Class<*>).getMethod("", Int::class.java, Int::class.java)
                        cache[MIX_METHOD] = method
                    }
                    (method as Method).invoke(null, mixedKey, mixedTableChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Both arrays are rewritten at keyIndex, so each position depends on the positions
                // before it and the chars must be decoded in order.
                table[keyIndex] = mixed
                keyState[keyIndex] = state.current
                val current = keyState[keyIndex]
                val position = state.index
                // The key char is xored with the cipher char and then with three values, each a
                // constant xored with KEY_MASK; the result is cut down to a Char.
                output[position] = ((current.code xor cipher[position].code).toLong() xor (KEY_LONG xor KEY_MASK) xor (KEY_INT.toLong() xor KEY_MASK).toInt().toLong() xor (KEY_CHAR.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                // Writing position plus one back into state advances the loop.
                state.index = position + 1
            }
            return String(output)
        }

        // Builds the name of a reflectively called method from the name table.
        private fun methodName(offset: Int, start: Short, size: Int): String {
            // Each name byte is the previous byte minus the next nameBytes entry, starting from
            // offset times 4 plus 104.
            var value = offset * 4 + 104
            // position is incremented before it is used, so the first table entry read is at 4
            // minus twice start.
            var position = 3 - start * 2
            // The name length is 1 minus three times size: size 0 gives one byte and size -1 gives
            // four.
            val length = 1 - size * 3
            val source = nameBytes
            val result = ByteArray(length)
            var count = 0
            while (true) {
                position++
                result[count] = value.toByte()
                if (++count == length) {
                    // ISO-8859-1 maps each byte to exactly one char, so the name has length chars.
                    return String(result, Charsets.ISO_8859_1)
                }
                value = -source[position] + value
            }
        }
    }
}
