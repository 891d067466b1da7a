package com.assaabloy.mobilekeys.api.internal.statistics

/** The storage key could not be used (it was invalidated). */
class InvalidKeyEvent : StatisticEvent
