package smartcard.api;

/** A message digest of the card API: data is added block by block, and the last block gives the hash. */
public abstract class Processor {
    public abstract short processBlock(byte[] in, short inOffset, short length, byte[] out, short outOffset);

    public abstract void writeBlock(byte[] in, short length);
}
