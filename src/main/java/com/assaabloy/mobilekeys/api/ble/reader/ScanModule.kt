package com.assaabloy.mobilekeys.api.ble.reader

/** The scan module's parts that ReaderScanController reports to. */
object ScanModule {

    /** Keeps the reader tracker of the running scan (null when scanning stops). */
    fun interface ReaderRegistry {

        fun setTracker(tracker: SignalFilterReaderFactory?)
    }
}
