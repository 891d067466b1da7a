package app.ble

/** The parts whose running flag BackendState keeps: BLE is set while an opening runs (UnlockController). */
enum class Backend {
    BLE,
}

/** The switches StateRegistry keeps (none is defined yet, so every one reads as enabled). */
enum class StateType
