package com.assaabloy.mobilekeys.api.ble.protocol.session

/** The credential side of a reader session: turns each command from the reader into the phone's response. */
interface Connection {

    fun isConnected(): Boolean

    fun isClosed(): Boolean

    fun reconnect()

    fun close()

    fun transform(command: ByteArray): ByteArray
}
