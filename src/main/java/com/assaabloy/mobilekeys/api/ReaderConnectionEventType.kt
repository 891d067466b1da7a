package com.assaabloy.mobilekeys.api

/** What happened on a reader connection (HCE or network). */
enum class ReaderConnectionEventType {
    OPENED,
    CLOSED,
    INFO
}
