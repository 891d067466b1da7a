package smartcard.api;

/** A signature (MAC) of the card API: set up with a key, fed data, then signs or verifies. */
public abstract class ChannelCodec {
    public abstract void setState(ProtocolState key, byte mode);

    public abstract short process(byte[] in, short inOffset, byte[] out, short outOffset);

    public abstract boolean verify(byte[] in, short inOffset, short length, byte[] mac, short macOffset, short macLength);

    public abstract void write(byte[] in, short inOffset, short length);
}
