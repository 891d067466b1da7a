package app.keyexchange;

import cipher.BlockEngine;
import modes.CbcBlockCipher;
import paddings.Iso7816Padding;
import paddings.PaddedBlockCipher;
import paddings.Pkcs7Padding;
import paddings.ZeroBytePadding;
import params.IvParameters;
import smartcard.api.ParamException;
import smartcard.api.ProtocolState;
import app.crypto.core.ByteOps;
import app.crypto.core.SystemBridge;

public final class CipherEngine extends BlockEngine {
	
	private org.bouncycastle.crypto.f_2 engine;
	private byte mode;
	private boolean initialized;
	
	public CipherEngine(){
		this.mode=13;
		this.initialized=false;
	}
	
	private void initKey(ProtocolState key){
		if(key==null)
			throw new ParamException((short) 2);
		if(!key.isReady())
			throw new ParamException((short) 2);
		if(!(key instanceof SymmetricKey2))
			throw new ParamException((short) 1);
		SymmetricKey2 kt=(SymmetricKey2)key;
		switch(mode){
			case 13:
				this.engine=new org.bouncycastle.crypto.f_2(new CbcBlockCipher(
						kt.createEngine()));
			break;
			case 14:
				// the engine is built, but the mode is still rejected
				this.engine=new org.bouncycastle.crypto.f_2(kt.createEngine());
				throw new ParamException((short) 3);
			case 1:
				this.engine=new org.bouncycastle.crypto.f_2(
						new CbcBlockCipher(kt.createEngine()));
			break;
			case 2:
				this.engine=new PaddedBlockCipher(
						new CbcBlockCipher(kt.createEngine()),
						new ZeroBytePadding());
			break;
			case 3:
				this.engine=new PaddedBlockCipher(
						new CbcBlockCipher(kt.createEngine()),
						new Iso7816Padding());
			break;
			case 4:
				this.engine=new PaddedBlockCipher(
						new CbcBlockCipher(kt.createEngine()),
						new Pkcs7Padding());
			break;
			case 5:
				this.engine=new org.bouncycastle.crypto.f_2(kt.createEngine());
			break;
			case 6:
				this.engine=new PaddedBlockCipher(
						kt.createEngine(),
						new ZeroBytePadding());
			break;
			case 7:
				this.engine=new PaddedBlockCipher(
						kt.createEngine(),
						new Iso7816Padding());
			break;
			case 8:
				this.engine=new PaddedBlockCipher(
						kt.createEngine(),
						new Pkcs7Padding());
			break;
			default:
					throw new ParamException((short) 3);
		}
	}
	
	@Override
	public void initWithKey (ProtocolState key, byte op, byte[] iv, 
			short iv_index){
		switch(mode){
			case 1:
			case 2:
			case 3:
			case 4:
				throw new ParamException((short) 1);
			case 5:
			case 6:
			case 7:
			case 8:
				throw new ParamException((short) 1);
			default:
				initKey(key);
				byte[] ciphIv=SystemBridge.newBuffer(
						(short) 16,
						(byte) 1);
				ByteOps
					.copy(iv,iv_index, ciphIv, (short) 0, (short) 16);
				engine.e(op==2, new IvParameters(
						((SymmetricKey2)key)
							.getParameters(), ciphIv));
				initialized=true;
		}
	}
	
	@Override
	public void initSimple(ProtocolState key, byte op){
		initKey(key);
		engine.e(op==2, 
				((SymmetricKey2)key).getParameters());
		initialized=true;
	}
	
	@Override
	public short processFinal(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		if(!initialized)
			throw new ParamException((short) 4);
		short val=(short) engine.f(in, inOffset, length, out, outOffset);
		try{
			val+=engine.a(out, outOffset+val);
		}catch(Exception ex){
			throw new ParamException(
					(short) 5);
		}
		return val;
	}

	@Override
	public short processUpdate(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		if(!initialized)
			throw new ParamException((short) 4);
		short val=(short) engine.f(in, inOffset, length, out, outOffset);
		return val;
	}
}
