/*
 * Holds a reader as the scanner tracks it. Each advertisement goes through update, which stores
 * the filtered signal strength and the time seen. The motion-range test compares that filtered
 * value with the descriptor's threshold, and the other link answers come straight from the
 * descriptor.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilter
import com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model.ReaderDescriptor
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice

/** A reader known by its address and descriptor; its signal strength is smoothed by its signal filter. */
class AddressOnlyReader(
    private val address: String,
    private val info: String,
    private val descriptor: ReaderDescriptor,
    private val signalFilter: SignalFilter
) : Reader, BleDevice {

    /**
     * Until the first update this holds Int.MIN_VALUE, so a reader not yet seen fails the
     * motion-range test for any higher threshold.
     */
    @Volatile
    private var rssi = Int.MIN_VALUE

    /**
     * Volatile so reads on other threads see the latest write; rssi and lastSeen are two separate
     * writes, not one.
     */
    @Volatile
    private var lastSeen = 0L

    override fun address(): String = address

    override fun rssi(): Int = rssi

    override fun isInMotionRange(): Boolean = rssi >= descriptor.linkParameters.motionRangeRssi

    override fun isEnhancedTapSupported(): Boolean = descriptor.linkParameters.enhancedTapSupported

    override fun isNetworkSupported(): Boolean = descriptor.linkParameters.networkSupported

    override fun networkAddress(): String? = descriptor.linkParameters.networkAddress

    override fun lastSeen(): Long = lastSeen

    override fun update(rssi: Int, timestampMs: Long) {
        // Only the filter sees the raw value; rssi() and the motion-range test use the filter's
        // output.
        this.rssi = signalFilter.filter(rssi)
        lastSeen = timestampMs
    }

    /** The reader as the tracker keeps it. */
    fun readerState(): BleDevice = this

    override fun toString(): String = "AddressOnlyReader($address, $info, rssi=$rssi)"
}
