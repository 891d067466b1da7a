package com.assaabloy.mobilekeys.api.ble.reader.session.link.params

import com.assaabloy.mobilekeys.api.ble.OpeningType

/**
 * How a reader is reached: its protocol version, transmit power (dBm), the RSSI (dBm) from which it is in
 * motion range, in seamless range and until which it stays in range, its enhanced-tap and network support,
 * its network address and the opening types it offers.
 */
class LinkParameters(
    val version: Byte,
    val txPower: Int,
    val motionRangeRssi: Int,
    val seamlessRangeRssi: Int,
    val exitRangeRssi: Int,
    val enhancedTapSupported: Boolean,
    val networkSupported: Boolean,
    val networkAddress: String?,
    val openingTypes: Set<OpeningType>
)
