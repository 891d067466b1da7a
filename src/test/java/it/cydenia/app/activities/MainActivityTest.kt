/*
 * Checks what the main activity shows at start. With nothing saved it shows the register page.
 * While Bluetooth is off it shows an error page, which a Bluetooth state broadcast replaces once
 * the adapter is on. With both location providers off it shows a dialog.
 */
package it.cydenia.app.activities

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.widget.TextView
import app.AppHarness
import app.reservation.PlaceholderFragment
import app.reservation.ReservationFragment
import it.cydenia.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {
    @Test
    fun startWithNothingSavedShowsTheRegisterPage() {
        launch()
        assertTrue(page is ReservationFragment)
        assertNull(dialog)
    }

    @Test
    fun bluetoothOffShowsTheErrorPageAndOnRemovesIt() {
        setBluetooth(false)
        launch()
        assertTrue(page is PlaceholderFragment)
        // The error page shows just the one message text.
        assertEquals(listOf(app.getString(R.string.MESSAGE)), texts(page!!.view))

        setBluetooth(true)
        // The broadcast, not the relaunch, is what makes the page change; the adapter is already
        // enabled when it is sent.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON))
        idle()
        assertTrue(page is ReservationFragment)
    }

    @Test
    fun locationOffShowsItsDialog() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both providers are turned off before launch.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        launch()
        assertEquals(app.getString(R.string.location_disabled_message),
            dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
