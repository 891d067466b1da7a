/*
 * Fetches a menu by reservation code and hands the parsed DynamicMenu to a MenuListener. It uses
 * the same menu path and ApiClient.fetchMenu as FetchMenuByCompanyTask; only the query name
 * differs, here reservationCodeParam. doInBackground builds the URL off the main thread, and
 * onPostExecute on the main thread maps a null tuple to NO_INTERNET_CONNECTION, any non-200 code
 * or a missing, empty or malformed body to INTERNAL_ERROR, and a parsed body to SUCCESS.
 */
package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.app.data.DynamicMenu
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

class FetchMenuTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: MenuListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    protected override fun doInBackground(vararg reservationCodes: String): ServerResponseTuple? {
        // A collected context ends in null, which the listener then sees as
        // NO_INTERNET_CONNECTION.
        val context = weakContext.get()
        if (context != null) {
            // Only the first code is sent, e.g. "ABC" becomes "?<reservationCodeParam>=ABC" after
            // the menu path.
            val code = reservationCodes[0]
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.menuPath))
                    .appendQueryParameter(context.getString(R.string.reservationCodeParam), code)
                    .build().toString()
            return ApiClient().fetchMenu(url)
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
        if(responseCode != 200) {
            listener.onResult(null, ResultCode.INTERNAL_ERROR)
            return
        }

        val responseJson = (tuple.jsonData) ?: return listener.onResult(null, ResultCode.INTERNAL_ERROR)
        // Empty input would make Gson return null without an exception, so it is filtered first.
        if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)

        try {
            // A body of JSON null still produces SUCCESS with a null menu.
            val res: DynamicMenu? = Gson().fromJson(responseJson, DynamicMenu::class.java)
            listener.onResult(res, ResultCode.SUCCESS)
        } catch (e: JsonSyntaxException) {
            listener.onResult(null, ResultCode.INTERNAL_ERROR)
        }
    }

    interface MenuListener {
        fun onResult(reservation: DynamicMenu?, result: ResultCode)
    }
}
