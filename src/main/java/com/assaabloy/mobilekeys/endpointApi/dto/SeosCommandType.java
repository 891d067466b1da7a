package com.assaabloy.mobilekeys.endpointApi.dto;

/** What a server command does on the secure element (POLL: nothing yet, ask again later). */
public enum SeosCommandType {
    POLL,
    ISSUE,
    REVOKE,
    UPDATE,
    UNINSTALL
}
