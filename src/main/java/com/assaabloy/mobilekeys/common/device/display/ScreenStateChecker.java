package com.assaabloy.mobilekeys.common.device.display;

import android.content.Context;
import android.os.PowerManager;

/** Whether the phone's screen is on (the device is interactive). */
public final class ScreenStateChecker {
    private ScreenStateChecker() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }
}
