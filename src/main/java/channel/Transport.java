package channel;

import app.crypto.core.AidValue;

/** The card runtime that hosts applets: installs them, selects them and passes APDUs to the selected one. */
public interface Transport {
    /** Selects the applet of the AID; the answer APDU. */
    CommandBytes select(AidValue aid);

    AidValue createAid(byte[] aid, byte length);

    /** The installed applet of the AID, or null. */
    Object openApplet(AidValue aid);

    /** Installs the applet of the AID with its install data through the writer. */
    void writeToApplet(AidValue aid, BlockWriter<byte[], Short, Byte> writer, byte[] data, byte length);

    void setMode(byte mode);

    /** Deselects the applet. */
    void reset();

    /** Passes a command APDU to the selected applet; the answer APDU. */
    CommandBytes transmit(CommandBytes command);
}
