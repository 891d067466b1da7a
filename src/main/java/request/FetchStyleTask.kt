/*
 * Fetches style information by booking code and hands the parsed StyleInfo to a StyleListener.
 * doInBackground, off the main thread, builds the URL from the base URL, the style path and the
 * code as a query parameter, then calls ApiClient. onPostExecute, on the main thread, turns a null
 * tuple into NO_INTERNET_CONNECTION and a 200 with a parseable non-empty body into SUCCESS. Every
 * other outcome, including 404, becomes INTERNAL_ERROR.
 */
package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.app.data.ServerResponseTuple
import it.cydenia.app.data.StyleInfo
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

class FetchStyleTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: StyleListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    protected override fun doInBackground(vararg bookingCodes: String): ServerResponseTuple? {
        // A collected context yields null, so the listener gets NO_INTERNET_CONNECTION even though
        // no request was made.
        val context = weakContext.get()
        return if (context != null) {
            // Only the first vararg is used; for example, code "B7" gives the style path followed
            // by "?<bookingCodeParam>=B7".
            val code = bookingCodes[0]
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.stylePath))
                    .appendQueryParameter(context.getString(R.string.bookingCodeParam), code)
                    .build().toString()
            ApiClient().fetchStyle(url)
        } else {
            null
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
                // An empty body is caught here because Gson would return null for it instead of
                // throwing.
                if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)
                try {
                    // A JSON null body parses to null and still reaches the listener as SUCCESS.
                    val res: StyleInfo? = Gson().fromJson(responseJson, StyleInfo::class.java)
                    listener.onResult(res, ResultCode.SUCCESS)
                } catch (e: JsonSyntaxException) {
                    listener.onResult(null, ResultCode.INTERNAL_ERROR)
                }
            }
            // 404 is grouped with 500 here, and like 400, 401 and any other code it maps to
            // INTERNAL_ERROR.
            404, 500 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            400 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            401 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            else -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
        }
    }

    interface StyleListener {
        fun onResult(style: StyleInfo?, result: ResultCode)
    }
}
