package app.ble

import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import java.security.SecureRandom
import java.util.Arrays

class SecureProtocolManager(justinManager: JustinProtocolLayer) {
    /**
     * States of the session state machine
     */
    private enum class SspState2 : SessionStateEnum {
        READY, AUTH_STEP_1, IN_SESSION;

        override fun getLabel(): String {
            return this.toString()
        }
    }

    /**
     * Events that make the session state machine advance
     */
    private enum class SessionEvent : Event {
        OpenSessStep1, OpenSessCompleted, OpenSessError
    }

    private var stateMachine: StateMachine? = null
    private var sessionState: ProtocolSessionState? = null

    private inner class ProtocolSessionState : SessionState2()

    /**
     * ************************************************
     * Class attributes
     * **************************************************
     */
    private var sessionKey: ByteArray? = null
    private var randomA: ByteArray? = null
    private var randomB: ByteArray? = null

    private val logger: Logger = LoggerFactory.getLogger(SecureProtocolManager::class.java)

    private var justinManager: JustinProtocolLayer

    private val iv: ByteArray

    private var secureRandom: SecureRandom

    /**
     * Constructor
     */
    init {
        logger.debug("Initializing Acme Security Protocol layer")
        this.initStateMachine()
        this.justinManager = justinManager

        this.iv = ByteArray(16)
        Arrays.fill(this.iv, 0.toByte())

        this.secureRandom = SecureRandom()
        logger.debug("Acme Security Protocol layer initialized")
    }

    /**
     * **************************************************************************
     * **************************************************************************
     * **************************************************************************
     *
     * INITIALIZATION METHODS
     *
     * **************************************************************************
     * **************************************************************************
     * **************************************************************************
     */
    /**
     * Initializes the authentication state machine.
     */
    private fun initStateMachine() {
        this.stateMachine = StateMachineBuilder.from(SspState2.READY)
            .transit(
                *arrayOf<SspTransition2?>(
                    StateMachineBuilder.on(SessionEvent.OpenSessStep1)
                        .to(SspState2.AUTH_STEP_1)
                        .transit(
                            *arrayOf<SspTransition2?>(
                                StateMachineBuilder.on(SessionEvent.OpenSessError)
                                    .to(SspState2.READY)
                                    .transit(),
                                StateMachineBuilder.on(SessionEvent.OpenSessCompleted)
                                    .to(SspState2.IN_SESSION)
                            )
                        )
                )
            )
            .whenError(StateErrorHandler())
        this.sessionState = ProtocolSessionState()
        this.stateMachine!!.start(this.sessionState)
    }

    /**
     * **************************************************************************
     * **************************************************************************
     * **************************************************************************
     *
     * SSP PROCESSING METHODS
     *
     * **************************************************************************
     * **************************************************************************
     * **************************************************************************
     */
    /**
     * Checks whether the SSP packet is a control packet or not
     *
     *
     * Control packet: Tag LSB is set to one. Tag field for control
     * packets: 0x01
     *
     * @param input   Packet to check
     * @return <tt>true</tt> if the packet is a control packet
     */
    private fun isControlPacket(input: ByteArray): Boolean {
        val controlMaskBit = 0x01.toByte()
        return ((input[0].toInt() and controlMaskBit.toInt()) == 0x01)
    }

    /**
     * Returns a CRC16 for a given byte array
     *
     * @param input input byte array to calculate its CRC16
     * @return CRC16 for input byte array
     */
    private fun handleClose(input: ByteArray): ByteArray {
        var crc16: Int
        crc16 = 25443
        for (b in input) {
            var partial =
                crc16 shr 4 xor (((b.toInt()) xor crc16) and 15) * 4225

            val i2 = partial
            partial = b.toInt() shr 4

            crc16 = i2 shr 4 xor (((partial) xor i2) and 15) * 4225
        }
        val ci = ByteArray(2)
        ci[0] = (crc16 and 0xFF).toByte()
        ci[1] = ((crc16 and 0xFFFF) shr 8 and 0xFF).toByte()
        return ci
    }

    /**
     * Writes tags to the output packet depending on SSP packet operation code
     * contained in the second byte of the packet
     *
     * @param input   Input packet
     * @param encPack indicates whether the packet is encrypted or not
     * @return packet to be sent back to the lock
     */
    private fun writeTag(input: ByteArray, encPack: Boolean): ByteArray {
        val opCode = input[1].toInt()

        val output: ByteArray
        when (opCode) {
            0 -> throw FlowException("SSP Error - Received SSPError Control packet")
            // 1 means SSPOpenSessionStep1 packet. We must generate its response.
            1 -> {
                val currState = this.sessionState!!.state as SspState2
                if (currState != SspState2.READY) {
                    throw FlowException("SSP Error - Inconsistent machine state")
                }
                // Step1 should never have been encrypted
                if (encPack) {
                    throw FlowException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted")
                }
                // Generate sessionKey
                sessionKey = justinManager.getKn()
                // Generate randomB
                randomB = ByteArray(16)
                this.secureRandom.nextBytes(randomB)
                logger.debug("KN obtained")
                logger.debug("SSP layer, Step 1, RandomB generated")
                // Prepare response packet to be sent after building it
                output = ByteArray(33)
                output[0] = 0x03 // rspHeader

                // Data part of the packet to be sent
                val CrptData = ByteArray(19)
                val SSPNextRec = ByteArray(17)
                // tag
                SSPNextRec[0] = 0x01
                java.lang.System.arraycopy(randomB!!, 0, SSPNextRec, 1, randomB!!.size)
                val crc16: ByteArray = handleClose(SSPNextRec)
                logger.debug("SSP layer, Step 1, crc: " + HexUtil.bytesToHex(crc16))
                java.lang.System.arraycopy(SSPNextRec, 0, CrptData, 0, SSPNextRec.size)
                java.lang.System.arraycopy(crc16, 0, CrptData, SSPNextRec.size, crc16.size)
                // Encrypt packet to be sent
                val CryptOut = encryptBytes(padPacket(CrptData))
                // Update iv for consecutive crypt/decrypt operations

                java.lang.System.arraycopy(CryptOut, CryptOut.size - 16, iv, 0, 16)
                logger.debug("SSP layer, Step 1, IV is now: " + iv.toHexString())

                // Last packet we have to add to the response is the data part, i.e. CrptData
                java.lang.System.arraycopy(CryptOut, 0, output, 1, CryptOut.size)
                // Time to advance states. event causes state to produce action.
                try {
                    this.stateMachine!!.trigger(SessionEvent.OpenSessStep1, this.sessionState)
                } catch (e: Exception) {
                    throw FlowException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }
            }

            // 2 means SSPOpenSessionStep2 packet
            2 -> {
                // Check current State machine state
                val currState = this.sessionState!!.state as SspState2
                if (currState != SspState2.AUTH_STEP_1) {
                    throw FlowException("SSP Error - Inconsistent machine state")
                }
                // This second packet should always be encrypted
                if (!encPack) {
                    throw FlowException("SSP Error - SSPOpenSessionStep2 should've been encrypted")
                }
                // We must keep randomA in our current object
                randomA = ByteArray(16)
                java.lang.System.arraycopy(input, 2, randomA, 0, 16)
                logger.debug("SSP layer, Step 2, RandomA received")

                // Check randomB'
                val randomBprime = ByteArray(16)
                java.lang.System.arraycopy(input, 18, randomBprime, 0, 16)
                logger.debug("SSP layer, Step 2, RandomB' received")
                val randomBrotated = HexUtil.rotate(randomB!!, Direction.RIGHT)
                run {
                    var i = 0
                    while (i < 16) {
                        if (randomBrotated!!.get(i) != randomBprime.get(i)) {
                            abortAuthStep()
                            throw FlowException("SSP Error - RandomB' mismatch")
                        }
                        ++i
                    }
                }
                // Build randomA'
                val randomArotated = HexUtil.rotate(randomA!!, Direction.RIGHT)
                logger.debug("SSP layer, Step 2, built RandomA'")

                // Create plain text packet to be crypted before sending
                val OutputRec = ByteArray(17)
                // tag
                OutputRec[0] = 0x02
                // data
                java.lang.System.arraycopy(randomArotated!!, 0, OutputRec, 1, randomArotated.size)

                // Compute CRC
                val crc16: ByteArray = handleClose(OutputRec)
                logger.debug("SSP layer, Step 2, crc: " + crc16.toHexString())

                // Data part of the packet to be sent
                val CrptData = ByteArray(19)
                java.lang.System.arraycopy(OutputRec, 0, CrptData, 0, OutputRec.size)
                java.lang.System.arraycopy(crc16, 0, CrptData, OutputRec.size, crc16.size)

                // Encrypt packet to be sent
                val CryptOut = encryptBytes(padPacket(CrptData))
                // Update iv for consecutive crypt/decrypt operations
                java.lang.System.arraycopy(CryptOut, CryptOut.size - 16, iv, 0, 16)
                logger.debug("SSP layer, Step 2, IV is now: " + iv.toHexString())

                // Prepare response packet to be sent after building it
                output = ByteArray(33)
                output[0] = 0x03 // rspHeader
                // Last packet we have to add to the response is the data part, i.e. CrptData
                java.lang.System.arraycopy(CryptOut, 0, output, 1, CryptOut.size)

                // Time to advance states. event causes state to produce action.
                try {
                    this.stateMachine!!.trigger(SessionEvent.OpenSessCompleted, this.sessionState)
                } catch (e: Exception) {
                    throw FlowException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }
                // Update session key to the new randomA and randomB
                sessionKey = ByteArray(16)
                java.lang.System.arraycopy(randomA!!, 0, sessionKey, 0, 4)
                java.lang.System.arraycopy(randomB!!, 0, sessionKey, 4, 4)
                java.lang.System.arraycopy(randomA!!, 12, sessionKey, 8, 4)
                java.lang.System.arraycopy(randomB!!, 12, sessionKey, 12, 4)

                logger.debug("SSP layer, Step 2, SessionKey derived")
            }

            // 3 means SSPSetKeyValue packet
            3 -> {
                // Check current State machine state
                val currState = this.sessionState!!.state as SspState2
                if (currState != SspState2.IN_SESSION) {
                    throw FlowException("SSP Error - Inconsistent machine state")
                }
                // This packet should always be encrypted
                if (!encPack) {
                    throw FlowException("SSP Error - SSPSetKeyValue should've been encrypted")
                }
                // We must update the sessionKey with the new provided key
                // Bytes [3-18]'
                java.lang.System.arraycopy(input, 3, sessionKey, 0, 16)
                sessionKey!!
                logger.debug("SSP layer, SetKeyValue, key updated")

                // Unencrypted only contains PacketID = 03
                val SSPNextRec = byteArrayOf(0x03)

                // Calculate CRC
                val crc16: ByteArray = handleClose(SSPNextRec)
                // Build full payload to be crypted, i.e
                // Tag|SSAESEncryptPadded{[Data[]]+crc}
                val CrptData = ByteArray(3)
                java.lang.System.arraycopy(SSPNextRec, 0, CrptData, 0, SSPNextRec.size)
                java.lang.System.arraycopy(
                    crc16,
                    0,
                    CrptData,
                    SSPNextRec.size,
                    crc16.size
                )

                // Encrypt crptData
                val CryptOut = encryptBytes(
                    padPacket(
                        CrptData
                    )
                )
                // Update iv for consecutive crypt/decrypt operations
                java.lang.System.arraycopy(CryptOut, CryptOut.size - 16, iv, 0, 16)
                logger.debug("SSP layer, SetKeyValue, IV is now: " + iv.toHexString())

                // Prepare response packet to be sent after building it
                output = ByteArray(33)
                output[0] = 0x03 // rspHeader

                // Last packet we have to add to the response is the data part, i.e. CrptData
                java.lang.System.arraycopy(CryptOut, 0, output, 1, CryptOut.size)
            }

            4 -> {
                // This packet should never be encrypted
                if (encPack) {
                    throw FlowException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                }

                output = byteArrayOf(0x01, 0x04, 0x01, 0x02)
            }

            else -> throw FlowException("SSP Error - Unknown Control OpCode 0x" + input[1].toHexString())
        }
        return output
    }

    /**
     * Checks the packet provided in raw input to see if it has the corresponding
     * byte in its protocol header
     *
     * @param input packet to check
     * @return wheter the packet is unencrypted
     */
    private fun isUnencrypted(input: ByteArray): Boolean {
        val encryptionMaskBit = 2.toByte()
        return ((input[0].toInt() and encryptionMaskBit.toInt()) != 2)
    }

    /**
     * Decrypts the packet provided as input
     *
     * @param input packet to decrypt
     * @return decrypted packet
     */
    private fun decryptBytes(input: ByteArray): ByteArray {
        try {
            return AesCrypto.decrypt(
                input,
                sessionKey,
                this.iv,
                AesCrypto.CipherMode.CBC,
                AesCrypto.Padding.NoPadding
            )
        } catch (e: Exception) {
            throw FlowException("SSP Error - decrypt error")
        }
    }

    /**
     * Handles protocol data packets. The packet can arrive encrypted or
     * unencrypted. If there's an encrypted packet we will be sure there's a
     * session in progress
     *
     *
     * Once the packet is decrypted, in case it had been received that way,
     * the justin manager's processCommand() method is called to get the response.
     * Then the encryption and CRC are added if necessary
     *
     * @param input   packet to process
     * @param encPack flag to indicate packet's cryptography
     * @return proccessed packet
     */
    private fun handleDataPacket(input: ByteArray, encPack: Boolean): ByteArray {
        // Check packet's cryptography state before processing
        if ((encPack && (this.sessionState!!.state != SspState2.IN_SESSION))) {
            throw FlowException("SSP Error - Encrypted data received without a session in progress")
        }

        val opCode: Byte
        val dec: ByteArray
        val output: ByteArray

        if (encPack) {
            opCode = input[0]
            // Remove opcode from encrypted data
            val encData = ByteArray(input.size - 1)
            java.lang.System.arraycopy(input, 1, encData, 0, input.size - 1)
            // Call to the admin layer. this layer shouldn't know anything about
            // this encrypted packet... never mind
            dec = this.justinManager.processCommand(encData, true)

            // Time to pack the response
            val plainInput = ByteArray(dec.size + 2)
            java.lang.System.arraycopy(dec, 0, plainInput, 0, dec.size)
            val crc16: ByteArray = handleClose(dec)
            java.lang.System.arraycopy(crc16, 0, plainInput, dec.size, crc16.size)

            // Encrypt packet to be sent
            val CryptOut = encryptBytes(padPacket(plainInput))
            // Update iv for consecutive crypt/decrypt operations
            java.lang.System.arraycopy(CryptOut, CryptOut.size - 16, iv, 0, 16)
            logger.debug("SSP layer, encrypted data processing, IV is now: " + iv.toHexString())

            // Prepare response packet to be sent after building it
            output = ByteArray(CryptOut.size + 1)
            output[0] = opCode // rspHeader
            // Last packet we have to add to the response is the data part, i.e. CrptData
            java.lang.System.arraycopy(CryptOut, 0, output, 1, CryptOut.size)
        } else {
            opCode = input[0]
            // Remove opcode from encrypted data
            val plainData = ByteArray(input.size - 1)
            java.lang.System.arraycopy(input, 1, plainData, 0, input.size - 1)
            // Call to the admin layer. this layer shouldn't know anything about
            // this unencrypted packet... never mind
            dec = justinManager.processCommand(plainData, false)

            // Fill output
            output = ByteArray(dec.size + 1)
            output[0] = opCode // rspHeader
            java.lang.System.arraycopy(dec, 0, output, 1, dec.size)
        }

        return output
    }

    /**
     * Compares the CRC at the end of the packet with the one calculated
     * over its content (tag and CRC excluded)
     *
     * @param input decrypted and unpadded packet
     * @return <tt>true</tt> if both CRCs match
     */
    private fun verifyCrc(input: ByteArray): Boolean {
        val receivedCrc = ByteArray(2)
        java.lang.System.arraycopy(input, input.size - 2, receivedCrc, 0, 2)

        // Narrow input array to provide its CRC calculation
        val preCrc = ByteArray(input.size - 3)
        java.lang.System.arraycopy(input, 1, preCrc, 0, input.size - 3)
        val calculatedCrc: ByteArray = handleClose(preCrc)

        // Provided CRC vs calculated CRC
        run {
            var i = 0
            while (i < 2) {
                if (receivedCrc.get(i) != calculatedCrc.get(i)) {
                    logger.error(
                        "SSP layer, incorrect CRC: ReceivedCrc " + receivedCrc.toHexString() + ", "
                                + "- calculatedCRC: " + (
                            calculatedCrc
                        ).toHexString() + " - receivedContent: " + preCrc.toHexString()
                    )
                    return false
                }
                ++i
            }
        }
        return true
    }

    /**
     * Copies the packet without its tag to a new one and decrypts it
     *
     * @param input input byte array to copy from
     * @return decrypted byte array
     */
    private fun updateLegacyAudit(input: ByteArray): ByteArray {
        val noTagCrypt = ByteArray(input.size - 1)
        java.lang.System.arraycopy(input, 1, noTagCrypt, 0, input.size - 1)

        val cleanPack: ByteArray
        try {
            val decryptData = this.decryptBytes(noTagCrypt)
            cleanPack = ByteArray(input.size)
            cleanPack[0] = input[0]
            java.lang.System.arraycopy(decryptData, 0, cleanPack, 1, decryptData.size)
        } catch (e: Exception) {
            throw FlowException("SSP Error - Cannot decrypt package")
        }

        java.lang.System.arraycopy(input, input.size - 16, this.iv, 0, 16)
        return cleanPack
    }

    /**
     * Encrypts the input byte array using the session key and initializing
     * vector
     *
     * @param input
     * input data to encrypt
     * @return encrypted data
     */
    private fun encryptBytes(input: ByteArray?): ByteArray {
        try {
            return AesCrypto.encrypt(
                input!!,
                sessionKey,
                this.iv,
                AesCrypto.CipherMode.CBC,
                AesCrypto.Padding.NoPadding
            )
        } catch (e: Exception) {
            throw FlowException("SSP Error - encrypt error")
        }
    }

    /**
     * Pads the input packet copying it into a new one who has at least
     * one extra byte: the 0x80 padding. The rest of the padding will depend on
     * the input packet length
     *
     * @param input
     * packet to pad
     * @return padded packet
     */
    private fun padPacket(input: ByteArray?): ByteArray {
        val result: ByteArray
        if (input!!.size % 16 != 0) {
            result = ByteArray(input.size + (16 - input.size % 16))
            Arrays.fill(result, 0.toByte())
            java.lang.System.arraycopy(input, 0, result, 0, input.size)
            result[input.size] = 0x80.toByte()
        } else {
            val pad = ByteArray(16)
            Arrays.fill(pad, 0.toByte())
            pad[0] = 0x80.toByte()
            result = input.concatWith(pad)
        }
        return result
    }

    /**
     * Removes the crc from the input byte array
     *
     * @param input
     * data with the crc
     * @return data without the crc
     */
    private fun removeCrc(input: ByteArray): ByteArray {
        val result = ByteArray(input.size - 2)
        java.lang.System.arraycopy(input, 0, result, 0, input.size - 2)
        return result
    }

    /**
     * Removes the trailing zeros byte sequence and the 0x80 padding byte from
     * the end of the input byte array
     *
     * @param input
     * data to analyze
     * @return unpadded data
     */
    private fun processOpen(input: ByteArray): ByteArray {
        var i = input.size - 1
        while (i >= 0 && input[i].toInt() == 0x0) {
            i--
        }
        if (input[i] == 0x80.toByte()) {
            i--
        }
        val output: ByteArray = Arrays.copyOf(input, i + 1)
        return output
    }

    /**
     * Exposed method to process incoming packets
     *
     * @param input
     * incoming packet
     * @return response packet
     */
    fun processPacket(input: ByteArray): ByteArray {
        logger.debug("SSP layer, treating packet: " + HexUtil.bytesToHex(input))
        if (input.size < 2) {
            throw FlowException("SSP Error - Invalid SSP packet size")
        }

        var inData = input
        val output: ByteArray
        val unencrypted = this.isUnencrypted(input)
        val encPack = !unencrypted
        val clean: ByteArray
        // Clean packet and verify CRC
        if (!unencrypted) {
            clean = this.updateLegacyAudit(input)
            inData = this.processOpen(clean)
            if (!verifyCrc(inData)) {
                abortAuthStep()
                throw FlowException("SSP Error - Invalid CRC")
            }
            inData = this.removeCrc(inData)
        }

        // Process packet
        if (this.isControlPacket(inData)) {
            output = this.writeTag(inData, encPack)
        } else {
            output = this.handleDataPacket(inData, encPack)
        }

        logger.debug("SSP layer, responding packet: " + HexUtil.bytesToHex(output))
        return output
    }

    /**
     * Returns the state machine to READY when an authentication step fails
     */
    private fun abortAuthStep() {
        if (this.sessionState!!.state == SspState2.AUTH_STEP_1) {
            try {
                this.stateMachine!!.trigger(SessionEvent.OpenSessError, this.sessionState)
            } catch (e: Exception) {
                logger.error("SSP layer, cannot return to READY state")
            }
            Arrays.fill(this.iv, 0.toByte())
        }
    }

    companion object
}
