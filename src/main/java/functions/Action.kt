package functions

/** A piece of work that gives a value when invoked. */
fun interface Action {
    fun invoke(): Any
}
