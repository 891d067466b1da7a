package com.assaabloy.mobilekeys.api.internal.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/** Signs that the phone is rooted: a test-keys build or an su binary on the usual paths. */
public final class SecurityChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private SecurityChecker() {
    }

    public static boolean check(Context context) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
