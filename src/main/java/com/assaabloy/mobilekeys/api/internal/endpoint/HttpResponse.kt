package com.assaabloy.mobilekeys.api.internal.endpoint

/** A server answer: its HTTP status code and body (null when it had none). */
class HttpResponse(@JvmField val statusCode: Int, @JvmField val body: String?)
