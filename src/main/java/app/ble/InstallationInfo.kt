/*
 * Extracts an installation id and, for some payload versions, a unit id from a raw payload,
 * storing both as hex strings. Each version has its own layout: either a bare 8-byte id or TLV
 * records whose tag numbers differ per version. Size mismatches and parse failures reach the
 * caller as IllegalArgumentException from the constructor. VERSION_BLE_1 reads nothing and leaves
 * both ids null.
 */
package app.ble

class InstallationInfo(fromPayload: ByteArray?, version: PayloadVersion) {
    var installationId: String? = null
        private set

    var unitId: String? = null
        private set

    init {
        try {
            when (version) {
                PayloadVersion.VERSION_NFC_1 -> {
                    // Only this version rejects a null payload. The other versions leave both ids
                    // null when the payload is null.
                    require(fromPayload != null && fromPayload.size == 8) {
                        "Invalid installationId size, got ${fromPayload?.size} bytes"
                    }

                    this.installationId = fromPayload.toHexString()
                }
                PayloadVersion.VERSION_NFC_2 -> {
                    if (fromPayload != null) {
                        val values = fromPayload.parseTlvs()

                        // The first record with a matching tag wins. A missing tag leaves that id
                        // null rather than failing; only a present value of the wrong size is
                        // rejected.
                        var tlv = values.firstOrNull { it.tagNumber == 0x01L }
                        var value = tlv?.value

                        require(!(value != null && value.size != 8)) {
                            "Invalid installationId size, got ${value?.size} bytes"
                        }

                        installationId = value?.let { it.toHexString() }

                        tlv = values.firstOrNull { it.tagNumber == 0x02L }
                        value = tlv?.value

                        require(!(value != null && value.size != 4)) {
                            "Invalid unitId size, got ${value?.size} bytes"
                        }

                        unitId = value?.let { it.toHexString() }
                    }
                }
                PayloadVersion.VERSION_BLE_1 -> {}
                PayloadVersion.VERSION_BLE_2 -> {
                    if (fromPayload != null) {
                        val values = fromPayload.parseTlvs()

                        // This version numbers its tags from 0, so here tag 1 is the unit id,
                        // whereas in VERSION_NFC_2 tag 1 is the installation id.
                        var tlv = values.firstOrNull { it.tagNumber == 0x00L }
                        var value = tlv?.value

                        require(!(value != null && value.size != 8)) {
                            "Invalid installationId size, got ${value?.size} bytes"
                        }

                        installationId = value?.let { it.toHexString() }

                        tlv = values.firstOrNull { it.tagNumber == 0x01L }
                        value = tlv?.value

                        require(!(value != null && value.size != 4)) {
                            "Invalid unitId size, got ${value?.size} bytes"
                        }

                        unitId = value?.let { it.toHexString() }
                    }
                }
            }
        } catch (e: Throwable) {
            // Wraps every other failure, such as one thrown by parseTlvs, so callers only need to
            // catch IllegalArgumentException.
            throw (if (e is IllegalArgumentException) e else IllegalArgumentException(e))
        }
    }
}
