/*
 * Sends the command APDUs of a list through the secure element connection in list order and
 * collects each answer at the same position as its command.
 */
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/** Runs a server's script of command APDUs on the selected applet, one after the other. */
public final class SeosOfflineScriptExecutor {
    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /**
     * Each command is sent whatever status word the one before it got; an empty list gives an
     * empty result, and an exception from transmit ends the run with no partial list returned.
     */
    public List<ApduResult> execute(List<ApduCommand> commands) {
        List<ApduResult> results = new ArrayList<>();
        for (ApduCommand command : commands) {
            results.add(connection.transmit(command));
        }
        return results;
    }
}
