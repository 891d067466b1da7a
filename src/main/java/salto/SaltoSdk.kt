package salto

import android.content.Context
import app.ble.UnlockController
import saltoparams.RetrieveParams

/**
 * The app's entry to lock system B: one UnlockController for the application, whose
 * startOpening scans for a lock, connects and opens it with the key the provider hands over.
 */
class SaltoSdk private constructor(context: Context) : UnlockController(context) {

    fun startOpening(provider: KeyProvider, callback: SaltoCallback, params: RetrieveParams) =
        startUnlocking(provider, callback, params)

    companion object {
        @Volatile
        private var instance: SaltoSdk? = null

        /** Throws the lock system B error when a Bluetooth permission is missing (UnlockController). */
        @JvmStatic
        fun getInstance(context: Context): SaltoSdk =
            instance ?: synchronized(this) {
                instance ?: SaltoSdk(context.applicationContext).also { instance = it }
            }
    }
}
