package com.assaabloy.mobilekeys.api.ble

/** Decides, for a reader that a trigger opens, whether the opening goes over Bluetooth LE. */
fun interface AttemptBlePredicate {

    fun attemptBle(reader: Reader, openingType: OpeningType): Boolean
}
