package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/** A data object read from the applet under a tag of the caller's. */
public final class DataObject implements SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public DataObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = ArrayUtils.copy(data);
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }
}
