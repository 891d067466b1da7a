/*
 * Bridges ISO 7816-4 command APDUs to an HceStackCoordinator, joining chained requests and
 * splitting long replies into GET RESPONSE chunks. processApdu checks each command with
 * parseCommandType and then acts on the current LayerState. SELECTED and MULTI_RECV gather request
 * bytes into requestBuffer and payload, PROCESS passes payload to the coordinator's transceive,
 * and MULTI_SEND drains responseBuffer. State changes through stateMachine triggers, except in
 * resetState and cleanUp, which set SELECTED directly. expectedLe comes from the final request's
 * Le and sizes every outgoing chunk; a FlowException, EventViolationException or ProtocolException
 * resets the coordinator and this layer and answers 6F 00.
 */
package app.ble

import bootstrap.Bootstrap
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import java.net.ProtocolException
import kotlin.ranges.coerceAtMost
import app.ble.StackVersion as HceConfig

// Implementation of the ISO7816 APDU standard
class Iso7816Layer(config: HceConfig) : StackLayer {

    /**
     * Command shapes accepted by parseCommandType: a chained request fragment with no Le, a
     * standard request with Lc, data and Le, or a GET RESPONSE.
     */
    private enum class PacketType {
        MULTI_REQ, SIMPLE_REQ, GET_RESP
    }

    /**
     * SELECTED waits for a new request, MULTI_RECV collects fragments, PROCESS calls the
     * coordinator, and MULTI_SEND hands out the rest of a long reply.
     */
    private enum class LayerState : SessionStateEnum {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND;

        override fun getLabel(): String { return "" }
    }

    private enum class LayerEvent : Event {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    private class StackStateMachine : SessionState2()

    init {
        Bootstrap.ensureInitialized()
    }

    private val logger: Logger = LoggerFactory.getLogger(Iso7816Layer::class.java)

    /**
     * Upper bound on the chunk size; a larger Le is clamped, so Le 0xFF gives 196-byte chunks.
     */
    private val maxLe = 0xC4
    private val padByte = 0xFF.toByte()
    private val maxValue = 0xFF
    private val multiReqCla = 0x10.toByte()
    private val multiReqIns = 0xC2.toByte()
    private val getRespIns = 0xC0.toByte()
    /**
     * Chunk size for the current exchange; -1 means no request is in progress, and resetState
     * restores that value.
     */
    private var expectedLe = -1
    /**
     * Data gathered from MULTI_REQ fragments; it is only non-null while in MULTI_RECV.
     */
    private var requestBuffer : ByteArray? = null
    /**
     * Reply bytes not yet sent; processApdu reads it in MULTI_SEND and shrinks it by expectedLe on
     * each call.
     */
    private var responseBuffer : ByteArray? = null
    /**
     * The full request passed to transceive in PROCESS; it is set just before the onSimpleReq
     * trigger.
     */
    private var payload: ByteArray? = null
    private var stateMachine: StackStateMachine? = null
    private var processor: HceStackCoordinator
    private var claByte : Byte = 0x00

    /**
     * Classifies a command by CLA and INS and checks its length, so later code can index input[4]
     * and the data bytes without running past the end.
     */
    private fun parseCommandType(input: ByteArray): PacketType {
        if (input.size < 5) {
            throw FlowException("Invalid ISO-7816-4 packet length")
        }
        // Under this CLA, INS 0xC0 is GET RESPONSE, and any other INS counts as a standard
        // request.
        if (input[0] == claByte) { // classic ISO 7816
            if (input[1] == getRespIns) { // GET REST
                if (input[2].toInt() != 0) {
                    throw FlowException("Invalid ISO-7816-4 GET_REST P1 byte")
                }
                if (input[3].toInt() != 0) {
                    throw FlowException("Invalid ISO-7816-4 GET_REST P2 byte")
                }
                if ((input[4].toInt() and 0xFF) < 1) {
                    throw FlowException("Invalid ISO-7816-4 GET_REST Le byte")
                }
                return PacketType.GET_RESP
            }
            // not GETREST so SIMPLE REQUEST
            val lc = input[4].toInt() and 0xFF
            if (lc < 1) {
                throw FlowException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
            }
            // The header, Lc data bytes and one trailing Le byte must fill the array exactly; for
            // example, Lc 2 needs 8 bytes.
            if (input.size != 5 + lc + 1) {
                throw FlowException("Unknown ISO-7816-4 command")
            }
            return PacketType.SIMPLE_REQ
        }
        // A chained fragment carries no Le, so its length is exactly 5 + Lc.
        if (input[0] == multiReqCla) { // ours multi req
            if (input[1] != multiReqIns) {
                throw FlowException("Invalid ISO-7816-4 MULTI_REQ INS byte")
            }
            if (input[2].toInt() != 0) {
                throw FlowException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
            }
            if (input[3].toInt() != 0) {
                throw FlowException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
            }
            val lc = input[4].toInt() and 0xFF
            if (lc < 1) {
                throw FlowException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
            }
            if (input.size != 5 + lc) {
                throw FlowException("Invalid ISO-7816-4 MULTI_REQ packet length")
            }
            return PacketType.MULTI_REQ
        }
        throw FlowException("Invalid ISO-7816-4 packet")
    }

    /**
     * Only forwards to the coordinator's onProcessComplete; this layer's state and buffers stay as
     * they are.
     */
    override fun reset() {
        processor.onProcessComplete()
    }

    override fun setTimeout(timeout: Int) {
        processor.setResponseTimeout(timeout)
    }

    /**
     * Returns the reply followed by 90 00; an empty reply gives just 90 00.
     */
    private fun appendSuccessStatus(rsp: ByteArray): ByteArray {
        val status = byteArrayOf(0x90.toByte(), 0x00.toByte())
        val withStatus = ByteArray(rsp.size+2)
        System.arraycopy(rsp, 0, withStatus, 0, rsp.size)
        System.arraycopy(status, 0, withStatus, rsp.size, 2)
        return withStatus
    }

    /**
     * The first init block and the property initializers have already run by this point.
     * buildTransitions must come before resetState, because resetState dereferences stateMachine.
     */
    init {
        logger.debug("Initializing ISO-7816-4 layer")
        buildTransitions()
        processor = HceStackCoordinator(config, null)
        resetState()
        logger.debug("ISO-7816-4 layer initialized")
    }

    // Returns to SELECTED and drops any buffered request, response and Le
    private fun resetState() {
        stateMachine!!.state = (
            LayerState.SELECTED
        )
        requestBuffer = null
        responseBuffer = null
        expectedLe = -1
    }

    /**
     * Copies the Lc bytes that follow the 5-byte header. For example, 00 A4 04 00 02 AA BB 10
     * gives AA BB.
     */
    private fun extractData(input: ByteArray): ByteArray {
        if (input.size < 6) {
            throw FlowException("Trying to extract data but it's not long enough to have data!")
        }
        val lc = input[4].toInt() and 0xFF
        if (lc < 1) {
            throw FlowException("Trying to extract data but size is invalid!")
        }
        val extractedData = ByteArray(lc)
        System.arraycopy(input, 5, extractedData, 0, lc)
        return extractedData
    }

    /**
     * Returns the response APDU for one command. A request that completes in SELECTED or
     * MULTI_RECV triggers onSimpleReq and loops back, so PROCESS runs and its reply goes out in
     * the same call.
     */
    override fun processApdu(input: ByteArray): ByteArray {
        var response = unknownErrorResponse()
        try {
            out@while (true) {
                val state = stateMachine!!.state as LayerState
                // The command is parsed again on each pass. In PROCESS and MULTI_SEND it only has
                // to be well formed, because its type is not examined there.
                val packetType = parseCommandType(input)
                when (state) {
                    LayerState.SELECTED -> {
                        logger.debug("ISO-7816-4 layer (SELECTED), treating data: ${input.toHexString()}")
                        when (packetType) {
                            PacketType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ")
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw FlowException("Invalid Lc size!")
                                }
                                requestBuffer = ByteArray(lc)
                                System.arraycopy(input, 5, requestBuffer!!, 0, lc)
                                response = successResponse()
                                stateMachine!!.trigger(
                                    LayerEvent.onMultiReq
                                )
                            }
                            PacketType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")
                                // The last byte is Le. It is clamped to maxLe, so Le 0x20 gives
                                // 32-byte chunks.
                                val le = input[input.size-1].toInt() and 0xFF
                                if (le < 1) {
                                    throw FlowException("Invalid Le size!")
                                }
                                expectedLe = le.coerceAtMost(maxLe)
                                payload = extractData(input)
                                stateMachine!!.trigger(LayerEvent.onSimpleReq)
                                // Goes round again so the now-PROCESS state answers this same
                                // command instead of returning a bare status.
                                continue@out
                            }
                            PacketType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got GET_RESP")
                                throw FlowException("Invalid command!")
                            }
                        }
                    }
                    LayerState.MULTI_RECV -> {
                        logger.debug("ISO-7816-4 layer (MULTI_RECV), treating data: ${input.toHexString()}")
                        when (packetType) {
                            PacketType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw FlowException("Invalid Lc size!")
                                }
                                // Adds this fragment's data to what is already buffered, e.g. 10
                                // bytes held plus Lc 4 gives 14.
                                val buff = ByteArray(requestBuffer!!.size + lc)
                                System.arraycopy(requestBuffer, 0, buff, 0, requestBuffer!!.size)
                                System.arraycopy(input, 5, buff, requestBuffer!!.size, lc)
                                requestBuffer = buff
                                response = successResponse()
                            }
                            PacketType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")
                                val lc = input[4].toInt() and 0xFF
                                if (lc < 1) {
                                    throw FlowException("Invalid Lc size!")
                                }
                                // The closing fragment is a standard request: its data is added to
                                // the buffer, and its Le sets the chunk size for the reply.
                                val le = input[input.size-1].toInt() and 0xFF
                                if (le < 1) {
                                    throw FlowException("Invalid Le size!")
                                }
                                expectedLe = le.coerceAtMost(maxLe)
                                val buff = ByteArray(requestBuffer!!.size + lc)
                                System.arraycopy(requestBuffer, 0, buff, 0, requestBuffer!!.size)
                                System.arraycopy(input, 5, buff, requestBuffer!!.size, lc)
                                payload = buff
                                // The buffer is cleared here because payload now holds all the
                                // request bytes.
                                requestBuffer = null
                                stateMachine!!.trigger(LayerEvent.onSimpleReq)
                                continue@out
                            }
                            PacketType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")
                                throw FlowException("Invalid command!")
                            }
                        }
                    }
                    LayerState.PROCESS -> {
                        logger.debug("ISO-7816-4 layer (PROCESS), treating data: ${input.toHexString()}")
                        // Sends the whole request to the coordinator and gets its full reply.
                        var rsp = processor.transceive(payload!!)
                        // A reply longer than expectedLe is split. For example, 500 bytes with
                        // expectedLe 196 sends 196 bytes with 61 FF, because 304 is above 255, and
                        // keeps 304 bytes in responseBuffer.
                        if (rsp.size > expectedLe) {
                            val data = ByteArray(expectedLe)
                            System.arraycopy(rsp, 0, data, 0, expectedLe)
                            responseBuffer = ByteArray(rsp.size-expectedLe)
                            System.arraycopy(rsp, expectedLe, responseBuffer!!, 0, rsp.size-expectedLe)
                            response = appendGetResponse(data, rsp.size-expectedLe)
                            stateMachine!!.trigger(LayerEvent.onMultiRsp)
                        } else {
                            response = appendSuccessStatus(rsp)
                            stateMachine!!.trigger(LayerEvent.onSimpleRsp)
                        }
                        logger.debug("ISO-7816-4 layer (PROCESS), responding data: ${response.toHexString()}")
                    }
                    LayerState.MULTI_SEND -> {
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), treating data: ${input.toHexString()}")
                        // Each call sends the next expectedLe bytes, using the first request's Le
                        // rather than the GET RESPONSE Le. Continuing the example, 304 bytes left
                        // gives 196 bytes with 61 6C, and 108 bytes stay buffered.
                        if (responseBuffer!!.size > expectedLe) {
                            val data = ByteArray(expectedLe)
                            System.arraycopy(responseBuffer, 0, data, 0, expectedLe)
                            val buf = ByteArray(responseBuffer!!.size-expectedLe)
                            System.arraycopy(responseBuffer, expectedLe, buf, 0, responseBuffer!!.size-expectedLe)
                            response = appendGetResponse(data, responseBuffer!!.size-expectedLe)
                            responseBuffer = buf
                        } else {
                            // The last chunk fits, so it goes out with 90 00 and onSimpleRsp
                            // returns to SELECTED; with 108 bytes left, this sends all 108.
                            response = appendSuccessStatus(responseBuffer!!)
                            stateMachine!!.trigger(LayerEvent.onSimpleRsp)
                        }
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), responding data: ${response.toHexString()}")
                    }
                }
                break
            }
        } catch (ev: EventViolationException) {
            logger.error("ISO-7816-4 layer, event logic violation: ${ev.localizedMessage}")
            // Each of these handlers drops the coordinator's state and this layer's buffers, so
            // the next command starts again from SELECTED.
            processor.reset()
            resetState()
            return unknownErrorResponse()
        } catch (fe: FlowException) {
            logger.error("ISO-7816-4 layer, runtime exception: ${fe.localizedMessage}")
            processor.reset()
            resetState()
            return unknownErrorResponse()
        } catch (pe: ProtocolException) {
            logger.error("ISO-7816-4 layer, protocol exception: ${pe.localizedMessage}")
            processor.reset()
            resetState()
            return unknownErrorResponse()
        }
        return response
    }

    /**
     * Resets the coordinator and puts the state machine back to SELECTED without firing any event.
     */
    override fun cleanUp() {
        logger.info("ISO-7816-4 layer, performing full-stack cleanUp")
        processor.reset()
        stateMachine!!.state = (
            LayerState.SELECTED
        )
    }
    companion object {
        fun unsupportedResponse(): ByteArray {
            return byteArrayOf(0x66.toByte(), 0x00.toByte())
        }
    }
    /**
     * Appends status 61 xx, where xx is the number of bytes still waiting, as a GET RESPONSE hint.
     */
    private fun appendGetResponse(rsp: ByteArray, nextSize: Int) : ByteArray {
        // The count must fit in one byte, so any remainder above 255 is reported as 0xFF.
        val size = if (nextSize > maxValue) {
            padByte
        } else {
            nextSize.toByte()
        }
        val status = byteArrayOf(0x61.toByte(), size)
        val withStatus = ByteArray(rsp.size+2)
        System.arraycopy(rsp, 0, withStatus, 0, rsp.size)
        System.arraycopy(status, 0, withStatus, rsp.size, 2)
        return withStatus
    }

    private fun unknownErrorResponse(): ByteArray {
        return byteArrayOf(0x6F.toByte(), 0x00.toByte())
    }

    private fun successResponse(): ByteArray {
        return byteArrayOf(0x90.toByte(), 0x00.toByte())
    }

    /**
     * Declares the transitions that processApdu's triggers use. For example, onMultiReq leads from
     * SELECTED to MULTI_RECV, onSimpleReq leads to PROCESS, onMultiRsp leads to MULTI_SEND, and
     * onSimpleRsp returns to SELECTED.
     */
    private fun buildTransitions() {
        val start = LayerState.SELECTED
        val builder = StateMachineBuilder.from(start)
            .transit(
                StateMachineBuilder.on(LayerEvent.onMultiReq).to(
                    LayerState.MULTI_RECV
                ).transit(
                    StateMachineBuilder.on(LayerEvent.onSimpleReq).to(
                        LayerState.PROCESS
                    ).transit(),
                    StateMachineBuilder.on(LayerEvent.onDisconnected).to(start)
                        .transit(),
                ),
                StateMachineBuilder.on(LayerEvent.onSimpleReq).to(
                    LayerState.PROCESS
                ).transit(
                    StateMachineBuilder.on(LayerEvent.onSimpleRsp).to(start).transit(),
                    StateMachineBuilder.on(LayerEvent.onMultiRsp).to(
                        LayerState.MULTI_SEND
                    ).transit(
                        StateMachineBuilder.on(LayerEvent.onSimpleRsp).to(start)
                            .transit(),
                        StateMachineBuilder.on(LayerEvent.onDisconnected).to(start)
                            .transit(),
                    ),
                    StateMachineBuilder.on(LayerEvent.onDisconnected).to(start)
                        .transit(),
                ),
            )
            .whenError(
                StateErrorHandler()
            )
        // The builder is started on a new StackStateMachine that is kept in stateMachine, and
        // every later read and trigger goes through that object.
        stateMachine = StackStateMachine()
        builder.start(
            stateMachine!!
        )
    }
}
