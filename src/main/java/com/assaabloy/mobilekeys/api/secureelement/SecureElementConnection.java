package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A connection to the secure element that holds the endpoint's keys. */
public interface SecureElementConnection {
    enum UninstallResult {
        OK,
        ASYNCHRONOUS,
        FAILED
    }

    boolean isConnectionOpen();

    void open();

    void close();

    /** Selects the application with the given AID. */
    ApduResult select(byte[] aid, boolean logicalChannel);

    ApduResult transmit(ApduCommand command);

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    /** Removes the stored secure element (its keys) from the phone. */
    boolean removeVault();
}
