package com.assaabloy.mobilekeys.api.analytics.http

/** Sends an analytics request; the event type's name is the HTTP method. */
interface HttpAnalyticsRequestSender {

    enum class EventType {
        GET,
        POST
    }

    fun postEvent(eventUrl: String, body: String?, eventType: EventType, headers: Map<String, String>): HttpAnalyticsResponse
}
