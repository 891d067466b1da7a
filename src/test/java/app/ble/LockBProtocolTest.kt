package app.ble

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import saltoerrors.SaltoError
import saltokeys.Key2
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The rules of lock system B's protocol that an opening rests on, through app/ble's classes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockBProtocolTest {
    private val kn = "000102030405060708090A0B0C0D0E0F"
    private val records = "C510${kn}C6081122334455667788C710${"5A".repeat(16)}"
    private val generalPurpose = "C4040CC801AA" // record 8 = AA, flags WRITABLE|READABLE, in the wrapper record 4

    private fun bytes(hex: String) = HexUtil.parseBytes(hex)

    @Test
    fun tlvAndKeyTagCoding() {
        // multi-byte tag number (200) and long-form length (300 bytes)
        val tlv = TlvCodec().encodeAll(listOf(Tlv(TlvClass.Private, ContentType.Primitive, 200, ByteArray(300) { 7 })))
        assertEquals("DF8148" + "82012C", tlv.copyOfRange(0, 6).toHexString())
        val decoded = TlvCodec().decode(tlv).single()
        assertEquals(200L, decoded.tagNumber)
        assertEquals(TlvClass.Private, decoded.tlvClass)
        assertArrayEquals(ByteArray(300) { 7 }, decoded.value)
        assertEquals(1, (tlv + tlv).parseTlvs(0, tlv.size).size) // a length in bytes ends at the first item

        val key = Key2(records + generalPurpose)
        assertTrue(key.isValid())
        assertEquals("1122334455667788", key.keyId)
        val wrapped = key.getTag(KeyId(bytes("08")))!!
        assertArrayEquals(bytes("AA"), wrapped.rawData)
        assertFalse(wrapped.persistent)
        assertEquals(setOf(DataFileRecord.AccessFlag.WRITABLE, DataFileRecord.AccessFlag.READABLE), wrapped.accessFlags!!.toSet())
        assertEquals(records + generalPurpose, key.serialize())
        assertFalse(Key2(records.replace("C710${"5A".repeat(16)}", "C7025A5A")).isValid())
        for (bad in listOf(records.substringBefore("C710"), "not hex")) {
            assertEquals(402, runCatching { Key2(bad) }.exceptionOrNull().let { (it as SaltoError).code })
        }
    }

    @Test
    fun framing() {
        // protocol info: header 01, version little endian, installation (tag 0) and unit (tag 1)
        val info = BleParameters("010001C0080011223344556677C10400000065", BleVersion.VERSION_BLE_2)
        assertEquals("01", info.header)
        assertEquals("0100", info.address)
        assertEquals("0011223344556677", info.payload!!.installationId)
        assertEquals("00000065", info.payload!!.unitId)

        // a lock's result: code, then signature (tag 1) and audit data (tag 2) as the audit trail
        val signature = "C3".repeat(16)
        val audit = "A1".repeat(13)
        val opened = OpResultReport(bytes("02C110${signature}C20D$audit")).getAuditTrail()
        assertEquals(2, opened.resultCode())
        val json = JSONObject(String(Base64.decode(opened.audit, Base64.NO_WRAP)))
        assertEquals("v1", json.getString("version"))
        assertArrayEquals(bytes(audit + signature), Base64.decode(json.getString("data"), Base64.NO_WRAP))
        val refused = OpResultReport(bytes("03")).getAuditTrail()
        assertEquals(3, refused.resultCode())
        assertNull(refused.audit)

        // the advertised status: manufacturer data 99 01, code, spare, type
        val status = ScanRecord2.parser.parseStatus(ScanRecord2.parser.parse(bytes("020106" + "06FF9901010001"))[0xFF]!!)!!
        assertTrue(status.isHeaderValid)
        assertEquals(1, status.code.toInt())
        assertTrue(status.isNear)
    }

    /** The secure channel of the HCE stack: mutual authentication under the key's kN, then a session key. */
    @Test
    fun secureChannelCryptoExchange() {
        val key = Key2(records + generalPurpose)
        val stack = JustinStackLayer(object : StackCoordinator {}, object : StackOutput {
            override fun getKey() = key
            override fun parseResponse(data: ByteArray) = throw UnsupportedOperationException()
        })
        // step 1, plain: the stack answers E_kN(01 ‖ RndB ‖ CRC), IV zero
        val answer1 = stack.process(bytes("0101"))
        val plain1 = aes(Cipher.DECRYPT_MODE, bytes(kn), ByteArray(16), answer1.copyOfRange(1, 33))
        assertEquals(1, plain1[0].toInt())
        assertArrayEquals(crcA(plain1.copyOfRange(0, 17)), plain1.copyOfRange(17, 19))
        val rndB = plain1.copyOfRange(1, 17)

        // step 2, encrypted (IV chained from the last block): E_kN(02 ‖ RndA ‖ RndB rotated ‖ CRC)
        val rndA = ByteArray(16) { (0x40 + it).toByte() }
        val body = byteArrayOf(2) + rndA + HexUtil.rotate(rndB, Direction.RIGHT)
        val request2 = aes(Cipher.ENCRYPT_MODE, bytes(kn), answer1.copyOfRange(17, 33), pad(body + crcA(body)))
        val answer2 = stack.process(byteArrayOf(3) + request2)
        val plain2 = aes(Cipher.DECRYPT_MODE, bytes(kn), request2.copyOfRange(32, 48), answer2.copyOfRange(1, 33))
        assertArrayEquals(byteArrayOf(2) + HexUtil.rotate(rndA, Direction.RIGHT), plain2.copyOfRange(0, 17))

        // in session: READ TAG 8 under the session key RndA[0..4] ‖ RndB[0..4] ‖ RndA[12..16] ‖ RndB[12..16]
        val session = rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
        val read = bytes("0208")
        val request3 = aes(Cipher.ENCRYPT_MODE, session, answer2.copyOfRange(17, 33), pad(read + crcA(read)))
        val answer3 = stack.process(byteArrayOf(2) + request3)
        val plain3 = aes(Cipher.DECRYPT_MODE, session, request3.copyOfRange(0, 16), answer3.copyOfRange(1, 17))
        assertArrayEquals(bytes("00AA") + crcA(bytes("00AA")), plain3.copyOfRange(0, 4))
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(data)

    // ISO/IEC 7816-4 padding: 80, then zeros up to the block
    private fun pad(data: ByteArray) = (data + byteArrayOf(0x80.toByte())).let { it + ByteArray((16 - it.size % 16) % 16) }

    // CRC_A of ISO/IEC 14443-3 (reflected 0x1021, initial 0x6363), least significant byte first
    private fun crcA(data: ByteArray): ByteArray {
        var crc = 0x6363
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
        }
        return byteArrayOf(crc.toByte(), (crc ushr 8).toByte())
    }
}
