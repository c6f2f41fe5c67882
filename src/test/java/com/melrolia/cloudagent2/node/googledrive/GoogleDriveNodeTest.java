/*
 * Runs the Google Drive cloud node end to end under Robolectric: setUp seeds a Docs folder holding
 * a.txt and a root b.txt through DriveApi, signs in through the account picker and the consent
 * page, and waits until the agent has listed the new account. Each test then sends requests
 * through the ICloudService agent; the callback turns each answer into a tagged Object array on
 * one shared queue, and Host.await takes the tag expected. Results are checked in three places:
 * the callback values, the node's provider rows read with rowId and column, and the files and
 * .json metadata that the StandInServer store keeps under each server id. cancelOnProgress makes
 * the progress callbacks cancel their own task.
 */
package com.melrolia.cloudagent2.node.googledrive;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.column;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.Host.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.DriveApi;
import standin.StandInServer;

/** The Google Drive node's jobs, driven as a client app does, against the stand-in Drive server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveNodeTest {
    private static final String TYPE = GoogleDriveCloudProvider.AUTHORITY;
    /**
     * Added to the shadow AccountManager and returned by the picker; the sign-in test expects the
     * display name to be the part before the @.
     */
    private static final String USER = "ann@example.com";
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Read inside the progress callbacks; it is never cleared, so each progress report while it is
     * set sends another cancel request.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService agent;
    private File store;
    /**
     * Kept from setUp so the sign-in test can hand the same consent result to a second login.
     */
    private Intent consent;
    private long accountId;
    private Uri files;
    private String appid;
    /**
     * Server id returned by DriveApi.put for the seeded Docs folder; later puts use it as the
     * parent.
     */
    private String docs;

    /**
     * Each method reduces its call to a tag, the status and only the values the tests check, such
     * as the new id for create and upload or the path and streaming flag for open.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        public void resListFile(String a, int status, long folderId) { put("list", status); }
        public void resCreateFolder(String a, int status, long parent, String n, long id) { put("create", status, id); }
        public void resDeleteFile(String a, int status, long[] ids) { put("delete", status); }
        public void resRenameFile(String a, int status, long id, String n) { put("rename", status); }
        public void resCopyFile(String a, int status, long[] ids, long target) { put("copy", status); }
        public void resMoveFile(String a, int status, long[] ids, long target) { put("move", status); }
        public void resThumbnail(String a, int status, long id, String path) { put("thumbnail", status, path); }
        public void resLogoutCloud(String a) { put("logout"); }

        public void resOpenFile(String a, int status, String path, long id, String mime, boolean streaming, String t) {
            put("open", status, path, streaming);
        }

        public void resDownloadFileProgress(String a, int p, long id, String path, String task) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelDownloadFile(appid, task);
            }
            put("downloadProgress");
        }

        public void resDownloadFileComplete(String a, int status, long id, String p, String t) {
            put("download", status);
        }

        public void resUploadFileProgress(String a, int p, String path, long dir, String task) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelUploadFile(appid, task);
            }
            put("uploadProgress");
        }

        public void resUploadFileComplete(String a, int status, String path, long folder, String task, long id) {
            put("upload", status, id);
        }
    };

    private void put(Object... result) {
        results.add(result);
    }

    /** Signs in from the cloud picker: the host's Google account is picked, then access allowed on the consent page. */
    @Before
    public void setUp() throws Exception {
        app = Host.start();
        agent = Host.agent();
        store = StandInServer.store("googledrive");
        FileUtils.cleanDirectory(store);
        // DriveApi.put takes a parent id, a title and content; the Docs folder is put with null
        // content, the files with byte arrays.
        docs = DriveApi.put("root", "Docs", null);
        DriveApi.put(docs, "a.txt", new byte[5]);
        DriveApi.put("root", "b.txt", new byte[5]);
        // Puts a Google account on the device so the picker has one to return.
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.google"));
        GoogleDriveCloudLoginActivity login = pickAccount();
        // Waits for the intent the login starts for REQUEST_AUTHORIZATION; its data is the consent
        // page address fetched next.
        consent = startedForResult(login, GoogleDriveCloudLoginActivity.REQUEST_AUTHORIZATION);
        IOUtils.toByteArray(new URL(consent.getDataString())); // the user allows access
        // Returning RESULT_OK with the consent intent resumes the login, which then adds the
        // account and finishes.
        shadowOf(login).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(login::isFinishing);
        CloudAccountInfo account = agent.getCloudAccountInfosByType(TYPE)[0];
        accountId = account.id;
        files = GoogleDriveCloudProvider.getFileContentUri(accountId);
        // The client id is derived from the account and "test", and every request below is sent
        // under it.
        appid = account.getAppId(app, "test");
        agent.registerCallback(appid, callback);
        waitFor(() -> rowId(files, "/Docs/a.txt") > 0 && rowId(files, "/b.txt") > 0); // the agent lists the new account
        System.setProperty("standin.googledrive.rate", "400000"); // transfers last long enough to report progress
    }

    @Test
    public void signInAddsTheAccountOnceAndSaysWhenItIsAlreadyAdded() throws Exception {
        CloudAccountInfo account = agent.getCloudAccountInfoById(accountId);
        assertEquals(USER, account.accountName);
        assertEquals("ann", account.displayName);
        String logged = app.getString(R.string.toast_message_account_logged);
        GoogleDriveCloudLoginActivity again = pickAccount(); // access already allowed: no consent page
        // Counting 1 and then 2 shows that each repeat path toasts the logged message once and
        // that setUp's sign-in toasted none.
        waitFor(() -> ShadowToast.shownToastCount() == 1 && logged.equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(again).receiveResult(consent, Activity.RESULT_OK, null); // back from a consent page
        waitFor(() -> ShadowToast.shownToastCount() == 2 && logged.equals(ShadowToast.getTextOfLatestToast()));
        // Still one account of the type after both repeat sign-ins.
        assertEquals(1, agent.getCloudAccountInfosByType(TYPE).length);
    }

    @Test
    public void listsRootAndSubfolder() throws Exception {
        // Added on the server after setUp's listing, so their rows exist only once their folders
        // are listed again.
        DriveApi.put("root", "c.txt", new byte[3]);
        DriveApi.put(docs, "d.txt", new byte[3]);
        list(0);
        list(rowId(files, "/Docs"));
        assertTrue(rowId(files, "/c.txt") > 0 && rowId(files, "/Docs/d.txt") > 0);
        DriveApi.withdraw(USER); // the user withdraws the app's access
        agent.reqListFile(appid, 0, false);
        // With access withdrawn the list reports status 1, and rows from the last good listing
        // stay.
        assertEquals(1, await(results, "list")[1]);
        assertTrue(rowId(files, "/c.txt") > 0);
    }

    @Test
    public void createsFolder() throws Exception {
        agent.reqCreateFolder(appid, rowId(files, "/Docs"), "New");
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        assertEquals(rowId(files, "/Docs/New"), created[2]);
        // A created folder's stored metadata must carry the Drive folder mimeType.
        assertTrue(meta("/Docs/New").contains("\"mimeType\":\"application/vnd.google-apps.folder\""));
    }

    @Test
    public void renamesKeepingTheRow() throws Exception {
        long id = rowId(files, "/b.txt");
        agent.reqRenameFile(appid, id, "c.txt");
        assertEquals(0, await(results, "rename")[1]);
        // Rename keeps the row id; only the path changes.
        assertEquals(id, rowId(files, "/c.txt"));
        assertTrue(meta("/c.txt").contains("\"title\":\"c.txt\""));
    }

    @Test
    public void copiesIntoFolder() throws Exception {
        agent.reqCopyFile(appid, new long[] { rowId(files, "/b.txt") }, rowId(files, "/Docs"));
        assertEquals(0, await(results, "copy")[1]);
        // The copy must get its own server id, different from the source's.
        assertTrue(rowId(files, "/Docs/b.txt") > 0 && !column(files, "_data", "/Docs/b.txt", "server_id")
                .equals(column(files, "_data", "/b.txt", "server_id")));
        assertTrue(meta("/Docs/b.txt").contains("\"parents\":[{\"id\":\"" + docs + "\"}]")); // not also in root
    }

    @Test
    public void eachHelperKeepsItsOwnAccountsDrive() throws Exception {
        // Two helpers are built in a row, each with its own Drive for a different account; the
        // first one's root listing must still succeed and return the two seeded root items, Docs
        // and b.txt.
        GoogleDriveAccessUtils ann = new GoogleDriveAccessUtils(app, accountId, drive(USER));
        new GoogleDriveAccessUtils(app, accountId + 1, drive("bob@example.com")); // another account's, on another thread
        FileListUtil.ListFileResult root = ann.getFileList(0);
        assertEquals(0, root.status);
        assertEquals(2, root.fileInfoList.length);
    }

    @Test
    public void movesOutOfFolder() throws Exception {
        // Server id taken before the move; the row at the new path must keep it, so the file moved
        // rather than being copied.
        String moved = column(files, "_data", "/Docs/a.txt", "server_id");
        agent.reqMoveFile(appid, new long[] { rowId(files, "/Docs/a.txt") }, 0);
        assertEquals(0, await(results, "move")[1]);
        // rowId gives -1 for a path with no row.
        assertEquals(-1, rowId(files, "/Docs/a.txt"));
        assertEquals(moved, column(files, "_data", "/a.txt", "server_id"));
        // The root's parent id is the literal "root", the same id DriveApi.put was given for root
        // items.
        assertTrue(meta("/a.txt").contains("\"parents\":[{\"id\":\"root\"}]"));
    }

    @Test
    public void deletesFolderAndFile() throws Exception {
        String gone = column(files, "_data", "/Docs/a.txt", "server_id");
        // The store keeps each item as a file named by its server id plus a .json file of its
        // metadata; both are removed here.
        new File(store, gone).delete();
        new File(store, gone + ".json").delete(); // already removed in the cloud
        agent.reqDeleteFile(appid, new long[] { rowId(files, "/Docs/a.txt"), rowId(files, "/b.txt") });
        // a.txt comes first in the batch, so its failure gives status 1.
        assertEquals(1, await(results, "delete")[1]);
        assertTrue(rowId(files, "/b.txt") > 0); // the failure stops the batch: b.txt is still in the cloud
        // Deleting Docs takes a.txt's row with it, and b.txt now deletes too, leaving the store
        // empty.
        agent.reqDeleteFile(appid, new long[] { rowId(files, "/Docs"), rowId(files, "/b.txt") });
        assertEquals(0, await(results, "delete")[1]);
        assertEquals(0, store.list().length);
        assertEquals(-1, rowId(files, "/b.txt"));
    }

    @Test
    public void uploadsWithProgress() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        // 1,000,000 bytes against the transfer rate set in setUp, so a progress report arrives
        // before completion.
        byte[] content = write(local, 1000000);
        agent.reqUploadFile(appid, local.getPath(), rowId(files, "/Docs"), false);
        await(results, "uploadProgress");
        Object[] done = await(results, "upload");
        assertEquals(0, done[1]);
        assertEquals(rowId(files, "/Docs/up.bin"), done[2]);
        // The new row's server_id names the stored file whose bytes must match the local ones.
        String id = column(files, "_id", done[2], "server_id");
        assertArrayEquals(content, Files.readAllBytes(new File(store, id).toPath()));
    }

    @Test
    public void uploadStoresTheTargetName() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 10);
        // Runs the service's upload task directly on the test thread to pass a target name,
        // named.bin, that differs from the local up.bin; the new row must sit under the target
        // name.
        Robolectric.setupService(GoogleDriveCloudService.class).createUploadFileTask(accountId, "up", local.getPath(),
                rowId(files, "/Docs"), "named.bin", new IUploadCallback.Stub() {
                    public void resUploadFileProgress(long bytes, String path, long folder, String item) {}

                    public void resUploadFileComplete(int status, String path, long folder, String item, long newId) {
                        put("upload", status, newId);
                    }
                }).run();
        assertEquals(rowId(files, "/Docs/named.bin"), await(results, "upload")[2]);
    }

    @Test
    public void cancelsUpload() throws Exception {
        File local = new File(Host.folder("up"), "big.bin");
        write(local, 2000000);
        // Store entries before the upload, so the test can see the partial upload removed
        // afterwards.
        int before = store.list().length;
        cancelOnProgress = true;
        agent.reqUploadFile(appid, local.getPath(), 0, false);
        // The first progress report sends the cancel.
        assertEquals(506, await(results, "upload")[1]); // the agent's status for a cancelled task
        waitFor(() -> store.list().length == before); // the node drops what it sent
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        byte[] content = write(new File(Host.folder("src"), "c.bin"), 1000000);
        DriveApi.put(docs, "c.bin", content);
        list(rowId(files, "/Docs"));
        File folder = Host.folder("down");
        agent.reqDownloadFile(appid, rowId(files, "/Docs/c.bin"), folder.getPath(), false);
        await(results, "downloadProgress");
        assertEquals(0, await(results, "download")[1]);
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "c.bin").toPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) { // the node closed the file it wrote
            assertNotEquals(new File(folder, "c.bin").getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void cancelsDownload() throws Exception {
        // 2,000,000 zero bytes, large enough that progress is reported before the download ends.
        DriveApi.put("root", "big.bin", new byte[2000000]);
        list(0);
        File folder = Host.folder("down");
        cancelOnProgress = true;
        agent.reqDownloadFile(appid, rowId(files, "/big.bin"), folder.getPath(), false);
        assertEquals(506, await(results, "download")[1]);
        waitFor(() -> folder.list().length == 0); // the node deletes the part it wrote
    }

    @Test
    public void thumbnailOfImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200 by 100 PNG, asked for as a 64 by 48 thumbnail.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        DriveApi.put("root", "pic.png", png.toByteArray());
        list(0);
        agent.reqThumbnail(appid, rowId(files, "/pic.png"), 64, 48);
        Object[] thumb = await(results, "thumbnail");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
    }

    @Test
    public void quotaShownOnAccountDetail() throws Exception {
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", accountId)).setup().get();
        // The seeded files hold 10 bytes, a.txt 5 plus b.txt 5, so the summary shows that size
        // over the 15 GB total.
        String expected = AccountDetailActivity.getFileSizeString(10) + " / 15 GB";
        // The summary fills in some time after the activity is set up, so it is polled.
        waitFor(() -> expected.equals(String.valueOf(
                detail.getPreferenceScreen().findPreference("pref_account_usage").getSummary())));
    }

    @Test
    public void sharedLinkAndStreamingUrlServeTheFile() throws Exception {
        byte[] content = write(new File(Host.folder("src"), "clip.mp4"), 1000);
        DriveApi.put(docs, "clip.mp4", content);
        list(rowId(files, "/Docs"));
        long clip = rowId(files, "/Docs/clip.mp4");
        // The shared URL fetched directly must return the same bytes.
        assertArrayEquals(content, IOUtils.toByteArray(new URL(agent.getSharedUrl(appid, clip))));
        agent.reqOpenFile(appid, clip);
        Object[] opened = await(results, "open");
        assertEquals(0, opened[1]);
        // The open result must report streaming, with a path that is a URL serving the same bytes.
        assertEquals(true, opened[3]);
        assertArrayEquals(content, IOUtils.toByteArray(new URL((String) opened[2])));
    }

    @Test
    public void logoutRemovesTheAccount() throws Exception {
        agent.reqLogoutCloud(appid);
        await(results, "logout");
        assertEquals(0, agent.getCloudAccountInfosByType(TYPE).length);
    }

    /** Opens the node's login screen as the cloud picker does and picks the host's Google account. */
    private GoogleDriveCloudLoginActivity pickAccount() throws Exception {
        agent.startLoginActivity(TYPE);
        GoogleDriveCloudLoginActivity login = Robolectric.buildActivity(GoogleDriveCloudLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Clicking login starts the picker for REQUEST_ACCOUNT_PICKER; the result names USER under
        // the key AccountManager uses.
        login.findViewById(R.id.button_login).performClick();
        Intent picker = startedForResult(login, GoogleDriveCloudLoginActivity.REQUEST_ACCOUNT_PICKER);
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, chosen);
        // Returns the login so callers go on to consent or to a repeat result.
        return login;
    }

    /**
     * Builds a Drive client for one account name, pointed at GoogleDriveCloudConstants.ROOT_URL.
     */
    private Drive drive(String account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, GoogleDriveCloudConstants.SCOPES);
        credential.setSelectedAccountName(account);
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setRootUrl(GoogleDriveCloudConstants.ROOT_URL).build();
    }

    /**
     * Polls the activity's started-for-result intents until one with requestCode appears, taking
     * off and skipping any with other codes; the match is stored through the array since the
     * lambda can't assign a local.
     */
    private static Intent startedForResult(Activity activity, int requestCode) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next != null && next.requestCode == requestCode && (found[0] = next.intent) != null;
        });
        return found[0];
    }

    private void list(long folderId) throws Exception {
        agent.reqListFile(appid, folderId, false);
        assertEquals(0, await(results, "list")[1]);
    }

    /**
     * Reads the stored .json metadata for the row at path as a string, for contains checks.
     */
    private String meta(String path) throws Exception {
        String id = column(files, "_data", path, "server_id");
        return new String(Files.readAllBytes(new File(store, id + ".json").toPath()));
    }
}
