package app.ble;

import au.com.ds.ef.EventEnum;

/** The events that move the connection flows and the key session from state to state. */
public enum SessionAction implements EventEnum {
    disconnect,
    connectedWithServices,
    writeAppProtocol,
    readProtocolInfo,
    receivedProtocolInfo,
    unexpectedResponse,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck
}
