package com.assaabloy.mobilekeys.api.ble.reader.connection

/** A timer of a reader session used against its state (e.g. armed twice). */
class ChannelException(message: String, val fatal: Boolean) : RuntimeException(message)
