/*
 * Key contract used by KeyExchange: store and read back Bouncy Castle parameters, and optionally
 * supply key generation parameters.
 */
package app.keyexchange;

import java.security.SecureRandom;

public interface KeyPairSpec {

	public void setParameters(org.bouncycastle.crypto.CipherParameters param);
	public org.bouncycastle.crypto.CipherParameters getParameters();
	public org.bouncycastle.crypto.KeyGenerationParameters generateKey(SecureRandom rnd);
}
