/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** A reader seen by the scanner (a Device: the engine reaches it by its address). */
public interface Reader extends Device {
    /** The signal strength of its last advertisement, in dBm. */
    int rssi();

    /** Whether it is close enough to open, by the RSSI sensitivity of the scan configuration. */
    boolean isInMotionRange();

    /** Whether it supports the enhanced tap (engine only; the stand-in's readers do not). */
    default boolean isEnhancedTapSupported() {
        return false;
    }

    /** Whether it can be opened over the network (engine only; the stand-in's readers cannot). */
    default boolean isNetworkSupported() {
        return false;
    }

    /** Its network address when it can be opened over the network, else null (engine only). */
    default String networkAddress() {
        return null;
    }
}
