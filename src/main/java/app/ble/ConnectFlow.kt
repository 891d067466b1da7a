package app.ble

import android.content.Context
import android.content.Intent
import app.error.ErrorResult
import app.logging.LoggerFactory
import app.request.KeyResult
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.util.UUID

/**
 * Connection flow: waits for a GATT connection with services, reads the protocol-info
 * characteristic, checks the reported version, then starts the version-specific process with the
 * built key. Every failing step sends disconnect, which leads back to IDLE.
 */
internal class ConnectFlow(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: BluetoothDeviceHolder
) : BaseFlow(context, justinBleService, justinBluetoothDevice) {

    private val logger = LoggerFactory.create(ConnectFlow::class.java)

    override fun execute() {
        // The graph is built once; repeated calls keep the first flow, so the handlers attached in
        // prepare stay bound to it.
        if (getFlow() != null) {
            return
        }

        // Path is IDLE, CONNECTED_WITH_SERVICES, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION, and
        // each of these steps also accepts disconnect back to IDLE.
        setFlow(
                FlowBuilder.from(SessionEvent.IDLE)
                        .and(
                                FlowBuilder.on(SessionAction.connectedWithServices)
                                        .to(SessionEvent.CONNECTED_WITH_SERVICES)
                                        .and(
                                                FlowBuilder.on(SessionAction.readProtocolInfo)
                                                        .to(SessionEvent.READ_PROTOCOL_INFO)
                                                        .and(
                                                                FlowBuilder.on(SessionAction.receivedProtocolInfo)
                                                                        .to(SessionEvent.HANDLE_PROTOCOL_VERSION)
                                                                        .and(
                                                                                FlowBuilder.on(SessionAction.disconnect)
                                                                                        .to(SessionEvent.IDLE)
                                                                        ),
                                                                FlowBuilder.on(SessionAction.disconnect)
                                                                        .to(SessionEvent.IDLE)
                                                        ),
                                                FlowBuilder.on(SessionAction.disconnect)
                                                        .to(SessionEvent.IDLE)
                                        )
                        )
                        .withHandler(ResponseHandler())
        )
    }

    override fun prepare() {
        // Requires execute to have run first; the flow is asserted non-null.
        val flow = getFlow()

        flow!!.onState(SessionEvent.IDLE) { connectionContext -> onIdle(connectionContext) }
                .onAction(
                        SessionAction.disconnect
                ) { flowContext -> onDisconnect(this, flowContext) }
                .onEnter(
                        SessionEvent.CONNECTING
                ) { connectionContext -> onConnecting(connectionContext) }
                .onState(
                        SessionEvent.CONNECTED_WITH_SERVICES
                ) { connectionContext -> onConnected(this, connectionContext) }
                .onState(
                        SessionEvent.READ_PROTOCOL_INFO,
                        object : StateCallback<ConnectionContext> {
                            override fun onTransition(context: ConnectionContext) {
                                logger.debug("READ_PROTOCOL_INFO")

                                // Find the Version info characteristic
                                val services = bleService.getGattServices()
                                // Exactly one GATT service is expected; none or several is
                                // recorded as 409 and the flow disconnects.
                                if (services == null || services.size != 1) {
                                    logger.debug("NO_SERVICES_FOUND_ERROR")
                                    context.error = ErrorResult(409)
                                    context.sendAction(SessionAction.disconnect)
                                    return
                                }

                                val versionCharacteristic =
                                        services[0]
                                                .getCharacteristic(
                                                        UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                                                )
                                // The value is not returned here; handleIntent receives it as
                                // ACTION_DATA_AVAILABLE while the state is still
                                // READ_PROTOCOL_INFO. A false result disconnects without setting
                                // an error here.
                                val requestResult: Boolean =
                                        bleService.readCharacteristic(versionCharacteristic)
                                if (!requestResult) {
                                    context.sendAction(SessionAction.disconnect)
                                    return
                                }

                                logger.debug("VERSION INFO SUCCESSFULLY READ")
                            }
                        }
                )
                .onState(
                        SessionEvent.HANDLE_PROTOCOL_VERSION,
                        object : StateCallback<ConnectionContext> {
                            override fun onTransition(flowContextGetVersion: ConnectionContext) {
                                logger.debug("HANDLE_PROTOCOL_VERSION")
                                logger.debug("Device version: " + mState!!.parameters?.address)

                                // Runs before every exit path below, so the receiver is released
                                // even when the version is rejected.
                                unregisterReceiverSafely()

                                // The version string is the address parsed in handleIntent from
                                // the 6-character protocol-info payload.
                                val devVersion = mState!!.parameters?.address
                                // No version received from the device
                                if (devVersion == null || devVersion.isEmpty()) {
                                    logger.debug("Error managing received version")
                                    flowContextGetVersion.error = ErrorResult(412)
                                    val message = flowContextGetVersion.error!!.message
                                    logger.warn(message!!)
                                    flowContextGetVersion.sendAction(SessionAction.disconnect)
                                    return
                                }

                                // In case it's not supported/implemented process version
                                if (!ProcessFactory.isSupportedVersion(devVersion)) {
                                    logger.debug("Error managing received version")
                                    flowContextGetVersion.error = ErrorResult(412)
                                    val message = flowContextGetVersion.error!!.message
                                    logger.warn(message!!)
                                    flowContextGetVersion.sendAction(SessionAction.disconnect)
                                    return
                                }

                                // The installation and unit ids come from the payload and may each
                                // be null.
                                setRequest(
                                        mState!!.parameters?.let {
                                            internalCallback.build(
                                                    KeyResult(
                                                            it.payload?.installationId,
                                                            it.payload?.unitId
                                                    )
                                            )
                                        }
                                )
                                if (key == null) {
                                    logger.debug("Got null digital key")
                                    flowContextGetVersion.error = ErrorResult(402)
                                    flowContextGetVersion.sendAction(SessionAction.disconnect)
                                    return
                                }

                                // Receives the same address string that passed the checks above.
                                operation =
                                        ProcessFactory.createProcess(
                                                mState!!.parameters?.address!!,
                                                context,
                                                bleService,
                                                internalCallback,
                                                mFlowState
                                        )
                                if (operation == null) {
                                    flowContextGetVersion.sendAction(SessionAction.disconnect)
                                }

                                operation!!.start(key!!)
                            }
                        }
                )
    }

    override fun handleIntent(intent: Intent) {
        val action = intent.action

        // Drives the state machine from Bluetooth broadcasts.
        logger.debug("Action: $action State: ${mState!!.current}")
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                mFlowState.isConnected = true
            }
            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                mFlowState.isConnected = false
                // A disconnect while already IDLE is ignored; only a disconnect during an active
                // step is reported as 406.
                if (mState!!.current != SessionEvent.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    mState!!.error = ErrorResult(406)
                    mState!!.sendAction(SessionAction.disconnect)
                }
            }
            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Advances only when both the connection and services flags are set.
                if (mFlowState.isConnected && mFlowState.hasServices) {
                    logger.debug("Triggering connectedWithServices when: " + mState!!.current.getLabel())
                    mState!!.sendAction(SessionAction.connectedWithServices)
                } else {
                    logger.warn(
                            String.format(
                                    "Triggered connectedWithServices when running: %s and connected: %s",
                                    mFlowState.isConnected,
                                    mFlowState.hasServices
                            )
                    )
                }
            }
            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val newData =
                        intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.debug("Received data: $newData ${ConnectFlow::class.java.name}")

                // Data arriving in any other state is ignored.
                if (mState!!.current != SessionEvent.READ_PROTOCOL_INFO) {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                    return
                }
                // Protocol info must be exactly 6 characters; anything else, including a missing
                // extra, is an unexpected response.
                if (newData == null || newData.length != 6) {
                    mState!!.sendAction(SessionAction.unexpectedResponse)
                    return
                }

                val params =
                        runCatching {
                                    BleParameters(
                                            newData,
                                            ProtocolVersion.VERSION_BLE_1
                                    )
                                }
                                .getOrNull()

                if (params == null) {
                    mState!!.sendAction(SessionAction.unexpectedResponse)
                }

                if (params != null) {
                    mState!!.parameters = params
                    // Only header "01" advances; other headers keep the parameters but leave the
                    // state in READ_PROTOCOL_INFO.
                    if (params.header == "01") {
                        mState!!.sendAction(SessionAction.receivedProtocolInfo)
                    }
                }
            }
        }
    }

    companion object {
        private fun onConnecting(connectionContext: ConnectionContext?) {
            // Nothing to do when entering this state
        }

        private fun onIdle(connectionContext: ConnectionContext?) {
            // Nothing to do in this state
        }

        private fun onConnected(
                flow: ConnectFlow,
                connectionContext: ConnectionContext?
        ) {
            flow.logger.debug("CONNECTED AND GOT SERVICES")

            // Reading protocol info starts as soon as services are known.
            connectionContext!!.sendActionSafely(SessionAction.readProtocolInfo)
        }

        private fun onDisconnect(
                flow: ConnectFlow,
                flowContext: FlowContext?
        ) {
            val error = flow.mState!!.error
            // && binds tighter than ||, so the key is passed for 409 always, and for 406 only when
            // the operation exists and is connected; every other error passes null.
            if (error != null) {
                flow.finishExecution(
                        error,
                        true,
                        if ((error.code == 409)
                                        || error.code == 406
                                        && flow.operation != null &&
                                        flow.operation!!.isConnected
                        )
                                flow.key
                        else null
                )
                return
            }

            // A disconnect with no recorded error finishes as 400.
            flow.finishWithError(
                    ErrorResult(400),
                    true
            )
        }
    }
}
