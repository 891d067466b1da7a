package com.assaabloy.mobilekeys.api.analytics.device

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.AnalyticsEvent

/** The analytics engine that a tracker holds for one event (the first commit calls no member of it). */
class AnalyticsEngine(val context: Context, val event: AnalyticsEvent)
