package salto

import saltoerrors.SaltoError
import saltokeys.SaltoResult

/**
 * The outcome of an opening (startOpening), on the main thread: onStarted when a lock was found and
 * the connection starts, then either onError or onResult.
 */
interface SaltoCallback {
    fun onStarted()
    fun onError(error: SaltoError)
    fun onResult(result: SaltoResult)
}
