package com.assaabloy.seos.access.domain;

/** Builds a data object of its kind from the tags and data read from the applet. */
interface Parsable<T> {
    boolean canParse(SeosTag rootTag, SeosTag tag, byte[] data);

    T parse(SeosTag rootTag, SeosTag tag, byte[] data);
}
