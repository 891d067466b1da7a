package app.ble

/**
 * Checks whether two lists contain the same elements.
 */
object SetComparer {

    fun sameElements(one: List<*>?, two: List<*>?): Boolean {
        // Order and duplicates are ignored: [a, a, b] matches [b, a].
        return HashSet<Any?>(one) == HashSet<Any?>(two)
    }
}
