package com.melrolia.cloudagent2.node.sinavdisk;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.column;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.Host.write;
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
import android.net.Uri;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService.CancelableTask;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.StandInServer;
import standin.VDiskServer;

/** The Sina VDisk node's jobs, driven as a client app drives them, over the VDisk SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SinaVDiskTest {
    /**
     * Shared between the agent's callback thread and the test thread; each entry begins with a key
     * such as "quota" or "downProgress".
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Application app;
    private ICloudService cloud;
    private File root;
    private long id;
    private Uri files;
    private String appid;

    private final CloudServiceCallback callback = new CloudServiceCallback() {
        public void resListFile(String a, int s, long f) { results.add(new Object[] { "list", s }); }
        public void resCreateFolder(String a, int s, long p, String n, long newId) { results.add(new Object[] { "create", s, newId }); }
        public void resRenameFile(String a, int s, long f, String n) { results.add(new Object[] { "rename", s }); }
        public void resCopyFile(String a, int s, long[] f, long t) { results.add(new Object[] { "copy", s }); }
        public void resMoveFile(String a, int s, long[] f, long t) { results.add(new Object[] { "move", s }); }
        public void resDeleteFile(String a, int s, long[] f) { results.add(new Object[] { "delete", s }); }
        // Keeps used and total bytes but drops free, matching the quota assertion below.
        public void resQuota(String a, int s, long used, long free, long total) { results.add(new Object[] { "quota", s, used, total }); }
        public void resThumbnail(String a, int s, long f, String path) { results.add(new Object[] { "thumb", s, path }); }
        // Keeps the path or URL and the streaming flag; the MIME type and task id are dropped.
        public void resOpenFile(String a, int s, String path, long f, String mime, boolean streaming, String t) { results.add(new Object[] { "open", s, path, streaming }); }
        public void resLogoutCloud(String a) { results.add(new Object[] { "logout" }); }
        public void resDownloadFileProgress(String a, int p, long f, String path, String t) { results.add(new Object[] { "downProgress", p }); }
        public void resDownloadFileComplete(String a, int s, long f, String path, String t) { results.add(new Object[] { "down", s, path }); }
        public void resUploadFileProgress(String a, int p, String src, long f, String t) { results.add(new Object[] { "upProgress", p }); }
        public void resUploadFileComplete(String a, int s, String src, long f, String t, long newId) { results.add(new Object[] { "up", s, newId }); }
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
        files = SinaVDiskProvider.getFileContentUri(id);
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
        // data1 is the token expiry in epoch milliseconds and must be in the future right after
        // sign-in.
        assertTrue(Long.parseLong(account.data1) > System.currentTimeMillis());
        cloud.reqLogoutCloud(appid);
        await(results, "logout");
        assertNull(cloud.getCloudAccountInfoById(id));
    }

    @Test
    public void listsAndEditsFiles() throws Exception {
        write(new File(root, "docs/a.txt"), 10);
        list(0);
        long docs = row("/docs");
        list(docs);
        long a = row("/docs/a.txt");
        cloud.reqCreateFolder(appid, 0, "new");
        // The create callback's new id must match the provider row now stored for "/new".
        assertArrayEquals(new Object[] { "create", 0, row("/new") }, await(results, "create"));
        assertTrue(new File(root, "new").isDirectory());
        cloud.reqRenameFile(appid, a, "b.txt");
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(root, "docs/b.txt").isFile());
        // Renaming keeps the row id; only the path and name change.
        assertEquals(a, row("/docs/b.txt"));
        cloud.reqCopyFile(appid, new long[] { a }, row("/new"));
        assertEquals(0, await(results, "copy")[1]);
        assertTrue(new File(root, "new/b.txt").isFile() && row("/new/b.txt") > 0);
        cloud.reqMoveFile(appid, new long[] { a }, 0);
        assertEquals(0, await(results, "move")[1]);
        assertFalse(new File(root, "docs/b.txt").exists());
        // After moving to the root, the old path no longer resolves to a row and the new one does.
        assertTrue(new File(root, "b.txt").isFile() && row("/b.txt") > 0 && row("/docs/b.txt") < 0);
        cloud.reqDeleteFile(appid, new long[] { docs });
        assertEquals(0, await(results, "delete")[1]);
        assertFalse(new File(root, "docs").exists());
        assertTrue(row("/docs") < 0);
    }

    @Test
    public void uploadOverwritesAndDownloadsWithProgress() throws Exception {
        write(new File(root, "old.txt"), 10);
        write(new File(root, "up.bin"), 10);
        list(0);
        // A 10-byte up.bin already sits at the root, so the upload below goes onto an existing
        // name.
        long up = row("/up.bin");
        System.setProperty("standin.vdisk.rate", "400000");
        File big = new File(Host.folder("local"), "up.bin");
        write(big, 1 << 20);
        cloud.reqUploadFile(appid, big.getPath(), 0, false);
        await(results, "upProgress");
        // Uploading onto an existing name keeps its row, so the new id is the old row id and not a
        // fresh one.
        assertArrayEquals(new Object[] { "up", 0, up }, await(results, "up"));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(root, "up.bin").toPath()));
        cloud.reqDownloadFile(appid, up, Host.folder("down").getPath(), false);
        await(results, "downProgress");
        Object[] down = await(results, "down");
        assertEquals(0, down[1]);
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File((String) down[2]).toPath()));
    }

    @Test
    public void cancelsTransfers() throws Exception {
        System.setProperty("standin.vdisk.rate", "400000");
        File up = new File(Host.folder("local"), "up.bin");
        write(up, 1 << 20);
        // The upload returns its task id, which is the handle needed to cancel it.
        String task = cloud.reqUploadFile(appid, up.getPath(), 0, false);
        await(results, "upProgress");
        cloud.reqCancelUploadFile(appid, task);
        // A running transfer cancelled through the agent completes with 506.
        assertEquals(506, await(results, "up")[1]);
        File parts = StandInServer.store("sinavdisk-uploads");
        waitFor(() -> parts.list().length == 0);
        assertFalse(new File(root, "up.bin").exists());

        write(new File(root, "big.bin"), 1 << 20);
        list(0);
        File target = new File(Host.folder("down"), "big.bin");
        task = cloud.reqDownloadFile(appid, row("/big.bin"), target.getParent(), false);
        await(results, "downProgress");
        cloud.reqCancelDownloadFile(appid, task);
        assertEquals(506, await(results, "down")[1]);
        // The node deletes the partly written download after cancelling, possibly after reporting,
        // so absence is polled.
        waitFor(() -> !target.exists());
    }

    @Test
    public void transfersCancelledBeforeTheyRunStop() throws Exception {
        // The node service is started on its own so tasks can be built directly and cancelled
        // before they ever run.
        SinaVDiskService node = Robolectric.setupService(SinaVDiskService.class);
        File up = new File(Host.folder("local"), "up.bin");
        write(up, 10);
        CancelableTask upload = node.createUploadFileTask(id, "up", up.getPath(), 0, "up.bin", new IUploadCallback.Stub() {
            public void resUploadFileProgress(long b, String src, long f, String t) { }
            public void resUploadFileComplete(int s, String src, long f, String t, long newId) { results.add(new Object[] { "up", s }); }
        });
        upload.cancel();
        // run after cancel must not transfer anything; the task reports 502 instead and leaves no
        // file at the root.
        upload.run();
        assertEquals(502, await(results, "up")[1]);
        assertFalse(new File(root, "up.bin").exists());
        write(new File(root, "a.txt"), 10);
        list(0);
        File target = new File(Host.folder("down"), "a.txt");
        // Same check for a download: cancelled before running, it reports 502 and never creates
        // the target.
        CancelableTask download = node.createDownloadFileTask(id, "down", row("/a.txt"), target.getPath(), new IDownloadCallback.Stub() {
            public void resDownloadFileProgress(long b, long f, String path, String t) { }
            public void resDownloadFileComplete(int s, long f, String path, String t) { results.add(new Object[] { "down", s }); }
        });
        download.cancel();
        download.run();
        assertEquals(502, await(results, "down")[1]);
        assertFalse(target.exists());
    }

    @Test
    public void servesThumbnailQuotaShareLinkAndStream() throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        byte[] clip = write(new File(root, "clip.mp4"), 1000);
        list(0);
        cloud.reqThumbnail(appid, row("/pic.png"), 100, 100);
        Object[] thumb = await(results, "thumb");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
        cloud.reqQuota(appid);
        assertArrayEquals(new Object[] { "quota", 0, FileUtils.sizeOfDirectory(root), VDiskServer.QUOTA }, await(results, "quota"));
        assertArrayEquals(clip, fetch(cloud.getSharedUrl(appid, row("/clip.mp4"))));
        cloud.reqOpenFile(appid, row("/clip.mp4"));
        Object[] open = await(results, "open");
        // For the mp4 the node answers with streaming set and a URL in place of a local path,
        // which is fetched to check its bytes.
        assertEquals(true, open[3]);
        assertArrayEquals(clip, fetch((String) open[2]));
    }

    @Test
    public void refreshesAnExpiredTokenAndReportsARefusedOne() throws Exception {
        CloudAccountInfo before = cloud.getCloudAccountInfoById(id);
        CloudAccountInfo change = new CloudAccountInfo();
        // Setting the expiry to 0 makes the token look expired, so the next listing refreshes it
        // first.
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
        // A refused token makes the listing report 505, and the node posts exactly one
        // notification about it.
        assertEquals(505, await(results, "list")[1]);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void mapsServerErrors() throws Exception {
        write(new File(root, "a.txt"), 10);
        write(new File(root, "b.txt"), 10);
        new File(root, "dir").mkdir();
        list(0);
        cloud.reqCreateFolder(appid, 0, "a.txt");
        // Creating a folder whose name is taken by a file reports 504.
        assertEquals(504, await(results, "create")[1]);
        new File(root, "a.txt").delete();
        // a batch reports its first failure
        long[] both = { row("/a.txt"), row("/b.txt") };
        cloud.reqCopyFile(appid, both, row("/dir"));
        // a.txt was removed on disk after listing, so its row names an item the server no longer
        // has, and each batch containing it reports 100; b.txt ends up gone from the root.
        assertEquals(100, await(results, "copy")[1]);
        cloud.reqMoveFile(appid, both, row("/dir"));
        assertEquals(100, await(results, "move")[1]);
        cloud.reqDeleteFile(appid, both);
        assertEquals(100, await(results, "delete")[1]);
        assertFalse(new File(root, "b.txt").exists());
    }

    private void list(long folderId) throws Exception {
        cloud.reqListFile(appid, folderId, false);
        assertEquals(0, await(results, "list")[1]);
    }

    /** The row holding path, with its name column matching; -1 if none. */
    private long row(String path) {
        long row = rowId(files, path);
        return row > 0 && path.substring(path.lastIndexOf('/') + 1).equals(column(files, "_id", row, "name")) ? row : -1;
    }

    private static byte[] fetch(String url) throws Exception {
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
