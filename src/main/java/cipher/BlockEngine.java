package cipher;

import smartcard.api.ProtocolState;

/** A block cipher of the card API: set up with a key (and IV), then run over data in parts. */
public abstract class BlockEngine {
    public abstract void initWithKey(ProtocolState key, byte mode, byte[] iv, short ivOffset);

    public abstract void initSimple(ProtocolState key, byte mode);

    public abstract short processFinal(byte[] in, short inOffset, short length, byte[] out, short outOffset);

    public abstract short processUpdate(byte[] in, short inOffset, short length, byte[] out, short outOffset);
}
