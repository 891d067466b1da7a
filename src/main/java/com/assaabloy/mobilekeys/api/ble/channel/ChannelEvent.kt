package com.assaabloy.mobilekeys.api.ble.channel

/** A timer of a reader session that ran out: which one, and its delay in milliseconds. */
class ChannelEvent<T>(@JvmField val `object`: T, @JvmField val timestamp: Long)
