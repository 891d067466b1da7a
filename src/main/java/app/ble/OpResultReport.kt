/*
 * Parses a device's operation report: the first byte is the result code and, when the report has
 * at least four bytes, the remaining bytes are read as TLVs and the values of tags 1 and 2 are
 * kept. getAuditTrail joins the two values into a Base64-encoded JSON envelope and returns it with
 * the result code. getRawData returns the bytes stored at construction.
 */
package app.ble

import android.util.Base64
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory
import saltokeys.SaltoResult as ResultPayload
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * Represents the result report of an operation: a result code, followed by TLV parts
 * when the report is long enough.
 *
 * @param rawData The raw byte array representing the report.
 */
class OpResultReport(rawData: ByteArray) {

    private val logger: Logger = LoggerFactory.getLogger(OpResultReport::class.java)
    private val rawBytes: ByteArray

    private val resultCode: Byte

    /**
     * secondPart holds the tag 1 value and firstPart the tag 2 value; combineParts places
     * firstPart first.
     */
    private var secondPart: ByteArray? = null
    private var firstPart: ByteArray? = null

    init {
        when {
            // Empty input gives result code 0 and raw bytes of two zeros.
            rawData.isEmpty() -> {
                resultCode = 0
                rawBytes = byteArrayOf(0x00, 0x00)

            }
            // Reports of 1 to 3 bytes keep only the code. For example, [0x03, 0x07] gives code 3
            // and raw bytes [0x03, 0x00], so the trailing bytes are dropped.
            rawData.size < 4 -> {
                resultCode = rawData[0]
                rawBytes = byteArrayOf(resultCode, 0x00)
            }
            else -> {

                rawBytes = rawData
                resultCode = rawData[0]

                // TLV parsing starts after the code byte; a 10-byte report gives a 9-byte TLV
                // buffer.
                val brr = ByteArray(rawData.size - 1)
                System.arraycopy(rawData, 1, brr, 0, brr.size)

                val tlvParts = brr.parseTlvs()

                // If a tag appears more than once, the last value wins; other tags are ignored.
                for (tlv in tlvParts) {
                    if (tlv.tagNumber == 1L) {
                        secondPart = tlv.value

                    } else if (tlv.tagNumber == 2L) {
                        firstPart = tlv.value
                    }
                }
            }
        }

    }

    private fun combineParts(): ByteArray? {
        val tmp1 = firstPart
        val tmp2 = secondPart
        // Both tags are needed; if either is absent, the audit trail stays null.
        if (tmp1 != null && tmp2 != null) {
            val result = tmp1.concatWith(tmp2)

            return result

        }
        return null
    }

    fun getAuditTrail(): ResultPayload {

        var audit: String? = null

        try {
            val dataFinal = combineParts()

            if (dataFinal != null) {

                val jsonData = JSONObject()

                // The joined bytes are Base64-encoded and put in JSON as data, with version v1.
                // The JSON text is then Base64-encoded again, both times without line breaks.
                val base64Value = Base64.encodeToString(dataFinal, Base64.NO_WRAP)
                val version = "v1"

                jsonData.put("data", base64Value)
                jsonData.put("version", version)
                val jsonDataString = jsonData.toString()

                val jsonFinal = jsonDataString.toByteArray(Charset.forName("UTF-8"))
                audit = Base64.encodeToString(jsonFinal, Base64.NO_WRAP)

            }
        } catch (e: Exception) {
            // Any failure leaves audit null, so the result code is still returned.
            logger.error("Error parsing audit trail information")
        }

        return ResultPayload(resultCode, audit)
    }

    /**
     * Retrieves the raw data associated with the operation result.
     *
     * @return The raw bytes of the report.
     */
    fun getRawData(): ByteArray {
        return rawBytes
    }

    companion object {
    }

}
