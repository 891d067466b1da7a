/*
 * Process-wide stopwatch: start records the current time, and elapsedSeconds formats the seconds
 * since then with two decimals.
 */
package app.ble

object ElapsedTimer {
    private var startTimeMillis: Long? = null

    fun elapsedSeconds(): String {
        // Before start is called, the elapsed time counts as zero.
        val elapsedMillis = if (startTimeMillis == null) 0L else System.currentTimeMillis() - startTimeMillis!!
        return "%.2f".format(elapsedMillis / 1000.0)
    }

    fun start() {
        startTimeMillis = System.currentTimeMillis()
    }
}
