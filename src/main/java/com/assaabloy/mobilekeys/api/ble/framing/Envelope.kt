package com.assaabloy.mobilekeys.api.ble.framing

/** The reader's end-of-transmission payload with the payload the session settings add to it. */
class Envelope(val payload: ByteArray?) {

    var eotPayload: ByteArray? = null
}
