package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** One secure-messaging data object: its part (tag) and value, encoded as tag, length, value. */
public final class StateTransition {
    public final CrashTracker.Part part;
    public final byte[] value;

    public StateTransition(CrashTracker.Part part, byte[] value) {
        this.part = part;
        this.value = value == null ? new byte[0] : ArrayUtils.copy(value);
    }

    public static StateTransition of(CrashTracker.Part part, byte[] value) {
        return new StateTransition(part, value);
    }

    /** The data object of the part with no value. */
    public static StateTransition forPart(CrashTracker.Part part) {
        return new StateTransition(part, new byte[0]);
    }

    public byte[] encode() {
        FluentOutputStream out = new FluentOutputStream().write((byte) part.tag);
        if (value.length > 0x7F) {
            out.write((byte) 0x81);
        }
        return out.write((byte) value.length).write(value).toByteArray();
    }
}
