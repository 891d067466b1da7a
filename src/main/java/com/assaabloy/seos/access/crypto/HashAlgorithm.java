package com.assaabloy.seos.access.crypto;

/** The hash of a secure session's key derivation, with the identifier the secure element announces it by. */
public enum HashAlgorithm {
    SHA_1(1),
    SHA_256(2);

    private final int algorithmId;

    HashAlgorithm(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    /** The project's own numbering (the first commit does not hold the secure element's). */
    public int algorithmId() {
        return algorithmId;
    }
}
