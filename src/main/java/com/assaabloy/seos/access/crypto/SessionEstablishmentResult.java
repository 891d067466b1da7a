package com.assaabloy.seos.access.crypto;

/** What a secure session was set up with: its cipher, keys and initial counter. */
public final class SessionEstablishmentResult {
    private final EncryptionAlgorithm algorithm;
    private final KeyDerivationResult keys;
    private final byte[] initialCounter;

    public SessionEstablishmentResult(EncryptionAlgorithm algorithm, KeyDerivationResult keys, byte[] initialCounter) {
        this.algorithm = algorithm;
        this.keys = keys;
        this.initialCounter = initialCounter == null ? null : initialCounter.clone();
    }
}
