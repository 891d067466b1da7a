package com.assaabloy.mobilekeys.api.analytics.core.tracker

/** The shared analytics tracker (the first commit calls no member of it). */
interface AnalyticsTracker
