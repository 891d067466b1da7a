package com.assaabloy.mobilekeys.api.ble

/** Smooths a reader's signal strengths: takes each new RSSI (dBm) and gives the filtered one. */
fun interface SignalFilter {

    fun filter(rssi: Int): Int
}
