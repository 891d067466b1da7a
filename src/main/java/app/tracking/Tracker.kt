package app.tracking

/**
 * Whether the HCE stack tracks the reader session it serves (handed on with the key as the
 * session flag). Off until switched on; reset switches it off again.
 */
object Tracker {
    @Volatile
    private var enabled = false

    fun isEnabled(): Boolean = enabled

    fun reset() {
        enabled = false
    }
}
