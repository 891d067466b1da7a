/*
 * Fetches a reservation and passes the parsed Reservation to a ReservationListener. Unlike the
 * other fetch tasks, the URL carries no query parameter: two string arguments are packed into
 * PhoneCredentials and sent through ApiClient.fetchReservation. onPostExecute maps a null tuple to
 * NO_INTERNET_CONNECTION, a parsed 200 body to SUCCESS, and a 200 body Gson rejects to
 * INVALID_RESERVATION_CODE rather than INTERNAL_ERROR. Every other status gives INTERNAL_ERROR.
 */
package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.app.data.PhoneCredentials
import it.cydenia.app.data.Reservation
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

class FetchReservationTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: ReservationListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    protected override fun doInBackground(vararg reservationCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            // The URL is just the base URL plus the reservation detail path; the codes travel in
            // the credentials object instead.
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.reservationDetailPath))
                    .build().toString()

            // Exactly two non-null arguments are required and their order is swapped: the second
            // argument goes first into PhoneCredentials and the first goes second. A missing or
            // null argument throws in the background thread, before any request is made.
            val phoneCredentials = PhoneCredentials(reservationCodes[1]!!, reservationCodes[0]!!)
            return ApiClient().fetchReservation(url, phoneCredentials)
        } else {
            return null
        }
    }

    override fun onPostExecute(tuple: ServerResponseTuple?) {
        if (tuple == null) {
            listener.onResult(null, ResultCode.NO_INTERNET_CONNECTION)
            return
        }

        val responseCode = (tuple.responseCode)
        when (responseCode) {
            200 -> {
                val responseJson = (tuple.jsonData) ?: return listener.onResult(null, ResultCode.INTERNAL_ERROR)
                // An empty body is rejected before Gson because empty input parses to null without
                // throwing.
                if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)
                try {
                    val res: Reservation? = Gson().fromJson(responseJson, Reservation::class.java)
                    listener.onResult(res, ResultCode.SUCCESS)
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON here means an invalid code, not an internal error as in the
                    // sibling tasks.
                    listener.onResult(null, ResultCode.INVALID_RESERVATION_CODE)
                }
            }
            // 500, 400, 401 and every other non-200 code map to INTERNAL_ERROR.
            500 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            400 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            401 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            else -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
        }
    }

    interface ReservationListener {
        fun onResult(reservation: Reservation?, result: ResultCode)
    }
}
