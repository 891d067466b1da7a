/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.reader.OpeningTriggerBinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root opening trigger: holds the triggers added to it and passes them what ReaderScanService sees.
 * A reader is opened as the first trigger (in the order added) that opens it decides; every trigger
 * hears how each session finished.
 */
public class OpeningTriggerMediator {
    private final List<OpeningTrigger> triggers = new CopyOnWriteArrayList<>();
    /** The engine's scanner that this root trigger serves (engine only). */
    private volatile BleScanner scanner;

    public OpeningTriggerMediator() {
    }

    public void add(OpeningTrigger trigger) {
        if (!triggers.contains(trigger)) triggers.add(trigger);
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }

    /** Adds each trigger in turn (engine only). */
    public void addAll(List<OpeningTrigger> added) {
        for (OpeningTrigger trigger : added) add(trigger);
    }

    /** Serves the engine's scanner from now on (engine only). */
    public void create(BleScanner scanner) {
        this.scanner = scanner;
    }

    /** No longer serves the engine's scanner (engine only). */
    public void destroy() {
        scanner = null;
    }

    /** The triggers' decision on a reader, paired with the reader and the context (engine only). */
    public OpeningTriggerBinding onScanReceivedInternal(Context context, Reader reader) {
        return new OpeningTriggerBinding(context, scanReceived(reader), reader);
    }

    public void start() {
        for (OpeningTrigger trigger : triggers) trigger.onStart();
    }

    public void stop() {
        for (OpeningTrigger trigger : triggers) trigger.onStop();
    }

    public void readersInRange() {
        for (OpeningTrigger trigger : triggers) trigger.onReadersInRange();
    }

    public void noReadersInRange() {
        for (OpeningTrigger trigger : triggers) trigger.onNoReadersInRange();
    }

    public void sessionFinished(String readerAddress, OpeningStatus status, OpeningType type) {
        for (OpeningTrigger trigger : triggers) trigger.onSessionFinished(readerAddress, status, type);
    }

    /** Every trigger sees the reader; the first one that opens it gives the action. */
    OpeningTriggerAction scanReceived(Reader reader) {
        OpeningTriggerAction chosen = OpeningTriggerAction.noOpening();
        for (OpeningTrigger trigger : triggers) {
            OpeningTriggerAction action = trigger.onScanReceived(reader);
            if (chosen.openingType == null && action != null && action.openingType != null) chosen = action;
        }
        return chosen;
    }
}
