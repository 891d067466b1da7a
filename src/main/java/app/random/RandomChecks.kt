package app.random

/** Argument checks and bit helpers for Random2. */
internal object RandomChecks {
    fun checkRange(from: Int, until: Int) {
        require(until > from) { "Random range is empty: [$from, $until)." }
    }

    /** floor(log2(value)) for a positive value. */
    fun fastLog2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)
}
