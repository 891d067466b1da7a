package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Sets up authenticated sessions with the Seos applet over a secure element connection. The session
 * handshake (its commands and key exchange) is not in the first commit, so setting one up fails.
 */
public final class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) {
        throw new SessionException("the Seos session handshake is not part of the first commit");
    }
}
