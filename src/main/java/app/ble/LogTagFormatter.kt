/*
 * Makes a log tag from a class's simple name, keeping its first 23 characters after PREFIX; a
 * 30-character name keeps 23.
 */
package app.ble

object LogTagFormatter {
    private const val PREFIX = ""
    private const val MAX_LENGTH = 23
    private const val MIN_LENGTH = 0

    @JvmStatic
    fun tagFor(cls: Class<*>): String {
        val raw = cls.simpleName
        return truncateTag(raw)
    }

    @JvmStatic
    fun truncateTag(name: String): String {
        val allowed = MAX_LENGTH - MIN_LENGTH
        return if (name.length > allowed) {
            PREFIX + name.substring(0, allowed)
        } else {
            PREFIX + name
        }
    }
}
