/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 * The stand-in's own reader protocol, shared with the reader device stand-in (stubs/host/java/stubs/device):
 * a reader of lock service code C advertises the service UUID SERVICE_BASE | C and has one characteristic,
 * CHARACTERISTIC_BASE | C (write, read). The phone writes the key's credential (UTF-8) to it, then reads
 * the reader's answer: one byte, GRANTED or DENIED.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.UUID;

public final class ReaderProtocol {
    public static final UUID SERVICE_BASE = UUID.fromString("7c3e1a00-52b4-4d0e-9a61-0c2f5e000000");
    public static final UUID CHARACTERISTIC_BASE = UUID.fromString("7c3e1a01-52b4-4d0e-9a61-0c2f5e000000");
    public static final byte GRANTED = 1;
    public static final byte DENIED = 0;

    private ReaderProtocol() {
    }

    public static UUID serviceUuid(int lockServiceCode) {
        return new UUID(SERVICE_BASE.getMostSignificantBits(), SERVICE_BASE.getLeastSignificantBits() | lockServiceCode);
    }

    public static UUID characteristicUuid(int lockServiceCode) {
        return new UUID(CHARACTERISTIC_BASE.getMostSignificantBits(),
                CHARACTERISTIC_BASE.getLeastSignificantBits() | lockServiceCode);
    }
}
