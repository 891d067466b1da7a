package callbacks

/** Called once when an asynchronous step has completed. */
typealias CompletionCallback = () -> Unit
