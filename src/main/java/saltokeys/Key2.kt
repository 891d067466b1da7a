package saltokeys

import app.ble.BleTagSet
import app.ble.KeyId
import app.ble.ServiceUuids

/**
 * A digital key: the hex TLV string the backend issues for a reservation, decoded into its tag
 * records by BleTagSet (which throws error 402 when the string is not a key).
 */
class Key2(hexData: String) : BleTagSet(hexData) {
    /** The key's IDD record in hex: the part that identifies the key to a lock. */
    val keyId: String
        get() = getTag(KeyId(ServiceUuids.getSixthUuid()))?.toHexString() ?: ""
}
