package com.assaabloy.mobilekeys.api.analytics.http

/** The answer to an analytics request: the HTTP status code and the body. */
class HttpAnalyticsResponse(val code: Int, val body: String?)
