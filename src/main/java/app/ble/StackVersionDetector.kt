package app.ble

import app.ble.logging.LoggerFactory

/**
 * Guesses the stack version of the announced packet.
 */
class StackVersionDetector {
    private val logger = LoggerFactory.getLogger(StackVersionDetector::class.java)

    // ISO-7816-4 & JustIN byte definitions
    private val expectedByte0: Byte = 0x00
    /**
     * ISO 7816-4 SELECT command: CLA 0x00, INS 0xA4.
     */
    private val expectedByte1: Byte = 0xA4.toByte()

    /**
     * Extracts a subarray that contains the last two bytes of the given byte array.
     */
    private fun lastTwoBytes(data: ByteArray): ByteArray {
        val bytes = ByteArray(2)

        // Callers must pass at least two bytes; parseSelectAid guarantees six or more through Lc
        // >= 1.
        System.arraycopy(data, data.size - 2, bytes, 0, 2)

        return bytes
    }

    /* Checks the ISO-7816-4 SELECT_AID packet structure and throws an exception if packet is not well formed. */
    private fun parseSelectAid(packet: ByteArray): StackVersion {

        /* estimate the byte array bounds and test if it contains data. */
        if (packet.size < 5) {
            throw RuntimeException("Invalid ISO-7816-4 packet length")
        }

        /* check the two first bytes */
        if (packet[0] != expectedByte0) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
        }
        if (packet[1] != expectedByte1) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
        }

        /* check P1 byte - must be 04 */
        if (packet[2] != 0x04.toByte()) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte")
        }

        /* P2 must be 00 */
        if (packet[3] != 0x00.toByte()) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte")
        }

        /* check the Lc byte */
        val Lc = packet[4].toInt() and 0xFF
        if (Lc < 1) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte")
        }

        /* Now, check the full packet length */
        if (packet.size != 5 + Lc) {
            throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length")
        }

        // The version is announced in the last two bytes of the AID data and compared with each
        // StackVersion hex code.
        val guessedBytes = lastTwoBytes(packet)
        if (guessedBytes.contentEquals(HexUtil.parseBytes(StackVersion.STACK_0100.code))) {
            logger.debug("Select stack version is 0100")
            return StackVersion.STACK_0100
        }

        if (guessedBytes.contentEquals(HexUtil.parseBytes(StackVersion.STACK_0200.code))) {
            logger.debug("Select stack version is 0200")
            return StackVersion.STACK_0200
        }

        logger.debug("Unknown stack version announced: ${HexUtil.bytesToHex(guessedBytes)}")
        return StackVersion.STACK_UNKNOWN
    }

    /**
     * Detects the stack version of the announced packet.
     * @param input The packet's payload to be examined
     */
    fun detectVersion(input: ByteArray): StackVersion {
        // Every malformed packet is logged and reported as STACK_UNKNOWN instead of propagating
        // the exception.
        return try {
            parseSelectAid(input)
        } catch (ex: Exception) {
            logger.error("Error determining stack version: ${ex.localizedMessage}")
            return StackVersion.STACK_UNKNOWN
        }
    }
}
