package com.assaabloy.mobilekeys.api.analytics.core.error

/** An analytics request that could not be sent or answered. */
class AnalyticsException(message: String?, cause: Throwable) : Exception(message, cause)
