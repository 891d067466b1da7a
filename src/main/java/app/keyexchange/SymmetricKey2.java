/*
 * Holds a symmetric key in a ByteContainer and builds the matching Bouncy Castle block engine:
 * modes 1 to 3 give DES or triple-DES by keySize, and 13 to 15 give AES. Key bytes come in through
 * setParameters or send and go out through exchange. CipherEngine and MacEngine pair getParameters
 * with createEngine.
 */
package app.keyexchange;

import com.licel.jcardsim.crypto.ByteContainer;
import javacard.framework.JCSystem;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.SecureRandom;
import smartcard.api.DataChannel;
import javacard.security.CryptoException;
import smartcard.api.ProtocolState;

public final class SymmetricKey2 extends KeyBase implements ProtocolState, DataChannel {
	
	private ByteContainer value;
	
	public SymmetricKey2(byte mode, short keySize) {
		this.keySize=keySize;
		this.mode=mode;
		// A mode without a case leaves value null, so later calls that use it throw
		// NullPointerException.
		switch (mode){
			case 1:
				this.value=new ByteContainer((byte) 1);
			break;
			case 2:
				this.value=new ByteContainer((byte) 2);
			break;
			case 3:
				this.value=new ByteContainer((byte) 0);
			break;
			case 13:
				this.value=new ByteContainer((byte) 1);
			break;
			case 14:
				this.value=new ByteContainer((byte) 2);
			break;
			case 15:
				this.value=new ByteContainer((byte) 0);
			break;
		}
	}
	
	@Override
	public byte exchange(byte[] buffer, short index) {
		// The count from getBytes is narrowed to byte.
		return (byte) this.value.getBytes(buffer, index);
	}
	
	@Override
	public void setParameters(org.bouncycastle.crypto.CipherParameters value) {
		this.value.setBytes(((KeyParameter)value).getKey(), (short) 0, 
				(short)(((KeyParameter)value).getKey()).length);
	}
	
	@Override
	public boolean isReady() {
		return this.value.isInitialized();
	}
	
	@Override
	public void send(byte[] buffer, short index) {
		// Takes keySize/8 bytes from buffer at index, for example 16 for a 128-bit key.
		this.value.setBytes(buffer, index, (short) (this.keySize/8));
	}
	
	@Override
	public org.bouncycastle.crypto.KeyGenerationParameters generateKey(SecureRandom random) {
		// Symmetric keys offer no generation parameters.
		return null;
	}
	
	@Override
	public org.bouncycastle.crypto.CipherParameters getParameters() {
		if(!this.value.isInitialized())
			throw new CryptoException((short) 2);
		return new KeyParameter(this.value.getBytes(JCSystem.CLEAR_ON_RESET));
	}
	
	public org.bouncycastle.crypto.BlockCipher createEngine() {
		if(!this.value.isInitialized())
			throw new CryptoException((short) 2);
		org.bouncycastle.crypto.BlockCipher engine=null;
		switch(mode){
			case 1:
			case 2:
			case 3:
				// A keySize of 64 selects DES, and 128 or 192 selects triple-DES; other sizes
				// leave engine null, and null is returned.
				if(keySize==64)
					engine=new DESEngine();
				if(keySize==128 || keySize==192)
					engine=new DESedeEngine();
			break;
			case 13:
			case 14:
			case 15:
				engine=new AESEngine();
			break;
		}
		return engine;
	}
}
