/*
 * Stand-in for the app's remote API server (the JSON API under api/<controller>/<action> that
 * BaseActivity's base URL points at), which can't be had here. A small working server on
 * 127.0.0.1 and a free port, with the app's endpoints, real logic and the seed data in
 * stub/api/seed.json: accounts and sessions, search, seats, bookings, payments, reviews,
 * expenses, pages, contact messages and bus positions. Replies are JSON with "status" 200 on
 * success, else "status" and "error"; HTTP 401 when an endpoint needs a logged-in user and the
 * "Authorization: Bearer <auth_code>" header is missing or unknown.
 * Payment stands in for a billing service: pay_url opens /pay/<id>, which answers unpaid; this
 * server has no way to complete a payment. Once a booking is confirmed (by an operator's cash
 * payment, or by test code alone), /pay/<id> redirects to /pay/<id>/success.
 * Other pages: /ticket/<id> (ticket file), /image/<name> (uploaded profile images).
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MMM,HH:mm", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MMM", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String[] DATE_FORMATS = {"yyyy-M-d", "d-M-yyyy", "d-MMM-yyyy", "d-MMM"};
    private static final int COUNTRY_PAGE = 20, BUS_PAGE = 10;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> countries = new ArrayList<>(), cities, users, buses, bookings, reviews, expenses, pages;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Integer, JSONObject> positions = new HashMap<>();
    private String lastResetCode;
    private int lastBookingId, nextId = 1000;

    /** A reply that is not a success: its status (401 also sets HTTP 401) and error message. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One request: its query and form fields (names trimmed), uploaded files and the caller. */
    private static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String code;
        JSONObject user;

        String s(String key) {
            String value = p.get(key);
            return value == null || value.equals("null") ? "" : value.trim();
        }

        int i(String key) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Starts a server with fresh state from the seed on 127.0.0.1 and a free port. */
    public static ApiServer start() {
        return start(0);
    }

    /** The same on the given port (0: a free one), e.g. the port of a stopped server, to bring it back. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API stand-in cannot start", e);
        }
    }

    private ApiServer(int port) throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("stub/api/seed.json is not on the classpath");
            }
            seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        JSONArray names = seed.getJSONArray("countries");
        for (int i = 0; i < names.length(); i++) {
            String[] c = names.getString(i).split("\\|");
            countries.add(o("id", "" + (i + 1), "country_code", c[0], "country_name", c[1], "phone_code", c[2]));
        }
        cities = list(seed.getJSONArray("cities"));
        users = list(seed.getJSONArray("users"));
        buses = list(seed.getJSONArray("buses"));
        bookings = list(seed.getJSONArray("bookings"));
        reviews = list(seed.getJSONArray("reviews"));
        expenses = list(seed.getJSONArray("expenses"));
        pages = list(seed.getJSONArray("pages"));
        LocalDate today = LocalDate.now();
        for (JSONObject b : bookings) {
            LocalDate date = today.plusDays(b.getInt("day"));
            b.put("date", date.toString()).put("create_time", STAMP.format(date.minusDays(3).atTime(9, 30)))
                    .put("price", find(buses, b.getInt("bus_id"), "Bus").getInt("fare") * b.getJSONArray("passengers").length());
            for (JSONObject p : list(b.getJSONArray("passengers"))) {
                p.put("id", nextId++);
            }
        }
        for (JSONObject r : reviews) {
            r.put("create_time", STAMP.format(today.plusDays(r.getInt("day")).atTime(18, 0)));
        }
        for (JSONObject e : expenses) {
            e.put("date", today.plusDays(e.getInt("day")).toString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- test hooks ----

    /** The one-time code of the last password recovery (also printed as the "SMS"). */
    public synchronized String lastResetCode() {
        return lastResetCode;
    }

    /** The id of the booking made last through the API. */
    public synchronized int lastBookingId() {
        return lastBookingId;
    }

    /** A new session of the user with this email, as a login would make: its auth code. */
    public synchronized String session(String email) {
        for (JSONObject u : users) {
            if (u.optString("email").equals(email)) {
                try {
                    return newSession(u);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No user " + email);
    }

    /** The contact messages received: full_name, email, contact_no, message, user_id, create_time. */
    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    /** The last position reported for a bus as "lat,long", or null. */
    public synchronized String busPosition(int busId) {
        JSONObject p = positions.get(busId);
        return p == null ? null : p.optString("lat") + "," + p.optString("long");
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            Req r = parse(ex);
            String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
            if (seg.length == 3 && seg[0].equals("api")) {
                JSONObject reply;
                try {
                    reply = api(seg[1], seg[2], r);
                    if (!reply.has("status")) {
                        reply.put("status", 200);
                    }
                } catch (Fail f) {
                    code = f.status == 401 ? 401 : 200;
                    reply = o("status", f.status, "error", f.getMessage());
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                type = "text/html";
                body = page(seg, ex);
                if (seg[0].equals("ticket")) {
                    type = "text/plain";
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"ticket-" + seg[1] + ".txt\"");
                } else if (seg[0].equals("image")) {
                    type = "image/" + (body.length > 0 && body[0] == (byte) 0x89 ? "png" : "jpeg");
                } else if (ex.getResponseHeaders().containsKey("Location")) {
                    code = 302;
                }
            }
        } catch (Fail f) {
            code = 404;
            body = ("<html><body><p>" + f.getMessage() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = ("{\"status\":500,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r);
        byte[] data = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String all = new String(data, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
            for (String part : all.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
                if (!m.find()) {
                    continue;
                }
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) {
                    r.files.put(m.group(1).trim(), bytes);
                } else {
                    r.p.put(m.group(1).trim(), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else {
            form(new String(data, StandardCharsets.UTF_8), r);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            r.code = auth.substring(7).trim();
            Integer id = sessions.get(r.code);
            r.user = id == null ? null : find(users, id, "User");
        }
        return r;
    }

    private static void form(String text, Req r) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").trim();
            r.p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The non-API pages: payment, ticket file and uploaded images. */
    private byte[] page(String[] seg, HttpExchange ex) throws Exception {
        if (seg.length < 2) {
            throw new Fail(404, "Not found");
        }
        if (seg[0].equals("image")) {
            byte[] image = images.get(seg[1]);
            if (image == null) {
                throw new Fail(404, "No such image");
            }
            return image;
        }
        JSONObject b = find(bookings, parseInt(seg[1]), "Booking");
        boolean paid = b.getString("state").equals("Confirmed");
        String html;
        if (seg[0].equals("pay") && seg.length == 2) {
            if (paid) {
                ex.getResponseHeaders().set("Location", baseUrl() + "pay/" + seg[1] + "/success");
            }
            html = "<h2>Payment</h2><p>Booking #" + seg[1] + ": $" + b.getInt("price") + "</p><p>"
                    + (paid ? "Paid." : "Payment not completed: this booking is unpaid.") + "</p>";
        } else if (seg[0].equals("pay") && seg[2].equals("success")) {
            html = "<h2>" + (paid ? "Payment successful" : "Payment not completed") + "</h2><p>Booking #" + seg[1] + "</p>";
        } else if (seg[0].equals("ticket") && paid) {
            JSONObject t = ticket(b);
            StringBuilder text = new StringBuilder("Bus ticket " + t.getString("ticket_number") + "\n"
                    + t.getString("bus") + ": " + t.getString("from_city") + " -> " + t.getString("to_city") + "\n"
                    + "Travel date: " + t.getString("date_travel") + ", departure " + t.getString("departure_time")
                    + ", trip " + t.getString("estimated_time") + "\nPick-up: " + stopTitle(b) + "\n");
            for (JSONObject p : list(t.getJSONArray("passengers"))) {
                text.append("Seat ").append(p.getString("seat_no")).append(": ").append(p.getString("name"))
                        .append(" (").append(p.getString("age")).append("), ").append(p.getString("contact_no")).append('\n');
            }
            return text.append("Paid: $").append(b.getInt("price")).append(" (").append(b.getString("payment_method"))
                    .append(")\n").toString().getBytes(StandardCharsets.UTF_8);
        } else {
            throw new Fail(404, "Not found");
        }
        return ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- API ----

    private JSONObject api(String controller, String action, Req r) throws Exception {
        switch (controller + "/" + action) {
            case "user/login":
            case "user/operator-login":
                return login(r, action.equals("operator-login"));
            case "user/signup":
                return signup(r);
            case "user/check":
                if (r.user == null) {
                    return o("status", 401, "error", "Your session has expired, please log in again");
                }
                return o("detail", profile(r.user));
            case "user/logout":
                sessions.remove(r.code);
                return o("message", "Logged out");
            case "user/view":
                return o("detail", profile(need(r)));
            case "user/profile":
                return o("profile", profile(need(r)));
            case "user/update":
            case "user/profile-update":
                return updateProfile(r);
            case "user/recover":
                return recover(r);
            case "user/verify-resetotp": {
                JSONObject u = find(users, r.i("id"), "User");
                if (u.optString("reset_code").isEmpty() || !u.optString("reset_code").equals(r.s("User[verification_code]"))) {
                    throw new Fail(400, "The verification code is wrong");
                }
                u.put("reset_code", "").put("reset_ok", true);
                return o("message", "Code verified", "detail", o("id", "" + u.getInt("id")));
            }
            case "user/reset-password": {
                JSONObject u = find(users, r.i("id"), "User");
                String password = r.s("User[newPassword]");
                if (!u.optBoolean("reset_ok")) {
                    throw new Fail(403, "Verify the code first");
                } else if (password.isEmpty() || !password.equals(r.s("User[confirm_password]"))) {
                    throw new Fail(400, "The passwords do not match");
                }
                u.put("password", password).put("reset_ok", false);
                sessions.values().removeIf(id -> id == u.optInt("id"));
                return o("message", "Password changed, please log in");
            }
            case "user/contact":
                return contact(r);
            case "country/index": {
                int page = Math.max(0, r.i("page")), from = Math.min(countries.size(), page * COUNTRY_PAGE);
                return o("list", new JSONArray(countries.subList(from, Math.min(countries.size(), from + COUNTRY_PAGE))),
                        "totalPage", (countries.size() - 1) / COUNTRY_PAGE);
            }
            case "page/get":
                for (JSONObject p : pages) {
                    if (p.getInt("type_id") == r.i("type_id")) {
                        return o("details", p);
                    }
                }
                throw new Fail(404, "Page not found");
            case "bus/cities": {
                List<JSONObject> sorted = new ArrayList<>(cities);
                sorted.sort((a, b) -> a.optString("title").compareTo(b.optString("title")));
                return o("list", new JSONArray(sorted));
            }
            case "bus/search":
            case "bus/operator-search":
                return search(r, action.equals("operator-search"));
            case "bus/bus-list": {
                List<JSONObject> own = ownBuses(operator(r));
                int page = Math.max(0, r.i("page")), from = Math.min(own.size(), page * BUS_PAGE);
                JSONArray list = new JSONArray();
                for (JSONObject bus : own.subList(from, Math.min(own.size(), from + BUS_PAGE))) {
                    list.put(busItem(bus, LocalDate.now()));
                }
                return nonEmpty(list, "No bus found").put("pageSize", Math.max(0, (own.size() - 1) / BUS_PAGE));
            }
            case "bus/get": {
                JSONObject bus = ownBus(operator(r), r.i("id"));
                LocalDate date = LocalDate.now();
                if (!r.s("booking_date").isEmpty() && !r.s("booking_date").equalsIgnoreCase("Today")) {
                    date = date(r.s("booking_date"));
                }
                return o("list", busJson(bus, date).put("layout", seats(bus, date, true)), "col", "" + cols(bus));
            }
            case "bus/layout": {
                JSONObject bus = find(buses, r.i("Booking[bus_id]"), "Bus");
                return o("list", seats(bus, date(r.s("Booking[date]")), false), "col", "" + cols(bus));
            }
            case "bus/amenities":
                return o("list", find(buses, r.i("bus_id"), "Bus").getJSONArray("amenities"));
            case "bus/reviews":
                return busReviews(r);
            case "bus/rating":
                return rate(r);
            case "bus/track": {
                JSONObject bus = find(buses, r.i("bus_id"), "Bus"), at = positions.get(bus.getInt("id"));
                JSONObject from = find(cities, bus.getInt("from_city_id"), "City"), to = find(cities, bus.getInt("to_city_id"), "City");
                return o("details", o("bus_id", bus.getInt("id"), "from_city_lat", from.getString("lat"),
                        "from_city_long", from.getString("long"), "to_city_lat", to.getString("lat"),
                        "to_city_long", to.getString("long"), "current_lat", at == null ? "" : at.getString("lat"),
                        "current_longt", at == null ? "" : at.getString("long"),
                        "update_time", at == null ? "" : at.getString("time")));
            }
            case "bus/location":
                return location(r);
            case "bus/fare-history":
                return fareHistory(r);
            case "expense/weekly":
                return weekly(r);
            case "expense/add":
            case "expense/update":
                return expense(r, action.equals("add"));
            case "booking/add":
            case "booking/pay-later":
            case "booking/cash-booking":
            case "booking/operator-booking":
                return book(r, action);
            case "booking/pending": {
                JSONObject b = ownBooking(r);
                if (!b.getString("state").equals("Pending")) {
                    throw new Fail(400, "This booking is not pending");
                }
                b.put("payment_method", "Online");
                return o("pay_url", baseUrl() + "pay/" + b.getInt("id"), "detail", bookingJson(b));
            }
            case "booking/cash": {
                operator(r);
                JSONObject b = ownBooking(r);
                if (!b.getString("state").equals("Pending")) {
                    throw new Fail(400, "This booking is not pending");
                }
                b.put("state", "Confirmed").put("payment_method", "Cash");
                return o("message", "Cash received, booking confirmed", "detail", bookingJson(b));
            }
            case "booking/cancel": {
                JSONObject b = ownBooking(r);
                if (r.s("Booking[reason]").isEmpty()) {
                    throw new Fail(400, "Please give a reason");
                } else if (b.getString("state").equals("Cancelled")) {
                    throw new Fail(400, "This booking is already cancelled");
                } else if (LocalDate.parse(b.getString("date")).isBefore(LocalDate.now())) {
                    throw new Fail(400, "A past trip cannot be cancelled");
                }
                b.put("state", "Cancelled").put("reason", r.s("Booking[reason]"));
                return o("message", "Booking cancelled, the seats are free again");
            }
            case "booking/my":
            case "booking/history": {
                int me = need(r).getInt("id");
                boolean history = action.equals("history");
                JSONArray list = new JSONArray();
                for (JSONObject b : bookings) {
                    boolean past = b.getString("state").equals("Cancelled")
                            || LocalDate.parse(b.getString("date")).isBefore(LocalDate.now());
                    if (b.getInt("user_id") == me && past == history) {
                        list.put(bookingJson(b));
                    }
                }
                return nonEmpty(list, "No booking found yet");
            }
            case "booking/passengers":
                return passengers(r);
            case "booking/view-ticket": {
                JSONObject b = ownBooking(r);
                if (!b.getString("state").equals("Confirmed")) {
                    throw new Fail(400, "The ticket is issued once the booking is paid");
                }
                return o("ticket", ticket(b));
            }
            default:
                throw new Fail(404, "Unknown endpoint api/" + controller + "/" + action);
        }
    }

    // ---- users ----

    private JSONObject login(Req r, boolean operator) throws Exception {
        String name = r.s("LoginForm[username]");
        for (JSONObject u : users) {
            if (matches(u, name) && u.getString("password").equals(r.s("LoginForm[password]"))) {
                if (operator == (u.getInt("role_id") == 6)) {
                    throw new Fail(403, operator ? "This is not an operator account" : "Operators log in on the operator login");
                }
                return o("auth_code", newSession(u), "detail", profile(u), "message", "Login successful");
            }
        }
        throw new Fail(400, "Incorrect username or password");
    }

    private boolean matches(JSONObject u, String name) throws JSONException {
        String digits = name.replaceAll("[^0-9]", "");
        return name.equalsIgnoreCase(u.optString("email")) && !name.isEmpty()
                || !digits.isEmpty() && !u.optString("contact_no").isEmpty()
                && (digits.equals(fullContact(u).replaceAll("[^0-9]", "")) || digits.equals(u.optString("contact_no")));
    }

    private String newSession(JSONObject u) throws JSONException {
        String code = String.format("%032x", new java.math.BigInteger(128, random));
        sessions.put(code, u.getInt("id"));
        return code;
    }

    private JSONObject signup(Req r) throws Exception {
        String email = r.s("User[email]"), contact = r.s("User[contact_no]"), password = r.s("User[password]");
        if (r.s("User[full_name]").isEmpty()) {
            throw new Fail(400, "Please enter the name");
        } else if (email.isEmpty() && contact.isEmpty()) {
            throw new Fail(400, "Please enter a phone number or an email");
        } else if (password.isEmpty() || !password.equals(r.s("User[confirm_password]"))) {
            throw new Fail(400, "The passwords do not match");
        }
        JSONObject u = o("id", nextId++, "role_id", 6, "password", password, "email", email);
        profileFields(u, r);
        for (JSONObject other : users) {
            if (!email.isEmpty() && matches(other, email) || !contact.isEmpty() && matches(other, fullContact(u))) {
                throw new Fail(400, "An account with this " + (matches(other, email) ? "email" : "phone number") + " exists");
            }
        }
        users.add(u);
        return o("auth_code", newSession(u), "detail", profile(u), "message", "Welcome, your account is ready");
    }

    /** Copies the profile fields the app sends (sign-up and update) into a user. */
    private void profileFields(JSONObject u, Req r) throws JSONException {
        for (String key : new String[]{"full_name", "contact_no", "emergency_no", "dob", "address", "state",
                "passport_no", "identification_no"}) {
            if (r.p.containsKey("User[" + key + "]")) {
                u.put(key, r.s("User[" + key + "]"));
            }
        }
        if (!r.s("User[gender_id]").isEmpty()) {
            u.put("gender_id", r.i("User[gender_id]"));
        }
        for (JSONObject c : countries) {
            if (c.getString("id").equals(r.s("User[code]"))) {
                u.put("code", r.i("User[code]"));
            }
        }
    }

    private JSONObject updateProfile(Req r) throws Exception {
        JSONObject u = need(r);
        if (r.p.containsKey("User[full_name]") && r.s("User[full_name]").isEmpty()) {
            throw new Fail(400, "Please enter the name");
        }
        JSONObject changed = new JSONObject(u.toString());
        profileFields(changed, r);
        for (JSONObject other : users) {
            if (other.getInt("id") != u.getInt("id") && !changed.optString("contact_no").isEmpty()
                    && matches(other, fullContact(changed))) {
                throw new Fail(400, "Another account uses this phone number");
            }
        }
        profileFields(u, r);
        byte[] image = r.files.get("User[image_file]");
        if (image != null && image.length > 0) {
            String name = u.getInt("id") + "-" + (nextId++);
            images.put(name, image);
            u.put("image", name);
        }
        return o("detail", profile(u), "message", "Profile updated");
    }

    private JSONObject profile(JSONObject u) throws Exception {
        JSONObject country = countryOf(u);
        JSONObject j = o("id", "" + u.getInt("id"), "full_name", u.optString("full_name"), "email", u.optString("email"),
                "contact_no", u.optString("contact_no"), "full_contact_no", fullContact(u),
                "code", country == null ? "" : country.getString("phone_code"), "country_id", u.optInt("code"),
                "emergency_no", u.optString("emergency_no"), "dob", u.optString("dob"), "address", u.optString("address"),
                "state", u.optString("state"), "gender_id", u.optInt("gender_id") == 0 ? "Male" : "Female",
                "role_id", u.getInt("role_id"), "bus_id", u.has("bus_id") ? "" + u.getInt("bus_id") : "",
                "passport_no", u.optString("passport_no"), "identification_no", u.optString("identification_no"),
                "image_file", u.has("image") ? baseUrl() + "image/" + u.getString("image") : "");
        if (u.has("bus_id")) {
            JSONObject bus = busJson(find(buses, u.getInt("bus_id"), "Bus"), LocalDate.now());
            for (String key : new String[]{"from_city_id", "to_city_id", "from_city", "to_city", "title", "fare",
                    "bus_type", "type_id", "estimated_time", "start_time", "end_time"}) {
                j.put(key, bus.get(key));
            }
            j.put("endTime", bus.get("end_time"));
        }
        return j;
    }

    private JSONObject countryOf(JSONObject u) {
        return u.optInt("code") > 0 && u.optInt("code") <= countries.size() ? countries.get(u.optInt("code") - 1) : null;
    }

    private String fullContact(JSONObject u) throws JSONException {
        String contact = u.optString("contact_no");
        JSONObject country = countryOf(u);
        return contact.isEmpty() || contact.startsWith("+") || country == null ? contact
                : "+" + country.getString("phone_code") + contact;
    }

    private JSONObject recover(Req r) throws Exception {
        String phone = r.s("User[full_contact_no]");
        for (JSONObject u : users) {
            if (!phone.isEmpty() && matches(u, phone)) {
                lastResetCode = String.valueOf(1000 + random.nextInt(9000));
                u.put("reset_code", lastResetCode).put("reset_ok", false);
                System.out.println("SMS to " + fullContact(u) + ": " + lastResetCode);
                return o("message", "A verification code was sent to " + fullContact(u),
                        "details", o("id", "" + u.getInt("id"), "contact_no", fullContact(u)));
            }
        }
        throw new Fail(404, "No account uses this phone number");
    }

    private JSONObject contact(Req r) throws Exception {
        if (r.s("User[full_name]").isEmpty() || r.s("User[contact_no]").isEmpty() || r.s("User[message]").isEmpty()) {
            throw new Fail(400, "Please enter the name, phone number and message");
        }
        messages.add(o("full_name", r.s("User[full_name]"), "email", r.s("User[email]"), "contact_no", r.s("User[contact_no]"),
                "message", r.s("User[message]"), "user_id", r.user == null ? 0 : r.user.getInt("id"), "create_time", now()));
        String thanks = "Thank you for contacting us, we will get back to you soon";
        return o("details", thanks, "message", thanks);
    }

    private JSONObject need(Req r) {
        if (r.user == null) {
            throw new Fail(401, "Your session has expired, please log in again");
        }
        return r.user;
    }

    private JSONObject operator(Req r) throws JSONException {
        if (need(r).getInt("role_id") == 6) {
            throw new Fail(403, "Only operators may do this");
        }
        return r.user;
    }

    /** The buses an operator works with: all for a booth operator, else the operator's own bus. */
    private List<JSONObject> ownBuses(JSONObject u) {
        return u.has("bus_id") ? Collections.singletonList(find(buses, u.optInt("bus_id"), "Bus")) : buses;
    }

    private JSONObject ownBus(JSONObject u, int busId) {
        if (u.has("bus_id") && u.optInt("bus_id") != busId) {
            throw new Fail(403, "This is not your bus");
        }
        return find(buses, busId, "Bus");
    }

    /** The booking named by "id": the caller's own, or one on a bus the calling operator works with. */
    private JSONObject ownBooking(Req r) throws JSONException {
        JSONObject u = need(r), b = find(bookings, r.i("id"), "Booking");
        if (u.getInt("role_id") == 6 ? b.getInt("user_id") != u.getInt("id")
                : u.has("bus_id") && u.getInt("bus_id") != b.getInt("bus_id")) {
            throw new Fail(403, "This is not your booking");
        }
        return b;
    }

    // ---- buses and seats ----

    private JSONObject search(Req r, boolean operator) throws Exception {
        List<JSONObject> candidates = operator ? ownBuses(operator(r)) : buses;
        LocalDate date = date(r.s("Bus[date]"));
        JSONArray list = new JSONArray();
        for (JSONObject bus : candidates) {
            if (bus.getInt("from_city_id") == r.i("Bus[from_city_id]") && bus.getInt("to_city_id") == r.i("Bus[to_city_id]")) {
                list.put(operator ? busItem(bus, date) : busJson(bus, date));
            }
        }
        return nonEmpty(list, "No buses found on this route");
    }

    /** A bus row of the operator's bus lists. */
    private JSONObject busItem(JSONObject bus, LocalDate date) throws Exception {
        return o("bus_id", bus.getInt("id"), "bus_name", bus.getString("title"), "bus_type", bus.getInt("type_id"),
                "detail", busJson(bus, date));
    }

    private JSONObject busJson(JSONObject bus, LocalDate date) throws Exception {
        LocalDateTime start = date.atTime(LocalTime.parse(bus.getString("start"))), end = start.plusMinutes(bus.getInt("minutes"));
        JSONArray stops = new JSONArray();
        for (JSONObject s : list(bus.getJSONArray("stoppages"))) {
            stops.put(o("id", "" + s.getInt("id"), "location", s.getString("location"), "lat", s.getString("lat"),
                    "long", s.getString("long"), "stay_time", s.getString("stay_time"), "bus", bus.getString("title")));
        }
        int minutes = bus.getInt("minutes");
        return o("id", bus.getInt("id"), "title", bus.getString("title"), "from_city_id", bus.getInt("from_city_id"),
                "to_city_id", bus.getInt("to_city_id"), "from_city", find(cities, bus.getInt("from_city_id"), "City").getString("title"),
                "to_city", find(cities, bus.getInt("to_city_id"), "City").getString("title"), "fare", "" + bus.getInt("fare"),
                "bus_type", bus.getString("bus_type"), "type_id", bus.getInt("type_id"),
                "estimated_time", minutes / 60 + " h " + minutes % 60 + " min", "start_time", TIME.format(start),
                "end_time", TIME.format(end), "date", DAY.format(date),
                "seat_left", seatKinds(bus).size() - taken(bus.getInt("id"), date).size(),
                "isNearDepartureTime", start.isBefore(LocalDateTime.now().plusMinutes(30)) ? "1" : "0", "stoppage", stops);
    }

    private static int cols(JSONObject bus) {
        return bus.optString("layout").split("/")[0].length();
    }

    /** Seat number to kind: 'S' a seat sold online too, 'C' a seat sold at the counter only. */
    private static Map<Integer, Character> seatKinds(JSONObject bus) {
        Map<Integer, Character> kinds = new TreeMap<>();
        for (char c : bus.optString("layout").replace("/", "").toCharArray()) {
            if (c != '_') {
                kinds.put(kinds.size() + 1, c);
            }
        }
        return kinds;
    }

    /** Seat number to {booking, passenger} for the seats held on a bus's trip of a date. */
    private Map<Integer, JSONObject[]> taken(int busId, LocalDate date) throws JSONException {
        Map<Integer, JSONObject[]> held = new HashMap<>();
        for (JSONObject b : bookings) {
            if (b.getInt("bus_id") == busId && b.getString("date").equals(date.toString()) && !b.getString("state").equals("Cancelled")) {
                for (JSONObject p : list(b.getJSONArray("passengers"))) {
                    held.put(p.optInt("seat_no"), new JSONObject[]{b, p});
                }
            }
        }
        return held;
    }

    /** The layout grid, row by row: gaps have is_set 0; the operator's copy carries booking info. */
    private JSONArray seats(JSONObject bus, LocalDate date, boolean withInfo) throws Exception {
        Map<Integer, JSONObject[]> held = taken(bus.getInt("id"), date);
        JSONArray cells = new JSONArray();
        int seatNo = 0;
        for (char c : bus.getString("layout").replace("/", "").toCharArray()) {
            JSONObject cell = o("id", cells.length() + 1, "seat_no", c == '_' ? 0 : ++seatNo, "is_set", c == '_' ? 0 : 1);
            JSONObject[] bp = c == '_' ? null : held.get(seatNo);
            cell.put("is_available", c == '_' || bp != null ? 0 : 1).put("is_booked", bp == null ? "0" : "1")
                    .put("is_online", c == 'S' ? "1" : "0");
            if (bp != null && withInfo) {
                cell.put("info", new JSONArray().put(passengerJson(bp[0], bp[1]).put("booking_state", bp[0].getString("state"))
                        .put("booking_id", "" + bp[0].getInt("id"))));
            }
            cells.put(cell);
        }
        return cells;
    }

    private JSONObject passengerJson(JSONObject b, JSONObject p) throws JSONException {
        return o("id", p.getInt("id"), "name", p.optString("name"), "age", p.optString("age"), "date", b.getString("date"),
                "seat_no", "" + p.optInt("seat_no"), "contact_no", p.optString("contact_no"), "gender_id", "" + p.optInt("gender_id"),
                "gender", p.optInt("gender_id") == 1 ? "Male" : "Female", "bus_id", "" + b.getInt("bus_id"),
                "passport_no", p.optString("passport_no"), "identification_no", p.optString("identification_no"));
    }

    private JSONObject busReviews(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            JSONObject v = reviews.get(i);
            if (v.getInt("bus_id") == r.i("bus_id")) {
                JSONObject u = profile(find(users, v.getInt("user_id"), "User"));
                list.put(o("id", "" + v.getInt("id"), "rate", v.getString("rate"), "review", v.getString("review"),
                        "bus_id", "" + v.getInt("bus_id"), "create_time", v.getString("create_time"),
                        "create_user_name", u.getString("full_name"), "image_file", u.getString("image_file")));
            }
        }
        return nonEmpty(list, "No reviews yet");
    }

    private JSONObject rate(Req r) throws Exception {
        JSONObject b = ownBooking(r);
        double rate;
        try {
            rate = Double.parseDouble(r.s("Rating[rate]"));
        } catch (NumberFormatException e) {
            rate = -1;
        }
        if (!b.getString("state").equals("Confirmed")) {
            throw new Fail(400, "Only a confirmed booking can be rated");
        } else if (b.optString("reviewed").equals("1")) {
            throw new Fail(400, "You have already rated this trip");
        } else if (rate < 0 || rate > 5) {
            throw new Fail(400, "The rating must be between 0 and 5");
        }
        reviews.add(o("id", nextId++, "bus_id", b.getInt("bus_id"), "user_id", r.user.getInt("id"), "rate", "" + rate,
                "review", r.s("Rating[review]"), "create_time", now()));
        b.put("reviewed", "1");
        return o("message", "Thank you for your review");
    }

    private JSONObject location(Req r) throws Exception {
        JSONObject u = operator(r);
        String id = !r.s("bus_id").isEmpty() ? r.s("bus_id") : r.s("Bus[bus_id]");
        JSONObject bus = ownBus(u, id.isEmpty() ? u.optInt("bus_id") : parseInt(id));
        try {
            double lat = Double.parseDouble(r.s("Bus[lat]")), lng = Double.parseDouble(r.s("Bus[long]"));
            positions.put(bus.getInt("id"), o("lat", "" + lat, "long", "" + lng, "time", now()));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bus[lat] and Bus[long] must be numbers");
        }
        return o("message", "Location saved");
    }

    // ---- bookings ----

    private JSONObject book(Req r, String action) throws Exception {
        JSONObject u = need(r);
        boolean byOperator = action.equals("cash-booking") || action.equals("operator-booking");
        if (byOperator == (u.getInt("role_id") == 6)) {
            throw new Fail(403, byOperator ? "Only operators may do this" : "Operators book on the operator screens");
        }
        JSONObject bus = byOperator ? ownBus(u, r.i("Booking[bus_id]")) : find(buses, r.i("Booking[bus_id]"), "Bus");
        LocalDate date = date(r.s("Booking[date]"));
        if (date.isBefore(LocalDate.now()) || !byOperator && busJson(bus, date).getString("isNearDepartureTime").equals("1")) {
            throw new Fail(400, "Booking for this trip is closed");
        }
        JSONArray passengers;
        try {
            passengers = new JSONArray(r.s("Booking[coPassengers]"));
        } catch (JSONException e) {
            passengers = new JSONArray();
        }
        if (passengers.length() == 0 || !byOperator && passengers.length() > 6) {
            throw new Fail(400, "Book between 1 and 6 seats");
        }
        String stop = r.s("Booking[stoppage_id]");
        if (!stop.isEmpty() && stopTitle(bus, stop) == null) {
            throw new Fail(400, "This pick-up point is not on this bus's route");
        }
        Map<Integer, Character> kinds = seatKinds(bus);
        Map<Integer, JSONObject[]> held = taken(bus.getInt("id"), date);
        for (JSONObject p : list(passengers)) {
            int no = p.optInt("seat_no");
            if (!kinds.containsKey(no)) {
                throw new Fail(400, "This bus has no seat " + no);
            } else if (held.put(no, new JSONObject[0]) != null) {
                throw new Fail(400, "Seat " + no + " is already booked");
            } else if (!byOperator && kinds.get(no) != 'S') {
                throw new Fail(400, "Seat " + no + " is sold at the counter only");
            } else if (p.optString("name").trim().isEmpty()) {
                throw new Fail(400, "Please enter the name for seat " + no);
            }
            p.put("id", nextId++);
        }
        boolean cash = action.equals("cash-booking");
        String method = cash ? "Cash" : action.equals("pay-later") ? (r.s("Booking[payment_method]").isEmpty()
                ? "pay_later" : r.s("Booking[payment_method]")) : "Online";
        JSONObject b = o("id", nextId++, "user_id", u.getInt("id"), "bus_id", bus.getInt("id"), "date", date.toString(),
                "state", cash ? "Confirmed" : "Pending", "payment_method", method, "price", bus.getInt("fare") * passengers.length(),
                "stoppage_id", stop, "email", r.s("Booking[email]"), "emergency_no", r.s("Booking[emergency_no]"),
                "create_time", now(), "booking_type", byOperator ? "Operator" : "Customer", "passengers", passengers);
        bookings.add(b);
        lastBookingId = b.getInt("id");
        JSONObject reply = o("detail", bookingJson(b));
        if (cash) {
            return reply.put("message", "Booking confirmed, cash received");
        } else if (action.equals("pay-later")) {
            return reply.put("message", "Seats held, please pay before travel");
        }
        return reply.put("pay_url", baseUrl() + "pay/" + b.getInt("id"));
    }

    private String stopTitle(JSONObject bus, String stopId) throws JSONException {
        for (JSONObject s : list(bus.getJSONArray("stoppages"))) {
            if (("" + s.getInt("id")).equals(stopId)) {
                return s.getString("location");
            }
        }
        return null;
    }

    private String stopTitle(JSONObject b) throws JSONException {
        String title = stopTitle(find(buses, b.getInt("bus_id"), "Bus"), b.optString("stoppage_id"));
        return title == null ? "" : title;
    }

    private JSONObject bookingJson(JSONObject b) throws Exception {
        JSONObject j = busJson(find(buses, b.getInt("bus_id"), "Bus"), LocalDate.parse(b.getString("date")));
        JSONArray co = new JSONArray();
        for (JSONObject p : list(b.getJSONArray("passengers"))) {
            co.put(passengerJson(b, p));
        }
        int id = b.getInt("id");
        return j.put("id", "" + id).put("bus_id", "" + b.getInt("bus_id")).put("date", b.getString("date"))
                .put("price", "" + b.getInt("price")).put("total_seats_booked", "" + co.length())
                .put("create_user_name", find(users, b.getInt("user_id"), "User").optString("full_name"))
                .put("ticket", baseUrl() + "ticket/" + id).put("view-ticket", baseUrl() + "ticket/" + id)
                .put("state", b.getString("state")).put("isReview", b.optString("reviewed", "0"))
                .put("stoppage_id", b.optString("stoppage_id")).put("stoppage_title", stopTitle(b))
                .put("type", b.getString("payment_method")).put("payment_method", b.getString("payment_method"))
                .put("reason", b.optString("reason")).put("booking_type", b.optString("booking_type", "Customer"))
                .put("create_time", b.getString("create_time")).put("coPassengers", co);
    }

    private JSONObject ticket(JSONObject b) throws Exception {
        JSONObject j = bookingJson(b), bus = find(buses, b.getInt("bus_id"), "Bus");
        JSONArray passengers = new JSONArray();
        for (JSONObject p : list(j.getJSONArray("coPassengers"))) {
            passengers.put(p.put("bus_company", bus.getString("title")).put("payment_method", b.getString("payment_method")));
        }
        return o("date", b.getString("create_time"), "from_city", j.getString("from_city"), "to_city", j.getString("to_city"),
                "estimated_time", j.getString("estimated_time"), "date_travel", b.getString("date"),
                "departure_time", j.getString("start_time"), "ticket_number", String.format("TK%06d", b.getInt("id")),
                "bus", bus.getString("title"), "passengers", passengers);
    }

    private JSONObject passengers(Req r) throws Exception {
        JSONObject bus = ownBus(operator(r), r.i("id"));
        JSONArray list = new JSONArray();
        for (JSONObject b : bookings) {
            if (b.getInt("bus_id") == bus.getInt("id") && !b.getString("state").equals("Cancelled")
                    && !LocalDate.parse(b.getString("date")).isBefore(LocalDate.now())) {
                for (JSONObject p : list(b.getJSONArray("passengers"))) {
                    list.put(passengerJson(b, p).put("payment_method", b.getString("payment_method"))
                            .put("booking_state", b.getString("state")).put("stoppage", stopTitle(b))
                            .put("price", "" + bus.getInt("fare")).put("booking_id", "" + b.getInt("id")));
                }
            }
        }
        return nonEmpty(list, "No passengers booked yet");
    }

    // ---- fares and expenses ----

    private JSONObject fareHistory(Req r) throws Exception {
        JSONObject bus = ownBus(operator(r), r.i("bus_id"));
        LocalDate start = date(r.s("start_date")), end = r.s("end_date").isEmpty() ? start : date(r.s("end_date"));
        int booked = 0, pending = 0, online = 0, cash = 0, received = 0;
        for (JSONObject b : bookings) {
            LocalDate d = LocalDate.parse(b.getString("date"));
            if (b.getInt("bus_id") != bus.getInt("id") || d.isBefore(start) || d.isAfter(end) || b.getString("state").equals("Cancelled")) {
                continue;
            }
            int n = b.getJSONArray("passengers").length();
            booked += n;
            if (b.getString("state").equals("Pending")) {
                pending += n;
            } else {
                received += b.getInt("price");
                if (b.getString("payment_method").equals("Cash")) {
                    cash += n;
                } else {
                    online += n;
                }
            }
        }
        double spent = 0;
        for (JSONObject e : expenses) {
            LocalDate d = LocalDate.parse(e.getString("date"));
            if (e.getInt("bus_id") == bus.getInt("id") && !d.isBefore(start) && !d.isAfter(end)) {
                spent += e.getDouble("amount");
            }
        }
        long days = end.toEpochDay() - start.toEpochDay() + 1;
        return o("deatil", o("current_amt", num(received - spent), "amt_rcd", "" + received, "total_exp", num(spent),
                "seat_pending", "" + pending, "seat_booked", "" + booked, "total_seat", "" + seatKinds(bus).size() * Math.max(1, days),
                "seat_online", "" + online, "seat_cash", "" + cash));
    }

    private JSONObject weekly(Req r) throws Exception {
        JSONObject bus = ownBus(operator(r), r.i("bus_id"));
        LocalDate start = date(r.s("start_date")), end = r.s("end_date").isEmpty() ? start.plusDays(6) : date(r.s("end_date"));
        JSONArray days = new JSONArray();
        double total = 0;
        for (LocalDate d = start; !d.isAfter(end) && days.length() < 31; d = d.plusDays(1)) {
            double spent = 0;
            for (JSONObject e : expenses) {
                if (e.getInt("bus_id") == bus.getInt("id") && e.getString("date").equals(d.toString())) {
                    spent += e.getDouble("amount");
                }
            }
            total += spent;
            days.put(o("date", d.toString(), "day", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                    "expenses", (int) Math.round(spent), "amount", num(spent)));
        }
        return o("list", o("days", days, "total", num(total)));
    }

    private JSONObject expense(Req r, boolean add) throws Exception {
        JSONObject u = operator(r);
        JSONObject e = add ? o("id", nextId, "date", date(r.s("Expense[date]")).toString()) : find(expenses, r.i("id"), "Expense");
        int busId = add || !r.s("Expense[bus_id]").isEmpty() ? r.i("Expense[bus_id]") : e.getInt("bus_id");
        ownBus(u, busId);
        if (!add) {
            ownBus(u, e.getInt("bus_id"));
        }
        double amount;
        try {
            amount = Double.parseDouble(r.s("Expense[amount]"));
        } catch (NumberFormatException ex) {
            amount = -1;
        }
        if (amount <= 0) {
            throw new Fail(400, "Please enter a valid amount");
        } else if (r.s("Expense[description]").isEmpty()) {
            throw new Fail(400, "Please enter the expense");
        }
        e.put("bus_id", busId).put("amount", amount).put("description", r.s("Expense[description]"));
        if (add) {
            nextId++;
            expenses.add(e);
        }
        return o("message", add ? "Expense added" : "Expense updated", "detail", new JSONObject(e.toString()).put("amount", num(amount)));
    }

    // ---- helpers ----

    private JSONObject nonEmpty(JSONArray list, String error) throws JSONException {
        if (list.length() == 0) {
            throw new Fail(404, error);
        }
        return o("list", list);
    }

    private static LocalDate date(String text) {
        for (String format : DATE_FORMATS) {
            try {
                return LocalDate.parse(text, new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(format)
                        .parseDefaulting(ChronoField.YEAR_OF_ERA, LocalDate.now().getYear()).toFormatter(Locale.US));
            } catch (DateTimeParseException ignored) {
                // try the next format
            }
        }
        throw new Fail(400, "Invalid date: " + text);
    }

    private static String now() {
        return STAMP.format(LocalDateTime.now());
    }

    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject find(List<JSONObject> items, int id, String what) {
        for (JSONObject item : items) {
            if (item.optInt("id") == id) {
                return item;
            }
        }
        throw new Fail(404, what + " not found");
    }

    private static JSONObject o(Object... pairs) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            j.put((String) pairs[i], pairs[i + 1]);
        }
        return j;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
