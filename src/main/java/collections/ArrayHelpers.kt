package collections

/** Array helpers of the engine's files. */
object ArrayHelpers {
    /** The array's elements as an Iterable. */
    @JvmStatic
    fun asIterable(array: Array<*>): Iterable<Any?> = array.asIterable()
}
