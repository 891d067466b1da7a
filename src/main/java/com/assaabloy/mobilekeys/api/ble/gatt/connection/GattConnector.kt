/*
 * Opens and tunes a GATT link to a Bluetooth reader on top of BleConnection. connectGatt starts
 * the link using the autoConnect flag from the connection params. isSubscribed requests an MTU of
 * 517 when the params allow MTU negotiation, setConnectionPriority forwards a priority unless it
 * is -1, and applyMtu hands a new MTU to the current connection if there is one. Before each MTU
 * or priority request the session moves to the matching SessionState. Log text and the logger come
 * from methods found at runtime through ReflectionCache, and the text is rebuilt by a
 * sixteen-round block decryption in the companion object, whose fields every instance shares.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.gatt.callback.ConnectionOptions
import com.assaabloy.mobilekeys.api.ble.gatt.callback.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.gatt.connection.session.base.BleConnection
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams as ConnectionParams
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams.ConnectionParamsListener
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.strings.cipher.BlockCipher
import java.lang.reflect.Method

/**
 * Every constructor argument goes straight to BleConnection. context, connectionParams and
 * connection are not declared in this class, so they are inherited from the parent.
 */
open class GattConnector(
    context: Context,
    taskScheduler: TaskScheduler,
    uuidPairs: Map<Int, UuidPair>,
    options: ConnectionOptions,
    connectionParams: ConnectionParams,
    listener: ConnectionParamsListener
) : BleConnection(context, taskScheduler, uuidPairs, options, connectionParams, listener) {
    // The logger is obtained through a method resolved via the reflection cache
    private val logger: Log4KeysLogger = try {
        // This id keys the resolved logger factory in ReflectionCache.methodCache. Reflection
        // therefore runs only while that entry is empty, and later instances reuse the stored
        // Method.
        val loggerMethodId = -697036319
        val cache = ReflectionCache.methodCache
        var method = cache[loggerMethodId]
        if (method == null) {
            val classId = KeyEvent.normalizeMetaState(0) + 752
            val threadTime = SystemClock.currentThreadTimeMillis()
            // The character argument is 1 minus the sign of the thread time. A thread time of 5
            // has sign 1 and gives char 0, while a thread time of 0 gives char 1.
            method = (ReflectionCache.resolveClass(
                classId,
                (1 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar(),
                43 - Color.green(0)
            ) as Class<*>).getMethod("", Class::class.java)
            cache[loggerMethodId] = method
        }
        (method as Method).invoke(null, GattConnector::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Method.invoke wraps anything the target throws in InvocationTargetException. Rethrowing
        // its cause lets the original exception escape property initialisation, so constructing a
        // GattConnector fails with that exception.
        throw e.cause ?: e
    }

    /**
     * Returns whatever BluetoothDevice.connectGatt gives back, which may be null. Both branches
     * make the same call with the context, the autoConnect flag and gattCallbackLogger, so every
     * GATT callback for the link goes to that logger.
     */
    override fun connectGatt(
        bluetoothDevice: BluetoothDevice,
        gattCallbackLogger: GattCallbackLogger
    ): BluetoothGatt? {
        val next = callCounter + 117
        callParity = next % 128
        val gatt: BluetoothGatt?
        if (next % 2 == 0) {
            gatt = bluetoothDevice.connectGatt(
                context, connectionParams.autoConnect(), gattCallbackLogger
            )
            val unused = 6 / 0
        } else {
            gatt = bluetoothDevice.connectGatt(
                context, connectionParams.autoConnect(), gattCallbackLogger
            )
        }
        callCounter = (callParity + 23) % 128
        return gatt
    }

    /**
     * Does nothing while no connection exists; otherwise onMtuChanged receives the value
     * unchanged.
     */
    public final override fun applyMtu(mtu: Int) {
        callCounter = (callParity + 125) % 128
        // Reading the property once into a local keeps the null check and the call on the same
        // object, even if connection is replaced in between.
        val current = connection
        if (current != null) {
            current.onMtuChanged(mtu)
            val next = callCounter + 93
            callParity = next % 128
            if (next % 2 == 0) {
                val unused = 81 / 0
            }
        }
    }

    /**
     * Returns false and leaves the link alone when the params turn MTU negotiation off. Otherwise
     * it logs, marks the session REQUESTING_MTU_UPDATE and returns requestMtu's result, which says
     * whether the stack accepted the request.
     */
    final override fun isSubscribed(gatt: BluetoothGatt): Boolean {
        if (!connectionParams.shouldNegotiateMtu()) {
            callCounter = (callParity + 71) % 128
            return false
        }
        val message = arrayOfNulls<Any>(1)
        // decodeString returns its text through the one-slot array. The text is interned and then
        // logged with 517 as its argument.
        decodeString(intArrayOf(), KeyEvent.getDeadChar(0, 0) + 25, message)
        logger.debug(
            (message[0] as String).intern(),
            517
        )
        // Because the state is set first, it already reads REQUESTING_MTU_UPDATE when the request
        // goes out and any answer arrives.
        setState(SessionState.REQUESTING_MTU_UPDATE)
        // 517 is the upper bound Android accepts for requestMtu.
        val requestMtu = gatt.requestMtu(517)
        val next = callCounter + 77
        callParity = next % 128
        if (next % 2 == 0) {
            val unused = 37 / 0
        }
        return requestMtu
    }

    final override fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        callCounter = (callParity + 49) % 128
        // -1 leaves the connection priority unchanged
        if (priority == -1
        ) {
            // In this case nothing is logged and the session state stays as it was.
            return
        }
        val message = arrayOfNulls<Any>(1)
        decodeString(intArrayOf(), 33 - TextUtils.lastIndexOf("", '0', 0, 0), message)
        logger.debug(
            (message[0] as String).intern(),
            GattErrors.connectionPriorityToString(priority)
        )
        // As with the MTU request, the state changes before the request is sent.
        setState(SessionState.REQUEST_CONNECTION_PRIORITY)
        gatt.requestConnectionPriority(priority)
        callCounter = (callParity + 107) % 128
    }

    /**
     * Static state shared by every GattConnector: the name bytes read by decodeName, the key words
     * read by decodeString, and the call counters.
     */
    companion object {
        private var encodedNames: ByteArray? = null
        private var encodedSeed = 0

        // Flow counters: callCounter stays even and decodeCounter stays 0,
        // so the division-by-zero branches never run
        private var decodeCounter = 0
        private var decodeParity = 0
        private var callCounter = 0
        private var callParity = 0
        private var cipherKey: IntArray? = null

        /**
         * Runs once when the companion is first used. It fills encodedNames before decodeString
         * can read from it, and it leaves cipherKey as an empty array rather than null.
         */
        init {
            initData()
            decodeCounter = 0
            decodeParity = 1
            callCounter = 0
            callParity = 1
            cipherKey = intArrayOf()
        }

        @JvmStatic
        internal fun initData() {
            // initData is internal and @JvmStatic, so other code in the module can call it again
            // to reset encodedNames and encodedSeed.
            encodedNames = byteArrayOf()
            encodedSeed = 120
        }

        // Decrypts two chars per int of the encoded data with the block cipher
        private fun decodeString(encoded: IntArray, outputLength: Int, out: Array<Any?>) {
            // Each id keys one reflected helper in the method cache: one moves the cipher to the
            // next block, one computes the round result and one transforms key words.
            val nextBlockMethodId = -1262417949
            val roundMethodId = -1767166647
            val keyMethodId = 463610232
            val cipher = BlockCipher()
            val block = CharArray(4)
            // Each encoded int carries two 16-bit chars, so 2 ints give 4 output chars.
            val output = CharArray(encoded.size * 2)
            var key = cipherKey
            val intType = Int::class.javaPrimitiveType
            // Every key word passes through the reflected key helper. Only the length of the
            // resulting array is used afterwards, as the subkey count.
            if (key != null) {
                decodeParity = (decodeCounter + 85) % 128
                val keyLength = key.size
                val decodedKey = IntArray(keyLength)
                for (index in 0 until keyLength) {
                    val value = key[index]
                    decodedKey[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[keyMethodId]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                KeyEvent.keyCodeFromString("") + 922,
                                KeyEvent.normalizeMetaState(0).toChar(),
                                ImageFormat.getBitsPerPixel(0) + 18
                            ) as Class<*>).getMethod("", intType)
                            cache[keyMethodId] = method
                        }
                        (method as Method).invoke(null, value) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                key = decodedKey
            }
            // Throws NullPointerException when cipherKey is null, because key then keeps that
            // null.
            val subkeyCount = key!!.size
            val subkeys = IntArray(subkeyCount)
            var sourceKey = cipherKey
            if (sourceKey != null) {
                val sourceLength = sourceKey.size
                val decoded = IntArray(sourceLength)
                decodeParity = (decodeCounter + 125) % 128
                var index = 0
                while (index < sourceLength) {
                    val branch = decodeCounter + 37
                    decodeParity = branch % 128
                    if (branch % 2 == 0) {
                        val value = sourceKey[index]
                        decoded[index] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[keyMethodId]
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                method = (ReflectionCache.resolveClass(
                                    (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 921,
                                    View.resolveSizeAndState(0, 0, 0).toChar(),
                                    16 - ExpandableListView.getPackedPositionChild(0L)
                                ) as Class<*>).getMethod("", intType)
                                cache[keyMethodId] = method
                            }
                            (method as Method).invoke(null, value) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        index = index shl 1
                    } else {
                        // This path transforms one word with the same helper and moves on to the
                        // next index.
                        val value = sourceKey[index]
                        decoded[index] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[keyMethodId]
                            if (method == null) {
                                method = (ReflectionCache.resolveClass(
                                    922 - View.combineMeasuredStates(0, 0),
                                    (TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(),
                                    17 - (ViewConfiguration.getEdgeSlop() shr 16)
                                ) as Class<*>).getMethod("", intType)
                                cache[keyMethodId] = method
                            }
                            (method as Method).invoke(null, value) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        index++
                    }
                }
                sourceKey = decoded
            }
            // Copies the transformed words into subkeys. Both arrays come from cipherKey, so their
            // lengths match.
            System.arraycopy(sourceKey, 0, subkeys, 0, subkeyCount)
            // cipher.index counts the ints already consumed. Only the reflected next-block call at
            // the end of each pass moves it, so the loop ends once that call sets the index to
            // encoded.size or beyond.
            cipher.index = 0
            while (true) {
                val position = cipher.index
                if (position >= encoded.size) {
                    break
                }
                decodeParity = (decodeCounter + 109) % 128
                // Each block reads two ints and splits them into four chars. The halves are
                // rebuilt from these chars: firstWord 0x00010002 gives high 1, low 2 and left
                // 0x00010002.
                val firstWord = encoded[position]
                val high = (firstWord shr 16).toChar()
                block[0] = high
                val low = firstWord.toChar()
                block[1] = low
                val nextHigh = (encoded[position + 1] shr 16).toChar()
                block[2] = nextHigh
                val nextLow = encoded[position + 1].toChar()
                block[3] = nextLow
                cipher.left = (high.code shl 16) + low.code
                cipher.right = (nextHigh.code shl 16) + nextLow.code
                // Reversing the subkeys here runs the rounds with the key order flipped, which
                // turns the Feistel structure into decryption. The second reversal after the block
                // restores the order for the next block.
                BlockCipher.reverseSubkeys(subkeys)
                // In each round the left half is XORed with subkey round, passed through
                // substitute and the reflected round helper, and the result becomes the new right
                // half.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor subkeys[round]
                    val mixed = BlockCipher.substitute(cipher.left)
                    val result = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[roundMethodId]
                        if (method == null) {
                            val classId = Color.argb(0, 0, 0, 0) + 181
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            method = (ReflectionCache.resolveClass(
                                classId,
                                ((if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 18064).toChar(),
                                TextUtils.indexOf("", "") + 53
                            ) as Class<*>).getMethod("", Any::class.java, intType, Any::class.java, Any::class.java)
                            cache[roundMethodId] = method
                        }
                        (method as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    cipher.left = cipher.right
                    cipher.right = result
                }
                // After the rounds, the last swap is undone and subkeys 16 and 17 are XORed in.
                // subkeys must therefore hold at least 18 words.
                val lastLeft = cipher.left
                cipher.left = cipher.right
                val swappedLeft = cipher.left
                cipher.right = lastLeft
                val finalRight = lastLeft xor subkeys[16]
                cipher.right = finalRight
                val finalLeft = swappedLeft xor subkeys[17]
                cipher.left = finalLeft
                block[0] = (finalLeft ushr 16).toChar()
                block[1] = finalLeft.toChar()
                block[2] = (finalRight ushr 16).toChar()
                block[3] = finalRight.toChar()
                BlockCipher.reverseSubkeys(subkeys)
                // The block at int position p fills chars p*2 to p*2+3. With p equal to 2, chars 4
                // to 7 are written.
                val current = cipher.index
                output[current * 2] = block[0]
                output[current * 2 + 1] = block[1]
                output[current * 2 + 2] = block[2]
                output[current * 2 + 3] = block[3]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[nextBlockMethodId]
                    if (method == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val nameClass = ReflectionCache.resolveClass(
                            (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 1760,
                            TextUtils.indexOf("", "", 0, 0).toChar(),
                            19 - Gravity.getAbsoluteGravity(0, 0)
                        ) as Class<*>
                        // This reads byte 2, so encodedNames must hold at least three bytes. The
                        // start argument and the seed for decodeName are both that byte plus one.
                        val nameStart = (encodedNames!![2] + 1).toByte()
                        val nameSeed = nameStart
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(nameStart.toShort(), nameSeed.toInt(), nameSeed, nameOut)
                        method = nameClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[nextBlockMethodId] = method
                    }
                    (method as Method).invoke(null, cipher, cipher)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Chars past outputLength are dropped. If outputLength exceeds output.size, the String
            // constructor throws IndexOutOfBoundsException.
            out[0] = String(output, 0, outputLength)
        }

        // Builds a method name from the encoded name bytes
        private fun decodeName(
            start: Short,
            count: Int,
            seed: Byte,
            out: Array<Any?>
        ) {
            // Produces count*2+1 bytes. The first byte is 117 - seed*3, and each later byte adds
            // the next byte of encodedNames, starting at index 4 - start*2. With start 0, count 1
            // and seed 2 that gives three bytes: 111, then 111 plus data[4], then that sum plus
            // data[5].
            val data = encodedNames
            val size = count * 2 + 1
            var position = 3 - start * 2
            var value = 117 - seed * 3
            val bytes = ByteArray(size)
            var index: Int
            if (data == null) {
                value = position + value
                index = 0
            } else {
                index = 0
            }
            while (true) {
                val next = index + 1
                bytes[index] = value.toByte()
                if (next == size) {
                    // ISO-8859-1 maps each byte to exactly one char, so the name has size chars.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                position++
                value += data!![position]
                index = next
            }
        }
    }
}
