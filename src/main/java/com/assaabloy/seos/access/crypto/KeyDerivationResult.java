/*
 * Holds the encryption and MAC keys derived for one secure session, with optional BLE link keys
 * that the two-key constructor leaves null.
 */
package com.assaabloy.seos.access.crypto;

/** The keys derived for a secure session (and, when set, the keys of the BLE link). */
public final class KeyDerivationResult {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final SymmetricKey bleEncryptionKey;
    private final SymmetricKey bleMacKey;

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(encryptionKey, macKey, null, null);
    }

    /**
     * No key is checked for null, and the keys are kept as given, not copied.
     */
    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey,
            SymmetricKey bleEncryptionKey, SymmetricKey bleMacKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.bleEncryptionKey = bleEncryptionKey;
        this.bleMacKey = bleMacKey;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }
}
