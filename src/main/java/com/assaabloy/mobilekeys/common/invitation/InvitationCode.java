package com.assaabloy.mobilekeys.common.invitation;

/** Reads what an invitation code carries: the code of the environment it was issued by, in its first character. */
public final class InvitationCode {
    private InvitationCode() {
    }

    /** The environment code (0 to 15) of the first character read as a hex digit. */
    public static int environmentFromCode(String invitationCode) {
        if (invitationCode == null || invitationCode.isEmpty()) {
            throw new IllegalArgumentException("empty invitation code");
        }
        int code = Character.digit(invitationCode.charAt(0), 16);
        if (code < 0) {
            throw new IllegalArgumentException("invitation code does not start with an environment code");
        }
        return code;
    }
}
