/*
 * Keeps one AnalyticsTracker per key that DeviceInfo.eventKey derives from an event, creating it
 * on the first request and returning the stored one afterwards. Each tracker builds its
 * AnalyticsEngine once, from the context and event of that first request. Nothing here removes
 * entries from the map.
 */
package com.assaabloy.mobilekeys.api.analytics

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.device2.DeviceInfo
import com.assaabloy.mobilekeys.api.analytics.device.AnalyticsEngine

class AnalyticsTracker private constructor(context: Context, event: AnalyticsEvent) {
    @JvmField
    val engine: AnalyticsEngine

    companion object TrackerFactory {

        private val instances: MutableMap<String, AnalyticsTracker> = linkedMapOf()

        @JvmStatic
        fun getInstance(context: Context, event: AnalyticsEvent): AnalyticsTracker {
            // The key is computed here for the lookup and again below for the store, so eventKey
            // must give the same key for the same event each time.
            var entry: AnalyticsTracker? = instances[event.let {
                val args = arrayOfNulls<Any>(1)
                args[0] = it
                DeviceInfo.eventKey(args[0] as AnalyticsEvent)
            } as String]

            // Later calls with the same key get the existing tracker even if their context or
            // event differs.
            if (entry == null) {
                entry = AnalyticsTracker(context, event)
                instances[event.let {
                    val args = arrayOfNulls<Any>(1)
                    args[0] = it
                    DeviceInfo.eventKey(args[0] as AnalyticsEvent)
                } as String] = entry
            }
            return entry
        }
    }

    init {
        this.engine = AnalyticsEngine(context, event)
    }
}
