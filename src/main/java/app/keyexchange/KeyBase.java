package app.keyexchange;

/** What every key of this package has: its key type (card key type number) and its size in bits. */
public abstract class KeyBase implements KeyPairSpec {
    protected byte mode;
    protected short keySize;

    public byte getMode() {
        return mode;
    }

    public short getStatus() {
        return keySize;
    }
}
