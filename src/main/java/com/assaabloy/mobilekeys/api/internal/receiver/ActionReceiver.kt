/*
 * Listens for one broadcast action and forwards a matching event to an ActionListener. register
 * builds an IntentFilter whose single action string comes from decodeString and registers this
 * receiver on the supplied Context; unregister removes it, and the registered flag keeps both
 * calls from repeating. onReceive decodes an action string the same way and ignores intents whose
 * action differs. It then reads an int extra, whose key is also decoded, and calls
 * listener.onEvent only when that extra is 3. The companion holds mutable counters (cursor,
 * offset, stepA, stepB) that each entry point advances modulo 128, and some paths throw depending
 * on the parity of the sum.
 */
package com.assaabloy.mobilekeys.api.internal.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.cipher.BlockCipher
import java.lang.reflect.Method

/**
 * The same context is used for both registerReceiver and unregisterReceiver, so unregister only
 * has an effect on the Context this instance was built with.
 */
class ActionReceiver(
    private val context: Context,
    private val listener: ActionListener
) : BroadcastReceiver() {
    /**
     * Implemented by the owner; onEvent carries no data and only signals that an intent arrived
     * with the expected action and an extra value of 3.
     */
    interface ActionListener {
        fun onEvent()
    }

    /**
     * Set only after registerReceiver returns and cleared only after unregisterReceiver returns,
     * so a call that throws IllegalArgumentException leaves the flag unchanged.
     */
    private var registered = false

    companion object {
        /**
         * Table of increments for unpackString: after the first output byte, each byte adds the
         * next entry to a running value.
         */
        private var stringBytes: ByteArray? = byteArrayOf()
        private var keySeed: Int = 131
        private var stepA = 0
        private var stepB = 1
        /**
         * cursor and offset are shared by all instances, because they live in the companion rather
         * than on each receiver.
         */
        private var cursor = 0
        private var offset = 1
        /**
         * Key table for decodeString; when non-null, every element is passed through a reflected
         * transform before use.
         */
        private var encoded: IntArray? = intArrayOf()

        // Rebuilds a short string from the cumulative byte table.
        private fun unpackString(index: Int, count: Short, shift: Short, out: Array<Any?>) {
            // Output length is count*4+1, so count 0 gives a one-char string; the start value is
            // index*3+117, so index 0 starts at 117.
            val byteCount = count * 4 + 1
            val source = stringBytes
            var value = index * 3 + 117
            var position = 3 - shift * 2
            val buffer = ByteArray(byteCount)
            var written: Int
            // A null table shifts the start value by position; in both cases writing begins at
            // buffer index 0.
            if (source == null) {
                value += position
                written = 0
            } else {
                written = 0
            }
            while (true) {
                val next = written + 1
                buffer[written] = value.toByte()
                if (next == byteCount) {
                    // Each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(byteCount) { (buffer[it].toInt() and 0xff).toChar() })
                    return
                }
                // position is incremented before it is read, so with shift 0 the first table entry
                // used is at index 4.
                position++
                value += source!![position]
                written = next
            }
        }

        // Decrypts an encoded string: the key table is passed through a reflected transform,
        // then every pair of ints is decrypted as one block with 16 rounds.
        private fun decodeString(input: IntArray, length: Int, out: Array<Any?>) {
            // These three keys index ReflectionCache.methods, so each reflected Method is resolved
            // once and reused by later calls.
            val finalizeKey = -1262417949
            val roundKey = -1767166647
            val transformKey = 463610232
            val cipher = BlockCipher()
            val block = CharArray(4)
            val chars = CharArray(input.size * 2)
            var transformed = encoded
            val intType = Int::class.java
            if (transformed != null) {
                stepA = (stepB + 25) % 128
                val source = transformed
                val result = IntArray(source.size)
                for (index in source.indices) {
                    val value = try {
                        val cache = ReflectionCache.methods
                        var method = cache[transformKey]
                        if (method == null) {
                            // The transform's class comes from ReflectionCache.loadClass with
                            // arguments computed from platform calls, and the Method is cached
                            // under transformKey.
                            method = (ReflectionCache.loadClass(
                                922 - View.resolveSizeAndState(0, 0, 0),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                                ImageFormat.getBitsPerPixel(0) + 18
                            ) as Class<*>).getMethod("", intType)
                            cache[transformKey] = method
                        }
                        (method as Method).invoke(null, source[index]) as Int
                    } catch (e: Throwable) {
                        // Unwraps InvocationTargetException so that the reflected method's own
                        // exception reaches the caller.
                        throw e.cause ?: e
                    }
                    result[index] = value
                }
                transformed = result
            }
            // keys is sized from the first transformed table; the second pass transforms encoded
            // again and copies the first keyCount results in.
            val keyCount = transformed!!.size
            val keys = IntArray(keyCount)
            var keySource = encoded
            if (keySource != null) {
                val source = keySource
                val result = IntArray(source.size)
                var index = 0
                while (index < source.size) {
                    val value = try {
                        val cache = ReflectionCache.methods
                        var method = cache[transformKey]
                        if (method == null) {
                            // This loop shares transformKey with the one above, so whichever runs
                            // first fills the cache for both.
                            method = (ReflectionCache.loadClass(
                                922 - View.MeasureSpec.getMode(0),
                                (AndroidCharacter.getMirror('0').code - 48).toChar(),
                                AndroidCharacter.getMirror('0').code - 31
                            ) as Class<*>).getMethod("", intType)
                            cache[transformKey] = method
                        }
                        (method as Method).invoke(null, source[index]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    result[index] = value
                    index++
                    stepA = (stepB + 57) % 128
                }
                keySource = result
            }
            System.arraycopy(keySource, 0, keys, 0, keyCount)
            // cipher.index is the int offset into input. No code in this method advances it, so
            // the loop relies on the reflected finalize call to do so.
            cipher.index = 0
            while (cipher.index < input.size) {
                stepA = (stepB + 47) % 128
                val position = cipher.index
                val first = input[position]
                // Splitting into 16-bit chars and recombining gives back the same ints; for
                // example, 0x00010002 becomes chars 1 and 2 and then 0x00010002 again.
                block[0] = (first shr 16).toChar()
                block[1] = first.toChar()
                block[2] = (input[position + 1] shr 16).toChar()
                block[3] = input[position + 1].toChar()
                cipher.left = (block[0].code shl 16) + block[1].code
                cipher.right = (block[2].code shl 16) + block[3].code
                BlockCipher.schedule(keys)
                // Sixteen rounds: left is xored with keys[round] and mixed by round, the reflected
                // call produces the new right half, and the old right moves to left.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor keys[round]
                    val mixed = BlockCipher.round(cipher.left)
                    val next = try {
                        val cache = ReflectionCache.methods
                        var method = cache[roundKey]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val found = (ReflectionCache.loadClass(
                                (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 182,
                                (18065 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar(),
                                (ViewConfiguration.getLongPressTimeout() shr 16) + 53
                            ) as Class<*>).getMethod("", Any::class.java, intType, Any::class.java, Any::class.java)
                            cache[roundKey] = found
                            method = found
                        }
                        (method as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    cipher.left = cipher.right
                    cipher.right = next
                }
                // After the rounds the halves are swapped and xored with keys[16] and keys[17], so
                // keys needs at least 18 entries.
                val left = cipher.left
                val right = cipher.right
                cipher.left = right
                cipher.right = left
                val lowWord = left xor keys[16]
                cipher.right = lowWord
                val highWord = right xor keys[17]
                cipher.left = highWord
                // ushr takes the top 16 bits without sign extension; for example, a highWord of -1
                // yields 0xFFFF in both chars.
                block[0] = (highWord ushr 16).toChar()
                block[1] = highWord.toChar()
                block[2] = (lowWord ushr 16).toChar()
                block[3] = lowWord.toChar()
                BlockCipher.schedule(keys)
                val index = cipher.index
                // Each input int yields two chars, so the int offset index maps to char position
                // index*2.
                chars[index * 2] = block[0]
                chars[index * 2 + 1] = block[1]
                chars[index * 2 + 2] = block[2]
                chars[index * 2 + 3] = block[3]
                try {
                    val cache = ReflectionCache.methods
                    var method = cache[finalizeKey]
                    if (method == null) {
                        val classIndex = AndroidCharacter.getMirror('0').code + 1713
                        val classKey = (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar()
                        val cpuTime = Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(
                            classIndex, classKey,
                            20 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        // The finalize method's name is rebuilt by unpackString before lookup, and
                        // the Method is then cached under finalizeKey.
                        unpackString(0, 0, 0, nameOut)
                        method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[finalizeKey] = method
                    }
                    (method as Method).invoke(null, cipher, cipher)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are kept, which drops any trailing chars of the last
            // block; length must not exceed chars.size or String throws.
            out[0] = String(chars, 0, length)
        }

        private fun buildIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            // The sign comparison yields -1, 0 or 1, so length is 42, 41 or 40; a positive timeout
            // gives 40.
            val length = 41 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
            val out = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), length, out)
            filter.addAction((out[0] as String).intern())
            // Runs after the action has been added; if offset+5 is odd, which happens when offset
            // is even, it throws instead of returning the filter.
            val next = offset + 5
            cursor = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
            return filter
        }
    }

    fun register() {
        // Throws NullPointerException when offset+1 is odd, that is when offset is even; offset
        // starts at 1, so a first call passes this check.
        val step = offset + 1
        cursor = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        if (!registered) {
            try {
                // An IllegalArgumentException is swallowed, which leaves registered false so a
                // later call can retry, and control falls through to the final parity check.
                context.registerReceiver(this, buildIntentFilter())
                registered = true
                return
            } catch (e: IllegalArgumentException) {
            }
        }
        // Reached when the receiver is already registered or registration failed; it throws
        // ArithmeticException if offset+125 is odd.
        val after = offset + 125
        cursor = after % 128
        if (after % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
    }

    fun unregister() {
        // offset changes only when registered: it becomes ((offset+21)%128+123)%128, so starting
        // from 1 this gives 22, then 145, then 17.
        var step = (offset + 21) % 128
        cursor = step
        if (registered) {
            step += 123
            offset = step % 128
            try {
                // If the receiver is unknown to this context, the IllegalArgumentException is
                // ignored and registered stays true.
                context.unregisterReceiver(this)
                registered = false
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // The parity of cursor+123 only chooses which length expression is used to decode the
        // expected action; both branches return early on a mismatch.
        val step = cursor + 123
        offset = step % 128
        if (step % 2 == 0) {
            val action = intent.action
            val length = Process.getThreadPriority(1) % 57 % 20 * 117
            val out = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), length, out)
            if (action != (out[0] as String).intern()) {
                return
            }
        } else {
            val action = intent.action
            // Thread priorities range from -20 to 19, so priority+20 is 0 to 39, shifting right by
            // 6 gives 0, and the length is 40.
            val length = ((Process.getThreadPriority(0) + 20) shr 6) + 40
            val out = arrayOfNulls<Any>(1)
            decodeString(intArrayOf(), length, out)
            if (action != (out[0] as String).intern()) {
                return
            }
        }
        cursor = (offset + 69) % 128
        // Color.alpha(0) is 0, so the decoded extra key has length 31.
        val length = Color.alpha(0) + 31
        val out = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(), length, out)
        // A missing extra defaults to 1, which takes the parity branch below rather than notifying
        // the listener.
        val state = intent.getIntExtra((out[0] as String).intern(), 1)
        // Only the value 3 reaches the listener. Values other than 1 and 3 are ignored, and 1
        // leads to a check that throws NullPointerException when offset+101 is odd.
        if (state != 1) {
            if (state == 3) {
                listener.onEvent()
                return
            }
        } else {
            val next = offset + 101
            cursor = next % 128
            if (next % 2 != 0) {
                throw NullPointerException()
            }
        }
    }
}
