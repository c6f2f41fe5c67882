/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which no reachable registry
 * serves: the API calls the node makes. They do their work on the cloud's files, kept in
 * StandInServer.store("dropbox") (see standin.DropboxServer), and answer with the v1 API's errors
 * (404 for a missing path, 403 for a name already taken), or fail as offline while
 * DropboxServer.online is false.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import org.apache.commons.io.FileUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import standin.DropboxServer;
import standin.StandInServer;

public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Account accountInfo() throws DropboxException {
        connect();
        return new Account(DropboxServer.UID, DropboxServer.USER, DropboxServer.QUOTA,
                FileUtils.sizeOfDirectory(DropboxServer.root()));
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        // fileLimit, hash and rev are ignored, so the full listing always comes back, unlike the
        // v1 API, which fails with 406 past the file limit, answers 304 when the hash is
        // unchanged, and gives an older revision when rev names one.
        File file = existing(path);
        Entry entry = new Entry(file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            for (File child : file.listFiles()) {
                entry.contents.add(new Entry(child));
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = free(path, "A file or folder already exists at path '" + path + "'");
        folder.mkdirs();
        return new Entry(folder);
    }

    public void delete(String path) throws DropboxException {
        FileUtils.deleteQuietly(existing(path));
    }

    public Entry move(String from, String to) throws DropboxException {
        File source = existing(from);
        File target = free(to, "A file with that name already exists at path '" + to + "'");
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new Entry(target);
    }

    public Entry copy(String from, String to) throws DropboxException {
        File source = existing(from);
        File target = free(to, "A file with that name already exists at path '" + to + "'");
        try {
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new Entry(target);
    }

    /** Writes the image scaled to fit the size, never enlarged. */
    public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format,
            ProgressListener listener) throws DropboxException {
        File file = existing(path);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new DropboxServerException(415, "Unsupported Media Type", "Not an image: '" + path + "'");
            }
            double scale = Math.min(1, Math.min((double) size.width / image.getWidth(),
                    (double) size.height / image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            ImageIO.write(scaled, format.name(), thumb);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        copy(new ByteArrayInputStream(thumb.toByteArray()), os, 0, thumb.size(), listener);
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = existing(path);
        try {
            return new DropboxInputStream(new FileInputStream(file), file.length());
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    public ChunkedUploader getChunkedUploader(InputStream is, long length) {
        return new ChunkedUploader(is, length);
    }

    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        return link("media", path);
    }

    public DropboxLink share(String path) throws DropboxException {
        return link("s", path);
    }

    private DropboxLink link(String kind, String path) throws DropboxException {
        try {
            return new DropboxLink(StandInServer.link("dropbox", kind, new Entry(existing(path)).path));
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static File existing(String path) throws DropboxException {
        connect();
        File file = new File(DropboxServer.root(), path);
        if (!file.exists()) {
            throw new DropboxServerException(404, "Not Found", "Path '" + path + "' not found");
        }
        return file;
    }

    private static File free(String path, String taken) throws DropboxException {
        connect();
        File file = new File(DropboxServer.root(), path);
        if (file.exists()) {
            throw new DropboxServerException(403, "Forbidden", taken);
        }
        return file;
    }

    /** Without a network the SDK's calls fail as the real SDK's do when the host can't be resolved. */
    private static void connect() throws DropboxException {
        if (!DropboxServer.online) {
            throw new DropboxException(new UnknownHostException(
                    "Unable to resolve host \"api.dropbox.com\": No address associated with hostname"));
        }
    }

    /** Copies in to out, reporting the running count (from done) to the listener; returns it. */
    private static long copy(InputStream in, OutputStream out, long done, long total,
            ProgressListener listener) throws DropboxException {
        byte[] buffer = new byte[8192];
        long reported = System.currentTimeMillis();
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && System.currentTimeMillis() - reported >= listener.progressInterval()) {
                    listener.onProgress(done, total);
                    reported = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            throw new DropboxPartialFileException(done);
        }
        if (listener != null) {
            listener.onProgress(done, total);
        }
        return done;
    }

    /**
     * The SDK's Account also carries the country, the referral link and the shared quota, which
     * are left out here; quotaNormal is the size of all stored files.
     */
    public static class Account {
        public final long uid;
        public final String displayName;
        public final long quota;
        public final long quotaNormal;

        Account(long uid, String displayName, long quota, long quotaNormal) {
            this.uid = uid;
            this.displayName = displayName;
            this.quota = quota;
            this.quotaNormal = quotaNormal;
        }
    }

    /**
     * The SDK's Entry also has hash, icon, mimeType, root, size and thumbExists, which are absent
     * here, and clientMtime is never set.
     */
    public static class Entry {
        public long bytes;
        public String modified;
        public String clientMtime;
        public String path;
        public String rev;
        public boolean isDir;
        public List<Entry> contents;

        Entry(File file) {
            path = "/" + DropboxServer.root().toPath().relativize(file.toPath()).toString()
                    .replace(File.separatorChar, '/');
            isDir = file.isDirectory();
            bytes = isDir ? 0 : file.length();
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            modified = format.format(file.lastModified());
            // The rev is the modification time in hex, so two saves within one millisecond share a
            // rev, unlike Dropbox, where each revision gets its own.
            rev = Long.toHexString(file.lastModified());
        }
    }

    public static class DropboxLink {
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        private final long length;

        DropboxInputStream(InputStream in, long length) {
            super(in);
            this.length = length;
        }

        public void copyStreamToOutput(OutputStream os, ProgressListener listener) throws DropboxException {
            copy(this, os, 0, length, listener);
        }
    }

    /** Takes the whole upload into a part file, which finish moves to its path. */
    public class ChunkedUploader {
        private final InputStream in;
        private final long length;
        private long offset;
        private File part;

        ChunkedUploader(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }

        public boolean isComplete() {
            return offset >= length;
        }

        public void upload(ProgressListener listener) throws DropboxException {
            connect();
            try {
                if (part == null) {
                    part = File.createTempFile("upload", ".part", StandInServer.store("dropbox-uploads"));
                }
                try (OutputStream out = new FileOutputStream(part, true)) {
                    offset = copy(in, out, offset, length, listener);
                }
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            if (offset < length) {
                throw new DropboxPartialFileException(offset);
            }
        }

        public Entry finish(String path, String parentRev) throws DropboxException {
            connect();
            if (part == null) {
                upload(null);
            }
            File target = new File(DropboxServer.root(), path);
            try {
                // parentRev is ignored and any file at the path is replaced, unlike the v1 API,
                // which saves under a conflicted-copy name when parentRev is not the file's latest
                // rev.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            return new Entry(target);
        }
    }

    public enum ThumbSize {
        ICON_32x32(32, 32), ICON_64x64(64, 64), ICON_128x128(128, 128), ICON_256x256(256, 256),
        BESTFIT_320x240(320, 240), BESTFIT_480x320(480, 320), BESTFIT_640x480(640, 480),
        BESTFIT_960x640(960, 640), BESTFIT_1024x768(1024, 768);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPEG, PNG
    }
}
