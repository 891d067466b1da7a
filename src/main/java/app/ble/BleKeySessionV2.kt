package app.ble

import android.content.Context
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import saltoerrors.SaltoError
import saltokeys.Key2

/**
 * The key session of protocol version 0200. Its exchange is not in this code, so a lock that
 * announces 0200 gets the unsupported-version error (412) rather than an opening.
 */
class BleKeySessionV2(
    context: Context,
    justinBleService: JustinBleService,
    private val processCallback: ProcessCallback,
    justinProcessStatus: ProcessStatus
) : BaseJustinProcess(context, justinBleService, justinProcessStatus) {

    override fun start(digitalKey: Key2) {
        processCallback.onError(SaltoError(412))
    }
}
