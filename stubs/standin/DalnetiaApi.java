/*
 * Stand-in for Dalnetia's servers and the user's Dalnetia device, which can't be had here: the auth
 * server (login, access token), the gateway (the user's devices and their access points) and the
 * device's file API the Dalnetia node calls at its access point (storages, files, batch, props,
 * photos and thumbnails, music, streams, ranged reads), over the folder StandInServer.store("dalnetia"),
 * whose subfolders are the device's storages.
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
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Routes each request by path. Login checks USER and PASSWORD and issues a login token bound to
 * the body's clientId. accessToken exchanges a bearer login token for an access token bound to the
 * same client id. Gateway calls need a current access token and always report the single device
 * box. Device calls need a Token header whose client id matches that binding. Device paths
 * /storage/<storage>/... map onto subfolders of the store through file(). expireTokens clears only
 * the access tokens, so a client can regain access with its login token. install must run first.
 */
public final class DalnetiaApi {
    public static final String USER = "user@dalnetia.standin";
    public static final String PASSWORD = "dalnetia-standin-password";
    /** Capacity of each storage, in KB as the device reports it. */
    private static final long CAPACITY_KB = 1024 * 1024;
    private static final String ROOT = "/storage";
    private static final AtomicInteger sSerial = new AtomicInteger();
    /** Login tokens and access tokens, each with the client id it was issued to. */
    private static final Map<String, String> sLoginTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> sAccessTokens = new ConcurrentHashMap<>();
    private static String sBase;
    /**
     * A slow link: file bodies (download and upload) stop this long after their first piece, so
     * a transfer can be watched and cancelled midway.
     */
    public static volatile int pauseMs;

    private DalnetiaApi() {
    }

    /** Registers the paths and points the node's settings dalnetia.auth and dalnetia.gw at them. */
    public static void install() throws IOException {
        sBase = StandInServer.start() + "/dalnetia";
        StandInServer.handle("/dalnetia/", DalnetiaApi::serve);
        System.setProperty("dalnetia.auth", sBase + "/auth");
        System.setProperty("dalnetia.gw", sBase + "/gw");
    }

    /** Every access token issued so far expires, as after its half hour. */
    public static void expireTokens() {
        sAccessTokens.clear();
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring("/dalnetia".length());
        String intent = StandInServer.query(ex.getRequestURI().getRawQuery()).get("intent");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/auth/auth/api/auth/login")) {
            JSONObject body = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
            if (!USER.equals(body.optString("username")) || !PASSWORD.equals(body.optString("password"))) {
                StandInServer.sendJson(ex, 461, "{}");
                return;
            }
            String token = "login-" + sSerial.incrementAndGet();
            sLoginTokens.put(token, body.optString("clientId", "null"));
            StandInServer.sendJson(ex, 200, new JSONObject().put("token", token).toString());
            return;
        }
        String bearer = auth != null && auth.startsWith("bearer ") ? auth.substring(7) : "";
        if (path.equals("/auth/auth/api/auth/accessToken")) {
            String clientId = sLoginTokens.get(bearer);
            if (clientId == null) {
                StandInServer.sendJson(ex, 401, "{}");
                return;
            }
            String token = "access-" + sSerial.incrementAndGet();
            sAccessTokens.put(token, clientId);
            StandInServer.sendJson(ex, 200, new JSONObject().put("accessToken", token).toString());
            return;
        }
        if (path.startsWith("/gw/")) {
            if (!sAccessTokens.containsKey(bearer)) {
                StandInServer.sendJson(ex, 401, "{}");
            } else if (path.equals("/gw/api/devices")) {
                StandInServer.sendJson(ex, 200, new JSONObject().put("devices",
                        new JSONArray().put(new JSONObject().put("id", "box"))).toString());
            } else if (path.equals("/gw/api/devices/box/accessPoints")) {
                StandInServer.sendJson(ex, 200, new JSONObject().put("accessPoints",
                        new JSONArray().put(new JSONObject().put("address", sBase + "/box"))).toString());
            } else {
                StandInServer.sendJson(ex, 404, "{}");
            }
            return;
        }
        // the device: Authorization "Token base64(clientId:accessToken)", except on the stream
        // links, which players open as they are
        String api = path.substring("/box/api".length());
        String credentials = auth != null && auth.startsWith("Token ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : ":";
        int colon = credentials.lastIndexOf(':');
        if (!api.startsWith("/music/stream/") && !api.startsWith("/video/stream/")
                && !credentials.substring(0, colon).equals(sAccessTokens.get(credentials.substring(colon + 1)))) {
            StandInServer.sendJson(ex, 401, "{}");
            return;
        }
        device(ex, api, intent);
    }

    private static void device(HttpExchange ex, String path, String intent) throws IOException, JSONException {
        File store = StandInServer.store("dalnetia");
        String method = ex.getRequestMethod();
        if (path.equals("/storages/")) {
            JSONArray storages = new JSONArray();
            for (File s : children(store)) {
                storages.put(new JSONObject().put("id", s.getName()).put("name", s.getName())
                        .put("root", ROOT + "/" + s.getName()).put("capacity", CAPACITY_KB)
                        .put("free", CAPACITY_KB - (FileUtils.sizeOf(s) + 1023) / 1024));
            }
            StandInServer.sendJson(ex, 200, new JSONObject().put("storages", storages).toString());
        } else if (path.startsWith("/storages/") && path.endsWith("/mediaFolders")) {
            StandInServer.send(ex, 205, null, new byte[0]);
        } else if (path.equals("/batch")) {
            batch(ex, new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8)));
        } else if (path.startsWith("/files/")) {
            files(ex, method, path.substring("/files".length()), intent);
        } else if (path.startsWith("/photos/thumbnail/")) {
            File thumb = new File(StandInServer.store("dalnetia-thumbs"), path.substring("/photos/thumbnail/".length()));
            if (thumb.isFile()) {
                StandInServer.send(ex, 200, "image/jpeg", Files.readAllBytes(thumb.toPath()));
            } else {
                StandInServer.send(ex, 464, null, new byte[0]);
            }
        } else if (path.startsWith("/photos/create/")) {
            String serverPath = path.substring("/photos/create".length());
            BufferedImage image = file(serverPath).isFile() ? ImageIO.read(file(serverPath)) : null;
            if (image == null) {
                StandInServer.send(ex, 464, null, new byte[0]);
                return;
            }
            BufferedImage thumb = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(image, 0, 0, 96, 96, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            Files.write(new File(StandInServer.store("dalnetia-thumbs"), id(serverPath)).toPath(), out.toByteArray());
            StandInServer.send(ex, 200, "image/jpeg", out.toByteArray());
        } else if (path.equals("/music/all") || path.startsWith("/music/folders/")) {
            JSONArray songs = new JSONArray();
            songs(path.equals("/music/all") ? store : file(path.substring("/music/folders".length())),
                    path.equals("/music/all"), songs);
            StandInServer.sendJson(ex, 200, new JSONObject().put("songs", songs).toString());
        } else if (path.startsWith("/music/stream/") || path.startsWith("/video/stream/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            sendFile(ex, file(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)));
        } else {
            StandInServer.send(ex, 404, null, new byte[0]);
        }
    }

    private static void files(HttpExchange ex, String method, String path, String intent) throws IOException, JSONException {
        File file = file(path);
        if (method.equals("GET") && "props".equals(intent)) {
            if (!file.exists()) {
                StandInServer.send(ex, 464, null, new byte[0]);
                return;
            }
            JSONObject props = new JSONObject().put("url", path).put("id", id(path));
            if (ImageIO.getImageReadersBySuffix(path.substring(path.lastIndexOf('.') + 1)).hasNext()) {
                props.put("remarks", new JSONObject().put("thumbnail-small", id(path)).toString());
            }
            StandInServer.sendJson(ex, 200, props.toString());
        } else if (method.equals("GET") && file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray files = new JSONArray();
            for (File f : children(file)) {
                String time = format.format(new Date(f.lastModified()));
                JSONObject entry = new JSONObject().put("name", f.getName()).put("url", path + "/" + f.getName())
                        .put("isFolder", f.isDirectory()).put("creationTime", time).put("lastModify", time);
                files.put(f.isDirectory() ? entry : entry.put("contentLength", f.length()));
            }
            StandInServer.sendJson(ex, 200, new JSONObject().put("files", files).toString());
        } else if (method.equals("GET")) {
            sendFile(ex, file);
        } else if (method.equals("PUT") && "props".equals(intent)) {
            String name = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8)).getString("name");
            File target = new File(file.getParentFile(), name);
            StandInServer.send(ex, !file.exists() ? 464 : target.exists() ? 469 : file.renameTo(target) ? 205 : 500,
                    null, new byte[0]);
        } else if ("newFolder".equals(intent)) {
            StandInServer.send(ex, file.exists() ? 469 : !file.getParentFile().isDirectory() ? 464 : file.mkdir() ? 200 : 500,
                    null, new byte[0]);
        } else if ("newFile".equals(intent)) {
            JSONObject body = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
            if (file.exists() || !file.getParentFile().isDirectory()) {
                StandInServer.send(ex, file.exists() ? 469 : 464, null, new byte[0]);
                return;
            }
            // a sparse file of the announced size, which the body then fills
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                sparse.setLength(Long.parseLong(body.getString("size")));
            }
            StandInServer.send(ex, 201, null, new byte[0]);
        } else if (method.equals("POST")) {
            if (!file.isFile()) {
                StandInServer.send(ex, 464, null, new byte[0]);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(ex.getRequestBody(), body);
            if (body.size() != file.length()) {
                // the body does not fit the file announced with newFile
                StandInServer.send(ex, 400, null, new byte[0]);
                return;
            }
            Files.write(file.toPath(), body.toByteArray());
            StandInServer.send(ex, 201, null, new byte[0]);
        } else {
            StandInServer.send(ex, 405, null, new byte[0]);
        }
    }

    private static void batch(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String action = request.getString("action");
        JSONArray paths = request.getJSONArray("files");
        File target = request.has("target") ? file(request.getString("target")) : null;
        for (int i = 0; i < paths.length(); i++) {
            File f = file(paths.getString(i));
            if (!f.exists() || (target != null && !target.isDirectory())) {
                StandInServer.send(ex, 464, null, new byte[0]);
                return;
            }
            if (target != null && new File(target, f.getName()).exists()) {
                StandInServer.send(ex, 469, null, new byte[0]);
                return;
            }
        }
        for (int i = 0; i < paths.length(); i++) {
            File f = file(paths.getString(i));
            if (action.equals("delete")) {
                FileUtils.forceDelete(f);
            } else if (action.equals("move")) {
                Files.move(f.toPath(), new File(target, f.getName()).toPath());
            } else {
                copy(f, new File(target, f.getName()));
            }
        }
        StandInServer.send(ex, 202, null, new byte[0]);
    }

    /** A file, or a ranged read (Range: bytes=N-) answered 206. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            StandInServer.send(ex, 464, null, new byte[0]);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        ex.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            copy(in, out);
        }
    }

    /** The songs (.mp3 files) of a folder, with the tags of their ID3v1 trailer. */
    private static void songs(File dir, boolean deep, JSONArray songs) throws IOException, JSONException {
        for (File f : children(dir)) {
            if (f.isDirectory() && deep) {
                songs(f, true, songs);
            } else if (f.getName().endsWith(".mp3")) {
                JSONObject song = new JSONObject().put("url", ROOT + "/" + StandInServer.store("dalnetia").toPath()
                        .relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                byte[] data = Files.readAllBytes(f.toPath());
                byte[] tag = Arrays.copyOfRange(data, Math.max(0, data.length - 128), data.length);
                if (tag.length == 128 && new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                    song.put("title", text(tag, 3, 30)).put("artist", text(tag, 33, 30))
                            .put("album", text(tag, 63, 30)).put("year", text(tag, 93, 4));
                    if (tag[125] == 0 && tag[126] != 0) {
                        song.put("track", Integer.toString(tag[126] & 0xff));
                    }
                }
                songs.put(song);
            }
        }
    }

    private static String text(byte[] tag, int from, int length) {
        String text = new String(tag, from, length, StandardCharsets.ISO_8859_1);
        return (text.indexOf('\0') < 0 ? text : text.substring(0, text.indexOf('\0'))).trim();
    }

    /** The device's id of a path, for streams and thumbnails. */
    private static String id(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The store's file of a device path, /storage/<storage>/... (no file for any other path). */
    private static File file(String path) {
        return new File(StandInServer.store("dalnetia"), path.startsWith(ROOT + "/") ? path.substring(ROOT.length()) : "\0");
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

    private static List<File> children(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : children(from)) {
                copy(c, new File(to, c.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
