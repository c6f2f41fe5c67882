/*
 * Stand-in for Google's Drive v2 API server (and the token service behind the stand-in Play services
 * sign-in), which can't be had here. It answers the calls the Google Drive node makes through the
 * Google API client, under /googledrive/ (and /upload/drive/v2/) on StandInServer: about; files list
 * (q "'<id>' in parents"), get, insert, update, delete, copy; parents and permissions insert;
 * resumable upload; and the download, thumbnail and view/streaming links it hands out. Each file is kept in
 * StandInServer.store("googledrive") as its Drive metadata, <id>.json, and its content, <id>.
 * Tokens are issued to any account once its consent page has been opened. The system property
 * standin.googledrive.rate (bytes per second) slows its transfers.
 */
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class DriveApi {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /** The account's storage quota (Drive's free 15 GB). */
    public static final long QUOTA = 15L << 30;
    private static final JsonFactory JSON = new GsonFactory();
    private static final Set<String> sGranted = new HashSet<>();
    private static final Map<String, String> sTokens = new HashMap<>(); // token -> account
    private static final Map<String, File> sUploads = new HashMap<>(); // upload id -> metadata
    private static String sBase;

    private DriveApi() {
    }

    /** The user withdraws the app's access: no more tokens for the account. */
    public static synchronized void withdraw(String account) {
        sGranted.remove(account);
    }

    /** Registers /googledrive/ and points the Drive client, its links and the token service here. */
    public static synchronized void install() throws IOException {
        sBase = StandInServer.start() + "/googledrive/";
        StandInServer.handle("/googledrive/", DriveApi::transfer);
        StandInServer.handle("/upload/drive/v2/", DriveApi::transfer); // media uploads start at the host's root
        System.setProperty("googledrive.root.url", sBase);
        System.setProperty("googledrive.host.url", sBase + "host/");
        System.setProperty("googleauth.url", sBase + "token");
        sGranted.clear();
        sTokens.clear();
    }

    /** Puts a file (data) or folder (data null) under a parent folder; returns its id. */
    public static synchronized String put(String parentId, String title, byte[] data) throws IOException {
        File file = new File().setTitle(title).setMimeType(data == null ? FOLDER : mime(title))
                .setParents(Collections.singletonList(new ParentReference().setId(parentId)));
        return save(file, data).getId();
    }

    /** Under standin.googledrive.rate (bytes per second) what a request carries or asks for takes its time. */
    private static void transfer(HttpExchange ex) throws IOException {
        // Drive itself adds no deliberate wait like this. Here the wait is the Range span or,
        // failing that, the Content-Length, divided by the rate: for example, a 1,000,000-byte
        // body at 500,000 bytes per second sleeps 2000 ms before the request is served.
        long rate = Long.getLong("standin.googledrive.rate", 0);
        String range = ex.getRequestHeaders().getFirst("Range");
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        String[] bounds = range == null ? null : range.replace("bytes=", "").split("-");
        long bytes = bounds != null && bounds.length > 1 ? Long.parseLong(bounds[1]) - Long.parseLong(bounds[0])
                : length != null ? Long.parseLong(length) : 0;
        if (rate > 0 && bytes > 0) {
            try {
                Thread.sleep(bytes * 1000 / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        serve(ex);
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/(googledrive/)?", "");
        String method = ex.getRequestMethod();
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("token")) {
                String account = query.get("account");
                if (!sGranted.contains(account)) {
                    StandInServer.send(ex, 403, "text/plain", (sBase + "consent?account="
                            + URLEncoder.encode(account, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // Real Google access tokens are random and expire. Here the token comes from the
                // account's hash code, so every token request for one account gets the same
                // string. It stays in the table after withdraw and is cleared only by install.
                String token = "ya29." + Integer.toHexString(account.hashCode());
                sTokens.put(token, account);
                StandInServer.send(ex, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("consent")) {
                sGranted.add(query.get("account"));
                StandInServer.send(ex, 200, "text/plain", "granted".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Drive's alternateLink opens its web viewer, where the owner can see an unshared
            // file. Here the link returns the raw content, and only for a file that a permissions
            // insert has marked shared.
            if (path.startsWith("host/")) { // view and streaming link: files shared with anyone
                File file = load(path.substring(5));
                if (file == null || !Boolean.TRUE.equals(file.getShared())) {
                    error(ex, 404, "File not found");
                } else {
                    StandInServer.send(ex, 200, file.getMimeType(), Files.readAllBytes(blob(file.getId()).toPath()));
                }
                return;
            }
            if (path.startsWith("thumb/")) { // <id>=s<size>, no sign-in, like Drive's thumbnail host
                String[] parts = path.substring(6).split("=s");
                thumbnail(ex, load(parts[0]), Integer.parseInt(parts[1]));
                return;
            }
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String account = sTokens.get(auth.replace("Bearer ", ""));
            if (account == null) {
                error(ex, 401, "Invalid Credentials");
            } else if (path.startsWith("content/")) {
                content(ex, load(path.substring(8)));
            } else if (path.equals("drive/v2/about")) {
                long used = 0;
                for (File file : all()) {
                    used += blob(file.getId()).length();
                }
                // Drive reports the root folder's real id in rootFolderId. Here it is the literal
                // alias "root", which files() answers with made-up "My Drive" folder metadata.
                About about = new About().setKind("drive#about").setRootFolderId("root")
                        .setUser(new User().setEmailAddress(account).setDisplayName(account.split("@")[0]))
                        .setQuotaBytesUsed(used).setQuotaBytesTotal(QUOTA);
                StandInServer.sendJson(ex, 200, JSON.toString(about));
            } else if (path.equals("upload/drive/v2/files")) {
                upload(ex, query);
            } else if (path.equals("drive/v2/files") && method.equals("GET")) {
                // Only the "'<id>' in parents" clause of q is used. Other terms, such as trashed
                // or title filters, are ignored, and a q without that clause yields an empty list.
                // All matches come back in one page with no nextPageToken, unlike Drive's paged
                // results.
                Matcher m = Pattern.compile("'([^']*)' in parents").matcher(String.valueOf(query.get("q")));
                List<File> items = new ArrayList<>();
                for (File file : all()) {
                    if (m.find(0) && parents(file).contains(m.group(1))) {
                        items.add(links(file));
                    }
                }
                StandInServer.sendJson(ex, 200, JSON.toString(new FileList().setKind("drive#fileList")
                        .setItems(items)));
            } else if (path.equals("drive/v2/files")) {
                send(ex, save(body(ex, File.class), null));
            } else {
                files(ex, method, path.substring("drive/v2/files/".length()).split("/"));
            }
        } catch (IOException | RuntimeException e) {
            // Any failure becomes a 500 carrying the exception text, where Drive answers with its
            // own error codes and reasons.
            error(ex, 500, String.valueOf(e));
        }
    }

    /** drive/v2/files/{id}[/copy|/parents|/permissions] */
    private static void files(HttpExchange ex, String method, String[] parts) throws IOException {
        File file = parts[0].equals("root") ? new File().setId("root").setTitle("My Drive").setMimeType(FOLDER)
                : load(parts[0]);
        if (file == null) {
            error(ex, 404, "File not found: " + parts[0]);
        } else if (parts.length == 1 && method.equals("GET")) {
            send(ex, file);
        } else if (parts.length == 1 && method.equals("PUT")) {
            File update = body(ex, File.class);
            // Only title and parents are taken from the update body. Other writable fields that
            // Drive would apply, such as description, are dropped.
            file.setTitle(update.getTitle() != null ? update.getTitle() : file.getTitle());
            file.setParents(update.getParents() != null ? update.getParents() : file.getParents());
            send(ex, save(file, null));
        } else if (parts.length == 1 && method.equals("DELETE")) {
            delete(file.getId());
            StandInServer.send(ex, 204, null, new byte[0]);
        } else if (parts[1].equals("copy")) {
            File copy = body(ex, File.class);
            copy.setMimeType(file.getMimeType());
            copy.setParents(copy.getParents() != null ? copy.getParents() : file.getParents());
            send(ex, save(copy, Files.readAllBytes(blob(file.getId()).toPath())));
        } else if (parts[1].equals("parents")) {
            ParentReference parent = body(ex, ParentReference.class);
            List<String> parents = parents(file);
            parents.add(parent.getId());
            save(file.setParents(refs(parents)), null);
            StandInServer.sendJson(ex, 200, JSON.toString(parent.setKind("drive#parentReference")));
        } else if (parts[1].equals("permissions")) {
            Permission permission = body(ex, Permission.class);
            // Whatever role and type the permission body names, the file is simply marked shared
            // and the answer carries the id anyoneWithLink. Drive stores the permission as given.
            save(file.setShared(true), null);
            StandInServer.sendJson(ex, 200, JSON.toString(permission.setId("anyoneWithLink")
                    .setKind("drive#permission")));
        } else {
            error(ex, 404, "Not found");
        }
    }

    /** Resumable upload: the POST takes the metadata and names a session, PUTs carry the content in ranges. */
    private static void upload(HttpExchange ex, Map<String, String> query) throws IOException {
        String session = query.get("upload_id");
        if (session == null) {
            session = UUID.randomUUID().toString();
            sUploads.put(session, body(ex, File.class));
            ex.getResponseHeaders().set("Location",
                    sBase + "upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
            StandInServer.send(ex, 200, null, new byte[0]);
            return;
        }
        File file = sUploads.get(session);
        java.io.File part = new java.io.File(StandInServer.store("googledrive"), session + ".part");
        Files.write(part.toPath(), read(ex), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String total = ex.getRequestHeaders().getFirst("Content-Range").replaceAll(".*/", "");
        if (total.equals("*") || Long.parseLong(total) > part.length()) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            StandInServer.send(ex, 308, null, new byte[0]);
            return;
        }
        sUploads.remove(session);
        byte[] data = Files.readAllBytes(part.toPath());
        part.delete();
        send(ex, save(file, data));
    }

    /** The download link: the content, in the byte range asked for. */
    private static void content(HttpExchange ex, File file) throws IOException {
        if (file == null) {
            error(ex, 404, "File not found");
            return;
        }
        byte[] data = Files.readAllBytes(blob(file.getId()).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || data.length == 0) {
            StandInServer.send(ex, 200, file.getMimeType(), data);
            return;
        }
        String[] bounds = range.replace("bytes=", "").split("-");
        int from = Integer.parseInt(bounds[0]);
        int to = bounds.length > 1 ? Math.min(Integer.parseInt(bounds[1]), data.length - 1) : data.length - 1;
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        StandInServer.send(ex, 206, file.getMimeType(), java.util.Arrays.copyOfRange(data, from, to + 1));
    }

    /** The thumbnail link: the image scaled so its longer side is size pixels, as PNG. */
    private static void thumbnail(HttpExchange ex, File file, int size) throws IOException {
        BufferedImage image = file == null ? null : ImageIO.read(blob(file.getId()));
        if (image == null) {
            error(ex, 404, "No thumbnail");
            return;
        }
        double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
        BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        thumb.createGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        StandInServer.send(ex, 200, "image/png", out.toByteArray());
    }

    private static void delete(String id) throws IOException {
        new java.io.File(StandInServer.store("googledrive"), id + ".json").delete();
        blob(id).delete();
        for (File child : all()) {
            List<String> parents = parents(child);
            if (parents.contains(id)) {
                parents.remove(id);
                if (parents.isEmpty()) {
                    delete(child.getId());
                } else {
                    save(child.setParents(refs(parents)), null);
                }
            }
        }
    }

    /** Writes the metadata (giving it an id, dates and default parent and type) and any content. */
    private static File save(File file, byte[] data) throws IOException {
        DateTime now = new DateTime(System.currentTimeMillis());
        if (file.getId() == null) {
            file.setId(UUID.randomUUID().toString()).setCreatedDate(now);
        }
        file.setParents(refs(file.getParents() == null || file.getParents().isEmpty()
                ? Collections.singletonList("root") : parents(file)));
        if (file.getMimeType() == null) {
            file.setMimeType(mime(file.getTitle()));
        }
        file.setModifiedDate(now).setDownloadUrl(null).setThumbnailLink(null).setAlternateLink(null).setSelfLink(null)
                .setFileSize(null);
        java.io.File store = StandInServer.store("googledrive");
        if (data != null) {
            Files.write(blob(file.getId()).toPath(), data);
        }
        Files.write(new java.io.File(store, file.getId() + ".json").toPath(), JSON.toByteArray(file));
        return links(file);
    }

    private static File load(String id) throws IOException {
        java.io.File meta = new java.io.File(StandInServer.store("googledrive"), id + ".json");
        return meta.isFile()
                ? JSON.fromString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8), File.class)
                : null;
    }

    private static List<File> all() throws IOException {
        List<File> files = new ArrayList<>();
        java.io.File[] metas = StandInServer.store("googledrive").listFiles((dir, name) -> name.endsWith(".json"));
        for (java.io.File meta : metas) {
            files.add(load(meta.getName().replace(".json", "")));
        }
        return files;
    }

    private static List<String> parents(File file) {
        List<String> ids = new ArrayList<>();
        for (ParentReference parent : file.getParents()) {
            ids.add(parent.getId());
        }
        return ids;
    }

    private static List<ParentReference> refs(List<String> ids) {
        List<ParentReference> refs = new ArrayList<>();
        for (String id : ids) {
            refs.add(new ParentReference().setId(id));
        }
        return refs;
    }

    private static java.io.File blob(String id) {
        return new java.io.File(StandInServer.store("googledrive"), id);
    }

    /** The links and size Drive hands out with a file's metadata. */
    private static File links(File file) {
        String id = file.getId();
        file.setKind("drive#file").setSelfLink(sBase + "drive/v2/files/" + id).setAlternateLink(sBase + "host/" + id);
        if (!FOLDER.equals(file.getMimeType())) {
            file.setFileSize(blob(id).length()).setDownloadUrl(sBase + "content/" + id);
            if (file.getMimeType().startsWith("image/")) {
                file.setThumbnailLink(sBase + "thumb/" + id + "=s220");
            }
        }
        return file;
    }

    private static String mime(String title) {
        String type = title == null ? null : java.net.URLConnection.guessContentTypeFromName(title);
        return type != null ? type : "application/octet-stream";
    }

    private static <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        return JSON.fromString(new String(read(ex), StandardCharsets.UTF_8), type);
    }

    /** The request body; the Google client gzips what it sends. */
    private static byte[] read(HttpExchange ex) throws IOException {
        return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()).readAllBytes() : StandInServer.readBody(ex);
    }

    private static void send(HttpExchange ex, File file) throws IOException {
        StandInServer.sendJson(ex, 200, JSON.toString(links(file)));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        StandInServer.sendJson(ex, code,
                "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message) + "}}");
    }
}
