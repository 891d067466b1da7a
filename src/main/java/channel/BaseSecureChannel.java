package channel;

import app.crypto.core.AidValue;

import java.util.HashMap;
import java.util.Map;

/**
 * An applet of the card runtime that keeps blocks of data (by key handle and nonce). Installing
 * registers it under its AID (initialize); the blocks pass through unchanged unless a subclass
 * encrypts them.
 */
public class BaseSecureChannel {
    private static final Map<AidValue, BaseSecureChannel> REGISTERED = new HashMap<>();

    private final short handle;
    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private byte[] tail = new byte[0];

    protected BaseSecureChannel(short handle) {
        this.handle = handle;
    }

    /** The applet installed under the AID, or null. */
    static BaseSecureChannel registered(AidValue aid) {
        synchronized (REGISTERED) {
            return REGISTERED.get(aid);
        }
    }

    /** Registers the applet under the AID of length bytes at offset. */
    protected final void initialize(byte[] bytes, short offset, byte length) {
        synchronized (REGISTERED) {
            REGISTERED.put(new AidValue(bytes, offset, length), this);
        }
    }

    private static int slot(short keyHandle, short nonce) {
        return (keyHandle << 16) | (nonce & 0xffff);
    }

    /** Copies length bytes of the block into out. */
    protected final void decryptRange(short keyHandle, short nonce, byte[] out, int outOffset, short length) {
        byte[] block = blocks.getOrDefault(slot(keyHandle, nonce), new byte[0]);
        System.arraycopy(block, 0, out, outOffset, Math.min(length, block.length));
    }

    /** Reads the block into dataIn at offset; the offset after it. */
    public short processBlock(short keyHandle, short nonce, byte[] dataIn, short offset, short length) {
        decryptRange(keyHandle, nonce, dataIn, offset, length);
        return (short) (offset + length);
    }

    /** Keeps the block as it is. */
    public void processBlocks(short keyHandle, short nonce, short length) {
    }

    public void processFinal(short keyHandle, short nonce, short length, byte[] macOut, short offset) {
        processBlocks(keyHandle, nonce, length);
    }

    /** Keeps length bytes of data from offset as the block at position. */
    protected final void write(byte[] data, short position, short offset, short length) {
        blocks.put(slot((short) 0, position), java.util.Arrays.copyOfRange(data, offset, offset + length));
    }

    /** Writes take effect at once: nothing is pending when a write sequence ends. */
    protected final void commit(short transaction, short position) {
    }

    /** Keeps the trailing data of the applet from the offset on. */
    protected final void writeTail(byte[] data, int offset) {
        tail = java.util.Arrays.copyOfRange(data, offset, data.length);
    }

    /** The applet's own dispatch of the engine's calls; its selectors stand for hidden steps. */
    public static Object call(Object[] args, int selector, int check, int hash) {
        throw new UnsupportedOperationException("the secure channel dispatch is hidden: hidden strings are not decoded");
    }
}
