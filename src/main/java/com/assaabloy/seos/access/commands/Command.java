package com.assaabloy.seos.access.commands;

import java.util.Arrays;

/** A request to the Seos applet (by name, with its arguments) whose answer data is of type T. */
public final class Command<T> {
    private final String name;
    private final Object[] arguments;

    Command(String name, Object... arguments) {
        this.name = name;
        this.arguments = arguments.clone();
    }

    public String name() {
        return name;
    }

    public Object[] arguments() {
        return arguments.clone();
    }

    @Override
    public String toString() {
        return name + Arrays.toString(arguments);
    }
}
