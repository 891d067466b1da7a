/*
 * Computes and checks CBC-MAC values with Bouncy Castle's CBCBlockCipherMac. The constructor's
 * mode fixes MAC length and padding, setState builds the MAC from a ready SymmetricKey2, and
 * write, process and verify feed or finish it. process and verify reset after finishing, so data
 * given to write is included in the next result only.
 */
package app.keyexchange;

import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import smartcard.api.ChannelCodec;
import javacard.security.CryptoException;
import smartcard.api.ProtocolState;
import javacard.framework.Util;
import javacard.framework.JCSystem;

public final class MacEngine extends ChannelCodec {
	
	private org.bouncycastle.crypto.Mac engine;
	private boolean initialized;
	private byte mode;
	/**
	 * Padding for the last block; it is null for modes 1, 2 and 18, which leaves the padding to
	 * CBCBlockCipherMac.
	 */
	private BlockCipherPadding digest;
	/**
	 * MAC length in bits: 32 gives a 4-byte MAC, 64 gives 8 bytes and 128 gives 16.
	 */
	private short macBits;
	
	public MacEngine(byte mode) {
		this.mode=mode;
		switch(mode){
		case 18:
			this.macBits=128;
			this.digest=null;
		break;
		case 1:
			this.macBits=32;
			this.digest=null;
		break;
		case 2:
			this.macBits=64;
			this.digest=null;
		break;
		case 3:
			this.macBits=32;
			this.digest=new ZeroBytePadding();
		break;
		case 4:
			this.macBits=64;
			this.digest=new ZeroBytePadding();
		break;
		case 5:
			this.macBits=32;
			this.digest=new ISO7816d4Padding();
		break;
		case 6:
			this.macBits=64;
			this.digest=new ISO7816d4Padding();
		break;
		case 7:
			this.macBits=32;
			this.digest=new PKCS7Padding();
		break;
		case 8:
			this.macBits=64;
			this.digest=new PKCS7Padding();
		break;
		default:
			throw new CryptoException((short) 3);
		}
	}

	@Override
	public void setState(ProtocolState aKey, byte mode) {
		if(aKey==null)
			throw new CryptoException((short) 2);
		if(!aKey.isReady())
			throw new CryptoException((short) 2);
		if(!(aKey instanceof SymmetricKey2))
			throw new CryptoException((short) 1);
		SymmetricKey2 kt=(SymmetricKey2)aKey;
		// A new MAC is built on each call, so any data written before is discarded.
		this.engine=new CBCBlockCipherMac(kt.createEngine(), this.macBits, this.digest);
		this.engine.init(kt.getParameters());
		this.initialized=true;		
	}

	@Override
	public short process(byte[] in, short inOffset, byte[] out, short outOffset) {
		if(!this.initialized)
			throw new CryptoException((short) 4);
		if(this.mode!=2) {}
		// Always reads exactly 16 bytes; out needs macBits/8 bytes at outOffset.
		this.engine.update(in, inOffset, 16);
		short len=(short)this.engine.doFinal(out, outOffset);
		this.engine.reset();
		return len;
	}

	@Override
	public boolean verify(byte[] in, short inOffset, short length, byte[] mac, short macOffset,
			short macLength) {
		if(!this.initialized)
			throw new CryptoException((short) 4);
		// Modes 1 and 2 need whole 8-byte blocks: 16 bytes pass, while 12 throw.
		if((this.mode==2 || this.mode==1) && length%8!=0)
			throw new CryptoException((short) 5);
		this.engine.update(in, inOffset, length);
		// Holds the computed MAC, for example 4 bytes in mode 1, which is then compared with that
		// many bytes of mac.
		byte[] tmp_mac=JCSystem.makeTransientByteArray((short)(this.macBits/8), (byte) 1);
		this.engine.doFinal(tmp_mac, 0);
		this.engine.reset();
		return Util
				.arrayCompare(tmp_mac, (short) 0, mac, macOffset, 
						(short) tmp_mac.length)==0;
	}
	
	@Override
	public void write(byte[] in, short inOffset, short length){
		if(!this.initialized)
			throw new CryptoException((short) 4);
		this.engine.update(in, inOffset, length);
	}

}
