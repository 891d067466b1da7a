package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences

/** The store of the old preferences: the key-store-backed store over them, read for the migration. */
internal class LegacyDataStore(preferences: SharedPreferences) : SecureDataStore2(preferences)
