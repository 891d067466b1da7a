package smartcard.api;

/** A key of the card API: whether its value has been set. */
public interface ProtocolState {
    boolean isReady();
}
