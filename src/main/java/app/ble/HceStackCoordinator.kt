/*
 * Builds a JustinStackLayer only for stack versions 0100 and 0200, passing itself as both
 * coordinator and output. transceive forwards each incoming packet to that stack, and reset swaps
 * in a fresh stack. parseResponse is the callback that decodes the select response into a
 * KeyResult according to the version. It then attempts key retrieval, which ends in a
 * ProtocolException. onProcessComplete checks whatever key is stored.
 */
package app.ble

import kotlin.collections.toByteArray
import kotlin.collections.drop
import saltoparams.KeyResult
import saltokeys.Key2
import app.ble.logging.LoggerFactory
import kotlin.Pair
import app.tracking.Tracker
import app.ble.PayloadVersion as NfcVersion
import salto.KeyProvider as KeyRetriever
import java.net.ProtocolException

open class HceStackCoordinator(
    private val stackVersion: StackVersion,
    keyRetriever: KeyRetriever?
) : StackOutput, StackCoordinator {
    /**
     * Null when the version is unknown or unlisted; transceive then throws.
     */
    private var stack: JustinStackLayer? = null
    private var keyInfo: KeyResult? = null
    private var key: Key2? = null
    private var keyId: String? = null
    /**
     * Milliseconds, 400 by default, replaced through setResponseTimeout.
     */
    private var responseTimeout: Int = 400

    private val log = LoggerFactory.getLogger(HceStackCoordinator::class.java)

    init {
        log.debug("Initializing HceStackCoordinator layer")

        //
        // Initialize the [JustinStackLayer] layer.
        //
        when (stackVersion) {
            StackVersion.STACK_UNKNOWN -> log.error("HceStackCoordinator error: Unknown stack version")
            // Both versions share one stack class; the version only changes how parseResponse
            // reads the select response.
            StackVersion.STACK_0100, StackVersion.STACK_0200 -> {
                stack = JustinStackLayer(this, this)
                log.debug("HceStackCoordinator booting JustIN Mobile Protocol v1")
            }
            else -> {}
        }

        log.debug("HceStackCoordinator layer initialized")
    }

    /**
     * Throws UnsupportedOperationException whatever the coordinator's state.
     */
    override fun getKey(): Key2 {
        throw UnsupportedOperationException("This version only supports rw keys")
    }

    /**
     * Has three outcomes: no key logs and returns, and a key without the expected tag logs an
     * error and returns. A tagged key resets the Tracker and then reaches the final error log.
     */
    private fun checkKeyResult() {

        val kGot: BleTagSet? = key

        if (kGot == null) {
            log.debug("HceStackCoordinator error: Process completed prior to obtaining a key")
            return
        } else if (kGot!!.hasTag(KeyId(ServiceUuids.getFirstUuid()))) {
            Tracker.reset()
        } else {
            log.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!")
            return
        }
        log.error("HceStackCoordinator error: No user callback defined!")
    }

    open fun onProcessComplete() {
        checkKeyResult()
    }

    open fun setResponseTimeout(timeoutMs: Int) {
        responseTimeout = timeoutMs
    }

    /**
     * Throws ProtocolException whenever no stack exists, because the version was unknown.
     */
    open fun transceive(input: ByteArray): ByteArray {
        //
        // Delegate data processing to the stack
        //
        if (stack != null) {
            // The stack's output is returned unchanged; the throw below is reached only when stack
            // is null.
            stack!!.process(input).let {
                return it
            }
        }

        //
        // No data from the stack...
        //
        throw ProtocolException("HceStackCoordinator error: NO stack initialized")
    }

    /**
     * Drops the stack's session state: a new stack takes the next transceive.
     */
    open fun reset() {
        //
        // Replace the stack
        //
        if (stack != null) stack = JustinStackLayer(this, this)
    }

    override fun parseResponse(data: ByteArray): Pair<Key2, Boolean> {

        try {
            // An unknown version leaves keyInfo null here rather than throwing.
            keyInfo = when(stackVersion) {
                StackVersion.STACK_0100 -> {
                    // Skips the first byte. For example, a 10-byte response gives InstallationInfo
                    // a 9-byte payload.
                    val responseData = data.drop(1).toByteArray()
                    KeyResult(InstallationInfo(responseData, NfcVersion.VERSION_NFC_1).installationId)
                }

                StackVersion.STACK_0200 -> {
                    val responseData = data.drop(1).toByteArray()
                    val selectResponse = InstallationInfo(responseData, NfcVersion.VERSION_NFC_2)
                    // Version 0200 also carries a unit id into the KeyResult.
                    KeyResult(selectResponse.installationId, selectResponse.unitId)
                }

                else -> null
            }
        } catch (ex: Throwable) {
            // Any throwable from decoding becomes UnsupportedOperationException, and the original
            // cause is dropped.
            throw UnsupportedOperationException("This version only supports rw keys")
        }

        // Key retrieval always fails in this version
        val retrieved = runCatching<Key2?> {
            // Fails with a null-pointer error when keyInfo is null; otherwise the next line
            // throws. Either way, runCatching holds a failure.
            keyInfo!!
            throw NullPointerException()
        }
        // That failure always turns into a ProtocolException, so the call ends here.
        if (retrieved.exceptionOrNull() != null) {
            throw ProtocolException("Cannot retrieve Key: KeyRetriever returned null")
        }

        key = retrieved.getOrNull()
        keyId = key!!.keyId
        val tracking = Tracker.isEnabled()
        return Pair(key!!, tracking)
    }
}
