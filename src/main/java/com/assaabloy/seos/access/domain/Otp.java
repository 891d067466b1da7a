package com.assaabloy.seos.access.domain;

/** The OTP data object of the applet, whose nested value object is an {@link OtpValue}. */
public final class Otp {
    /** Its tag (chosen by this project: the first commit does not hold it). */
    public static final SeosTag OTP_TAG = new SeosTag(0xDF48);

    private Otp() {
    }
}
