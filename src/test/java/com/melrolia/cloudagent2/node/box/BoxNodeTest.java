/*
 * Signs into the Box node through its login screen and the Box library's OAuthActivity. It then
 * runs each file job through the ICloudService binder as a client app would, checking callback
 * statuses and the server store directory. setUp leaves one account whose store holds Docs/a.txt
 * and b.txt, and waits until the agent has rows for both. Callbacks push tagged arrays onto a
 * shared queue that tests wait on by tag, reading index 1 as the status. Some tests reach the
 * server over HTTP at the box.server address to revoke or check tokens.
 */
package com.melrolia.cloudagent2.node.box;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.run;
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

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.BoxApi;
import standin.StandInServer;

/** The Box node's jobs, driven as a client app does, against the stand-in Box server. */
@RunWith(RobolectricTestRunner.class)
public class BoxNodeTest {
    /**
     * Written from the callback thread and read on the test thread. Entries hold a tag, then the
     * status at index 1 and a path or new id at index 2.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Volatile so the callback thread sees the test's setting. Once it is set, the first progress
     * event of a transfer cancels that transfer by its own task id.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService agent;
    /**
     * Server-side folder of this account: a provider path such as /b.txt corresponds to
     * store/b.txt.
     */
    private File store;
    private long accountId;
    /**
     * Content URI of this account's file rows; rowId returns -1 for a path with no row.
     */
    private Uri files;
    private String appid;

    /**
     * No quota or open result is recorded here; quota is checked through AccountDetailActivity
     * instead.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        @Override
        public void resListFile(String a, int status, long folderId) {
            add("list", status);
        }

        @Override
        public void resCreateFolder(String a, int status, long parent, String name, long newFileId) {
            add("create", status, newFileId);
        }

        @Override
        public void resDeleteFile(String a, int status, long[] ids) {
            add("delete", status);
        }

        @Override
        public void resRenameFile(String a, int status, long fileId, String name) {
            add("rename", status);
        }

        @Override
        public void resCopyFile(String a, int status, long[] ids, long target) {
            add("copy", status);
        }

        @Override
        public void resMoveFile(String a, int status, long[] ids, long target) {
            add("move", status);
        }

        @Override
        public void resThumbnail(String a, int status, long fileId, String path) {
            add("thumbnail", status, path);
        }

        @Override
        public void resLogoutCloud(String a) {
            add("logout");
        }

        @Override
        public void resDownloadFileProgress(String a, int progress, long id, String path, String taskId) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelDownloadFile(appid, taskId);
            }
            add("downloadProgress");
        }

        @Override
        public void resDownloadFileComplete(String a, int status, long id, String path, String taskId) {
            add("download", status, path);
        }

        @Override
        public void resUploadFileProgress(String a, int progress, String path, long folder, String taskId) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelUploadFile(appid, taskId);
            }
            add("uploadProgress");
        }

        @Override
        public void resUploadFileComplete(String a, int status, String path, long folder, String taskId, long newId) {
            add("upload", status, newId);
        }
    };

    private void add(Object... result) {
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        store = StandInServer.store("box");
        // Emptied first so only the two files written next exist.
        FileUtils.cleanDirectory(store);
        write(new File(store, "Docs/a.txt"), 5);
        write(new File(store, "b.txt"), 5);
        agent = Host.agent();
        // sign in from the cloud picker: the agent opens the node's login screen
        run(() -> agent.startLoginActivity(BoxCloudConstants.BOX_CLOUD_TYPE));
        ActivityController<BoxCloudLoginActivity> screen = Robolectric.buildActivity(BoxCloudLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        BoxCloudLoginActivity login = screen.get();
        login.findViewById(R.id.btn_login).performClick();
        Intent oauthIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup().get();
        waitFor(oauth::isFinishing);
        // Both the result code and the result intent go back, because the token travels in the
        // intent's extras. The test then waits for the login screen to finish.
        shadowOf(login).receiveResult(oauthIntent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        waitFor(login::isFinishing);
        // Drives the finished screen through pause, stop and destroy before the account is read.
        screen.pause().stop().destroy();
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfosByType(BoxCloudConstants.BOX_CLOUD_TYPE)[0]);
        accountId = account.id;
        files = BoxCloudProvider.getFileContentUri(accountId);
        appid = account.getAppId(app, "test");
        agent.registerCallback(appid, callback);
        // the agent lists the new account's whole tree
        waitFor(() -> rowId(files, "/Docs/a.txt") > 0 && rowId(files, "/b.txt") > 0);
    }

    @After
    public void tearDown() {
        // Only downloadsWithProgress sets the rate, and System properties outlive a test, so it is
        // cleared after each one.
        System.clearProperty("standin.box.rate");
    }

    @Test
    public void signInAddsAccountWithItsName() throws Exception {
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfoById(accountId));
        // Name and display name must be BoxApi's LOGIN and NAME.
        assertEquals(BoxApi.LOGIN, account.accountName);
        assertEquals(BoxApi.NAME, account.displayName);
    }

    @Test
    public void failedSignInStaysAndTellsTheUser() throws Exception {
        run(() -> agent.startLoginActivity(BoxCloudConstants.BOX_CLOUD_TYPE));
        BoxCloudLoginActivity login = Robolectric.buildActivity(BoxCloudLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        Intent oauthIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup().get();
        waitFor(oauth::isFinishing);
        // the issued token is revoked before the screen fetches the user with it
        BoxAndroidOAuthData token = shadowOf(oauth).getResultIntent().getParcelableExtra("boxAndroidClient_oauth");
        HttpURLConnection revoke = (HttpURLConnection) new URL(System.getProperty("box.server") + "/oauth2/revoke").openConnection();
        revoke.setDoOutput(true);
        revoke.getOutputStream().write(("token=" + token.getAccessToken()).getBytes());
        assertEquals(200, revoke.getResponseCode());
        shadowOf(login).receiveResult(oauthIntent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        // Waits for either outcome, then requires that the screen stayed open with the
        // login-failed toast.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.toast_message_login_fail), ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btn_login).performClick(); // Login signs in anew
        assertNotNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void listsRootAndSubfolder() throws Exception {
        // New files are written directly, so root and Docs are each listed with the flag false
        // before both rows must exist.
        write(new File(store, "c.txt"), 3);
        write(new File(store, "Docs/d.txt"), 3);
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(0, await(results, "list")[1]);
        run(() -> agent.reqListFile(appid, rowId(files, "/Docs"), false));
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/c.txt") > 0 && rowId(files, "/Docs/d.txt") > 0);
    }

    @Test
    public void createsFolderOnceThenReportsItExists() throws Exception {
        // Folder 0 is the root. The callback's new id must equal the row for /New, and a second
        // create with the same name returns 504.
        run(() -> agent.reqCreateFolder(appid, 0, "New"));
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        assertEquals(rowId(files, "/New"), created[2]);
        assertTrue(new File(store, "New").isDirectory());
        run(() -> agent.reqCreateFolder(appid, 0, "New"));
        assertEquals(504, await(results, "create")[1]);
    }

    @Test
    public void renamesKeepingTheRow() throws Exception {
        // Rename must keep the same row id under the new path.
        long id = rowId(files, "/b.txt");
        run(() -> agent.reqRenameFile(appid, id, "c.txt"));
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(store, "c.txt").isFile() && !new File(store, "b.txt").exists());
        assertEquals(id, rowId(files, "/c.txt"));
    }

    @Test
    public void copiesIntoFolder() throws Exception {
        // Copy leaves b.txt at the root and adds a row under Docs.
        run(() -> agent.reqCopyFile(appid, new long[] { rowId(files, "/b.txt") }, rowId(files, "/Docs")));
        assertEquals(0, await(results, "copy")[1]);
        assertTrue(new File(store, "Docs/b.txt").isFile() && new File(store, "b.txt").isFile());
        assertTrue(rowId(files, "/Docs/b.txt") > 0);
    }

    @Test
    public void movesKeepingTheRow() throws Exception {
        // Move to folder 0 keeps the row id under /a.txt.
        long id = rowId(files, "/Docs/a.txt");
        run(() -> agent.reqMoveFile(appid, new long[] { id }, 0));
        assertEquals(0, await(results, "move")[1]);
        assertTrue(new File(store, "a.txt").isFile() && !new File(store, "Docs/a.txt").exists());
        assertEquals(id, rowId(files, "/a.txt"));
    }

    @Test
    public void deletesFolderAndFile() throws Exception {
        // Deleting Docs and b.txt empties the store and drops b.txt's row.
        run(() -> agent.reqDeleteFile(appid, new long[] { rowId(files, "/Docs"), rowId(files, "/b.txt") }));
        assertEquals(0, await(results, "delete")[1]);
        assertEquals(0, store.list().length);
        assertEquals(-1, rowId(files, "/b.txt"));
    }

    @Test
    public void uploadsWithProgress() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        // No rate property is set here; the 2000000-byte upload must still report progress before
        // completing.
        write(local, 2000000);
        call(() -> agent.reqUploadFile(appid, local.getPath(), rowId(files, "/Docs"), false));
        await(results, "uploadProgress");
        Object[] done = await(results, "upload");
        assertEquals(0, done[1]);
        assertArrayEquals(FileUtils.readFileToByteArray(local), Files.readAllBytes(new File(store, "Docs/up.bin").toPath()));
        assertEquals(rowId(files, "/Docs/up.bin"), done[2]);
    }

    @Test
    public void cancelsUpload() throws Exception {
        File local = new File(Host.folder("up"), "big.bin");
        write(local, 16000000); // more than the sockets buffer
        cancelOnProgress = true;
        call(() -> agent.reqUploadFile(appid, local.getPath(), 0, false));
        assertEquals(506, await(results, "upload")[1]); // the agent's status for a cancelled task
        Thread.sleep(1500); // an upload left running would have ended by now
        assertFalse(new File(store, "big.bin").exists());
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        System.setProperty("standin.box.rate", "1000000"); // the download lasts long enough for the agent to relay progress
        // Overwrites a.txt in the store without relisting. The existing row still downloads and
        // must carry the new 2000000 bytes.
        byte[] content = write(new File(store, "Docs/a.txt"), 2000000);
        File folder = Host.folder("down");
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/Docs/a.txt"), folder.getPath(), false));
        await(results, "downloadProgress");
        Object[] done = await(results, "download");
        assertEquals(0, done[1]);
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "a.txt").toPath()));
    }

    @Test
    public void cancelsDownload() throws Exception {
        // b.txt is made 4000000 bytes. The download is cancelled from its first progress event,
        // and after the pause no b.txt may be left in the download folder.
        write(new File(store, "b.txt"), 4000000);
        File folder = Host.folder("down");
        cancelOnProgress = true;
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/b.txt"), folder.getPath(), false));
        assertEquals(506, await(results, "download")[1]);
        Thread.sleep(1500);
        assertFalse(new File(folder, "b.txt").exists());
    }

    @Test
    public void thumbnailOfImage() throws Exception {
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(store, "pic.png"));
        // pic.png has no row until the root is listed.
        run(() -> agent.reqListFile(appid, 0, false));
        await(results, "list");
        run(() -> agent.reqThumbnail(appid, rowId(files, "/pic.png"), 64, 64));
        Object[] thumb = await(results, "thumbnail");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
    }

    @Test
    public void quotaShownOnAccountDetail() throws Exception {
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", accountId)).setup().get();
        // The expected summary is the store's total size as formatted by getFileSizeString,
        // followed by " / 10 GB". String.valueOf turns a summary not yet set into "null", so the
        // poll keeps comparing instead of throwing.
        String expected = AccountDetailActivity.getFileSizeString(FileUtils.sizeOfDirectory(store)) + " / 10 GB";
        waitFor(() -> expected.equals(String.valueOf(
                detail.getPreferenceScreen().findPreference("pref_account_usage").getSummary())));
    }

    @Test
    public void logoutRevokesTokenAndRemovesAccount() throws Exception {
        // The token is read before logout so it can be tried against users/me afterwards; the 401
        // shows the server no longer accepts it.
        String token = call(() -> agent.getCloudAccountInfoById(accountId)).accessToken;
        run(() -> agent.reqLogoutCloud(appid));
        await(results, "logout");
        assertEquals(0, call(() -> agent.getCloudAccountInfosByType(BoxCloudConstants.BOX_CLOUD_TYPE)).length);
        HttpURLConnection me = (HttpURLConnection) new URL(System.getProperty("box.server") + "/2.0/users/me").openConnection();
        me.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, me.getResponseCode());
    }

    @Test
    public void expiredTokenIsRefreshedAndStored() throws Exception {
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfoById(accountId));
        // The list must succeed with status 0 despite the bad access token. Both tokens stored
        // afterwards differ: the access token from "expired", the refresh token from its old
        // value.
        String refresh = account.refreshToken;
        account.accessToken = "expired";
        call(() -> agent.updateAccount(accountId, account));
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(0, await(results, "list")[1]);
        CloudAccountInfo stored = call(() -> agent.getCloudAccountInfoById(accountId));
        assertNotEquals("expired", stored.accessToken);
        assertNotEquals(refresh, stored.refreshToken);
    }

    @Test
    public void mapsLostLoginAndMissingItem() throws Exception {
        // The file is removed from the store but its row remains, so renaming returns 100. With
        // both tokens replaced, creating a folder returns 501.
        new File(store, "b.txt").delete();
        run(() -> agent.reqRenameFile(appid, rowId(files, "/b.txt"), "c.txt"));
        assertEquals(100, await(results, "rename")[1]);
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfoById(accountId));
        account.accessToken = "revoked";
        account.refreshToken = "revoked";
        call(() -> agent.updateAccount(accountId, account));
        run(() -> agent.reqCreateFolder(appid, 0, "New"));
        assertEquals(501, await(results, "create")[1]);
    }
}
