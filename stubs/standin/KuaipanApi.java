/*
 * Stand-in for Kuaipan's servers (openapi.kuaipan.cn, api-content.dfs.kuaipan.cn, www.kuaipan.cn),
 * which can't be had: OAuth 1.0 request token, authorise page, access token and the file calls the
 * Kuaipan node makes, signatures checked, over the folder StandInServer.store("kuaipan").
 * The authorise page signs in the store's user without a password. The system property
 * standin.kuaipan.rate (bytes per second) slows its downloads and uploads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * handle wraps serve, so a RuntimeException or JSONException becomes a 500 JSON message. sSecrets,
 * sVerifiers and sAccessTokens hold the OAuth state across calls, so a client has to take these
 * steps in order. First it gets a request token. Next the /api.php page gives that token a
 * verifier. Then /open/accessToken swaps the token for an access token, and it removes the
 * verifier, so a verifier works once. Only after that are the file calls accepted. The /api.php
 * and /thumb paths skip the signature check. Downloads and uploads move chunk() bytes per 100 ms
 * sleep while standin.kuaipan.rate is positive. The property is read again on each call, so a
 * change takes effect midway through a run.
 */
public final class KuaipanApi implements StandInServer.Handler {
    public static final String USER = "kuaipan-user";
    public static final long QUOTA = 2L << 30;
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Secret of every token issued, request and access tokens alike. */
    private static final Map<String, String> sSecrets = new ConcurrentHashMap<>();
    private static final Map<String, String> sVerifiers = new ConcurrentHashMap<>();
    private static final Set<String> sAccessTokens = ConcurrentHashMap.newKeySet();
    private static String sBase;

    /** Serves the three hosts under /kuaipan and points the node's settings at them. */
    public static void install() throws IOException {
        StandInServer.handle("/kuaipan/", new KuaipanApi());
        sBase = StandInServer.start() + "/kuaipan";
        System.setProperty("kuaipan.openapi", sBase);
        System.setProperty("kuaipan.content", sBase);
        System.setProperty("kuaipan.www", sBase);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange, exchange.getRequestURI().getRawPath().substring("/kuaipan".length()), StandInServer.query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException | JSONException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private void serve(HttpExchange exchange, String call, Map<String, String> q) throws IOException, JSONException {
        if (call.equals("/api.php")) {
            // the authorise page: the store's user is signed in, the link carries the verifier
            String token = q.get("oauth_token");
            String verifier = sVerifiers.computeIfAbsent(token, t -> newToken());
            String page = "<html><body>" + USER + " <a href=\"" + sBase + "/authorised?oauth_verifier=" + verifier + "&oauth_token=" + token
                    + "\">Authorise</a></body></html>";
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (call.equals("/thumb")) {
            thumbnail(exchange, file(q.get("path")), Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")));
            return;
        }
        String token = q.get("oauth_token");
        String secret = token == null ? "" : sSecrets.get(token);
        boolean tokenFits = call.equals("/open/requestToken")
                || (call.equals("/open/accessToken") ? token != null : token != null && sAccessTokens.contains(token));
        if (secret == null || !tokenFits || !signature(exchange, q, secret).equals(q.get("oauth_signature"))) {
            error(exchange, 401, "authorization failed");
            return;
        }
        if (call.equals("/open/requestToken")) {
            issue(exchange, false);
            return;
        }
        if (call.equals("/open/accessToken")) {
            if (!q.getOrDefault("oauth_verifier", "").equals(sVerifiers.remove(token))) {
                error(exchange, 401, "bad verifier");
            } else {
                issue(exchange, true);
            }
            return;
        }
        File root = StandInServer.store("kuaipan");
        if (call.startsWith("/1/metadata/")) {
            File folder = file(exchange.getRequestURI().getPath().substring("/kuaipan/1/metadata/".length()).replaceFirst("^[^/]*", ""));
            if (!folder.isDirectory()) {
                error(exchange, 404, "file not exist");
                return;
            }
            JSONArray files = new JSONArray();
            for (File f : folder.listFiles()) {
                files.put(info(f).put("name", f.getName()));
            }
            StandInServer.sendJson(exchange, 200, new JSONObject().put("files", files).toString());
            return;
        }
        File file = file(q.get("path"));
        File from = file(q.get("from_path"));
        File to = file(q.get("to_path"));
        switch (call) {
        case "/1/account_info":
            StandInServer.sendJson(exchange, 200, new JSONObject().put("user_name", USER).put("quota_total", QUOTA)
                    .put("quota_used", FileUtils.sizeOfDirectory(root)).toString());
            return;
        case "/1/fileops/create_folder":
            if (file.exists()) {
                error(exchange, 403, "file exist");
            } else if (!file.mkdirs()) {
                error(exchange, 500, "cannot create");
            } else {
                StandInServer.sendJson(exchange, 200, info(file).put("msg", "ok").toString());
            }
            return;
        case "/1/fileops/delete":
            if (!file.exists()) {
                error(exchange, 404, "file not exist");
            } else {
                FileUtils.forceDelete(file);
                StandInServer.sendJson(exchange, 200, "{\"msg\":\"ok\"}");
            }
            return;
        case "/1/fileops/move":
        case "/1/fileops/copy":
            if (!from.exists() || !to.getParentFile().isDirectory()) {
                error(exchange, 404, "file not exist");
            } else if (to.exists()) {
                error(exchange, 403, "file exist");
            } else {
                if (call.endsWith("move")) {
                    Files.move(from.toPath(), to.toPath());
                } else if (from.isDirectory()) {
                    FileUtils.copyDirectory(from, to);
                } else {
                    FileUtils.copyFile(from, to);
                }
                StandInServer.sendJson(exchange, 200, "{\"msg\":\"ok\"}");
            }
            return;
        case "/1/fileops/download_file":
            if (!file.isFile()) {
                error(exchange, 404, "file not exist");
            } else {
                byte[] data = FileUtils.readFileToByteArray(file);
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int done = 0; done < data.length; done += chunk(), pace()) {
                        out.write(data, done, Math.min(chunk(), data.length - done));
                    }
                }
            }
            return;
        case "/1/fileops/upload_locate":
            StandInServer.sendJson(exchange, 200, new JSONObject().put("url", sBase + "/").toString());
            return;
        case "/1/fileops/upload_file":
            if (file.exists() && !"True".equals(q.get("overwrite"))) {
                error(exchange, 403, "file exist");
            } else if (!file.getParentFile().isDirectory()) {
                error(exchange, 404, "file not exist");
            } else {
                FileUtils.writeByteArrayToFile(file, filePart(exchange));
                StandInServer.sendJson(exchange, 200, info(file).toString());
            }
            return;
        case "/open/thumbnail":
            if (!file.isFile()) {
                error(exchange, 404, "file not exist");
                return;
            }
            String url = sBase + "/thumb?path=" + encode(q.get("path")) + "&width=" + q.get("width") + "&height=" + q.get("height");
            StandInServer.sendJson(exchange, 200, new JSONObject().put("thumbnails",
                    new JSONArray().put(new JSONObject().put("url", url))).toString());
            return;
        default:
            error(exchange, 404, "no such call");
        }
    }

    private static File file(String path) {
        return path == null ? null : new File(StandInServer.store("kuaipan"), path);
    }

    private static JSONObject info(File f) throws IOException, JSONException {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        BasicFileAttributes attributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        return new JSONObject().put("file_id", String.valueOf(Files.getAttribute(f.toPath(), "unix:ino")))
                .put("type", f.isDirectory() ? "folder" : "file").put("size", f.isDirectory() ? 0 : f.length())
                .put("create_time", gmt.format(attributes.creationTime().toMillis())).put("modify_time", gmt.format(f.lastModified()));
    }

    private static void issue(HttpExchange exchange, boolean access) throws IOException, JSONException {
        String token = newToken();
        String secret = newToken();
        sSecrets.put(token, secret);
        JSONObject json = new JSONObject().put("oauth_token", token).put("oauth_token_secret", secret);
        if (access) {
            sAccessTokens.add(token);
            json.put("user_id", USER).put("expires_in", 31536000);
        }
        StandInServer.sendJson(exchange, 200, json.toString());
    }

    private static String newToken() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** HMAC-SHA1 over the method, the address and the sorted parameters, as OAuth 1.0 signs. */
    private static String signature(HttpExchange exchange, Map<String, String> q, String tokenSecret) {
        Map<String, String> sorted = new TreeMap<>();
        q.forEach((k, v) -> sorted.put(encode(k), encode(v)));
        sorted.remove("oauth_signature");
        StringBuilder params = new StringBuilder();
        sorted.forEach((k, v) -> params.append(params.length() == 0 ? "" : "&").append(k).append('=').append(v));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(params.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of the one file part of a multipart/form-data body. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[chunk()];
        for (int n; (n = exchange.getRequestBody().readNBytes(buffer, 0, buffer.length)) > 0; pace()) {
            read.write(buffer, 0, n);
        }
        byte[] body = read.toByteArray();
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
        int end = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8), start);
        return Arrays.copyOfRange(body, start, end);
    }

    /** Bytes moved per tenth of a second under standin.kuaipan.rate. */
    private static int chunk() {
        long rate = Long.getLong("standin.kuaipan.rate", 0);
        return rate > 0 ? (int) Math.max(1, rate / 10) : 65536;
    }

    private static void pace() {
        if (Long.getLong("standin.kuaipan.rate", 0) > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        throw new IllegalArgumentException("not multipart");
    }

    private static void thumbnail(HttpExchange exchange, File file, int width, int height) throws IOException {
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            error(exchange, 404, "not an image");
            return;
        }
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        thumb.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        StandInServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    private static void error(HttpExchange exchange, int status, String msg) throws IOException {
        StandInServer.sendJson(exchange, status, "{\"msg\":" + JSONObject.quote(msg) + "}");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
