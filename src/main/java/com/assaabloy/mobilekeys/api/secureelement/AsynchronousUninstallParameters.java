package com.assaabloy.mobilekeys.api.secureelement;

/** What an uninstall that ends later reports to the server: its command and the answer body. */
public final class AsynchronousUninstallParameters {
    private final String commandId;
    private final String body;

    public AsynchronousUninstallParameters(String commandId, String body) {
        this.commandId = commandId;
        this.body = body;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getBody() {
        return body;
    }
}
