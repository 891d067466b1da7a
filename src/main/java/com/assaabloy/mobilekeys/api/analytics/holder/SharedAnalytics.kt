package com.assaabloy.mobilekeys.api.analytics.holder

import com.assaabloy.mobilekeys.api.analytics.core.tracker.AnalyticsTracker
import com.assaabloy.mobilekeys.api.analytics.core.tracker.DefaultAnalyticsTracker

/**
 * Holder of the shared analytics tracker.
 */
internal object SharedAnalytics {

    private val trackerLazy = lazy<AnalyticsTracker> { DefaultAnalyticsTracker() }

    /**
     * Gets the shared [AnalyticsTracker], created on first use.
     */
    @JvmStatic
    fun getTracker() = trackerLazy.value
}
