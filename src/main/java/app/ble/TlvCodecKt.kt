package app.ble

/**
 * Parses a TLV packet from this byte array into a list of [Tlv] objects.
 *
 * @param offset The offset in the array to start parsing from.
 * @param length The number of bytes to parse, starting at [offset].
 * @return A list of [Tlv] objects representing the parsed TLV data.
 */
fun ByteArray.parseTlvs(offset: Int = 0, length: Int = -1): List<Tlv> =
    TlvCodec().decode(if (length < 0) this else copyOf(offset + length), offset)

/**
 * Serializes this list of TLV (Tag-Length-Value) objects into a byte array.
 *
 * This is a convenience top-level extension function that delegates the
 * serialization to a [TlvCodec] instance.
 *
 * @return A [ByteArray] representing the serialized TLV data.
 */
fun List<Tlv>.serializeTlvs(): ByteArray = TlvCodec().encodeAll(this)
