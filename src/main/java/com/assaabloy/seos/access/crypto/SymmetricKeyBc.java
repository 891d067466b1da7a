/*
 * Wraps a raw AES key, copied on construction, and builds a fresh BouncyCastle engine on every
 * call, so an instance keeps no cipher state between calls. cmac returns a CMAC one block long,
 * while encrypt and decrypt share crypt, which runs CBC one block at a time with no padding.
 */
package com.assaabloy.seos.access.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A {@link SymmetricKey} on BouncyCastle's AES. Encryption is CBC over whole blocks; chained: the blocks
 * are chained from the IV, else each block is encrypted on its own from the IV.
 */
public final class SymmetricKeyBc implements SymmetricKey {
    private final EncryptionAlgorithm algorithm;
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    @Override
    public byte[] cmac(byte[] data) {
        // The CMAC output is one cipher block, which is 16 bytes with AES.
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    @Override
    public byte[] encrypt(byte[] plain, byte[] iv, boolean chained) {
        return crypt(true, plain, iv, chained);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, byte[] iv, boolean chained) {
        return crypt(false, encrypted, iv, chained);
    }

    private byte[] crypt(boolean encrypt, byte[] data, byte[] iv, boolean chained) {
        int size = algorithm.blockSize();
        // No padding is added, so callers must pad: 32 bytes pass and 20 bytes throw.
        if (data.length % size != 0) {
            throw new IllegalArgumentException("data is not a whole number of blocks");
        }
        byte[] out = new byte[data.length];
        BlockCipher cipher = CBCBlockCipher.newInstance(AESEngine.newInstance());
        // The IV must be one block long, 16 bytes for AES, as BouncyCastle's CBC mode requires.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        for (int offset = 0; offset < data.length; offset += size) {
            // Initialising again with the same IV resets the chain, so each block is XORed with
            // the IV alone, and two equal plaintext blocks give two equal ciphertext blocks.
            if (!chained && offset > 0) {
                cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            }
            // Each block is written to out at the same offset, so the output is exactly as long as
            // the input.
            cipher.processBlock(data, offset, out, offset);
        }
        return out;
    }
}
