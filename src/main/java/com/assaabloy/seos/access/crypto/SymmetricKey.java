package com.assaabloy.seos.access.crypto;

/** A secret key of a secure session: CMAC of data, and CBC encryption of block-aligned data. */
public interface SymmetricKey {
    byte[] cmac(byte[] data);

    byte[] encrypt(byte[] plain, byte[] iv, boolean chained);

    byte[] decrypt(byte[] encrypted, byte[] iv, boolean chained);
}
