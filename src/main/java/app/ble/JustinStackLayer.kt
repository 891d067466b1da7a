package app.ble

import app.ble.logging.Logger
import app.ble.logging.LoggerFactory

/**
 * Layer for the JustIN Stack protocol.
 */
open class JustinStackLayer(coordinator: StackCoordinator, output: StackOutput) {
    private val logger: Logger = LoggerFactory.getLogger(JustinStackLayer::class.java)

    private val coordinatorLink: JustinProtocolLayer
    private val codec: SecureProtocolManager

    init {
        logger.debug("Initializing JustinStack0100 layer")

        // The protocol link is built first because the codec wraps it.
        coordinatorLink = JustinProtocolLayer(coordinator, output)
        codec = SecureProtocolManager(coordinatorLink)


        logger.debug("JustinStack0100 layer initialized")
    }

    /**
     * Encode - decode the data.
     *
     * @param input The data to be encoded / decoded.
     * @return The encoded / decoded data
     */
    open fun process(input: ByteArray): ByteArray {
        // The same call serves both directions; the codec decides from the packet whether to
        // encode or decode.
        return codec.processPacket(input)
    }
}
