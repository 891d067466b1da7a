package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import it.cydenia.app.data.DoorEventList
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

/**
 * Uploads the pending door events (the first list passed to execute()). SUCCESS tells the caller
 * that the server has them, so the caller may clear its list.
 */
class DoorEventClearTask(private val weakContext: WeakReference<Context>, private val callback: DoorEventClearCallback) : AsyncTask<DoorEventList?, Void?, ServerResponseTuple?>() {
    // If the context was collected, nothing is sent and onPostExecute reports no connection.
    protected override fun doInBackground(vararg eventLists: DoorEventList?): ServerResponseTuple? {
        val context = weakContext.get()
        return if (context != null) {
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.doorEventPath))
                    .build().toString()
            ApiClient().sendDoorEvents(url, eventLists[0]!!)
        } else {
            null
        }
    }

    override fun onPostExecute(tuple: ServerResponseTuple?) {
        when {
            tuple == null -> callback.onResult(ResultCode.NO_INTERNET_CONNECTION)
            tuple.responseCode == 200 -> callback.onResult(ResultCode.SUCCESS)
            else -> callback.onResult(ResultCode.INTERNAL_ERROR)
        }
    }

    interface DoorEventClearCallback {
        fun onResult(code: ResultCode)
    }
}
