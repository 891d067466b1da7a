/*
 * Exercises the lock-A scanner page through the app harness. Registering a reservation code brings
 * up the page, and the tests then check its labels, the foreground scan service's notification, a
 * reader tap ending in a door event upload, the refresh loop, check-out from the app and from the
 * desk, and the menu's web page. Periodic work is driven by idling the main looper for 30 seconds
 * of simulated time, which the tests rely on to reach the page's next refresh. Results from
 * background work are awaited with waitFor rather than read at once.
 */
package app.reservation

import android.Manifest
import android.app.Service
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppHarness
import app.menu.MenuBottomSheetFragment
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.ReaderScanService
import it.cydenia.app.R
import it.cydenia.app.activities.WebViewActivity
import it.cydenia.app.common.PageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import result.ResultCode
import stubs.device.ReaderDevice
import stubs.server.HotelBackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockAScannerPageTest : AppHarness() {
    /**
     * Searches inside the current page's view; throws if there is no page or the page has no view.
     */
    private fun view(id: Int): View = page!!.requireView().findViewById(id)

    /** The lock-A page with its key, scanning in the foreground service that Android starts. */
    private fun scanning(): Service {
        // Granted before the page appears, so its scan start is not refused for lack of them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        register("A-100")
        // Waits for the active status text before reading the started service, so the start
        // request has been made by then.
        waitFor { (view(R.id.txt_status) as TextView).text == app.getString(R.string.placePhoneOnReaderActive) }
        // Robolectric records started services but does not run them. Building the service from
        // the recorded intent and calling startCommand plays Android's part.
        return Robolectric.buildService(ReaderScanService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun aGoodCodeRunsTheChainToThisPageWithTheKeysDoor() {
        register("A-100")
        assertTrue(page is ScannerFragment)
        // The key list fills asynchronously after the page appears, so it is awaited before the
        // labels are read.
        waitFor { MobileKeysApi.getInstance().mobileKeys.listMobileKeys().isNotEmpty() }
        assertEquals("101", (view(R.id.txt_door_number) as TextView).text.toString())
        assertEquals("Hotel Aurora", (view(R.id.txt_company_name) as TextView).text.toString())
    }

    @Test
    fun scanningPostsTheNotification() {
        // The notification that the running service passed when it went to the foreground.
        val notification = shadowOf(scanning()).lastForegroundNotification
        assertEquals("cydenia_unlock", notification.channelId)
        assertEquals(app.getString(R.string.notificationTitle), shadowOf(notification).contentTitle)
    }

    @Test
    fun aTapAtTheReaderRecordsADoorEventUploadedOnTheNextRefresh() {
        scanning()
        // Reader for door 101, using the credential server's site key, the door of A-100's key.
        val reader = ReaderDevice("00:11:22:33:44:01", 1, "101", credentials.siteKey())
        reader.advertise(-50)
        waitFor { reader.openings() == 1 }
        // The opening is recorded first on the phone; the backend has no event yet.
        assertTrue(backend.doorEvents().isEmpty())
        // Thirty seconds of simulated time let the page's periodic refresh run, which uploads the
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { backend.doorEvents().size == 1 }
        assertEquals("101", backend.doorEvents()[0].get("Door").asString)
        assertEquals("A-100", backend.doorEvents()[0].get("ReservationCode").asString)
    }

    @Test
    fun aRefreshTapKeepsOneRefreshLoop() {
        register("A-100")
        waitFor { view(R.id.btn_refresh).isEnabled }
        view(R.id.btn_refresh).performClick()
        idle()
        waitFor { activity.findFragment(PageType.LOADING) == null }
        // Taken only after the loading page is gone, so the manual refresh's own key request is
        // already counted.
        val before = credentials.keyRequests()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { credentials.keyRequests() > before }
        // The sleep and idle give any second refresh loop time to send an extra request before the
        // count is checked.
        Thread.sleep(500)
        idle()
        // Exactly one more request after one refresh period means a single loop is running.
        assertEquals(before + 1, credentials.keyRequests())
    }

    @Test
    fun checkOutEndsTheEndpointAndReturnsToTheRegisterPageForTheNextReservation() {
        register("A-100")
        waitFor { view(R.id.btn_check_out).isEnabled }
        view(R.id.btn_check_out).performClick()
        // button1 is the dialog's positive button, which confirms the check-out.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitFor { page is ReservationFragment }
        assertNull(activity.findFragment(PageType.LOADING))
        // Check-out marks the reservation on the backend and also leaves the lock-A endpoint no
        // longer set up.
        assertTrue(backend.reservation("A-100").checkedOut)
        assertFalse(MobileKeysApi.getInstance().mobileKeys.isEndpointSetupComplete)

        // A second reservation registers in the same app, so check-out must leave room for a new
        // endpoint setup.
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "A-110"; doorId = "110"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            companyId = 7; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = "INV-110"
        })
        typeCode("A-110")
        waitFor { page is ScannerFragment }
        waitFor { (view(R.id.txt_door_number) as TextView).text.toString() == "110" }
        // Only the new door's key is listed; none from A-100 is left.
        assertEquals(listOf("x:1:110"), MobileKeysApi.getInstance().mobileKeys.listMobileKeys().map { it.label })
    }

    @Test
    fun aDeskCheckOutBringsThePageBackToTheRegisterPageAtItsNextRefresh() {
        register("A-100")
        waitFor { view(R.id.btn_check_out).isEnabled }
        // The check-out happens on the backend only; the page learns of it at its next refresh.
        assertEquals(ResultCode.SUCCESS, deskCheckOut("A-100"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { page is ReservationFragment }

        // Destroying and relaunching checks that the ended reservation is not restored at start.
        controller.pause().stop().destroy()
        launch()
        assertTrue(page is ReservationFragment)
    }

    @Test
    fun theMenuOpensTheBottomSheetAndAnItemOpensTheWebPage() {
        register("A-100")
        view(R.id.btn_web_view).performClick()
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<MenuBottomSheetFragment>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.MENU_LIST)
        // Measured and laid out by hand so that its rows exist as child views for texts and
        // getChildAt.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(listOf("Spa", "Map"), texts(list))
        // The first row, Spa, should start the web activity.
        list.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The URL is read from the WebView that the activity puts as the first child of its
        // content view.
        assertEquals("http://localhost:8765/spa",
            shadowOf(web.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
                as android.webkit.WebView).lastLoadedUrl)
    }
}
