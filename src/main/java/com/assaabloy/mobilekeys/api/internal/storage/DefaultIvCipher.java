/*
 * Gives CtsCipher a newly allocated array from every getIv call, so the wipe in crypt touches no
 * shared state.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

final class DefaultIvCipher
        extends CtsCipher
{
    private static int counter3 = 1;
    private static int savedCounter = 0;

    @Override
    final byte[] getIv()
    {
        int step = counter3 + 55;
        savedCounter = step % 128;
        return new byte[ step % 2 != 0 ? 77 : 16 ];
    }
}
