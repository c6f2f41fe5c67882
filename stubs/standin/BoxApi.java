/*
 * Stand-in for Box's servers (api.box.com/2.0 and /oauth2, upload.box.com/api/2.0,
 * app.box.com/api/oauth2), which can't be had here: answers the Box v2 REST calls the Box SDK
 * makes for the Box node (current user, folder items, create/update/copy/delete of files and
 * folders, content, thumbnail, upload) and the OAuth token, refresh and revoke calls, over the
 * folder StandInServer.store("box"). Box ids are handed out as items are first seen and follow
 * renames and moves; "0" is the root. The token endpoint issues tokens for the store's user
 * without a password page.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves Box-style REST answers from files on disk. serve reads the request body at the paced
 * rate, then computes the answer while holding the class lock, since sTokens, sItems and the
 * counter sNext are unsynchronized and shared by all requests. It then streams any requested file
 * outside the lock, so a slow download blocks no other call. id() hands out ids lazily from sNext,
 * and moved() rewrites the stored paths of a moved subtree so its ids survive. Each token call
 * issues a new token and drops any refresh token it was given, so a refresh token works once.
 * install must run before any client call.
 */
public final class BoxApi {
    public static final String LOGIN = "user@box.standin";
    public static final String NAME = "Box User";
    private static final long QUOTA = 10L * 1024 * 1024 * 1024;
    /** Live access tokens and their refresh tokens. */
    private static final Map<String, String> sTokens = new HashMap<>();
    /** Box id to file in the store. */
    private static final Map<String, File> sItems = new HashMap<>();
    private static int sNext = 1;

    private BoxApi() {
    }

    /** Registers the paths and points the Box client's setting box.server at them. */
    public static void install() throws IOException {
        StandInServer.handle("/box/", BoxApi::serve);
        StandInServer.handle("/oauth2/", BoxApi::serve); // the SDK refreshes and revokes at the API host's root
        System.setProperty("box.server", StandInServer.start() + "/box");
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        pace(ex.getRequestBody(), body);
        File content;
        synchronized (BoxApi.class) {
            content = answer(ex, body.toByteArray());
        }
        if (content != null) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, content.length());
            try (InputStream in = new FileInputStream(content); OutputStream out = ex.getResponseBody()) {
                pace(in, out);
            }
        }
    }

    /** Copies at standin.box.rate bytes/s, else about 8 MB/s, as over a network, so that transfers last long enough to be followed. */
    private static void pace(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
            if (n == buffer.length) {
                try {
                    Thread.sleep(n * 1000L / Long.getLong("standin.box.rate", 8000000));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** Answers the call; returns the file whose content is to be sent, or null when answered. */
    private static File answer(HttpExchange ex, byte[] body) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/box", "");
        String method = ex.getRequestMethod();
        if (path.startsWith("/oauth2/") || path.startsWith("/api/oauth2/")) {
            Map<String, String> form = StandInServer.query(new String(body, StandardCharsets.UTF_8));
            if (path.endsWith("/revoke")) {
                sTokens.remove(form.get("token"));
                StandInServer.send(ex, 200, null, new byte[0]);
            } else if ("refresh_token".equals(form.get("grant_type")) && !sTokens.containsValue(form.get("refresh_token"))) {
                error(ex, 400, "invalid_grant");
            } else {
                sTokens.values().remove(form.get("refresh_token"));
                String token = "box-token-" + sNext++;
                sTokens.put(token, token + "-refresh");
                StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", token)
                        .put("refresh_token", token + "-refresh").put("expires_in", 3600)
                        .put("token_type", "bearer").toString());
            }
            return null;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !sTokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
            error(ex, 401, "unauthorized");
            return null;
        }
        File root = StandInServer.store("box");
        sItems.put("0", root);
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/2.0/files/content")) {
            upload(ex, body);
            return null;
        }
        if (path.equals("/2.0/users/me")) {
            // Only these fields are returned, fewer than Box's user object, which also carries
            // fields such as status, created_at and max_upload_size.
            StandInServer.sendJson(ex, 200, new JSONObject().put("type", "user").put("id", "1").put("name", NAME)
                    .put("login", LOGIN).put("space_amount", QUOTA).put("space_used", FileUtils.sizeOf(root)).toString());
            return null;
        }
        if (path.equals("/2.0/folders") && method.equals("POST")) {
            JSONObject json = json(body);
            File parent = sItems.get(json.getJSONObject("parent").getString("id"));
            File folder = parent == null ? null : new File(parent, json.getString("name"));
            if (folder == null || folder.exists()) {
                error(ex, folder == null ? 404 : 409, folder == null ? "not_found" : "item_name_in_use");
                return null;
            }
            folder.mkdir();
            StandInServer.sendJson(ex, 201, item(folder).toString());
            return null;
        }
        // /2.0/{files|folders}/{id}[/{op}]
        String[] parts = path.split("/");
        File file = parts.length > 3 ? sItems.get(parts[3]) : null;
        if (file == null || !file.exists() || file.isDirectory() != parts[2].equals("folders")) {
            error(ex, 404, "not_found");
            return null;
        }
        String op = parts.length > 4 ? parts[4] : method;
        switch (op) {
            case "items":
                File[] children = file.listFiles();
                Arrays.sort(children);
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                JSONArray entries = new JSONArray();
                for (int i = offset; i < children.length && i < offset + limit; i++) {
                    entries.put(item(children[i]));
                }
                StandInServer.sendJson(ex, 200, new JSONObject().put("total_count", children.length)
                        .put("entries", entries).put("offset", offset).put("limit", limit).toString());
                return null;
            case "DELETE":
                if (file.isDirectory() && file.list().length > 0 && !"true".equals(query.get("recursive"))) {
                    error(ex, 400, "folder_not_empty");
                    return null;
                }
                // Deletes from disk for good, unlike Box, where deleting a file or folder moves it
                // to the trash, from which it can be restored.
                FileUtils.deleteQuietly(file);
                StandInServer.send(ex, 204, null, new byte[0]);
                return null;
            case "PUT":
            case "copy": {
                // Of the update body only parent and name are read; Box's update call also accepts
                // fields such as description, which this stub ignores.
                JSONObject json = json(body);
                File parent = json.has("parent") ? sItems.get(json.getJSONObject("parent").getString("id"))
                        : file.getParentFile();
                File target = parent == null ? null : new File(parent, json.optString("name", file.getName()));
                if (target == null || target.exists()) {
                    error(ex, target == null ? 404 : 409, target == null ? "not_found" : "item_name_in_use");
                    return null;
                }
                if (op.equals("copy")) {
                    copy(file, target);
                } else {
                    Files.move(file.toPath(), target.toPath());
                    moved(file, target);
                }
                StandInServer.sendJson(ex, op.equals("copy") ? 201 : 200, item(target).toString());
                return null;
            }
            case "content":
                return file;
            case "thumbnail.png":
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    error(ex, 404, "not_found");
                    return null;
                }
                double scale = Math.min(1, Math.min(Double.parseDouble(query.getOrDefault("max_width", "128")) / image.getWidth(),
                        Double.parseDouble(query.getOrDefault("max_height", "128")) / image.getHeight()));
                int width = Math.max(1, (int) (image.getWidth() * scale));
                int height = Math.max(1, (int) (image.getHeight() * scale));
                BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(image, 0, 0, width, height, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "png", out);
                StandInServer.send(ex, 200, "image/png", out.toByteArray());
                return null;
            default:
                error(ex, 404, "not_found");
                return null;
        }
    }

    /** Multipart upload: "metadata" (name, parent.id) or "parent_id", then the content part. */
    private static void upload(HttpExchange ex, byte[] bytes) throws IOException, JSONException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        String parentId = null;
        String name = null;
        byte[] content = null;
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"metadata\"")) {
                JSONObject metadata = new JSONObject(new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));
                name = metadata.getString("name");
                parentId = metadata.getJSONObject("parent").getString("id");
            } else if (headers.contains("name=\"parent_id\"")) {
                parentId = value;
            } else if (headers.contains("filename=")) {
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        File parent = parentId == null ? null : sItems.get(parentId);
        if (parent == null || name == null || content == null || !body.contains(boundary + "--")) {
            error(ex, parent == null ? 404 : 400, parent == null ? "not_found" : "bad_request");
            return;
        }
        File file = new File(parent, name);
        if (file.exists()) {
            error(ex, 409, "item_name_in_use");
            return;
        }
        Files.write(file.toPath(), content);
        StandInServer.sendJson(ex, 201, new JSONObject().put("total_count", 1)
                .put("entries", new JSONArray().put(item(file))).toString());
    }

    private static JSONObject item(File f) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        String time = format.format(new Date(f.lastModified()));
        // created_at and modified_at both come from the file's last-modified time, and the object
        // lacks Box fields such as etag and path_collection.
        return new JSONObject().put("type", f.isDirectory() ? "folder" : "file").put("id", id(f))
                .put("name", f.getName()).put("size", FileUtils.sizeOf(f)).put("created_at", time).put("modified_at", time)
                .put("parent", new JSONObject().put("type", "folder").put("id", id(f.getParentFile())));
    }

    private static String id(File f) {
        for (Map.Entry<String, File> e : sItems.entrySet()) {
            if (e.getValue().equals(f)) {
                return e.getKey();
            }
        }
        String id = Integer.toString(sNext++);
        sItems.put(id, f);
        return id;
    }

    /** Keeps the ids of a moved item and everything under it. */
    private static void moved(File from, File to) {
        for (Map.Entry<String, File> e : sItems.entrySet()) {
            String p = e.getValue().getPath();
            if (p.equals(from.getPath()) || p.startsWith(from.getPath() + File.separator)) {
                e.setValue(new File(to.getPath() + p.substring(from.getPath().length())));
            }
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException, JSONException {
        StandInServer.sendJson(ex, status, new JSONObject().put("type", "error").put("status", status)
                .put("code", code).put("message", code).toString());
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : from.listFiles()) {
                copy(c, new File(to, c.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
