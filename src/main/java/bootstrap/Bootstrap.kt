package bootstrap

/**
 * The one-time set-up the HCE stack asks for before its first layer runs (Iso7816Layer). Logging
 * and crypto in this code need none, so it only records that it ran.
 */
object Bootstrap {
    @Volatile
    var initialized = false
        private set

    fun ensureInitialized() {
        initialized = true
    }
}
