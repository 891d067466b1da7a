package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

/**
 * Only the first string passed to execute() is used, and at least one is required.
 */
class CheckReservationTask
/**
 * Constructor that defines the payload delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the result status. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context>, private val listener: StatusListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    // If the context was collected, the task returns null, which onPostExecute reports as a
    // missing connection.
    protected override fun doInBackground(vararg reservationCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        return if (context != null) {
            // appendQueryParameter encodes the code, so callers pass it raw.
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.reservationPath))
                    .appendQueryParameter(context.getString(R.string.reservationCodeParam), reservationCodes[0])
                    .build().toString()
            ApiClient().checkReservation(url)
        } else {
            null
        }
    }

    // AsyncTask calls this on the main thread, so the listener runs there.
    override fun onPostExecute(tuple: ServerResponseTuple?) {

        if (tuple == null) {
            listener.onResult(ResultCode.NO_INTERNET_CONNECTION)
            return
        }

        val responseCode = (tuple.responseCode)
        when (responseCode) {
            200 -> listener.onResult(ResultCode.SUCCESS)
            // Client-side errors map to the same code as server errors.
            400, 403, 404, 405, 415 -> listener.onResult(ResultCode.INTERNAL_ERROR)
            500 -> listener.onResult(ResultCode.INTERNAL_ERROR)
            else -> listener.onResult(ResultCode.INTERNAL_ERROR)
        }
    }

    interface StatusListener {
        fun onResult(result: ResultCode)
    }
}
