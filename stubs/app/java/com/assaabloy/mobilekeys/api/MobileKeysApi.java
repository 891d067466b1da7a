/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import it.cydenia.app.R;

/** The process-wide entry point: set up once with the app's configuration, then hands out its parts. */
public class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /** The credential server's URL is the setting R.string.credentialServerUrl. */
    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration,
            ScanConfiguration scanConfiguration) {
        Context application = context.getApplicationContext();
        mobileKeys = new CredentialServerMobileKeys(application, apiConfiguration,
                application.getString(R.string.credentialServerUrl));
        readerConnectionController = new ForegroundScanningController(application, scanConfiguration);
    }

    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    public synchronized MobileKeys getMobileKeys() {
        if (mobileKeys == null) throw new IllegalStateException("MobileKeysApi is not initialized");
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        if (readerConnectionController == null) throw new IllegalStateException("MobileKeysApi is not initialized");
        return readerConnectionController;
    }
}
