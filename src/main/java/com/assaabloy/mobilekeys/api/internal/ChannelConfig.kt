package com.assaabloy.mobilekeys.api.internal

/** Which channel a reader session runs over: a network (socket) reader or the phone's NFC card emulation. */
enum class ChannelConfig {
    DEFAULT,
    HCE
}
