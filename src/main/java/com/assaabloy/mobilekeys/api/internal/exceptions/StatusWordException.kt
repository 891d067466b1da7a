/*
 * Wraps a failure tied to a card status word in the API's exception type and keeps the status word
 * as a public field. The two-argument form passes no cause. A MobileKeysException cause lends its
 * own error code. Any other cause gives INTERNAL_ERROR.
 */
package com.assaabloy.mobilekeys.api.internal.exceptions

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

class StatusWordException : MobileKeysException {
    constructor(message: String, statusWord: StatusWord) : this(message, null as Throwable?, statusWord)

    constructor(message: String, cause: Throwable?, statusWord: StatusWord) : super(
        message,
        MobileKeysApiErrorCode.INTERNAL_ERROR,
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    constructor(message: String, cause: MobileKeysException, statusWord: StatusWord) : super(
        message,
        cause.errorCode,
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    @JvmField
    val statusWord: StatusWord
}
