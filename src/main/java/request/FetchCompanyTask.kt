/*
 * Fetches one company by id and hands the parsed Company to a CompanyListener. doInBackground runs
 * off the main thread, builds the request URL from string resources and calls ApiClient;
 * onPostExecute runs on the main thread and turns the returned tuple into a ResultCode. A null
 * tuple gives NO_INTERNET_CONNECTION, a 200 with a non-empty body Gson can parse gives SUCCESS,
 * and every other outcome gives INTERNAL_ERROR.
 */
package request

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import it.cydenia.app.data.Company
import it.cydenia.app.data.ServerResponseTuple
import network.ApiClient
import it.cydenia.app.R
import result.ResultCode
import java.lang.ref.WeakReference

class FetchCompanyTask
/**
 * Constructor that defines the data delivery functionality.
 *
 * @param weakContext Weak reference to a context object. Used to extract information from resources.
 * @param listener    Method used to pass the object. The passed method will be passed whether the retrieval was
 *                    successful or not.
 */
(private val weakContext: WeakReference<Context?>, private val listener: CompanyListener) : AsyncTask<String, Void?, ServerResponseTuple?>() {
    protected override fun doInBackground(vararg companyIDs: String?): ServerResponseTuple? {
        // With the context already collected there are no resources to build the URL, and the null
        // result is reported as NO_INTERNET_CONNECTION like any other null tuple.
        val context = weakContext.get()
        return if (context != null) {
            // Only companyIDs[0] is read, so at least one id must be passed; for example, id "42"
            // gives the base URL plus the company path with "?<param>=42".
            val url = Uri.parse(context.getString(R.string.baseUrl))
                    .buildUpon()
                    .appendPath(context.getString(R.string.companyPath))
                    .appendQueryParameter(context.getString(R.string.companyIdParam), companyIDs[0])
                    .build().toString()
            ApiClient().fetchCompany(url)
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
                // An empty body is rejected here because Gson returns null for empty input instead
                // of throwing.
                if (responseJson.isEmpty()) return listener.onResult(null, ResultCode.INTERNAL_ERROR)
                try {
                    // A body that is the JSON literal null still parses to null, so SUCCESS can
                    // arrive with a null company.
                    val res: Company? = (Gson().fromJson(responseJson, Company::class.java))
                    listener.onResult(res, ResultCode.SUCCESS)
                } catch (e: JsonSyntaxException) {
                    listener.onResult(null, ResultCode.INTERNAL_ERROR)
                }
            }
            // 500, 400, 401 and any other non-200 code all map to INTERNAL_ERROR.
            500 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            400 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            401 -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
            else -> listener.onResult(null, ResultCode.INTERNAL_ERROR)
        }
    }

    interface CompanyListener {
        fun onResult(company: Company?, result: ResultCode)
    }
}
