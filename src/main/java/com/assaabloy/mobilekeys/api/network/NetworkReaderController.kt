package com.assaabloy.mobilekeys.api.network

import android.net.Uri

/** Opens sessions with readers reached over the network. */
interface NetworkReaderController {
    fun networkConfiguration(): NetworkParameters

    fun openNetworkReader(uri: Uri)

    fun openNetworkReaderSynchronous(uri: Uri): Boolean
}
