package com.assaabloy.seos.access.domain;

/** The order in which data objects are written to the applet. */
public enum AmrObjectPriority {
    DIVERSIFIER_PRIORITY,
    RESERVED_TAGS_PRIORITY
}
