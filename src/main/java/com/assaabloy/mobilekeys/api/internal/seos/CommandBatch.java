package com.assaabloy.mobilekeys.api.internal.seos;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.List;

/** The command APDUs of a server script, run in order on the secure element. */
public final class CommandBatch {
    public final List<ApduCommand> commands = new ArrayList<>();
}
