// Stand-in for the panel API the app talks to: answers form POSTs by their "action" field from
// a JSON data file (read fresh on each request), records events/connections/contact posts as
// JSON lines, and serves files from the data file's folder at GET /files/<name>.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;

public class PanelServer {

    private final HttpServer server;
    private final Path dataFile;
    private final Path recordFile;

    public PanelServer(int port, Path dataFile, Path recordFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath();
        this.recordFile = recordFile.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (method.equals("GET")) {
                serveFile(exchange);
            } else if (method.equals("POST")) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                sendJson(exchange, 200, answer(parseForm(body)));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("message", String.valueOf(e.getMessage()));
            sendJson(exchange, 500, error);
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(Map<String, String> form) throws IOException {
        String action = form.getOrDefault("action", "");
        JsonObject reply = new JsonObject();
        switch (action) {
            case "app_data": {
                JsonObject data = readData();
                JsonArray blocked = data.has("blocked_devices") ? data.getAsJsonArray("blocked_devices") : new JsonArray();
                String device = form.get("device_id");
                for (JsonElement e : blocked) {
                    if (device != null && device.equals(e.getAsString())) {
                        reply.addProperty("status", "device_blocked");
                        reply.add("message", data.get("blocked_message"));
                        return reply;
                    }
                }
                reply.addProperty("status", "success");
                reply.add("result", data.get("result"));
                return reply;
            }
            case "free_servers":
            case "special_servers": {
                JsonObject data = readData();
                JsonElement result = data.get("result");
                JsonElement servers = null;
                if (result != null && result.isJsonObject()) {
                    servers = result.getAsJsonObject().get(action);
                }
                if (servers == null) {
                    servers = action.equals("special_servers") ? new JsonArray() : null;
                }
                reply.addProperty("status", "success");
                reply.add("result", servers);
                return reply;
            }
            case "events":
            case "connections":
            case "contact": {
                JsonObject line = new JsonObject();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    line.addProperty(e.getKey(), e.getValue());
                }
                record(line.toString());
                reply.addProperty("status", "success");
                reply.addProperty("message", "recorded");
                return reply;
            }
            default:
                reply.addProperty("status", "error");
                reply.addProperty("message", "unknown action");
                return reply;
        }
    }

    private JsonObject readData() throws IOException {
        return JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private synchronized void record(String line) throws IOException {
        Path parent = recordFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(recordFile, (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        try {
            Files.setPosixFilePermissions(recordFile, PosixFilePermissions.fromString("rw-r--r--"));
        } catch (UnsupportedOperationException ignored) {
            // not a POSIX file system
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path folder = dataFile.getParent();
        if (path.startsWith("/files/") && folder != null) {
            String name = path.substring("/files/".length());
            Path file = folder.resolve(name).normalize();
            if (!name.isEmpty() && file.startsWith(folder) && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
                return;
            }
        }
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
