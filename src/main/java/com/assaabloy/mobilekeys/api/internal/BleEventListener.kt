package com.assaabloy.mobilekeys.api.internal

/**
 * Coordinator of the reader connection: one owner at a time (a BLE session of the scanner or an
 * HCE exchange) holds it; on release the owner may keep the others off for a back-off time.
 */
interface BleEventListener {

    /** Takes the connection for [owner]; false when another owner holds it or its back-off runs. */
    fun acquire(owner: Any): Boolean

    fun isHeldBy(owner: Any): Boolean

    /** Lets go of the connection held by [owner], keeping others off for [backOffMillis]; false when [owner] did not hold it. */
    fun release(owner: Any, backOffMillis: Long): Boolean

    companion object {

        /** Lets go of the connection held by [owner], with no back-off. */
        @JvmStatic
        fun release(coordinator: BleEventListener, owner: Any) {
            coordinator.release(owner, 0L)
        }
    }
}
