package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.common.tools.HexUtils

/**
 * The reader's end of transmission: a status byte (0 = opened, 1 = access denied; this project's own
 * codes, the first commit does not show them) and the rest as payload.
 */
class EndOfTransmission(bytes: ByteArray) {

    val status: OpeningStatus = when (bytes.firstOrNull()?.toInt()) {
        0 -> OpeningStatus.SUCCESS
        1 -> OpeningStatus.ACCESS_DENIED
        else -> OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
    }

    val payload: ByteArray = if (bytes.size > 1) bytes.copyOfRange(1, bytes.size) else ByteArray(0)

    override fun toString(): String = "EndOfTransmission($status, ${HexUtils.toHex(payload)})"
}
