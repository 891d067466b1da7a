package salto

import saltokeys.Key2
import saltoparams.KeyResult

/** Hands app/ble the digital key for the lock that answered (null when there is none). */
interface KeyProvider {
    fun provide(params: KeyResult): Key2?
}
