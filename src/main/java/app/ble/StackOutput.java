package app.ble;

import kotlin.Pair;
import saltokeys.Key2;

/** Where the HCE stack gets its key: the selected one, or the one for a reader's OPEN command (with the session flag). */
public interface StackOutput {
    Key2 getKey();

    Pair<Key2, Boolean> parseResponse(byte[] data);
}
