package pool

/** A pool of reusable instances. */
interface Pool<T> {
    /** An instance from the pool, or null when it is empty. */
    fun acquire(): T?

    /** Puts the instance back; false when the pool is full. */
    fun release(instance: T): Boolean
}
