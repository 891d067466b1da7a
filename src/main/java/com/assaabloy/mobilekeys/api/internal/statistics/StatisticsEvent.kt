package com.assaabloy.mobilekeys.api.internal.statistics

/** A failure of the engine's storage, with its cause. */
class StatisticsEvent(val cause: Throwable, val type: EventType) : StatisticEvent {
    enum class EventType {
        DECRYPTION_ERROR,
        MIGRATION_FAILURE,
        SECURE_STORAGE_ERROR,
        STORAGE_ERROR
    }
}
