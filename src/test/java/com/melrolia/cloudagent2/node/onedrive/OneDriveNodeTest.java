package com.melrolia.cloudagent2.node.onedrive;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.webkit.WebView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;
import com.melrolia.onedrive.api.OneDriveClient;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.LiveApi;
import standin.StandInServer;

/** The OneDrive node's jobs, driven as a client app drives them, against the Live stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveNodeTest {
    /**
     * Filled from the agent's callback thread and drained by the test thread; each entry starts
     * with a key such as "create" or "upProgress", followed by the status and any path or new id.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Set by the test thread and read in the progress callback, hence volatile; it asks for a
     * one-shot cancel of the transfer that first reports progress.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService cloud;
    private File root;
    private long id;
    private Uri files;
    private String appid;

    /**
     * Every result is recorded except progress, which goes through progress so it can also cancel;
     * the progress percentage is dropped and only the task id is used.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        public void resListFile(String a, int s, long f) { add("list", s); }
        public void resCreateFolder(String a, int s, long p, String n, long newId) { add("create", s, newId); }
        public void resRenameFile(String a, int s, long f, String n) { add("rename", s); }
        public void resCopyFile(String a, int s, long[] f, long t) { add("copy", s); }
        public void resMoveFile(String a, int s, long[] f, long t) { add("move", s); }
        public void resDeleteFile(String a, int s, long[] f) { add("delete", s); }
        public void resThumbnail(String a, int s, long f, String path) { add("thumb", s, path); }
        public void resLogoutCloud(String a) { add("logout"); }
        public void resDownloadFileProgress(String a, int p, long f, String path, String t) throws RemoteException { progress("down", t); }
        public void resDownloadFileComplete(String a, int s, long f, String path, String t) { add("down", s, path); }
        public void resUploadFileProgress(String a, int p, String src, long f, String t) throws RemoteException { progress("up", t); }
        public void resUploadFileComplete(String a, int s, String src, long f, String t, long newId) { add("up", s, newId); }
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
        // The login page is fetched by hand with redirects off, so its Location header (the
        // redirect carrying the code) can be handed to the WebView client as if the page had
        // navigated there.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The client must claim the redirect by returning true; it then finishes the activity,
        // which waitFor polls for.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        waitFor(login::isFinishing);
        // The cleaned store and a fresh agent leave exactly one OneDrive account, the one just
        // created.
        id = cloud.getCloudAccountInfosByType(OneDriveConstants.CLOUD_TYPE)[0].id;
        files = OneDriveProvider.getFileContentUri(id);
        appid = "test/" + id;
        cloud.registerCallback(appid, callback);
    }

    @Test
    public void signInShowsTheNameAndQuotaAndLogoutRemovesTheAccount() throws Exception {
        write(new File(root, "a.txt"), 5000);
        assertEquals(LiveApi.USER_NAME, cloud.getCloudAccountInfoById(id).accountName);
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", id)).setup().get();
        // Expected summary is used bytes over quota, e.g. the 5000-byte a.txt against
        // LiveApi.QUOTA, formatted by the activity's own helper so the strings match.
        String usage = AccountDetailActivity.getFileSizeString(5000) + " / " + AccountDetailActivity.getFileSizeString(LiveApi.QUOTA);
        // The detail screen loads usage in the background, so the summary is polled rather than
        // read once.
        waitFor(() -> usage.equals(String.valueOf(detail.getPreferenceScreen().findPreference("pref_account_usage").getSummary())));
        cloud.reqLogoutCloud(appid);
        await(results, "logout");
        assertEquals(0, cloud.getCloudAccountInfosByType(OneDriveConstants.CLOUD_TYPE).length);
    }

    @Test
    public void listsAndEditsFiles() throws Exception {
        write(new File(root, "docs/a.txt"), 10);
        list(0);
        long docs = rowId(files, "/docs");
        list(docs);
        long a = rowId(files, "/docs/a.txt");
        cloud.reqCreateFolder(appid, 0, "new");
        // The create callback carries the new id, which must equal the provider row now stored for
        // "/new".
        assertArrayEquals(new Object[] { "create", 0, rowId(files, "/new") }, await(results, "create"));
        assertTrue(new File(root, "new").isDirectory());
        cloud.reqCreateFolder(appid, 0, "new");
        // Creating a name that already exists is reported as 504 rather than 0.
        assertEquals(504, await(results, "create")[1]);
        cloud.reqRenameFile(appid, a, "b.txt");
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(root, "docs/b.txt").isFile());
        // Renaming keeps the same provider row and only its path and name change.
        assertEquals(a, rowId(files, "/docs/b.txt"));
        assertEquals("b.txt", column(files, "_id", a, "name"));
        cloud.reqCopyFile(appid, new long[] { a }, rowId(files, "/new"));
        assertEquals(0, await(results, "copy")[1]);
        assertTrue(new File(root, "new/b.txt").isFile() && rowId(files, "/new/b.txt") > 0);
        cloud.reqCopyFile(appid, new long[] { a }, rowId(files, "/new"));
        // Copying onto a name already in the target reports 1, and moving onto it does the same
        // below while leaving the source row where it was.
        assertEquals(1, await(results, "copy")[1]);
        cloud.reqMoveFile(appid, new long[] { a }, rowId(files, "/new"));
        assertEquals(1, await(results, "move")[1]);
        assertEquals(a, rowId(files, "/docs/b.txt"));
        cloud.reqMoveFile(appid, new long[] { a }, 0);
        assertEquals(0, await(results, "move")[1]);
        assertTrue(new File(root, "b.txt").isFile() && !new File(root, "docs/b.txt").exists());
        assertTrue(rowId(files, "/b.txt") > 0 && rowId(files, "/docs/b.txt") < 0);
        assertTrue(new File(root, "b.txt").delete());
        cloud.reqDeleteFile(appid, new long[] { rowId(files, "/b.txt"), docs });
        // The batch reports 100 for the missing file, yet the docs folder in the same batch is
        // still deleted on disk and in the provider.
        assertEquals(100, await(results, "delete")[1]);
        assertFalse(new File(root, "docs").exists());
        assertTrue(rowId(files, "/docs") < 0);
    }

    @Test
    public void clientCopiesAndMovesIntoTheTargetFolder() throws Exception {
        write(new File(root, "a.txt"), 10);
        write(new File(root, "b.txt"), 20);
        assertTrue(new File(root, "c").mkdir() && new File(root, "m").mkdir());
        list(0);
        // The Live client is used directly with the stored token, addressing items by their
        // server_id column, to check that one copy call can carry several sources.
        OneDriveClient client = new OneDriveClient(cloud.getCloudAccountInfoById(id).accessToken);
        String a = column(files, "_data", "/a.txt", "server_id");
        String b = column(files, "_data", "/b.txt", "server_id");
        assertEquals(0, client.copyFile(column(files, "_data", "/c", "server_id"), new String[] { a, b })
                .getSimplefiedResponse().getErrorCode());
        assertTrue(new File(root, "c/a.txt").isFile() && new File(root, "c/b.txt").isFile() && new File(root, "a.txt").isFile());
        assertEquals(0, client.moveFile(column(files, "_data", "/m", "server_id"), new String[] { a })
                .getSimplefiedResponse().getErrorCode());
        assertTrue(new File(root, "m/a.txt").isFile() && !new File(root, "a.txt").exists());
    }

    @Test
    public void uploadsAndDownloadsWithProgressAndRefusesAFileOverTheLimit() throws Exception {
        write(new File(root, "docs/old.txt"), 10);
        list(0);
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 300000);
        LiveApi.hold = new CountDownLatch(1);
        cloud.reqUploadFile(appid, local.getPath(), rowId(files, "/docs"), false);
        await(results, "upProgress");
        LiveApi.hold.countDown();
        Object[] up = await(results, "up");
        assertEquals(0, up[1]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root, "docs/up.bin").toPath()));
        // The upload's new id is the row the provider now holds for the uploaded path.
        assertEquals(rowId(files, "/docs/up.bin"), up[2]);
        LiveApi.hold = new CountDownLatch(1);
        cloud.reqDownloadFile(appid, (Long) up[2], Host.folder("down").getPath(), false);
        await(results, "downProgress");
        LiveApi.hold.countDown();
        Object[] down = await(results, "down");
        assertEquals(0, down[1]);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File((String) down[2]).toPath()));
        try (RandomAccessFile big = new RandomAccessFile(local, "rw")) {
            // Grows the file to 100,000,001 bytes, one byte past 100,000,000, without writing
            // data; the node refuses it with 507 and nothing reaches the store.
            big.setLength(100000001L);
        }
        cloud.reqUploadFile(appid, local.getPath(), 0, false);
        assertEquals(507, await(results, "up")[1]);
        assertFalse(new File(root, "up.bin").exists());
    }

    @Test
    public void cancelsTransfers() throws Exception {
        // the agent reports a running transfer's cancel as 506; the node stops sending
        LiveApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        File local = new File(Host.folder("up"), "up.bin");
        // 16 << 20 is 16,777,216 bytes, large enough that the transfer is still running when the
        // first progress report triggers the cancel.
        write(local, 16 << 20);
        cloud.reqUploadFile(appid, local.getPath(), 0, false);
        assertEquals(506, await(results, "up")[1]);
        LiveApi.hold.countDown();
        Thread.sleep(1000);
        assertFalse(new File(root, "up.bin").exists());
        write(new File(root, "big.bin"), 300000);
        list(0);
        LiveApi.hold = new CountDownLatch(1);
        cancelOnProgress = true;
        File folder = Host.folder("down");
        cloud.reqDownloadFile(appid, rowId(files, "/big.bin"), folder.getPath(), false);
        assertEquals(506, await(results, "down")[1]);
        LiveApi.hold.countDown();
        // The node removes the partial download after cancelling, possibly after reporting 506, so
        // absence is polled.
        waitFor(() -> !new File(folder, "big.bin").exists());
    }

    @Test
    public void servesThumbnailAndShareLink() throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        byte[] doc = write(new File(root, "doc.txt"), 1000);
        list(0);
        // A 400x300 image is asked for at 100x100; only the result being a readable image is
        // checked, not its size.
        cloud.reqThumbnail(appid, rowId(files, "/pic.png"), 100, 100);
        Object[] thumb = await(results, "thumb");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
        String link = cloud.getSharedUrl(appid, rowId(files, "/doc.txt"));
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
        assertArrayEquals(doc, new URL(link).openStream().readAllBytes());
    }

    @Test
    public void refreshesAnExpiredTokenBeforeTheNextCall() throws Exception {
        CloudAccountInfo change = new CloudAccountInfo();
        change.accessToken = "expired";
        // data1 holds the token's expiry in epoch milliseconds, so "0" makes it long expired and
        // the next call must refresh first.
        change.data1 = "0";
        cloud.updateAccount(id, change);
        list(0);
        CloudAccountInfo after = cloud.getCloudAccountInfoById(id);
        assertNotEquals("expired", after.accessToken);
        // The new expiry must lie more than 3,000,000 ms (50 minutes) in the future.
        assertTrue(Long.parseLong(after.data1) > System.currentTimeMillis() + 3000000);
        // a refresh token Live refuses is a failure and leaves the stored token alone
        assertNotEquals(0, (int) Host.call(() -> new OneDriveAccessUtility(app, id).updateTokenByRefreshToken("revoked")));
        assertEquals(after.accessToken, cloud.getCloudAccountInfoById(id).accessToken);
    }

    /**
     * Records key plus "Progress" for each report; the flag is cleared before cancelling so only
     * the first report cancels, using the task id the report carries.
     */
    private void progress(String key, String task) throws RemoteException {
        add(key + "Progress");
        if (cancelOnProgress) {
            cancelOnProgress = false;
            if (key.equals("up")) {
                cloud.reqCancelUploadFile(appid, task);
            } else {
                cloud.reqCancelDownloadFile(appid, task);
            }
        }
    }

    /**
     * Lists one folder, filling the provider with its children, and requires status 0.
     */
    private void list(long folderId) throws Exception {
        cloud.reqListFile(appid, folderId, false);
        assertEquals(0, await(results, "list")[1]);
    }

    private void add(Object... result) {
        results.add(result);
    }
}
