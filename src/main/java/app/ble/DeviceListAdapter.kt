/*
 * Keeps an in-memory list of scanned BLE devices for an adapter view. Entries are keyed by
 * address, so a fresh scan result replaces the older entry for the same device instead of adding a
 * duplicate.
 */
package app.ble

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

open class DeviceListAdapter : BaseAdapter() {
    private val devices = ArrayList<ScannedDevice>()

    override fun getCount(): Int = devices.size

    override fun getItem(position: Int): Any = devices[position]

    /**
     * The item id is taken from the device's rssi value.
     */
    override fun getItemId(position: Int): Long = devices[position].rssi.toLong()

    override fun getView(position: Int, view: View, viewGroup: ViewGroup): View? {
        return null
    }

    /**
     * Picks the entry with the smallest rssi value, and returns null when the list is empty.
     */
    open fun getNearestDevice(): ScannedDevice? {
        return devices.minByOrNull { it.rssi }
    }

    open fun clear() {
        devices.clear()
    }

    open fun addOrReplaceDevice(device: ScannedDevice) {
        // Searches from the last index for an equal address. For example, with list [A, B], adding
        // a newer B overwrites index 1 and the count stays 2.
        val idx = devices.indices.reversed().find { devices[it].address == device.address } ?: -1
        if (idx >= 0) {
            devices[idx] = device
        } else {
            devices.add(device)
        }
    }
}
