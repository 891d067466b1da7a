/*
 * Holds what selecting the applet returned: its version text and the encryption and hash
 * algorithms, kept as given and returned by accessors.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/** What the applet answered when selected: its version and the algorithms of its sessions. */
public final class SelectionResult {
    private final String appletVersion;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    /**
     * Stores the three values as given with no checks, so any of them may be null and is returned
     * as null.
     */
    public SelectionResult(String appletVersion, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        this.appletVersion = appletVersion;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public String appletVersion() {
        return appletVersion;
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public HashAlgorithm hashAlgorithm() {
        return hashAlgorithm;
    }
}
