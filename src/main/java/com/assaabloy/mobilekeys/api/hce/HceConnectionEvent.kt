package com.assaabloy.mobilekeys.api.hce

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.internal.hce.ReaderConnection

/** An NFC reader connection was opened, closed (with the deactivation reason) or reported on. */
class HceConnectionEvent(
    val readerConnection: ReaderConnection,
    val type: ReaderConnectionEventType,
    val reason: Int,
    val infoType: ReaderConnectionInfoType
)
