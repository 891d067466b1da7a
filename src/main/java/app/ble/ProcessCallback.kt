package app.ble

import saltoerrors.SaltoError
import saltokeys.Key2
import saltoparams.KeyResult

/**
 * What a connection reports to its caller: an error (with the key to retry with, if any), the
 * request for the key of the lock that answered, and the lock's report of the opening.
 */
interface ProcessCallback {
    fun onError(ex: SaltoError, key: Key2? = null)
    fun retrieveKey(params: KeyResult): Key2?
    fun onReport(report: OpResultReport)
}
