package app.keyexchange;

import params.RsaKeyGenParameters;
import params.RsaKeyParameters;
import util.BigIntegerUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import smartcard.api.ExtendedProtocol;
import smartcard.api.ExtendedState;
import smartcard.api.ParamException;

public class KeyPairBase extends KeyBase implements ExtendedProtocol, ExtendedState
{
	private boolean onlyPublic;
	private BaseFlow primary, secondary;

	public KeyPairBase(boolean onlyPublic, short keySize) {
		this.primary=new BaseFlow();
		this.secondary=new BaseFlow();
		this.onlyPublic = onlyPublic;
		this.mode = onlyPublic ? (byte) 5 : (byte) 4;
		this.keySize = keySize;
	}

	@Override
	public void setParameters(org.bouncycastle.crypto.g_2 peerValue) 
	{ 
		this.secondary.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaKeyParameters) peerValue).getModulus()),
				   (short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaKeyParameters) peerValue).getModulus()).length)); 
		this.primary.write(BigIntegerUtils.toUnsignedBytes(32, ((RsaKeyParameters) peerValue).getExponent()),
				   (short) 0, (short)(BigIntegerUtils.toUnsignedBytes(32, ((RsaKeyParameters) peerValue).getExponent()).length));
	} 

	@Override
	public boolean isReady() { 
		return this.primary.ready && this.secondary.ready;
	}

	@Override
	public org.bouncycastle.crypto.g_2 getParameters() {
		if(!this.isReady())
			throw new ParamException((short) 2);
		if(!this.secondary.ready)
			throw new ParamException((short) 2);
		BigInteger modulus = BigIntegerUtils.fromUnsignedBytes(
								this.secondary.number);
		if(!this.primary.ready)
			throw new ParamException((short) 2);
		BigInteger exponent = BigIntegerUtils.fromUnsignedBytes(
								this.primary.number);
		return new RsaKeyParameters( 
						this.onlyPublic, 
						modulus,
						exponent);
	}
	
	@Override
	public final org.bouncycastle.crypto.r_2 generateKey(SecureRandom rnd)
	{
		// falls back to the public exponent 0x10001
		return !this.onlyPublic && this.primary.ready ? 
				new RsaKeyGenParameters(BigIntegerUtils.fromUnsignedBytes(this.primary.number), rnd, this.keySize, 80)
			: new RsaKeyGenParameters(new BigInteger("10001", 16), rnd, this.keySize, 80);
	}
}
