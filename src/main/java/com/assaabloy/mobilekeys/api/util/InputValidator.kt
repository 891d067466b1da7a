package com.assaabloy.mobilekeys.api.util

/** Checks of the arguments that the SDK's callers pass: an IllegalArgumentException with the message when one fails. */
object InputValidator {

    @JvmStatic
    fun validateNotNull(value: Any?, message: String) {
        if (value == null) {
            throw IllegalArgumentException(message)
        }
    }

    @JvmStatic
    fun validateNotEmpty(values: Collection<*>?, message: String) {
        if (values.isNullOrEmpty()) {
            throw IllegalArgumentException(message)
        }
    }
}
