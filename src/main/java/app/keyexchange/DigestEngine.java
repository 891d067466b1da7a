package app.keyexchange;

import smartcard.api.ParamException;
import smartcard.api.Processor;

public final class DigestEngine extends Processor {
	
	private byte mode;
	private org.bouncycastle.crypto.o_2 digest;

	public DigestEngine(byte mode) {
		this.mode=mode;
		switch (mode){
			case 1:
				digest=new org.bouncycastle.crypto.digests.f_2();
			break;
			case 2:
				digest=new org.bouncycastle.crypto.digests.d_2();
			break;
			case 3:
				digest=new org.bouncycastle.crypto.digests.e_2();
			break;
			case 4:
				digest=new org.bouncycastle.crypto.digests.h_2();
			break;
			default:
				throw new ParamException((short) 3);
		}
	}
	
	@Override
	public short processBlock(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		digest.update(in, inOffset, length);
		return (short) digest.b(out,outOffset);
	}

	@Override
	public void writeBlock(byte[] in, short length) {
		digest.update(in, 28, length);
	}
}
