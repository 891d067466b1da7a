/*
 * Stand-in for lock system A's credential server, which is not part of this project: a small HTTP server
 * on localhost, run in the same process as HotelBackendServer and sharing its reservations. It issues a
 * key for the invitation code of a lock-A reservation (once per code; an empty code redeems nothing) to a
 * new endpoint, and ends the endpoint, its keys with it, when the reservation is checked out. Its protocol is the one the app-side stand-in
 * speaks (stubs/app/java/.../api/CredentialServerMobileKeys.java); its URL is the setting
 * credentialServerUrl (src/main/res/values/credential_server.xml).
 * A key's credential is "<door>|<key id>|<HMAC-SHA256 of door|key id under the site key>", which the
 * site's readers (stubs/device/ReaderDevice) check.
 */
package stubs.server;

import static stubs.server.HotelBackendServer.reply;
import static stubs.server.HotelBackendServer.serve;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CredentialServer implements HotelBackendServer.CheckOutListener {
    /** The phone of one reservation and the keys it holds. */
    private static final class Endpoint {
        final String reservationCode;
        final JsonArray keys = new JsonArray();

        Endpoint(String reservationCode) {
            this.reservationCode = reservationCode;
        }
    }

    private final HotelBackendServer hotel;
    private final int lockServiceCode;
    private final byte[] siteKey = new byte[32];
    private final Set<String> redeemedCodes = new HashSet<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private int keyRequests;

    /** Issues keys for the hotel's readers of that lock service code. */
    public CredentialServer(HotelBackendServer hotel, int lockServiceCode) {
        this.hotel = hotel;
        this.lockServiceCode = lockServiceCode;
        new SecureRandom().nextBytes(siteKey);
        hotel.addCheckOutListener(this);
    }

    /** The key the site's readers check credentials with. */
    public byte[] siteKey() {
        return siteKey.clone();
    }

    /** How often a phone has asked for its keys. */
    public synchronized int keyRequests() {
        return keyRequests;
    }

    /** Starts serving on localhost:port at the given path ("/endpoints"). */
    public CredentialServer start(int port, String path) throws IOException {
        server = serve(port, path, this::handle);
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    @Override
    public synchronized void onCheckOut(HotelBackendServer.Reservation reservation) {
        endpoints.values().removeIf(endpoint -> endpoint.reservationCode.equals(reservation.code));
    }

    private void handle(HttpExchange exchange, String rest) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        if (rest.isEmpty() && method.equals("POST")) {
            setup(exchange, body);
        } else if (rest.matches("/[^/]+/keys") && method.equals("GET")) {
            keys(exchange, rest.substring(1, rest.length() - "/keys".length()));
        } else {
            reply(exchange, 404, "{}");
        }
    }

    // POST {"invitationCode", ...}: a new endpoint with the reservation's key, or 404 for an unknown, empty
    // or used code
    private void setup(HttpExchange exchange, String body) throws IOException {
        JsonElement code;
        try {
            code = JsonParser.parseString(body).getAsJsonObject().get("invitationCode");
        } catch (JsonParseException | IllegalStateException e) {
            reply(exchange, 400, "{}");
            return;
        }
        HotelBackendServer.Reservation r = code == null || code.isJsonNull() || code.getAsString().isEmpty() ? null
                : hotel.reservationWithInvitationCode(code.getAsString());
        synchronized (this) {
            if (r == null || r.checkedOut || r.lockProvider != HotelBackendServer.LOCK_ASSA
                    || !redeemedCodes.add(r.invitationCode)) {
                reply(exchange, 404, "{}");
                return;
            }
            Endpoint endpoint = new Endpoint(r.code);
            String keyId = UUID.randomUUID().toString();
            JsonObject key = new JsonObject();
            key.addProperty("label", "x:" + lockServiceCode + ":" + r.doorId);
            key.addProperty("lockServiceCode", lockServiceCode);
            key.addProperty("credential", credential(siteKey, r.doorId, keyId));
            endpoint.keys.add(key);
            String endpointId = UUID.randomUUID().toString();
            endpoints.put(endpointId, endpoint);
            JsonObject answer = new JsonObject();
            answer.addProperty("endpointId", endpointId);
            answer.add("keys", endpoint.keys);
            reply(exchange, 200, gson.toJson(answer));
        }
    }

    // GET <endpointId>/keys: the endpoint's keys, or 404 once its reservation is checked out
    private synchronized void keys(HttpExchange exchange, String endpointId) throws IOException {
        keyRequests++;
        Endpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("keys", endpoint.keys);
        reply(exchange, 200, gson.toJson(answer));
    }

    /** The credential of a key for a door under the site key. */
    public static String credential(byte[] siteKey, String door, String keyId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(siteKey, "HmacSHA256"));
            byte[] tag = mac.doFinal((door + "|" + keyId).getBytes(StandardCharsets.UTF_8));
            return door + "|" + keyId + "|" + Base64.getEncoder().encodeToString(tag);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
