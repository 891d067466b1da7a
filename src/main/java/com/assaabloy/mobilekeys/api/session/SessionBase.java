package com.assaabloy.mobilekeys.api.session;

/** A session that is open until closed. */
public interface SessionBase {
    boolean isSessionOpen();

    void close();
}
