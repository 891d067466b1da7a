package com.assaabloy.mobilekeys.api.ble.framing

/** The frames of the phone's answer and the position of the next one to write. */
class Outbox {

    var frames: List<BleFrame> = ArrayList()

    var position: Int = 0
}
