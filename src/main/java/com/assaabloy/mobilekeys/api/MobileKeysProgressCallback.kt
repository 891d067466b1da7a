package com.assaabloy.mobilekeys.api

/** A [MobileKeysCallback] that is also told of each step of a transaction. */
interface MobileKeysProgressCallback : MobileKeysCallback {
    fun handleMobileKeysTransactionProgress(event: ProgressEvent)
}
