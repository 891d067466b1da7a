package app.ble

/**
 * The one-byte ids of a digital key's tag records (private-class TLV tag numbers in the key):
 * 1st audit and operation result, written back by the lock (empty, writable placeholder);
 * 2nd read/write operation (empty, writable placeholder); 3rd unlocking mode (OFFICE_MODE);
 * 4th wrapper of the general-purpose records (flags byte + TLV); 5th kN, the key number the
 * secure channel starts from; 6th IDD, the identification data presented to the lock;
 * 7th the 16-byte AES key that signs the lock's nonce.
 */
object ServiceUuids {
    fun getFirstUuid(): ByteArray = byteArrayOf(0x01)
    fun getSecondUuid(): ByteArray = byteArrayOf(0x02)
    fun getThirdUuid(): ByteArray = byteArrayOf(0x03)
    fun getFourthUuid(): ByteArray = byteArrayOf(0x04)
    fun getFifthUuid(): ByteArray = byteArrayOf(0x05)
    fun getSixthUuid(): ByteArray = byteArrayOf(0x06)
    fun getSeventhUuid(): ByteArray = byteArrayOf(0x07)
}
