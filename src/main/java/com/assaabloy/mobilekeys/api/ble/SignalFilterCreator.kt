package com.assaabloy.mobilekeys.api.ble

/** Gives each reader, by its address, the filter that smooths the signal strengths seen of it. */
fun interface SignalFilterCreator {

    fun createFilter(address: String): SignalFilter
}
