package com.assaabloy.mobilekeys.api

/** A value the app gives the endpoint to send to the server with its properties. */
class ApplicationProperty(private val key: Key, private val value: String?) {

    fun key(): Key = key

    fun value(): String? = value

    enum class Key {
        PUSH_ID
    }
}
