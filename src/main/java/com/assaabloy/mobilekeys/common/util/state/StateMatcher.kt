package com.assaabloy.mobilekeys.common.util.state

/** Matching of a state against a set of states. */
object StateMatcher {

    @JvmStatic
    fun isAnyOf(value: Any?, states: Array<out Any?>): Boolean = states.contains(value)
}
