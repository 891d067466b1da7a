package com.assaabloy.seos.access.domain;

/** How an OTP value comes from the applet: as digits of a given count, or as the raw hash. */
public final class OtpFormat {
    public enum Type {
        DIGITS,
        RAW
    }

    private final Type type;
    private final int length;

    private OtpFormat(Type type, int length) {
        this.type = type;
        this.length = length;
    }

    public static OtpFormat rawHash() {
        return new OtpFormat(Type.RAW, 20);
    }

    public static OtpFormat formatted(int digits) {
        return new OtpFormat(Type.DIGITS, digits);
    }

    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return type + "(" + length + ")";
    }
}
