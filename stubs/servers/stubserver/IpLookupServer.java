// Stand-in for an IP lookup service (ip-api.com JSON style): answers any GET with the caller's
// address and the country the table file gives for it (read fresh on each request).
// Table lines: "ADDRESS CODE Country Name"; lines starting with # are comments.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class IpLookupServer {

    private final HttpServer server;
    private final Path countryTable;

    public IpLookupServer(int port, Path countryTable) throws IOException {
        this.countryTable = countryTable.toAbsolutePath();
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
            if (!exchange.getRequestMethod().equals("GET")) {
                PanelServer.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Every path is answered for the caller's own address. ip-api.com instead looks up an
            // address given in the path, as in /json/8.8.8.8.
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            JsonObject reply = new JsonObject();
            String[] entry = lookup(address);
            if (entry != null) {
                // Only the query and country fields are given. ip-api.com also returns fields such
                // as region, city, timezone and isp.
                reply.addProperty("status", "success");
                reply.addProperty("query", address);
                reply.addProperty("countryCode", entry[1]);
                reply.addProperty("country", entry[2]);
            } else {
                reply.addProperty("status", "fail");
                reply.addProperty("message", "reserved range");
                reply.addProperty("query", address);
            }
            PanelServer.send(exchange, 200, "application/json; charset=utf-8",
                    reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String[] lookup(String address) throws IOException {
        for (String raw : Files.readAllLines(countryTable, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length == 3 && parts[0].equals(address)) {
                return parts;
            }
        }
        return null;
    }
}
