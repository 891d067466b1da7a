package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.util.SeosException;

import java.security.MessageDigest;

/** Checks a received MAC against the calculated one (in constant time). */
final class MacVerifier {
    private MacVerifier() {
    }

    static void verify(byte[] calculated, byte[] received) {
        if (calculated == null || received == null || !MessageDigest.isEqual(calculated, received)) {
            throw new SeosException("MAC verification failed");
        }
    }
}
