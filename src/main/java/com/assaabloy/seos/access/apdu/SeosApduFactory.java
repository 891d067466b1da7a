package com.assaabloy.seos.access.apdu;

/**
 * The file system commands of the phone's own secure element. Their instruction bytes are not in the
 * first commit (no caller shows them), so building them fails.
 */
public final class SeosApduFactory {
    private SeosApduFactory() {
    }

    public static ApduCommand clearFileSystemCommand() {
        throw new UnsupportedOperationException("the file system commands are not part of the first commit");
    }

    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        throw new UnsupportedOperationException("the file system commands are not part of the first commit");
    }
}
