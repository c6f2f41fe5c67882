/*
 * Stand-in for the cloud services' HTTP servers, which can't be had here: one small HTTP server
 * on 127.0.0.1 that runs and tests start; each cloud API's stand-in registers its paths on it and
 * keeps that cloud's files in a folder of its own under one store folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static HttpServer sServer;
    private static final Set<String> sLinked = new HashSet<String>();

    private StandInServer() {
    }

    /** Starts the server once; returns its base address, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /** A path's handler; what it throws ends that exchange as an I/O failure. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Registers (or replaces) the handler of one path prefix. */
    public static synchronized void handle(String path, Handler handler) throws IOException {
        start();
        try {
            sServer.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        sServer.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The parameters of a query string or form body, by name (sorted); null gives none. */
    public static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new TreeMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    /** The folder that holds one cloud's files, under the store named by the system property standin.store. */
    public static synchronized File store(String cloud) {
        String dir = System.getProperty("standin.store");
        File folder = new File(dir != null ? dir : System.getProperty("java.io.tmpdir") + "/standin", cloud);
        folder.mkdirs();
        return folder;
    }

    /**
     * The address of a link (kind "s" to share, "media" to stream) to a file of one cloud's store,
     * served under /cloud/kind/.
     */
    public static synchronized String link(String cloud, String kind, String path) throws IOException {
        if (sLinked.add(cloud)) {
            handle("/" + cloud + "/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                File file = new File(store(cloud), p.substring(p.indexOf('/', cloud.length() + 2)));
                if (!file.isFile()) {
                    send(exchange, 404, null, new byte[0]);
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            });
        }
        try {
            return start() + new URI(null, null, "/" + cloud + "/" + kind + path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
