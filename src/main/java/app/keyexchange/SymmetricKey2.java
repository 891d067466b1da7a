package app.keyexchange;

import engines.AesEngine;
import engines.DesEdeEngine;
import engines.DesEngine;
import params.SecretKeyParameter;

import java.security.SecureRandom;
import smartcard.api.DataChannel;
import smartcard.api.ParamException;
import smartcard.api.ProtocolState;

public final class SymmetricKey2 extends KeyBase implements ProtocolState, DataChannel {
	
	private BaseFlow value;
	
	public SymmetricKey2(byte mode, short keySize) {
		this.keySize=keySize;
		this.mode=mode;
		switch (mode){
			case 1:
				this.value=new BaseFlow((byte) 1);
			break;
			case 2:
				this.value=new BaseFlow((byte) 2);
			break;
			case 3:
				this.value=new BaseFlow((byte) 0);
			break;
			case 13:
				this.value=new BaseFlow((byte) 1);
			break;
			case 14:
				this.value=new BaseFlow((byte) 2);
			break;
			case 15:
				this.value=new BaseFlow((byte) 0);
			break;
		}
	}
	
	@Override
	public byte exchange(byte[] buffer, short index) {
		return (byte) this.value.readValue(buffer, index);
	}
	
	@Override
	public void setParameters(org.bouncycastle.crypto.g_2 value) {
		this.value.write(((SecretKeyParameter)value).getKey(), (short) 0, 
				(short)(((SecretKeyParameter)value).getKey()).length);
	}
	
	@Override
	public boolean isReady() {
		return this.value.ready;
	}
	
	@Override
	public void send(byte[] buffer, short index) {
		this.value.write(buffer, index, (short) (this.keySize/8));
	}
	
	@Override
	public org.bouncycastle.crypto.r_2 generateKey(SecureRandom random) {
		return null;
	}
	
	@Override
	public org.bouncycastle.crypto.g_2 getParameters() {
		if(!this.value.ready)
			throw new ParamException((short) 2);
		return new SecretKeyParameter(this.value.toBytes());
	}
	
	public org.bouncycastle.crypto.e_2 createEngine() {
		if(!this.value.ready)
			throw new ParamException((short) 2);
		org.bouncycastle.crypto.e_2 engine=null;
		switch(mode){
			case 1:
			case 2:
			case 3:
				if(keySize==64)
					engine=new DesEngine();
				if(keySize==128 || keySize==192)
					engine=new DesEdeEngine();
			break;
			case 13:
			case 14:
			case 15:
				engine=new AesEngine();
			break;
		}
		return engine;
	}
}
