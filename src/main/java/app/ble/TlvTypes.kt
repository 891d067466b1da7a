package app.ble

/** The class of a BER-TLV tag (bits 8-7 of its first byte). */
enum class TlvClass(val value: Int) {
    Universal(0),
    Application(1),
    ContextSpecific(2),
    Private(3),
}

/** Whether a BER-TLV holds a value or further TLVs (bit 6 of its first tag byte). */
enum class ContentType(val value: Int) {
    Primitive(0),
    Constructed(1),
}
