/*
 * Runs the connection handshake for one device as an easyflow state machine. Once GATT services
 * are discovered, it writes an app-protocol TLV, reads protocol info, checks the reported version,
 * fetches a digital key through the internal callback, and hands off to a process from
 * ProcessFactory. execute builds the flow once, and prepare attaches the handlers using flow!!, so
 * execute must run first. Broadcast intents routed through handleIntent drive most transitions.
 * Failure paths trigger disconnect, which returns to IDLE and finishes execution.
 */
package app.ble

import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.call.DefaultErrorHandler
import saltoerrors.SaltoError as ErrorResult
import app.ble.logging.LoggerFactory
import saltoparams.KeyResult as DigitalKeyRequest
import app.ble.BleVersion as ProtocolVersion
import app.ble.ScannedDevice as BluetoothDeviceHolder
import java.util.UUID

internal class JustinBleSession(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: BluetoothDeviceHolder,
) : MasterDeviceManager(context, justinBleService, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(JustinBleSession::class.java)

    override fun prepare() {
        flow!!
            .whenEnter<StatefulContext>(SessionEvent.IDLE) { onIdle(it as ConnectionContext) }
            .whenEvent<StatefulContext>(SessionAction.disconnect) { onDisconnect(it as ConnectionContext) }
            .whenLeave<StatefulContext>(SessionEvent.CONNECTING) { onConnecting(it as ConnectionContext) }
            .whenEnter<StatefulContext>(SessionEvent.CONNECTED_WITH_SERVICES) { onServicesDiscovered(it as ConnectionContext) }
            .whenEnter<StatefulContext>(SessionEvent.WRITE_APP_PROTOCOL) { writeAppProtocol(it as ConnectionContext) }
            .whenEnter<StatefulContext>(SessionEvent.READ_PROTOCOL_INFO) { readProtocolInfo(it as ConnectionContext) }
            .whenEnter<StatefulContext>(SessionEvent.HANDLE_PROTOCOL_VERSION) { handleProtocolVersion(it as ConnectionContext) }
    }

    override fun execute() {
        // Makes execute idempotent: an already built flow is kept as is.
        if (flow != null) return
        // CONNECTED_WITH_SERVICES accepts only writeAppProtocol. From WRITE_APP_PROTOCOL onward,
        // each state also accepts disconnect back to IDLE, and HANDLE_PROTOCOL_VERSION accepts
        // nothing else.
        FlowBuilder.from<StatefulContext>(SessionEvent.IDLE)
            .transit<StatefulContext>(
                FlowBuilder.on(SessionAction.connectedWithServices).to(SessionEvent.CONNECTED_WITH_SERVICES).transit(
                    FlowBuilder.on(SessionAction.writeAppProtocol).to(SessionEvent.WRITE_APP_PROTOCOL).transit(
                        FlowBuilder.on(SessionAction.readProtocolInfo).to(SessionEvent.READ_PROTOCOL_INFO).transit(
                            FlowBuilder.on(SessionAction.receivedProtocolInfo).to(SessionEvent.HANDLE_PROTOCOL_VERSION)
                                .transit(FlowBuilder.on(SessionAction.disconnect).to(SessionEvent.IDLE)),
                            FlowBuilder.on(SessionAction.disconnect).to(SessionEvent.IDLE),
                        ),
                        FlowBuilder.on(SessionAction.disconnect).to(SessionEvent.IDLE),
                    ),
                ),
            )
            .whenError(DefaultErrorHandler()).executor<StatefulContext>(SyncExecutor())
            .also { flow = it }
    }

    private fun onIdle(c: ConnectionContext) {
        // no-op
    }

    /**
     * Reads the session's state error, not the passed context. Error 409 always passes the request
     * on, and 406 passes it only if the operation reported connected. Any other code passes null.
     * With no error recorded, execution finishes with code 400.
     */
    private fun onDisconnect(c: ConnectionContext) {
        if (state.error != null) {
            val e = state.error!!
            val finishFlow = when (e.code) {
                409 -> true
                406 -> operation?.connected == true
                else -> false
            }
            finishExecution(state.error!!, true, if (finishFlow) request else null)
        } else {
            finishExecution(ErrorResult(400), true)
        }
    }

    private fun onConnecting(c: ConnectionContext) {
        // no-op
    }

    private fun onServicesDiscovered(c: ConnectionContext) {
        logger.debug("onServicesDiscovered")
        // Moves straight on to the protocol write without waiting for any other event.
        c.safeTrigger(SessionAction.writeAppProtocol)
    }

    private fun writeAppProtocol(c: ConnectionContext) {
        val services = bleService.getGattServices()
        // Exactly one GATT service is expected; zero or several services end the session through
        // disconnect.
        if (services == null || services.size != 1) {
            c.trigger(SessionAction.disconnect)
            return
        }

        val appProtocolCharacteristic = services[0]
            .getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))

        // One TLV with tag 0 and the one-byte value 0x01 is serialized into the characteristic
        // before it is written.
        appProtocolCharacteristic.value = (
            listOf(
                Tlv(0L, byteArrayOf(0x01)),
            )
        ).serializeTlvs()

        val writeResult: Boolean = bleService.writeCharacteristic(appProtocolCharacteristic)
        if (!writeResult) {
            logger.debug("Write failed, calling disconnect")
            c.trigger(SessionAction.disconnect)
            return
        }
        // Moving to READ_PROTOCOL_INFO waits for ACTION_DATA_WRITE_FINISHED in handleIntent, not
        // for this call returning.
        logger.debug("SBAPS successfully activated: JustIN Mobile")
    }

    private fun readProtocolInfo(c: ConnectionContext) {
        val services = bleService.getGattServices()
        if (services == null || services.size != 1) {
            c.error = ErrorResult(409)
            c.trigger(SessionAction.disconnect)
            return
        }

        val accessInfoCharacteristic = services[0]
            .getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))

        // The value read arrives later as ACTION_DATA_AVAILABLE and is parsed in handleIntent.
        val readResult: Boolean = bleService.readCharacteristic(accessInfoCharacteristic)
        if (!readResult) {
            logger.debug("Read failed, calling disconnect")
            c.trigger(SessionAction.disconnect)
            return
        }
        logger.debug("Version info successfully read")
    }

    private fun handleProtocolVersion(c: ConnectionContext) {
        val services = bleService.getGattServices()
        if (services == null || services.size != 1) {
            c.error = ErrorResult(409)
            c.trigger(SessionAction.disconnect)
            return
        }

        logger.debug("Handle protocol version. Device version: ${state.bleParameters?.address}")
        unregisterReceiverSafely()
        val version = state.bleParameters?.address
        // The address field of the parsed parameters serves as the version. If it is empty or not
        // supported by ProcessFactory, the session ends with error 412.
        if (version.isNullOrEmpty() || !ProcessFactory.isSupportedVersion(state.bleParameters!!.address)) {
            logger.debug("Error managing received version")
            c.error = ErrorResult(412)
            logger.warn(c.error!!.message.toString())
            c.trigger(SessionAction.disconnect)
            return
        }

        logger.debug("Finished Bluetooth Low Energy initialization")
        val bleParameters = state.bleParameters
        // Get the digital key
        request = if (bleParameters != null) {
            internalCallback.retrieveKey(
                DigitalKeyRequest(bleParameters.payload?.installationId, bleParameters.payload?.unitId),
            )
        } else {
            null
        }
        if (request == null) {
            logger.debug("Got null digital key")
            c.error = ErrorResult(402)
            c.trigger(SessionAction.disconnect)
            return
        }

        // The process shares this session's service, callback and flowState. If no process is
        // created, the session disconnects without setting an error here.
        operation = ProcessFactory.createProcess(
            state.bleParameters!!.address, context,
            bleService, internalCallback,
            flowState,
        )
        if (operation == null) {
            c.trigger(SessionAction.disconnect)
            return
        }

        operation!!.start(request!!)
    }

    /**
     * Maps the BLE service's broadcast actions onto flow triggers and onto flowState. Intents
     * without an action are ignored.
     */
    override fun handleIntent(intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                flowState.setConnected(true)
            }

            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                flowState.setConnected(false)
                if (state.state != SessionEvent.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    // A drop outside IDLE records 406, so onDisconnect passes the request on only
                    // if the operation had connected.
                    state.error = ErrorResult(406)
                    state.trigger(SessionAction.disconnect)
                    return
                }
            }

            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Discovered services advance the flow only while it is active and the link is up;
                // otherwise the event is only logged.
                if (flowState.isActive() && flowState.isConnected()) {
                    logger.info("\u04FF Connected with services, elapsed: ${ElapsedTimer.elapsedSeconds()} sec")
                    logger.debug("Triggering connectedWithServices when: ${state.state.label}")
                    state.trigger(SessionAction.connectedWithServices)
                } else {
                    logger.warn(
                        "Triggered connectedWithServices when running: " +
                            "${flowState.isActive()} and connected: ${flowState.isConnected()}",
                    )
                }
            }

            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${data ?: "nulls"}")

                // Incoming data is parsed here only while waiting for protocol info, and ignored
                // in every other state.
                if (state.state == SessionEvent.READ_PROTOCOL_INFO) {
                    // Data shorter than 6 characters, or data that fails to parse, triggers
                    // disconnect. Parsed parameters are always stored, but only the header "01"
                    // moves on to version handling.
                    if (data != null && data.length >= 6) {
                        val tempBleParameters = runCatching {
                            BleParameters(data, ProtocolVersion.VERSION_BLE_2)
                        }

                        if (tempBleParameters.exceptionOrNull() != null) {
                            state.trigger(SessionAction.disconnect)
                        }

                        tempBleParameters.getOrNull()?.let {
                            state.bleParameters = it
                            if (it.header.compareTo("01") == 0) {
                                state.trigger(SessionAction.receivedProtocolInfo)
                            }
                        }
                    } else {
                        state.trigger(SessionAction.disconnect)
                        return
                    }
                }
            }

            "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // Write completion advances the flow only from WRITE_APP_PROTOCOL, chaining
                // writeAppProtocol to readProtocolInfo.
                if (state.state == SessionEvent.WRITE_APP_PROTOCOL) {
                    state.trigger(SessionAction.readProtocolInfo)
                }
            }
        }
    }
}
