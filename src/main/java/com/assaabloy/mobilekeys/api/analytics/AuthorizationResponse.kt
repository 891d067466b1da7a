/*
 * Holds an auth token with its lifetime, type, optional URL and timing values.
 */
package com.assaabloy.mobilekeys.api.analytics

class AuthorizationResponse(
    val authToken: String,
    val expiresIn: Long,
    var tokenType: String,
    var url: String? = null,
    var capturedTime: Long,
    var bufferTime: Long
)
