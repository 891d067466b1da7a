/*
 * Serves a byte-level command protocol over a key: each input packet starts with a command byte
 * (OPEN 0x00, CLOSE 0x01, READ TAG 0x02, WRITE TAG 0x03), and each reply starts with a result code
 * byte. processCommand parses the command and then dispatches on the current state of a two-state
 * machine, READY or CONNECTED, built in initialize; OPEN moves it to CONNECTED and CLOSE moves it
 * back to READY. OPEN loads the key and the session flag from the output provider, and reads and
 * writes are gated by per-tag flags. Writes to the audit tags rebuild the audit record. Outside
 * the HCE coordinator the machine starts CONNECTED with the provider's key already loaded.
 */
package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import saltokeys.Key2
import app.ble.StackOutput as KeyProvider
import app.ble.StackCoordinator as StateCoordinator

/**
 * Keeps the key, the session flag and the machine state between calls, so one instance serves one
 * command sequence; processCommand is the entry point, and getKn reads the kN tag of the current
 * key.
 */
open class JustinProtocolLayer(
    private val mStateCoordinator: StateCoordinator,
    private val outputInstance: KeyProvider
) {

    companion object Companion

    /**
     * These are the states of the machine built in initialize; processCommand casts the current
     * state to this type, so the machine must use no other states.
     */
    private enum class NfcState : SessionStateEnum {
        READY,
        CONNECTED;

        override fun getLabel(): String {
            return "nfs_state"
        }
    }

    private enum class NfcEvent:Event {
        OnOpen,
        OnClose
    }

    /**
     * parseCommand maps the first packet byte to these values: 0x00 Open, 0x01 Close, 0x02 ReadTag
     * and 0x03 WriteTag.
     */
    private enum class CommandType(){
        Open,
        Close,
        ReadTag,
        WriteTag,
    }

    /**
     * The code byte becomes the first byte of every response; only SUCCESS responses carry further
     * bytes, as encodeResponse shows.
     */
    private enum class ResultCode(val code: Byte) {
        SUCCESS(0x00),
        GENERIC_ERROR(0x01),
        NOT_FOUND(0x02)
    }

    /**
     * One instance is passed to start and to every trigger, and processCommand reads it back to
     * learn the current NfcState.
     */
    private inner class ProtocolState : SessionState2()

    /**
     * It stays null until OPEN succeeds or initialize fetches it from the provider; each tag
     * handler throws FlowException while it is null.
     */
    private var key: Key2? = null
    /**
     * When this is false, WRITE TAG can change only the two audit tags; every other tag is left
     * untouched and NOT_FOUND is returned.
     */
    private var inSession = false
    private var nfcStateMachine:StateMachine? = null
    private var protocolState: ProtocolState? = null
    private var logger: Logger = LoggerFactory.getLogger(JustinProtocolLayer::class.java)

    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        initialize()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    private fun closeResponse(resultCode: ResultCode) = byteArrayOf(resultCode.code)
    /**
     * Looks up the tag of the fifth service UUID; a missing key and a missing tag both end in
     * FlowException.
     */
    private fun readKnTag() : ByteArray {
        val keyId = KeyId(ServiceUuids.getFifthUuid())
        if ((key?.getTag(keyId)) != null){
            return key!!.getTag(keyId)!!.rawData
        } else {
            throw FlowException("Key wasn't initialized")
        }
    }

    private fun writeResponse(resultCode: ResultCode) = byteArrayOf(resultCode.code)
    private fun openResponse(resultCode: ResultCode) = byteArrayOf(resultCode.code)

    /**
     * Only the first byte is checked here; length and layout are checked by the matching validate
     * method once the state allows the command. Empty input or an unknown byte throws
     * FlowException before any state is checked.
     */
    private fun parseCommand(bytes: ByteArray) : CommandType {
        if (bytes.isEmpty()){
            throw FlowException("Invalid JustIN Mobile Protocol Command size")
        }
        return when (bytes[0]) {
            0x00.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ".plus(bytes.toHexString()))
                CommandType.Open
            }
            0x01.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ".plus(bytes.toHexString()))
                CommandType.Close
            }
            0x02.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ".plus(bytes.toHexString()))
                CommandType.ReadTag
            }
            0x03.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ".plus(bytes.toHexString()))
                CommandType.WriteTag
            }
            else -> throw FlowException("Invalid JustIN Mobile Protocol Command Tag")
        }
    }

    /**
     * OPEN needs at least 9 bytes and must start with 0x00; processOpen then hands the whole
     * packet to the provider.
     */
    private fun validateOpen(bytes: ByteArray) : ResultCode {
        if (bytes.size < 9) {
            logger.debug("Invalid OPEN size")
            return ResultCode.GENERIC_ERROR
        }
        if (bytes[0] != 0x00.toByte()) {
            logger.debug("Invalid OPEN Command value")
            return ResultCode.GENERIC_ERROR
        }
        return ResultCode.SUCCESS
    }

    /**
     * The provider returns the key and the session flag as a pair. Any failure, including a key
     * that is not a Key2, clears the key and answers NOT_FOUND; inSession then keeps its previous
     * value.
     */
    private fun processOpen(command: ByteArray): ResultCode {
        try {
            val keyData = outputInstance.parseResponse(command)
            key = keyData.first as Key2
            inSession = keyData.second
            return ResultCode.SUCCESS
        } catch (e2:Exception){
            logger.debug("Failed processing OPEN Command: ".plus(e2.localizedMessage))
            key = null
            return ResultCode.NOT_FOUND
        }
    }

    /**
     * CLOSE is exactly two bytes: 0x01, followed by the operation result byte that handleClose
     * stores.
     */
    private fun validateClose(command: ByteArray):ResultCode {
        if (command.size != 2){
            logger.debug("Invalid CLOSE size")
            return ResultCode.GENERIC_ERROR
        }
        if (command[0] != 0x01.toByte()){
            logger.debug("Invalid CLOSE Command value")
            return ResultCode.GENERIC_ERROR
        }
        return ResultCode.SUCCESS
    }

    /**
     * Stores the second CLOSE byte as the first byte of the audit tag. With no key it throws, and
     * that skips the OnClose transition in processCommand.
     */
    private fun handleClose(command: ByteArray):ResultCode {
        if (key == null){
            throw FlowException("No key is present")
        }
        if (command.size > 1) {
            updateOpResult(command[1])
        }
        return ResultCode.SUCCESS
    }

    /**
     * READ TAG is exactly two bytes: 0x02, followed by a one-byte tag identifier.
     */
    private fun validateReadTag(bytes: ByteArray) : ResultCode {
        if (bytes.size != 2){
            logger.debug("Invalid READ TAG size")
            return ResultCode.GENERIC_ERROR
        }
        if (bytes[0] != 0x02.toByte()){
            logger.debug("Invalid READ TAG Command value")
            return ResultCode.GENERIC_ERROR
        }
        return ResultCode.SUCCESS
    }

    /**
     * The second byte alone forms the KeyId, so only single-byte tag identifiers can be read this
     * way.
     */
    private fun readTag(command: ByteArray, isEmulation:Boolean): Pair<ResultCode, ByteArray> {
        if (key == null) {
            throw FlowException("No key is present or requested tag is not valid")
        }
        return getTagData(KeyId(byteArrayOf(command[1])), isEmulation)
    }

    /**
     * WRITE TAG is 0x03, then a one-byte tag identifier, then the data, which may be empty.
     */
    private fun validateWriteTag(bytes: ByteArray) : ResultCode {
        if (bytes.size < 2){
            logger.debug("Invalid WRITE TAG size")
            return ResultCode.GENERIC_ERROR
        }
        if (bytes[0] != 0x03.toByte()){
            logger.debug("Invalid WRITE TAG Command value")
            return ResultCode.GENERIC_ERROR
        }
        return ResultCode.SUCCESS
    }

    private fun writeTag(command: ByteArray, isEmulation: Boolean) : ResultCode {
        if (key == null) {
            throw FlowException("No key is present or requested tag is not valid")
        }
        val keyId = KeyId(byteArrayOf(command[1]))
        // Everything after the two header bytes becomes the new tag content: 0x03,0x05,0xAA,0xBB
        // writes 0xAA,0xBB to tag 0x05.
        val data = ByteArray(command.size - 2)
        System.arraycopy(command, 2, data, 0, command.size - 2)
        return writeTagData(keyId,data,isEmulation)
    }

    /**
     * Only SUCCESS carries content: a tag holding 0xAA,0xBB gives 0x00,0xAA,0xBB, while NOT_FOUND
     * gives just 0x02 and its placeholder byte is dropped.
     */
    private fun encodeResponse(n: Pair<ResultCode, ByteArray>): ByteArray {
        val responseCode = byteArrayOf(n.first.code)
        if (n.first != ResultCode.SUCCESS) {
            return responseCode
        }
        val responseContent = n.second
        val responseMessage = ByteArray(responseContent.size + 1)
        System.arraycopy(responseCode, 0, responseMessage, 0, 1)
        System.arraycopy(responseContent, 0, responseMessage, 1, responseContent.size)
        return responseMessage
    }

    /**
     * A persistent tag is returned without any flag checks. Any other tag needs READABLE, else
     * NOT_FOUND, and outside emulation it also needs READ_WITHOUT_SECURITY, else GENERIC_ERROR; a
     * tag missing from the key gives NOT_FOUND.
     */
    private fun getTagData(keyId: KeyId, isEmulation: Boolean): Pair<ResultCode, ByteArray> {
        if (key == null) {
            throw FlowException("Key wasn't initialized")
        }
        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val tag = key!!.getTag(keyId)
        if (tag != null) {
            if (tag.persistent) {
                logger.debug(
                    "JustIN Mobile Protocol layer (getTagData - ".plus(
                        tag.identifier.bytes.toHexString()
                    ).plus("): Sending ").plus(tag.toHexString())
                )
                return Pair(ResultCode.SUCCESS, tag.rawData)
            } else {
                if (!tag.accessFlags!!.contains(DataFileRecord.AccessFlag.READABLE)) {
                    logger.debug(
                        "JustIN Mobile Protocol layer (getTagData - ".plus(
                            tag.identifier.bytes.toHexString()
                        ).plus("): Tag not readable")
                    )
                    return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00.toByte()))
                }
                if (!isEmulation && !tag.accessFlags.contains(DataFileRecord.AccessFlag.READ_WITHOUT_SECURITY)) {
                    logger.debug(
                        "JustIN Mobile Protocol layer (getTagData - ".plus(
                            tag.identifier.bytes.toHexString()
                        ).plus("): READ_WITHOUT_SECURITY flag missing while not in a session")
                    )
                    return Pair(ResultCode.GENERIC_ERROR, byteArrayOf(0x00.toByte()))
                }
            }
            logger.debug(
                "JustIN Mobile Protocol layer (getTagData - ".plus(
                    tag.identifier.bytes.toHexString()
                ).plus("): Sending ")
                    .plus(tag.toHexString())
            )
            return Pair(ResultCode.SUCCESS, tag.rawData)
        } else {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return Pair(ResultCode.NOT_FOUND, byteArrayOf(0x00.toByte()))
        }
    }

    /**
     * The checks run in this order, and the first one that fails decides the code: an unknown tag
     * gives NOT_FOUND, a persistent tag GENERIC_ERROR, a tag without WRITABLE NOT_FOUND, and a
     * missing WRITE_WITHOUT_SECURITY outside emulation GENERIC_ERROR.
     */
    private fun writeTagData(keyId: KeyId, data: ByteArray, isEmulation: Boolean) : ResultCode{
        if (key == null) {
            throw FlowException("Key wasn't retrieved on initialization")
        }
        logger.debug("JustIN Mobile Protocol layer (writeTagData)")
        val tag = key!!.getTag(keyId) ?: run {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return ResultCode.NOT_FOUND
        }

        if(tag.persistent){
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ".plus(tag.identifier.bytes.toHexString()).plus("): Forbidden"))
            return ResultCode.GENERIC_ERROR
        }
        if(!tag.accessFlags!!.contains(DataFileRecord.AccessFlag.WRITABLE)){
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ".plus(tag.identifier.bytes.toHexString()).plus("): Tag not writable"))
            return ResultCode.NOT_FOUND
        }
        if (!isEmulation && !tag.accessFlags.contains(DataFileRecord.AccessFlag.WRITE_WITHOUT_SECURITY)) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ".plus(tag.identifier.bytes.toHexString()).plus("): WRITE_WITHOUT_SECURITY flag missing while not in a session"))
            return ResultCode.GENERIC_ERROR
        }
        // A write to the first-UUID audit tag replaces the whole audit record through updateAudit,
        // whether or not a session is open; empty data throws FlowException.
        if (tag.identifier == KeyId(ServiceUuids.getFirstUuid())){
            updateAudit(data)
            return ResultCode.SUCCESS
        }
        // The second-UUID tag takes a 29-byte legacy audit even outside a session; any other tag
        // is overwritten with the data and stored back into the key only while inSession is true.
        if (inSession || keyId == KeyId(ServiceUuids.getSecondUuid())){
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ".plus(tag.identifier.bytes.toHexString()).plus("): Got ").plus(data.toHexString()))
            when (tag.identifier) {
                KeyId(ServiceUuids.getSecondUuid()) -> {
                    updateLegacyAudit(data)
                }
                KeyId(ServiceUuids.getFirstUuid()) -> {
                    updateAudit(data)
                }
                else -> {
                    tag.rawData = data
                    key!!.addTag(tag)
                }
            }
            return ResultCode.SUCCESS
        }
        else{
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ".plus(tag.identifier.bytes.toHexString()).plus("): R/W operation not enabled"))
            return ResultCode.NOT_FOUND
        }
    }

    /**
     * Keeps the operation result byte already at the front of the audit tag, or 0 if the tag is
     * empty. It then rebuilds the record from that byte and a TLV list holding the audit data
     * under type 2 followed by the signature under type 1.
     */
    private fun updateLegacyAudit(command: ByteArray?) {
        if (key == null) {
            throw FlowException("Key wasn't retrieved on initialization")
        }
        // A legacy audit is exactly 29 bytes: 13 bytes of audit data followed by a 16-byte
        // signature. These checks throw, and so does any failure inside the try below, including a
        // missing AUDIT tag.
        if (command == null || command.size != 29) {
            throw FlowException("Invalid legacy audit size")
        }
        try {
            val auditTag = key!!.getTag(KeyId(ServiceUuids.getFirstUuid()))
            var opResultReport = auditTag!!.rawData
            val auditData = ByteArray(13)
            val signature = ByteArray(16)
            System.arraycopy(command, 0, auditData, 0, 13)
            System.arraycopy(command, 13, signature, 0, 16)
            val tlvs = arrayListOf(
                Tlv(2L, auditData),
                Tlv(1L, signature)
            )
            val opResult =  if (opResultReport.isNotEmpty()) opResultReport[0] else 0.toByte()
            val tlvData = tlvs.serializeTlvs()
            val newOpResultData = buildPacket(opResult, tlvData)
            val openResultReport = OpResultReport(newOpResultData).getRawData()
            auditTag.rawData = openResultReport
            key!!.addTag(auditTag)
        } catch (e:Exception){
            logger.error("JustIN Mobile Protocol layer, updateAudit: ".plus(e.localizedMessage))
            throw FlowException(e.localizedMessage.toString())
        }
    }

    /**
     * Unlike the legacy path, the whole data is parsed as an OpResultReport, and its raw data
     * replaces the audit tag; parse errors and a missing audit tag become FlowException.
     */
    private fun updateAudit(command: ByteArray?) {
        if (key == null) {
            throw FlowException("Key wasn't retrieved on initialization")
        }
        if (command == null || command.isEmpty()){
            throw FlowException("Invalid audit and opResult size")
        }
        try {
            val auditTag = key!!.getTag(KeyId(ServiceUuids.getFirstUuid()))
            val opResultReport = OpResultReport(command)
            auditTag!!.rawData = opResultReport.getRawData()
            key!!.addTag(auditTag)
        } catch (e:Exception){
            logger.error("JustIN Mobile Protocol layer, updateAudit: ".plus(e.localizedMessage))
            throw FlowException(e.localizedMessage.toString())
        }
    }

    /**
     * Writes the CLOSE result into byte 0 of the audit tag. An empty tag becomes that single byte;
     * otherwise the first byte is overwritten in place, so 0x00,0x11 with code 0x05 becomes
     * 0x05,0x11. Errors such as a missing tag are only logged, so CLOSE still answers SUCCESS.
     */
    private fun updateOpResult(opResultCode: Byte) {
        if (key == null) {
            throw FlowException("Key wasn't retrieved on initialization")
        }
        try {
            val auditTag = key!!.getTag(KeyId(ServiceUuids.getFirstUuid()))
            val auditData = auditTag?.rawData
            if (auditData != null && auditData.size == 0) {
                auditTag!!.rawData = byteArrayOf(opResultCode)
            } else {
                auditData!![0] = opResultCode
                auditTag!!.rawData = auditData
            }
            key!!.addTag(auditTag)
            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as ".plus(opResultCode))
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer,updateOpResult: ".plus(e.localizedMessage))
        }
    }

    /**
     * Builds the machine READY -OnOpen-> CONNECTED -OnClose-> READY, with StateErrorHandler
     * handling errors, and starts it in a fresh ProtocolState.
     */
    private fun initialize() {
        nfcStateMachine = StateMachineBuilder.from(NfcState.READY)
            .transit(
                StateMachineBuilder
                    .on(NfcEvent.OnOpen)
                    .to(NfcState.CONNECTED)
                    .transit(
                        StateMachineBuilder
                            .on(NfcEvent.OnClose)
                            .to(NfcState.READY)
                            .transit()
                    )
            )
            .whenError(StateErrorHandler())
        protocolState = ProtocolState()
        nfcStateMachine!!.start(protocolState!!)
        if (mStateCoordinator !is HceStackCoordinator) { // Without the HCE stack the session is opened right away
            nfcStateMachine!!.trigger(NfcEvent.OnOpen, protocolState)
            // If the provider's key cannot be read, the key stays null while the state is already
            // CONNECTED, so each valid READ TAG, WRITE TAG or CLOSE throws FlowException.
            try {
                key = outputInstance.key
                inSession = true
            } catch (keyEx: Exception) {
                logger.debug("Failed retrieving Key: ".plus(keyEx.localizedMessage))
                key = null
            }
        }
    }

    /**
     * Throws FlowException when no key is loaded or the key has no fifth-UUID tag; otherwise it
     * returns that tag's raw data.
     */
    open fun getKn(): ByteArray {
        if (key == null) {
            throw FlowException("No key selected, cannot provide kN")
        }
        return readKnTag()
    }

    /**
     * When isEmulation is true, READ_WITHOUT_SECURITY and WRITE_WITHOUT_SECURITY are not required.
     * Only EventViolationException is rewrapped here, and the handlers' own FlowException throws
     * leave this method as well, so callers must expect FlowException for malformed or
     * out-of-order input.
     */
    open fun processCommand(input: ByteArray, isEmulation: Boolean): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ".plus(input.toHexString()))
        val op = parseCommand(input)
        val currentNfcState = protocolState!!.state as NfcState
        var result = ByteArray(0)
        try {
            when (currentNfcState) {
                NfcState.READY ->                     // Validate command and run on success
                    if (op == CommandType.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ".plus(input.toHexString()))
                        val processResult = validateOpen(input)
                        result = if (processResult == ResultCode.SUCCESS) {
                            openResponse(processOpen(input))
                        } else {
                            encodeResponse(Pair(processResult, byteArrayOf()))
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ".plus(result.toHexString()))
                        // The OnOpen transition runs after each OPEN command in READY, whatever
                        // code it returned, so an OPEN that failed still leaves the machine
                        // CONNECTED without a key.
                        nfcStateMachine!!.trigger(NfcEvent.OnOpen, protocolState)
                    } else {
                        // Any command other than OPEN in READY answers 0x01 and leaves the key and
                        // the state unchanged.
                        result = openResponse(ResultCode.GENERIC_ERROR)
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                    }
                NfcState.CONNECTED ->
                    when (op) {
                        // A second OPEN while CONNECTED is refused with 0x01 and does not reload
                        // the key.
                        CommandType.Open ->
                            result = openResponse(ResultCode.GENERIC_ERROR)
                        CommandType.Close -> {
                            // Validate command and run on success
                            logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ".plus(input.toHexString()))
                            val processResult = validateClose(input)
                            result = if (processResult == ResultCode.SUCCESS) {
                                closeResponse(handleClose(input))
                            } else {
                                closeResponse(processResult)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ".plus(result.toHexString()))
                            // OnClose fires even when validateClose failed, so a malformed CLOSE
                            // still returns the machine to READY; only an exception from
                            // handleClose skips it.
                            nfcStateMachine!!.trigger(NfcEvent.OnClose, protocolState)
                        }
                        CommandType.ReadTag -> {
                            // Validate command and run on success
                            logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ".plus(input.toHexString()))
                            val processResult = validateReadTag(input)
                            result = if (processResult == ResultCode.SUCCESS) {
                                encodeResponse(readTag(input,isEmulation))
                            } else {
                                encodeResponse(Pair(processResult, byteArrayOf(0x00.toByte())))
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ".plus(result.toHexString()))
                        }
                        CommandType.WriteTag -> {
                            // Validate command and run on success
                            logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ".plus(input.toHexString()))
                            val processResult = validateWriteTag(input)
                            result = if (processResult == ResultCode.SUCCESS) {
                                writeResponse(writeTag(input, isEmulation))
                            } else {
                                writeResponse(processResult)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ".plus(result.toHexString()))
                        }
                    }
            }
        } catch (e:EventViolationException){
            logger.error("Invalid event, logic violation: "+e.localizedMessage)
            throw FlowException(e.localizedMessage.toString())
        }
        return result
    }

}
