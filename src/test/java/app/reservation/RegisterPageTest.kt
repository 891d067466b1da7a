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

@RunWith(RobolectricTestRunner::class)
class RegisterPageTest : AppHarness() {
    private fun dialogTitle() = dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun unknownCodeShowsTheInvalidReservationDialogAndAnEmptyFieldStartsNothing() {
        launch()
        typeCode("")
        idle()
        assertNull(activity.findFragment(PageType.LOADING))
        assertNull(dialog)

        typeCode("NOPE")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.invalidReservationTitle), dialogTitle())
        assertTrue(page is ReservationFragment)
    }

    @Test
    fun noConnectionShowsTheNoInternetDialog() {
        launch()
        backend.stop()
        typeCode("A-100")
        waitFor { dialog != null }
        assertEquals(app.getString(R.string.noInternetTitle), dialogTitle())
        assertTrue(page is ReservationFragment)
    }
}
