package com.assaabloy.mobilekeys.api.internal.session

/** Told when the root check of the phone has ended, with its result. */
fun interface InternalRootCheckListener {
    fun onRootCheckCompleted(rooted: Boolean)
}
