/*
 * Initializes the shared MobileKeysApi instance when the app process starts, then exposes its
 * keys, reader connection controller and scan configuration through the provider interface.
 * onCreate builds a scan configuration and an API configuration before initializing the instance.
 * Every getter reads from that instance, so the getters only work after onCreate has run.
 */
package it.cydenia.app.applications

import android.app.Application
import android.util.Log

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger

import it.cydenia.app.interfaces.MobileKeysApiFactory as MobileKeysProvider

class CydeniaApplication : Application(), MobileKeysProvider {

    /**
     * Assigned only in initializeMobileKeys; calling a getter before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mobileKeysFactory: MobileKeysApi

    override fun onCreate() {
        super.onCreate()
        initializeMobileKeys()
    }

    override fun getMobileKeys(): MobileKeys {
        return mobileKeysFactory.mobileKeys
    }

    override fun getReaderConnectionController(): ReaderConnectionController {
        return mobileKeysFactory.readerConnectionController
    }

    override fun getScanConfiguration(): ScanConfiguration {
        // Returns the configuration the controller holds, not the local object built in
        // initializeMobileKeys.
        return getReaderConnectionController().scanConfiguration
    }

    private fun initializeMobileKeys() {
        val context = this
        val openingTriggers = mutableListOf<OpeningTrigger>()
        // The tap trigger is the only opening trigger passed to the scan configuration.
        openingTriggers.add(TapOpeningTrigger(context))
        val scanConfiguration = ScanConfiguration.Builder(openingTriggers.toTypedArray(), 1)
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setConnectingToReaderStopsScanning(false)
                .build()
        val apiConfiguration = ApiConfiguration.Builder()
                .setApplicationId("AAH-CYDENIA")
                .setApplicationDescription("CYDENIA 1.4")
                .build()
        mobileKeysFactory = MobileKeysApi.getInstance()
        mobileKeysFactory.initialize(context, apiConfiguration, scanConfiguration)
        // A failed initialization is logged and thrown, so startup stops and the getters never
        // return an unusable API.
        if (!mobileKeysFactory.isInitialized) {
            Log.e("CYDENIA_APP", "Error Mobile Keys Factory initialization")
            throw IllegalStateException()
        }
    }
}
