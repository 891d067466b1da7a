/*
 * Fills an AdvertisementCache with AddressOnlyReader entries whose signal filter comes from the
 * given SignalFilterCreator, keyed by reader address. Stored entries are resolved back through
 * that reader's readerState.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.scan.cache.AdvertisementCache
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings
import com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model.ReaderDescriptor
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.BleController
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.ScanCallbackRegistry
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler

/**
 * Reader creator which accepts a SignalFilterCreator as dependency. Creates an AddressOnlyReader
 * whose signal filter comes from that creator.
 */
class SignalFilterReaderFactory(
    bleSettings: BleSettings,
    taskScheduler: TaskScheduler,
    bleScannerProxy: ScanCallbackRegistry,
    scanner: BleController,
    private val filterCreator: SignalFilterCreator
) : AdvertisementCache(
    bleSettings,
    taskScheduler,
    bleScannerProxy,
    scanner
) {
    /**
     * Asks filterCreator for a filter for this specific address, and passes both the descriptor's
     * info and the descriptor itself to the reader.
     */
    override fun createEntry(
        readerAddress: String,
        readerDescriptor: ReaderDescriptor
    ): BleDevice {
        return AddressOnlyReader(
            readerAddress, readerDescriptor.info,
            readerDescriptor,
            filterCreator.createFilter(readerAddress)
        )
    }

    /**
     * Expects an entry made by createEntry. A BleDevice that is not an AddressOnlyReader fails one
     * of the casts with ClassCastException.
     */
    override fun resolveEntry(
        device: BleDevice
    ): BleDevice {
        val reader = device as Reader
        return (reader as AddressOnlyReader).readerState()
    }
}
