package app.result

/** The result codes a lock reports for an opening (the status byte of its 05 reply). */
object ResultCode {
    enum class Status {
        ACCEPTED,
        REJECTED,
        UNKNOWN_RESULT,
    }

    /** The door opened. */
    private const val OPENED: Byte = 0x02

    /** The lock refused the key. */
    private const val REFUSED: Byte = 0x03

    fun fromCode(code: Byte): Status = when (code) {
        OPENED -> Status.ACCEPTED
        REFUSED -> Status.REJECTED
        else -> Status.UNKNOWN_RESULT
    }
}
