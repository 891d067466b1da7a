/*
 * Stand-in for the hotel's backend server, which is not part of this project: a small HTTP server on
 * localhost that answers the app's request tasks (request/*) from reservations held in memory.
 * Callers (tests, the launcher) add companies and reservations; every answer is computed from the
 * request and that state: unknown codes, bad company ids, a check-out that makes the reservation
 * info answer 410 afterwards, door events that are kept.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HotelBackendServer {
    public static final int LOCK_ASSA = 1;
    public static final int LOCK_SALTO = 2;

    /** A hotel, with its look and its menu. */
    public static final class Company {
        public int id;
        public String name, street, city, cap, country, tel, mail, homepage;
        public String doorNumberColor = "", buttonColor = "", menuImage = "";
        public final List<MenuItem> menu = new ArrayList<>();
    }

    public static final class MenuItem {
        public final int type;
        public final String title, target;

        public MenuItem(int type, String title, String target) {
            this.type = type;
            this.title = title;
            this.target = target;
        }
    }

    /** A stay: the code the guest types, the door, and the key of the lock system of the hotel. */
    public static final class Reservation {
        public String code, doorId, guestName = "Guest", checkInDate, checkInTime = "14:00:00";
        public String checkOutDate, checkOutTime = "11:00:00", invitationCode, saltoKey;
        public int companyId, lockProvider;
        public boolean checkedOut;
    }

    /** Told of each check-out, so that a key issuer can revoke the reservation's keys. */
    public interface CheckOutListener {
        void onCheckOut(Reservation reservation);
    }

    private final Map<Integer, Company> companies = new LinkedHashMap<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final List<JsonObject> doorEvents = new CopyOnWriteArrayList<>();
    private final List<CheckOutListener> checkOutListeners = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private volatile boolean outOfService;
    private HttpServer server;

    public synchronized void addCompany(Company company) {
        companies.put(company.id, company);
    }

    public synchronized void addReservation(Reservation reservation) {
        reservations.put(reservation.code, reservation);
    }

    public synchronized Reservation reservation(String code) {
        return reservations.get(code);
    }

    /** The reservation holding that lock-A invitation code, or null. */
    public synchronized Reservation reservationWithInvitationCode(String invitationCode) {
        for (Reservation r : reservations.values()) {
            if (invitationCode.equals(r.invitationCode)) return r;
        }
        return null;
    }

    /** Door events received so far, as the app sent them. */
    public List<JsonObject> doorEvents() {
        return new ArrayList<>(doorEvents);
    }

    /** The paths requested so far, in order ("company", "menu", ...). */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void addCheckOutListener(CheckOutListener listener) {
        checkOutListeners.add(listener);
    }

    /** While out of service every request fails with 500, as a backend with a broken database does. */
    public void setOutOfService(boolean outOfService) {
        this.outOfService = outOfService;
    }

    /** Starts serving on localhost:port under the given path prefix ("/api"). */
    public HotelBackendServer start(int port, String prefix) throws IOException {
        server = serve(port, prefix + "/", this::handle);
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path);
        if (outOfService) {
            reply(exchange, 500, "{}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        synchronized (this) {
            switch (path) {
                case "reservation-detail":
                    if (post) reservationDetail(exchange, body); else reply(exchange, 405, "{}");
                    return;
                case "company":
                    company(exchange, query.get("companyId"));
                    return;
                case "style":
                    style(exchange, reservations.get(query.get("bookingCode")));
                    return;
                case "menu":
                    menu(exchange, query);
                    return;
                case "reservation-info":
                    reservationInfo(exchange, reservations.get(query.get("bookingCode")));
                    return;
                case "checkout":
                    if (post) checkOut(exchange, reservations.get(query.get("reservationCode"))); else reply(exchange, 405, "{}");
                    return;
                case "door-events":
                    if (post) doorEvents(exchange, body); else reply(exchange, 405, "{}");
                    return;
                default:
                    reply(exchange, 404, "{}");
            }
        }
    }

    // POST {"EndPointID","ReservationCode"}: the reservation, or an empty list when no open
    // reservation has that code.
    private void reservationDetail(HttpExchange exchange, String body) throws IOException {
        JsonObject credentials;
        try {
            credentials = JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            reply(exchange, 400, "{}");
            return;
        }
        if (!credentials.has("ReservationCode") || !credentials.has("EndPointID")) {
            reply(exchange, 400, "{}");
            return;
        }
        Reservation r = reservations.get(credentials.get("ReservationCode").getAsString());
        if (r == null || r.checkedOut) {
            reply(exchange, 200, "[]");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("DoorId", r.doorId);
        o.addProperty("InvitationCode", r.invitationCode);
        o.addProperty("CheckInDate", r.checkInDate);
        o.addProperty("CheckInTime", r.checkInTime);
        o.addProperty("CheckOutDate", r.checkOutDate);
        o.addProperty("CheckOutTime", r.checkOutTime);
        o.addProperty("CompanyID", r.companyId);
        o.addProperty("LockProvider", r.lockProvider);
        o.addProperty("SaltoKey", r.saltoKey);
        reply(exchange, 200, gson.toJson(o));
    }

    private void company(HttpExchange exchange, String id) throws IOException {
        Company c;
        try {
            c = companies.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "{}");
            return;
        }
        if (c == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("CompanyID", c.id);
        o.addProperty("CompanyName", c.name);
        o.addProperty("CompanyStreet", c.street);
        o.addProperty("CompanyCity", c.city);
        o.addProperty("CompanyCap", c.cap);
        o.addProperty("CompanyCountry", c.country);
        o.addProperty("CompanyTel", c.tel);
        o.addProperty("CompanyMail", c.mail);
        o.addProperty("CompanyHomepage", c.homepage);
        reply(exchange, 200, gson.toJson(o));
    }

    private void style(HttpExchange exchange, Reservation r) throws IOException {
        Company c = r == null ? null : companies.get(r.companyId);
        if (c == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ColorLabelDoorNumber", c.doorNumberColor);
        o.addProperty("ColorLabelCheckoutInfo", "");
        o.addProperty("ColorLabelPlacePhoneOnReaderUpdating", "");
        o.addProperty("ColorLabelPlacePhoneOnReaderActive", "2E7D32");
        o.addProperty("ColorButtonAddress", c.buttonColor);
        o.addProperty("ColorButtonRefresh", c.buttonColor);
        o.addProperty("ColorButtonCall", c.buttonColor);
        o.addProperty("ColorButtonCheckOut", c.buttonColor);
        o.addProperty("ImageBackground", "");
        o.addProperty("ImageHeader", "");
        reply(exchange, 200, gson.toJson(o));
    }

    // by reservation code (the guest's menu) or by company id
    private void menu(HttpExchange exchange, Map<String, String> query) throws IOException {
        Company c = null;
        Reservation r = reservations.get(query.get("reservationCode"));
        if (r != null) c = companies.get(r.companyId);
        else if (query.containsKey("companyId")) {
            try {
                c = companies.get(Integer.parseInt(query.get("companyId")));
            } catch (NumberFormatException e) {
                reply(exchange, 400, "{}");
                return;
            }
        }
        if (c == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("Cid", c.id);
        o.addProperty("Enabled", !c.menu.isEmpty());
        o.addProperty("Img", c.menuImage);
        o.addProperty("Optional", "");
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (int i = 0; i < c.menu.size(); i++) {
            MenuItem m = c.menu.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("Id", i + 1);
            item.addProperty("Rank", i + 1);
            item.addProperty("Type", m.type);
            item.addProperty("Title", m.title);
            item.addProperty("Target", m.target);
            item.addProperty("Optional", "");
            items.add(item);
        }
        o.add("DynamicMenuList", items);
        reply(exchange, 200, gson.toJson(o));
    }

    private void reservationInfo(HttpExchange exchange, Reservation r) throws IOException {
        if (r == null) {
            reply(exchange, 404, "{}");
            return;
        }
        if (r.checkedOut) {
            reply(exchange, 410, "{}");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ResBookingCode", r.code);
        o.addProperty("ResCheckInDate", r.checkInDate);
        o.addProperty("ResCheckInTime", r.checkInTime);
        o.addProperty("ResCheckOutDate", r.checkOutDate);
        o.addProperty("ResCheckOutTime", r.checkOutTime);
        o.addProperty("ResKeyType", r.lockProvider == LOCK_SALTO ? "SALTO" : "ASSA");
        o.addProperty("ResMail", "");
        o.addProperty("ResName", r.guestName);
        o.addProperty("ResReference", r.code);
        o.addProperty("ResRoomNumber", r.doorId);
        o.addProperty("SaltoKey", r.saltoKey);
        reply(exchange, 200, gson.toJson(o));
    }

    private void checkOut(HttpExchange exchange, Reservation r) throws IOException {
        if (r == null || r.checkedOut) {
            reply(exchange, 404, "{}");
            return;
        }
        r.checkedOut = true;
        for (CheckOutListener l : checkOutListeners) l.onCheckOut(r);
        reply(exchange, 200, "{}");
    }

    // POST {"DoorOpeningEventList":[{...}]}
    private void doorEvents(HttpExchange exchange, String body) throws IOException {
        try {
            JsonObject list = JsonParser.parseString(body).getAsJsonObject();
            List<JsonObject> received = new ArrayList<>();
            list.getAsJsonArray("DoorOpeningEventList").forEach(e -> received.add(e.getAsJsonObject()));
            doorEvents.addAll(received);
        } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
            reply(exchange, 400, "{}");
            return;
        }
        reply(exchange, 200, "{}");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Handles one request, given the part of its path after the server's context. */
    interface Route {
        void handle(HttpExchange exchange, String rest) throws IOException;
    }

    /** A started server on localhost:port whose context's requests go to the route; a RuntimeException answers 500. */
    static HttpServer serve(int port, String context, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(context, exchange -> {
            try {
                route.handle(exchange, exchange.getRequestURI().getPath().substring(context.length()));
            } catch (RuntimeException e) {
                reply(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
