package com.assaabloy.mobilekeys.api.ble.reader

/** How an opening trigger's action opens a reader: not at all, over BLE, or over the network. */
enum class TriggerDecision {
    NONE,
    BLE,
    NETWORK,
    NETWORK_WITH_BLE_FALLBACK
}
