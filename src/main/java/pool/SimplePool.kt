/*
 * Keeps up to maxPoolSize reusable objects in a fixed array used as a stack: release pushes at
 * index size and acquire pops the newest, so the last released object is handed out first; nothing
 * here locks.
 */
package pool

open class SimplePool<T : Any>(maxPoolSize: Int) : Pool<T> {

    private val items: Array<Any?>
    private var size: Int = 0

    init {
        if (maxPoolSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        items = arrayOfNulls(maxPoolSize)
    }

    private fun contains(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun release(instance: T): Boolean {
        // Identity check over the first size slots, so releasing the same object twice throws; a
        // full pool returns false instead.
        if (contains(instance)) throw IllegalStateException("Already in the pool!")
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): T? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = items[lastPooledIndex] as T
            items[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }
}
