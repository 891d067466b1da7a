package com.assaabloy.mobilekeys.api.ble.protocol.session

/** Opens the credential side of a reader session. */
fun interface ReaderFactory {

    fun createConnection(): Connection
}
