package tasks

/** A task posted to run once. */
typealias Action = () -> Unit
