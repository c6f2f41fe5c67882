package com.melrolia.cloudagent2.node.foxdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.FoxCloudApi;
import standin.StandInServer;

/** The FoxDriver node's jobs, driven as a client app drives them, against the FoxCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoxDriverNodeTest {
    private static final String TYPE = FoxDriverProvider.AUTHORITY;
    private final Map<String, Object[]> got = new ConcurrentHashMap<String, Object[]>();
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService cloud;
    private File root;
    private long id;
    private String appid;

    private final CloudServiceCallback callback = new CloudServiceCallback() {
        public void resListFile(String a, int s, long f) { got.put("list", new Object[] { s }); }
        public void resCreateFolder(String a, int s, long p, String n, long newId) { got.put("create", new Object[] { s, newId }); }
        public void resRenameFile(String a, int s, long f, String n) { got.put("rename", new Object[] { s }); }
        public void resCopyFile(String a, int s, long[] f, long t) { got.put("copy", new Object[] { s }); }
        public void resMoveFile(String a, int s, long[] f, long t) { got.put("move", new Object[] { s }); }
        public void resDeleteFile(String a, int s, long[] f) { got.put("delete", new Object[] { s }); }
        public void resQuota(String a, int s, long used, long free, long total) { got.put("quota", new Object[] { s, used, total }); }
        public void resThumbnail(String a, int s, long f, String path) { got.put("thumb", new Object[] { s, path }); }
        public void resLogoutCloud(String a) { got.put("logout", new Object[0]); }
        public void resDownloadFileProgress(String a, int p, long f, String path, String t) throws RemoteException { progress("down", t); }
        public void resDownloadFileComplete(String a, int s, long f, String path, String t) { got.put("down", new Object[] { s, path }); }
        public void resUploadFileProgress(String a, int p, String src, long f, String t) throws RemoteException { progress("up", t); }
        public void resUploadFileComplete(String a, int s, String src, long f, String t, long newId) { got.put("up", new Object[] { s, newId }); }
    };

    /**
     * Signs in from the cloud picker: the agent opens the login screen; the sign-in page, opened
     * as a browser would, sends its code to the login's OAuthService port.
     */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        cloud = Host.agent();
        root = StandInServer.store("foxdriver");
        FileUtils.cleanDirectory(root);
        FoxCloudApi.hold = null;
        cloud.startLoginActivity(TYPE);
        FoxDriverLoginActivity login = Robolectric.buildActivity(FoxDriverLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView web = login.findViewById(R.id.webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        URL redirect = new URL(page.getHeaderField("Location"));
        // OAuthService may still be opening its port
        waitFor(() -> {
            try (Socket browser = new Socket(redirect.getHost(), redirect.getPort())) {
                browser.getOutputStream().write(("GET " + redirect.getFile() + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
                return new String(browser.getInputStream().readNBytes(12)).equals("HTTP/1.1 200");
            } catch (IOException e) {
                return false;
            }
        });
        waitFor(login::isFinishing);
        id = cloud.getCloudAccountInfosByType(TYPE)[0].id;
        appid = "test/" + id;
        cloud.registerCallback(appid, callback);
    }

    @Test
    public void signInStoresTheUserAndQuotaServesItAndLogoutRemovesIt() throws Exception {
        write("a.txt", 5000);
        CloudAccountInfo account = cloud.getCloudAccountInfoById(id);
        assertEquals(FoxCloudApi.USER, account.accountName);
        assertEquals(FoxCloudApi.DISPLAY_NAME, account.displayName);
        assertEquals(Long.toString(FoxCloudApi.UPLOAD_LIMIT), account.data2);
        cloud.reqQuota(appid);
        assertArrayEquals(new Object[] { 0, 5000L, FoxCloudApi.QUOTA }, take("quota"));
        cloud.reqLogoutCloud(appid);
        take("logout");
        assertEquals(0, cloud.getCloudAccountInfosByType(TYPE).length);
    }

    @Test
    public void listsAndEditsFiles() throws Exception {
        write("docs/a.txt", 10);
        list(0);
        long docs = row("/docs");
        list(docs);
        long a = row("/docs/a.txt");
        cloud.reqCreateFolder(appid, 0, "new");
        assertArrayEquals(new Object[] { 0, row("/new") }, take("create"));
        assertTrue(new File(root, "new").isDirectory());
        cloud.reqCreateFolder(appid, 0, "new");
        assertEquals(504, take("create")[0]);
        cloud.reqRenameFile(appid, a, "b.txt");
        assertEquals(0, take("rename")[0]);
        assertTrue(new File(root, "docs/b.txt").isFile());
        assertEquals(a, row("/docs/b.txt"));
        assertEquals("b.txt", column(a, "name"));
        cloud.reqCopyFile(appid, new long[] { a }, row("/new"));
        assertEquals(0, take("copy")[0]);
        assertTrue(new File(root, "new/b.txt").isFile() && row("/new/b.txt") > 0);
        cloud.reqCopyFile(appid, new long[] { a }, row("/new"));
        assertEquals(504, take("copy")[0]);
        cloud.reqMoveFile(appid, new long[] { a }, 0);
        assertEquals(0, take("move")[0]);
        assertTrue(new File(root, "b.txt").isFile() && !new File(root, "docs/b.txt").exists());
        assertTrue(row("/b.txt") > 0 && row("/docs/b.txt") < 0);
        cloud.reqDeleteFile(appid, new long[] { docs });
        assertEquals(0, take("delete")[0]);
        assertFalse(new File(root, "docs").exists());
        assertTrue(row("/docs") < 0);
    }

    @Test
    public void uploadsAndDownloadsWithProgressAndRefusesAFileOverTheStoredLimit() throws Exception {
        write("docs/old.txt", 10);
        list(0);
        File local = local(300000);
        FoxCloudApi.hold = new CountDownLatch(1);
        cloud.reqUploadFile(appid, local.getPath(), row("/docs"), false);
        take("upProgress");
        FoxCloudApi.hold.countDown();
        Object[] up = take("up");
        assertEquals(0, up[0]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root, "docs/up.bin").toPath()));
        assertEquals(row("/docs/up.bin"), up[1]);
        FoxCloudApi.hold = new CountDownLatch(1);
        cloud.reqDownloadFile(appid, (Long) up[1], Host.folder("down").getPath(), false);
        take("downProgress");
        FoxCloudApi.hold.countDown();
        Object[] down = take("down");
        assertEquals(0, down[0]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File((String) down[1]).toPath()));
        cloud.reqUploadFile(appid, local.getPath(), row("/docs"), false);
        assertArrayEquals(new Object[] { 0, up[1] }, take("up"));
        Host.awaitTransfersEnd();
        try (RandomAccessFile big = new RandomAccessFile(local, "rw")) {
            big.setLength(FoxCloudApi.UPLOAD_LIMIT + 1);
        }
        cloud.reqUploadFile(appid, local.getPath(), 0, false);
        assertEquals(507, take("up")[0]);
        assertFalse(new File(root, "up.bin").exists());
    }

    @Test
    public void cancelsTransfers() throws Exception {
        // the agent reports a running transfer's cancel as 506; the node stops sending
        FoxCloudApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        cloud.reqUploadFile(appid, local(16 << 20).getPath(), 0, false);
        assertEquals(506, take("up")[0]);
        FoxCloudApi.hold.countDown();
        Thread.sleep(1000);
        assertFalse(new File(root, "up.bin").exists());
        write("big.bin", 300000);
        list(0);
        FoxCloudApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        File folder = Host.folder("down");
        cloud.reqDownloadFile(appid, row("/big.bin"), folder.getPath(), false);
        assertEquals(506, take("down")[0]);
        FoxCloudApi.hold.countDown();
        waitFor(() -> !new File(folder, "big.bin").exists());
    }

    @Test
    public void servesThumbnailAndShareLink() throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        File doc = write("doc.txt", 1000);
        list(0);
        cloud.reqThumbnail(appid, row("/pic.png"), 100, 100);
        Object[] thumb = take("thumb");
        assertEquals(0, thumb[0]);
        assertNotNull(ImageIO.read(new File((String) thumb[1])));
        String link = cloud.getSharedUrl(appid, row("/doc.txt"));
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), new URL(link).openStream().readAllBytes());
    }

    @Test
    public void refreshesAnExpiredTokenAndReportsARefusedOne() throws Exception {
        CloudAccountInfo change = new CloudAccountInfo();
        change.accessToken = "expired";
        change.data1 = "0";
        cloud.updateAccount(id, change);
        list(0);
        CloudAccountInfo after = cloud.getCloudAccountInfoById(id);
        assertNotEquals("expired", after.accessToken);
        assertTrue(Long.parseLong(after.data1) > System.currentTimeMillis() + 3000000);
        assertEquals(0, relogins());
        change = new CloudAccountInfo();
        change.refreshToken = "refused";
        change.data1 = "0";
        cloud.updateAccount(id, change);
        list(0);
        assertEquals(1, relogins());
    }

    /** The re-login notifications posted. */
    private long relogins() {
        String text = app.getString(R.string.foxcloud_relogin_message);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).count();
    }

    private void progress(String key, String task) throws RemoteException {
        got.put(key + "Progress", new Object[0]);
        if (cancelOnProgress) {
            cancelOnProgress = false;
            if (key.equals("up")) {
                cloud.reqCancelUploadFile(appid, task);
            } else {
                cloud.reqCancelDownloadFile(appid, task);
            }
        }
    }

    private void list(long folderId) throws Exception {
        cloud.reqListFile(appid, folderId, false);
        assertEquals(0, take("list")[0]);
    }

    private long row(String path) {
        try (Cursor c = app.getContentResolver().query(FoxDriverProvider.getFileContentUri(id), new String[] { "_id" },
                "_data=?", new String[] { path }, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private String column(long row, String column) {
        try (Cursor c = app.getContentResolver().query(FoxDriverProvider.getFileContentUri(id), new String[] { column },
                "_id=?", new String[] { Long.toString(row) }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private File write(String path, int size) throws Exception {
        return write(new File(root, path), size);
    }

    /** A local up.bin of size random bytes, in a folder of its own. */
    private static File local(int size) throws Exception {
        return write(new File(Host.folder("up"), "up.bin"), size);
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(file.toPath(), bytes).toFile();
    }

    /** Waits for the result named key and takes it. */
    private Object[] take(String key) throws Exception {
        waitFor(() -> got.containsKey(key));
        return got.remove(key);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the clock runs, so the agent's progress reports come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
