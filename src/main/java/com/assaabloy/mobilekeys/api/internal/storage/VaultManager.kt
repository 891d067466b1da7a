package com.assaabloy.mobilekeys.api.internal.storage

/** The key store cipher under the name the legacy migration uses. */
typealias VaultManager = KeyCipher
