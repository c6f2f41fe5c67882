package com.melrolia.cloudagent2.node.sinavdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;
import standin.VDiskServer;

/** The Sina VDisk node's jobs, driven as a client app drives them, over the VDisk SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SinaVDiskTest {
    private final Map<String, Object[]> got = new ConcurrentHashMap<String, Object[]>();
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
        public void resOpenFile(String a, int s, String path, long f, String mime, boolean streaming, String t) { got.put("open", new Object[] { s, path, streaming }); }
        public void resLogoutCloud(String a) { got.put("logout", new Object[0]); }
        public void resDownloadFileProgress(String a, int p, long f, String path, String t) { got.put("downProgress", new Object[] { p }); }
        public void resDownloadFileComplete(String a, int s, long f, String path, String t) { got.put("down", new Object[] { s, path }); }
        public void resUploadFileProgress(String a, int p, String src, long f, String t) { got.put("upProgress", new Object[] { p }); }
        public void resUploadFileComplete(String a, int s, String src, long f, String t, long newId) { got.put("up", new Object[] { s, newId }); }
    };

    /** Signs in on the node's login screen, as after picking Sina VDisk in the cloud picker. */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        root = VDiskServer.root();
        FileUtils.cleanDirectory(root);
        cloud = Host.agent();
        Activity login = Robolectric.buildActivity(SinaVDiskLoginMainActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        id = cloud.getCloudAccountInfosByType("com.melrolia.cloudagent2.node.sinavdisk")[0].id;
        appid = "test/" + id;
        cloud.registerCallback(appid, callback);
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.vdisk.rate");
    }

    @Test
    public void signInStoresTheAccountAndLogoutRemovesIt() throws Exception {
        CloudAccountInfo account = cloud.getCloudAccountInfoById(id);
        assertEquals(VDiskServer.USER, account.displayName);
        assertTrue(Long.parseLong(account.data1) > System.currentTimeMillis());
        cloud.reqLogoutCloud(appid);
        take("logout");
        assertNull(cloud.getCloudAccountInfoById(id));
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
        cloud.reqRenameFile(appid, a, "b.txt");
        assertEquals(0, take("rename")[0]);
        assertTrue(new File(root, "docs/b.txt").isFile());
        assertEquals(a, row("/docs/b.txt"));
        cloud.reqCopyFile(appid, new long[] { a }, row("/new"));
        assertEquals(0, take("copy")[0]);
        assertTrue(new File(root, "new/b.txt").isFile() && row("/new/b.txt") > 0);
        cloud.reqMoveFile(appid, new long[] { a }, 0);
        assertEquals(0, take("move")[0]);
        assertFalse(new File(root, "docs/b.txt").exists());
        assertTrue(new File(root, "b.txt").isFile() && row("/b.txt") > 0 && row("/docs/b.txt") < 0);
        cloud.reqDeleteFile(appid, new long[] { docs });
        assertEquals(0, take("delete")[0]);
        assertFalse(new File(root, "docs").exists());
        assertTrue(row("/docs") < 0);
    }

    @Test
    public void uploadOverwritesAndDownloadsWithProgress() throws Exception {
        write("old.txt", 10);
        write("up.bin", 10);
        list(0);
        long up = row("/up.bin");
        System.setProperty("standin.vdisk.rate", "400000");
        File big = local(1 << 20);
        cloud.reqUploadFile(appid, big.getPath(), 0, false);
        assertArrayEquals(new Object[] { 0, up }, take("up"));
        assertTrue(got.containsKey("upProgress"));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(root, "up.bin").toPath()));
        cloud.reqDownloadFile(appid, up, Host.folder("down").getPath(), false);
        Object[] down = take("down");
        assertEquals(0, down[0]);
        assertTrue(got.containsKey("downProgress"));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File((String) down[1]).toPath()));
    }

    @Test
    public void cancelsTransfers() throws Exception {
        System.setProperty("standin.vdisk.rate", "400000");
        String task = cloud.reqUploadFile(appid, local(1 << 20).getPath(), 0, false);
        take("upProgress");
        cloud.reqCancelUploadFile(appid, task);
        assertEquals(506, take("up")[0]);
        File parts = StandInServer.store("sinavdisk-uploads");
        waitFor(() -> parts.list().length == 0);
        assertFalse(new File(root, "up.bin").exists());

        write("big.bin", 1 << 20);
        list(0);
        File target = new File(Host.folder("down"), "big.bin");
        task = cloud.reqDownloadFile(appid, row("/big.bin"), target.getParent(), false);
        take("downProgress");
        cloud.reqCancelDownloadFile(appid, task);
        assertEquals(506, take("down")[0]);
        waitFor(() -> !target.exists());
    }

    @Test
    public void servesThumbnailQuotaShareLinkAndStream() throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        File clip = write("clip.mp4", 1000);
        list(0);
        cloud.reqThumbnail(appid, row("/pic.png"), 100, 100);
        Object[] thumb = take("thumb");
        assertEquals(0, thumb[0]);
        assertNotNull(ImageIO.read(new File((String) thumb[1])));
        cloud.reqQuota(appid);
        assertArrayEquals(new Object[] { 0, FileUtils.sizeOfDirectory(root), VDiskServer.QUOTA }, take("quota"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), fetch(cloud.getSharedUrl(appid, row("/clip.mp4"))));
        cloud.reqOpenFile(appid, row("/clip.mp4"));
        Object[] open = take("open");
        assertEquals(true, open[2]);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), fetch((String) open[1]));
    }

    @Test
    public void refreshesAnExpiredTokenAndReportsARefusedOne() throws Exception {
        CloudAccountInfo before = cloud.getCloudAccountInfoById(id);
        CloudAccountInfo change = new CloudAccountInfo();
        change.data1 = "0";
        cloud.updateAccount(id, change);
        list(0);
        CloudAccountInfo after = cloud.getCloudAccountInfoById(id);
        assertNotEquals(before.accessToken, after.accessToken);
        assertTrue(Long.parseLong(after.data1) > System.currentTimeMillis());
        // the refresh ended the old token
        change = new CloudAccountInfo();
        change.accessToken = before.accessToken;
        cloud.updateAccount(id, change);
        cloud.reqListFile(appid, 0, false);
        assertEquals(505, take("list")[0]);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void mapsServerErrors() throws Exception {
        write("a.txt", 10);
        write("b.txt", 10);
        new File(root, "dir").mkdir();
        list(0);
        cloud.reqCreateFolder(appid, 0, "a.txt");
        assertEquals(504, take("create")[0]);
        new File(root, "a.txt").delete();
        // a batch reports its first failure
        long[] both = { row("/a.txt"), row("/b.txt") };
        cloud.reqCopyFile(appid, both, row("/dir"));
        assertEquals(100, take("copy")[0]);
        cloud.reqMoveFile(appid, both, row("/dir"));
        assertEquals(100, take("move")[0]);
        cloud.reqDeleteFile(appid, both);
        assertEquals(100, take("delete")[0]);
        assertFalse(new File(root, "b.txt").exists());
    }

    private void list(long folderId) throws Exception {
        cloud.reqListFile(appid, folderId, false);
        assertEquals(0, take("list")[0]);
    }

    /** The row holding path, with its name column matching; -1 if none. */
    private long row(String path) {
        try (Cursor c = app.getContentResolver().query(SinaVDiskProvider.getFileContentUri(id), new String[] { "_id" },
                "_data=? AND name=?", new String[] { path, path.substring(path.lastIndexOf('/') + 1) }, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** A file of size random bytes in the cloud. */
    private File write(String path, int size) throws Exception {
        return write(new File(root, path), size);
    }

    /** A local up.bin of size random bytes. */
    private static File local(int size) throws Exception {
        return write(new File(Host.folder("local"), "up.bin"), size);
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return Files.write(file.toPath(), bytes).toFile();
    }

    private static byte[] fetch(String url) throws Exception {
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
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
            // the agent's delayed messages run on the looper clock, kept near the real one
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
