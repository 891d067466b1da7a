package com.assaabloy.seos.access.auth;

/** The privacy keyset of an applet that has not been set up yet (its initial keyset). */
public final class GenesisPrivacyKeyset {
}
