/*
 * Drives one Bluetooth connection through a small state machine. After services are discovered, it
 * reads a protocol-info characteristic, validates the reply, fetches a digital key through the
 * internal callback and hands that key to a version-specific process. execute builds the
 * transition graph and prepare attaches the state handlers to it, so execute must run first.
 * Broadcast intents received in handleIntent fire the events. Each failure path sets an error on
 * the context where one applies and fires disconnect, whose handler ends the execution.
 */
package app.ble

import android.content.Context
import android.content.Intent
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.call.ContextHandler
import au.com.ds.ef.call.DefaultErrorHandler
import saltoerrors.SaltoError as ErrorResult
import app.ble.logging.LoggerFactory
import saltoparams.KeyResult
import app.ble.BleVersion as ProtocolVersion
import app.ble.MasterDeviceManager as BaseFlow
import app.ble.ScannedDevice as BluetoothDeviceHolder
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.util.UUID

internal class ConnectFlow(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: BluetoothDeviceHolder
) : BaseFlow(context, justinBleService, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(ConnectFlow::class.java)

    /**
     * Runs only once per instance: later calls return while a graph exists. The graph is linear,
     * IDLE to CONNECTED_WITH_SERVICES to READ_PROTOCOL_INFO to HANDLE_PROTOCOL_VERSION. Each of
     * the three later states can go back to IDLE on disconnect, and no disconnect transition
     * leaves IDLE itself.
     */
    override fun execute() {
        if (flow != null) {
            return
        }

        flow = (
                FlowBuilder.from<StatefulContext>(SessionEvent.IDLE)
                        .transit<StatefulContext>(
                                FlowBuilder.on(SessionAction.connectedWithServices)
                                        .to(SessionEvent.CONNECTED_WITH_SERVICES)
                                        .transit(
                                                FlowBuilder.on(SessionAction.readProtocolInfo)
                                                        .to(SessionEvent.READ_PROTOCOL_INFO)
                                                        .transit(
                                                                FlowBuilder.on(SessionAction.receivedProtocolInfo)
                                                                        .to(SessionEvent.HANDLE_PROTOCOL_VERSION)
                                                                        .transit(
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
                        .whenError(DefaultErrorHandler()).executor<StatefulContext>(SyncExecutor())
        )
    }

    /**
     * Throws NullPointerException if execute has not built the flow yet. Most handlers run on
     * entering a state. The disconnect handler instead runs on the event itself, so it finishes
     * the execution whichever state was left.
     */
    override fun prepare() {
        val flow = this.flow

        flow!!.whenEnter<ConnectionContext>(SessionEvent.IDLE) { connectionContext -> onIdle(connectionContext) }
                .whenEvent<StatefulContext>(
                        SessionAction.disconnect
                ) { flowContext -> onDisconnect(this, flowContext) }
                .whenEnter<ConnectionContext>(
                        SessionEvent.CONNECTING
                ) { connectionContext -> onConnecting(connectionContext) }
                .whenEnter<ConnectionContext>(
                        SessionEvent.CONNECTED_WITH_SERVICES
                ) { connectionContext -> onConnected(this, connectionContext) }
                .whenEnter(
                        SessionEvent.READ_PROTOCOL_INFO,
                        object : ContextHandler<ConnectionContext> {
                            override fun call(context: ConnectionContext) {
                                logger.debug("READ_PROTOCOL_INFO")

                                // Find the Version info characteristic
                                val services = bleService.getGattServices()
                                // Any service count other than exactly one is treated as missing
                                // services and reported with error 409.
                                if (services == null || services.size != 1) {
                                    logger.debug("NO_SERVICES_FOUND_ERROR")
                                    context.error = ErrorResult(409)
                                    context.trigger(SessionAction.disconnect)
                                    return
                                }

                                // The characteristic is looked up on the single service by a fixed
                                // UUID. Data received while this state is current is handled by
                                // the ACTION_DATA_AVAILABLE branch of handleIntent.
                                val versionCharacteristic =
                                        services[0]
                                                .getCharacteristic(
                                                        UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                                                )
                                val requestResult: Boolean =
                                        bleService.readCharacteristic(versionCharacteristic)
                                // A refused read fires disconnect with no error set, so
                                // onDisconnect finishes with the generic error 400.
                                if (!requestResult) {
                                    context.trigger(SessionAction.disconnect)
                                    return
                                }

                                logger.debug("VERSION INFO SUCCESSFULLY READ")
                            }
                        }
                )
                .whenEnter(
                        SessionEvent.HANDLE_PROTOCOL_VERSION,
                        object : ContextHandler<ConnectionContext> {
                            override fun call(flowContextGetVersion: ConnectionContext) {
                                logger.debug("HANDLE_PROTOCOL_VERSION")
                                logger.debug("Device version: " + state.bleParameters?.address)

                                // This is called before any check, so it happens on every path out
                                // of this state, whether that path succeeds or fails.
                                unregisterReceiverSafely()

                                // The stored address field serves as the device version here and
                                // is passed to ProcessFactory below. A null version, an empty one
                                // and an unsupported one all end with the same error 412.
                                val devVersion = state.bleParameters?.address
                                // No version received from the device
                                if (devVersion == null || devVersion.isEmpty()) {
                                    logger.debug("Error managing received version")
                                    flowContextGetVersion.error = ErrorResult(412)
                                    val message = flowContextGetVersion.error!!.message
                                    logger.warn(message!!)
                                    flowContextGetVersion.trigger(SessionAction.disconnect)
                                    return
                                }

                                // In case it's not supported/implemented process version
                                if (!ProcessFactory.isSupportedVersion(devVersion)) {
                                    logger.debug("Error managing received version")
                                    flowContextGetVersion.error = ErrorResult(412)
                                    val message = flowContextGetVersion.error!!.message
                                    logger.warn(message!!)
                                    flowContextGetVersion.trigger(SessionAction.disconnect)
                                    return
                                }

                                // The key lookup uses the installation and unit ids parsed from
                                // the payload, and either id may be null. A missing bleParameters
                                // also leaves the request null.
                                request = (
                                        state.bleParameters?.let {
                                            internalCallback.retrieveKey(
                                                    KeyResult(
                                                            it.payload?.installationId,
                                                            it.payload?.unitId
                                                    )
                                            )
                                        }
                                )
                                // A null key ends with error 402, whether the callback returned
                                // null or the parameters were missing.
                                if (request == null) {
                                    logger.debug("Got null digital key")
                                    flowContextGetVersion.error = ErrorResult(402)
                                    flowContextGetVersion.trigger(SessionAction.disconnect)
                                    return
                                }

                                operation =
                                        ProcessFactory.createProcess(
                                                state.bleParameters?.address!!,
                                                context,
                                                bleService,
                                                internalCallback,
                                                flowState
                                        )
                                // When the factory cannot build a process, this disconnects
                                // without setting an error, which onDisconnect turns into 400.
                                if (operation == null) {
                                    flowContextGetVersion.trigger(SessionAction.disconnect)
                                    return
                                }

                                // The operation takes over from here; on success this handler
                                // fires no further event.
                                operation!!.start(request!!)
                            }
                        }
                )
    }

    /**
     * Maps the service's broadcast actions to flow events and ignores any action not listed. The
     * logged State is the flow's current state.
     */
    override fun handleIntent(intent: Intent) {
        val action = intent.action

        logger.debug("Action: $action State: ${state.state}")
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                // This flag is set here and cleared on disconnection. The services-discovered
                // branch proceeds only when both this flag and the active flag are set.
                flowState.isConnected = true
            }
            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                flowState.isConnected = false
                // A link loss outside IDLE records 406 and disconnects. In IDLE, only the
                // connected flag changes.
                if (state.state != SessionEvent.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    state.error = ErrorResult(406)
                    state.trigger(SessionAction.disconnect)
                }
            }
            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                if (flowState.isConnected && flowState.isActive) {
                    logger.debug("Triggering connectedWithServices when: " + state.state.getLabel())
                    state.trigger(SessionAction.connectedWithServices)
                } else {
                    logger.warn(
                            String.format(
                                    "Triggered connectedWithServices when running: %s and connected: %s",
                                    flowState.isConnected,
                                    flowState.isActive
                            )
                    )
                }
            }
            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val newData =
                        intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.debug("Received data: $newData ${ConnectFlow::class.java.name}")

                // Data outside READ_PROTOCOL_INFO is logged and dropped, so it cannot advance the
                // flow.
                if (state.state != SessionEvent.READ_PROTOCOL_INFO) {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                    return
                }
                // Protocol info must be exactly 6 characters; anything else, including a missing
                // extra, disconnects.
                if (newData == null || newData.length != 6) {
                    state.trigger(SessionAction.disconnect)
                    return
                }

                // Any exception from the BleParameters constructor becomes null here. It then
                // disconnects without an error, which finishes with 400.
                val params =
                        runCatching {
                                    BleParameters(
                                            newData,
                                            ProtocolVersion.VERSION_BLE_1
                                    )
                                }
                                .getOrNull()

                if (params == null) {
                    state.trigger(SessionAction.disconnect)
                }

                if (params != null) {
                    state.bleParameters = params
                    // Only header "01" advances to HANDLE_PROTOCOL_VERSION. Other parsed values
                    // are still stored, but the flow stays waiting in READ_PROTOCOL_INFO.
                    if (params.header == "01") {
                        state.trigger(SessionAction.receivedProtocolInfo)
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

        /**
         * Entering CONNECTED_WITH_SERVICES immediately fires readProtocolInfo, so the flow only
         * passes through this state.
         */
        private fun onConnected(
                flow: ConnectFlow,
                connectionContext: ConnectionContext?
        ) {
            flow.logger.debug("CONNECTED AND GOT SERVICES")

            connectionContext!!.safeTrigger(SessionAction.readProtocolInfo)
        }

        /**
         * Finishes the execution with the recorded error, or with 400 when none was set. Because
         * && binds tighter than ||, the request is handed back only when the code is 409, or when
         * it is 406 with an operation that reports connected. Example: 406 with no operation
         * passes null, while 409 passes the request even if it is still null.
         */
        private fun onDisconnect(
                flow: ConnectFlow,
                flowContext: StatefulContext?
        ) {
            val error = flow.state.error
            if (error != null) {
                flow.finishExecution(
                        error,
                        true,
                        if ((error.code == 409)
                                        || error.code == 406
                                        && flow.operation != null &&
                                        flow.operation!!.connected
                        )
                                flow.request
                        else null
                )
                return
            }

            flow.finishExecution(
                    ErrorResult(400),
                    true
            )
        }
    }
}
