/*
 * Runs one BLE reader session. Incoming fragments are parsed into frames and queued until the
 * queue reports a complete message. The connection then transforms that message, and the
 * fragmenter splits it into an outbox that pollPayload hands out one frame at a time. The
 * connection, device, outbox (frames plus position) and frame queue are shared by all handlers.
 * connect must create the connection before reset, onDataReceived, onTimeout or prepareOutbound
 * run, since they dereference it with !!. The companion object holds the logger and the tables
 * used to decode log texts at runtime.
 */
package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.protocol.session.BaseFlow
import com.assaabloy.mobilekeys.api.ble.protocol.session.Connection
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams as ConnectionParams
import com.assaabloy.mobilekeys.api.ble.protocol.session.ReaderFactory
import com.assaabloy.mobilekeys.api.ble.reader.connection.SessionTimeoutListener
import com.assaabloy.mobilekeys.api.ble.channel.ChannelController
import com.assaabloy.mobilekeys.api.ble.channel.ChannelState
import com.assaabloy.mobilekeys.api.ble.framing.BleFrame
import com.assaabloy.mobilekeys.api.ble.framing.Envelope
import com.assaabloy.mobilekeys.api.ble.framing.FrameFragmenter
import com.assaabloy.mobilekeys.api.ble.framing.FrameQueue
import com.assaabloy.mobilekeys.api.ble.framing.Outbox
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.cipher.state.CharDecodeState
import com.cipher.state.CipherState

import java.lang.reflect.Method

/**
 * Base BLE session: splits outgoing payloads into frames and collects incoming frames
 * until a complete message is available.
 */
abstract class AbstractBleSession internal constructor(
    private val transport: SessionTimeoutListener,
    private val codec: FrameFragmenter,
    private val controller: ReaderFactory,
    private val messageBuffer: TaskScheduler,
    private val sessionConfig: ConnectionParams,
    private val frameQueue: FrameQueue,
    private val outbox: Outbox,
    private val events: ChannelController
) : BaseFlow, ChannelController.TimeoutListener<Any?> {

    /**
     * Stays null until connect creates it, so every later !! on it throws if connect never ran.
     */
    private var connection: Connection? = null
    /**
     * Set only when connect builds a new link, and cleared by reset and by an end-of-transmission
     * frame. connect compares its address to decide whether a live link may be reused.
     */
    private var device: Device? = null
    /**
     * Copied from the configuration on each new connect, and read later by onMtuChanged.
     */
    private var mtuNegotiated = false

    /**
     * Returns true in two cases: no ready link exists and a new one is set up, or the live link
     * belongs to a device with the same address and an unsent reply is waiting. Otherwise it logs
     * a warning and returns false.
     */
    override fun connect(device: Device): Boolean {
        val message = arrayOfNulls<Any>(1)
        // The log text is decoded into message[0] at runtime; every log call in this class is
        // prepared the same way.
        decryptBlockString("", 39, message)
        logger.trace((message[0] as String).intern(), device.address())

        // False both before the first connect and after the connection stops reporting connected.
        if (!isLinkReady()) {
            this.device = device

            mtuNegotiated = sessionConfig.shouldNegotiateMtu()

            // Registers this session as the timeout listener. The four timeouts are passed in
            // order: connection, disconnection, APDU, APDU fragment. Expiries come back through
            // onTimeout.
            events.initChannels(
                messageBuffer, this,
                sessionConfig.getConnectionTimeout().toLong(),
                sessionConfig.getDisconnectionTimeout().toLong(),
                sessionConfig.getApduTimeout().toLong(),
                sessionConfig.getApduFragmentTimeout().toLong()
            )

            // A fresh connection replaces any previous one; the old one is not closed here.
            connection = controller.createConnection()
            events.stopSecondary()
            return true
        }

        // A live link is reused only for the same device while its queued frames are still unsent.
        val current = this.device
        if (current != null && current.address().equals(device.address())) {
            // Position 0 with a non-empty list means a reply was prepared but nothing has been
            // polled yet. Example: three frames at position 0 passes. After one poll, position is
            // 1, so the check fails and connect returns false.
            if (outbox.position == 0 && !outbox.frames.isEmpty()) {
                val reconnectMessage = arrayOfNulls<Any>(1)
                decryptBlockString("", 38, reconnectMessage)
                logger.debug((reconnectMessage[0] as String).intern(), this.device)
                return true
            }
        }
        // Reached when the link is ready but the address differs, no device is stored, or the
        // reply is empty or already partly sent.
        val warning = arrayOfNulls<Any>(1)
        decryptBlockString("", 34, warning)
        logger.warn((warning[0] as String).intern(), this.device)
        return false
    }

    /**
     * Short-circuits so that connection!! is only evaluated when connection is non-null.
     */
    private fun isLinkReady(): Boolean {
        return connection != null && connection!!.isConnected()
    }

    /**
     * Returns the bytes of the next outbox frame and advances the position, or returns null once
     * every frame has been handed out. Example: with three frames, positions 0, 1 and 2 return
     * frames, and the fourth call returns null.
     */
    override fun pollPayload(): ByteArray? {
        val message = arrayOfNulls<Any>(1)
        decryptBlockString("", 22, message)
        logger.trace((message[0] as String).intern())
        if (hasPendingPayloads()) {
            // Only the first frame of a non-empty outbox stops the primary channel.
            val nextPayload = outbox.position == 0 && !outbox.frames.isEmpty()
            // hasPendingPayloads guarantees that position is below size, because position is only
            // ever reset to 0 or incremented here.
            val next = outbox.frames[outbox.position++]
            if (nextPayload) {
                events.stopPrimary()
            }

            val payload = next.toBytes()
            // The transport is told about exactly the bytes returned to the caller.
            transport.onSendingFragment(payload)
            return payload
        } else {
            val warning = arrayOfNulls<Any>(1)
            decryptGridString(78, "", 49, warning)
            logger.warn((warning[0] as String).intern())
            return null
        }
    }

    /**
     * Only the channel controller is touched; the outbox, queue and connection keep their state.
     */
    override fun suspend() {
        events.startAll()
    }

    /**
     * Tears the session down in a fixed order: channels, connection, incoming queue, outbox,
     * device, then the primary channel is started again. Needs a prior connect, because the
     * connection is dereferenced with !!.
     */
    override fun reset() {
        val message = arrayOfNulls<Any>(1)
        decryptGridString(45, "", 14, message)
        logger.trace((message[0] as String).intern())

        events.startAll()
        connection!!.close()
        frameQueue.clear()

        // A new empty list at position 0 makes hasPendingPayloads false and makes connect's reuse
        // check fail.
        outbox.frames = ArrayList()
        outbox.position = 0

        device = null

        events.startPrimary()
    }

    /**
     * The generic channel value is cast to ChannelState?. Any other type throws
     * ClassCastException, and null passes the cast but fails at the !! in handleTimeout.
     */
    override fun onTimeout(channel: Any?, extend: Long) {
        handleTimeout(channel as ChannelState?, extend)
    }

    override fun onDataReceived(data: ByteArray) {
        // A disconnected but not closed connection is reconnected and processing continues. A
        // closed one only logs the data and drops it.
        if (!connection!!.isConnected()) {
            if (connection!!.isClosed()) {
                val closedMessage = arrayOfNulls<Any>(1)
                decryptGridString(113, "", 60, closedMessage)
                logger.trace((closedMessage[0] as String).intern(), HexUtils.toHex(data))
                return
            }
            connection!!.reconnect()
        }

        val message = arrayOfNulls<Any>(1)
        decryptGridString(51, "", 39, message)
        logger.trace((message[0] as String).intern(), HexUtils.toHex(data))
        transport.onFragmentReceived(data)
        events.startPrimary()
        // The parse result is nullable, and the !! on the next line throws if no frame is
        // produced.
        val frame: BleFrame? = codec.parseFrame(data)

        // A last frame ends the session. It is not queued, the subclass hook runs before the
        // device is cleared, and the transport receives the frame's payload last.
        if (frame!!.isLast()) {
            events.stopTertiary()
            Envelope(frame.payload()).eotPayload = sessionConfig.getEotPayload()
            onSessionClosed()
            device = null
            transport.onEotReceived(frame.payload())
            return
        }

        // Every non-final frame is added to the queue.
        frameQueue.enqueue(frame)

        val queueArgs = arrayOfNulls<Any>(1)
        queueArgs[0] = frameQueue
        // The queue is passed inside a one-element array together with fixed arguments and its
        // identity hash, and the result is cast to Boolean. When the message is complete, the
        // reply is built; otherwise the tertiary channel is started again.
        if (FrameQueue.isComplete(queueArgs, 1949894079, -1949894079, System.identityHashCode(frameQueue)) as Boolean) {
            events.stopTertiary()
            prepareOutbound()
        } else {
            events.startTertiary()
        }
    }

    /**
     * Called only from onDataReceived, when the final frame arrives and before device is cleared.
     */
    protected abstract fun onSessionClosed()

    /**
     * Gives internal callers the same controller that this session starts and stops.
     */
    internal fun channelController(): ChannelController {
        return events
    }

    /**
     * Position only moves from 0 up to size, so inequality means frames remain. An empty list at
     * position 0 gives false.
     */
    override fun hasPendingPayloads(): Boolean {
        val message = arrayOfNulls<Any>(1)
        decryptGridString(80, "", 20, message)
        logger.trace((message[0] as String).intern())
        return !(outbox.position == outbox.frames.size)
    }

    private fun fragmenter(): FrameFragmenter {
        return codec
    }

    /**
     * Drains the whole queue into one payload, lets the connection transform it, and splits the
     * result into frames. Position is reset to 0 so that pollPayload starts at the first frame and
     * connect's reuse check sees an unsent reply.
     */
    private fun prepareOutbound() {
        var payload = frameQueue.drain()
        payload = connection!!.transform(payload)
        // This check comes after transform, so a connection closed during the transform leaves the
        // outbox unchanged.
        val parts = if (connection!!.isClosed()) {
            // The connection was closed meanwhile; the reply is dropped.
            return
        } else {
            fragmenter().splitFrames(payload)
        }

        outbox.frames = parts
        outbox.position = 0
    }

    /**
     * Only applies when negotiation was enabled at the last connect; otherwise the frame size
     * stays as it was.
     */
    override fun onMtuChanged(mtu: Int) {
        if (mtuNegotiated) {
            codec.setMaxFrameSize(mtu)
        }
    }

    /* Handles a timeout reported for a channel. */
    private fun handleTimeout(type: ChannelState?, timeout: Long) {
        // Logs the channel name and timeout, then starts all channels, notifies the transport and
        // closes the connection, in that order. A null type throws at the !! in the log call,
        // before anything else runs.
        val message = arrayOfNulls<Any>(1)
        decryptGridString(40, "", 45, message)
        logger.trace(
            (message[0] as String).intern(),
            type!!.channelName,
            timeout
        )
        events.startAll()
        transport.onTimeout(type)
        connection!!.close()
    }

    /**
     * Holds the key characters and tables read by the two string decoders, plus the logger shared
     * by all instances.
     */
    companion object {
        private var nameTable: ByteArray? = null
        private var secondKey = '\u0000'
        private var firstMask = '\u0000'
        private var secondMask = '\u0000'
        private var firstKey = '\u0000'
        private var charTable: CharArray? = null
        private var gridSizeKey = '\u0000'
        private val logger: Log4KeysLogger

        /**
         * Runs once when the class is loaded, so the name table and keys are set before any
         * decoder or logger use.
         */
        init {
            initNameTable()
            initKeys()
            // The logger is obtained reflectively; the lookup is cached under a fixed key.
            logger = try {
                val args = arrayOf<Any?>(AbstractBleSession::class.java)
                val cache = ReflectionCache.methodCache
                var method = cache[-697036319]
                if (method == null) {
                    method = (ReflectionCache.loadClass(752, '\u0000', 43) as Class<*>)
                        .getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // Rethrowing the cause unwraps the reflection wrapper, so the callee's own
                // exception reaches the caller. Every reflective call below uses the same pattern.
                throw e.cause ?: e
            }
        }

        @JvmStatic
        internal fun initNameTable() {
            nameTable = byteArrayOf()
        }

        @JvmStatic
        internal fun initKeys() {
            // Sets the values read by both decoders; decryptBlockString uses the two key and mask
            // pairs, and decryptGridString uses the grid-size key and char table.
            secondKey = '\uf821'
            secondMask = '\ue731'
            firstMask = '\u3823'
            firstKey = '\u6f8d'
            charTable = charArrayOf()
            gridSizeKey = '\u556e'
        }

        /** Decodes an enciphered literal processed in 16-round blocks of two characters. */
        private fun decryptBlockString(encoded: String, length: Int, out: Array<Any?>) {
            val roundMethodKey = -327420348
            val advanceMethodKey = -1488822954
            val source = encoded.toCharArray()
            val state = CharDecodeState()
            val result = CharArray(source.size)
            state.index = 0
            val block = CharArray(2)
            // The loop has no increment of its own; it depends on the reflective advance call at
            // the end of each pass to move state.index forward.
            while (state.index < source.size) {
                val start = state.index
                block[0] = source[start]
                block[1] = source[start + 1]
                // The round sum starts at 58224 and drops by 40503 each round, so after sixteen
                // rounds it reaches 58224 - 16 * 40503 = -589824, still within Int range.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val right = block[1]
                    val left = block[0]
                    // Mixes the left half with the current sum and with its own value shifted left
                    // by 4 plus a masked key character. The helper also receives the right half,
                    // the left half shifted right by 5, and the key.
                    val mixed = (left.code + sum) xor
                        ((left.code shl 4) + (firstMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shifted = left.code ushr 5
                    val cache = ReflectionCache.methodCache
                    val decoded = try {
                        val args = arrayOf<Any?>(right.code, mixed, shifted, firstKey.code)
                        // Both halves use the same cache key, so after the first lookup the second
                        // half always hits the cache.
                        var method = cache[roundMethodKey]
                        if (method == null) {
                            val holder = ReflectionCache.loadClass(2126, '\u0000', 19) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0x36, 0, name)
                            method = holder.getMethod(
                                name[0] as String,
                                Int::class.java, Int::class.java, Int::class.java, Int::class.java
                            )
                            cache[roundMethodKey] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[1] = decoded
                    val other = block[0]
                    val mixedAgain = (decoded.code + sum) xor
                        ((decoded.code shl 4) + (secondMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedAgain = decoded.code ushr 5
                    val decodedAgain = try {
                        val args = arrayOf<Any?>(other.code, mixedAgain, shiftedAgain, secondKey.code)
                        var method = cache[roundMethodKey]
                        if (method == null) {
                            val holder = ReflectionCache.loadClass(2126, '\u0000', 19) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0x36, 0, name)
                            method = holder.getMethod(
                                name[0] as String,
                                Int::class.java, Int::class.java, Int::class.java, Int::class.java
                            )
                            cache[roundMethodKey] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = decodedAgain
                    sum -= 40503
                    round++
                }
                val position = state.index
                // The decoded pair is written back at the same index it was read from.
                result[position] = block[0]
                result[position + 1] = block[1]
                try {
                    val args = arrayOf<Any?>(state, state)
                    val cache = ReflectionCache.methodCache
                    var method = cache[advanceMethodKey]
                    if (method == null) {
                        val holder = ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 0, name)
                        method = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[advanceMethodKey] = method
                    }
                    // Advances the state to the next block.
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Characters past length are dropped from the string.
            out[0] = String(result, 0, length)
        }

        /** Decodes an enciphered literal using a character grid, pair by pair. */
        private fun decryptGridString(offset: Byte, encoded: String, length: Int, out: Array<Any?>) {
            val substituteMethodKey = -1133624659
            val locateMethodKey = -161983611
            val shiftMethodKey = -1075289698
            val source = encoded.toCharArray()
            val state = CipherState()
            var alphabet = charTable
            if (alphabet != null) {
                val size = alphabet.size
                val decodedAlphabet = CharArray(size)
                var i = 0
                while (i < size) {
                    val plain = alphabet[i]
                    val decoded = try {
                        val args = arrayOf<Any?>(plain.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[substituteMethodKey]
                        if (method == null) {
                            val holder = ReflectionCache.loadClass(1653, 62041.toChar(), 18) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0x2c, 0, name)
                            method = holder.getMethod(name[0] as String, Int::class.java)
                            cache[substituteMethodKey] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedAlphabet[i] = decoded
                    i++
                }
                alphabet = decodedAlphabet
            }
            val gridSize = try {
                val args = arrayOf<Any?>(gridSizeKey.code)
                val cache = ReflectionCache.methodCache
                var method = cache[substituteMethodKey]
                if (method == null) {
                    val holder = ReflectionCache.loadClass(1653, 62041.toChar(), 18) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeMethodName(0, 0x2c, 0, name)
                    method = holder.getMethod(name[0] as String, Int::class.java)
                    cache[substituteMethodKey] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val size = gridSize.code
            val result = CharArray(length)
            val pairedLength: Int
            // For an odd length the last character is handled alone. Example: length 49 gives
            // pairedLength 48, and index 48 is only shifted by offset.
            if (length % 2 != 0) {
                pairedLength = length - 1
                result[pairedLength] = (source[pairedLength].code - offset).toChar()
            } else {
                pairedLength = length
            }
            if (pairedLength > 1) {
                state.position = 0
                while (state.position < pairedLength) {
                    val index = state.position
                    val first = source[index]
                    state.firstChar = first
                    val second = source[index + 1]
                    state.secondChar = second
                    // Equal characters skip the grid lookup entirely.
                    if (first == second) {
                        result[index] = (first.code - offset).toChar()
                        result[index + 1] = (second.code - offset).toChar()
                    } else {
                        val cache = ReflectionCache.methodCache
                        val column = try {
                            val args = arrayOf<Any?>(
                                state, state, size, state, state, size,
                                state, state, size, state, state, size, state
                            )
                            var method = cache[locateMethodKey]
                            if (method == null) {
                                val holder = ReflectionCache.loadClass(1097, '\u0000', 19) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeMethodName(0, 0x2f, 0, name)
                                method = holder.getMethod(
                                    name[0] as String,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java
                                )
                                cache[locateMethodKey] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // The locate call filled in the rows and columns of both characters; the
                        // column it returned is compared with the second character's column.
                        val secondColumn = state.secondColumn
                        if (column == secondColumn) {
                            val shiftedIndex = try {
                                val args = arrayOf<Any?>(
                                    state, state, size, size, state, state,
                                    size, size, state, size, state
                                )
                                var method = cache[shiftMethodKey]
                                if (method == null) {
                                    val holder = ReflectionCache.loadClass(1571, 58191.toChar(), 26) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeMethodName(0, 0x2e, 0, name)
                                    method = holder.getMethod(
                                        name[0] as String,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Int::class.java, Any::class.java
                                    )
                                    cache[shiftMethodKey] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // In the same-column case only the first character goes through the
                            // shift helper; the second stays at its own row and column.
                            val secondIndex = state.secondRow * size + state.secondColumn
                            val position = state.position
                            result[position] = alphabet!![shiftedIndex]
                            result[position + 1] = alphabet[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            if (firstRow == secondRow) {
                                // Same row: both columns move one step back, wrapping around.
                                state.firstColumn = (state.firstColumn + size - 1) % size
                                val firstColumn = state.firstColumn
                                state.secondColumn = (secondColumn + size - 1) % size
                                val shiftedSecondColumn = state.secondColumn
                                val position = state.position
                                result[position] = alphabet!![firstRow * size + firstColumn]
                                result[position + 1] = alphabet[secondRow * size + shiftedSecondColumn]
                            } else {
                                // In different rows and columns, each character takes the other's
                                // column in its own row. Example: first at (1,3) and second at
                                // (2,0) yield the cells (1,0) and (2,3).
                                val secondIndex = secondRow * size + state.firstColumn
                                val position = state.position
                                result[position] = alphabet!![firstRow * size + secondColumn]
                                result[position + 1] = alphabet[secondIndex]
                            }
                        }
                    }
                    // Advances one pair; the loop bound is even, so it never reads past
                    // source[pairedLength - 1].
                    state.position += 2
                }
            }
            var i = 0
            while (i < length) {
                // The XOR also covers the odd tail and the characters from equal pairs.
                result[i] = (result[i].code xor 0x359a).toChar()
                i++
            }
            out[0] = String(result)
        }

        /** Builds a method name from the name table. */
        private fun decodeMethodName(offset: Short, seed: Int, lengthKey: Byte, out: Array<Any?>) {
            var value = seed + 68
            val table = nameTable
            val length = 1 - lengthKey * 2
            var index = 4 - offset * 2
            val bytes = ByteArray(length)
            var position = 0
            // With no table, the start value becomes index + length and the table index moves
            // forward by one.
            if (table == null) {
                value = index + length
                index++
            }
            while (true) {
                bytes[position] = value.toByte()
                if (++position == length) {
                    // Each byte is masked with 0xff, so values above 127 become characters 128 to
                    // 255 instead of negative codes.
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                val next = table!![index]
                index++
                value += next
            }
        }
    }
}
