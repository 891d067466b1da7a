package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.Map;

/** The requests the engine makes of the Seos applet. */
public final class Commands {
    private Commands() {
    }

    /** Lists the applications (keys) in the applet with their metadata. */
    public static Command<Map<Oid, Metadata>> listAdf(boolean withMetadata, boolean includeAll) {
        return new Command<>("LIST_ADF", withMetadata, includeAll);
    }

    /** Reads a data object of the applet. */
    public static <T> Command<T> getSeosObject(SeosObjects<T> object) {
        return new Command<>("GET_SEOS_OBJECT", object);
    }
}
