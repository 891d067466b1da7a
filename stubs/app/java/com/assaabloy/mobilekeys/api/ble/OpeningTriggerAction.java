/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.reader.TriggerDecision;

/** A trigger's decision on a reader: open it with an opening type, or not. */
public class OpeningTriggerAction {
    private static final OpeningTriggerAction NO_OPENING = new OpeningTriggerAction(null, null);

    /** The reader to open and how; both null when nothing is opened. */
    final Reader reader;
    final OpeningType openingType;

    private OpeningTriggerAction(Reader reader, OpeningType openingType) {
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(reader, openingType);
    }

    public static OpeningTriggerAction noOpening() {
        return NO_OPENING;
    }

    /** The reader to open, or null (engine only). */
    public Reader reader() {
        return reader;
    }

    /** How it is opened, or null (engine only). */
    public OpeningType openingType() {
        return openingType;
    }

    /** The address of the reader to open, or null (engine only). */
    public String getReaderAddress() {
        return reader == null ? null : reader.address();
    }

    /** How the engine carries this action out: over BLE, or not at all (engine only). */
    public TriggerDecision action() {
        return openingType == null ? TriggerDecision.NONE : TriggerDecision.BLE;
    }
}
