package com.assaabloy.mobilekeys.api.internal.storage.migration

/**
 * A step the engine runs before its work (a storage migration, an endpoint check): asked for its
 * state, it does its work and tells how it ended.
 */
interface ActionHandler {
    fun getState(): MigrationState

    enum class MigrationState {
        NOT_REQUIRED,
        NOT_NEEDED,
        NOT_MIGRATED,
        MIGRATED,
        COMPLETED,
        SUCCESS,
        FAILED
    }
}
