/*
 * Holds the encryption key, MAC key and IV shared by concrete sessions, and routes cmac, encrypt
 * and decrypt to the matching SymmetricKey.
 */
package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

abstract class SecureSessionBase implements SecureSession
{
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    /**
     * Set to true in the only constructor, so encrypt and decrypt always request chained mode.
     */
    private final boolean chained;
    /**
     * The same IV is passed to every encrypt and decrypt call.
     */
    private final byte[] iv;

    SecureSessionBase(SymmetricKey encryptionKey, SymmetricKey macKey, byte[] iv)
    {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.chained = true;
        this.iv = ArrayUtils.copy(iv);
    }

    final byte[] cmac(byte[] data)
    {
        return macKey.cmac(data);
    }

    public final byte[] encrypt(byte[] plain)
    {
        return encryptionKey.encrypt(plain, iv, chained);
    }

    @Override
    public final byte[] decrypt(byte[] encrypted)
    {
        return encryptionKey.decrypt(encrypted, iv, chained);
    }

    final SymmetricKey macKey()
    {
        return macKey;
    }

    final SymmetricKey encryptionKey()
    {
        return encryptionKey;
    }
}
