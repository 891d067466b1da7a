package tasks

/** A task scheduled to run once (at most one such task runs at a time). */
typealias ReflectiveCall = () -> Unit
