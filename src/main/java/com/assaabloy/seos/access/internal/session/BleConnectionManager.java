package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/** The random numbers the two sides of a secure session exchanged; its keys and counter are derived from them. */
public final class BleConnectionManager {
    final byte[] rn1;
    final byte[] rn2;
    final byte[] rn3;
    final byte[] rn4;

    public BleConnectionManager(byte[] rn1, byte[] rn2, byte[] rn3, byte[] rn4) {
        this.rn1 = ArrayUtils.copy(rn1);
        this.rn2 = ArrayUtils.copy(rn2);
        this.rn3 = ArrayUtils.copy(rn3);
        this.rn4 = ArrayUtils.copy(rn4);
    }
}
