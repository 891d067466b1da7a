package com.assaabloy.mobilekeys.api.internal.hce

/** The NFC reader connection an [com.assaabloy.mobilekeys.api.hce.HceConnectionEvent] is about. */
class ReaderConnection
