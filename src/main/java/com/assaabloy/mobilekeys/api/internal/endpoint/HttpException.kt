package com.assaabloy.mobilekeys.api.internal.endpoint

import java.io.IOException

/** The server could not be reached or answered that it is unavailable. */
class HttpException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : IOException(message, cause)
