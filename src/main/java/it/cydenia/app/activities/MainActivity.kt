/*
 * Hosts the registration and door-scanning screens, choosing one at start-up from a reservation
 * restored out of shared preferences and from the Mobile Keys endpoint state. It also serves as
 * the MobileKeysApiFacade through which fragments reach the SDK objects, set session data and ask
 * for screen changes. Session fields are filled by those setters or lazily from Gson-serialised
 * preference strings, and resetSession clears them. onCreate pulls the SDK objects from the
 * Application before routing. onResume registers the Bluetooth and location receivers and checks
 * both states, onPause unregisters them, and the checks raise an ERROR overlay fragment or a
 * blocking location dialog.
 */
package it.cydenia.app.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.google.gson.Gson
import it.cydenia.app.R
import it.cydenia.app.common.LockProvider
import it.cydenia.app.common.PageType
import it.cydenia.app.data.Company
import it.cydenia.app.data.DynamicMenu
import it.cydenia.app.data.Reservation
import it.cydenia.app.data.StyleInfo
import it.cydenia.app.interfaces.MobileKeysApiFacade
import it.cydenia.app.interfaces.MobileKeysApiFactory
import it.cydenia.app.interfaces.SaltoKeyHandler
import app.reservation.PlaceholderFragment
import app.reservation.ReservationFragment
import app.reservation.SaltoScannerFragment
import app.reservation.ScannerFragment

/**
 * Apertura letto
 * --> Se il lock provider è SALTO scenario 2
 * --> Else scenario 1
 */
class MainActivity : AppCompatActivity(),
    MobileKeysApiFacade,
    ReaderConnectionListener,
    SaltoKeyHandler {

    /**
     * Single slot for the location dialog; both onResume and locationReceiver write it, so a
     * dialog still showing can be dismissed once location comes back.
     */
    private var dialog: AlertDialog? = null
    var currentTag = ""
    /**
     * Session fields stay null until a facade setter or restoreSavedState fills them;
     * restoreSavedState only touches fields that are still null, so values set through the setters
     * take precedence over stored preferences.
     */
    private var styleInfo: StyleInfo? = null
    private var reservation: Reservation? = null
    private var dynamicMenu: DynamicMenu? = null
    private var company: Company? = null
    /**
     * Menu for the register page; resetSession does not clear it, so the register page keeps this
     * menu after a reset.
     */
    private var registerDynamicMenu: DynamicMenu? = null
    /**
     * These lateinit SDK handles are assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mobileKeysApiFactory: MobileKeysApiFactory
    private lateinit var mobileKeys: MobileKeys
    private lateinit var readerConnectionController: ReaderConnectionController
    private lateinit var readerConnectionCallback: ReaderConnectionCallback
    private lateinit var scanConfiguration: ScanConfiguration
    private lateinit var mPref: SharedPreferences


    /**
     * The SDK objects must be assigned before routeOnStartup, because routing calls
     * mobileKeys.isEndpointSetupComplete().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Throws ClassCastException unless the Application subclass implements
        // MobileKeysApiFactory.
        mobileKeysApiFactory = application as MobileKeysApiFactory
        mobileKeys = mobileKeysApiFactory.getMobileKeys()
        readerConnectionController = mobileKeysApiFactory.getReaderConnectionController()
        scanConfiguration = mobileKeysApiFactory.getScanConfiguration()
        routeOnStartup()
        // The reader-connection callback is registered with this activity as its
        // ReaderConnectionListener, so SDK reader events arrive at the onReaderConnection* methods
        // below.
        readerConnectionCallback = ReaderConnectionCallback(applicationContext)
        readerConnectionCallback.registerReceiver(this)
    }

    /**
     * The two broadcast receivers released here are the ones registered in onResume, which keeps
     * each registration paired with a resume.
     */
    override fun onPause() {
        super.onPause()
        readerConnectionCallback.unregisterReceiver()
        unregisterReceiver(bluetoothReceiver)
        unregisterReceiver(locationReceiver)
    }

    /**
     * Three-way choice: a restored reservation whose lockProvider equals LockProvider.SALTO.id
     * leads to showScanner; otherwise a completed endpoint setup leads to ScannerFragment;
     * otherwise the register page. For example, no stored reservation and setup not complete gives
     * the REGISTER page.
     */
    private fun routeOnStartup() {
        try {
            restoreSavedState()
            if (reservation != null && reservation!!.lockProvider == LockProvider.SALTO.id) {
                showScanner()
            } else if (mobileKeys.isEndpointSetupComplete())
                showScannerScreen()
            else {
                val tag = PageType.REGISTER
                // An existing fragment tagged REGISTER, such as one restored after recreation, is
                // reused; only when none exists is a new one built with registerDynamicMenu.
                val pageType = findFragment(tag)
                showFragment(
                    pageType ?: ReservationFragment.newInstance(registerDynamicMenu),
                    tag
                )
            }
        } catch (e: MobileKeysException) {

            // Startup failures are logged by error code, and the register page is shown.
            Log.e("CYDENIA_APP", "Application startup failed", e)
            showRegisterFragment()
            // Only the log message depends on the error code; navigation to the register page has
            // already happened for every code.
            when (e.errorCode) {
                MobileKeysApiErrorCode.INTERNAL_ERROR -> Log.e(
                    "CYDENIA_APP",
                    "Internal error"
                )
                MobileKeysApiErrorCode.INVALID_INVITATION_CODE -> Log.e(
                    "CYDENIA_APP",
                    "Invalid invitation code"
                )
                MobileKeysApiErrorCode.DEVICE_SETUP_FAILED -> Log.e(
                    "CYDENIA_APP",
                    "Setup failed"
                )
                MobileKeysApiErrorCode.SERVER_UNREACHABLE -> Log.e(
                    "CYDENIA_APP",
                    "Server unreachable"
                )
                MobileKeysApiErrorCode.SDK_INCOMPATIBLE -> Log.e(
                    "CYDENIA_APP",
                    "Incompatible"
                )
                MobileKeysApiErrorCode.SDK_BUSY -> Log.e(
                    "CYDENIA_APP",
                    "SDK busy"
                )
                MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE -> Log.e(
                    "CYDENIA_APP",
                    "Not eligible"
                )
                MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP -> Log.e(
                    "CYDENIA_APP",
                    "Not setup"
                )
                else -> Log.e(
                    "CYDENIA_APP",
                    "Mobile Keys error"
                )
            }
        }
    }

    /**
     * A null fragment throws NullPointerException here, before any transaction starts. Because
     * replace clears every fragment in the container, it also removes an ERROR overlay added by
     * replaceFragment.
     */
    private fun showFragment(fragment: Fragment?, tag: PageType) {
        fragment!!
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            fragment,
            tag.toString()
        ).commit()
    }

    /**
     * Uses add rather than replace, so the given fragment is stacked over the current page, which
     * stays underneath; removeFragment undoes it and restores the normal status bar colour.
     */
    fun replaceFragment(fragment: Fragment?, tag: PageType) {
        fragment!!
        applyStatusBarColor(R.color.error_status_bar)
        supportFragmentManager.beginTransaction().add(
            R.id.fragment_container,
            fragment, tag.toString()
        ).commit()
    }

    /**
     * The status bar colour is reset even when no fragment carries the tag.
     */
    fun removeFragment(pageType: PageType) {
        applyStatusBarColor(R.color.status_bar)
        val fragment = findFragment(pageType)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment)
                .commit()
        }
    }

    /**
     * Lookups rely on the same PageType.toString() tags that the transactions above assign.
     */
    fun findFragment(tag: PageType): Fragment? {
        return supportFragmentManager.findFragmentByTag(tag.toString())
    }

    @Override
    override fun setReservation(reservation: Reservation?) {
        this.reservation = reservation
    }

    override fun setDynamicMenu(dm: DynamicMenu?) {
        this.dynamicMenu = dm
    }

    override fun setStyleInfo(si: StyleInfo?) {
        this.styleInfo = si
    }

    /**
     * Only in-memory fields are cleared; preferences keep their JSON, so a later restoreSavedState
     * (for example through showScanner) reloads reservation, company, style and menu from them.
     */
    @Override
    override fun resetSession() {
        this.reservation = null
        this.company = null
        this.styleInfo = null
        this.dynamicMenu = null
        val tag = PageType.REGISTER
        val pageType = findFragment(tag)
        showFragment(
            pageType ?: ReservationFragment.newInstance(registerDynamicMenu),
            tag)
    }

    override fun setCompany(company: Company?) {
        this.company = company
    }


    /**
     * Il metodo restore le informazioni
     */
    private fun restoreSavedState() {
        // Each block follows the same pattern: it runs only if the field is null, reads a JSON
        // string whose default is empty, and parses it with Gson when it is non-empty. The !!
        // cannot fail, because a non-null default is supplied.
        if (reservation == null) {
            mPref.getString("cydenia_reservation", "")!!.let { reservationJson ->
                if (reservationJson.isNotEmpty()) {
                    reservation = Gson().fromJson(
                        reservationJson,
                        Reservation::class.java
                    )
                } else {
                    Log.e("CYDENIA_APP", "Critical ERROR, no reservation Obj")
                }
            }
        }

        if (company == null) {
            mPref.getString("cydenia_company", "")!!.let { companyJson ->
                if (companyJson.isNotEmpty()) {
                    company = Gson().fromJson(
                        companyJson,
                        Company::class.java)
                } else {
                    Log.e("CYDENIA_APP", "Critical ERROR, no reservation Obj")
                }
            }
        }

        // Unlike reservation and company, a missing style or menu string is not logged; the field
        // simply stays null.
        if (styleInfo == null) {
            mPref.getString("cydenia_style_info", "")!!.let { styleInfoJson ->
                if (styleInfoJson.isNotEmpty()) {
                    styleInfo = Gson().fromJson(styleInfoJson,
                        StyleInfo::class.java)
                } else {
                    styleInfo = null
                }
            }
        }

        if (dynamicMenu == null) {
            mPref.getString("cydenia_dynamic_menu", "")!!.let { dynamicMenuJson ->
                if (dynamicMenuJson.isNotEmpty()) {
                    dynamicMenu = Gson().fromJson(
                        dynamicMenuJson,
                        DynamicMenu::class.java)
                } else {
                    dynamicMenu = null
                }
            }
        }

        if (registerDynamicMenu == null) {
            mPref.getString("cydenia_register_dynamic_menu", "")!!.let { dm ->
                if (dm.isNotEmpty()) {
                    registerDynamicMenu = Gson().fromJson(
                        dm,
                        DynamicMenu::class.java)
                } else {
                    registerDynamicMenu = null
                }
            }
        }
    }


    /**
     * Same reuse-or-create logic as routeOnStartup's fallback branch.
     */
    override fun showRegisterFragment() {
        val tag = PageType.REGISTER
        val pageType = findFragment(tag)
        showFragment(
            pageType ?: ReservationFragment.newInstance(registerDynamicMenu),
            tag)
    }

    /**
     * Builds ScannerFragment from the current fields without calling restoreSavedState first, so
     * any field still null is passed as null.
     */
    override fun showScannerScreen() {
        val tag = PageType.SCANNER
        val pageType = findFragment(tag)
        showFragment(
            pageType ?: ScannerFragment.newInstance(reservation, company, styleInfo, dynamicMenu),
            tag
        )
    }


    /**
     * Restores stored state first so the fragment gets the reservation. Both scanner screens share
     * the SCANNER tag, so if a ScannerFragment is already tagged SCANNER it is reused instead of
     * creating a SaltoScannerFragment.
     */
    override fun showScanner() {
        restoreSavedState()

        val tag = PageType.SCANNER
        val pageType = findFragment(tag)
        showFragment(
            pageType ?: SaltoScannerFragment.newInstance(reservation, company, styleInfo, dynamicMenu),
            tag
        )
    }


    /**
     * @return [MobileKeys]
     */
    @Override
    override fun getMobileKeys(): MobileKeys {
        return mobileKeysApiFactory.getMobileKeys()
    }

    /**
     * An SDK exception is logged and mapped to false, so callers treat a failed query as "not set
     * up".
     */
    override fun isEndpointSetupComplete(): Boolean {
        return try {
            mobileKeys.isEndpointSetupComplete
        } catch (e: MobileKeysException) {
            Log.e(
                "CYDENIA_APP",
                "isEndpointSetUpComplete() error",
                e
            )
            false
        }
    }

    override fun getReaderConnectionController(): ReaderConnectionController {
        return readerConnectionController
    }

    override fun getScanConfiguration(): ScanConfiguration {
        return scanConfiguration
    }

    /**
     * Listener callbacks are required by ReaderConnectionListener; reader handling itself happens
     * elsewhere.
     */
    override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
        // Connection events need no handling here
    }

    override fun onReaderConnectionFailed(reader: Reader, openingType: OpeningType, openingStatus: OpeningStatus) {
        // Connection events need no handling here
    }

    override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) {
        // Connection events need no handling here
    }

    /**
     * Reacts to the transitional TURNING_OFF and TURNING_ON states rather than the final OFF and
     * ON states; an ERROR extra or any other state is ignored. The findFragment check stops a
     * second ERROR overlay from being added.
     */
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        if (findFragment(PageType.ERROR) == null) {
                            replaceFragment(PlaceholderFragment.newInstance(), PageType.ERROR)
                        }
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        removeFragment(PageType.ERROR)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the blocking location dialog on each providers-changed broadcast that finds
     * location off, and dismisses the current dialog when location is back on.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action ==
                LocationManager.PROVIDERS_CHANGED_ACTION) {
                if (isLocationDisabled()) {
                    // The dialog cannot be cancelled, so the user must pick OK, which opens the
                    // system location settings, or Cancel, which finishes the activity.
                    dialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle(getString(R.string.location_disabled_title))
                        .setMessage(R.string.location_disabled_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            finish()
                        }
                        .create()
                    dialog!!.show()
                } else {
                    if (dialog != null && dialog!!.isShowing()) {
                        dialog!!.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Location counts as disabled only when both GPS and network providers are off. For example,
     * GPS off and network on returns false. A provider whose query throws keeps its false default
     * and counts as off.
     */
    fun isLocationDisabled(): Boolean {

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled =
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ignored: Exception) { }

        try {
            network_enabled =
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ignored: Exception) { }

        return !gps_enabled && !network_enabled
    }

    /**
     * Without the BLE feature, a non-cancellable dialog ends the activity and the process on OK.
     * Otherwise a missing or disabled adapter adds the ERROR overlay once, and an enabled adapter
     * removes it.
     */
    private fun checkBluetooth() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AlertDialog.Builder(this).setTitle(R.string.ble_not_supported_title)
                .setMessage(R.string.ble_not_supported_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    finish()
                    System.exit(0)
                }
                .show()
        } else {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                val pageType = findFragment(PageType.ERROR)
                if (pageType == null)
                    replaceFragment(PlaceholderFragment.newInstance(), PageType.ERROR)

            } else {
                removeFragment(PageType.ERROR)
            }

        }
    }

    /**
     * Receivers only report later changes, so the current Bluetooth and location states are
     * checked right after registering.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        checkBluetooth()
        if (isLocationDisabled()) {
            // Any earlier dialog is dismissed before a new one replaces the reference, so no older
            // dialog is left on screen with no reference to it.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle(getString(R.string.location_disabled_title))
                .setMessage(R.string.location_disabled_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finish()
                }
                .create()
            dialog!!.show()
        } else {
            if (dialog != null && dialog!!.isShowing()) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to paint statusBarColor itself.
     */
    private fun applyStatusBarColor(resId: Int) {
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ResourcesCompat.getColor(resources, resId, null)
    }
}
