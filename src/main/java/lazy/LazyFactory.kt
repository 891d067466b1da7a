package lazy

import functions.Action

/** Makes [Lazy] values whose value the [Action] gives on first use (once, also across threads). */
object LazyFactory {
    @JvmStatic
    fun <T> of(action: Action): Lazy<T> = object : Lazy<T> {
        @Suppress("UNCHECKED_CAST")
        override val value: T by kotlin.lazy { action.invoke() as T }
    }
}
