/*
 * Stand-in for the app's servers (see README): one HTTP server on 127.0.0.1 for the app API, the
 * beacon API and the images, working from stubs/data.
 */
package com.cyrara.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    public static final File DATA = new File("stubs/data");

    /** One request: its method, path, query and form fields, headers and raw body. */
    public static class Request {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;
        /** The file parts of a multipart body, by field name. */
        public final Map<String, byte[]> files = new HashMap<>();
        /** Headers to add to the answer, such as Set-Cookie. */
        public final Map<String, String> answerHeaders = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }
    }

    /** An answer with an HTTP status other than 200. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public interface Route {
        JsonElement answer(Request request) throws Exception;
    }

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Route> routes = new HashMap<>();
    /** The services and permissions, as stubs/data/catalogue.json gives them. */
    public final JsonObject catalogue;
    /** Devices by id, with the fields they registered. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Service ids each device is subscribed to. */
    public final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** Users by email: their fields as the API names them, and "password" and "token". */
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();

    public Backend(String apiKey) throws IOException {
        this.apiKey = apiKey;
        catalogue = read("catalogue.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        route("PUT /device", this::device);
        route("POST /login", this::login);
        route("POST /register", this::register);
        route("POST /edit", this::edit);
        route("POST /forgotten_password", this::forgottenPassword);
        route("GET /service", this::services);
        route("POST /scenario", this::scenario);
        route("POST /confirm", this::confirm);
        route("PUT /service/bubble/owner", this::bubbleOwner);
        route("POST /service/bubble_two/type", this::bubbleType);
        route("PUT /service/subscribe", r -> subscribe(r, true));
        route("DELETE /service/subscribe", r -> subscribe(r, false));
        route("GET /service/charge/info", this::chargeInfo);
        route("GET /service/charge/facebook", r -> near(r, "facebooks"));
        route("GET /service/charge/tripadvisor", r -> near(r, "tripadvisors"));
        route("POST /service/charge/create", this::chargeCreate);
        route("GET /service/charge", this::charge);
        route("GET /directions/json", this::directions);
        route("GET /service/psg/match", r -> read("psg.json"));
        chargeData = withBase(read("charge.json")).getAsJsonObject();
        shops.addAll(withBase(read("shops.json")).getAsJsonArray());
        server.start();
    }

    public void route(String methodAndPath, Route route) {
        routes.put(methodAndPath, route);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Data names "{base}" for this server's address. */
    private JsonElement withBase(JsonElement json) {
        return JsonParser.parseString(json.toString().replace("{base}/", url()));
    }

    public static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    public static JsonObject refused(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error_message", message);
        return answer;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            request.body = out.toByteArray();
        }
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(request.body, StandardCharsets.UTF_8), request.params);
        if (type.startsWith("multipart/form-data"))
            parts(request, type.substring(type.indexOf("boundary=") + 9));

        int code = 200;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        try {
            File file = new File(DATA, "www" + request.path);
            Route route = routes.get(request.method + " " + request.path);
            if (route == null && photos.containsKey(request.path)) {
                body = photos.get(request.path);
                contentType = "image/jpeg";
            } else if (route == null && request.method.equals("GET") && file.isFile() && file.getCanonicalPath().startsWith(new File(DATA, "www").getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
                contentType = file.getName().endsWith(".png") ? "image/png" : file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            } else if (route == null) {
                throw new Status(404, "No " + request.method + " " + request.path);
            } else {
                // The directions API has a key of its own, in the query.
                if (!apiKey.equals(request.headers.get("x-api-key")) && !request.path.equals("/directions/json"))
                    throw new Status(403, "Wrong API key");
                body = new Gson().toJson(route.answer(request)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            code = e.code;
            body = new Gson().toJson(refused(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = new Gson().toJson(refused(String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        request.answerHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new Status(400, "Bad encoding");
            }
        }
    }

    private JsonElement device(Request r) {
        String id = r.get("device[id]");
        if (id == null || !devices.containsKey(id))
            id = UUID.randomUUID().toString();
        Map<String, String> fields = new HashMap<>();
        r.params.forEach((k, v) -> {
            if (k.startsWith("device["))
                fields.put(k, v);
        });
        if (r.get("user_id") != null)
            fields.put("user_id", r.get("user_id"));
        if (!devices.containsKey(id)) {
            // A new device gets the services that the catalogue subscribes by default.
            Set<String> subscribed = subscriptions.computeIfAbsent(id, d -> new TreeSet<>());
            for (JsonElement s : catalogue.getAsJsonArray("service"))
                if (s.getAsJsonObject().has("subscribed_by_default"))
                    subscribed.add(s.getAsJsonObject().get("id").getAsString());
        }
        devices.put(id, fields);
        JsonObject answer = ok();
        answer.addProperty("id", id);
        return answer;
    }

    /** Signs in with the password, or with the token given at the last sign-in. */
    public JsonElement login(Request r) {
        JsonObject user = r.get("email") == null ? null : users.get(r.get("email").trim().toLowerCase());
        boolean passwordOk = user != null && r.get("password") != null && r.get("password").equals(user.get("password").getAsString());
        boolean tokenOk = user != null && r.get("token") != null && user.has("token") && r.get("token").equals(user.get("token").getAsString());
        if (!passwordOk && !tokenOk)
            return refused("E-mail ou mot de passe incorrect");
        return signIn(user, r);
    }

    /** A new token and session for the user, answered with the user's fields. */
    public JsonObject signIn(JsonObject user, Request r) {
        user.addProperty("token", UUID.randomUUID().toString());
        String session = UUID.randomUUID().toString();
        user.addProperty("session", session);
        r.answerHeaders.put("Set-Cookie", "session_id=" + session + "; Path=/; HttpOnly");
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.remove("session");
        answer.addProperty("success", true);
        return answer;
    }

    /** The profile fields of a form, under the names the API gives them. */
    private static void profile(JsonObject user, Request r) {
        for (String field : new String[]{"email", "first_name", "last_name", "gender", "phone", "zip_code", "language", "country"})
            if (r.get(field) != null)
                user.addProperty(field, r.get(field));
        if (r.get("optin") != null)
            user.addProperty("optin", Integer.parseInt(r.get("optin")));
        if (r.get("age_range[min]") != null || r.get("age_range[max]") != null) {
            JsonObject ages = new JsonObject();
            ages.addProperty("min", r.get("age_range[min]"));
            ages.addProperty("max", r.get("age_range[max]"));
            user.add("age_range", ages);
        }
    }

    /** A new user (Native: with a password; Facebook: with a Facebook id), signed in. */
    private JsonElement register(Request r) {
        String email = r.get("email") == null ? "" : r.get("email").trim().toLowerCase();
        boolean facebook = "Facebook".equals(r.get("type"));
        JsonObject user = users.get(email);
        if (facebook && r.get("facebook_id") == null || !facebook && (r.get("password") == null || r.get("password").isEmpty()) || email.isEmpty())
            return refused("Champs obligatoires manquants");
        if (user != null && !(facebook && user.has("facebook_id") && user.get("facebook_id").getAsString().equals(r.get("facebook_id"))))
            return refused("Un compte existe déjà avec cet e-mail");
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", UUID.randomUUID().toString());
            if (facebook)
                user.addProperty("facebook_id", r.get("facebook_id"));
            else
                user.addProperty("password", r.get("password"));
            profile(user, r);
            user.addProperty("email", email);
            users.put(email, user);
        }
        return signIn(user, r);
    }

    /** The user whose session cookie the request sends; 401 without one. */
    private JsonObject sessionUser(Request r) {
        String cookie = r.headers.getOrDefault("cookie", "");
        for (JsonObject u : users.values())
            if (u.has("session") && cookie.contains("session_id=" + u.get("session").getAsString()))
                return u;
        throw new Status(401, "Session expirée");
    }

    /** The signed-in user's changes. */
    private JsonElement edit(Request r) {
        JsonObject user = sessionUser(r);
        String email = r.get("email") == null ? user.get("email").getAsString() : r.get("email").trim().toLowerCase();
        if (!email.equals(user.get("email").getAsString()) && users.containsKey(email))
            return refused("Un compte existe déjà avec cet e-mail");
        users.remove(user.get("email").getAsString());
        profile(user, r);
        user.addProperty("email", email);
        if (r.get("password") != null && !r.get("password").isEmpty())
            user.addProperty("password", r.get("password"));
        users.put(email, user);
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.remove("session");
        answer.remove("token");
        answer.addProperty("success", true);
        return answer;
    }

    private JsonElement forgottenPassword(Request r) {
        if (r.get("email") == null || !users.containsKey(r.get("email").trim().toLowerCase()))
            return refused("Aucun compte avec cet e-mail");
        JsonObject answer = ok();
        answer.addProperty("success_message", "Un e-mail vous a été envoyé");
        answer.addProperty("error_message", "Un e-mail vous a été envoyé");
        return answer;
    }

    /** Each /scenario call, with the fields sent; the scenario history ids that were confirmed. */
    public final java.util.List<Map<String, String>> scenarioCalls = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    /** The scenario of stubs/data for the beacon (uuid, major, minor) and its event. */
    private JsonElement scenario(Request r) throws IOException {
        scenarioCalls.add(new HashMap<>(r.params));
        JsonArray scenarios = withBase(read("scenarios.json")).getAsJsonArray();
        for (int i = 0; i < scenarios.size(); i++) {
            JsonObject s = scenarios.get(i).getAsJsonObject();
            if ("F3077ABE93AC465AACF167F080CB7AEF".equalsIgnoreCase(r.get("uuid")) && s.get("major").getAsString().equalsIgnoreCase(r.get("major"))
                    && s.get("minor").getAsString().equalsIgnoreCase(r.get("minor")) && s.get("event").getAsString().equals(r.get("event"))) {
                JsonObject answer = s.deepCopy();
                answer.addProperty("success", true);
                answer.addProperty("scenario_id", "SCIBC" + s.get("major").getAsString() + "ISC" + (i + 1));
                answer.addProperty("scenario_history_id", UUID.randomUUID().toString());
                return answer;
            }
        }
        return refused("Aucun scénario pour ce beacon");
    }

    /** Each bubble's owners (device id by slot), and its usage, by address ("aabbccddeeff"). */
    public final Map<String, Map<String, String>> bubbleOwners = new ConcurrentHashMap<>();
    public final Map<String, String> bubbleUsages = new ConcurrentHashMap<>();

    private JsonElement bubbleOwner(Request r) {
        if (r.get("device_id") == null || !devices.containsKey(r.get("device_id")) || r.get("mac_address") == null)
            return refused("Appareil inconnu");
        String address = r.get("mac_address").replace(":", "").toLowerCase();
        bubbleOwners.computeIfAbsent(address, a -> new ConcurrentHashMap<>()).put(String.valueOf(r.get("slot")), r.get("device_id"));
        return ok();
    }

    /** The configuration of stubs/data for the usage picked: periods, schedule, notifications. */
    private JsonElement bubbleType(Request r) throws IOException {
        String usage = r.get("usage_type") + "/" + r.get("usage_service");
        JsonObject types = read("bubble_types.json").getAsJsonObject();
        if (!types.has(usage) || r.get("mac_address") == null)
            return refused("Usage inconnu");
        bubbleUsages.put(r.get("mac_address").replace(":", "").toLowerCase(), usage);
        JsonObject answer = types.getAsJsonObject(usage);
        answer.addProperty("success", true);
        return answer;
    }

    private JsonElement confirm(Request r) {
        if (r.get("scenario_history_id") == null)
            return refused("Scénario inconnu");
        confirmed.add(r.get("scenario_history_id"));
        return ok();
    }

    private JsonElement services(Request r) {
        Set<String> subscribed = subscriptions.getOrDefault(r.get("device_id") == null ? "" : r.get("device_id"), new TreeSet<>());
        JsonObject answer = withBase(catalogue).getAsJsonObject();
        for (JsonElement service : answer.getAsJsonArray("service")) {
            JsonObject s = service.getAsJsonObject();
            s.addProperty("activated", subscribed.contains(s.get("id").getAsString()) ? "true" : "false");
        }
        answer.addProperty("success", true);
        return answer;
    }

    private JsonElement subscribe(Request r, boolean on) {
        String device = r.get("device_id"), service = r.get("service_id");
        if (device == null || !devices.containsKey(device))
            return refused("Appareil inconnu");
        boolean known = false;
        for (JsonElement s : (JsonArray) catalogue.get("service"))
            known |= s.getAsJsonObject().get("id").getAsString().equals(service);
        if (!known)
            return refused("Service inconnu");
        Set<String> subscribed = subscriptions.computeIfAbsent(device, d -> new TreeSet<>());
        if (on)
            subscribed.add(service);
        else
            subscribed.remove(service);
        return ok();
    }

    /** The text parts of a multipart body as fields, and its file parts' bytes by field name. */
    private static void parts(Request r, String boundary) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end)
                continue;
            String value = part.substring(end + 4, part.length() - 2);
            if (part.substring(0, end).contains("filename="))
                r.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            else
                r.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** The shop registration's data and the pages to search, as stubs/data/charge.json gives them. */
    private final JsonObject chargeData;
    /** The shops of stubs/data and those created, as the recharge service lists them; the photos sent with them, by path. */
    public final JsonArray shops = new JsonArray();
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    /** Shop types, countries with their regions, time zones and languages, for a signed-in user. */
    private JsonElement chargeInfo(Request r) {
        sessionUser(r);
        JsonObject info = chargeData.deepCopy();
        info.remove("facebooks");
        info.remove("tripadvisors");
        return info;
    }

    /** Distance in metres between two points. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The Facebook or Tripadvisor pages of stubs/data within 1 km of lat/lng whose name holds the name asked. */
    private JsonElement near(Request r, String kind) {
        double lat, lng;
        try {
            lat = Double.parseDouble(r.get("lat"));
            lng = Double.parseDouble(r.get("lng"));
        } catch (RuntimeException e) {
            return refused("Position inconnue");
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : chargeData.getAsJsonArray(kind)) {
            JsonObject page = e.getAsJsonObject();
            if (metres(lat, lng, page.get("lat").getAsDouble(), page.get("lng").getAsDouble()) <= 1000
                    && (r.get("name") == null || page.get("name").getAsString().toLowerCase().contains(r.get("name").trim().toLowerCase())))
                found.add(page);
        }
        JsonObject answer = ok();
        answer.add(kind, found);
        return answer;
    }

    /** A new shop from the registration's fields and photo, listed with the other shops. */
    private JsonElement chargeCreate(Request r) {
        sessionUser(r);
        for (String field : new String[]{"device_id", "mac_address", "name", "address_1", "zip_code", "city", "country", "shop_type", "latitude", "longitude", "description", "opening_hours"})
            if (r.get(field) == null || r.get(field).trim().isEmpty())
                return refused("Champ obligatoire manquant : " + field);
        JsonObject shop = new JsonObject();
        shop.addProperty("name", r.get("name"));
        shop.addProperty("type", r.get("shop_type"));
        shop.addProperty("address", r.get("address_1") + ", " + r.get("zip_code") + " " + r.get("city"));
        shop.addProperty("description", r.get("description"));
        JsonObject coordinates = new JsonObject();
        coordinates.addProperty("lat", r.get("latitude"));
        coordinates.addProperty("lng", r.get("longitude"));
        shop.add("coordinates", coordinates);
        shop.add("hours", JsonParser.parseString(r.get("opening_hours")));
        shop.addProperty("version", "1");
        if (r.files.containsKey("avatar")) {
            String path = "/images/shops/" + (shops.size() + 1) + ".jpg";
            photos.put(path, r.files.get("avatar"));
            shop.addProperty("photo", url() + path.substring(1));
        }
        for (JsonElement e : chargeData.getAsJsonArray("facebooks"))
            if (e.getAsJsonObject().get("id").getAsString().equals(r.get("facebook_id"))) {
                JsonObject facebook = new JsonObject();
                facebook.add("id", e.getAsJsonObject().get("id"));
                facebook.add("likes", e.getAsJsonObject().get("likes"));
                shop.add("facebook", facebook);
            }
        for (JsonElement e : chargeData.getAsJsonArray("tripadvisors"))
            if (e.getAsJsonObject().get("url").getAsString().equals(r.get("tripadvisor_url")))
                shop.add("tripadvisor", e);
        shops.add(shop);
        return ok();
    }

    /** The shop types and the shops. */
    private JsonElement charge(Request r) {
        JsonObject answer = new JsonObject();
        answer.add("type", chargeData.get("shop_type"));
        answer.add("data", shops);
        return answer;
    }

    /**
     * A walking route from origin to destination ("lat,lng" each): along the meridian, then along
     * the parallel, as an encoded polyline, with its duration at 5 km/h.
     */
    private JsonElement directions(Request r) {
        double[] from, to;
        try {
            // Only "lat,lng" is taken here, and anything else gives INVALID_REQUEST, whereas the
            // Directions API also takes addresses and place names.
            String[] o = r.get("origin").split(","), d = r.get("destination").split(",");
            from = new double[]{Double.parseDouble(o[0]), Double.parseDouble(o[1])};
            to = new double[]{Double.parseDouble(d[0]), Double.parseDouble(d[1])};
        } catch (RuntimeException e) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        // The route is always three points with a corner at the destination's latitude and the
        // origin's longitude, not a path along streets as the Directions API gives.
        double[][] points = {from, {to[0], from[1]}, to};
        double metres = metres(from[0], from[1], to[0], from[1]) + metres(to[0], from[1], to[0], to[1]);
        long seconds = Math.round(metres / (5000.0 / 3600));
        StringBuilder line = new StringBuilder();
        long[] previous = {0, 0};
        for (double[] point : points)
            for (int i = 0; i < 2; i++) {
                long e5 = Math.round(point[i] * 1e5), delta = e5 - previous[i];
                previous[i] = e5;
                // Each delta: shifted left, inverted when negative, in 5-bit groups from the lowest, plus 63.
                for (long v = delta < 0 ? ~(delta << 1) : delta << 1; ; v >>= 5) {
                    line.append((char) ((v >= 0x20 ? (0x20 | (v & 0x1f)) : v) + 63));
                    if (v < 0x20)
                        break;
                }
            }
        // The answer holds only one leg's duration and the overview polyline, with no distance,
        // steps, bounds or addresses as the Directions API has.
        JsonObject duration = new JsonObject(), leg = new JsonObject(), route = new JsonObject(), polyline = new JsonObject(), answer = new JsonObject();
        // The duration value is a string here, where the Directions API gives a number of seconds.
        duration.addProperty("value", String.valueOf(seconds));
        duration.addProperty("text", Math.max(1, (seconds + 30) / 60) + " min");
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        polyline.addProperty("points", line.toString());
        route.add("overview_polyline", polyline);
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.add("routes", routes);
        answer.addProperty("status", "OK");
        return answer;
    }
}
