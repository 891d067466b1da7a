package app.ble

/** A layer of the HCE stack that turns a reader's APDUs into responses. */
interface StackLayer {
    fun reset()
    fun setTimeout(timeout: Int)
    fun processApdu(input: ByteArray): ByteArray
    fun cleanUp()
}

/** What coordinates the HCE stack (HceStackCoordinator); for any other the protocol layer opens its session at once. */
interface StackCoordinator
