/*
 * Hands back the Key2 given at construction, whatever KeyResult is passed.
 */
package app.reservation

import saltoparams.KeyResult
import saltokeys.Key2
import salto.KeyProvider

class SaltoKeyProvider (private val key: Key2): KeyProvider {
    override fun provide(params: KeyResult): Key2 {
        return key
    }
}
