/*
 * Base for Robolectric tests. Before each test it starts the backend and credential servers at the
 * resource addresses and seeds one company with two menu items and two reservations, one per lock
 * provider; after each test it stops both. Tests call launch or register, drive the UI with
 * typeCode and poll with waitFor, which idles the main looper while AsyncTasks and HTTP calls
 * finish on other threads. page, texts and dialog then read back what the screen shows.
 */
package app

import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.cydenia.app.R
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.common.PageType
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import request.CheckReservationTask
import result.ResultCode
import stubs.server.CredentialServer
import stubs.server.HotelBackendServer
import java.lang.ref.WeakReference

/** The phone (Bluetooth LE on, location on), the stand-in servers with one hotel, and the app's screen. */
abstract class AppHarness {
    companion object {
        /** The lock-B key of B-200's door: its IDD and AES key (the lock stand-in checks both). */
        const val IDD = "1122334455667788"
        /**
         * Both constants are concatenated into B-200's saltoKey below, so changing either changes
         * that key.
         */
        const val AES_KEY = "00CF3BA3E3CC6CC2887CA4115725F521"
    }

    val app = RuntimeEnvironment.getApplication()
    lateinit var backend: HotelBackendServer
    lateinit var credentials: CredentialServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startStandIns() {
        val base = Uri.parse(app.getString(R.string.baseUrl))
        backend = HotelBackendServer().start(base.port, base.path!!)
        // Company 7 is the one both reservations name in companyId.
        backend.addCompany(HotelBackendServer.Company().apply {
            id = 7; name = "Hotel Aurora"; street = "Via Roma 1"; city = "Roma"; cap = "00100"; country = "IT"
            tel = "+39061234567"; mail = "info@aurora.example"; homepage = "http://localhost/"
            // One http item and one geo item.
            menu.add(HotelBackendServer.MenuItem(0, "Spa", "http://localhost:8765/spa"))
            menu.add(HotelBackendServer.MenuItem(1, "Map", "geo:0,0?q=Roma"))
        })
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "A-100"; doorId = "101"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            companyId = 7; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = "INV-100"
        })
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "B-200"; doorId = "202"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            // B-200 carries a lock-B key string built from the constants; A-100 carries an
            // invitation code instead.
            companyId = 7; lockProvider = HotelBackendServer.LOCK_SALTO; saltoKey = "C510" + "A5".repeat(16) + "C608" + IDD + "C710" + AES_KEY
        })
        val credentialUrl = Uri.parse(app.getString(R.string.credentialServerUrl))
        credentials = CredentialServer(backend, 1).start(credentialUrl.port, credentialUrl.path!!)
        // BLE feature, adapter on and both location providers on; setBluetooth lets a test switch
        // the adapter later.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        setBluetooth(true)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun stopStandIns() {
        credentials.stop()
        backend.stop()
    }

    fun setBluetooth(on: Boolean) {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
    }

    fun launch(): MainActivity {
        // controller is lateinit, so launch must run before activity, page, typeCode or dialog are
        // read.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so main-thread callbacks
     * such as onPostExecute get delivered; a final check after the deadline fails with "timed
     * out".
     */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertTrue("timed out", done())
    }

    /** Checks the reservation out as the hotel's desk does, through the app's CheckReservationTask; its result. */
    fun deskCheckOut(reservationCode: String): ResultCode {
        // The listener fires on the main thread during an idle inside waitFor; result!! cannot
        // throw, because waitFor has already asserted result is set.
        var result: ResultCode? = null
        CheckReservationTask(WeakReference(app), object : CheckReservationTask.StatusListener {
            override fun onResult(code: ResultCode) { result = code }
        }).execute(reservationCode)
        waitFor { result != null }
        return result!!
    }

    /** The page on top in the activity's container. */
    val page: Fragment?
        get() = activity.supportFragmentManager.fragments.lastOrNull { it.id == R.id.fragment_container && it.isAdded }

    /** The texts of the shown views below a view. */
    fun texts(view: View?): List<String> = when {
        // Hidden views give nothing; TextView is tested before ViewGroup and children keep their
        // order, so texts come out in layout order.
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only the latest dialog counts: null once it is dismissed, even if an earlier one still
     * shows.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun typeCode(code: String) {
        // Expects the register page, since it looks up reservationCodeInput and searchButton;
        // page!! throws if no page is added.
        page!!.requireView().findViewById<TextView>(R.id.reservationCodeInput).text = code
        page!!.requireView().findViewById<View>(R.id.searchButton).performClick()
    }

    /** Types the code on the register page and waits until a page other than register or loading shows. */
    fun register(code: String) {
        launch()
        typeCode(code)
        // Only the scanner page ends the wait; any other page runs on to the 10 s timeout and
        // fails.
        waitFor { page?.tag == PageType.SCANNER.toString() }
    }
}
