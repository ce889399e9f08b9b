// Stand-in for the Google Drive v3 server: the part the real Drive client sends for the app folder,
// served over HTTP on 127.0.0.1 (an ephemeral port). It keeps the files it is sent in memory and
// answers list (in pages, with nextPageToken), create, update with media (the client's resumable
// upload) and alt=media download. Like Drive, a list returns only kind, id, name and mimeType of
// each file, trashed files included. Only requests with a bearer token it was told to accept pass.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements AutoCloseable {
    private static final int DEFAULT_PAGE_SIZE = 100;

    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private int nextId = 1;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL the Drive client is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Accepts requests carrying this bearer token from now on. */
    public synchronized void authorize(String token) {
        tokens.add(token);
    }

    /** The contents of each file with this name, oldest first. */
    public synchronized List<String> contents(String name) {
        List<String> found = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (file.get("name").getAsString().equals(name)) {
                byte[] data = contents.get(file.get("id").getAsString());
                found.add(data == null ? null : new String(data, StandardCharsets.UTF_8));
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject listed(JsonObject file) {
        JsonObject fields = new JsonObject();
        for (String name : new String[] {"kind", "id", "name", "mimeType"}) fields.add(name, file.get(name));
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        reply(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, error(401, "Invalid Credentials"));
            return;
        }
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
        JsonObject file = files.get(id);

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            List<JsonObject> inSpace = new ArrayList<>();
            for (JsonObject each : files.values()) {
                if (each.getAsJsonArray("parents").toString().contains("\"" + query.get("spaces") + "\"")) inSpace.add(each);
            }
            // The q search parameter is never read here, so a list returns every file whose
            // parents contain the spaces value whatever query the client sends, while Drive
            // applies q.
            int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
            int to = Math.min(inSpace.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "" + DEFAULT_PAGE_SIZE)));
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            if (to < inSpace.size()) list.addProperty("nextPageToken", String.valueOf(to));
            JsonArray page = new JsonArray();
            for (JsonObject each : inSpace.subList(from, to)) page.add(listed(each));
            list.add("files", page);
            reply(exchange, 200, list);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject created = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            created.addProperty("kind", "drive#file");
            created.addProperty("id", "file" + nextId++);
            if (!created.has("mimeType")) created.addProperty("mimeType", "application/octet-stream");
            if (!created.has("parents")) created.add("parents", new JsonArray());
            files.put(created.get("id").getAsString(), created);
            reply(exchange, 200, listed(created));
        } else if (file == null) {
            reply(exchange, 404, error(404, "File not found: " + id));
        } else if (path.startsWith("/upload/") && method.equals("PATCH")) {
            // the resumable upload starts with the metadata; the media follows at the returned location
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String name : metadata.keySet()) file.add(name, metadata.get(name));
            exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + id);
            reply(exchange, 200, new byte[0], "text/plain");
        } else if (path.startsWith("/upload/") && method.equals("PUT")) {
            // Each PUT replaces the whole content with its body and Content-Range is not read, so
            // a chunked resumable upload keeps only its last chunk here, whereas Drive joins the
            // chunks.
            contents.put(id, body);
            reply(exchange, 200, listed(file));
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            reply(exchange, 200, contents.getOrDefault(id, new byte[0]), file.get("mimeType").getAsString());
        } else {
            // A PATCH or DELETE outside /upload/ and a GET without alt=media all get 400 in this
            // stub, while Drive updates metadata, deletes files and returns a file's metadata.
            reply(exchange, 400, error(400, method + " " + path + " is not served here"));
        }
    }
}
