package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A reader's session with the secure element: each reader command gets the secure element's answer. */
public interface ReaderSession extends SessionBase {
    ApduResult processCommand(ApduCommand command);
}
