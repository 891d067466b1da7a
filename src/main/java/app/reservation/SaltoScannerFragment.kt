/*
 * Shows a reservation page with the company name, door number and checkout time, coloured and
 * decorated from an optional StyleInfo, and drives the key SDK while the page is resumed. A
 * Handler loop calls startSalto, which passes the reservation's key to SaltoSdk.startOpening and
 * schedules the next run 3 s after each error, result or failure. Each run also calls refreshAll,
 * which uploads pending door events and refetches reservation info. Door events live in memory,
 * are saved to SharedPreferences in onPause and are restored in onResume. The fragment must be
 * built with newInstance and attached to a SaltoKeyHandler, and onCreate must run before the views
 * and preferences are used.
 */
package app.reservation

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.activities.WebViewActivity
import it.cydenia.app.data.Company
import it.cydenia.app.data.DoorEvent
import it.cydenia.app.data.DoorEventList
import it.cydenia.app.data.DynamicMenu
import it.cydenia.app.data.Reservation
import it.cydenia.app.data.ReservationInfo
import it.cydenia.app.data.StyleInfo
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import saltoparams.BleConnectionManager
import saltoparams.RetrieveParams
import saltoparams.SaltoMode
import saltoerrors.SaltoError
import saltokeys.Key2
import saltokeys.SaltoResult
import salto.SaltoSdk
import salto.SaltoCallback
import app.menu.MenuBottomSheetFragment
import request.CheckReservationTask
import request.DoorEventClearTask
import request.FetchCompanyTask
import request.FetchReservationInfoTask
import it.cydenia.app.R
import it.cydenia.app.common.PageType
import result.ResultCode
import it.cydenia.app.interfaces.SaltoKeyHandler

class SaltoScannerFragment : Fragment(), View.OnClickListener{

    // Views
    private var nameView: TextView? = null
    private var doorNumberView: TextView? = null
    private var checkoutInfoView: TextView? = null

    private var checkOutButton: Button? = null
    private var refreshButton: Button? = null
    private var webViewButton: ImageButton? = null

    /**
     * Door events waiting for upload; null until the first onResume loads it, so refreshAll
     * depends on onResume having run.
     */
    private var doorEvents: DoorEventList? = null

    /**
     * Set in onCreate; ResetCallback also edits it directly.
     */
    internal lateinit var prefs: SharedPreferences
    private var frameLayout: FrameLayout? = null

    private var statusView: TextView? = null
    /**
     * Status text colours: start from resources in onCreate, may be replaced by StyleInfo hex
     * values in onCreateView, and onResume picks one depending on whether the reservation holds a
     * key.
     */
    private var phoneUpdatingColor : Int = 0
    private var activeColor : Int = 0

    /**
     * Exists only between onResume and onPause; scheduleRefresh does nothing while it is null,
     * which stops the loop once the page is paused.
     */
    private var handler: Handler? = null

    private var refreshDelay = 5000
    /**
     * Posted by scheduleRefresh; startSalto reschedules it from its callbacks, so the runs chain
     * into a loop.
     */
    private val refreshTask = Runnable { runRefresh() }

    /**
     * Fades the status text from invisible to visible over 50 ms after a 20 ms offset, reversing
     * endlessly, so the text blinks while the page waits for a key.
     */
    private fun createBlinkAnimation(): Animation {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 50
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        return anim
    }


    /**
     * Captured in onCreate and read later by async task callbacks and dialogs.
     */
    private var context: Context? = null
    /**
     * Set in onAttach; told by ResetCallback and by an INVALID_RESERVATION result when the stored
     * reservation is dropped.
     */
    internal var listener: SaltoKeyHandler? = null
    internal var activity: MainActivity? = null
    private var reservation: Reservation? = null
    private var company: Company? = null
    private var styleInfo: StyleInfo? = null
    private var dynamicMenu: DynamicMenu? = null

    private fun runRefresh() {
        startSalto()
    }

    override fun onPause() {
        super.onPause()

        // Cancelling the pending run and dropping the handler means SDK callbacks arriving after
        // pause cannot queue another run.
        handler?.apply {
            removeCallbacks(refreshTask)
            handler = null
        }

        // Pending events are persisted here so the next onResume can restore them, even if the
        // process is recreated in between.
        val strObj = Gson().toJson(doorEvents)
        savePref("cydenia_door_event_list", strObj)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the Base64 image strings held in memory once the page is gone. onCreateView treats
        // empty strings as no image; the page rebuilt after a rotation shares this style object.
        if (activity?.isChangingConfigurations != true) {
            styleInfo?.apply {
                imageBackground = ""
                imageHeader = ""
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A new handler is created after each onPause has cleared the old one; it is bound to the
        // looper of the main thread, where onResume runs.
        if (handler == null) {
            handler = Handler()
        }

        // An empty string means nothing was saved and starts a new empty list; otherwise the JSON
        // written by onPause is restored.
        val strObj = prefs.getString("cydenia_door_event_list", "")
        if (strObj!!.isNotEmpty()) {
            doorEvents=  Gson().fromJson(strObj, DoorEventList::class.java)
        } else
            doorEvents = DoorEventList(ArrayList<DoorEvent>())

        // The fetch started here is asynchronous, so the key check below still sees the
        // reservation as it was before this refresh.
        refreshAll()

        // With a non-empty key the page becomes active: loading page removed, buttons enabled and
        // the loop started. Without one, only the blinking updating status is shown and no run is
        // scheduled here.
        if (isAdded && reservation!!.saltoKey != null && reservation!!.saltoKey!!.isNotEmpty()) {
            refreshDelay = 30000
            statusView!!.text = getString(R.string.placePhoneOnReaderActive)
            statusView!!.clearAnimation()
            statusView!!.setTextColor(activeColor)
            activity!!.removeFragment(PageType.LOADING)
            checkOutButton!!.isEnabled = true
            refreshButton!!.isEnabled = true

            scheduleRefresh()
        } else {
            refreshDelay = 5000

            statusView!!.text = getString(R.string.placePhoneOnReaderUpdating)
            statusView!!.startAnimation(createBlinkAnimation())
            statusView!!.setTextColor(phoneUpdatingColor)
        }
    }

    private fun addDoorEvent() {

        // The English locale keeps the digits and the pattern fixed whatever the device language.
        val dformat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val text = dformat.format(Date())
        val id = reservation!!.getDoorID()
        val code = reservation!!.reservationCode
        val event = DoorEvent(true, id, code,  text)

        // The event stays in memory until syncDoorEvents uploads it or onPause saves it.
        doorEvents!!.doorEventList.add(event)
    }

    private fun startSalto() {
        try {
            // A run posted before the page stopped being resumed does nothing; returning here also
            // skips the refreshAll at the end and schedules no further run.
            if (!isAdded || !isResumed) {
                return
            }

            // A null key throws here; the catch below logs it and schedules a retry.
            val keyString = reservation!!.saltoKey!!
            val key = Key2(keyString)

            // Both error and result schedule the next run, so the SDK is started again 3 s after
            // each finished attempt.
            val callback = object : SaltoCallback {
                override fun onStarted() {
                }

                override fun onError(error: SaltoError) {
                    scheduleRefresh()
                }

                override fun onResult(result: SaltoResult) {
                    // Result code 2 is recorded as a door event
                    if (result.resultCode() == 2) {
                        addDoorEvent()
                    }

                    scheduleRefresh()
                }
            }

            // The provider returns this same key for whatever the SDK asks for.
            val digitalKeyKeyProvider = SaltoKeyProvider(key)

            val retrieveParams = RetrieveParams.Builder().connectionMode(BleConnectionManager.STANDARD_MODE).saltoMode(SaltoMode.V1).build()

            SaltoSdk.getInstance(requireContext()).startOpening(digitalKeyKeyProvider, callback, retrieveParams)
        } catch (e: Exception) {
            val str = "startSalto:exception"
            Log.e("KEYCARD_APP", str, e)

            scheduleRefresh()
        }
        // Every started or failed attempt also syncs door events and refetches reservation info,
        // so each cycle makes these network calls.
        refreshAll()
    }

    /**
     * Door IDs longer than 15 characters get two lines, e.g. 16 characters give maxLines 2 and 15
     * give 1. The colour is the StyleInfo hex with '#' prepended, so 'FF0000' becomes '#FF0000';
     * black when there is no style or the hex is empty.
     */
    private fun setDoorNumber(doorNumberStr: String) {
        if (doorNumberStr.length > 15) {
            doorNumberView!!.maxLines = 2
        } else {
            doorNumberView!!.maxLines = 1
        }
        doorNumberView!!.text = doorNumberStr

        if (styleInfo != null) {
            val hex = styleInfo!!.colorLabelDoorNumber
            if (hex.isNotEmpty())
                doorNumberView!!.setTextColor(Color.parseColor("#" + hex))
            else
                doorNumberView!!.setTextColor(Color.BLACK)
        } else
            doorNumberView!!.setTextColor(Color.BLACK)
    }

    /**
     * Fetches fresh data for the current reservation code and copies it into the in-memory
     * reservation, from which startSalto reads its key.
     */
    private fun fetchReservationInfo() {
        val cToS = object : FetchReservationInfoTask.ReservationInfoListener {
            override fun onResult(reservationInfo: ReservationInfo?, resultcode: ResultCode) {
                when (resultcode) {
                    ResultCode.SUCCESS -> if (reservationInfo != null) {
                        reservation!!.checkInDate = reservationInfo.checkInDate
                        reservation!!.checkInTime = reservationInfo.checkInTime
                        reservation!!.setCheckOutDate(reservationInfo.checkOutDate)
                        reservation!!.setCheckOutTime(reservationInfo.checkOutTime)
                        reservation!!.setDoorID(reservationInfo.doorID)
                        reservation!!.saltoKey = reservationInfo.saltoKey

                        // Saved before the isAdded check, so storage is updated even when the page
                        // is no longer attached.
                        val strObj = Gson().toJson(reservation)
                        savePref("cydenia_reservation", strObj)

                        if (!isAdded) return

                        val doorIDStr = reservation!!.getDoorID()
                        // setDoorNumber runs only when the shown text differs from the new ID, so
                        // an unchanged ID keeps its current line count and colour.
                        if (doorNumberView!!.text.toString() != doorIDStr) {
                            setDoorNumber(doorIDStr)
                        }

                        val checkoutInfoStr = reservation!!.getCheckOutDate(requireContext()) + " " + reservation!!.getCheckOutTime(requireContext())
                        val finalString = getString(R.string.checkOut) + " " + checkoutInfoStr

                        checkoutInfoView!!.text = finalString
                    }

                    // No connection or an error keeps the current reservation and shows nothing;
                    // the next refresh tries again.
                    ResultCode.NO_INTERNET_CONNECTION -> {
                    }

                    // The reservation was rejected: the same stored entries as on checkout are
                    // removed and the listener takes over.
                    ResultCode.INVALID_RESERVATION -> {
                        val editor = prefs.edit()
                        editor.remove("cydenia_company")
                        editor.remove("cydenia_reservation")
                        editor.remove("cydenia_style_info")
                        editor.remove("cydenia_dynamic_menu")

                        editor.apply()

                        activity!!.removeFragment(PageType.LOADING)
                        listener!!.onReservationCleared()
                    }

                    ResultCode.INTERNAL_ERROR -> {
                    }

                    else -> {
                    }
                }
            }
        }

        // The task receives the context only through a weak reference.
        val wc = WeakReference(context!!)
        val task = FetchReservationInfoTask(wc, cToS)
        task.execute(reservation!!.reservationCode)
    }

    /**
     * A null or empty hex keeps the layout's colour; otherwise '#' is prepended, so 'FF0000'
     * parses as red.
     */
    private fun applyButtonColor(button: Button, hex: String?) {
        if (hex != null && hex.isNotEmpty()) {
            button.setTextColor(Color.parseColor("#$hex"))
        }
    }

    /**
     * Callers pass the title string first. The dialog is not cancelable, so only OK closes it, and
     * the OK listener is replaced after show so that pressing it dismisses the dialog explicitly.
     */
    internal fun showDialog(message: String, title: String) {
        val alert = AlertDialog.Builder(context!!)
            .setTitle(message)
            .setMessage(title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, which -> }
            .create()
        alert.show()

        val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { alert.dismiss() }
    }

    /**
     * Replaces any pending run with one 3 s from now, so at most one run is queued; with a null
     * handler, as after onPause, nothing is posted.
     */
    private fun scheduleRefresh() {
        handler.apply {
            this?.removeCallbacks(refreshTask)
            this?.postDelayed(refreshTask, 3000L)
        }
    }

    internal fun savePref(key: String, value: String) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Only SUCCESS removes the sent events from the list, so a failed upload is retried on the
     * next refreshAll.
     */
    private fun syncDoorEvents() {
        // A snapshot of the events being sent; events added while the upload is in flight are not
        // in it, so they survive the removal on success.
        val sent = DoorEventList(ArrayList(doorEvents!!.doorEventList))
        val cToS = object : DoorEventClearTask.DoorEventClearCallback  {
            override fun onResult(resultcode: ResultCode) {
                when (resultcode) {
                    ResultCode.SUCCESS -> {
                        doorEvents!!.doorEventList.removeAll(sent.doorEventList)
                    }
                    ResultCode.NO_INTERNET_CONNECTION -> {
                    }
                    ResultCode.INTERNAL_ERROR -> {
                    }
                    else -> {
                    }
                }
            }
        }

        val wc = WeakReference(context!!)
        val task = DoorEventClearTask(wc, cToS)
        task.execute(sent)
    }


    internal fun refreshAll() {
        // The upload is skipped when no events are pending; the reservation fetch always runs.
        if (doorEvents!!.doorEventList.size > 0) {
            syncDoorEvents()
        }

        fetchReservationInfo()
    }

    /**
     * Reloads the company by the reservation's companyID and updates the shown name and the stored
     * copy; every branch except a successful but null company removes the loading page.
     */
    private fun fetchCompany() {
        val cToS = object : FetchCompanyTask.CompanyListener  {
            override fun onResult(companyFetched: Company?, result: ResultCode) {
                when (result) {
                    ResultCode.SUCCESS -> if (companyFetched != null) {
                        company = companyFetched
                        val name = company!!.name
                        nameView!!.text = name

                        val strObj = Gson().toJson(companyFetched)
                        savePref("cydenia_company", strObj)
                        activity!!.removeFragment(PageType.LOADING)
                    }

                    ResultCode.NO_INTERNET_CONNECTION -> {
                        activity!!.removeFragment(PageType.LOADING)

                        val ts = getString(R.string.noInternetTitle)
                        val tm = getString(R.string.noInternetMessage)
                        showDialog(ts, tm)
                    }

                    ResultCode.INTERNAL_ERROR -> {
                        activity!!.removeFragment(PageType.LOADING)

                        val ts = getString(R.string.errorTitle)
                        val tm = getString(R.string.errorMessage)
                        showDialog(ts, tm)
                    }

                    else -> {
                        activity!!.removeFragment(PageType.LOADING)

                        val ts = getString(R.string.errorTitle)
                        val tm = getString(R.string.errorMessage)
                        showDialog(ts, tm)
                    }
                }
            }
        }

        val wc = WeakReference(context!!)
        val task = FetchCompanyTask(wc, cToS)
        task.execute(reservation!!.companyID.toString())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement SaltoKeyHandler; any other context fails at attach
        // time.
        if (context is SaltoKeyHandler) {
            listener = context
        } else {
            throw IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
    }

    override fun onClick(v: View) {
        val id = v.id

        // Checkout first asks for confirmation. On OK a loading page is shown, reusing one already
        // present, and CheckReservationTask reports to ResetCallback, which removes that page.
        if (id == R.id.checkOutButton) {
            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(getString(R.string.checkOutTitle))
            builder.setMessage(R.string.checkOutMessage)
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                val pt = PageType.LOADING
                var loadingFragment : Fragment? = activity!!.findFragment(pt)
                if (loadingFragment == null) {
                    loadingFragment = LoadingFragment.newInstance(getString(R.string.checkingOut))
                }
                activity!!.replaceFragment(loadingFragment, pt)

                val cToS = ResetCallback(this@SaltoScannerFragment)
                val wc = WeakReference(context!!)
                val task = CheckReservationTask(wc, cToS)
                task.execute(reservation!!.reservationCode)
                dialog.dismiss()
            }

            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }

            val alert = builder.create()
            alert.show()
        } else if (id == R.id.refreshButton) {
            // Refresh shows the loading page and refetches both company and reservation;
            // fetchCompany's callback removes the page.
            val pt = PageType.LOADING
            var loadingFragment : Fragment? = activity!!.findFragment(pt)
            if (loadingFragment == null) {
                loadingFragment = LoadingFragment.newInstance(getString(R.string.refreshing))
            }
            activity!!.replaceFragment(loadingFragment, pt)

            fetchCompany()
            refreshAll()
        } else if (id == R.id.addressButton) {
            val name = company!!.street
            val city = company!!.city
            val cap = company!!.cap
            // The address is joined as country, city, cap and street separated by spaces, then
            // URL-encoded into a geo query, e.g. 'A B' becomes 'A+B'.
            val fullAddress = company!!.country + " " + city + " " + cap + " " + name

            var uri: Uri? = null

            try {
                val uriAddress = URLEncoder.encode(fullAddress, "UTF-8")
                val uriString = String.format("geo:0,0?q=%s", uriAddress)
                uri = Uri.parse(uriString)
            } catch (e: UnsupportedEncodingException) {
            }

            val intent = Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (id == R.id.phoneButton) {
            val number = company!!.tel
            // An empty number does nothing; otherwise the dialer opens with the number filled in,
            // without placing a call.
            if (number.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$number")
                startActivity(intent)
            }
        } else if (id == R.id.webViewButton) {
            val itemList = dynamicMenu!!.itemList;
            // More than one item opens the bottom sheet with the whole list. A single item opens
            // directly: type 0 in WebViewActivity, type 1 through an ACTION_VIEW intent. Other
            // types and an empty list do nothing.
            if (itemList.size > 1) {
                val menuBottomSheetFragment = MenuBottomSheetFragment.newInstance()
                val bundle = Bundle().apply{
                    putSerializable("cydenia_dynamic_menu_list", dynamicMenu!!.itemList)
                }
                menuBottomSheetFragment.arguments = bundle
                menuBottomSheetFragment.show(requireActivity().supportFragmentManager, tag)
            } else if (itemList.size == 1) {
                if (itemList[0].type == 0) {
                    val intent = Intent(getActivity(), WebViewActivity::class.java)
                    intent.putExtra("cydenia_web_view_url", itemList[0].target)
                    startActivity(intent)
                } else if (itemList[0].type == 1) {
                    val uri = Uri.parse(itemList[0].target)
                    val view = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(view)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        val args = arguments
        if (args != null) {
            // The arguments are the ones newInstance stores under the same keys; style and menu
            // may be absent.
            reservation = args.getSerializable("cydenia_reservation") as Reservation
            company = args.getSerializable("cydenia_company") as Company
            styleInfo = args.getSerializable("cydenia_style_info") as StyleInfo?
            dynamicMenu = args.getSerializable("cydenia_dynamic_menu") as DynamicMenu?
        }

        // Context, host activity and preferences are set here, before onCreateView and onResume
        // use them.
        context = getContext()
        activity = getActivity() as MainActivity?
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity())

        // Default status colours; onCreateView may override them from StyleInfo.
        phoneUpdatingColor = ResourcesCompat.getColor(resources, R.color.phoneUpdating, null)
        activeColor = ResourcesCompat.getColor(resources, android.R.color.black, null)
    }

    // Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.reservationFragment, container, false)

        val relativeLayout = view!!.findViewById<RelativeLayout>(R.id.rootLayout)

        checkOutButton = view.findViewById<Button>(R.id.checkOutButton)
        refreshButton = view.findViewById<Button>(R.id.refreshButton)
        webViewButton = view.findViewById<ImageButton>(R.id.webViewButton)
        frameLayout = view.findViewById<FrameLayout>(R.id.frameLayout)
        val addressButton = view.findViewById<Button>(R.id.addressButton)
        val phoneButton = view.findViewById<Button>(R.id.phoneButton)

        checkOutButton!!.setOnClickListener(this)
        refreshButton!!.setOnClickListener(this)
        webViewButton!!.setOnClickListener(this)
        addressButton.setOnClickListener(this)
        phoneButton.setOnClickListener(this)

        // The text views and their content are set only when both reservation and company are
        // present.
        if (company != null && reservation != null) {
            nameView = view.findViewById(R.id.companyName)
            nameView!!.text = company!!.name

            doorNumberView = view.findViewById(R.id.doorNumber)

            val doorNumberStr = reservation!!.getDoorID()
            // Same 15-character line rule as setDoorNumber, but the colour is applied only in the
            // StyleInfo block below.
            if (doorNumberStr.length > 15) {
                doorNumberView!!.maxLines = 2
            } else {
                doorNumberView!!.maxLines = 1
            }

            doorNumberView!!.text = doorNumberStr

            statusView = view.findViewById(R.id.statusLabel)
            checkoutInfoView = view.findViewById(R.id.checkoutInfo)
            val checkoutInfoStr =  reservation!!.getCheckOutDate(requireContext()) + " " + reservation!!.getCheckOutTime(requireContext())
            val finalString = getString(R.string.checkOut) + " " + checkoutInfoStr
            checkoutInfoView!!.text = finalString
        } else {
            Log.e("KEYCARD_APP", "Reservation or Company Obj NULL")
        }

        if (styleInfo != null) {
            val colorButtonAddress = styleInfo!!.colorButtonAddress
            applyButtonColor(addressButton, colorButtonAddress)

            val colorButtonRefresh = styleInfo!!.colorButtonRefresh
            applyButtonColor(refreshButton!!, colorButtonRefresh)

            val colorButtonCall = styleInfo!!.colorButtonCall
            applyButtonColor(phoneButton, colorButtonCall)

            val colorButtonCheckout = styleInfo!!.colorButtonCheckOut
            applyButtonColor(checkOutButton!!, colorButtonCheckout)

            var hex = styleInfo!!.colorLabelDoorNumber
            if (hex.isNotEmpty()) {
                doorNumberView!!.setTextColor(Color.parseColor("#$hex"))
            }

            hex = styleInfo!!.colorLabelCheckoutInfo
            if (hex.isNotEmpty()) {
                checkoutInfoView!!.setTextColor(Color.parseColor("#$hex"))
            }

            hex = styleInfo!!.colorLabelPlacePhoneOnReaderUpdating
            if (hex.isNotEmpty()) {
                phoneUpdatingColor = Color.parseColor("#" + hex)
                statusView!!.setTextColor(phoneUpdatingColor)
            }

            hex = styleInfo!!.colorLabelPlacePhoneOnReaderActive
            if (hex.isNotEmpty()) {
                activeColor = Color.parseColor("#" + hex)
            }

            // Images are Base64 strings; bytes that do not decode to a bitmap are ignored, and an
            // empty string, as left by onDestroy, means no image.
            val encodedImageBg = styleInfo!!.imageBackground
            if (encodedImageBg != null && encodedImageBg.isNotEmpty()) {
                val decodedBytes = Base64.decode(encodedImageBg, Base64.DEFAULT)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                if (decodedBitmap != null) {
                    val img = BitmapDrawable(resources, decodedBitmap)
                    relativeLayout.background = img
                }
            }

            val encodedImageHeader = styleInfo!!.imageHeader
            if (encodedImageHeader != null && encodedImageHeader.isNotEmpty()) {
                val imageView = view.findViewById<ImageView>(R.id.headerImage)
                val decodedBytes = Base64.decode(encodedImageHeader, Base64.DEFAULT)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                if (decodedBitmap != null) {
                    val img = BitmapDrawable(resources, decodedBitmap)

                    imageView.setImageDrawable(img)
                    imageView.visibility = View.VISIBLE
                    // A decoded header image takes the place of the company name.
                    nameView!!.visibility = View.GONE
                }
            }
        }

        // The menu button appears only for an enabled menu with at least one item; its icon is the
        // decoded Base64 image, or the layout's default when the image is empty or fails to
        // decode.
        if (dynamicMenu!= null && dynamicMenu!!.enabled && dynamicMenu!!.itemList.isNotEmpty()) {
            webViewButton!!.visibility = View.VISIBLE
            val encodedImage = dynamicMenu!!.buttonImage
            if (encodedImage.isNotEmpty()) {
                val decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                if (decodedBitmap != null) {
                    val img = BitmapDrawable(resources, decodedBitmap)
                    webViewButton!!.setImageDrawable(img)
                }
            }
        } else {
            webViewButton!!.visibility = View.GONE
        }

        return view
    }

    companion object {
        /**
         * Puts the four objects in the arguments under the same keys used for the stored
         * preferences; onCreate reads them back from there, and they are restored from the
         * arguments when the fragment is recreated.
         */
        fun newInstance(reservation: Reservation?,
                        company: Company?,
                        styleInfo: StyleInfo?,
                        dynamicMenu: DynamicMenu?
        ): SaltoScannerFragment {
            val bundle = Bundle()
            val fragment = SaltoScannerFragment()
            bundle.putSerializable("cydenia_reservation", reservation)
            bundle.putSerializable("cydenia_company", company)
            bundle.putSerializable("cydenia_style_info", styleInfo)
            bundle.putSerializable("cydenia_dynamic_menu", dynamicMenu)
            fragment.arguments = bundle
            return fragment
        }
    }
}
