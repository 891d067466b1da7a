package smartcard.api;

/** The public key of a key pair: its key type and its size in bits. */
public interface ExtendedProtocol extends ProtocolState {
    byte getMode();

    short getStatus();
}
