/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives the reader connection events of the process's reader sessions for a listener, while registered. */
public class ReaderConnectionCallback {
    private static final List<ReaderConnectionCallback> REGISTERED = new CopyOnWriteArrayList<>();

    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        if (!REGISTERED.contains(this)) REGISTERED.add(this);
    }

    public void unregisterReceiver() {
        REGISTERED.remove(this);
    }

    static void opened(Reader reader, OpeningType type) {
        for (ReaderConnectionCallback callback : REGISTERED) callback.listener.onReaderConnectionOpened(reader, type);
    }

    static void failed(Reader reader, OpeningType type, OpeningStatus status) {
        for (ReaderConnectionCallback callback : REGISTERED) callback.listener.onReaderConnectionFailed(reader, type, status);
    }

    static void closed(Reader reader, OpeningResult result) {
        for (ReaderConnectionCallback callback : REGISTERED) callback.listener.onReaderConnectionClosed(reader, result);
    }
}
