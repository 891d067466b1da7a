package channel;

import app.crypto.core.AidValue;

/**
 * The card runtime in the app's process: applets are installed through their install data and found by
 * AID; selecting an AID with no applet answers 6A82 (not found), commands without a selected applet 6985.
 */
public final class DefaultTransport implements Transport {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_CONDITIONS = {0x69, (byte) 0x85};
    private static final byte[] SW_NOT_SUPPORTED = {0x6D, 0x00};

    private Object selected;
    private byte mode;

    @Override
    public CommandBytes select(AidValue aid) {
        selected = openApplet(aid);
        return new CommandBytes(selected == null ? SW_NOT_FOUND : SW_OK);
    }

    @Override
    public AidValue createAid(byte[] aid, byte length) {
        return new AidValue(aid, (short) 0, length);
    }

    @Override
    public Object openApplet(AidValue aid) {
        return BaseSecureChannel.registered(aid);
    }

    @Override
    public void writeToApplet(AidValue aid, BlockWriter<byte[], Short, Byte> writer, byte[] data, byte length) {
        writer.write(data, (short) 0, length);
    }

    @Override
    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public void reset() {
        selected = null;
    }

    /** The runtime's applets take no APDUs of their own: 6D00 (instruction not supported), 6985 with none selected. */
    @Override
    public CommandBytes transmit(CommandBytes command) {
        return new CommandBytes(selected == null ? SW_CONDITIONS : SW_NOT_SUPPORTED);
    }
}
