package com.assaabloy.mobilekeys.api.ble.reader.connection

import com.assaabloy.mobilekeys.api.ble.channel.ChannelState

/** Told of the frames of a reader session, of its end of transmission and of a timer that ran out. */
interface SessionTimeoutListener {

    fun onTimeout(state: ChannelState)

    fun onSendingFragment(bytes: ByteArray)

    fun onFragmentReceived(bytes: ByteArray)

    fun onEotReceived(bytes: ByteArray)
}
