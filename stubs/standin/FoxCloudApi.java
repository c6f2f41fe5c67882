/*
 * Stand-in for FoxCloud's servers (the SAS file API and the OAuth server), which can't be had
 * here: answers the calls the FoxDriver node makes (files list, meta, create, rename and move,
 * copy, delete, thumbnail, upload, download, quota, share download, user) and the sign-in and
 * token calls, under /foxcloud/ on StandInServer, over the folder StandInServer.store("foxdriver").
 * The root's file id is "0", any other file's its inode, which stays the same through renames
 * and moves. The sign-in page issues a code for the store's user without asking for a password.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class FoxCloudApi {
    public static final String USER = "fox-standin-user";
    public static final String DISPLAY_NAME = "Fox Stand-in";
    public static final long QUOTA = 10L << 30;
    /** The largest file the user may upload. */
    public static final long UPLOAD_LIMIT = 50000000L;
    private static final String FOLDER = "application/apps.folder";
    private static final String CODE = "fox-standin-code";
    private static final Set<String> sTokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> sRefreshTokens = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger sIssued = new AtomicInteger();
    private static String sBase;
    /** When set, uploads and downloads wait for it once under way, so a test can act mid-transfer. */
    public static volatile CountDownLatch hold;

    private FoxCloudApi() {
    }

    /** Registers /foxcloud/ and points the settings foxcloud.sas and foxcloud.oauth here. */
    public static void install() throws IOException {
        sBase = StandInServer.start() + "/foxcloud";
        StandInServer.handle("/foxcloud/", FoxCloudApi::serve);
        System.setProperty("foxcloud.sas", sBase + "/sas");
        System.setProperty("foxcloud.oauth", sBase + "/oauth");
    }

    private static void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring("/foxcloud".length());
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        File root = StandInServer.store("foxdriver");
        if (path.equals("/oauth/fluffy/oauth/authorize")) {
            // The state parameter of the authorize request is not passed back in the redirect,
            // unlike OAuth 2.0, where a client's state must come back unchanged. The code is the
            // same fixed string every time.
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + CODE);
            StandInServer.send(ex, 302, null, new byte[0]);
        } else if (path.equals("/oauth/fluffy/oauth/token")) {
            Map<String, String> form = StandInServer.query(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
            // The fixed code can be redeemed any number of times, whereas OAuth 2.0 lets an
            // authorization code be used only once. Each grant adds a fresh numbered token pair
            // and none is ever dropped, so any refresh token ever issued stays valid and the
            // expires_in sent is never enforced.
            if (!CODE.equals(form.get("code")) && !sRefreshTokens.contains(form.get("refresh_token"))) {
                StandInServer.sendJson(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"bad grant\"}");
                return;
            }
            int n = sIssued.incrementAndGet();
            sTokens.add("fox-token-" + n);
            sRefreshTokens.add("fox-refresh-" + n);
            // expires_in in milliseconds, as FoxCloudAccessUtility reads it
            StandInServer.sendJson(ex, 200, new JSONObject().put("access_token", "fox-token-" + n)
                    .put("refresh_token", "fox-refresh-" + n).put("expires_in", 3600000L)
                    .put("token_type", "bearer").put("scope", "profile").toString());
        } else if (path.startsWith("/dl/")) {
            File file = find(root, path.substring(4));
            if (file == null || !file.isFile()) {
                StandInServer.send(ex, 404, null, new byte[0]);
            } else {
                LiveApi.sendHeld(ex, Files.readAllBytes(file.toPath()), hold);
            }
        } else if (path.equals("/sas/share/download")) {
            // asked with the share's token and password, not the user's token
            JSONObject body = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
            StandInServer.sendJson(ex, 200, new JSONObject().put("downloadURL", sBase + "/dl/" + body.get("filelist")).toString());
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !sTokens.contains(auth.substring("Bearer ".length()))) {
                error(ex, 401, 20001);
            } else {
                api(ex, root, path.substring("/sas/".length()), query);
            }
        }
    }

    private static void api(HttpExchange ex, File root, String path, Map<String, String> query)
            throws IOException, JSONException {
        String call = ex.getRequestMethod() + " " + path;
        if (call.equals("GET quota")) {
            StandInServer.sendJson(ex, 200, new JSONObject().put("quota", QUOTA).put("used", FileUtils.sizeOfDirectory(root)).toString());
            return;
        }
        if (call.equals("GET user")) {
            StandInServer.sendJson(ex, 200, new JSONObject().put("name", USER).put("quota", QUOTA)
                    .put("display_name", DISPLAY_NAME).put("language", "en").put("imagepath", "")
                    .put("limitofupload", UPLOAD_LIMIT).toString());
            return;
        }
        if (call.equals("POST upload/files")) {
            LiveApi.await(hold);
            Map<String, byte[]> parts = LiveApi.parts(ex);
            File folder = find(root, new String(parts.get("parentid"), StandardCharsets.UTF_8));
            File upload = new File(folder, new String(parts.get("newFileName"), StandardCharsets.UTF_8));
            Files.write(upload.toPath(), parts.get("file"));
            StandInServer.sendJson(ex, 200, item(root, upload).toString());
            return;
        }
        if (ex.getRequestMethod().equals("GET")) {
            File file = find(root, query.get("fileid"));
            if (file == null) {
                error(ex, 404, 30000);
            } else if (path.equals("files")) {
                JSONArray result = new JSONArray();
                for (File child : LiveApi.children(file)) {
                    result.put(item(root, child));
                }
                StandInServer.sendJson(ex, 200, new JSONObject().put("result", result).toString());
            } else if (path.equals("files/meta")) {
                StandInServer.sendJson(ex, 200, item(root, file).toString());
            } else {
                // photo/thumbnail
                byte[] jpeg = file.isFile() ? LiveApi.thumbnail(file, Integer.parseInt(query.get("width"))) : null;
                if (jpeg == null) {
                    error(ex, 400, 6);
                } else {
                    StandInServer.sendJson(ex, 200, new JSONObject().put("src",
                            "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg)).toString());
                }
            }
            return;
        }
        JSONObject body = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
        if (call.equals("POST files")) {
            File folder = new File(find(root, body.getString("parentid")), body.getString("name"));
            if (!folder.mkdir()) {
                error(ex, 400, 30001);
                return;
            }
            JSONObject item = item(root, folder);
            StandInServer.sendJson(ex, 200, new JSONObject().put("parentid", item.get("parentid"))
                    .put("fileid", item.get("fileid")).put("ctime", item.get("ctime")).put("mtime", item.get("mtime")).toString());
            return;
        }
        if (call.equals("POST download/files")) {
            StandInServer.sendJson(ex, 200, new JSONObject().put("downloadURL", sBase + "/dl/" + body.get("filelist")).toString());
            return;
        }
        JSONArray ids = body.optJSONArray("filelist");
        if (ids == null) {
            ids = new JSONArray().put(body.getString("filelist"));
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            File file = find(root, ids.getString(i));
            if (call.equals("DELETE files")) {
                FileUtils.deleteQuietly(file);
                continue;
            }
            // PUT files renames when a name is given and moves otherwise; POST files/copy copies.
            File target = new File(find(root, body.getString("destid")), body.optString("name", file.getName()));
            if (target.exists()) {
                error(ex, 400, 30001);
                return;
            }
            if (call.equals("PUT files")) {
                Files.move(file.toPath(), target.toPath());
            } else {
                LiveApi.copy(file, target);
            }
            result.put(item(root, target));
        }
        StandInServer.sendJson(ex, 200, new JSONObject().put("result", result).toString());
    }

    private static File find(File root, String id) throws IOException {
        return "0".equals(id) ? root : LiveApi.find(root, id);
    }

    private static JSONObject item(File root, File f) throws IOException, JSONException {
        String md5 = "";
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                md5 = DigestUtils.md5Hex(in);
            }
        }
        String path = "/" + root.toPath().relativize(f.toPath()).toString();
        return new JSONObject().put("parentid", f.getParentFile().equals(root) ? "0" : LiveApi.inode(f.getParentFile()))
                .put("fileid", LiveApi.inode(f)).put("path", path).put("name", f.getName())
                .put("size", f.isDirectory() ? 0 : f.length()).put("ctime", f.lastModified() / 1000)
                .put("mtime", f.lastModified() / 1000).put("md5", md5)
                .put("mimetype", f.isDirectory() ? FOLDER : "application/octet-stream").put("tags", new JSONArray());
    }

    private static void error(HttpExchange ex, int status, int code) throws IOException, JSONException {
        StandInServer.sendJson(ex, status, new JSONObject().put("error_code", code).put("error_msg", "error " + code).toString());
    }
}
