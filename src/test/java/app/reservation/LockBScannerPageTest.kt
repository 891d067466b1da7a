package app.reservation

import android.preference.PreferenceManager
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

@RunWith(RobolectricTestRunner::class)
class LockBScannerPageTest : AppHarness() {
    private fun view(id: Int): View = page!!.requireView().findViewById(id)

    @Test
    fun aGoodCodeReachesThisPage() {
        register("B-200")
        assertTrue(page is ReservationFragment3)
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
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("cydenia_reservation"))
    }
}
