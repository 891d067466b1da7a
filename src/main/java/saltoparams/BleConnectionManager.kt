package saltoparams

/**
 * How an opening runs. OFFICE_MODE adds the unlocking-mode record (its code) to the key
 * (KeyTagCodec.addUnlockingMode); STANDARD_MODE adds nothing.
 */
enum class BleConnectionManager(val code: Byte) {
    STANDARD_MODE(0x00),
    OFFICE_MODE(0x01),
}
