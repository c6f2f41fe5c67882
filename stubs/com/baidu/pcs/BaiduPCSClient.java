/*
 * Stand-in for the Baidu PCS Android SDK (com.baidu.pcs), which no reachable registry serves: the
 * client does the work on the cloud's files kept in the local folder StandInServer.store("baidu")
 * (PCS path /a/b is <store>/a/b) and answers PCS error codes: 110 for a token the sign-in
 * stand-in did not issue, 31061 for an existing name, 31066 for a missing file. Streaming URLs
 * are served by the stand-in HTTP server on 127.0.0.1. The system property standin.baidu.rate
 * (bytes per second, unset = no limit) sets the speed of uploads and downloads.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSStreamingURLResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class BaiduPCSClient {
    private static final int TOKEN_INVALID = 110;
    private static final int FILE_EXISTS = 31061;
    private static final int FILE_NOT_EXIST = 31066;
    private static final int FAILED = 31023;
    private static final String STREAM_PATH = "/rest/2.0/pcs/stream";
    private static boolean sStreamServed;

    private String mAccessToken;

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public PCSListInfoResponse list(String path, String by, String order) {
        PCSListInfoResponse ret = new PCSListInfoResponse();
        File dir = file(path);
        if (fails(ret.status, dir, true, false)) {
            return ret;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            set(ret.status, FILE_NOT_EXIST, "not a folder");
            return ret;
        }
        Comparator<File> c = "time".equals(by) ? Comparator.comparingLong(File::lastModified)
                : "size".equals(by) ? Comparator.comparingLong(File::length) : Comparator.comparing(File::getName);
        Arrays.sort(children, "desc".equals(order) ? c.reversed() : c);
        ret.list = new ArrayList<PCSCommonFileInfo>();
        try {
            for (File child : children) {
                ret.list.add(info(join(path, child.getName()), child));
            }
        } catch (IOException e) {
            set(ret.status, FAILED, e.toString());
        }
        return ret;
    }

    public PCSFileInfoResponse makeDir(String path) {
        PCSFileInfoResponse ret = new PCSFileInfoResponse();
        File dir = file(path);
        if (!fails(ret.status, dir, false, true)) {
            dir.mkdirs();
            infoOf(ret, path, dir);
        }
        return ret;
    }

    public PCSSimplefiedResponse deleteFiles(List<String> paths) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        for (String path : paths) {
            if (fails(ret, file(path), true, false)) {
                return ret;
            }
        }
        for (String path : paths) {
            FileUtils.deleteQuietly(file(path));
        }
        return ret;
    }

    /** The to of each item is the bare new name; the answer's to is the new full path. */
    public PCSFileFromToResponse rename(List<PCSFileFromToInfo> infos) {
        List<PCSFileFromToInfo> moves = new ArrayList<PCSFileFromToInfo>();
        for (PCSFileFromToInfo info : infos) {
            PCSFileFromToInfo move = new PCSFileFromToInfo();
            move.from = info.from;
            move.to = join(info.from.substring(0, info.from.lastIndexOf('/')), info.to);
            moves.add(move);
        }
        return move(moves);
    }

    public PCSFileFromToResponse move(List<PCSFileFromToInfo> infos) {
        return fromTo(infos, false);
    }

    public PCSFileFromToResponse copy(List<PCSFileFromToInfo> infos) {
        return fromTo(infos, true);
    }

    public PCSFileInfoResponse uploadFile(String localPath, String remotePath, BaiduPCSStatusListener listener) {
        PCSFileInfoResponse ret = new PCSFileInfoResponse();
        File target = file(remotePath);
        if (fails(ret.status, target, false, true)) {
            return ret;
        }
        target.getParentFile().mkdirs();
        if (transfer(ret.status, new File(localPath), target, listener)) {
            infoOf(ret, remotePath, target);
        }
        return ret;
    }

    public PCSSimplefiedResponse downloadFile(String remotePath, String localPath, BaiduPCSStatusListener listener) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        File source = file(remotePath);
        if (!fails(ret, source, true, false)) {
            transfer(ret, source, new File(localPath), listener);
        }
        return ret;
    }

    public PCSSimplefiedResponse downloadFileFromStream(String remotePath, String localPath,
            BaiduPCSStatusListener listener) {
        return downloadFile(remotePath, localPath, listener);
    }

    /** The picture scaled to fit width x height. */
    public PCSThumbnailResponse thumbnail(String path, int quality, int width, int height) {
        PCSThumbnailResponse ret = new PCSThumbnailResponse();
        File source = file(path);
        if (fails(ret.status, source, true, false)) {
            return ret;
        }
        Bitmap bitmap;
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            set(ret.status, FAILED, "not an image");
            return ret;
        }
        // The quality argument is never read here, unlike the PCS thumbnail service, which uses it
        // as the image quality of the answer.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        ret.bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        return ret;
    }

    /** Used is the size of the stored files; free is the store disk's usable space. */
    public PCSQuotaResponse quota() {
        PCSQuotaResponse ret = new PCSQuotaResponse();
        File store = StandInServer.store("baidu");
        if (!fails(ret.status, store, true, false)) {
            ret.used = FileUtils.sizeOfDirectory(store);
            // Total is the stored size plus the local disk's usable space, unlike PCS, where it is
            // the account's allotted space.
            ret.total = ret.used + store.getUsableSpace();
        }
        return ret;
    }

    public PCSStreamingURLResponse getStreamingURL(String path, String type) {
        PCSStreamingURLResponse ret = new PCSStreamingURLResponse();
        if (fails(ret.status, file(path), true, false)) {
            return ret;
        }
        try {
            serveStreams();
            ret.url = StandInServer.start() + STREAM_PATH + "?method=streaming&type=" + type
                    + "&path=" + URLEncoder.encode(path, "UTF-8") + "&access_token=" + mAccessToken;
        } catch (IOException e) {
            set(ret.status, FAILED, e.toString());
        }
        return ret;
    }

    private static synchronized void serveStreams() throws IOException {
        if (sStreamServed) {
            return;
        }
        StandInServer.handle(STREAM_PATH, (HttpExchange exchange) -> {
            Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
            File source = file(query.get("path"));
            if (!BaiduOAuth.isValid(query.get("access_token"))) {
                StandInServer.sendJson(exchange, 401, "{\"error_code\":" + TOKEN_INVALID + "}");
            } else if (!source.isFile()) {
                StandInServer.sendJson(exchange, 404, "{\"error_code\":" + FILE_NOT_EXIST + "}");
            } else {
                // The file goes out whole, whatever type the URL names, unlike PCS streaming,
                // which answers with an M3U8 playlist in the chosen format.
                exchange.sendResponseHeaders(200, source.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(source.toPath(), out);
                }
            }
        });
        sStreamServed = true;
    }

    private PCSFileFromToResponse fromTo(List<PCSFileFromToInfo> infos, boolean copy) {
        PCSFileFromToResponse ret = new PCSFileFromToResponse();
        for (PCSFileFromToInfo info : infos) {
            if (fails(ret.status, file(info.from), true, false) || fails(ret.status, file(info.to), false, true)) {
                return ret;
            }
        }
        try {
            for (PCSFileFromToInfo info : infos) {
                File from = file(info.from);
                File to = file(info.to);
                to.getParentFile().mkdirs();
                if (!copy) {
                    Files.move(from.toPath(), to.toPath());
                } else if (from.isDirectory()) {
                    FileUtils.copyDirectory(from, to);
                } else {
                    FileUtils.copyFile(from, to);
                }
            }
            ret.list = infos;
        } catch (IOException e) {
            set(ret.status, FAILED, e.toString());
        }
        return ret;
    }

    /** Copies in chunks with progress; false, with the partial copy removed, when stopped or failed. */
    private static boolean transfer(PCSSimplefiedResponse status, File from, File to, BaiduPCSStatusListener listener) {
        long total = from.length();
        long rate = Long.getLong("standin.baidu.rate", 0);
        long start = System.currentTimeMillis();
        long done = 0;
        long last = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (listener != null && !listener.toContinue()) {
                    throw new IOException("stopped by the caller");
                }
                out.write(buffer, 0, n);
                done += n;
                long wait = rate > 0 ? start + done * 1000 / rate - System.currentTimeMillis() : 0;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                long now = System.currentTimeMillis();
                if (listener != null && (now - last >= listener.progressInterval() || done == total)) {
                    last = now;
                    listener.onProgress(done, total);
                }
            }
            return true;
        } catch (IOException | InterruptedException e) {
            to.delete();
            set(status, FAILED, e.toString());
            return false;
        }
    }

    /** Sets the error of an invalid token, or of a file that must (not) exist; true if one was set. */
    private boolean fails(PCSSimplefiedResponse status, File file, boolean mustExist, boolean mustNotExist) {
        if (!BaiduOAuth.isValid(mAccessToken)) {
            set(status, TOKEN_INVALID, "Access token invalid or no longer valid");
        } else if (mustExist && !file.exists()) {
            set(status, FILE_NOT_EXIST, "file does not exist");
        } else if (mustNotExist && file.exists()) {
            set(status, FILE_EXISTS, "file already exists");
        } else {
            return false;
        }
        return true;
    }

    private static void set(PCSSimplefiedResponse status, int errorCode, String message) {
        status.errorCode = errorCode;
        status.message = message;
    }

    private static void infoOf(PCSFileInfoResponse ret, String path, File file) {
        try {
            ret.commonFileInfo = info(path, file);
        } catch (IOException e) {
            set(ret.status, FAILED, e.toString());
        }
    }

    private static PCSCommonFileInfo info(String path, File file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        PCSCommonFileInfo info = new PCSCommonFileInfo();
        info.path = path;
        info.isDir = file.isDirectory();
        info.mTime = attributes.lastModifiedTime().toMillis() / 1000;
        info.cTime = attributes.creationTime().toMillis() / 1000;
        if (info.isDir) {
            info.hasSubFolder = file.listFiles(File::isDirectory).length > 0;
        } else {
            info.size = file.length();
            MessageDigest md5;
            try (InputStream in = new FileInputStream(file)) {
                md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    md5.update(buffer, 0, n);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            info.blockList = String.format("[\"%032x\"]", new BigInteger(1, md5.digest()));
        }
        return info;
    }

    private static File file(String path) {
        return new File(StandInServer.store("baidu"), path);
    }

    private static String join(String folder, String name) {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }
}
