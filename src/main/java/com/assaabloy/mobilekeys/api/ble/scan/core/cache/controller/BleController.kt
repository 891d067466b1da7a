package com.assaabloy.mobilekeys.api.ble.scan.core.cache.controller

/**
 * What a scanner does as readers come and go: scan actively (readers in range), scan passively (none),
 * or refresh a running scan.
 */
interface BleController {

    fun startScan()

    fun stopScan()

    fun refreshScan()
}
