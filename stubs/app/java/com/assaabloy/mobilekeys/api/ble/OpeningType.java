/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** How an opening was asked for. */
public enum OpeningType {
    /** The phone was brought close to the reader. */
    PROXIMITY
}
