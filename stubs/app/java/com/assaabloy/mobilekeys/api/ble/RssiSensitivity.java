/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** How close the phone must be to a reader for it to count as in motion range. */
public enum RssiSensitivity {
    /** In motion range from -70 dBm up. */
    HIGH(-70);

    /** The weakest signal (dBm) of a reader in motion range. */
    final int motionRangeRssi;

    RssiSensitivity(int motionRangeRssi) {
        this.motionRangeRssi = motionRangeRssi;
    }
}
