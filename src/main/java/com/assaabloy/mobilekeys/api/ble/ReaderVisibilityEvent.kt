package com.assaabloy.mobilekeys.api.ble

/** Posted on the event bus when a reader appears, is seen again or disappears. */
class ReaderVisibilityEvent private constructor(val reader: Reader, val visibility: Visibility) {

    enum class Visibility {
        APPEARED,
        UPDATED,
        DISAPPEARED
    }

    companion object {

        @JvmStatic
        fun readerAppeared(reader: Reader) = ReaderVisibilityEvent(reader, Visibility.APPEARED)

        @JvmStatic
        fun readerUpdated(reader: Reader) = ReaderVisibilityEvent(reader, Visibility.UPDATED)

        @JvmStatic
        fun readerDisappeared(reader: Reader) = ReaderVisibilityEvent(reader, Visibility.DISAPPEARED)
    }
}
