package com.assaabloy.mobilekeys.api.ble

/** Posted on the event bus when scanning starts or stops. */
class ScanStateEvent private constructor(val scanning: Boolean) {

    companion object {

        @JvmStatic
        fun scanningStarted() = ScanStateEvent(true)

        @JvmStatic
        fun scanningStopped() = ScanStateEvent(false)
    }
}
