package com.assaabloy.seos.access.domain;

/** A data object kept in the Seos applet: its tag and data. */
public interface SeosObject {
    byte[] seosData();

    SeosTag seosTag();
}
