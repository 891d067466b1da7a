/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader when the phone is brought close to it ("tap"): a reader in motion range. */
public class TapOpeningTrigger extends OpeningTrigger {
    public TapOpeningTrigger(Context context) {
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        return reader.isInMotionRange()
                ? OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY)
                : OpeningTriggerAction.noOpening();
    }
}
