/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** Decides, for each reader the scanner sees, whether to open it. Called on the main thread. */
public abstract class OpeningTrigger {
    /** Opens the reader (OpeningTriggerAction.openReader) or not (OpeningTriggerAction.noOpening). */
    public abstract OpeningTriggerAction onScanReceived(Reader reader);

    /** A session with the reader of that address ended with that status. */
    public void onSessionFinished(String readerAddress, OpeningStatus status, OpeningType type) {
    }

    /** A reader came into range while none was. */
    public void onReadersInRange() {
    }

    /** The last reader in range has not been seen for a while. */
    public void onNoReadersInRange() {
    }

    /** Scanning started. */
    public void onStart() {
    }

    /** Scanning stopped. */
    public void onStop() {
    }
}
