/*
 * Wraps a string so that toString returns it unchanged.
 */
package com.assaabloy.mobilekeys.api.internal.logging

class StringValue(private val value: String) {
    override fun toString(): String {
        return value
    }
}
