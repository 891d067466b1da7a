package com.assaabloy.seos.access.util;

/**
 * The application identifiers of the Seos applet and its file system applet. Their values are not in
 * the first commit (no caller shows them), so asking for them fails.
 */
public final class SeosConstants {
    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        throw new UnsupportedOperationException("the Seos applet AID is not part of the first commit");
    }

    public static byte[] getSeosFileSystemAppletAid() {
        throw new UnsupportedOperationException("the Seos file system applet AID is not part of the first commit");
    }
}
