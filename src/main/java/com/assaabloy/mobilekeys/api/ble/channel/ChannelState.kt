package com.assaabloy.mobilekeys.api.ble.channel

/**
 * The timers of a reader session (ChannelController). The session's files name them also by what they
 * time: APDU = PRIMARY, CONNECTION = SECONDARY, BLUETOOTH (disconnection) = TERTIARY, FRAGMENT = QUATERNARY.
 */
enum class ChannelState(val channelName: String) {
    PRIMARY("apdu"),
    SECONDARY("connection"),
    TERTIARY("disconnection"),
    QUATERNARY("fragment");

    companion object {

        @JvmField
        val APDU = PRIMARY

        @JvmField
        val CONNECTION = SECONDARY

        @JvmField
        val BLUETOOTH = TERTIARY

        @JvmField
        val FRAGMENT = QUATERNARY
    }
}
