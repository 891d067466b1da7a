/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 * The endpoint and its keys as the phone keeps them, in SharedPreferences.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class EndpointStore {
    /** A key as the credential server issues it: its label, lock service code and credential. */
    static final class Key {
        String label;
        int lockServiceCode;
        String credential;
    }

    private static final String ENDPOINT_ID = "endpoint_id";
    private static final String KEYS = "keys";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public EndpointStore(Context context) {
        prefs = context.getSharedPreferences("mobile_keys_endpoint", Context.MODE_PRIVATE);
    }

    String endpointId() {
        return prefs.getString(ENDPOINT_ID, null);
    }

    void save(String endpointId, List<Key> keys) {
        prefs.edit().putString(ENDPOINT_ID, endpointId).putString(KEYS, gson.toJson(keys)).commit();
    }

    void clear() {
        prefs.edit().clear().commit();
    }

    List<Key> keys() {
        List<Key> keys = gson.fromJson(prefs.getString(KEYS, "[]"), new TypeToken<List<Key>>() { }.getType());
        return keys == null ? new ArrayList<>() : keys;
    }

    /** The credential of the kept key for readers of that lock service code, or null when there is none. */
    public byte[] credentialFor(int lockServiceCode) {
        for (Key key : keys()) {
            if (key.lockServiceCode == lockServiceCode) return key.credential.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }
}
