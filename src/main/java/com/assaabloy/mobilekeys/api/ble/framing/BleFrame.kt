package com.assaabloy.mobilekeys.api.ble.framing

/**
 * One characteristic value of a reader session: a header byte (frame type in the top 3 bits, index in
 * the low 5 bits, as FrameFragmenter reads it) and a payload. The type codes are this project's own:
 * the first commit does not show them.
 */
class BleFrame(private val type: FrameType, private val index: Int, private val payload: ByteArray?) {

    enum class FrameType(val code: Int) {
        /** A message in one frame. */
        SINGLE(0),
        /** The first frame of a message in several; its index counts the frames that follow. */
        FIRST(1),
        MIDDLE(2),
        /** The last frame of a message in several. */
        LAST(3),
        /** The reader's end of transmission, which closes the session. */
        END(4);

        companion object {

            @JvmStatic
            fun fromHeader(header: Byte): FrameType {
                val code = (header.toInt() and 0xff) shr 5
                return values().firstOrNull { it.code == code }
                    ?: throw IllegalArgumentException("unknown frame type $code")
            }
        }
    }

    fun type(): FrameType = type

    fun index(): Int = index

    /** Whether this frame ends the session (the reader's end of transmission). */
    fun isLast(): Boolean = type == FrameType.END

    fun payload(): ByteArray = payload ?: ByteArray(0)

    fun toBytes(): ByteArray {
        val body = payload()
        val bytes = ByteArray(body.size + 1)
        bytes[0] = ((type.code shl 5) or (index and 31)).toByte()
        System.arraycopy(body, 0, bytes, 1, body.size)
        return bytes
    }
}
