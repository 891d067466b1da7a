package com.assaabloy.mobilekeys.api.internal.statistics

/** A failed encryption or decryption of stored data. */
class StatisticsFailureEvent(val failureType: FailureType) : StatisticEvent {
    enum class FailureType {
        DECRYPTION,
        ENCRYPTION
    }
}
