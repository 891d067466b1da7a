package app.menu

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger

/**
 * Trigger class to open sessions.
 * @param context the [Context] of the application.
 * @param listener the [SessionListener] result callback.
 */
internal class ProximityTapTrigger(
    private val context: Context,
    private val listener: SessionListener
) : TapOpeningTrigger(context) {

    /**
     * Internal session listener interface.
     */
    interface SessionListener {
        /**
         * Callback called when an openLock session ends.
         * @param result [Boolean] flag representing the success of the session.
         */
        fun onOpenResult(result: Boolean)
    }

    override fun onNoReadersInRange() {
        super.onNoReadersInRange()
    }

    override fun onReadersInRange() {
        super.onReadersInRange()
    }

    /**
     * Opens only readers reported within motion range; every other scan result starts no session.
     */
    override fun onScanReceived(reader: Reader?): OpeningTriggerAction {
        reader!!.rssi()
        return if (reader.isInMotionRange) {
            OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY)!!
        } else {
            OpeningTriggerAction.noOpening()
        }
    }

    override fun onSessionFinished(session: String?, status: OpeningStatus?, type: OpeningType?) {
        // Only a successful session vibrates and notifies the listener; any other status,
        // including null, returns silently, so onOpenResult is never called with false.
        if (status != OpeningStatus.SUCCESS) {
            return
        } else {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A 500 ms one-shot pulse at the device's default strength confirms the opening.
            vibratorManager.vibrate(
                VibrationEffect.createOneShot(
                    500L,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
            listener.onOpenResult(true)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

}
