package app.keyexchange;

import params.RsaCrtKeyParameters;
import util.BigIntegerUtils;

import java.math.BigInteger;
import smartcard.api.ExtendedState;
import smartcard.api.ParamException;

public final class ExtendedKeyPair extends KeyPairBase implements ExtendedState {

	private BaseFlow paramA, paramB, paramC, paramD, paramE;
	
	public ExtendedKeyPair(short keySize) {
		super(true, keySize);
		this.paramA=new BaseFlow();
		this.paramB=new BaseFlow();
		this.paramC=new BaseFlow();
		this.paramD=new BaseFlow();
		this.paramE=new BaseFlow();
		this.mode=6;
	}
	
	@Override
	public void setParameters(org.bouncycastle.crypto.g_2 peerValue) 
	{ 
		this.paramA.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getP()),
				(short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getP()).length)); 
		this.paramB.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getQ()),
				(short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getQ()).length));  
		this.paramC.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getDP()),
				(short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getDP()).length));
		this.paramD.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getDQ()),
				(short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getDQ()).length));
		this.paramE.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getQInv()),
				(short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaCrtKeyParameters) peerValue).getQInv()).length));
	}
	
	@Override
	public boolean isReady() { 
		return paramA.ready && 
			   paramB.ready && 
			   paramC.ready && 
			   paramD.ready && 
			   paramE.ready;
	}

	@Override
	public org.bouncycastle.crypto.g_2 getParameters() {
		if(!this.isReady())
			throw new ParamException((short) 2);
		if(!this.paramA.ready)
            throw new ParamException((short) 2);
        BigInteger p = BigIntegerUtils.fromUnsignedBytes(this.paramA.number);
        if(!this.paramB.ready)
            throw new ParamException((short) 2);
        // modulus is the product of both primes
        p = p.multiply(BigIntegerUtils.fromUnsignedBytes(this.paramB.number));
        if(!this.paramA.ready)
            throw new ParamException((short) 2);
        BigInteger a = BigIntegerUtils.fromUnsignedBytes(this.paramA.number);
        if(!this.paramB.ready)
            throw new ParamException((short) 2);
        BigInteger b = BigIntegerUtils.fromUnsignedBytes(this.paramB.number);
        if(!this.paramC.ready)
            throw new ParamException((short) 2);
        BigInteger xA = BigIntegerUtils.fromUnsignedBytes(this.paramC.number);
        if(!this.paramD.ready)
            throw new ParamException((short) 2);
        BigInteger yA = BigIntegerUtils.fromUnsignedBytes(this.paramD.number);
        if(!this.paramE.ready)
            throw new ParamException((short) 2);
        BigInteger yB = BigIntegerUtils.fromUnsignedBytes(this.paramE.number);
	    return new RsaCrtKeyParameters(p, null, null, a, b, xA, yA, yB);
	}
}
