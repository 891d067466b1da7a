package com.assaabloy.mobilekeys.endpointApi.dto;

/** Whether the secure element ran a server command. */
public enum CommandStatus {
    OK,
    FAILED
}
