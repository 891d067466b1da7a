package app.keyexchange;

import java.security.SecureRandom;

public interface KeyPairSpec {

	public void setParameters(org.bouncycastle.crypto.g_2 param);
	public org.bouncycastle.crypto.g_2 getParameters();
	public org.bouncycastle.crypto.r_2 generateKey(SecureRandom rnd);
}
