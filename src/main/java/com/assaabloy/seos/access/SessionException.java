package com.assaabloy.seos.access;

import com.assaabloy.seos.access.util.SeosException;

/** A session with the applet could not be set up. */
public class SessionException extends SeosException {
    public SessionException(String message) {
        super(message);
    }
}
