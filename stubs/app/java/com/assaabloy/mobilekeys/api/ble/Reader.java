/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** A reader seen by the scanner. */
public interface Reader {
    /** The signal strength of its last advertisement, in dBm. */
    int rssi();

    /** Whether it is close enough to open, by the RSSI sensitivity of the scan configuration. */
    boolean isInMotionRange();
}
