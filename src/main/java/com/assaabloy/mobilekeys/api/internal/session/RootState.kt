package com.assaabloy.mobilekeys.api.internal.session

/** Whether a root check has found the phone rooted (kept for the process). */
internal object RootState {
    @Volatile
    var isRooted: Boolean = false
        private set

    fun markRooted() {
        isRooted = true
    }
}
