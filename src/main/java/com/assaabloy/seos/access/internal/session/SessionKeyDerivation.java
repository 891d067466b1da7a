/*
 * Derives a session key and its identifier from a key pair's MAC key and a 16-bit session id by
 * concatenating CMAC outputs over seed-tagged inputs.
 */
package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public final class SessionKeyDerivation
{
    private static final byte[] DERIVATION_CONSTANT = HexUtils.toBytes("000000000000000000 02 00");

    public static DerivedKeys derive(SymmetricKeyPair tripleDesKeyPair, short sessionId)
    {
        FluentOutputStream derivationBuffer = new FluentOutputStream();
        // Each round CMACs the session id, DERIVATION_CONSTANT, 0xB0 as a short and the round
        // seed, and rounds repeat until at least 22 bytes exist. With an 8-byte CMAC output that
        // takes three rounds and yields 24 bytes.
        for (byte subKeyIdSeed = 0x01; derivationBuffer.size() < 44 / 2; subKeyIdSeed++)
        {
            byte[] cmacInput = new FluentOutputStream().write(ByteUtils.shortToByteArray(sessionId)).write(DERIVATION_CONSTANT)
                    .write(ByteUtils.shortToByteArray((short)0xB0)).write(subKeyIdSeed).toByteArray();
            byte[] outputBuffer = tripleDesKeyPair.macKey().cmac(cmacInput);
            derivationBuffer.write(outputBuffer);
        }

        byte[] finalDerivationBuffer = derivationBuffer.toByteArray();
        // The id is the session id bytes followed by derived bytes 0 to 5, and the key is the 16
        // derived bytes from 6 to 21.
        byte[] sessionKeyId = new FluentOutputStream().write(ByteUtils.shortToByteArray(sessionId))
                .write(Arrays.copyOfRange(finalDerivationBuffer, 0, 6)).toByteArray();
        byte[] sessionKey = Arrays.copyOfRange(finalDerivationBuffer, 6, 22);
        return new DerivedKeys(sessionKeyId, sessionKey);
    }

    public static final class DerivedKeys
    {
        public final byte[] id;
        public final byte[] key;


        DerivedKeys(byte[] sessionKeyId, byte[] sessionKey)
        {
            this.id = ArrayUtils.copy(sessionKeyId);
            this.key = ArrayUtils.copy(sessionKey);
        }
    }
}
