package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder

/**
 * The statistics of the secure element store: each event is counted in the store's preferences (by its
 * kind) and handed on to the engine's recorder when there is one.
 */
internal class StatisticsTracker(
    private val preferences: SharedPreferences,
    private val recorder: StatisticsRecorder?
) : StatisticsRecorder {

    override fun record(event: StatisticEvent) {
        val key = COUNT_PREFIX + event.javaClass.simpleName
        preferences.edit().putLong(key, preferences.getLong(key, 0L) + 1).apply()
        recorder?.record(event)
    }

    override fun flush() {
        recorder?.flush()
    }

    private companion object {
        const val COUNT_PREFIX = "statistics."
    }
}
