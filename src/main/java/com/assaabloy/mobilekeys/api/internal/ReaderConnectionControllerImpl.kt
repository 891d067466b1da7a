package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/** The engine's reader connection controller; the scanner reaches the network readers through it. */
abstract class ReaderConnectionControllerImpl : ReaderConnectionController {

    abstract fun networkReaderController(): NetworkReaderController
}
