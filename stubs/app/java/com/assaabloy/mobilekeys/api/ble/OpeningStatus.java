/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** How a session with a reader ended. */
public enum OpeningStatus {
    /** The reader accepted the key. */
    SUCCESS,
    /** The reader refused the key (another door, or a key it does not trust). */
    ACCESS_DENIED,
    /** The GATT exchange with the reader failed. */
    BLUETOOTH_COMMUNICATION_FAILED,
    /** Another reader session was going on (engine only). */
    BUSY,
    /** The reader did not answer in time (engine only). */
    TIMED_OUT
}
