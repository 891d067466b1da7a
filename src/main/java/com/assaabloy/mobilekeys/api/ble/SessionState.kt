package com.assaabloy.mobilekeys.api.ble

/** The steps of a GATT session with a reader. */
enum class SessionState {
    CONNECTING,
    DISCOVERING_SERVICES,
    SUBSCRIBING,
    REQUESTING_MTU_UPDATE,
    REQUEST_CONNECTION_PRIORITY,
    CONNECTED,
    CLOSED
}
