/*
 * Tests how the register page handles codes. An empty field, an unknown code, a lock-A reservation
 * without an invitation code, a company the backend does not know and a stopped backend each leave
 * the app on the register page or show a dialog. A good code reaches the scanner page after its
 * detail, company, style and menu requests.
 */
package app.reservation

import android.widget.TextView
import app.AppHarness
import it.cydenia.app.R
import it.cydenia.app.common.PageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.HotelBackendServer

@RunWith(RobolectricTestRunner::class)
class RegisterPageTest : AppHarness() {
    /**
     * Needs a dialog to be showing; reads the AppCompat alert's title view.
     */
    private fun dialogTitle() = dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun unknownCodeShowsTheInvalidReservationDialogAndAnEmptyFieldStartsNothing() {
        launch()
        // An empty code starts no loading page and shows no dialog.
        typeCode("")
        idle()
        assertNull(activity.findFragment(PageType.LOADING))
        assertNull(dialog)

        typeCode("NOPE")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.invalidReservationTitle), dialogTitle())
        assertTrue(page is ReservationFragment)

        // A lock-A reservation without invitation code stops at the same dialog; a good code still goes on.
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "A-101"; doorId = "102"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            companyId = 7; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = ""
        })
        dialog!!.dismiss()
        typeCode("A-101")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.invalidReservationTitle), dialogTitle())
        assertNull(activity.findFragment(PageType.LOADING))
        dialog!!.dismiss()
        typeCode("A-100")
        waitFor { page?.tag == PageType.SCANNER.toString() }
        // Three reservation lookups, for NOPE, A-101 and A-100 (the empty code made none), then
        // the company, style and menu loads for the good code.
        assertEquals(listOf("reservation-detail", "reservation-detail", "reservation-detail", "company", "style", "menu"),
            backend.requests().take(6))
    }

    @Test
    fun aHotelTheBackendDoesNotKnowShowsTheInternalErrorDialog() {
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "A-102"; doorId = "103"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            // companyId 99 has no company entry on the backend.
            companyId = 99; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = "INV-102"
        })
        launch()
        typeCode("A-102")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.internalErrorTitle), dialogTitle())
        assertNull(activity.findFragment(PageType.LOADING))
    }

    @Test
    fun noConnectionShowsTheNoInternetDialog() {
        launch()
        // Stopped after launch, so the failure hits the code lookup itself.
        backend.stop()
        typeCode("A-100")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.noInternetTitle), dialogTitle())
        assertTrue(page is ReservationFragment)
    }
}
