/*
 * Holds one reader connection event. The private constructor means instances come only from the
 * companion's three factories, and each factory fixes the kind and leaves the fields of the other
 * kinds null.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/** Posted on the event bus when a reader connection opens, fails or closes with a result. */
class ReaderEvents private constructor(
    val kind: Kind,
    val reader: Reader?,
    val openingType: OpeningType?,
    val status: OpeningStatus?,
    val result: OpeningResult?
) {

    /**
     * Check kind before reading the nullable fields: OPENED sets openingType, FAILED sets status
     * and an openingType that may itself be null, and CLOSED sets only result.
     */
    enum class Kind {
        OPENED,
        FAILED,
        CLOSED
    }

    companion object {

        @JvmStatic
        fun opened(reader: Reader?, type: OpeningType) = ReaderEvents(Kind.OPENED, reader, type, null, null)

        @JvmStatic
        fun failed(reader: Reader?, type: OpeningType?, status: OpeningStatus) =
            ReaderEvents(Kind.FAILED, reader, type, status, null)

        @JvmStatic
        fun closed(reader: Reader?, result: OpeningResult) = ReaderEvents(Kind.CLOSED, reader, null, null, result)
    }
}
