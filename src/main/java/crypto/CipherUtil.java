package crypto;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.ByteBuffer;

/** Key helpers: joining byte strings and deriving a key from a secret and a salt (PBKDF2). */
public final class CipherUtil {
    private CipherUtil() {
    }

    /** The two byte strings one after the other. */
    public static byte[] combine(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    /** PBKDF2 with HMAC-SHA256 over the secret and salt; the iteration count is the 2 big-endian bytes given. */
    public static byte[] deriveKey(byte[] secret, byte[] iterations, byte[] salt) {
        int count = ((iterations[0] & 0xff) << 8) | (iterations[1] & 0xff);
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(secret, salt, count);
        return ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
    }
}
