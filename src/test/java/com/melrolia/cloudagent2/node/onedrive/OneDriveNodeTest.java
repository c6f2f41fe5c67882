package com.melrolia.cloudagent2.node.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.LiveApi;
import standin.StandInServer;

/** The OneDrive node's jobs, driven as a client app drives them, against the Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveNodeTest {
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
        public void resThumbnail(String a, int s, long f, String path) { got.put("thumb", new Object[] { s, path }); }
        public void resLogoutCloud(String a) { got.put("logout", new Object[0]); }
        public void resDownloadFileProgress(String a, int p, long f, String path, String t) throws RemoteException { progress("down", t); }
        public void resDownloadFileComplete(String a, int s, long f, String path, String t) { got.put("down", new Object[] { s, path }); }
        public void resUploadFileProgress(String a, int p, String src, long f, String t) throws RemoteException { progress("up", t); }
        public void resUploadFileComplete(String a, int s, String src, long f, String t, long newId) { got.put("up", new Object[] { s, newId }); }
    };

    /** Signs in from the cloud picker: the agent opens the login screen, whose Live page redirects with a code. */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        cloud = Host.agent();
        root = StandInServer.store("onedrive");
        FileUtils.cleanDirectory(root);
        LiveApi.hold = null;
        cloud.startLoginActivity(OneDriveConstants.CLOUD_TYPE);
        OneDriveLoginActivity login = Robolectric.buildActivity(OneDriveLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView web = login.findViewById(R.id.onedrive_webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        waitFor(login::isFinishing);
        id = cloud.getCloudAccountInfosByType(OneDriveConstants.CLOUD_TYPE)[0].id;
        appid = "test/" + id;
        cloud.registerCallback(appid, callback);
    }

    @Test
    public void signInShowsTheNameAndQuotaAndLogoutRemovesTheAccount() throws Exception {
        write("a.txt", 5000);
        assertEquals(LiveApi.USER_NAME, cloud.getCloudAccountInfoById(id).accountName);
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", id)).setup().get();
        String usage = AccountDetailActivity.getFileSizeString(5000) + " / " + AccountDetailActivity.getFileSizeString(LiveApi.QUOTA);
        waitFor(() -> usage.equals(String.valueOf(detail.getPreferenceScreen().findPreference("pref_account_usage").getSummary())));
        cloud.reqLogoutCloud(appid);
        take("logout");
        assertEquals(0, cloud.getCloudAccountInfosByType(OneDriveConstants.CLOUD_TYPE).length);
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
        assertEquals(1, take("copy")[0]);
        cloud.reqMoveFile(appid, new long[] { a }, row("/new"));
        assertEquals(1, take("move")[0]);
        assertEquals(a, row("/docs/b.txt"));
        cloud.reqMoveFile(appid, new long[] { a }, 0);
        assertEquals(0, take("move")[0]);
        assertTrue(new File(root, "b.txt").isFile() && !new File(root, "docs/b.txt").exists());
        assertTrue(row("/b.txt") > 0 && row("/docs/b.txt") < 0);
        assertTrue(new File(root, "b.txt").delete());
        cloud.reqDeleteFile(appid, new long[] { row("/b.txt"), docs });
        assertEquals(100, take("delete")[0]);
        assertFalse(new File(root, "docs").exists());
        assertTrue(row("/docs") < 0);
    }

    @Test
    public void uploadsAndDownloadsWithProgressAndRefusesAFileOverTheLimit() throws Exception {
        write("docs/old.txt", 10);
        list(0);
        File local = local(300000);
        LiveApi.hold = new CountDownLatch(1);
        cloud.reqUploadFile(appid, local.getPath(), row("/docs"), false);
        take("upProgress");
        LiveApi.hold.countDown();
        Object[] up = take("up");
        assertEquals(0, up[0]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root, "docs/up.bin").toPath()));
        assertEquals(row("/docs/up.bin"), up[1]);
        LiveApi.hold = new CountDownLatch(1);
        cloud.reqDownloadFile(appid, (Long) up[1], Host.folder("down").getPath(), false);
        take("downProgress");
        LiveApi.hold.countDown();
        Object[] down = take("down");
        assertEquals(0, down[0]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File((String) down[1]).toPath()));
        try (RandomAccessFile big = new RandomAccessFile(local, "rw")) {
            big.setLength(100000001L);
        }
        cloud.reqUploadFile(appid, local.getPath(), 0, false);
        assertEquals(507, take("up")[0]);
        assertFalse(new File(root, "up.bin").exists());
    }

    @Test
    public void cancelsTransfers() throws Exception {
        // the agent reports a running transfer's cancel as 506; the node stops sending
        LiveApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        cloud.reqUploadFile(appid, local(16 << 20).getPath(), 0, false);
        assertEquals(506, take("up")[0]);
        LiveApi.hold.countDown();
        Thread.sleep(1000);
        assertFalse(new File(root, "up.bin").exists());
        write("big.bin", 300000);
        list(0);
        LiveApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        File folder = Host.folder("down");
        cloud.reqDownloadFile(appid, row("/big.bin"), folder.getPath(), false);
        assertEquals(506, take("down")[0]);
        LiveApi.hold.countDown();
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
    public void refreshesAnExpiredTokenBeforeTheNextCall() throws Exception {
        CloudAccountInfo change = new CloudAccountInfo();
        change.accessToken = "expired";
        change.data1 = "0";
        cloud.updateAccount(id, change);
        list(0);
        CloudAccountInfo after = cloud.getCloudAccountInfoById(id);
        assertNotEquals("expired", after.accessToken);
        assertTrue(Long.parseLong(after.data1) > System.currentTimeMillis() + 3000000);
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
        try (Cursor c = app.getContentResolver().query(OneDriveProvider.getFileContentUri(id), new String[] { "_id" },
                "_data=?", new String[] { path }, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private String column(long row, String column) {
        try (Cursor c = app.getContentResolver().query(OneDriveProvider.getFileContentUri(id), new String[] { column },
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

    /** Waits (running the main looper) for the result named key and takes it. */
    private Object[] take(String key) throws Exception {
        waitFor(() -> got.containsKey(key));
        return got.remove(key);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the clock runs, so the agent's progress reports come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
