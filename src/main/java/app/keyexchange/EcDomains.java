/*
 * Builds a curve name from the key type's field and the size, then looks it up in Bouncy Castle's
 * ECNamedCurveTable; the public and private types of a field give the same curve. Any other key
 * type, or a name the table lacks (getByName gives null), throws CryptoException with
 * ILLEGAL_VALUE.
 */
package app.keyexchange;

import javacard.security.CryptoException;
import javacard.security.KeyBuilder;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/** The standard (SEC 2) curve of a field type (EC Fp or F2m key type) and size. */
final class EcDomains {
    private EcDomains() {
    }

    static ECDomainParameters forKeyType(byte keyType, short size) {
        String name;
        if (keyType == KeyBuilder.TYPE_EC_FP_PUBLIC || keyType == KeyBuilder.TYPE_EC_FP_PRIVATE) {
            // For example, an Fp key of size 256 looks up secp256r1.
            name = "secp" + size + "r1";
        } else if (keyType == KeyBuilder.TYPE_EC_F2M_PUBLIC || keyType == KeyBuilder.TYPE_EC_F2M_PRIVATE) {
            name = "sect" + size + "r1";
        } else {
            throw new CryptoException(CryptoException.ILLEGAL_VALUE);
        }
        X9ECParameters curve = ECNamedCurveTable.getByName(name);
        if (curve == null) {
            throw new CryptoException(CryptoException.ILLEGAL_VALUE);
        }
        return new ECDomainParameters(curve);
    }
}
