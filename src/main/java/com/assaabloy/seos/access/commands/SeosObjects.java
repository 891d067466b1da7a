package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SeosTag;

/** The data objects of the applet that can be read, each with the type it is read as. */
public final class SeosObjects<T> {
    public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS =
            new SeosObjects<>("ENDPOINT_PARAMETERS", null);

    private final String name;
    private final SeosTag tag;

    private SeosObjects(String name, SeosTag tag) {
        this.name = name;
        this.tag = tag;
    }

    /** A data object under a tag of the caller's. */
    public static SeosObjects<DataObject> dataObject(SeosTag tag) {
        return new SeosObjects<>("DATA_OBJECT", tag);
    }

    @Override
    public String toString() {
        return tag == null ? name : name + "(" + tag + ")";
    }
}
