/*
 * Stand-in for Kanbox's servers (api.kanbox.com, api-upload.kanbox.com, auth.kanbox.com), which
 * can't be had here: answers the /0/ calls the Kanbox node makes (list with its hash and
 * "nochange", create_folder, delete, move, copy, thumbnail and download redirects, upload, info)
 * and the OAuth calls, over the folder StandInServer.store("kanbox"). The sign-in page issues a
 * code for the store's user without asking for a password.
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One handler serves every path under /kanbox by cutting it into an operation (the first segment,
 * or the first two for /0/ calls) and a file path under the store root. The auth and token calls
 * run before the bearer check, so every other call, including the /file and /thumb targets that
 * the download and thumbnail redirects point back to, needs the issued token. A listing's hash
 * comes from the names, sizes and times of its entries, and sending that hash back gives
 * "nochange".
 */
public final class KanboxApi {
    public static final String USER = "user@kanbox.standin";
    private static final String TOKEN = "kanbox-standin-token";
    private static final String CODE = "kanbox-standin-code";
    private static final long QUOTA = 10L * 1024 * 1024 * 1024;
    private static String sBase;
    /**
     * A slow link: file bodies (download and upload) stop this long after their first piece, so
     * a transfer can be watched and cancelled midway.
     */
    public static volatile int pauseMs;

    private KanboxApi() {
    }

    /** Registers the paths and points the node's setting kanbox.api at them. */
    public static void install() throws IOException {
        sBase = StandInServer.start() + "/kanbox";
        StandInServer.handle("/kanbox/", KanboxApi::serve);
        System.setProperty("kanbox.api", sBase);
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring("/kanbox".length());
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        if (path.equals("/0/auth")) {
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + CODE);
            StandInServer.send(ex, 302, null, new byte[0]);
            return;
        }
        if (path.equals("/0/token")) {
            Map<String, String> form = StandInServer.query(new String(StandInServer.readBody(ex), "UTF-8"));
            if (!CODE.equals(form.get("code"))) {
                StandInServer.sendJson(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", TOKEN)
                    .put("refresh_token", TOKEN + "-refresh").put("expires_in", 3600).toString());
            return;
        }
        if (!("bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.sendJson(ex, 401, "{\"status\":\"error\"}");
            return;
        }
        File root = StandInServer.store("kanbox");
        if (path.equals("/0/info")) {
            StandInServer.sendJson(ex, 200, new JSONObject().put("status", "ok").put("email", USER)
                    .put("phone", "").put("spaceQuota", QUOTA).put("spaceUsed", FileUtils.sizeOfDirectory(root)).toString());
            return;
        }
        int cut = path.indexOf('/', path.startsWith("/0/") ? 3 : 1);
        String op = cut < 0 ? path : path.substring(0, cut);
        File file = new File(root, path.substring(op.length()));
        String dest = query.get("destination_path");
        File target = dest == null ? null : new File(root, dest);
        switch (op) {
            case "/0/list":
                if (!file.isDirectory()) {
                    StandInServer.sendJson(ex, 404, "{\"status\":\"error\"}");
                    return;
                }
                String hash = hash(file);
                if (hash.equals(query.get("hash"))) {
                    status(ex, "nochange");
                    return;
                }
                JSONArray contents = new JSONArray();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                for (File f : children(file)) {
                    contents.put(new JSONObject()
                            .put("fullPath", "/" + root.toPath().relativize(f.toPath()).toString())
                            .put("fileSize", f.isDirectory() ? 0 : f.length())
                            .put("isFolder", f.isDirectory())
                            .put("modificationDate", format.format(new Date(f.lastModified())))
                            .put("creationDate", f.lastModified() / 1000));
                }
                StandInServer.sendJson(ex, 200, new JSONObject().put("status", "ok").put("hash", hash)
                        .put("contents", contents).toString());
                return;
            case "/0/create_folder":
                status(ex, !file.exists() && file.mkdirs() ? "ok" : "error");
                return;
            case "/0/delete":
                status(ex, file.exists() && FileUtils.deleteQuietly(file) ? "ok" : "error");
                return;
            case "/0/move":
                status(ex, file.exists() && !target.exists() && file.renameTo(target) ? "ok" : "error");
                return;
            case "/0/copy":
                status(ex, file.exists() && !target.exists() && copy(file, target) ? "ok" : "error");
                return;
            case "/0/thumbnail":
            case "/0/download":
                if (!file.isFile()) {
                    StandInServer.sendJson(ex, 404, "{\"status\":\"error\"}");
                    return;
                }
                String to = op.equals("/0/download") ? "/file" : "/thumb";
                ex.getResponseHeaders().set("Location", sBase + to + ex.getRequestURI().getRawPath()
                        .substring(("/kanbox" + op).length()));
                StandInServer.send(ex, 302, null, new byte[0]);
                return;
            case "/0/upload":
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(ex.getRequestBody(), body);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body.toByteArray());
                status(ex, "ok");
                return;
            case "/file":
                if (!file.isFile()) {
                    StandInServer.send(ex, 404, null, new byte[0]);
                    return;
                }
                ex.sendResponseHeaders(200, file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                    copy(in, out);
                }
                return;
            case "/thumb":
                BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
                if (image == null) {
                    StandInServer.send(ex, 415, null, new byte[0]);
                    return;
                }
                BufferedImage thumb = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(image, 0, 0, 64, 64, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", out);
                StandInServer.send(ex, 200, "image/jpeg", out.toByteArray());
                return;
            default:
                StandInServer.sendJson(ex, 404, "{\"status\":\"error\"}");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        boolean first = true;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (first && pauseMs > 0) {
                out.flush();
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            first = false;
        }
    }

    private static void status(HttpExchange ex, String status) throws IOException {
        StandInServer.sendJson(ex, 200, "{\"status\":\"" + status + "\"}");
    }

    private static File[] children(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    /** The listing's hash: it changes whenever an entry's name, size or time changes. */
    private static String hash(File dir) {
        StringBuilder sb = new StringBuilder();
        for (File f : children(dir)) {
            sb.append(f.getName()).append('/').append(f.length()).append('/').append(f.lastModified()).append('\n');
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    private static boolean copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : from.listFiles()) {
                copy(c, new File(to, c.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        return true;
    }
}
