/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** The outcome of a reader session that ran to its end: the status, the reader's answer and the opening type. */
public class OpeningResult {
    private final OpeningStatus status;
    private final byte[] payload;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus status, byte[] payload, OpeningType openingType) {
        this.status = status;
        this.payload = payload;
        this.openingType = openingType;
    }
}
