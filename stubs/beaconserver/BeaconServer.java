package beaconserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

/**
 * Stand-in for the beacon content server (a server that can't be had here): a small working
 * replacement on 127.0.0.1 at a free port. It holds the beacons and push messages registered per
 * app key and answers the app's requests from them; it records every request it gets.
 */
public class BeaconServer {

    private final HttpServer server;
    private final Map<String, JsonArray> beacons = new HashMap<>();
    private final Map<String, Push_message> pushMessages = new HashMap<>();
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();

    public BeaconServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, for the service's server_ip or BeaconContent's host. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Lists a beacon for an app key; uuid is "major-minor". */
    public synchronized void addBeacon(String key, String beaconID, String uuid, String name,
                                       int major, int minor, String proximityUuid) {
        JsonObject beacon = new JsonObject();
        beacon.addProperty("beaconID", beaconID);
        beacon.addProperty("uuid", uuid);
        beacon.addProperty("name", name);
        beacon.addProperty("major", major);
        beacon.addProperty("minor", minor);
        beacon.addProperty("proximityUuid", proximityUuid);
        beacons.computeIfAbsent(key, k -> new JsonArray()).add(beacon);
    }

    /** Assigns a push message to a beacon id for an app key. */
    public synchronized void assignPushMessage(String key, String beaconID, Push_message message) {
        pushMessages.put(key + "/" + beaconID, message);
    }

    /** The requests received on a path: the request's args or query, each with its "path". */
    public List<JsonObject> requests(String path) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : requests) {
            if (request.get("path").getAsString().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject args = "POST".equals(exchange.getRequestMethod())
                ? readArgs(exchange.getRequestBody())
                : readQuery(exchange.getRequestURI().getRawQuery());
        args.addProperty("path", path);
        requests.add(args);

        String reply;
        int status = 200;
        synchronized (this) {
            switch (path) {
                case "/api/rest/beacons/get_beacons_withkey":
                    reply = beaconList(args);
                    break;
                case "/api/rest/beacons/beacon_detect_log":
                    reply = "1";
                    break;
                case "/wifi/beacon_update_power":
                    reply = "{\"result\":\"success\"}";
                    break;
                case "/api/rest/notifications/push_message_by_id":
                    reply = pushMessage(args);
                    break;
                default:
                    status = 404;
                    reply = "not found";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String beaconList(JsonObject args) {
        JsonObject reply = new JsonObject();
        JsonArray list = beacons.get(string(args, "key"));
        if (list == null) {
            reply.addProperty("result", "0");
            reply.addProperty("error_msg", "unknown app key");
            return reply.toString();
        }
        JsonObject content = new JsonObject();
        content.add("listBeacons", list.deepCopy());
        reply.addProperty("result", "1");
        reply.add("result_content", content);
        return reply.toString();
    }

    private String pushMessage(JsonObject args) {
        Push_message message = pushMessages.get(string(args, "key") + "/" + string(args, "beacon_id"));
        if (message == null) {
            return "{\"result\":\"1\",\"method\":\"push_message_by_id\"}";
        }
        JsonObject reply = new Gson().toJsonTree(message).getAsJsonObject();
        reply.addProperty("result", "1");
        return reply.toString();
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static JsonObject readArgs(InputStream body) {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8))
                .getAsJsonObject();
        return request.has("args") ? request.getAsJsonObject("args") : new JsonObject();
    }

    private static JsonObject readQuery(String query) {
        JsonObject args = new JsonObject();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                args.addProperty(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return args;
    }
}
