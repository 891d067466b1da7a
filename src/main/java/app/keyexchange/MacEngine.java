package app.keyexchange;

import macs.CbcBlockCipherMac;
import paddings.BlockPadding;
import paddings.Iso7816Padding;
import paddings.Pkcs7Padding;
import paddings.ZeroBytePadding;
import smartcard.api.ChannelCodec;
import smartcard.api.ParamException;
import smartcard.api.ProtocolState;
import app.crypto.core.ByteOps;
import app.crypto.core.SystemBridge;

public final class MacEngine extends ChannelCodec {
	
	private org.bouncycastle.crypto.s_2 engine;
	private boolean initialized;
	private byte mode;
	private BlockPadding digest;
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
			this.digest=new Iso7816Padding();
		break;
		case 6:
			this.macBits=64;
			this.digest=new Iso7816Padding();
		break;
		case 7:
			this.macBits=32;
			this.digest=new Pkcs7Padding();
		break;
		case 8:
			this.macBits=64;
			this.digest=new Pkcs7Padding();
		break;
		default:
			throw new ParamException((short) 3);
		}
	}

	@Override
	public void setState(ProtocolState aKey, byte mode) {
		if(aKey==null)
			throw new ParamException((short) 2);
		if(!aKey.isReady())
			throw new ParamException((short) 2);
		if(!(aKey instanceof SymmetricKey2))
			throw new ParamException((short) 1);
		SymmetricKey2 kt=(SymmetricKey2)aKey;
		this.engine=new CbcBlockCipherMac(kt.createEngine(), this.macBits, this.digest);
		this.engine.a(kt.getParameters());
		this.initialized=true;		
	}

	@Override
	public short process(byte[] in, short inOffset, byte[] out, short outOffset) {
		if(!this.initialized)
			throw new ParamException((short) 4);
		if(this.mode!=2) {}
		this.engine.update(in, inOffset, 16);
		short len=(short)this.engine.b(out, outOffset);
		this.engine.reset();
		return len;
	}

	@Override
	public boolean verify(byte[] in, short inOffset, short length, byte[] mac, short macOffset,
			short macLength) {
		if(!this.initialized)
			throw new ParamException((short) 4);
		if((this.mode==2 || this.mode==1) && length%8!=0)
			throw new ParamException((short) 5);
		this.engine.update(in, inOffset, length);
		byte[] tmp_mac=SystemBridge.newBuffer((short)(this.macBits/8), (byte) 1);
		this.engine.b(tmp_mac, 0);
		this.engine.reset();
		return ByteOps
				.compare(tmp_mac, (short) 0, mac, macOffset, 
						(short) tmp_mac.length)==0;
	}
	
	@Override
	public void write(byte[] in, short inOffset, short length){
		if(!this.initialized)
			throw new ParamException((short) 4);
		this.engine.update(in, inOffset, length);
	}

}
