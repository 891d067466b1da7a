/*
 * Contract for a session that wraps command data into a CrashTracker, checks responses against an
 * expected status word, decrypts payloads, resets its state and passes a key pair to KEK-protected
 * commands.
 */
package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * For internal use
 */
public interface SecureSession
{
    void reset();
    void setKeyPair(SymmetricKeyPair keyPair);
    void protect(KekProtected cmd);
    CrashTracker wrap(ApduCommand apduCommand, byte[] plainTextDataField);
    SessionEstablishmentResult establishmentResult();
    void verifyResponse(CrashTracker encryptedData, StatusWord expectedSw);
    byte[] decrypt(byte[] encrypted);
}
