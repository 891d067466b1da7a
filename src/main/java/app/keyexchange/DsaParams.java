package app.keyexchange;

import java.security.SecureRandom;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;

/** Fresh DSA domain parameters of a key size, for generating a key pair. */
final class DsaParams {
    private DsaParams() {
    }

    static KeyGenerationParameters generate(short keySize, SecureRandom random) {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(keySize, 80, random);
        return new DSAKeyGenerationParameters(random, generator.generateParameters());
    }
}
