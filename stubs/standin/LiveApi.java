/*
 * Stand-in for Live's servers (the REST v5.0 API at apis.live.net and the OAuth pages at
 * login.live.com), which can't be had here: answers the calls the OneDrive node makes (item,
 * listing, create, rename, delete, COPY and MOVE, multipart upload, the content and preview
 * redirects, shared read link, quota, me) and the sign-in and token calls, under /live/ on
 * StandInServer, over the folder StandInServer.store("onedrive"). An item's id is "folder." or
 * "file." and its inode, so it stays the same through renames and moves, as Live's ids do. The
 * sign-in page issues a code for the store's user without asking for a password.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Dispatches each request under /live by path: the authorize page redirects with the fixed code,
 * and the token call trades that code or an issued refresh token for a new numbered token pair.
 * The content and preview paths answer without a token, while any other path needs an issued
 * token, taken from the access_token query parameter or a Bearer header, before api handles it.
 * api matches the method and sub-path for reads, delete, upload and quota, and otherwise reads a
 * JSON body: POST makes a folder, PUT renames, COPY copies and any other method moves, each
 * refused when the target exists. Ids map to files by walking the store with find, and the shared
 * hold latch pauses uploads before they read their body and downloads after their first 64 KB.
 */
public final class LiveApi {
    private static final String USER_ID = "live-standin-user";
    public static final String USER_NAME = "Live Stand-in";
    public static final long QUOTA = 25L << 30;
    private static final String CODE = "live-standin-code";
    private static final Set<String> sTokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> sRefreshTokens = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger sIssued = new AtomicInteger();
    private static String sBase;
    /** When set, uploads and downloads wait for it once under way, so a test can act mid-transfer. */
    public static volatile CountDownLatch hold;

    private LiveApi() {
    }

    /** Registers /live/ and points the settings onedrive.api, onedrive.oauth and onedrive.authorize here. */
    public static void install() throws IOException {
        sBase = StandInServer.start() + "/live";
        StandInServer.handle("/live/", LiveApi::serve);
        System.setProperty("onedrive.api", sBase + "/v5.0/");
        System.setProperty("onedrive.oauth", sBase + "/oauth20_token.srf");
        System.setProperty("onedrive.authorize", sBase + "/oauth20_authorize.srf");
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring("/live".length());
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        File root = StandInServer.store("onedrive");
        if (path.equals("/oauth20_authorize.srf")) {
            // Under OAuth 2.0, Live's sign-in page sends any state parameter back with the code;
            // this stub drops state and does not check client_id or redirect_uri.
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + CODE);
            StandInServer.send(ex, 302, null, new byte[0]);
        } else if (path.equals("/oauth20_token.srf")) {
            Map<String, String> form = StandInServer.query(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
            // Live's token endpoint checks client_id and client_secret and takes an authorization
            // code only once; this stub ignores the client fields and accepts the fixed code any
            // number of times.
            if (!CODE.equals(form.get("code")) && !sRefreshTokens.contains(form.get("refresh_token"))) {
                StandInServer.sendJson(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"bad grant\"}");
                return;
            }
            int n = sIssued.incrementAndGet();
            sTokens.add("live-token-" + n);
            sRefreshTokens.add("live-refresh-" + n);
            StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", "live-token-" + n)
                    .put("refresh_token", "live-refresh-" + n).put("expires_in", 3600)
                    .put("token_type", "bearer").put("scope", "wl.signin wl.offline_access wl.skydrive_update").toString());
        } else if (path.startsWith("/content/") || path.startsWith("/preview/")) {
            File file = find(root, path.substring(9));
            byte[] body = file == null || !file.isFile() ? null
                    : path.startsWith("/content/") ? Files.readAllBytes(file.toPath()) : thumbnail(file, 96);
            if (body == null) {
                StandInServer.send(ex, 404, null, new byte[0]);
            } else {
                sendHeld(ex, body, hold);
            }
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = query.containsKey("access_token") ? query.get("access_token")
                    : auth == null ? null : auth.substring("Bearer ".length());
            // Access tokens issued here never expire, though the grant says expires_in 3600, so a
            // caller never meets the expiry Live's tokens reach after an hour.
            if (!sTokens.contains(token)) {
                error(ex, 401, "request_token_expired");
            } else {
                api(ex, root, path.substring("/v5.0/".length()), query);
            }
        }
    }

    private static void api(HttpExchange ex, File root, String path, Map<String, String> query)
            throws IOException, JSONException {
        String method = ex.getRequestMethod();
        if (path.equals("me")) {
            StandInServer.sendJson(ex, 200, new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString());
            return;
        }
        if (path.equals("skydrive/get_item_preview")) {
            String link = query.get("url");
            // Only url is read: the type parameter that Live's get_item_preview takes to choose
            // the preview size is ignored, and every image preview is scaled to 96 pixels wide.
            ex.getResponseHeaders().set("Location", sBase + "/preview/" + link.substring(link.lastIndexOf('/') + 1));
            StandInServer.send(ex, 302, null, new byte[0]);
            return;
        }
        String id = path.startsWith("me/skydrive") ? id(root) : path.split("/")[0];
        String sub = path.substring(path.startsWith("me/skydrive") ? "me/skydrive".length() : id.length());
        File file = find(root, id);
        if (file == null) {
            error(ex, 404, "resource_not_found");
            return;
        }
        switch (method + " " + sub) {
            case "GET ":
                StandInServer.sendJson(ex, 200, item(root, file).toString());
                return;
            case "GET /files":
                JSONArray data = new JSONArray();
                for (File child : children(file)) {
                    data.put(item(root, child));
                }
                StandInServer.sendJson(ex, 200, new JSONObject().put("data", data).toString());
                return;
            case "GET /quota":
                StandInServer.sendJson(ex, 200, new JSONObject().put("quota", QUOTA)
                        .put("available", QUOTA - FileUtils.sizeOfDirectory(root)).toString());
                return;
            case "GET /content":
                ex.getResponseHeaders().set("Location", sBase + "/content/" + id);
                StandInServer.send(ex, 302, null, new byte[0]);
                return;
            case "GET /shared_read_link":
                StandInServer.sendJson(ex, 200, new JSONObject().put("link", sBase + "/content/" + id).toString());
                return;
            case "DELETE ":
                FileUtils.deleteQuietly(file);
                StandInServer.send(ex, 204, null, new byte[0]);
                return;
            case "POST /files":
                await(hold);
                Map<String, byte[]> parts = parts(ex);
                File upload = new File(file, new String(parts.get("filename"), StandardCharsets.UTF_8));
                Files.write(upload.toPath(), parts.get("file"));
                StandInServer.sendJson(ex, 201, new JSONObject().put("id", id(upload)).put("name", upload.getName())
                        .put("source", sBase + "/content/" + id(upload)).toString());
                return;
            default:
        }
        JSONObject body = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
        File target = method.equals("POST") || method.equals("PUT")
                ? new File(method.equals("POST") ? file : file.getParentFile(), body.getString("name"))
                : new File(find(root, body.getString("destination")), file.getName());
        if (target.exists()) {
            error(ex, 400, "resource_already_exists");
            return;
        }
        if (method.equals("POST")) {
            target.mkdirs();
        } else if (method.equals("COPY")) {
            copy(file, target);
        } else {
            Files.move(file.toPath(), target.toPath());
        }
        StandInServer.sendJson(ex, method.equals("PUT") ? 200 : 201, item(root, target).toString());
    }

    private static JSONObject item(File root, File f) throws IOException, JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String time = format.format(new Date(f.lastModified()));
        return new JSONObject().put("id", id(f)).put("name", f.equals(root) ? "SkyDrive" : f.getName())
                .put("parent_id", f.equals(root) ? JSONObject.NULL : id(f.getParentFile()))
                .put("size", FileUtils.sizeOf(f)).put("created_time", time).put("updated_time", time)
                .put("type", f.isDirectory() ? "folder" : "file");
    }

    private static String id(File f) throws IOException {
        return (f.isDirectory() ? "folder." : "file.") + inode(f);
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException, JSONException {
        StandInServer.sendJson(ex, status, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", code)).toString());
    }

    // Helpers shared with FoxCloudApi.

    static String inode(File f) throws IOException {
        return Files.getAttribute(f.toPath(), "unix:ino").toString();
    }

    /** The file under root (root itself included) whose id ends with the given inode, or null. */
    static File find(File root, String id) throws IOException {
        if (id.endsWith("." + inode(root)) || id.equals(inode(root))) {
            return root;
        }
        if (root.isDirectory()) {
            for (File child : children(root)) {
                File found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void await(CountDownLatch latch) throws IOException {
        if (latch != null) {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** Sends the first 64 KB of body, waits for latch, then the rest. */
    static void sendHeld(HttpExchange ex, byte[] body, CountDownLatch latch) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        int first = Math.min(body.length, 65536);
        out.write(body, 0, first);
        out.flush();
        await(latch);
        out.write(body, first, body.length - first);
        out.close();
    }

    static File[] children(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    /** A multipart/form-data body's parts by name; the file part's name is also under "filename". */
    static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandInServer.readBody(ex);
        // ISO-8859-1 maps each byte to one char, so text positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1");
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = text.indexOf(boundary); text.startsWith("\r\n", at + boundary.length());
                at = text.indexOf("\r\n" + boundary, at + boundary.length()) + 2) {
            int headers = at + boundary.length() + 2;
            int data = text.indexOf("\r\n\r\n", headers) + 4;
            String head = text.substring(headers, data);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, data, text.indexOf("\r\n" + boundary, data)));
            if (head.contains("filename=\"")) {
                parts.put("filename", head.replaceAll("(?s).*?; filename=\"([^\"]*)\".*", "$1")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : from.listFiles()) {
                copy(c, new File(to, c.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** A JPEG of the image scaled to the given width, or null for a file that is no image. */
    static byte[] thumbnail(File file, int width) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        BufferedImage thumb = new BufferedImage(width, width * image.getHeight() / image.getWidth(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }
}
