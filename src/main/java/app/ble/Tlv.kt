/*
 * One tag-length-value item. The short constructor makes a private-class primitive item, and
 * valueLength counts the value bytes.
 */
package app.ble

class Tlv(
        val tlvClass: TlvClass,
        val contentType: ContentType,
        val tagNumber: Long,
        val value: ByteArray) {

    val valueLength: Int
        get() = value.count()

    constructor(tagNumber: Long, value: ByteArray): this(TlvClass.Private, ContentType.Primitive, tagNumber, value)
}
