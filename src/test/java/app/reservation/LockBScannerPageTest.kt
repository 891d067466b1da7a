/*
 * Checks the lock-B scanner page through the app harness. Registering a lock-B reservation reaches
 * the page and shows its door and status; check-out returns to the register page and clears the
 * saved reservation; and the opening loop opens a lock and uploads the door event. The opening
 * test binds the SDK's BLE service and resets the SDK singleton and the connection cache before it
 * registers, since registration brings up the page that uses them.
 */
package app.reservation

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import app.ble.BleConnectionFactory
import app.ble.HexUtil
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.device.LockBDevice
import java.time.Duration
import android.view.View
import android.widget.TextView
import app.AppHarness
import it.cydenia.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import salto.SaltoSdk

@RunWith(RobolectricTestRunner::class)
class LockBScannerPageTest : AppHarness() {
    /**
     * Searches inside the current page's view; throws if there is no page or the page has no view.
     */
    private fun view(id: Int): View = page!!.requireView().findViewById(id)

    @Test
    fun aGoodCodeReachesThisPage() {
        register("B-200")
        assertTrue(page is SaltoScannerFragment)
        assertEquals("202", (view(R.id.doorNumber) as TextView).text.toString())
        assertEquals(app.getString(R.string.placePhoneOnReaderActive), (view(R.id.statusLabel) as TextView).text.toString())
    }

    @Test
    fun checkOutReturnsToTheRegisterPage() {
        register("B-200")
        view(R.id.checkOutButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitFor { page is ReservationFragment }
        assertTrue(backend.reservation("B-200").checkedOut)
        // The saved-reservation preference key is removed, not just emptied.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("cydenia_reservation"))
    }

    @Test
    fun theOpeningLoopOpensTheDoorAndUploadsItsDoorEvent() {
        // The lock gets the IDD and AES key that go with the B-200 reservation, so the
        // reservation's key can open it.
        val lock = LockBDevice("C4:7F:51:00:00:01", HexUtil.parseBytes("0011223344556677"),
            HexUtil.parseBytes("00000065"), HexUtil.parseBytes(IDD), HexUtil.parseBytes(AES_KEY))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val intent = Intent(app, JustinBleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            intent.component, Robolectric.setupService(JustinBleService::class.java).onBind(intent))
        // the SDK instance and the cached connections outlive a test's application
        SaltoSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (BleConnectionFactory::class.java.getDeclaredField("connectorCache").apply { isAccessible = true }
            .get(BleConnectionFactory) as MutableMap<*, *>).clear()
        register("B-200")
        // Each poll advertises again and advances one second of simulated time, so the page's
        // repeated attempts can find the lock. Polling ends once a door event has reached the
        // backend.
        waitFor {
            lock.advertise(-40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            backend.doorEvents().isNotEmpty()
        }
        // At least one opening, since the loop may open more than once before the event is
        // uploaded.
        assertTrue(lock.openings() >= 1)
        assertEquals("202", backend.doorEvents()[0].get("Door").asString)
    }
}
