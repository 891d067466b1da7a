package com.assaabloy.mobilekeys.api

/** A [SeosResource] could not be opened, read, written or closed. */
class SeosResourceException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
