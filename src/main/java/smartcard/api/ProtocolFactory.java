/*
 * One static switch turns a card key type byte into a new key object: the DES and AES types,
 * whatever their persistence, give a SymmetricKey2 that keeps the type, RSA public and private
 * give a KeyPairBase flagged by privacy, and RSA CRT private gives an ExtendedKeyPair.
 */
package smartcard.api;

import app.keyexchange.ExtendedKeyPair;
import app.keyexchange.KeyPairBase;
import app.keyexchange.SymmetricKey2;
import javacard.security.CryptoException;
import javacard.security.KeyBuilder;

/** Builds an empty key of a card key type (javacard.security.KeyBuilder's type numbers) and size. */
public final class ProtocolFactory {
    private ProtocolFactory() {
    }

    public static ProtocolState create(byte type, short size) {
        switch (type) {
            case KeyBuilder.TYPE_DES_TRANSIENT_RESET:
            case KeyBuilder.TYPE_DES_TRANSIENT_DESELECT:
            case KeyBuilder.TYPE_DES:
            case KeyBuilder.TYPE_AES_TRANSIENT_RESET:
            case KeyBuilder.TYPE_AES_TRANSIENT_DESELECT:
            case KeyBuilder.TYPE_AES:
                return new SymmetricKey2(type, size);
            case KeyBuilder.TYPE_RSA_PUBLIC:
                return new KeyPairBase(false, size);
            case KeyBuilder.TYPE_RSA_PRIVATE:
                return new KeyPairBase(true, size);
            case KeyBuilder.TYPE_RSA_CRT_PRIVATE:
                return new ExtendedKeyPair(size);
            default:
                // Any type not listed above, EC and HMAC types included, lands here.
                throw new CryptoException(CryptoException.NO_SUCH_ALGORITHM);
        }
    }
}
