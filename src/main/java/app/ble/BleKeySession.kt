/*
 * Runs one key session over Bluetooth LE by driving an EasyFlow state machine together with a
 * broadcast receiver. start registers the receiver and fires enableIndication, and each state's
 * entry handler then writes to a GATT characteristic. The receiver reads each broadcast reply,
 * stores the nonce or the result in the shared SessionState3, and fires the next action, so
 * control moves back and forth between handlers and receiver. The path runs IDLE,
 * ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM, PROCESS_OK and back to IDLE. A
 * disconnect action from any step returns to IDLE through abortSession, which reports an error
 * once.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import app.result.ResultCode
import au.com.ds.ef.EasyFlow
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.call.ContextHandler
import au.com.ds.ef.call.DefaultErrorHandler
import saltoerrors.SaltoError as ErrorResult
import saltokeys.Key2
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import java.util.UUID

class BleKeySession(
    context: Context,
    justinBleService: JustinBleService,
    private val processCallback: ProcessCallback,
    justinProcessStatus: ProcessStatus
) : BaseJustinProcess(context, justinBleService, justinProcessStatus) {
    /**
     * Stays null only until buildStateMachine runs in init, and setupCallbacks returns early if it
     * is still null.
     */
    private var stateMachine: EasyFlow<StatefulContext>? = null

    private val logger: Logger = LoggerFactory.getLogger(
        BleKeySession::class.java
    )

    /**
     * Flow context shared by the entry handlers and the receiver: it holds the current state, the
     * nonce parsed from the first reply and the final result.
     */
    private var sessionState: SessionState3

    /**
     * buildStateMachine must run before setupCallbacks, because handlers can only attach to a
     * machine that already exists; no handler runs before start, which uses sessionState.
     */
    init {
        buildStateMachine()

        setupCallbacks()

        sessionState = SessionState3()
    }

    /**
     * Attaches an entry handler to each state and a handler for the disconnect event; each write
     * handler ends by waiting for the receiver to fire the next action.
     */
    private fun setupCallbacks() {
        val sm = stateMachine ?: return
        sm.whenEnter(SessionEvent.ENABLE_INDICATION, object : ContextHandler<StatefulContext> {
            override fun call(flowContext: StatefulContext?) {
                val ctx = flowContext as SessionState3?
                logger.debug(
                    String.format(
                        "CALLBACK RANDOM NONCE READ: %s",
                        ctx?.nonce
                    )
                )

                // The labelled do/while(false) lets each failed check break straight to the end
                // after firing disconnect.
                conn@ do {
                    // Assert expected services are present
                    val services = this@BleKeySession.bleService.getGattServices()
                    // Exactly one GATT service must be present; zero, several or null all end the
                    // session.
                    if (services == null || services.size != 1) {
                        logger.debug("GATT services not found, disconnecting...")
                        ctx?.trigger(SessionAction.disconnect)
                        break@conn
                    }

                    // Enable indications
                    val characteristic = services[0].getCharacteristic(
                        UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                    )
                    // When this succeeds the flow waits for ACTION_GATT_WROTE_DESCRIPTOR, which
                    // the receiver turns into writeIddAndAt.
                    val indEnabled =
                        this@BleKeySession.bleService.setIndication(characteristic, true)
                    if (!indEnabled) {
                        logger.debug("Impossible to enable indications, disconnecting...")
                        ctx?.trigger(SessionAction.disconnect)
                        break@conn
                    }

                    logger.debug("INDICATION SUCCESSFULLY ENABLED")
                } while (false)
            }
        })
            ?.whenEnter(SessionEvent.WRITE_IDD_AND_AT, object : ContextHandler<StatefulContext> {
                override fun call(flowContext: StatefulContext?) {
                    val ctx = flowContext as SessionState3?
                    conn@ do {
                        // Assert expected services are present
                        val services = this@BleKeySession.bleService.getGattServices()
                        // The tag read from the key under the sixth UUID is the payload; a missing
                        // key or tag disconnects in the same way as missing services.
                        val keyId = KeyId(ServiceUuids.getSixthUuid())
                        val tag = key?.getTag(keyId)
                        if (services == null || services.size != 1 || tag == null) {
                            ctx?.trigger(SessionAction.disconnect)
                            break@conn
                        }

                        // Write IDD_AND_AT
                        val characteristic = services[0].getCharacteristic(
                            UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
                        )
                        // The packet starts with 2 and carries the tag's raw bytes; the peer's
                        // answer is handled by the receiver while the state is WRITE_IDD_AND_AT.
                        val data = buildPacket(
                            "02".toByte(), tag.rawData
                        )
                        characteristic.setValue(data)
                        val written = this@BleKeySession.bleService.writeCharacteristic(
                            characteristic
                        )
                        // A failed write fires disconnect, but the log line below still runs
                        // because there is no break here.
                        if (!written) {
                            ctx?.trigger(SessionAction.disconnect)
                        }

                        logger.debug("WROTE IDD AND AT: " + (if (ctx == null) null else ctx.getState()?.label))
                    } while (false)
                }
            })
            ?.whenEnter<StatefulContext>(
                SessionEvent.READ_RANDOM_NONCE
            ) { sessionState ->
                (sessionState as SessionState3).safeTrigger(
                    SessionAction.writeRandomSigned
                )
            }
            ?.whenEnter(SessionEvent.WRITE_SIGNED_RANDOM, object : ContextHandler<StatefulContext> {
                override fun call(flowContext: StatefulContext?) {
                    val ctx = flowContext as SessionState3?
                    logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")

                    conn@ do {
                        val services = this@BleKeySession.bleService.getGattServices()
                        // The nonce is set by the receiver from the reply to the previous write,
                        // so it must be present here.
                        if (services == null || services.size != 1 || ctx?.nonce == null) {
                            ctx?.trigger(SessionAction.disconnect)
                            break@conn
                        }
                        val characteristic = services[0].getCharacteristic(
                            UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
                        )
                        val tag = key
                            ?.getTag(KeyId(ServiceUuids.getSeventhUuid()))
                        if (tag == null) {
                            ctx.trigger(SessionAction.disconnect)
                            break@conn
                        }
                        val tagValue = tag.rawData
                        // Encrypts the seventh-UUID tag value using the stored nonce's bytes in
                        // CBC mode, and the result is sent with a leading 4.
                        val cipherText = AesCrypto.encrypt(
                            ctx.nonce!!.hexToBytes(),
                            tagValue,
                            AesCrypto.getIv(),
                            AesCrypto.CipherMode.CBC
                        )
                        val data = buildPacket("04".toByte(), cipherText)
                        characteristic.setValue(data)
                        val written =
                            this@BleKeySession.bleService.writeCharacteristic(
                                characteristic
                            )
                        if (!written) {
                            ctx.trigger(SessionAction.disconnect)
                        }

                        logger.debug("ENCRYPTED RANDOM WROTE")
                    } while (false)
                }
            })
            ?.whenEnter<StatefulContext>(
                SessionEvent.PROCESS_OK
            ) { sessionState ->
                val state = sessionState as SessionState3
                logger.debug("ENTER PROCESS_OK")
                // Maps the audit trail code to a ResultCode; a null result or code gives
                // UNKNOWN_RESULT, which leads to the error path.
                val result = state.result
                val resultCode = result?.getAuditTrail()?.code?.let { code ->
                    ResultCode.fromCode(code)
                } ?: ResultCode.Status.UNKNOWN_RESULT
                // Only ACCEPTED and REJECTED count as a report; any other code is mapped to an
                // error.
                if (resultCode == ResultCode.Status.ACCEPTED || resultCode == ResultCode.Status.REJECTED) {
                    processCallback.onReport(state.result!!)
                } else {
                    processCallback.onError(ErrorMapper.toError(state.result?.getAuditTrail()?.code))
                }

                // Finishing here clears the receiver, the busy flag, the state and the key without
                // going through disconnect, so abortSession reports nothing.
                unregisterReceiver()
                status.isBusy = false
                this@BleKeySession.sessionState.setState(SessionEvent.IDLE)
                key = null
            }
            ?.whenEvent<StatefulContext>(SessionAction.disconnect) {
                // Any disconnect action, from a handler or from the receiver, ends in abortSession
                // and drops the key.
                abortSession()
                key = null
            }
    }

    /**
     * The IDLE check makes repeated calls report once; the key goes to onError only while the
     * connected flag is still set.
     */
    private fun abortSession() {
        if (sessionState.getState() !== SessionEvent.IDLE) {
            sessionState.setState(SessionEvent.IDLE)
            unregisterReceiver()
            processCallback.onError(ErrorResult(406), if (connected) key else null)
        }
    }

    private fun buildStateMachine() {
        if (this@BleKeySession.stateMachine != null) return

        // Each step allows only its success action or disconnect, and WRITE_SIGNED_RANDOM also
        // accepts unexpectedResponse, so any action out of order goes to DefaultErrorHandler;
        // SyncExecutor runs handlers on the thread that calls trigger.
        val stateMachine = FlowBuilder.from<StatefulContext>(SessionEvent.IDLE)
            .transit<StatefulContext>(
                FlowBuilder.on(SessionAction.enableIndication)
                    .to(
                        SessionEvent.ENABLE_INDICATION
                    )
                    .transit(
                        FlowBuilder.on(SessionAction.writeIddAndAt)
                            .to(SessionEvent.WRITE_IDD_AND_AT)
                            .transit(
                                FlowBuilder.on(SessionAction.writeIddAndAtAck)
                                    .to(SessionEvent.WRITE_SIGNED_RANDOM)
                                    .transit(
                                        FlowBuilder.on(SessionAction.writeRandomSignedAck)
                                            .to(SessionEvent.PROCESS_OK)
                                            .transit(
                                                FlowBuilder.on(SessionAction.disconnect).to(
                                                    SessionEvent.IDLE
                                                )
                                            ),
                                        FlowBuilder.on(SessionAction.unexpectedResponse)
                                            .to(SessionEvent.IDLE),
                                        FlowBuilder.on(SessionAction.disconnect).to(
                                            SessionEvent.IDLE
                                        )
                                    ),
                                FlowBuilder.on(SessionAction.disconnect)
                                    .to(SessionEvent.IDLE)
                            ),
                        FlowBuilder.on(SessionAction.disconnect).to(
                            SessionEvent.IDLE
                        )
                    )
            )
            .whenError(DefaultErrorHandler()).executor<StatefulContext>(SyncExecutor())
        this@BleKeySession.stateMachine = stateMachine
    }

    /**
     * The receiver object is built once and reused, but it is registered again on every start
     * after unregisterReceiver.
     */
    private fun registerReceiver() {
        if (this@BleKeySession.receiver == null) {
            this@BleKeySession.receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts that arrive while the status is inactive raise error 407 and are
                    // otherwise ignored.
                    if (!this@BleKeySession.status.isActive) {
                        processCallback.onError(ErrorResult(407))
                        return
                    }
                    val action = intent.action
                    when (action) {
                        "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val stringExtra = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                            logger.debug(
                                "ACTION_DATA_AVAILABLE: " + stringExtra + " when " + this@BleKeySession.sessionState.getState()
                            )
                            val state = this@BleKeySession.sessionState.getState()
                            // The first reply must be exactly 34 hex characters starting with 03,
                            // for example 03 followed by 32 characters, which become the nonce;
                            // anything else disconnects.
                            if (state === SessionEvent.WRITE_IDD_AND_AT) {
                                if (stringExtra != null && stringExtra.length == 34 && (stringExtra.substring(0, 2) == "03")) {
                                    //Should be 03
                                    val nonce = stringExtra.substring(2)
                                    this@BleKeySession.sessionState.nonce = nonce
                                    this@BleKeySession.sessionState.trigger(SessionAction.writeIddAndAtAck)
                                } else {
                                    this@BleKeySession.sessionState.trigger(SessionAction.disconnect)
                                }
                            } else if (state === SessionEvent.WRITE_SIGNED_RANDOM) {
                                // The nonce is read and then cleared, so each nonce serves one
                                // reply.
                                val nonce = this@BleKeySession.sessionState.nonce
                                this@BleKeySession.sessionState.nonce = null
                                //Examine stringExtra and fill in results
                                if (stringExtra == null || stringExtra.length == 0) {
                                    this@BleKeySession.sessionState.trigger(SessionAction.disconnect)
                                    return
                                }
                                // At least the 05 prefix and a two-digit status byte are needed,
                                // which is four characters.
                                if (stringExtra.length < 4) {
                                    this@BleKeySession.sessionState.trigger(SessionAction.disconnect)
                                    return
                                }

                                val startSequence = stringExtra.substring(0, 2) // Should start by 05
                                if (startSequence != "05") {
                                    this@BleKeySession.sessionState.trigger(SessionAction.disconnect)
                                    return
                                }

                                // A status that is not hex disconnects.
                                val stringStatus = stringExtra.substring(2, 4)
                                // The status byte follows the 05 prefix as two hex digits
                                val status: Byte? =
                                    if ((
                                            stringStatus
                                        ).isHex()
                                    ) stringStatus.toHexByte() else null
                                if (status == null) {
                                    this@BleKeySession.sessionState.trigger(SessionAction.disconnect)
                                    return
                                }
                                // Everything after the status is parsed as TLVs; for every tag 1
                                // item whose value is 16 bytes, that item and a new tag 2 item
                                // built from the first 26 nonce hex characters are added, and all
                                // the pairs found so far are encoded again.
                                val nodes = ArrayList<Tlv>()
                                var extraData: ByteArray? = null
                                try {
                                    if (stringExtra.length >= 6) {
                                        val tlvStr = stringExtra.substring(4)
                                        val tlvItems = tlvStr.hexToBytes()
                                        val items: MutableList<Tlv> =
                                            tlvItems.parseTlvs().toMutableList()
                                        var newTlv: Tlv?
                                        for (item in items) {
                                            // A tag 1 item with a 16-byte value is followed by a tag 2 item holding the first 13 nonce bytes
                                            if (item.tagNumber == 1L && nonce != null && nonce.length >= 26 && item.valueLength == 16) {
                                                val nodeValue =
                                                    nonce.substring(0, 26).hexToBytes()
                                                //Generate new node with nonce data
                                                newTlv = Tlv(2, nodeValue)
                                                nodes.add(item)
                                                nodes.add(newTlv)
                                                extraData = TlvCodec().encodeAll(nodes)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Parse failures are logged and swallowed, so the result then
                                    // falls back to the status byte alone.
                                    logger.error("Error parsing audits: " + e.localizedMessage)
                                }
                                // For example, the reply 0500 is only four characters long, so the
                                // TLV step is skipped and the result is the single byte 0.
                                val tlvData = if (extraData == null)
                                    byteArrayOf(status)
                                else
                                    buildPacket(status, extraData)
                                this@BleKeySession.sessionState.result = OpResultReport(tlvData)
                                this@BleKeySession.sessionState.trigger(SessionAction.writeRandomSignedAck)
                            }
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                            // Only the shared status flag is updated; the flow does not move.
                            status.isConnected = true
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            // Losing the link clears the connected flag first, so abortSession
                            // reports without the key.
                            status.isConnected = false
                            this@BleKeySession.connected = false
                            this@BleKeySession.abortSession()
                        }

                        "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            // Once the data write has finished, a later abort no longer passes the
                            // key to onError.
                            this@BleKeySession.connected = false
                            logger.debug("ACTION_DATA_WRITE_FINISHED")
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                            logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                            // The descriptor write that confirms indications are on is what moves
                            // the flow from ENABLE_INDICATION to writing the IDD and AT packet.
                            this@BleKeySession.sessionState.trigger(SessionAction.writeIddAndAt)
                        }
                    }
                }
            }
        }

        context.registerReceiverCompat(
            this@BleKeySession.receiver, ProcessFactory.createIntentFilter()
        )
    }

    /**
     * Stores the key, re-registers the receiver, resets the shared state to IDLE, starts the flow
     * on it and fires the first action; the key must be set before the write handlers look up its
     * tags.
     */
    override fun start(digitalKey: Key2) {
        key = digitalKey
        this.connected = true

        // Unregistering first keeps a second start from leaving two registrations of the same
        // receiver.
        this.unregisterReceiver()
        this.registerReceiver()

        this.sessionState.reset()

        this.sessionState.setState(SessionEvent.IDLE)
        this@BleKeySession.stateMachine?.start(true, this.sessionState)
        this.sessionState.trigger(SessionAction.enableIndication)
    }

    /**
     * Leaves the state at IDLE without calling processCallback, so a later disconnect broadcast
     * does not report an abort.
     */
    override fun stop() {
        super.stop()
        this.sessionState.setState(SessionEvent.IDLE)
    }
}
