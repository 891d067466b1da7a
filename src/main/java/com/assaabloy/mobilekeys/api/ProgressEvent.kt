package com.assaabloy.mobilekeys.api

/** Progress of an endpoint transaction, handed to a [MobileKeysProgressCallback]. */
class ProgressEvent(val type: ProgressType)
