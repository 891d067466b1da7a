/*
 * Generates an asymmetric key pair and stores its public half in the local ExtendedProtocol and
 * its private half in the remote ExtendedState. The constructor needs at least one key, each given
 * key must implement KeyPairSpec, and the keys' modes fix keySizeClass. initialize then picks
 * generation parameters, creates any missing key through ProtocolFactory and writes both halves.
 */
package app.keyexchange;

import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

import java.math.BigInteger;
import java.security.SecureRandom;
import smartcard.api.ExtendedProtocol;
import smartcard.api.ExtendedState;
import javacard.security.CryptoException;
import smartcard.api.ProtocolFactory;

public final class KeyExchange {
	
	private ExtendedProtocol localKey;
	private ExtendedState remoteKey;
	private SecureRandom random;
	/**
	 * Classes 1 and 2 are RSA, 3 is DSA, and 4 and 5 are elliptic curve. A mode without a case
	 * leaves this unchanged, so if no key matches it stays 0 and initialize throws.
	 */
	private byte keySizeClass;
	private short keySize;
	private org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator agreement;
	private org.bouncycastle.crypto.KeyGenerationParameters keyPair;
	
	public KeyExchange(ExtendedProtocol localKey, ExtendedState remoteKey) {
		random=new SecureRandom();
		if(localKey==null && remoteKey==null)
			throw new CryptoException((short) 1);
		if(localKey!=null) {
			if(!(localKey instanceof KeyPairSpec))
				throw new CryptoException((short) 1);
			this.localKey=localKey;
			selectKeySizeClass(localKey.getMode());
		}
		if(remoteKey!=null) {
			if(!(remoteKey instanceof KeyPairSpec))
				throw new CryptoException((short) 1);
			this.remoteKey=remoteKey;
			// This runs after the local key, so the remote key's class wins whenever its mode has
			// a case.
			selectKeySizeClass(remoteKey.getMode());
		}
	}
	
	public void initialize(){
		// keySize is taken from a key only while it is still 0, so the local key's status wins
		// over the remote key's.
		if(localKey!=null && keySize==0)
			keySize=localKey.getStatus();
		if(remoteKey!=null && keySize==0)
			keySize=((KeyBase)remoteKey).getStatus();
		if(localKey!=null)
			keyPair=((KeyBase)localKey).generateKey(random);
		switch (keySizeClass){
			case 1:
			case 2:
				if(keyPair==null)
					keyPair=new RSAKeyGenerationParameters(new BigInteger(
							"10001", 16), random, keySize, 80);
				agreement=new RSAKeyPairGenerator();
			break;
			case 3:
				// key size must lie in 512..1024 in steps of 64
				if(keySize<512 || keySize>1024 || keySize%64!=0)
					throw new CryptoException((short) 1);
				if(keyPair==null)
					keyPair=DsaParams.generate(keySize, random);
				agreement=new DSAKeyPairGenerator();
			break;
			case 4:
			case 5:
				if(keyPair==null)
					keyPair=new ECKeyGenerationParameters(EcDomains.forKeyType(
						(byte)(keySizeClass==5? 
							11: 
							9), keySize), random);
				agreement=new ECKeyPairGenerator();
			break;
			default:
				throw new CryptoException((short) 3);
		}
		agreement.init(keyPair);
		// These are the factory types for a missing public and private key; every case that does
		// not throw overwrites these starting values.
		byte mode=9;
		byte resp=5;
		switch (keySizeClass){
			case 1:
				mode=4;
				resp=5;
			break;
			case 2:
				mode=4;
				resp=6;
			break;
			case 3:
				mode=7;
				resp=8;
			break;
			case 4:
				mode=9;
				resp=10;
			break;
			case 5:  
				mode=11;
				resp=12;
			break;
			default:
				throw new CryptoException((short) 3);
		}
		if(localKey==null)
			localKey=(ExtendedProtocol) ProtocolFactory.create(mode, keySize);
		if(remoteKey==null)
			remoteKey=(ExtendedState) ProtocolFactory.create(resp, keySize);
		org.bouncycastle.crypto.AsymmetricCipherKeyPair pair=agreement.generateKeyPair();
		//Set states
		KeyPairSpec key=(KeyPairSpec) localKey;
		key.setParameters(pair.getPublic());
		key=(KeyPairSpec) remoteKey;
		key.setParameters(pair.getPrivate());
	}
	
	private void selectKeySizeClass(byte mode){
		switch (mode){
		case 4:
		case 5:
			keySizeClass=1;
		break;
		case 6:
			keySizeClass=2;
		break;
		case 7:
		case 8:
			keySizeClass=3;
		break;
		case 9:
		case 10:
			keySizeClass=4;
		break;
		case 11:
		case 12:
			keySizeClass=5;
		break;
		}
	}
}
