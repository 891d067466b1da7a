/*
 * Wraps a Bouncy Castle buffered block cipher. A ready SymmetricKey2 supplies the block engine and
 * the key bytes, and the stored mode picks chaining and padding. initWithKey or initSimple must
 * run before processUpdate or processFinal, which otherwise throw.
 */
package app.keyexchange;

import cipher.BlockEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;
import javacard.security.CryptoException;
import smartcard.api.ProtocolState;
import javacard.framework.Util;
import javacard.framework.JCSystem;

public final class CipherEngine extends BlockEngine {
	
	/**
	 * Rebuilt on every init, so a new key drops any buffered partial block.
	 */
	private org.bouncycastle.crypto.BufferedBlockCipher engine;
	/**
	 * Set to 13 in the constructor and not changed in this class, so initKey builds unpadded CBC.
	 */
	private byte mode;
	private boolean initialized;
	
	public CipherEngine(){
		this.mode=13;
		this.initialized=false;
	}
	
	/**
	 * Checks the key, then picks the engine: modes 1 to 4 use CBC and 5 to 8 the bare block
	 * engine, each group with no padding, zero-byte, ISO 7816-4 or PKCS7 padding in that order.
	 */
	private void initKey(ProtocolState key){
		if(key==null)
			throw new CryptoException((short) 2);
		if(!key.isReady())
			throw new CryptoException((short) 2);
		if(!(key instanceof SymmetricKey2))
			throw new CryptoException((short) 1);
		SymmetricKey2 kt=(SymmetricKey2)key;
		switch(mode){
			case 13:
				this.engine=new org.bouncycastle.crypto.BufferedBlockCipher(new CBCBlockCipher(
						kt.createEngine()));
			break;
			case 14:
				// the engine is built, but the mode is still rejected
				this.engine=new org.bouncycastle.crypto.BufferedBlockCipher(kt.createEngine());
				throw new CryptoException((short) 3);
			case 1:
				this.engine=new org.bouncycastle.crypto.BufferedBlockCipher(
						new CBCBlockCipher(kt.createEngine()));
			break;
			case 2:
				this.engine=new PaddedBufferedBlockCipher(
						new CBCBlockCipher(kt.createEngine()),
						new ZeroBytePadding());
			break;
			case 3:
				this.engine=new PaddedBufferedBlockCipher(
						new CBCBlockCipher(kt.createEngine()),
						new ISO7816d4Padding());
			break;
			case 4:
				this.engine=new PaddedBufferedBlockCipher(
						new CBCBlockCipher(kt.createEngine()),
						new PKCS7Padding());
			break;
			case 5:
				this.engine=new org.bouncycastle.crypto.BufferedBlockCipher(kt.createEngine());
			break;
			case 6:
				this.engine=new PaddedBufferedBlockCipher(
						kt.createEngine(),
						new ZeroBytePadding());
			break;
			case 7:
				this.engine=new PaddedBufferedBlockCipher(
						kt.createEngine(),
						new ISO7816d4Padding());
			break;
			case 8:
				this.engine=new PaddedBufferedBlockCipher(
						kt.createEngine(),
						new PKCS7Padding());
			break;
			default:
					throw new CryptoException((short) 3);
		}
	}
	
	@Override
	public void initWithKey (ProtocolState key, byte op, byte[] iv, 
			short iv_index){
		// Modes 1 to 8 refuse an IV; other modes reach initKey, where any mode but 13 throws.
		switch(mode){
			case 1:
			case 2:
			case 3:
			case 4:
				throw new CryptoException((short) 1);
			case 5:
			case 6:
			case 7:
			case 8:
				throw new CryptoException((short) 1);
			default:
				initKey(key);
				// Exactly 16 IV bytes are copied from iv_index, so iv must hold at least
				// iv_index+16 bytes.
				byte[] ciphIv=JCSystem.makeTransientByteArray(
						(short) 16,
						(byte) 1);
				Util
					.arrayCopy(iv,iv_index, ciphIv, (short) 0, (short) 16);
				// An op of 2 encrypts; any other value decrypts.
				engine.init(op==2, new ParametersWithIV(
						((SymmetricKey2)key)
							.getParameters(), ciphIv));
				initialized=true;
		}
	}
	
	@Override
	public void initSimple(ProtocolState key, byte op){
		initKey(key);
		engine.init(op==2, 
				((SymmetricKey2)key).getParameters());
		initialized=true;
	}
	
	@Override
	public short processFinal(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		if(!initialized)
			throw new CryptoException((short) 4);
		// processBytes reports how many bytes it wrote and doFinal appends after them, so out
		// needs room for both, including any final padded block.
		short val=(short) engine.processBytes(in, inOffset, length, out, outOffset);
		try{
			val+=engine.doFinal(out, outOffset+val);
		}catch(Exception ex){
			throw new CryptoException(
					(short) 5);
		}
		return val;
	}

	@Override
	public short processUpdate(byte[] in, short inOffset, short length,
			byte[] out, short outOffset) {
		if(!initialized)
			throw new CryptoException((short) 4);
		// A trailing partial block stays buffered until processFinal.
		short val=(short) engine.processBytes(in, inOffset, length, out, outOffset);
		return val;
	}
}
