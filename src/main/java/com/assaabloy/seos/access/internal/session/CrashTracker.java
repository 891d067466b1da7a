package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** The data objects of a secure-messaging APDU body (ISO 7816-4 tags), in their order. */
public final class CrashTracker {
    /** The secure-messaging data objects and their tags. */
    public enum Part {
        CRYPTOGRAM(0x85),
        LENGTH_EXPECTED(0x97),
        MAC(0x8E),
        STATUS_WORD(0x99);

        final int tag;

        Part(int tag) {
            this.tag = tag;
        }
    }

    private final StateTransition[] parts;

    public CrashTracker(StateTransition[] parts) {
        this.parts = parts.clone();
    }

    /** The data object of the part, or null. */
    public StateTransition find(Part part) {
        for (StateTransition transition : parts) {
            if (transition.part == part) {
                return transition;
            }
        }
        return null;
    }

    /** The encoded data objects that the MAC covers: all but the MAC itself. */
    public byte[] macInput() {
        FluentOutputStream out = new FluentOutputStream();
        for (StateTransition transition : parts) {
            if (transition.part != Part.MAC) {
                out.write(transition.encode());
            }
        }
        return out.toByteArray();
    }

    public byte[] encode() {
        FluentOutputStream out = new FluentOutputStream();
        for (StateTransition transition : parts) {
            out.write(transition.encode());
        }
        return out.toByteArray();
    }
}
