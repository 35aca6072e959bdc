// Stand-in for the app's backend web service (the PHP actions under UserService.URL), which can't be
// had here: a small HTTP server on the JDK's own, in memory and starting empty, answering only from
// what earlier calls stored. The real service pushes messages to phones through Google's push
// service; this one prints a line for each message it would push, naming its recipient.
// Run alone (prints its port):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=webservice.BackendServer -Dexec.args=8080
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    static class User {
        String id;
        String facebookId;
        String firstName = "";
        String lastName = "";
        JSONArray likes = new JSONArray();
        String place = ""; // SSID*BSSID of the last place seen
        Double latitude;
        Double longitude;
        long lastVisitDate;
        boolean notificationsEnabled = true;
        boolean locationEnabled = true;
    }

    static class Place {
        String ownerId;
        int type;
        String welcomeMessage;
    }

    private final Map<String, User> users = new LinkedHashMap<>(); // by id
    private final Map<String, Place> places = new HashMap<>(); // owned places by SSID*BSSID
    private final Set<String> likes = new HashSet<>(); // "source>target"
    private HttpServer server;

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        // one dispatcher thread: requests are handled one at a time
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/webservice/", backend::handle);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on port " + backend.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        try {
            answer = answer(action, readForm(exchange.getRequestBody()));
        } catch (Exception e) {
            answer = failure(e.toString());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private String answer(String action, Map<String, String> p) throws JSONException {
        User caller = users.get(p.get("userId"));
        switch (action) {
            case "updateUserProfile.php":
                return updateUserProfile(p);
            case "updateUserLikes.php":
                JSONArray sent;
                try {
                    sent = new JSONArray(p.get("likes"));
                } catch (JSONException | NullPointerException e) {
                    sent = new JSONArray(); // no likes sent
                }
                caller.likes = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject like = sent.getJSONObject(i);
                    caller.likes.put(new JSONObject().put("fbid", like.opt("id"))
                        .put("category", like.opt("category")).put("name", like.opt("name")));
                }
                return success();
            case "getLocalUsers.php":
                return getLocalUsers(p);
            case "getUserRelations.php":
                JSONArray liked = new JSONArray();
                for (String target : likedBy(p.get("source"))) {
                    liked.put(new JSONObject().put("target", target));
                }
                return new JSONObject().put("likes", liked).put("match", matches(p.get("source"))).toString();
            case "likeUser.php":
                likes.add(p.get("source") + ">" + p.get("target"));
                return matches(p.get("source")).toString();
            case "getUsersLocation.php":
                JSONArray friends = new JSONArray(p.get("users"));
                JSONArray found = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    User friend = byFacebookId(friends.getJSONObject(i).optString("facebookId"));
                    if (friend != null) {
                        found.put(toJSON(friend, caller));
                    }
                }
                return found.toString();
            case "getUserProfile.php":
                return caller == null ? "[]" : caller.likes.toString();
            case "requestOwnership.php":
                String place = placeOf(p.get("wifi"));
                if (places.containsKey(place)) {
                    return failure("the place has an owner");
                }
                Place owned = new Place();
                owned.ownerId = caller.id;
                owned.type = Integer.parseInt(p.get("placeType"));
                places.put(place, owned);
                return success();
            case "setUserSettings.php":
                caller.notificationsEnabled = Boolean.parseBoolean(p.get("notificationsEnabled"));
                caller.locationEnabled = Boolean.parseBoolean(p.get("locationEnabled"));
                return success();
            case "sendMessage.php":
                String ownersPlace = ownedPlace(caller);
                for (User user : users.values()) {
                    if (user != caller && user.place.equals(ownersPlace)) {
                        push(user, p.get("message"));
                    }
                }
                return success();
            case "setWelcomeMessage.php":
                places.get(ownedPlace(caller)).welcomeMessage = p.get("message");
                return success();
            case "sendMessageToOwner.php":
                push(users.get(p.get("ownerId")), p.get("messageType") + " from " + name(caller)
                    + ", table " + p.get("tableInfo") + ": " + p.get("orderNotes"));
                return success();
            case "sendFeedback.php":
                System.out.println("Feedback from " + name(caller) + ", impression " + p.get("impression") + ": " + p.get("comments"));
                return success();
            default:
                return failure("unknown action " + action);
        }
    }

    private String updateUserProfile(Map<String, String> p) throws JSONException {
        String facebookId = p.get("facebookId");
        if (facebookId == null || facebookId.isEmpty()) {
            return failure("no facebookId");
        }
        User user = byFacebookId(facebookId);
        if (user == null) {
            user = new User();
            user.id = Integer.toString(users.size() + 1);
            user.facebookId = facebookId;
            users.put(user.id, user);
        }
        user.firstName = p.getOrDefault("firstName", "");
        user.lastName = p.getOrDefault("lastName", "");
        return new JSONObject().put("success", 1).put("id", user.id).toString();
    }

    private String getLocalUsers(Map<String, String> p) throws JSONException {
        User caller = byFacebookId(p.get("facebookId"));
        if (caller == null) {
            return "[]";
        }
        String wifi = p.get("wifi");
        if (!"nearby".equals(wifi)) {
            String place = placeOf(wifi);
            Place arrivedAt = places.get(place);
            if (!place.equals(caller.place) && arrivedAt != null && arrivedAt.welcomeMessage != null
                    && !arrivedAt.ownerId.equals(caller.id)) {
                push(caller, arrivedAt.welcomeMessage);
            }
            caller.place = place;
        }
        String[] coordinates = p.getOrDefault("gpsCoordinates", "").split("\\*");
        if (coordinates.length == 2) {
            caller.latitude = Double.parseDouble(coordinates[0]);
            caller.longitude = Double.parseDouble(coordinates[1]);
        }
        caller.lastVisitDate = System.currentTimeMillis();

        boolean nearby = "1".equals(p.get("nearby"));
        int range = nearby ? Integer.parseInt(p.get("range")) : 0;
        JSONArray answer = new JSONArray();
        for (User user : users.values()) {
            Double distance = distance(caller, user);
            if (nearby ? distance != null && distance <= range : user.place.equals(caller.place)) {
                answer.put(toJSON(user, caller));
            }
        }
        return answer.toString();
    }

    /** The user as the app's User(JSONObject) reads it, seen by the caller at the caller's place. */
    private JSONObject toJSON(User user, User caller) throws JSONException {
        String owned = ownedPlace(user);
        Double distance = distance(caller, user);
        return new JSONObject()
            .put("id", user.id)
            .put("facebookId", user.facebookId)
            .put("firstName", user.firstName)
            .put("lastName", user.lastName)
            .put("likes", user.likes)
            .put("owner", owned == null ? "" : owned)
            .put("isOwner", owned != null && owned.equals(caller.place))
            .put("placeType", owned == null ? 0 : places.get(owned).type)
            .put("notificationsEnabled", user.notificationsEnabled)
            .put("locationEnabled", user.locationEnabled)
            .put("locationName", user.place.split("\\*")[0].replace("\"", ""))
            .put("distance", distance == null ? 0 : Math.round(distance))
            .put("lastVisitDate", user.lastVisitDate);
    }

    /** The place of a wifi value "SSID*BSSID*MAC": the MAC is the phone's own. */
    private static String placeOf(String wifi) {
        String[] parts = wifi.split("\\*");
        return parts.length < 2 ? wifi : parts[0] + "*" + parts[1];
    }

    private String ownedPlace(User user) {
        for (Map.Entry<String, Place> place : places.entrySet()) {
            if (place.getValue().ownerId.equals(user.id)) {
                return place.getKey();
            }
        }
        return null;
    }

    private Set<String> likedBy(String source) {
        Set<String> targets = new HashSet<>();
        for (String like : likes) {
            if (like.startsWith(source + ">")) {
                targets.add(like.substring(source.length() + 1));
            }
        }
        return targets;
    }

    private JSONArray matches(String source) throws JSONException {
        JSONArray match = new JSONArray();
        for (String target : likedBy(source)) {
            if (likes.contains(target + ">" + source)) {
                match.put(new JSONObject().put("target", target));
            }
        }
        return match;
    }

    private User byFacebookId(String facebookId) {
        for (User user : users.values()) {
            if (user.facebookId.equals(facebookId)) {
                return user;
            }
        }
        return null;
    }

    /** Metres between the two users' last coordinates, or null when either has none. */
    private static Double distance(User a, User b) {
        if (a.latitude == null || b.latitude == null) {
            return null;
        }
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String name(User user) {
        return user.firstName + " " + user.lastName + " (" + user.id + ")";
    }

    private static void push(User user, String message) {
        if (user.notificationsEnabled) {
            System.out.println("Push to " + name(user) + ": " + message);
        }
    }

    private static String success() {
        return "{\"success\":1}";
    }

    private static String failure(String message) {
        return "{\"success\":0,\"error_message\":" + JSONObject.quote(message) + "}";
    }
}
