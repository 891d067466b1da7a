/*
 * Hashes data with a Bouncy Castle digest chosen in the constructor: modes 1 to 4 give SHA-1, MD5,
 * RIPEMD-160 and SHA-256, and other modes throw. writeBlock feeds data, and processBlock adds a
 * last chunk and emits the hash.
 */
package app.keyexchange;

import javacard.security.CryptoException;
import smartcard.api.Processor;

public final class DigestEngine extends Processor {
	
	private byte mode;
	private org.bouncycastle.crypto.Digest digest;

	public DigestEngine(byte mode) {
		this.mode=mode;
		switch (mode){
			case 1:
				digest=new org.bouncycastle.crypto.digests.SHA1Digest();
			break;
			case 2:
				digest=new org.bouncycastle.crypto.digests.MD5Digest();
			break;
			case 3:
				digest=new org.bouncycastle.crypto.digests.RIPEMD160Digest();
			break;
			case 4:
				digest=new org.bouncycastle.crypto.digests.SHA256Digest();
			break;
			default:
				throw new CryptoException((short) 3);
		}
	}
	
	@Override
	public short processBlock(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		digest.update(in, inOffset, length);
		// Writes 20 bytes for SHA-1 or 32 for SHA-256, then resets the digest for the next
		// message.
		return (short) digest.doFinal(out,outOffset);
	}

	@Override
	public void writeBlock(byte[] in, short length) {
		digest.update(in, (short) 0, length);
	}
}
