/*
 * Lets a guest type a reservation code, then runs a chain of asynchronous fetch tasks:
 * reservation, then company, then style, then menu. Each result is cached as JSON in the default
 * shared preferences and passed to the host's MobileKeysApiFacade. The chain ends by starting key
 * setup through either SaltoKeyHandler or the MobileKeys endpoint setup. The host must be a
 * MainActivity that also implements both interfaces: onAttach checks the interfaces and onCreate
 * casts to MainActivity. While the chain runs a loading page replaces this screen, and each
 * failure removes it and shows a blocking alert. The optional DynamicMenu argument drives a button
 * that opens a bottom-sheet menu, an in-app web view or an external browser.
 */
package app.reservation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.google.gson.Gson
import app.menu.MenuBottomSheetFragment
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.activities.WebViewActivity
import it.cydenia.app.data.Company
import it.cydenia.app.data.DynamicMenu
import it.cydenia.app.data.Reservation
import it.cydenia.app.data.StyleInfo
import it.cydenia.app.R
import request.FetchCompanyTask
import request.FetchMenuTask
import request.FetchReservationTask
import request.FetchStyleTask
import it.cydenia.app.common.LockProvider
import it.cydenia.app.common.PageType
import result.ResultCode
import it.cydenia.app.interfaces.MobileKeysApiFacade
import it.cydenia.app.interfaces.SaltoKeyHandler
import java.lang.ref.WeakReference

/**
 * Implements MobileKeysCallback so that loadDynamicMenu can pass this fragment to endpointSetup,
 * which reports the outcome through the two handle methods below.
 */
class ReservationFragment : Fragment(), MobileKeysCallback {
    /**
     * Assigned in onCreate. putPreference depends on it, so any preference write before onCreate
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Both this field and saltoHandler are the same host context, stored by onAttach. Every later
     * use dereferences them with !!, which relies on attachment having happened first.
     */
    private var facade: MobileKeysApiFacade? = null
    private var saltoHandler: SaltoKeyHandler? = null
    /**
     * This field, appContext and mainActivity are all taken from the host activity in onCreate.
     * The fetch tasks get appContext only through a WeakReference.
     */
    private var hostActivity: FragmentActivity? = null
    private var appContext: Context? = null
    private var mainActivity: MainActivity? = null
    /**
     * Set in onCreateView and read by searchReservation to get the typed code.
     */
    private var searchInput: EditText? = null
    private lateinit var webViewButton: ImageButton
    /**
     * Read from the fragment arguments in onCreate and used only by onCreateView. It stays null
     * when no menu was passed, which hides the menu button.
     */
    private var dynamicMenu: DynamicMenu? = null

    companion object {
        /**
         * Stores the menu under the same key that onCreate reads back. A null menu is stored too,
         * and onCreate then leaves dynamicMenu null.
         */
        fun newInstance(menu: DynamicMenu?): ReservationFragment {
            val fragment = ReservationFragment()
            val args = Bundle()
            args.putSerializable("cydenia_register_dynamic_menu", menu)
            fragment.arguments = args
            return fragment
        }
    }

    /*
    -------------------------------------------------------------------------------------------
    Use the reservation code to search the reservation information from the back
    -------------------------------------------------------------------------------------------
    */
    private fun searchReservation() {
        // Hide keyboard
        hideKeyboard()

        // Clear door event list
        clearDoorEvents()

        // Get user reservation code
        val reservationCode = searchInput!!.text.toString()
        // An empty code stops here. By this point the keyboard is already hidden and the stored
        // door event list is already cleared, so both happen even when no search runs.
        if (reservationCode.isNotEmpty()) {
            // Replace the reservation fragment with a loading fragment to load data
            var fragment = mainActivity!!.findFragment(PageType.LOADING)
            // Reuses a loading fragment that MainActivity already holds for PageType.LOADING, and
            // creates one with the loading message only when none exists.
            if (fragment == null) {
                val message = getString(R.string.loadingMessage)
                fragment = LoadingFragment.newInstance(message)
            }
            // From here on, every failure branch calls removeFragment for PageType.LOADING so the
            // user gets back to this page behind the alert.
            mainActivity!!.replaceFragment(fragment, PageType.LOADING)

            // Create a session code
            val sessionCode = "CYDENIA" + System.currentTimeMillis() / 1000 + "ANDROID"

            // Save the session code
            val delegate = context as MainActivity
            // The session code is the current time in whole seconds between fixed text; for
            // example, 123456789 seconds gives "CYDENIA123456789ANDROID". It is kept on the
            // activity as currentTag and sent as the second argument of the reservation request.
            // The cast throws ClassCastException if the context is not a MainActivity.
            delegate.currentTag = sessionCode

            // Request the reservation data based on the reservation code
            FetchReservationTask(
                WeakReference(appContext!!),
                object : FetchReservationTask.ReservationListener {
                    // Runs when the reservation request finishes. Only SUCCESS with a non-null
                    // reservation continues the chain; the other listed codes end it with a
                    // dialog.
                    override fun onResult(reservation: Reservation?, code: ResultCode) {
                        when (code) {
                            ResultCode.SUCCESS -> {
                                if (reservation != null) {
                                    // Keep the entered reservation code in the reservation data
                                    reservation.reservationCode = reservationCode

                                    // Save reservation data as json format into preference
                                    val json = Gson().toJson(reservation)
                                    // The typed code was copied onto the reservation before
                                    // serializing, so the cached JSON includes it. loadDynamicMenu
                                    // later sends that same field.
                                    putPreference("cydenia_reservation", json)

                                    // Set reservation data for MobileKeys Manager
                                    facade!!.setReservation(reservation)

                                    // Check the key is valid or not
                                    val endpoint = reservation.invitationCode
                                    // The reservation is already cached and passed to the facade
                                    // before this check, so a rejected reservation stays stored.
                                    // An ASSA reservation needs an invitation code and a SALTO one
                                    // needs a Salto key. For example, a SALTO reservation with an
                                    // empty saltoKey is rejected, while a provider value matching
                                    // neither passes.
                                    val saltoKey = reservation.saltoKey
                                    if ((reservation.lockProvider == LockProvider.ASSA.value && endpoint.isNullOrEmpty())
                                        || (reservation.lockProvider == LockProvider.SALTO.value && saltoKey.isNullOrEmpty())) {
                                        // Remove the loading fragment
                                        mainActivity!!.removeFragment(pageType = PageType.LOADING)

                                        // Show a dialog to tell user incorrect reservation code and move to the reservation fragment
                                        val title = getString(R.string.invalidReservationTitle)
                                        val message = getString(R.string.invalidReservationMessage)
                                        showAlertDialog(title, message)
                                        // Leaves onResult, so the company, style and menu requests
                                        // are never started for a rejected reservation.
                                        return
                                    }

                                    // The second step runs only for an accepted reservation and
                                    // requests the company by companyID converted to a string.
                                    FetchCompanyTask(
                                        WeakReference(appContext!!),
                                        object : FetchCompanyTask.CompanyListener {
                                            override fun onResult(
                                                company: Company?,
                                                code: ResultCode
                                            ) {
                                                when (code) {
                                                    ResultCode.SUCCESS -> {
                                                        // A SUCCESS with a null company matches no inner
                                                        // branch, so the style request is not made.
                                                        if (company != null) {
                                                            // Save company json data into preference
                                                            val json = Gson().toJson(company)
                                                            // The company JSON is cached under its own key,
                                                            // separate from the reservation, before the facade
                                                            // receives the object.
                                                            putPreference("cydenia_company", json)

                                                            // Company data
                                                            facade!!.setCompany(company)

                                                            // Load style info
                                                            FetchStyleTask(
                                                                WeakReference(appContext!!),
                                                                object : FetchStyleTask.StyleListener {
                                                                    // The style request is keyed by the reservation
                                                                    // code, not by the company ID. Every outcome
                                                                    // continues to loadDynamicMenu, so a style failure
                                                                    // never stops key setup.
                                                                    override fun onResult(
                                                                        styleInfo: StyleInfo?,
                                                                        code: ResultCode
                                                                    ) {
                                                                        when (code) {
                                                                            ResultCode.SUCCESS -> {
                                                                                // Save style info into preference
                                                                                if (styleInfo != null) {
                                                                                    // On SUCCESS with a null styleInfo, the preference
                                                                                    // keeps whatever was cached before, while the facade
                                                                                    // still receives null.
                                                                                    val json =
                                                                                        Gson().toJson(
                                                                                            styleInfo
                                                                                        )
                                                                                    // The style is cached as JSON only when present. The
                                                                                    // failure branch below instead overwrites the key
                                                                                    // with an empty string.
                                                                                    putPreference(
                                                                                        "cydenia_style_info",
                                                                                        json
                                                                                    )
                                                                                }

                                                                                // Info style
                                                                                facade!!.setStyleInfo(
                                                                                    styleInfo
                                                                                )

                                                                                // Load dynamic menu
                                                                                loadDynamicMenu(
                                                                                    reservation
                                                                                )
                                                                            }
                                                                            else -> {
                                                                                // Clean style info data
                                                                                putPreference(
                                                                                    "cydenia_style_info",
                                                                                    ""
                                                                                )

                                                                                // Info style
                                                                                facade!!.setStyleInfo(null)

                                                                                // Load dynamic menu
                                                                                loadDynamicMenu(
                                                                                    reservation
                                                                                )
                                                                            }
                                                                        }
                                                                    }
                                                                }).execute(reservationCode)
                                                        }
                                                    }
                                                    // Any company failure ends the chain here, so no
                                                    // style or menu is loaded and no key setup starts.
                                                    ResultCode.NO_INTERNET_CONNECTION -> {
                                                        // Remove the loading fragment
                                                        mainActivity!!.removeFragment(
                                                            pageType = PageType.LOADING
                                                        )

                                                        // Show a dialog to tell user there is no internet connection
                                                        val title = getString(R.string.noInternetTitle)
                                                        val message = getString(R.string.noInternetMessage)
                                                        showAlertDialog(title, message)
                                                    }
                                                    // INTERNAL_ERROR and the catch-all branch below show
                                                    // the same internal-error dialog.
                                                    ResultCode.INTERNAL_ERROR -> {
                                                        // Remove the loading fragment
                                                        mainActivity!!.removeFragment(
                                                            pageType = PageType.LOADING
                                                        )

                                                        // Show a dialog to tell user an internal error occurred
                                                        val title = getString(R.string.internalErrorTitle)
                                                        val message = getString(R.string.internalErrorMessage)
                                                        showAlertDialog(title, message)
                                                    }
                                                    else -> {
                                                        // Remove the loading fragment
                                                        mainActivity!!.removeFragment(
                                                            pageType = PageType.LOADING
                                                        )

                                                        // Show a dialog to tell user an internal error occurred
                                                        val title = getString(R.string.internalErrorTitle)
                                                        val message = getString(R.string.internalErrorMessage)
                                                        showAlertDialog(title, message)
                                                    }
                                                }
                                            }
                                        }).execute(reservation.companyID.toString())
                                }
                            }

                            // Failure codes from the first request. Each removes the loading page
                            // and shows an alert; any other code falls into an empty branch.
                            ResultCode.INVALID_RESERVATION_CODE -> {
                                // Remove the loading fragment
                                mainActivity!!.removeFragment(pageType = PageType.LOADING)

                                // Show a dialog to tell user incorrect reservation code and move to the reservation fragment
                                val title = getString(R.string.invalidReservationTitle)
                                val message = getString(R.string.invalidReservationMessage)
                                showAlertDialog(title, message)
                            }
                            ResultCode.NO_INTERNET_CONNECTION -> {
                                // Remove the loading fragment
                                mainActivity!!.removeFragment(pageType = PageType.LOADING)

                                // Show a dialog to tell user there is no internet connection
                                val title = getString(R.string.noInternetTitle)
                                val message = getString(R.string.noInternetMessage)
                                showAlertDialog(title, message)
                            }
                            ResultCode.INTERNAL_ERROR -> {
                                // Remove the loading fragment
                                mainActivity!!.removeFragment(pageType = PageType.LOADING)

                                // Show a dialog to tell user an internal error occurred
                                val title = getString(R.string.internalErrorTitle)
                                val message = getString(R.string.internalErrorMessage)
                                showAlertDialog(title, message)
                            }
                            else -> {}
                        }
                    }
                }
            ).execute(
                reservationCode,
                sessionCode
            )
        }
    }

    /*
    -------------------------------------------------------------------------------------------
    Load the dynamic menu and start the key setup
    -------------------------------------------------------------------------------------------
    */
    private fun loadDynamicMenu(reservation: Reservation) {
        // The last step of the chain. It requests the menu by the reservation code that
        // searchReservation copied onto the reservation, then always starts key setup, whether or
        // not the menu loaded.
        FetchMenuTask(
            WeakReference(appContext!!),
            object : FetchMenuTask.MenuListener {
                override fun onResult(menu: DynamicMenu?, code: ResultCode) {
                    when (code) {
                        // On SUCCESS with a null menu, neither the preference nor the facade is
                        // touched before setup starts.
                        ResultCode.SUCCESS -> {
                            // Save dynamic menu into preference
                            if (menu != null) {
                                val json = Gson().toJson(menu)
                                // The menu is cached under a key separate from the
                                // cydenia_register_dynamic_menu fragment argument this screen uses
                                // for its own button.
                                putPreference("cydenia_dynamic_menu", json)

                                // Set dynamic menu data for MobileKeys Manager
                                facade!!.setDynamicMenu(menu)
                            }

                            // Start setup
                            if (reservation.lockProvider == LockProvider.SALTO.value) { // Salto
                                // Only a provider equal to LockProvider.SALTO.value goes to
                                // saltoHandler. Any other value, ASSA or not, goes to
                                // endpointSetup with the invitation code.
                                saltoHandler!!.startSetup()
                            } else { // Assa
                                // Uses a default EndpointSetupConfiguration. The result arrives
                                // asynchronously in handleMobileKeysTransactionCompleted or
                                // handleMobileKeysTransactionFailed.
                                facade!!.mobileKeys.endpointSetup(
                                    this@ReservationFragment,
                                    reservation.invitationCode,
                                    EndpointSetupConfiguration.Builder().build()
                                )
                            }
                        }
                        else -> {
                            // Clear dynamic menu in preference
                            putPreference("cydenia_dynamic_menu", "")

                            // Set dynamic menu data for MobileKeys Manager
                            facade!!.setDynamicMenu(null)

                            // Start setup
                            if (reservation.lockProvider == LockProvider.SALTO.value) { // Salto
                                // Same provider choice as the success branch. It runs after the
                                // cached menu is overwritten with an empty string and the facade's
                                // menu is set to null.
                                saltoHandler!!.startSetup()
                            } else { // Assa
                                facade!!.mobileKeys.endpointSetup(
                                    this@ReservationFragment,
                                    reservation.invitationCode,
                                    EndpointSetupConfiguration.Builder().build()
                                )
                            }
                        }
                    }
                }

            }
        ).execute(
            reservation.reservationCode
        )
    }

    /*
    -------------------------------------------------------------------------------------------
    Hide soft keyboard
    -------------------------------------------------------------------------------------------
    */
    private fun hideKeyboard() {
        // Get activity view
        val view = hostActivity!!.currentFocus
        // currentFocus is null when no view in the window has focus, and then there is no keyboard
        // to close.
        if (view != null) {
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 hides the keyboard without any extra conditions on how it was shown.
            imm.hideSoftInputFromWindow(view.windowToken, 0
            )
        }
    }

    /*
    -------------------------------------------------------------------------------------------
    Clear door event list
    -------------------------------------------------------------------------------------------
    */
    private fun clearDoorEvents() {
        // Writes an empty string instead of removing the key, so the key remains present in
        // preferences with an empty value.
        putPreference("cydenia_door_event_list", "")
    }

    private fun showAlertDialog(title: String, message: String) {
        // Despite its name, builder holds the created dialog. setCancelable(false) means neither
        // back nor an outside tap closes it, only the OK button.
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .create()

        builder.show()
        // getButton returns the button only once the dialog has been shown, so this listener is
        // attached after show(). It replaces the button's default click handling and dismisses the
        // dialog.
        builder.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            builder.dismiss()
        }
    }

    /**
     * Every cache write in this fragment goes through here. apply updates the in-memory
     * preferences at once and writes to disk in the background, so callbacks on the main thread
     * are not blocked.
     */
    private fun putPreference(key: String, value: String) {
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    override fun onResume() {
        super.onResume()

        // The endpoint setup is complete
        if (facade!!.isEndpointSetupComplete()) {
            // Go to scanner screen
            facade!!.showScannerScreen()
        }
    }

    /**
     * The callback can arrive after the fragment has left its activity. isAdded skips navigation
     * in that case, and onResume repeats the check on a later return.
     */
    override fun handleMobileKeysTransactionCompleted() {
        // Ensure that the current fragment is still attached to its parent activity
        if (isAdded) {
            // Mobile keys endpoint setup was completed
            facade!!.showScannerScreen()
        }
    }

    /**
     * Failure is only logged, with its error code and the exception. The screen is left as it is
     * and no dialog is shown.
     */
    override fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException) {
        Log.e(
            "CYDENIA_APP", "Endpoint setup failed: " + mobileKeysException.errorCode,
            mobileKeysException
        )
    }

    /**
     * onAttach runs before onCreate and onCreateView, so both host references are set before any
     * other method here uses them. Throwing aborts the attach when the host lacks either
     * interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Ensure the context conform to MobileKeysApiFacade
        if (context !is MobileKeysApiFacade) {
            throw IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
        facade = context

        // Ensure the context conform to SaltoKeyHandler
        if (context !is SaltoKeyHandler) {
            throw IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
        saltoHandler = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Save activity
        val activity = activity
        // hostActivity, appContext and mainActivity all come from the same activity and are set
        // only once here.
        hostActivity = activity
        if (activity != null) {
            appContext = activity.baseContext
        }

        // Grab preference
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // Get main activity
        mainActivity = getActivity() as MainActivity?

        // Save dynamic menu
        if (arguments != null) {
            // A null argument or missing key leaves dynamicMenu null; the cast accepts null.
            dynamicMenu = arguments?.getSerializable("cydenia_register_dynamic_menu") as DynamicMenu?
        }
    }

    /**
     * Builds the search screen and wires both the keyboard action and the button to the same
     * search method.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Create content view
        val plainView = inflater.inflate(R.layout.fragmentReservation, container, false)

        // Get search input
        searchInput = plainView.findViewById(R.id.reservationCodeInput)

        // && binds tighter than ||, so a search starts either on an Enter key event or on the IME
        // Done action. Returning false leaves the event to the widget's default handling.
        searchInput!!.setOnEditorActionListener { _, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                searchReservation()
            }
            false
        }

        // Get search button
        val searchButton = plainView.findViewById<Button>(R.id.searchButton)

        searchButton.setOnClickListener {
            searchReservation()
        }

        // Web view button
        webViewButton = plainView.findViewById(R.id.webViewButton)

        // The button shows only when a menu exists, is enabled and has at least one item; in every
        // other case it is GONE.
        if (dynamicMenu != null && dynamicMenu!!.enabled) {
            if (dynamicMenu!!.itemList.isNotEmpty()) {
                webViewButton.visibility = View.VISIBLE

                val buttonImage = dynamicMenu!!.buttonImage
                // When buttonImage is empty, the layout's own image is kept.
                if (buttonImage.isNotEmpty()) {
                    // Decode Base64 string to byte array
                    val decodedString =
                        Base64.decode(buttonImage, Base64.DEFAULT)

                    // Convert byte array to Bitmap
                    val decodedImage: Bitmap? = BitmapFactory.decodeByteArray(
                        decodedString, 0,
                        decodedString.size
                    )

                    // decodeByteArray returns null when the decoded bytes are not an image, and
                    // then the layout's own image is kept.
                    if (decodedImage != null) {
                        webViewButton.setImageDrawable(BitmapDrawable(resources, decodedImage))
                    }
                }
            } else {
                webViewButton.visibility = View.GONE
            }
        } else {
            webViewButton.visibility = View.GONE
        }

        // The button is clickable only when visible, and visibility already required a non-null
        // dynamicMenu, so the !! here cannot hit null through a click.
        webViewButton.setOnClickListener {
            val itemList = dynamicMenu!!.itemList
            // More than one item opens the bottom sheet with the full list. Exactly one item acts
            // directly: type 0 opens WebViewActivity with the target URL, and type 1 opens the
            // target with ACTION_VIEW. Any other type does nothing.
            if (itemList.size > 1) {
                val menuDialog = MenuBottomSheetFragment.newInstance()

                val bundle = Bundle()
                bundle.putSerializable("cydenia_dynamic_menu_list", dynamicMenu!!.itemList)
                menuDialog.arguments = bundle

                // Uses this fragment's own tag as the dialog's tag in the activity's fragment
                // manager.
                menuDialog.show(requireActivity().supportFragmentManager, tag)
            } else if (itemList.size == 1) {
                if (itemList[0].type == 0) {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("cydenia_web_view_url", itemList[0].target)
                    startActivity(intent)
                } else if (itemList[0].type == 1) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(itemList[0].target))
                    startActivity(browserIntent)
                }
            }
        }

        // The view is returned whether or not the menu button is shown.
        return plainView
    }
}
