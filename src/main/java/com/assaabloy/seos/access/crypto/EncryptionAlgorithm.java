package com.assaabloy.seos.access.crypto;

/** The cipher of a secure session: key and block size in bytes, and its identifier. */
public enum EncryptionAlgorithm {
    AES_128(16, 16, (byte) 1);

    private final int keySize;
    private final int blockSize;
    private final byte algorithmId;

    EncryptionAlgorithm(int keySize, int blockSize, byte algorithmId) {
        this.keySize = keySize;
        this.blockSize = blockSize;
        this.algorithmId = algorithmId;
    }

    public int keySize() {
        return keySize;
    }

    public int blockSize() {
        return blockSize;
    }

    /** The project's own numbering (the first commit does not hold the secure element's). */
    public byte algorithmId() {
        return algorithmId;
    }
}
