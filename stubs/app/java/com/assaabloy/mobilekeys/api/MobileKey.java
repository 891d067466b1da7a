/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

/** A key kept on the phone. Its label, as the credential server issues it, is "x:<lock service code>:<door>". */
public class MobileKey {
    private final String label;

    /** A key listed by the engine from the secure element: its label is the one kept with it. */
    public MobileKey(Oid oid, Metadata metadata) {
        this(metadata.label());
    }

    MobileKey(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
