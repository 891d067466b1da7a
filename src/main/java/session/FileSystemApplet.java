package session;

/** The file system applet of the card runtime (opened by AID). */
public interface FileSystemApplet {
}
