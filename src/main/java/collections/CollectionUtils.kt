package collections

/** List helper of the engine's files: an unmodifiable list of the given elements. */
object CollectionUtils {

    @JvmStatic
    fun <T> listOf(vararg elements: T): List<T> = elements.toList()
}
