package com.assaabloy.seos.access.internal.session;

/** Filling of the padding that brings data to a whole number of cipher blocks. */
final class Padding {
    private Padding() {
    }

    interface Filler {
        void fill(byte[] padding, int offset);
    }

    /** ISO 7816-4 padding: 0x80, then zero bytes. */
    static final class DefaultFiller implements Filler {
        @Override
        public void fill(byte[] padding, int offset) {
            if (offset < padding.length) {
                padding[offset] = (byte) 0x80;
                for (int i = offset + 1; i < padding.length; i++) {
                    padding[i] = 0;
                }
            }
        }
    }
}
