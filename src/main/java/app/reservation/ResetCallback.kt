/*
 * Handles the result of the checkout request started from SaltoScannerFragment's confirmation
 * dialog. On SUCCESS it refreshes the fragment, deletes the four stored preference entries for
 * company, reservation, style and menu, removes the loading page and tells the listener the
 * reservation is cleared. Every other result removes the loading page and shows a dialog: the
 * no-connection texts for NO_INTERNET_CONNECTION, the generic error texts otherwise.
 */
package app.reservation

import request.CheckReservationTask
import it.cydenia.app.R
import it.cydenia.app.common.PageType
import result.ResultCode
import java.util.Objects

class ResetCallback(val outer:SaltoScannerFragment) : CheckReservationTask.StatusListener {

    override fun onResult(result: ResultCode) {

        Objects.toString(result)
        when (result) {
            ResultCode.SUCCESS -> {
                // refreshAll runs before the entries are removed, so it uploads pending door
                // events and fetches info for the reservation still held in memory.
                outer.refreshAll()

                val editor = outer.prefs.edit()
                editor.remove("cydenia_company")
                editor.remove("cydenia_reservation")
                editor.remove("cydenia_style_info")
                editor.remove("cydenia_dynamic_menu")
                editor.apply()

                outer.activity!!.removeFragment(PageType.LOADING)
                outer.listener!!.onReservationCleared()
            }

            ResultCode.NO_INTERNET_CONNECTION -> {
                outer.activity!!.removeFragment(PageType.LOADING)

                val ts = outer.getString(R.string.noInternetTitle)
                val tm = outer.getString(R.string.noInternetMessage)
                outer.showDialog(ts, tm)
            }

            ResultCode.INTERNAL_ERROR -> {
                outer.activity!!.removeFragment(PageType.LOADING)

                val ts = outer.getString(R.string.errorTitle)
                val tm = outer.getString(R.string.errorMessage)
                outer.showDialog(ts, tm)
            }

            else -> {
                outer.activity!!.removeFragment(PageType.LOADING)

                val ts = outer.getString(R.string.errorTitle)
                val tm = outer.getString(R.string.errorMessage)
                outer.showDialog(ts, tm)
            }
        }
    }
}
