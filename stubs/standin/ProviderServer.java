/*
 * Stand-in for a list provider (an outside IPTV server): it serves, from a directory that a
 * tester fills, what the app asks a provider for. An M3U list, an XMLTV guide (plain or .gz) and
 * any other path are the file of that path under the directory, sent as they are. The Xtream API,
 * /player_api.php?username=..&password=..[&action=A[&vod_id|series_id|stream_id=N]], answers with
 * <dir>/player_api.json without an action, else <dir>/player_api/A/N.json where the request names
 * an id and that file is there, else <dir>/player_api/A.json. It binds to 127.0.0.1 on a free port;
 * a missing file is a 404. It has no answers of its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class ProviderServer implements AutoCloseable {
    private final File root;
    private final HttpServer server;

    public ProviderServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the lists name: http://127.0.0.1:<port> with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = path.endsWith("/player_api.php") ? apiReply(query(exchange.getRequestURI().getRawQuery())) : new File(root, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private File apiReply(Map<String, String> query) {
        String action = query.get("action");
        if (action == null) return new File(root, "player_api.json");
        for (String key : new String[] {"vod_id", "series_id", "stream_id"}) {
            File byId = new File(root, "player_api/" + action + "/" + query.get(key) + ".json");
            if (query.containsKey(key) && byId.isFile()) return byId;
        }
        return new File(root, "player_api/" + action + ".json");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
