package app.ble

/** The layout of a lock's protocol info: exactly 6 hex digits (BLE 1), or more with installation data (BLE 2). */
enum class BleVersion {
    VERSION_BLE_1,
    VERSION_BLE_2,
}

/** The layout of a lock's installation data (InstallationInfo). */
enum class PayloadVersion {
    VERSION_NFC_1,
    VERSION_NFC_2,
    VERSION_BLE_1,
    VERSION_BLE_2,
}

/** The protocol stack a reader selects over NFC, by the last two bytes of the selected AID. */
enum class StackVersion(val code: String) {
    STACK_0100("0100"),
    STACK_0200("0200"),
    STACK_UNKNOWN(""),
}
