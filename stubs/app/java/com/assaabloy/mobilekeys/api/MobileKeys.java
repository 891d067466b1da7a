/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/** The phone's endpoint at the credential server and the keys it holds. */
public interface MobileKeys {
    /** Whether an endpoint has been set up and is kept on the phone. */
    boolean isEndpointSetupComplete() throws MobileKeysException;

    /** Redeems the invitation code at the credential server: a new endpoint with its keys. */
    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    /** Replaces the kept keys with the endpoint's current keys at the credential server. */
    void endpointUpdate(MobileKeysCallback callback);

    /** The keys kept on the phone. */
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    /** Parameters of the engine's administrative session with the secure element (engine only). */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder().build();

    /** The endpoint as the engine's secure element describes it; the stand-in keeps none (engine only). */
    default EndpointInfo getEndpointInfo() throws MobileKeysException {
        throw new MobileKeysException(MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, "no secure element endpoint in the stand-in");
    }
}
