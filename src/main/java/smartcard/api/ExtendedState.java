package smartcard.api;

/** The private key of a key pair, with its key type. */
public interface ExtendedState extends ProtocolState {
    byte getMode();
}
