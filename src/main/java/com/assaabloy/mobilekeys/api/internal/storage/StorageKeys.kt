package com.assaabloy.mobilekeys.api.internal.storage

/** The aliases of the store's keys in the Android key store. */
object StorageKeys {
    /** The store's key aliases, in the order in which a regenerated key takes the next one. */
    enum class StorageKeyAlias {
        DEFAULT,
        ALTERNATE;

        fun next(): StorageKeyAlias = values()[(ordinal + 1) % values().size]

        companion object {
            @JvmStatic
            fun parse(name: String?, default: StorageKeyAlias): StorageKeyAlias =
                values().firstOrNull { it.name == name } ?: default
        }
    }
}
