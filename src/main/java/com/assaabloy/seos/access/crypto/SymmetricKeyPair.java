/*
 * Pairs a session's encryption key with its MAC key so both travel as one value, the form
 * KekProtected.protect takes; the keys are kept as given, with no null check.
 */
package com.assaabloy.seos.access.crypto;

/** An encryption key and a MAC key used together. */
public final class SymmetricKeyPair {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }
}
