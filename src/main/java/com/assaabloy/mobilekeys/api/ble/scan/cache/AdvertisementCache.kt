package com.assaabloy.mobilekeys.api.ble.scan.cache

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model.ReaderDescriptor
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.BleController
import com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback.ScanCallbackRegistry
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler

/**
 * The readers seen by the scanner, by address. A reader seen for the first time gets the descriptor of
 * the connection settings (the advertisement's own content is not read: its format is not in the first
 * commit); while scanning, a cleanup drops the readers not seen for the cleanup interval.
 */
abstract class AdvertisementCache(
    private val settings: BleSettings,
    private val scheduler: TaskScheduler,
    private val registry: ScanCallbackRegistry,
    private val controller: BleController
) {

    private val entries = LinkedHashMap<String, BleDevice>()

    private val cleanupTask = Runnable { cleanUp() }

    protected abstract fun createEntry(readerAddress: String, readerDescriptor: ReaderDescriptor): BleDevice

    protected abstract fun resolveEntry(device: BleDevice): BleDevice

    @Synchronized
    fun process(device: ScannedDevice): BleDevice {
        val known = entries[device.address]
        if (known != null) {
            val entry = resolveEntry(known)
            entry.update(device.rssi, device.timestamp)
            entries[device.address] = entry
            registry.onReaderUpdated(entry)
            return entry
        }
        val entry = createEntry(device.address, settings.getReaderConnectionParams().createConnectionConfig())
        entry.update(device.rssi, device.timestamp)
        entries[device.address] = entry
        registry.onReaderAppeared(entry)
        if (entries.size == 1) {
            controller.onReadersInRange()
        }
        return entry
    }

    @Synchronized
    fun listReaders(): List<Reader> = entries.values.filterIsInstance<Reader>()

    @Synchronized
    fun clear() {
        scheduler.remove(cleanupTask)
        entries.clear()
    }

    private fun startCleanup() {
        scheduler.remove(cleanupTask)
        scheduler.postDelayed(cleanupTask, settings.scanCleanupInterval())
    }

    private fun stopCleanup() {
        scheduler.remove(cleanupTask)
    }

    @Synchronized
    private fun cleanUp() {
        val oldest = SystemClock.elapsedRealtime() - settings.scanCleanupInterval()
        val gone = entries.values.filter { it.lastSeen() < oldest }
        for (entry in gone) {
            entries.remove(entry.address())
            registry.onReaderDisappeared(entry)
        }
        if (gone.isNotEmpty() && entries.isEmpty()) {
            controller.onNoReadersInRange()
        }
        scheduler.postDelayed(cleanupTask, settings.scanCleanupInterval())
    }

    companion object {

        /** Starts (selector sum 1) or stops (sum 0) the cleanup of the cache in args[0]. */
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, hash: Int): Any? {
            val cache = args[0] as AdvertisementCache
            if (first + second == 1) {
                cache.startCleanup()
            } else {
                cache.stopCleanup()
            }
            return null
        }
    }
}
