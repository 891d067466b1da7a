package saltokeys

/**
 * What the lock reported for an opening (built by OpResultReport.getAuditTrail): its result code,
 * 2 meaning the door opened, and the audit trail (Base64 JSON) when the lock signed one.
 */
data class SaltoResult(val code: Byte, val audit: String?) {
    fun resultCode(): Int = code.toInt()
}
