/*
 * Stand-in for the Sina VDisk Android SDK (com.ixsalix.net), which no reachable registry serves:
 * the API calls the node makes. They check the session's token with the stand-in cloud
 * (standin.VDiskServer), do their work on the app folder's files, kept in
 * StandInServer.store("sinavdisk"), and fail with VDisk's error codes: 40101/40102 token refused or
 * expired, 40405 path not found, 40003 target folder not found, 40314/40315 a folder/file already
 * there, 41501 not an image, 40608 file too large, 50701 allowance used up.
 */
package com.ixsalix.net;

import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.exception.VDiskPartialFileException;
import com.ixsalix.net.session.AccessToken;
import com.ixsalix.net.session.Session;

import org.apache.commons.io.FileUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import standin.StandInServer;
import standin.VDiskServer;

public class VDiskAPI<SESS_T extends Session> {
    private final SESS_T session;

    public VDiskAPI(SESS_T session) {
        this.session = session;
    }

    public Account accountInfo() throws VDiskException {
        authorized();
        return new Account(VDiskServer.QUOTA, FileUtils.sizeOfDirectory(VDiskServer.root()));
    }

    public Entry metadata(String path, String hash, boolean list, boolean includeDeleted) throws VDiskException {
        authorized();
        File file = existing(path);
        Entry entry = new Entry(file);
        if (list && entry.isDir) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(new Entry(child));
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws VDiskException {
        authorized();
        File folder = free(path);
        folder.mkdir();
        return new Entry(folder);
    }

    public Entry delete(String path) throws VDiskException {
        authorized();
        File file = existing(path);
        Entry entry = new Entry(file);
        FileUtils.deleteQuietly(file);
        return entry;
    }

    public Entry move(String from, String to) throws VDiskException {
        authorized();
        File source = existing(from);
        File target = free(to);
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException e) {
            throw new VDiskException(e);
        }
        return new Entry(target);
    }

    public Entry copy(String from, String to) throws VDiskException {
        authorized();
        File source = existing(from);
        File target = free(to);
        try {
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
        } catch (IOException e) {
            throw new VDiskException(e);
        }
        return new Entry(target);
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
            ProgressListener listener) throws VDiskException {
        authorized();
        return new UploadRequest(path, is, length, listener);
    }

    /** Writes the file to os; target is where os writes. */
    public VDiskFileInfo getFile(String path, String rev, OutputStream os, File target,
            ProgressListener listener) throws VDiskException {
        authorized();
        File file = existing(path);
        try (InputStream in = new FileInputStream(file)) {
            copy(in, os, file.length(), listener);
        } catch (IOException e) {
            throw new VDiskException(e);
        }
        return new VDiskFileInfo();
    }

    /** Writes the image as PNG, scaled to fit the size, never enlarged. */
    public VDiskFileInfo getThumbnail(String path, OutputStream os, ThumbSize size,
            ProgressListener listener) throws VDiskException {
        authorized();
        File file = existing(path);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        try {
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                throw new VDiskException(41501, "not an image: " + path);
            }
            double scale = Math.min(1, Math.min((double) size.width / image.getWidth(),
                    (double) size.height / image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            ImageIO.write(scaled, "png", thumb);
        } catch (IOException e) {
            throw new VDiskException(e);
        }
        copy(new ByteArrayInputStream(thumb.toByteArray()), os, thumb.size(), listener);
        return new VDiskFileInfo();
    }

    public VDiskLink media(String path, boolean ssl) throws VDiskException {
        return new VDiskLink(link("media", path));
    }

    public String share(String path) throws VDiskException {
        return link("s", path);
    }

    private String link(String kind, String path) throws VDiskException {
        authorized();
        File file = existing(path);
        try {
            return StandInServer.link("sinavdisk", kind, new Entry(file).path);
        } catch (IOException e) {
            throw new VDiskException(e);
        }
    }

    private void authorized() throws VDiskException {
        AccessToken token = session.getAccessToken();
        int code = VDiskServer.check(token == null ? null : token.mAccessToken);
        if (code != 0) {
            throw new VDiskException(code, code == VDiskServer.TOKEN_EXPIRED ? "expired token" : "invalid token");
        }
    }

    private static File existing(String path) throws VDiskException {
        File file = new File(VDiskServer.root(), path);
        if (!file.exists()) {
            throw new VDiskException(40405, "not found: " + path);
        }
        return file;
    }

    /** A path that nothing holds yet, in a folder that exists. */
    private static File free(String path) throws VDiskException {
        File file = new File(VDiskServer.root(), path);
        if (file.exists()) {
            throw new VDiskException(file.isDirectory() ? 40314 : 40315, "already exists: " + path);
        }
        if (!file.getParentFile().isDirectory()) {
            throw new VDiskException(40003, "folder not found: " + path);
        }
        return file;
    }

    /** Copies in to out at the stand-in's speed, reporting to the listener; returns the count. */
    private static long copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws VDiskException {
        byte[] buffer = new byte[8192];
        long start = System.currentTimeMillis();
        long reported = start;
        long done = 0;
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && System.currentTimeMillis() - reported >= listener.progressInterval()) {
                    listener.onProgress(done, total);
                    reported = System.currentTimeMillis();
                }
                VDiskServer.pace(start, done);
            }
        } catch (IOException e) {
            throw new VDiskPartialFileException(done);
        }
        if (listener != null) {
            listener.onProgress(done, total);
        }
        return done;
    }

    public static class Account {
        public final long quota;
        public final long consumed;

        Account(long quota, long consumed) {
            this.quota = quota;
            this.consumed = consumed;
        }
    }

    public static class Entry {
        public long bytes;
        public String modified;
        public String path;
        public boolean isDir;
        public List<Entry> contents;

        Entry(File file) {
            path = "/" + VDiskServer.root().toPath().relativize(file.toPath()).toString()
                    .replace(File.separatorChar, '/');
            isDir = file.isDirectory();
            bytes = isDir ? 0 : file.length();
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            modified = format.format(file.lastModified());
        }
    }

    /** What getFile and getThumbnail fetched. */
    public static class VDiskFileInfo {
    }

    public static class VDiskLink {
        public final String url;

        VDiskLink(String url) {
            this.url = url;
        }
    }

    /** Takes the upload into a part file, which replaces the path once the whole length is in. */
    public class UploadRequest {
        private final String path;
        private final InputStream in;
        private final long length;
        private final ProgressListener listener;

        UploadRequest(String path, InputStream in, long length, ProgressListener listener) {
            this.path = path;
            this.in = in;
            this.length = length;
            this.listener = listener;
        }

        public Entry upload() throws VDiskException {
            File target = new File(VDiskServer.root(), path);
            if (target.isDirectory()) {
                throw new VDiskException(40314, "already exists: " + path);
            } else if (!target.getParentFile().isDirectory()) {
                throw new VDiskException(40003, "folder not found: " + path);
            } else if (length > VDiskServer.MAX_FILE) {
                throw new VDiskException(40608, "file too large: " + path);
            } else if (FileUtils.sizeOfDirectory(VDiskServer.root()) - target.length() + length > VDiskServer.QUOTA) {
                throw new VDiskException(50701, "quota used up");
            }
            File part = null;
            try {
                part = File.createTempFile("upload", ".part", StandInServer.store("sinavdisk-uploads"));
                try (OutputStream out = new FileOutputStream(part)) {
                    if (copy(in, out, length, listener) < length) {
                        throw new VDiskPartialFileException(part.length());
                    }
                }
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new VDiskException(e);
            } finally {
                FileUtils.deleteQuietly(part);
            }
            return new Entry(target);
        }

        /** Ends a running upload: its next read fails. */
        public void abort() {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public enum ThumbSize {
        ICON_191x191(191, 191);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
