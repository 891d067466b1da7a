/*
 * Looks up reservation info by booking code and passes the parsed ReservationInfo to a
 * ReservationInfoListener. doInBackground builds the URL from resources with the code as a query
 * parameter and calls ApiClient off the main thread. onPostExecute, on the main thread, maps the
 * result to a ResultCode; this task is the only one here that treats a status besides 200
 * specially, mapping 410 to INVALID_RESERVATION. A null tuple gives NO_INTERNET_CONNECTION, a
 * parsed 200 body gives SUCCESS, and every other case gives INTERNAL_ERROR.
 */
package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.app.data.ReservationInfo
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

class FetchReservationInfoTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: ReservationInfoListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    protected override fun doInBackground(vararg bookingCodes: String): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            // Only bookingCodes[0] is read, so the task must be started with at least one code.
            val code = bookingCodes[0]
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.reservationInfoPath))
                    .appendQueryParameter(context.getString(R.string.bookingCodeParam), code)
                    .build().toString()
            return ApiClient().fetchReservationInfo(url)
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
                // An empty body is turned away before Gson, which would otherwise yield null with
                // no error.
                if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)
                try {
                    // A JSON null body parses to null and is still reported as SUCCESS.
                    val res: ReservationInfo? = Gson().fromJson(responseJson, ReservationInfo::class.java)
                    listener.onResult(res, ResultCode.SUCCESS)
                } catch (e: JsonSyntaxException) {
                    listener.onResult(null, ResultCode.INTERNAL_ERROR)
                }
            }
            // 410 is the only non-200 status given its own code, so callers can tell this case
            // apart from server or request errors.
            410 -> listener.onResult(null, ResultCode.INVALID_RESERVATION)
            // 500, 400, 401 and every unlisted status fall into INTERNAL_ERROR.
            500 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            400 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            401 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            else -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
        }
    }

    interface ReservationInfoListener {
        fun onResult(reservation: ReservationInfo?, result: ResultCode)
    }
}
