package com.assaabloy.mobilekeys.api.analytics.core.tracker

/** The tracker that SharedAnalytics holds. */
class DefaultAnalyticsTracker : AnalyticsTracker
