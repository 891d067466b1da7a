/*
 * Fetches the menu for a company id and passes the parsed DynamicMenu to a MenuListener. It calls
 * the same menu path and ApiClient.fetchMenu as FetchMenuTask, but sends the id under the
 * menuCompanyIdParam query name. onPostExecute returns early on each failure: a null tuple gives
 * NO_INTERNET_CONNECTION, any code other than 200 or a missing, empty or unparseable body gives
 * INTERNAL_ERROR, and only a parsed body gives SUCCESS.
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

class FetchMenuByCompanyTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: MenuListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    // Only companyIds[0] is used; calling execute with no arguments throws when it is read.
    protected override fun doInBackground(vararg companyIds: String): ServerResponseTuple? {
        val context = weakContext.get()
        return if (context != null) {
            val companyId = companyIds[0]
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.menuPath))
                    .appendQueryParameter(context.getString(R.string.menuCompanyIdParam), companyId)
                    .build().toString()
            ApiClient().fetchMenu(url)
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
        // Any status other than 200, including 404 or 500, is reported the same way, with no
        // parsing attempted.
        if(responseCode != 200) {
            listener.onResult(null, ResultCode.INTERNAL_ERROR)
            return
        }

        val responseJson = (tuple.jsonData) ?: return listener.onResult(null, ResultCode.INTERNAL_ERROR)
        // Checked before Gson because an empty string parses to null rather than throwing.
        if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)

        try {
            // A JSON literal null yields a null menu that is still reported as SUCCESS.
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
