package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/** A data object that can be written to the applet; writeEmpty: whether it is written when it has no data. */
public abstract class WritableSeosObjectBase implements SeosObject {
    private final SeosTag tag;
    private final byte[] data;
    private final boolean writeEmpty;
    private final AmrObjectPriority priority;

    protected WritableSeosObjectBase(SeosTag tag, byte[] data, boolean writeEmpty, AmrObjectPriority priority) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
        this.writeEmpty = writeEmpty;
        this.priority = priority;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    /** The object as tag, length, value (the tag in 1 or 2 bytes, the length in 1 to 3). */
    public byte[] tlvEncode() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int tagValue = tag.value();
        if (tagValue > 0xFF) {
            out.write(tagValue >> 8);
        }
        out.write(tagValue);
        int length = data == null ? 0 : data.length;
        if (length > 0xFF) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length > 0x7F) {
            out.write(0x81);
        }
        out.write(length);
        if (data != null) {
            out.write(data, 0, length);
        }
        return out.toByteArray();
    }

    public boolean writeEmpty() {
        return writeEmpty;
    }

    public AmrObjectPriority amrObjectPriority() {
        return priority;
    }
}
