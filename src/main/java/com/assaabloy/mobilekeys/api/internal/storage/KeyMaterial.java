/*
 * Keeps an array of keys and an iv for the storage code and reports whether each is present.
 * hasKeys and hasData both call checkKeys, whose selector reduces to n + n2. hasKeys passes a sum
 * of 1 and gets the keys check; hasData passes 0 and gets hasIv, which tests the iv. The getters
 * return whatever ArrayUtils.copy makes of the stored fields.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * Holds copies of a set of keys and an initialization vector.
 */
public final class KeyMaterial {

    /**
     * Both fields start as empty arrays and are replaced in the constructor.
     */
    private byte[][] keys = new byte[0][0];

    private byte[] iv = new byte[0];
    private static int cursorA = 1;
    private static int cursorB;

    KeyMaterial(byte[][] keys, byte[] iv) {
        this.keys = ArrayUtils.copy(keys);
        this.iv = ArrayUtils.copy(iv);
    }

    final boolean hasKeys() {
        // 1306393338 - 1306393337 = 1, which selects the keys branch of checkKeys.
        return (Boolean) KeyMaterial.checkKeys(new Object[]{this}, 1306393338, -1306393337, System.identityHashCode(this));
    }

    final boolean hasData() {
        // -2074757485 + 2074757485 = 0, which selects hasIv, so this reports on the iv, not the
        // keys.
        return (Boolean) KeyMaterial.checkKeys(new Object[]{this}, -2074757485, 2074757485, System.identityHashCode(this));
    }

    final byte[] getIv() {
        cursorA = (cursorB + 99) % 128;
        byte[] byArray = ArrayUtils.copy(iv);
        cursorB = (cursorA + 113) % 128;
        return byArray;
    }

    final byte[][] getKeys() {
        cursorA = (cursorB + 71) % 128;
        byte[][] byArray = ArrayUtils.copy(keys);
        int sum = cursorB + 93;
        cursorA = sum % 128;
        if (sum % 2 == 0) {
            throw null;
        }
        return byArray;
    }

    private static Object hasIv(Object[] objectArray) {
        KeyMaterial keyMaterial = (KeyMaterial) objectArray[0];
        int next = (cursorB + 31) % 128;
        cursorA = next;
        byte[] iv = keyMaterial.iv;
        // A null or zero-length iv gives false.
        if (iv != null) {
            cursorB = (next + 107) % 128;
            if (iv.length > 0) {
                int sum = next + 11;
                cursorB = sum % 128;
                if (sum % 2 != 0) {
                    throw null;
                }
                return true;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Depending on the selector arguments, reports whether the keys or the iv of objectArray[0]
     * are non-empty.
     */
    public static Object checkKeys(Object[] objectArray, int n, int n2, int n3) {
        int notN2 = ~n2;
        int notN3 = ~n3;
        int notBoth = notN2 | notN3;
        // For every n3 this sum reduces to n + n2, so only a caller whose n and n2 add to 1
        // reaches the keys check; all others go to hasIv.
        if (n * 51 + n2 * -49 + (n | n3) * -50 + (~(~n | notN2 | n3) | ~(notBoth | n)) * 50
                + (~(n | notN3) | (~(notN2 | n) | ~notBoth)) * 50 != 1) {
            return KeyMaterial.hasIv(objectArray);
        }
        KeyMaterial keyMaterial = (KeyMaterial) objectArray[0];
        int next = (cursorB + 71) % 128;
        cursorA = next;
        byte[][] keys = keyMaterial.keys;
        // True only for a non-null keys array with at least one entry; the inner arrays are not
        // inspected, so a single empty key still counts.
        if (keys != null) {
            int after = (next + 51) % 128;
            cursorB = after;
            if (keys.length > 0) {
                cursorA = (after + 67) % 128;
                return true;
            }
        }
        cursorB = (next + 23) % 128;
        return Boolean.FALSE;
    }
}
