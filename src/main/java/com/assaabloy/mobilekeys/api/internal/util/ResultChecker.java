package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/** Checks that a secure element command succeeded; the label names the command in the failure. */
public final class ResultChecker {
    private ResultChecker() {
    }

    public static void checkSuccess(CommandResult<?> result, String label) {
        if (!result.isSuccess()) {
            throw new SeosException(label + " failed: " + result.statusWord().toHexString());
        }
    }

    public static void verify(CommandResult<?> result, String label) {
        checkSuccess(result, label);
    }
}
