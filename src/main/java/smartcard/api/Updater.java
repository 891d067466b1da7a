package smartcard.api;

/** A random source of the card API: fills part of a buffer. */
public abstract class Updater {
    public abstract void update(byte[] buffer, short offset, short length);
}
