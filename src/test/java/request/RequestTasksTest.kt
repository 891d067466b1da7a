/*
 * Runs FetchReservationTask under Robolectric against the stub hotel backend, which holds
 * reservation R-100 before each test. fetchReservation starts the task and waits for its listener;
 * one test checks the parsed fields, the other the ResultCode each failure gives as the backend's
 * state changes between calls.
 */
package request

import app.AppHarness
import it.cydenia.app.data.Reservation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import result.ResultCode
import stubs.server.HotelBackendServer
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class RequestTasksTest : AppHarness() {
    @Before
    fun addReservation() {
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "R-100"; doorId = "101_A"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            companyId = 7; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = "INV-100"
        })
    }

    private fun fetchReservation(code: String): Pair<Reservation?, ResultCode> {
        var answer: Pair<Reservation?, ResultCode>? = null
        // The result arrives only through the listener, so it is kept in answer, and waitFor waits
        // until it is set.
        FetchReservationTask(WeakReference(app), object : FetchReservationTask.ReservationListener {
            override fun onResult(reservation: Reservation?, result: ResultCode) {
                answer = reservation to result
            }
        }).execute(code, "CYDENIA1ANDROID")
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun goodCodeGivesTheParsedReservation() {
        val (reservation, result) = fetchReservation("R-100")
        assertEquals(ResultCode.SUCCESS, result)
        // The backend stores door id 101_A, but the parsed reservation must report 101.
        assertEquals("101", reservation!!.getDoorID())
        assertEquals("INV-100", reservation.invitationCode)
        assertEquals(7, reservation.companyID)
        assertEquals(HotelBackendServer.LOCK_ASSA, reservation.lockProvider)
    }

    @Test
    fun failuresGiveTheirResultCodes() {
        assertEquals(ResultCode.INVALID_RESERVATION_CODE, fetchReservation("NOPE").second)
        // The calls must run in this order. The unknown code is tried while the backend still
        // answers. Out-of-service mode then gives INTERNAL_ERROR with no reservation. Only after
        // stop() is there no connection at all.
        backend.setOutOfService(true)
        val (reservation, result) = fetchReservation("R-100")
        assertNull(reservation)
        assertEquals(ResultCode.INTERNAL_ERROR, result)
        backend.stop()
        assertEquals(ResultCode.NO_INTERNET_CONNECTION, fetchReservation("R-100").second)
    }
}
