package lazy

/** A value made on its first use and kept. */
interface Lazy<T> {
    val value: T
}
