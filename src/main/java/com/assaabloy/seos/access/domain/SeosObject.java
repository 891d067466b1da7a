package com.assaabloy.seos.access.domain;

/** A data object kept in the credential applet: its tag and data. */
public interface SeosObject {
    byte[] seosData();

    SeosTag seosTag();
}
