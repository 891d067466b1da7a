/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 * Endpoint setup and key update against the credential server (stubs/host/java/stubs/server/CredentialServer):
 *   POST <url>                      {"invitationCode", "applicationId", "applicationDescription"}
 *                                   -> 200 {"endpointId", "keys": [{"label", "lockServiceCode", "credential"}]},
 *                                      404 for an unknown or used invitation code
 *   GET  <url>/<endpointId>/keys    -> 200 {"keys": [...]}, 404 for an endpoint the server has ended
 *                                      (the phone then drops it and its keys)
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CredentialServerMobileKeys implements MobileKeys {
    /** The server's answer to a setup or an update. */
    private static final class Answer {
        String endpointId;
        List<EndpointStore.Key> keys;
    }

    private final ApiConfiguration apiConfiguration;
    private final String serverUrl;
    private final EndpointStore store;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    CredentialServerMobileKeys(Context context, ApiConfiguration apiConfiguration, String serverUrl) {
        this.apiConfiguration = apiConfiguration;
        this.serverUrl = serverUrl;
        store = new EndpointStore(context);
    }

    @Override
    public boolean isEndpointSetupComplete() {
        return store.endpointId() != null;
    }

    @Override
    public List<MobileKey> listMobileKeys() {
        List<MobileKey> keys = new ArrayList<>();
        for (EndpointStore.Key key : store.keys()) keys.add(new MobileKey(key.label));
        return keys;
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode,
            EndpointSetupConfiguration configuration) {
        JsonObject body = new JsonObject();
        body.addProperty("invitationCode", invitationCode);
        body.addProperty("applicationId", apiConfiguration.applicationId);
        body.addProperty("applicationDescription", apiConfiguration.applicationDescription);
        executor.execute(() -> {
            try {
                Answer answer = request("POST", serverUrl, gson.toJson(body));
                if (answer == null) {
                    fail(callback, MobileKeysApiErrorCode.INVALID_INVITATION_CODE, "unknown or used invitation code");
                    return;
                }
                store.save(answer.endpointId, answer.keys);
                complete(callback);
            } catch (IOException e) {
                fail(callback, MobileKeysApiErrorCode.SERVER_UNREACHABLE, e.toString());
            } catch (JsonParseException | IllegalStateException e) {
                fail(callback, MobileKeysApiErrorCode.INTERNAL_ERROR, e.toString());
            }
        });
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        String endpointId = store.endpointId();
        if (endpointId == null) {
            fail(callback, MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, "no endpoint is set up");
            return;
        }
        executor.execute(() -> {
            try {
                Answer answer = request("GET", serverUrl + "/"
                        + URLEncoder.encode(endpointId, "UTF-8") + "/keys", null);
                if (answer == null) {
                    store.clear();
                    fail(callback, MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, "the server has ended the endpoint");
                    return;
                }
                store.save(endpointId, answer.keys);
                complete(callback);
            } catch (IOException e) {
                fail(callback, MobileKeysApiErrorCode.SERVER_UNREACHABLE, e.toString());
            } catch (JsonParseException | IllegalStateException e) {
                fail(callback, MobileKeysApiErrorCode.INTERNAL_ERROR, e.toString());
            }
        });
    }

    /** The parsed 200 answer, null on 404; other statuses throw IllegalStateException. */
    private Answer request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new IllegalStateException("credential server answered " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                Answer answer = gson.fromJson(bytes.toString("UTF-8"), Answer.class);
                if (answer == null || answer.keys == null) throw new JsonParseException("no keys in the answer");
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }

    private void complete(MobileKeysCallback callback) {
        mainHandler.post(callback::handleMobileKeysTransactionCompleted);
    }

    private void fail(MobileKeysCallback callback, MobileKeysApiErrorCode code, String cause) {
        MobileKeysException exception = new MobileKeysException(code, cause);
        mainHandler.post(() -> callback.handleMobileKeysTransactionFailed(exception));
    }
}
