package com.assaabloy.mobilekeys.api.internal.session

/** Lets a secure element session start only while the engine is available for one. */
interface SessionGuard {
    /** @throws com.assaabloy.mobilekeys.api.internal.util.ApiException when no session may start now. */
    fun ensureAvailable()
}
