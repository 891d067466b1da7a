package saltoparams

/**
 * The locks' technology version. The scanner takes path loss up to 50 dBm for V1 and up to 60 dBm
 * for later versions (BaseBleScanner).
 */
enum class SaltoMode {
    V1,
    V2,
}
