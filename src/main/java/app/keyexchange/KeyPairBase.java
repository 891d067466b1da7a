/*
 * Stores an RSA key as an exponent and a modulus in two byte containers and converts them to and
 * from Bouncy Castle RSAKeyParameters. It also supplies RSA generation parameters to KeyExchange.
 * The onlyPublic flag sets mode 5 when true and 4 otherwise, and is passed as the first
 * RSAKeyParameters argument.
 */
package app.keyexchange;

import com.licel.jcardsim.crypto.ByteContainer;
import javacard.framework.JCSystem;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import smartcard.api.ExtendedProtocol;
import smartcard.api.ExtendedState;
import javacard.security.CryptoException;

public class KeyPairBase extends KeyBase implements ExtendedProtocol, ExtendedState
{
	private boolean onlyPublic;
	/**
	 * primary holds the exponent and secondary the modulus.
	 */
	private ByteContainer primary, secondary;

	public KeyPairBase(boolean onlyPublic, short keySize) {
		this.primary=new ByteContainer();
		this.secondary=new ByteContainer();
		this.onlyPublic = onlyPublic;
		this.mode = onlyPublic ? (byte) 5 : (byte) 4;
		this.keySize = keySize;
	}

	@Override
	public void setParameters(org.bouncycastle.crypto.CipherParameters peerValue) 
	{ 
		// Only the modulus and exponent are kept, so extra CRT values in a private key are not
		// stored.
		this.secondary.setBytes(BigIntegers.asUnsignedByteArray(((RSAKeyParameters) peerValue).getModulus()),
				   (short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAKeyParameters) peerValue).getModulus()).length)); 
		this.primary.setBytes(BigIntegers.asUnsignedByteArray(((RSAKeyParameters) peerValue).getExponent()),
				   (short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAKeyParameters) peerValue).getExponent()).length));
	} 

	@Override
	public boolean isReady() { 
		// Ready only when both values are set.
		return this.primary.isInitialized() && this.secondary.isInitialized();
	}

	@Override
	public org.bouncycastle.crypto.CipherParameters getParameters() {
		if(!this.isReady())
			throw new CryptoException((short) 2);
		if(!this.secondary.isInitialized())
			throw new CryptoException((short) 2);
		// Unsigned conversion keeps a modulus with its top bit set positive.
		BigInteger modulus = BigIntegers.fromUnsignedByteArray(
								this.secondary.getBytes(JCSystem.CLEAR_ON_RESET));
		if(!this.primary.isInitialized())
			throw new CryptoException((short) 2);
		BigInteger exponent = BigIntegers.fromUnsignedByteArray(
								this.primary.getBytes(JCSystem.CLEAR_ON_RESET));
		return new RSAKeyParameters( 
						this.onlyPublic, 
						modulus,
						exponent);
	}
	
	/**
	 * The stored exponent is reused only when onlyPublic is false and the exponent is set; keySize
	 * and a prime certainty of 80 are passed in both branches.
	 */
	@Override
	public final org.bouncycastle.crypto.KeyGenerationParameters generateKey(SecureRandom rnd)
	{
		// falls back to the public exponent 0x10001
		return !this.onlyPublic && this.primary.isInitialized() ? 
				new RSAKeyGenerationParameters(BigIntegers.fromUnsignedByteArray(this.primary.getBytes(JCSystem.CLEAR_ON_RESET)), rnd, this.keySize, 80)
			: new RSAKeyGenerationParameters(new BigInteger("10001", 16), rnd, this.keySize, 80);
	}
}
