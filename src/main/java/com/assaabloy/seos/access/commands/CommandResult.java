package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The applet's answer to a {@link Command}: its status word and answer data (null when none). */
public final class CommandResult<T> {
    private final StatusWord statusWord;
    private final T responseData;

    public CommandResult(StatusWord statusWord, T responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public boolean isSuccess() {
        return statusWord.isSuccess();
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    public T responseData() {
        return responseData;
    }
}
