package com.assaabloy.mobilekeys.api.hce

import com.assaabloy.mobilekeys.api.internal.hce.SeosApduService

/** The card emulation service an app declares to answer NFC readers with its keys. */
open class HceService : SeosApduService()
