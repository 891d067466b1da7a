/*
 * Shows a reservation screen and runs mobile-key reader scanning behind it. Each resume, and each
 * completed or failed endpoint update, lists the stored mobile keys. When a key exists, its label
 * supplies a lock service code and a door id, the status turns active, and scanning starts;
 * otherwise scanning stops and the status blinks. A Handler reposts updateEndpoint every 30 s with
 * a key and every 5 s without one, and each update first uploads the door events that onOpenResult
 * queued. onPause persists the event list and any changed reservation to SharedPreferences, and
 * onResume reloads the event list.
 */
package app.reservation

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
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
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.menu.MenuBottomSheetFragment
import app.menu.ProximityTapTrigger
import it.cydenia.app.interfaces.MobileKeysApiFacade
import it.cydenia.app.common.PageType
import result.ResultCode
import notify.NotificationHelper
import request.CheckReservationTask
import request.DoorEventClearTask
import request.FetchCompanyTask
import request.FetchReservationInfoTask
import it.cydenia.app.R
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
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
import app.menu.ProximityTapTrigger.SessionListener

/**
 * Receives endpoint update results through the MobileKeysCallback methods, door open results
 * through onOpenResult, and clicks for all five buttons through onClick.
 */
class ScannerFragment : Fragment(), MobileKeysCallback, View.OnClickListener,
		SessionListener {
	private lateinit var mPref: SharedPreferences
	private var company: Company? = null
	private var reservation: Reservation? = null
	private var scanner: ProximityTapTrigger? = null
	/**
	 * Both colours get defaults in onCreate and may be overridden from the style in onCreateView.
	 * They are reapplied every time the status label switches between updating and active.
	 */
	private var updatingColor = 0
	private var activeColor = 0
	/**
	 * Set in onAttach and kept for building tasks and dialogs. Tasks receive it only wrapped in a
	 * WeakReference.
	 */
	private var hostContext: Context? = null
	private var mobileKeysHost: MobileKeysApiFacade? = null
	private var mainActivity: MainActivity? = null
	private var backgroundFrame: FrameLayout? = null
	private var doorNumberText: TextView? = null
	private var checkOutText: TextView? = null
	private var statusText: TextView? = null
	/**
	 * Tracks whether this fragment started foreground scanning. It keeps start and stop from being
	 * repeated and blocks lock service code changes while a scan runs.
	 */
	private var scanning = false
	private var checkOutButton: Button? = null
	private var refreshButton: Button? = null
	private var companyNameText: TextView? = null
	/**
	 * Set after reservation info is refreshed, so that onPause writes the reservation once and
	 * then clears the flag.
	 */
	private var reservationDirty = false

	private lateinit var mBtnWebView: ImageButton
	private var dynamicMenu: DynamicMenu? = null

	private var style: StyleInfo? = null

	private var doorEventList: DoorEventList? = null

	/**
	 * 5000 ms while no key is listed and 30000 ms once one is, or after any failed update.
	 */
	private var refreshDelayMs: Int = 5000
	private var handler: Handler? = null
	/**
	 * The door id whose reservation info was last fetched successfully. A mismatch with the key's
	 * door id triggers a new fetch.
	 */
	private var lastDoorId: String? = null
	/**
	 * Each run calls updateEndpoint, and the update's callback posts this runnable again. The loop
	 * therefore continues until onPause removes it.
	 */
	private val refreshRunnable = Runnable { updateEndpoint() }

	/**
	 * Fades the label from transparent to opaque in 50 ms after a 20 ms offset, reversing forever.
	 * The active branches stop it with clearAnimation.
	 */
	private fun createBlinkAnimation(): Animation {
		val anim: Animation = AlphaAnimation(0.0f, 1.0f)
		anim.duration = 50
		anim.startOffset = 20
		anim.repeatMode = Animation.REVERSE
		anim.repeatCount = Animation.INFINITE

		return anim
	}

	/**
	 * On API 31 and above, all three Bluetooth permissions are required. Below that, either
	 * location permission suffices, except that from API 29 fine location is required. Example: on
	 * API 30 with only coarse location granted, the first check passes but the Q check turns it
	 * false.
	 */
	private fun hasScanPermissions(): Boolean {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			ContextCompat.checkSelfPermission(requireContext(),
					"android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(requireContext(),
							"android.permission.BLUETOOTH_ADVERTISE") == PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(requireContext(),
							"android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
		} else {
			var hasPermission =
					ContextCompat.checkSelfPermission(requireContext(),
							"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
							||
							ContextCompat.checkSelfPermission(requireContext(),
									"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				hasPermission =
						hasPermission && ContextCompat.checkSelfPermission(requireContext(),
								"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
			}
			hasPermission
		}
	}

	/**
	 * Ids longer than 15 characters get two lines, e.g. a 16-character id. The style colour is
	 * stored without '#', so "FF0000" is parsed as "#FF0000"; with no style or an empty value the
	 * text is black.
	 */
	private fun setDoorNumber(value: String) {
		if (value.length > 15) {
			doorNumberText!!.maxLines = 2
		} else {
			doorNumberText!!.maxLines = 1
		}
		doorNumberText!!.text = value
		if (style != null) {
			if (style!!.colorLabelDoorNumber.isNotEmpty()) {
				doorNumberText!!.setTextColor(Color.parseColor("#" + style!!.colorLabelDoorNumber))
			} else {
				doorNumberText!!.setTextColor(Color.BLACK)
			}
		} else {
			doorNumberText!!.setTextColor(Color.BLACK)
		}
	}

	/**
	 * Copies the fetched check-in, check-out and door values into the shared reservation,
	 * refreshes the labels and marks the reservation dirty. Any non-success result is ignored, so
	 * lastDoorId stays unchanged and the next key check retries the fetch.
	 */
	private fun fetchReservationInfo(doorID: String) {
		val context = WeakReference(hostContext!!)
		FetchReservationInfoTask(context, object : FetchReservationInfoTask.ReservationInfoListener {
			override fun onResult(reservationInfo: ReservationInfo?, resultCode: ResultCode) {
				when (resultCode) {
					ResultCode.SUCCESS -> {
						if (reservationInfo != null) {

							// Records the door id that was requested, taken from the key label,
							// rather than reservationInfo.doorID. This keeps the comparison with
							// later key labels consistent.
							lastDoorId = doorID

							reservation!!.checkInDate = reservationInfo.checkInDate
							reservation!!.checkInTime = reservationInfo.checkInTime
							reservation!!.setCheckOutDate(reservationInfo.checkOutDate)
							reservation!!.setCheckOutTime(reservationInfo.checkOutTime)
							reservation!!.setDoorID(reservationInfo.doorID)

							// Only rewrites the label when the id changed, which avoids resetting
							// its line count and colour needlessly.
							if (reservation!!.getDoorID() != doorNumberText!!.text.toString()) {
								setDoorNumber(reservation!!.getDoorID())
							}

							val date = reservation!!.getCheckOutDate(requireContext())
							val time =
									reservation!!.getCheckOutTime(requireContext())
							checkOutText!!.text =
									getString(R.string.check_out_label) + " " + date + " " + time

							reservationDirty = true
						}
					}
					else -> {
					}
				}
			}
		}).execute(reservation!!.reservationCode)
	}

	/**
	 * Leaves the button's current colour when the value is null or empty.
	 */
	private fun applyButtonColor(b: Button, color: String?) {
		if (color != null && color.isNotEmpty()) {
			b.setTextColor(Color.parseColor("#$color"))
		}
	}

	/**
	 * Skipped while scanning, so a changed code only takes effect after scanning has been stopped
	 * and restarted. Callers invoke this just before startScanning so the code is set before the
	 * first start.
	 */
	private fun applyLockServiceCodes(value: Int?) {
		if (!scanning) {
			MobileKeysApi.getInstance().readerConnectionController.scanConfiguration.setLockServiceCodes(
					value!!)
		}
	}

	/**
	 * A non-cancelable alert with a single OK button that dismisses it.
	 */
	private fun showAlert(title: String, message: String) {
		val builder = AlertDialog.Builder(hostContext!!).setTitle(title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
				.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int -> }

		val alertDialog = builder.create()
		alertDialog.show()

		// getButton returns the button only after show(), which is why the listener is attached
		// here and not on the builder.
		val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
		positiveButton.setOnClickListener { alertDialog.dismiss() }
	}

	/**
	 * Does nothing without the scan permissions, leaving scanning false. The next key check will
	 * try again.
	 */
	private fun startScanning() {
		if (hasScanPermissions() && !scanning) {
			// Foreground scanning needs a notification, which is built here on every start.
			MobileKeysApi.getInstance().readerConnectionController.startForegroundScanning(
					NotificationHelper().buildNotification(requireContext()))
			scanning = true
		}
	}

	private fun stopScanning2() {
		if (scanning) {
			MobileKeysApi.getInstance().readerConnectionController.stopScanning()
			scanning = false
		}
	}

	private fun putPreference(key: String, value: String) {
		// apply() writes asynchronously. Later getString calls on the same SharedPreferences
		// instance already see the new value.
		val editor = mPref.edit()
		editor.putString(key, value)
		editor.apply()
	}

	/**
	 * Sends a snapshot copy of the pending events and, on success, removes exactly those events.
	 * Events appended by onOpenResult while the task runs stay queued. Example: 3 are sent, 1
	 * arrives meanwhile, and 1 remains after success. On failure all of them stay for the next
	 * attempt.
	 */
	private fun clearDoorEvents() {
		val context = WeakReference(hostContext!!)
		val sentEvents = ArrayList(doorEventList!!.doorEventList)
		DoorEventClearTask(
				context,
				object : DoorEventClearTask.DoorEventClearCallback {
					override fun onResult(code: ResultCode) {
						if (code == ResultCode.SUCCESS) {
							doorEventList!!.doorEventList.removeAll(sentEvents)
						}
					}
				}).execute(DoorEventList(sentEvents))
	}

	/**
	 * Called by refreshRunnable, the refresh button and a successful check-out. The endpoint
	 * result arrives in handleMobileKeysTransactionCompleted or handleMobileKeysTransactionFailed,
	 * which reschedule the runnable.
	 */
	private fun updateEndpoint() {
		// Hand pending door events to the task, which removes the sent ones from the list on success

		if (doorEventList!!.doorEventList.size > 0) {
			clearDoorEvents()
		}

		mobileKeysHost!!.mobileKeys.endpointUpdate(this)
	}

	/**
	 * On success, replaces the held company, shows its name and stores it as JSON. On success the
	 * loading page is left for the endpoint callbacks to remove. Every failure code removes it and
	 * shows an alert, with identical handling for INTERNAL_ERROR and unknown codes.
	 */
	private fun fetchCompany() {
		val context = WeakReference(hostContext!!)
		val companyId = reservation!!.companyID.toString()
		FetchCompanyTask(context,
				object : FetchCompanyTask.CompanyListener {
					override fun onResult(company: Company?, resultCode: ResultCode) {
						@Suppress("CascadeIf") if (resultCode == ResultCode.SUCCESS) {
							if (company != null) {
								this@ScannerFragment.company = company

								// Set company name
								val companyName = this@ScannerFragment.company!!.name
								companyNameText!!.text = companyName

								// Replace current company
								val json = Gson().toJson(company)
								putPreference("cydenia_company", json)
							}

						} else if (resultCode == ResultCode.NO_INTERNET_CONNECTION) {
							mainActivity!!.removeFragment(PageType.LOADING)
							showAlert(getString(R.string.no_connection_title),
									getString(R.string.no_connection_message))
						} else if (resultCode == ResultCode.INTERNAL_ERROR) {
							mainActivity!!.removeFragment(PageType.LOADING)
							showAlert(getString(R.string.error_title),
									getString(R.string.error_message))
						} else {
							mainActivity!!.removeFragment(PageType.LOADING)
							showAlert(getString(R.string.error_title),
									getString(R.string.error_message))
						}
					}
				}).execute(companyId)
	}

	/**
	 * Cancels the refresh first so no endpoint update starts while paused. Then it unregisters the
	 * tap trigger and stops scanning. The door event list is saved every time, while the
	 * reservation is saved only when it changed.
	 */
	override fun onPause() {
		super.onPause()

		handler!!.removeCallbacks(refreshRunnable)

		// Matches the add in onResume, so the trigger is registered only while the fragment is
		// resumed.
		mobileKeysHost!!.scanConfiguration.rootOpeningTrigger.remove(scanner)

		stopScanning2()

		// Save new doorEventList
		val json = Gson().toJson(doorEventList)
		putPreference("cydenia_door_event_list", json)

		if (reservationDirty) {
			// Replace current reservation
			val json2 = Gson().toJson(reservation)
			putPreference("cydenia_reservation", json2)
			reservationDirty = false
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		// The image strings are blanked once this instance is destroyed and its view will not be
		// rebuilt.
		if (style != null) {
			style!!.imageBackground = ""
			style!!.imageHeader = ""
		}
	}

	/**
	 * Registers the tap trigger only once endpoint setup is complete. The key list then decides
	 * between the active state and the updating state.
	 */
	override fun onResume() {
		super.onResume()

		if (mobileKeysHost!!.isEndpointSetupComplete) {
			mobileKeysHost!!.scanConfiguration.rootOpeningTrigger.add(scanner)
		}

		// Starts empty so a listing exception falls through to the not-active branch.
		var keyList = emptyList<MobileKey>()
		try {
			keyList = mobileKeysHost!!.mobileKeys.listMobileKeys()
		} catch (e: MobileKeysException) {
			Log.e("CYDENIA_APP", "Key List exception", e)
		} catch (e: NullPointerException) {
			Log.e("CYDENIA_APP", "Key List exception", e)
		}

		// isAdded guards getString and the view updates against a detached fragment.
		if (isAdded && keyList.isNotEmpty()) {
			// Active

			refreshDelayMs = 30000
			statusText!!.text = getString(R.string.place_phone_on_reader_active)
			statusText!!.clearAnimation()
			statusText!!.setTextColor(activeColor)
			mainActivity!!.removeFragment(PageType.LOADING)
			checkOutButton!!.isEnabled = true
			refreshButton!!.isEnabled = true

			// Key label is colon-separated: field 1 is the lock service code, field 2 the door id
			val keyInfo = keyList[0].label.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			// Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal, e.g. "0x10"
			// gives 16 and "010" gives 8. The label must have at least three fields.
			val lockServiceCode = Integer.decode(keyInfo[1])
			val doorId = keyInfo[2]

			// Fetches only when the door changed, so the periodic checks do not refetch the same
			// reservation.
			if (lastDoorId != doorId) {
				fetchReservationInfo(doorId)
			}

			applyLockServiceCodes(lockServiceCode)
			startScanning()
		} else {
			// Not Active

			refreshDelayMs = 5000
			statusText!!.text = getString(R.string.place_phone_on_reader_updating)
			statusText!!.startAnimation(createBlinkAnimation())
			statusText!!.setTextColor(updatingColor)
			stopScanning2()
		}

		// Runs only after this method returns, at least refreshDelayMs later, by which point
		// doorEventList has been reloaded below.
		handler!!.postDelayed(refreshRunnable, refreshDelayMs.toLong())

		// Load saved list
		val json = mPref.getString("cydenia_door_event_list", "")
		// A missing key yields the "" default and therefore a new empty list. Otherwise the JSON
		// written in onPause is restored.
		if (json!!.isNotEmpty()) {
			doorEventList = Gson().fromJson(json, DoorEventList::class.java)
		} else {
			doorEventList = DoorEventList(ArrayList())
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Created here so it exists before onResume posts to it. It binds to the looper of the
		// calling main thread.
		handler = Handler()
	}

	/**
	 * Queues one event per open attempt with a local timestamp such as "2020-01-31 14:05:09", plus
	 * the reservation's door id and code. The event is uploaded by the next updateEndpoint and
	 * persisted in onPause.
	 */
	override fun onOpenResult(success: Boolean) {
		val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
		val currentDateTime = dateFormat.format(Date())

		val doorEvent = DoorEvent(success,
				reservation!!.getDoorID(),
				reservation!!.reservationCode,
				currentDateTime)
		doorEventList!!.doorEventList.add(doorEvent)
	}

	/**
	 * Mirrors onResume, but also disables both buttons while no key exists and removes the loading
	 * page in either case. If endpoint setup is incomplete, it starts setup and posts no refresh,
	 * so the loop waits for a later callback or resume.
	 */
	override fun handleMobileKeysTransactionCompleted() {
		if (mobileKeysHost!!.isEndpointSetupComplete) {
			var keyList = emptyList<MobileKey>()
			try {
				keyList = mobileKeysHost!!.mobileKeys.listMobileKeys()
			} catch (e: MobileKeysException) {
				Log.e("CYDENIA_APP", "Key List exception", e)
			} catch (e: NullPointerException) {
				Log.e("CYDENIA_APP", "Key List exception", e)
			}

			if (isAdded && keyList.isNotEmpty()) {
				// Active

				refreshDelayMs = 30000
				checkOutButton!!.isEnabled = true
				refreshButton!!.isEnabled = true
				statusText!!.text = getString(R.string.place_phone_on_reader_active)
				statusText!!.clearAnimation()
				statusText!!.setTextColor(activeColor)
				mainActivity!!.removeFragment(PageType.LOADING)

				val keyInfo = keyList[0].label.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
				val lockServiceCode = Integer.decode(keyInfo[1])
				val doorId = keyInfo[2]

				if (lastDoorId != doorId) {
					fetchReservationInfo(doorId)
				}

				applyLockServiceCodes(lockServiceCode)
				startScanning()
			} else {
				// Not Active

				refreshDelayMs = 5000
				if (isAdded) {
					statusText!!.text = getString(R.string.place_phone_on_reader_updating)
					statusText!!.startAnimation(createBlinkAnimation())
					statusText!!.setTextColor(updatingColor)
					checkOutButton!!.isEnabled = false
					refreshButton!!.isEnabled = false
					mainActivity!!.removeFragment(PageType.LOADING)
				}
				stopScanning2()
			}

			// Removing first ensures only one refresh is queued, even if onResume already posted
			// one.
			handler!!.removeCallbacks(refreshRunnable)
			handler!!.postDelayed(refreshRunnable, refreshDelayMs.toLong())
		} else {
			mobileKeysHost!!.startEndpointSetup()
		}
	}

	/**
	 * Always retries in 30 s. It still checks the key list, so an existing key keeps scanning
	 * active despite the failure. Unlike the completed path, the buttons are left as they are, and
	 * the loading page is removed only when a key is listed.
	 */
	override fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException) {
		refreshDelayMs = 30000

		var keyList = emptyList<MobileKey>()
		try {
			keyList = mobileKeysHost!!.mobileKeys.listMobileKeys()
		} catch (e: MobileKeysException) {
			Log.e("CYDENIA_APP", "Key List exception", e)
		} catch (e: NullPointerException) {
			Log.e("CYDENIA_APP", "Key List exception", e)
		}

		if (isAdded && keyList.isNotEmpty()) {
			// Active

			statusText!!.text = getString(R.string.place_phone_on_reader_active)
			statusText!!.clearAnimation()
			statusText!!.setTextColor(activeColor)
			mainActivity!!.removeFragment(PageType.LOADING)

			val keyInfo = keyList[0].label.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			val lockServiceCode = Integer.decode(keyInfo[1])
			val doorId = keyInfo[2]

			if (lastDoorId != doorId) {
				fetchReservationInfo(doorId)
			}

			applyLockServiceCodes(lockServiceCode)
			startScanning()
		} else {
			// Not Active

			stopScanning2()
		}

		when (mobileKeysException.errorCode) {
			MobileKeysApiErrorCode.INTERNAL_ERROR -> Log.e("CYDENIA_APP", "Internal Error")
			MobileKeysApiErrorCode.INVALID_INVITATION_CODE -> Log.e("CYDENIA_APP",
					"Invalid invitation code")
			MobileKeysApiErrorCode.DEVICE_SETUP_FAILED -> Log.e("CYDENIA_APP",
					"Device setup failed")
			MobileKeysApiErrorCode.SERVER_UNREACHABLE -> Log.e("CYDENIA_APP", "Server unreachable")
			MobileKeysApiErrorCode.SDK_INCOMPATIBLE -> Log.e("CYDENIA_APP", "SDK incompatible")
			MobileKeysApiErrorCode.SDK_BUSY -> Log.e("CYDENIA_APP", "SDK busy")
			MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE -> Log.e("CYDENIA_APP",
					"Device not eligible")
			MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP -> {
				Log.e("CYDENIA_APP", "Endpoint not setup")
				// Setup is the only recovery action taken. All other codes are only logged.
				mobileKeysHost!!.startEndpointSetup()
			}
			else -> Log.e("CYDENIA_APP", mobileKeysException.causeMessage)
		}

		handler!!.removeCallbacks(refreshRunnable)
		handler!!.postDelayed(refreshRunnable, refreshDelayMs.toLong())
	}

	/**
	 * The host context must implement MobileKeysApiFacade or attachment throws. The trigger is
	 * created with this fragment as its session listener.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		mobileKeysHost = if (context is MobileKeysApiFacade) {
			context
		} else {
			throw IllegalArgumentException(
					"Error: attaching to context that doesn't implement MobileKeysApiFacade")
		}

		hostContext = context
		scanner = ProximityTapTrigger(requireActivity(), this)
		mainActivity = this.activity as MainActivity?
	}

	/**
	 * Dispatches on the clicked view's id. Ids not listed here do nothing.
	 */
	override fun onClick(v: View) {
		if (v.id == R.id.btn_check_out) {
			val builder = AlertDialog.Builder(hostContext!!)
			builder.setTitle(getString(
					R.string.check_out_title))
			builder.setMessage(R.string.check_out_message)
			builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
				var loadingFragment = mainActivity!!.findFragment(PageType.LOADING)
				if (loadingFragment == null) {
					loadingFragment =
							LoadingFragment.newInstance(getString(R.string.loading_check_out))
				}
				mainActivity!!.replaceFragment(loadingFragment!!, PageType.LOADING)

				val context = WeakReference(hostContext!!)
				// The callback holds the fragment directly and calls its methods once the
				// check-out task returns.
				val callback: ReservationCheckOutCallback =
						ReservationCheckOutCallback(this)
				CheckReservationTask(context, callback)
						.execute(reservation!!.reservationCode)
				dialog.dismiss()
			}
			builder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

			val checkOutDialog = builder.create()
			checkOutDialog.show()
		} else if (v.id == R.id.btn_refresh) {
			var loadingFragment = mainActivity!!.findFragment(PageType.LOADING)
			if (loadingFragment == null) {
				loadingFragment = LoadingFragment.newInstance(getString(R.string.loading_refresh))
			}
			mainActivity!!.replaceFragment(loadingFragment!!, PageType.LOADING)

			// Company fetch and endpoint update run together. The company fetch removes the
			// loading page only on failure; otherwise the endpoint update's callbacks remove it: a
			// completed update always, a failed one once a key is listed.
			fetchCompany()
			updateEndpoint()
		} else if (v.id == R.id.btn_address) {
			// Builds the address as country, city, cap and street. It is URL-encoded into a geo:
			// query at 0,0 so the map app searches the text. UTF-8 is always supported, so the
			// catch is not reached in practice.
			val addressStreet = company!!.street
			val addressCity = company!!.city
			val addressCap = company!!.cap
			val addressState = company!!.country

			val addressString = "$addressState $addressCity $addressCap $addressStreet"

			var uri: Uri? = null
			try {
				uri = Uri.parse(String.format("geo:0,0?q=%s",
						URLEncoder.encode(addressString, "UTF-8")))
			} catch (_: UnsupportedEncodingException) {
			}

			startActivity(Intent(Intent.ACTION_VIEW, uri))
		} else if (v.id == R.id.btn_call) {
			val phone = company!!.tel
			// ACTION_DIAL only opens the dialer with the number filled in. Nothing happens for an
			// empty number.
			if (phone.isNotEmpty()) {
				val intent = Intent(Intent.ACTION_DIAL)
				intent.data = Uri.parse("tel:$phone")
				startActivity(intent)
			}
		} else if (v.id == R.id.btn_web_view) {
			// With several items, the whole list is shown in a bottom sheet. With exactly one
			// item, type 0 opens it in WebViewActivity and type 1 hands it to ACTION_VIEW, while
			// other types do nothing. An empty list also does nothing; onCreateView hides the
			// button in that case.
			if (dynamicMenu!!.itemList.size > 1) {
				val bottomSheetFragment: MenuBottomSheetFragment =
						MenuBottomSheetFragment.newInstance()

				val args = Bundle()
				args.putSerializable("cydenia_dynamic_menu_list",
						dynamicMenu!!.itemList)
				bottomSheetFragment.arguments = args

				bottomSheetFragment.show(requireActivity().supportFragmentManager,
						tag)
			} else if (dynamicMenu!!.itemList.size == 1) {
				if (dynamicMenu!!.itemList[0].type == 0) {
					val context = activity
					val intent = Intent(context, WebViewActivity::class.java)
					intent.putExtra("cydenia_web_view_url",
							dynamicMenu!!.itemList[0].target)
					startActivity(intent)
				} else if (dynamicMenu!!.itemList[0].type == 1) {
					val uri = Uri.parse(dynamicMenu!!.itemList[0].target)
					startActivity(Intent(Intent.ACTION_VIEW, uri))
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Keeps this instance across configuration changes, so onCreate and the state fields
		// survive while the view is rebuilt.
		retainInstance = true

		val args = this.arguments
		if (args != null) {
			// Reads the arguments under the keys written by newInstance.
			reservation = args.getSerializable("cydenia_reservation") as Reservation
			company = args.getSerializable("cydenia_company") as Company
			style = args.getSerializable("cydenia_style_info") as StyleInfo?
			dynamicMenu = args.getSerializable("cydenia_dynamic_menu") as DynamicMenu?
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(requireContext())

		// Starts empty, so any non-empty door id from a key differs from it and triggers the first
		// fetch.
		lastDoorId = ""

		reservationDirty = false

		updatingColor = ResourcesCompat.getColor(resources, R.color.status_updating, null)
		activeColor = ResourcesCompat.getColor(resources, android.R.color.black, null)
	}

	/**
	 * Binds the labels only when both company and reservation are present, then applies style
	 * colours and images and sets up the menu button.
	 */
	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View {
		val rootView = inflater.inflate(R.layout.fragment_reservation, container, false)

		val masterFrame = rootView.findViewById<RelativeLayout>(R.id.layout_master)
		checkOutButton = rootView.findViewById(R.id.btn_check_out)
		refreshButton = rootView.findViewById(R.id.btn_refresh)
		backgroundFrame = rootView.findViewById(R.id.frame_background)

		mBtnWebView = rootView.findViewById(R.id.btn_web_view)

		val addressButton: Button = rootView.findViewById(R.id.btn_address)
		val callButton: Button = rootView.findViewById(R.id.btn_call)

		// set this fragment as listener for button click events
		checkOutButton!!.setOnClickListener(this)
		refreshButton!!.setOnClickListener(this)

		mBtnWebView.setOnClickListener(this)
		addressButton.setOnClickListener(this)
		callButton.setOnClickListener(this)

		// The label fields are assigned only in this branch. The fields used later (status, door
		// number, check-out and company name) depend on it.
		if (company != null && reservation != null) {
			companyNameText = rootView.findViewById(R.id.txt_company_name)
			val companyName = company!!.name
			companyNameText!!.text = companyName

			doorNumberText = rootView.findViewById(R.id.txt_door_number)
			val doorNumber = reservation!!.getDoorID()
			if (doorNumber.length > 15) {
				doorNumberText!!.maxLines = 2
			} else {
				doorNumberText!!.maxLines = 1
			}
			doorNumberText!!.text = doorNumber

			statusText = rootView.findViewById(R.id.txt_status)

			checkOutText = rootView.findViewById(R.id.txt_check_out_info)
			val date = reservation!!.getCheckOutDate(requireContext())
			val time =
					reservation!!.getCheckOutTime(requireContext())
			checkOutText!!.text = getString(R.string.check_out_label) + " " + date + " " + time
		} else {
			Log.e("CYDENIA_APP", "Reservation or Company Obj NULL")
		}
		if (style != null) {
			if (style!!.colorButtonAddress?.isNotEmpty() == true) {
				applyButtonColor(addressButton, style!!.colorButtonAddress)
			}
			if (style!!.colorButtonRefresh?.isNotEmpty() == true) {
				applyButtonColor(refreshButton!!, style!!.colorButtonRefresh)
			}
			if (style!!.colorButtonCall?.isNotEmpty() == true) {
				applyButtonColor(callButton, style!!.colorButtonCall)
			}
			if (style!!.colorButtonCheckOut?.isNotEmpty() == true) {
				applyButtonColor(checkOutButton!!, style!!.colorButtonCheckOut)
			}
			if (style!!.colorLabelDoorNumber.isNotEmpty()) {
				doorNumberText!!.setTextColor(Color.parseColor("#" + style!!.colorLabelDoorNumber))
			}
			if (style!!.colorLabelCheckoutInfo.isNotEmpty()) {
				checkOutText!!.setTextColor(Color.parseColor("#" + style!!.colorLabelCheckoutInfo))
			}
			if (style!!.colorLabelPlacePhoneOnReaderUpdating.isNotEmpty()) {
				updatingColor =
						Color.parseColor("#" + style!!.colorLabelPlacePhoneOnReaderUpdating)
				// Applied immediately. onResume then sets the active or updating colour according
				// to the key list.
				statusText!!.setTextColor(updatingColor)
			}
			// An empty value keeps the default active colour.
			if (style!!.colorLabelPlacePhoneOnReaderActive?.isNotEmpty() == true) {
				activeColor = Color.parseColor("#" + style!!.colorLabelPlacePhoneOnReaderActive)
			}

			if (style!!.imageBackground?.isNotEmpty() == true) {
				// decodeByteArray returns null for undecodable bytes, and then the layout's own
				// background stays.
				val imageDecoded = Base64.decode(style!!.imageBackground, Base64.DEFAULT)
				val image = BitmapFactory.decodeByteArray(imageDecoded, 0, imageDecoded.size)
				if (image != null) {
					masterFrame.background = BitmapDrawable(resources, image)
				}
			}
			// The company name is hidden only when the header image actually decodes, so the name
			// stays visible if it does not.
			if (style!!.imageHeader?.isNotEmpty() == true) {
				val headerImageView = rootView.findViewById<ImageView>(R.id.img_header)
				val imageDecoded = Base64.decode(style!!.imageHeader, Base64.DEFAULT)
				val image = BitmapFactory.decodeByteArray(imageDecoded, 0, imageDecoded.size)
				if (image != null) {
					headerImageView.setImageDrawable(BitmapDrawable(resources, image))
					headerImageView.visibility = View.VISIBLE
					companyNameText!!.visibility = View.GONE
				}
			}
		}

		if (dynamicMenu != null) {
			// The button is shown only when the menu is enabled and has items. Its image is
			// replaced only if the Base64 data decodes to a bitmap.
			if (dynamicMenu!!.enabled && dynamicMenu!!.itemList.isNotEmpty()) {
				mBtnWebView.visibility = View.VISIBLE

				if (dynamicMenu!!.buttonImage.isNotEmpty()) {
					val imageDecoded = Base64.decode(dynamicMenu!!.buttonImage, Base64.DEFAULT)
					val image = BitmapFactory.decodeByteArray(imageDecoded, 0, imageDecoded.size)
					if (image != null) {
						mBtnWebView.setImageDrawable(BitmapDrawable(resources, image))
					}
				}
			} else {
				mBtnWebView.visibility = View.GONE
			}
		} else {
			mBtnWebView.visibility = View.GONE
		}
		return rootView
	}

	/**
	 * Maps the check-out task result to UI actions. INTERNAL_ERROR and unknown codes get the same
	 * generic error alert.
	 */
	private class ReservationCheckOutCallback(private val fragment: ScannerFragment) :
			CheckReservationTask.StatusListener {
		override fun onResult(code: ResultCode) {
			when (code) {
				ResultCode.SUCCESS -> {
					// On success the loading page is left up, and the endpoint update's callbacks
					// remove it: a completed update always, a failed one once a key is listed.
					fragment.updateEndpoint()
				}
				ResultCode.NO_INTERNET_CONNECTION -> {
					fragment.mainActivity!!.removeFragment(PageType.LOADING)
					fragment.showAlert(
							fragment.getString(R.string.no_connection_title),
							fragment.getString(R.string.no_connection_message))
				}
				ResultCode.INTERNAL_ERROR -> {
					fragment.mainActivity!!.removeFragment(PageType.LOADING)
					fragment.showAlert(
							fragment.getString(R.string.error_title),
							fragment.getString(R.string.error_message))
				}
				else -> {
					fragment.mainActivity!!.removeFragment(PageType.LOADING)
					fragment.showAlert(
							fragment.getString(R.string.error_title),
							fragment.getString(R.string.error_message))
				}
			}
		}
	}

	companion object Factory {
		/**
		 * Stores the four objects as Serializable arguments under the same keys onCreate reads.
		 * This lets the framework recreate the fragment with its arguments intact.
		 */
		fun newInstance(reservation: Reservation?,
		                company: Company?,
		                style: StyleInfo?,
		                dynamicMenu: DynamicMenu?): ScannerFragment {
			val args = Bundle()
			val fragment = ScannerFragment()
			args.putSerializable("cydenia_reservation", reservation)
			args.putSerializable("cydenia_company", company)
			args.putSerializable("cydenia_style_info", style)
			args.putSerializable("cydenia_dynamic_menu", dynamicMenu)
			fragment.arguments = args
			return fragment
		}
	}
}
