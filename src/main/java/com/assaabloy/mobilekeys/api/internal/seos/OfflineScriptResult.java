package com.assaabloy.mobilekeys.api.internal.seos;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.List;

/** The answers of the secure element to a {@link CommandBatch}, in the order of its commands. */
public final class OfflineScriptResult {
    public final List<ApduResult> responseApdus;

    public OfflineScriptResult(List<ApduResult> responseApdus) {
        this.responseApdus = responseApdus;
    }
}
