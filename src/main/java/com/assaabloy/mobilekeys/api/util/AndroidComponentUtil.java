/*
 * Reads the package manager's enabled setting for one of the app's own components, falling back to
 * a lookup when the setting was never changed at run time.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Whether an app component (service, receiver, ...) is enabled in the app's package. */
public final class AndroidComponentUtil {
    private AndroidComponentUtil() {
    }

    public static boolean isComponentEnabled(Context context, Class<?> component) {
        ComponentName name = new ComponentName(context, component);
        // DEFAULT means no run-time override, so the answer comes from a service lookup instead:
        // found means enabled, and a component not found as a service (a receiver, say) reads as
        // disabled.
        int state = context.getPackageManager().getComponentEnabledSetting(name);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                context.getPackageManager().getServiceInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        // Any explicit state other than ENABLED, such as DISABLED, gives false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
