/*
 * Holds an RSA private key in CRT form as five unsigned byte strings. setParameters fills them
 * from RSAPrivateCrtKeyParameters and getParameters rebuilds them into that type. The constructor
 * calls KeyPairBase's constructor with the public-only flag set, then sets mode 6, which
 * KeyExchange maps to its second RSA class.
 */
package app.keyexchange;

import com.licel.jcardsim.crypto.ByteContainer;
import javacard.framework.JCSystem;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import smartcard.api.ExtendedState;
import javacard.security.CryptoException;

public final class ExtendedKeyPair extends KeyPairBase implements ExtendedState {

	/**
	 * These hold P, Q, DP, DQ and QInv, in that order.
	 */
	private ByteContainer paramA, paramB, paramC, paramD, paramE;
	
	public ExtendedKeyPair(short keySize) {
		super(true, keySize);
		this.paramA=new ByteContainer();
		this.paramB=new ByteContainer();
		this.paramC=new ByteContainer();
		this.paramD=new ByteContainer();
		this.paramE=new ByteContainer();
		this.mode=6;
	}
	
	@Override
	public void setParameters(org.bouncycastle.crypto.CipherParameters peerValue) 
	{ 
		// Each value loses its leading sign byte, so a 1024-bit prime whose top bit is set is
		// stored as 128 bytes, not 129. Any other parameter type fails the cast with
		// ClassCastException.
		this.paramA.setBytes(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getP()),
				(short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getP()).length)); 
		this.paramB.setBytes(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getQ()),
				(short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getQ()).length));  
		this.paramC.setBytes(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getDP()),
				(short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getDP()).length));
		this.paramD.setBytes(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getDQ()),
				(short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getDQ()).length));
		this.paramE.setBytes(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getQInv()),
				(short) 0, (short)(BigIntegers.asUnsignedByteArray(((RSAPrivateCrtKeyParameters) peerValue).getQInv()).length));
	}
	
	@Override
	public boolean isReady() { 
		// Ready only when all five parts are set.
		return paramA.isInitialized() && 
			   paramB.isInitialized() && 
			   paramC.isInitialized() && 
			   paramD.isInitialized() && 
			   paramE.isInitialized();
	}

	@Override
	public org.bouncycastle.crypto.CipherParameters getParameters() {
		if(!this.isReady())
			throw new CryptoException((short) 2);
		if(!this.paramA.isInitialized())
            throw new CryptoException((short) 2);
        // Each part is read back from its container on every call; nothing is cached in this
        // object.
        BigInteger p = BigIntegers.fromUnsignedByteArray(this.paramA.getBytes(JCSystem.CLEAR_ON_RESET));
        if(!this.paramB.isInitialized())
            throw new CryptoException((short) 2);
        // modulus is the product of both primes
        p = p.multiply(BigIntegers.fromUnsignedByteArray(this.paramB.getBytes(JCSystem.CLEAR_ON_RESET)));
        if(!this.paramA.isInitialized())
            throw new CryptoException((short) 2);
        // a and b are P and Q again, read separately from the modulus product built above.
        BigInteger a = BigIntegers.fromUnsignedByteArray(this.paramA.getBytes(JCSystem.CLEAR_ON_RESET));
        if(!this.paramB.isInitialized())
            throw new CryptoException((short) 2);
        BigInteger b = BigIntegers.fromUnsignedByteArray(this.paramB.getBytes(JCSystem.CLEAR_ON_RESET));
        if(!this.paramC.isInitialized())
            throw new CryptoException((short) 2);
        BigInteger xA = BigIntegers.fromUnsignedByteArray(this.paramC.getBytes(JCSystem.CLEAR_ON_RESET));
        if(!this.paramD.isInitialized())
            throw new CryptoException((short) 2);
        BigInteger yA = BigIntegers.fromUnsignedByteArray(this.paramD.getBytes(JCSystem.CLEAR_ON_RESET));
        if(!this.paramE.isInitialized())
            throw new CryptoException((short) 2);
        BigInteger yB = BigIntegers.fromUnsignedByteArray(this.paramE.getBytes(JCSystem.CLEAR_ON_RESET));
	    // The public and private exponents are passed as null; only the modulus and the five CRT
	    // values are filled in.
	    return new RSAPrivateCrtKeyParameters(p, null, null, a, b, xA, yA, yB);
	}
}
