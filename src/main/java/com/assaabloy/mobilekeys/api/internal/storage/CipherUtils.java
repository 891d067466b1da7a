/*
 * Encrypts and decrypts byte arrays with AES in GCM mode through Bouncy Castle, using the caller's
 * key and iv and a 128-bit authentication tag. encrypt streams data through a CipherOutputStream
 * into a memory buffer. decrypt streams through a CipherInputStream and collects the plaintext
 * with readStream, which calls readAll. readAll chooses its action from an arithmetic selector
 * that reduces to n + n2: readStream's pair reads the stream, and randomBytes' pair returns 16
 * fresh SecureRandom bytes. IO failures become ApiException with a storage error code.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Helper class for encrypting and decrypting data with a key and initialization vector.
 */
final class CipherUtils {
    private static int cursorA = 1;
    private static int cursorB;

    static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        org.bouncycastle.crypto.modes.GCMBlockCipher engine = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
        // 128 is the GCM tag length in bits, so the ciphertext is 16 bytes longer than the input.
        org.bouncycastle.crypto.params.AEADParameters params = new org.bouncycastle.crypto.params.AEADParameters(new org.bouncycastle.crypto.params.KeyParameter(key), 128, iv);

        engine.init(true, params);

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        org.bouncycastle.crypto.io.CipherOutputStream output = new org.bouncycastle.crypto.io.CipherOutputStream(answer, engine);
        try {
            output.write(data);
            // Closing output finishes GCM and writes the tag into answer, so answer must not be
            // read before this.
            output.close();
            answer.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        int sum = cursorB + 87;
        cursorA = sum % 128;
        if (sum % 2 == 0) {
            answer.toByteArray();
            throw null;
        }
        byte[] encrypted = answer.toByteArray();
        System.currentTimeMillis();
        System.currentTimeMillis();
        return encrypted;
    }

    static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        byte[] decrypted;
        org.bouncycastle.crypto.modes.GCMBlockCipher engine = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
        org.bouncycastle.crypto.params.AEADParameters params = new org.bouncycastle.crypto.params.AEADParameters(new org.bouncycastle.crypto.params.KeyParameter(key), 128, iv);

        engine.init(false, params);
        // GCM checks the tag only when the stream is read to its end, so readStream must consume
        // all of it; an IOException becomes DATA_STORAGE_DECRYPTION_FAILED with the cause kept.
        org.bouncycastle.crypto.io.CipherInputStream input = new org.bouncycastle.crypto.io.CipherInputStream(new ByteArrayInputStream(data), engine);
        try {
            decrypted = readStream(input);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
        cursorB = (cursorA + 21) % 128;
        return decrypted;
    }

    private static byte[] readStream(InputStream is) throws IOException {
        // -785496935 + 785496936 = 1, which selects the stream-reading branch of readAll; the last
        // argument does not affect the choice.
        return (byte[]) CipherUtils.readAll(new Object[]{is}, -785496935, 785496936, (int) System.currentTimeMillis());
    }

    /**
     * Depending on the selector arguments, either reads the stream in objectArray[0] to its end
     * or returns freshly generated random bytes.
     */
    public static Object readAll(Object[] objectArray, int n, int n2, int n3) {
        try {
            // For every n3 the bracketed terms sum to n + n2, so the whole expression is -55(n +
            // n2) + 56(n + n2) = n + n2; only a sum of 1 reads the stream.
            if (n * -55 + n2 * -55 + (~(n | n3) | n2) * 56 + ~(n | n2) * -56 + (n | ~(n2 | ~n3)) * 56 != 1) {
                return CipherUtils.generateRandom(objectArray);
            }
            InputStream inputStream = (InputStream) objectArray[0];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads 16 bytes at a time until read returns -1.
            byte[] byArray = new byte[16];
            cursorB = (cursorA + 21) % 128;
            while (true) {
                int read = inputStream.read(byArray);
                if (-1 == read) {
                    break;
                }
                int sum = cursorA + 103;
                cursorB = sum % 128;
                if (sum % 2 != 0) {
                    byteArrayOutputStream.write(byArray, 1, read);
                    continue;
                }
                byteArrayOutputStream.write(byArray, 0, read);
            }
            // The input stream is closed here after it is fully consumed.
            inputStream.close();
            byteArrayOutputStream.close();
            byte[] byArray2 = byteArrayOutputStream.toByteArray();
            cursorA = (cursorB + 17) % 128;
            return byArray2;
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException, is rethrown unchanged, so readStream's
            // caller still sees it as an IOException.
            throw rethrow(thrown);
        }
    }

    static byte[] randomBytes() {
        // -2096439649 + 2096439649 = 0, so readAll takes the random branch.
        return (byte[]) CipherUtils.readAll(new Object[0], -2096439649, 2096439649, (int) System.currentTimeMillis());
    }

    private static Object generateRandom(Object[] objectArray) {
        byte[] byArray = new byte[16];
        // Fills 16 bytes from a new SecureRandom.
        new SecureRandom().nextBytes(byArray);
        int sum = cursorA + 87;
        cursorB = sum % 128;
        if (sum % 2 != 0) {
            int fault = 75 / 0;
        }
        return byArray;
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions leave readAll without a throws clause.
        throw (T) thrown;
    }
}
