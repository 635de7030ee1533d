/*
 * Each request goes through handle, which reads the whole body, tries its Signature against every
 * secret issued so far and then dispatches on the path, turning any Exception into a 400 whose
 * status is the exception text. A client must call register first, since only the secret it
 * returns can sign later calls. silo uses that secret both as the AES key and as the IV. The
 * events it stores are what get_segments and user_groups match against the rules, so a segment
 * shows up only after its event key has been accepted. The public lists and refuseSilo let a test
 * in the same JVM inspect and steer what arrives.
 */
package io.teldano.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's backend, which can't be had here. It listens on loopback:
 * <pre>BackendStub PORT APIKEY[,APIKEY...] [EVENTKEY=SEGMENTID:SEGMENTCODE:SEGMENTNAME,...]</pre>
 * register checks the API key (unknown: 403) and the HMAC-SHA1 Signature keyed by it, and answers
 * a fresh secret; every other call must be signed with an issued secret. silo decrypts the events
 * with that secret and keeps them by UUID. A UUID's segments and user groups are the rules whose
 * event key it has sent. All it receives is printed.
 */
public class BackendStub {
    public static final class Event {
        public final String uuid;
        public final String key;
        public final JsonElement data;

        Event(String uuid, String key, JsonElement data) {
            this.uuid = uuid;
            this.key = key;
            this.data = data;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<JsonObject> segmentsSaved = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** While set, silo answers 503 and keeps nothing. */
    public volatile boolean refuseSilo;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Set<String> apiKeys;
    private final Map<String, String[]> rules = new LinkedHashMap<>();
    private final Set<String> secrets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public BackendStub(int port, Collection<String> apiKeys, String rules) throws IOException {
        this.apiKeys = new HashSet<>(apiKeys);
        for (String rule : rules.split(",")) {
            String[] keyAndSegment = rule.split("=", 2);
            if (keyAndSegment.length == 2) {
                this.rules.put(keyAndSegment[0], keyAndSegment[1].split(":", 3));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")), args.length > 2 ? args[2] : "");
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + stub.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath().substring(1);
            String signature = exchange.getRequestHeaders().getFirst("Signature");
            JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String secret = null;
            for (String issued : secrets) {
                if (sign(body, issued).equals(signature)) {
                    secret = issued;
                }
            }
            System.out.println("[backend] " + path + " " + request);
            if ("register".equals(path)) {
                String apiKey = request.get("api_key").getAsString();
                if (!apiKeys.contains(apiKey)) {
                    code = 403;
                    answer = status("unknown api key");
                } else if (!sign(body, apiKey).equals(signature)) {
                    code = 401;
                    answer = status("bad signature");
                } else {
                    byte[] bytes = new byte[16];
                    random.nextBytes(bytes);
                    secret = HexFormat.of().formatHex(bytes);
                    secrets.add(secret);
                    JsonObject registered = status("ok");
                    registered.addProperty("secret", secret);
                    answer = registered;
                }
            } else if (secret == null) {
                code = 401;
                answer = status("bad signature");
            } else if ("silo".equals(path) && refuseSilo) {
                code = 503;
                answer = status("unavailable");
            } else if ("silo".equals(path)) {
                answer = silo(request, secret);
            } else if ("get_segments".equals(path)) {
                JsonObject segments = status("ok");
                segments.add("segments", segments(request.get("uuid").getAsString(), "segment_code", 1));
                answer = segments;
            } else if ("user_groups".equals(path)) {
                answer = segments(request.get("uuid").getAsString(), "segment_name", 2);
            } else if ("segment_saved".equals(path)) {
                segmentsSaved.add(request);
                answer = status("ok");
            } else if ("report".equals(path)) {
                reports.add(request);
                answer = status("ok");
            } else {
                code = 404;
                answer = status("no such call");
            }
        } catch (Exception e) {
            code = 400;
            answer = status(e.toString());
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonObject silo(JsonObject request, String secret) throws Exception {
        byte[] key = HexFormat.of().parseHex(secret);
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(request.get("data").getAsString()));
        JsonObject message = gson.fromJson(new String(plain, StandardCharsets.UTF_8), JsonObject.class);
        String uuid = message.get("uuid").getAsString();
        for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject("data").entrySet()) {
            for (JsonElement data : entry.getValue().getAsJsonArray()) {
                events.add(new Event(uuid, entry.getKey(), data));
                System.out.println("[backend] event from " + uuid + ": " + entry.getKey() + " " + data);
            }
        }
        return status("ok");
    }

    /** The segments whose event key this UUID has sent, with the rule's field at index as name. */
    private JsonArray segments(String uuid, String name, int index) {
        Set<String> sentKeys = new HashSet<>();
        for (Event event : events) {
            if (event.uuid.equals(uuid)) {
                sentKeys.add(event.key);
            }
        }
        JsonArray segments = new JsonArray();
        for (Map.Entry<String, String[]> rule : rules.entrySet()) {
            if (sentKeys.contains(rule.getKey())) {
                JsonObject segment = new JsonObject();
                segment.addProperty("segment_id", rule.getValue()[0]);
                segment.addProperty(name, rule.getValue()[index]);
                segments.add(segment);
            }
        }
        System.out.println("[backend] segments of " + uuid + ": " + segments);
        return segments;
    }

    private static String sign(byte[] body, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(body));
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }
}
