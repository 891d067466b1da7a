package smartcard.api;

/** A secret key: its value is read into and set from a buffer. */
public interface DataChannel extends ProtocolState {
    byte exchange(byte[] buffer, short index);

    void send(byte[] buffer, short index);
}
