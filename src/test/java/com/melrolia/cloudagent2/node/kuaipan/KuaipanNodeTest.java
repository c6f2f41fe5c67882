/*
 * Exercises the Kuaipan node both through the agent's ICloudService interface and by running the
 * node service's upload and download tasks directly, checking callback results, the server's
 * storage directory and the node's provider rows. setUp sets the server's transfer-rate property,
 * seeds the storage directory, signs in through signIn, registers one callback under the account's
 * app id and waits until the seeded tree has rows. Every result, from the agent's callback or from
 * a task's own IUploadCallback or IDownloadCallback, goes through put into one queue, tagged by
 * job name, which tests await. Running tasks directly lets a test cancel at a chosen moment and
 * see the node's own status, 502, instead of the agent's.
 */
package com.melrolia.cloudagent2.node.kuaipan;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.Host.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService.CancelableTask;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.KuaipanApi;
import standin.StandInServer;

/** The Kuaipan node's jobs, driven as a client app does, against the stand-in Kuaipan server. */
@RunWith(RobolectricTestRunner.class)
public class KuaipanNodeTest {
    private static final String TYPE = KuaipanCloudConstants.KUAIPAN_CLOUD_TYPE;
    /**
     * Filled on callback threads and drained by the test thread through await.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Application app;
    private ICloudService agent;
    private File store;
    private long accountId;
    private Uri files;
    private String appid;

    /**
     * The quota entry keeps only the status, because only the auth-failure test reads quota
     * results here.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        public void resListFile(String a, int status, long folderId) {
            put("list", status);
        }

        public void resCreateFolder(String a, int status, long parent, String name, long newFileId) {
            put("create", status, newFileId);
        }

        public void resDeleteFile(String a, int status, long[] ids) {
            put("delete", status);
        }

        public void resRenameFile(String a, int status, long fileId, String name) {
            put("rename", status);
        }

        public void resCopyFile(String a, int status, long[] ids, long target) {
            put("copy", status);
        }

        public void resMoveFile(String a, int status, long[] ids, long target) {
            put("move", status);
        }

        public void resThumbnail(String a, int status, long fileId, String path) {
            put("thumbnail", status, path);
        }

        public void resQuota(String a, int status, long used, long free, long total) {
            put("quota", status);
        }

        public void resDownloadFileProgress(String a, int progress, long id, String path, String taskId) {
            put("downloadProgress");
        }

        public void resDownloadFileComplete(String a, int status, long id, String path, String taskId) {
            put("download", status);
        }

        public void resUploadFileProgress(String a, int progress, String path, long folder, String taskId) {
            put("uploadProgress");
        }

        public void resUploadFileComplete(String a, int status, String path, long folder, String taskId, long newId) {
            put("upload", status, newId);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        System.setProperty("standin.kuaipan.rate", "1000000"); // transfers last long enough to report progress
        store = StandInServer.store("kuaipan");
        // Emptying it leaves exactly docs/a.txt and pic.png for each test.
        FileUtils.cleanDirectory(store);
        write(new File(store, "docs/a.txt"), 5);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(store, "pic.png"));
        agent = Host.agent();
        signIn();
        // signIn has just created the account, so the first of this type is the one used
        // throughout.
        CloudAccountInfo account = agent.getCloudAccountInfosByType(TYPE)[0];
        accountId = account.id;
        files = KuaipanCloudProvider.getFileContentUri(accountId);
        appid = account.getAppId(app, "test");
        agent.registerCallback(appid, callback);
        waitFor(() -> rowId(files, "/docs/a.txt") > 0 && rowId(files, "/pic.png") > 0); // the new account's tree is listed
    }

    /** The node's sign-in screen (the one the picker opens): Sign in, then Authorise on the page in the web view. */
    private void signIn() throws Exception {
        // Built without an intent, as the picker would open it; clicking the login button must
        // start KuaipanLogin for a result.
        KuaipanLoginActivity entry = Robolectric.buildActivity(KuaipanLoginActivity.class).setup().get();
        entry.findViewById(R.id.btn_login).performClick();
        // A one-slot array lets the lambda keep the intent it found; each poll takes the next
        // started activity, so any start that is not KuaipanLogin is skipped.
        ShadowActivity.IntentForResult[] forResult = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (forResult[0] = shadowOf(entry).getNextStartedActivityForResult()) != null
                && forResult[0].intent.getComponent().getClassName().equals(KuaipanLogin.class.getName()));
        // a new-task start would hand the entry screen a cancel at once
        assertEquals(0, forResult[0].intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        KuaipanLogin left = Robolectric.buildActivity(KuaipanLogin.class, forResult[0].intent).setup().get();
        // This first attempt is backed out of; its result code is handed to the entry screen,
        // which must stay open so the second attempt can still succeed.
        left.onBackPressed(); // leaving the page unauthorised is no sign-in
        shadowOf(entry).receiveResult(forResult[0].intent, shadowOf(left).getResultCode(), null);
        // A second KuaipanLogin from the same intent carries the real authorisation.
        KuaipanLogin login = Robolectric.buildActivity(KuaipanLogin.class, forResult[0].intent).setup().get();
        WebView web = login.findViewById(R.id.webview);
        // The page is fetched over HTTP directly so its authorise link can be read out of the
        // HTML.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, KuaipanCloudConstants.REGISTER_PAGE); // a link with no verifier
        // The leading .* is greedy, so the capture is the last href on the page, and replaceFirst
        // turns the whole page into that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replaceFirst("(?s).*href=\"([^\"]+)\".*", "$1"));
        waitFor(login::isFinishing);
        // The verified link makes the login screen finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(entry.isFinishing());
        shadowOf(entry).receiveResult(forResult[0].intent, shadowOf(login).getResultCode(), null);
        // The entry screen only finishes once that OK result reaches it.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void signInStoresAccountOnceAndDetailShowsQuota() throws Exception {
        // Signing in a second time with the same user must leave a single account.
        signIn();
        CloudAccountInfo[] accounts = agent.getCloudAccountInfosByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals(KuaipanApi.USER, accounts[0].accountName);
        PreferenceActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", accountId)).setup().get();
        assertEquals(KuaipanApi.USER, detail.findPreference("pref_account_name").getSummary());
        // The expected summary is the formatted size of the storage directory followed by " / 2
        // GB"; the wait allows the quota to arrive after the screen opens.
        String usage = AccountDetailActivity.getFileSizeString(FileUtils.sizeOfDirectory(store)) + " / 2 GB";
        waitFor(() -> usage.equals(String.valueOf(detail.findPreference("pref_account_usage").getSummary())));
    }

    @Test
    public void listsRootAndSubfolder() throws Exception {
        write(new File(store, "b.txt"), 3);
        write(new File(store, "docs/c.txt"), 3);
        // Files added after setUp get rows only when their folder is listed: root first, then docs
        // by its row id.
        agent.reqListFile(appid, 0, false);
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/b.txt") > 0);
        agent.reqListFile(appid, rowId(files, "/docs"), false);
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/docs/c.txt") > 0);
    }

    @Test
    public void createsFolderOnceThenReportsItExists() throws Exception {
        agent.reqCreateFolder(appid, 0, "new dir");
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        // The callback's id must be the row added for the new folder's path.
        assertEquals(rowId(files, "/new dir"), created[2]);
        assertTrue(new File(store, "new dir").isDirectory());
        agent.reqCreateFolder(appid, 0, "new dir");
        // Creating the same name in the same parent again reports 504.
        assertEquals(504, await(results, "create")[1]);
    }

    @Test
    public void renamesKeepingTheRow() throws Exception {
        long id = rowId(files, "/docs/a.txt");
        agent.reqRenameFile(appid, id, "b.txt");
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(store, "docs/b.txt").isFile() && !new File(store, "docs/a.txt").exists());
        // The row id survives the rename and now resolves from the new path.
        assertEquals(id, rowId(files, "/docs/b.txt"));
    }

    @Test
    public void copiesIntoFolder() throws Exception {
        agent.reqCopyFile(appid, new long[] { rowId(files, "/pic.png") }, rowId(files, "/docs"));
        assertEquals(0, await(results, "copy")[1]);
        // The copy leaves the source in place and gets its own row.
        assertTrue(new File(store, "docs/pic.png").isFile() && new File(store, "pic.png").isFile());
        assertTrue(rowId(files, "/docs/pic.png") > 0);
    }

    @Test
    public void movesIntoRoot() throws Exception {
        // Target 0 is the root.
        agent.reqMoveFile(appid, new long[] { rowId(files, "/docs/a.txt") }, 0);
        assertEquals(0, await(results, "move")[1]);
        assertTrue(new File(store, "a.txt").isFile() && !new File(store, "docs/a.txt").exists());
        assertTrue(rowId(files, "/a.txt") > 0 && rowId(files, "/docs/a.txt") == -1);
    }

    @Test
    public void deletesFolderAndFile() throws Exception {
        agent.reqDeleteFile(appid, new long[] { rowId(files, "/docs"), rowId(files, "/pic.png") });
        // One request removes a folder with its content and a file, both from storage and from the
        // rows.
        assertEquals(0, await(results, "delete")[1]);
        assertFalse(new File(store, "docs").exists() || new File(store, "pic.png").exists());
        assertTrue(rowId(files, "/docs") == -1 && rowId(files, "/pic.png") == -1);
    }

    @Test
    public void deleteOfFileGoneFromServerReportsNotFoundAndKeepsOnlyItsRow() throws Exception {
        FileUtils.forceDelete(new File(store, "pic.png"));
        agent.reqDeleteFile(appid, new long[] { rowId(files, "/pic.png"), rowId(files, "/docs/a.txt") }); // the first failure is reported
        // pic.png fails, and its 100 is what is reported; a.txt, listed after it, is still deleted
        // and loses its row, while pic.png keeps its row.
        assertEquals(100, await(results, "delete")[1]);
        assertTrue(rowId(files, "/docs/a.txt") == -1 && rowId(files, "/pic.png") > 0);
    }

    @Test
    public void uploadsWithProgressAndOverwritesIntoTheSameRow() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 300000);
        agent.reqUploadFile(appid, local.getPath(), rowId(files, "/docs"), false);
        await(results, "uploadProgress");
        Object[] done = await(results, "upload");
        assertEquals(0, done[1]);
        assertEquals(rowId(files, "/docs/up.bin"), done[2]);
        // Uploading the same file into docs again through the node's task overwrites docs/up.bin
        // and must report the same id, so no second row is made.
        Object[] again = nodeUpload(local, rowId(files, "/docs"), false);
        assertEquals(0, again[1]);
        assertEquals(done[2], again[2]);
        assertArrayEquals(FileUtils.readFileToByteArray(local), FileUtils.readFileToByteArray(new File(store, "docs/up.bin")));
    }

    @Test
    public void uploadOverTheSizeLimitReports507() throws Exception {
        File local = new File(Host.folder("up"), "huge.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(local, "rw")) {
            // setLength makes the file one byte over LIMIT_SIZE_OF_UPLOAD without writing any
            // content.
            sparse.setLength(KuaipanCloudConstants.LIMIT_SIZE_OF_UPLOAD + 1L);
        }
        agent.reqUploadFile(appid, local.getPath(), 0, false);
        // The over-limit upload is refused with 507 and nothing reaches storage.
        assertEquals(507, await(results, "upload")[1]);
        assertFalse(new File(store, "huge.bin").exists());
    }

    @Test
    public void cancelsUpload() throws Exception {
        File local = new File(Host.folder("up"), "big.bin");
        // 4000000 bytes at the set rate gives the task time to report progress, where nodeUpload
        // cancels it; the task's own status is 502 and no file remains.
        write(local, 4000000);
        assertEquals(502, nodeUpload(local, 0, true)[1]);
        assertFalse(new File(store, "big.bin").exists());
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        byte[] content = write(new File(store, "docs/a.txt"), 300000);
        File folder = Host.folder("down");
        agent.reqDownloadFile(appid, rowId(files, "/docs/a.txt"), folder.getPath(), false);
        await(results, "downloadProgress");
        assertEquals(0, await(results, "download")[1]);
        assertArrayEquals(content, FileUtils.readFileToByteArray(new File(folder, "a.txt")));
    }

    @Test
    public void cancelsDownload() throws Exception {
        write(new File(store, "docs/a.txt"), 4000000);
        File target = new File(Host.folder("down"), "a.txt");
        CancelableTask[] task = new CancelableTask[1];
        // The task is made by the node service itself and run on the test thread; the one-slot
        // array lets the callback reach the task it is passed to.
        task[0] = Robolectric.setupService(KuaipanCloudService.class).createDownloadFileTask(accountId, "down", rowId(files, "/docs/a.txt"),
                target.getPath(), new IDownloadCallback.Stub() {
                    public void resDownloadFileProgress(long bytes, long id, String path, String item) {
                        // Cancels from inside the task's own progress report, while the transfer
                        // is running.
                        task[0].cancel();
                    }

                    public void resDownloadFileComplete(int status, long id, String path, String item) {
                        put("download", status);
                    }
                });
        task[0].run();
        assertEquals(502, await(results, "download")[1]);
        // The partly written target file is gone after the 502.
        assertFalse(target.exists());
    }

    @Test
    public void downloadCancelledBeforeItRunsStops() throws Exception {
        File target = new File(Host.folder("down"), "a.txt");
        CancelableTask task = Robolectric.setupService(KuaipanCloudService.class).createDownloadFileTask(accountId, "down",
                rowId(files, "/docs/a.txt"), target.getPath(), new IDownloadCallback.Stub() {
                    public void resDownloadFileProgress(long bytes, long id, String path, String item) {
                    }

                    public void resDownloadFileComplete(int status, long id, String path, String item) {
                        put("download", status);
                    }
                });
        // Cancelling before run still makes run report 502 and write no file.
        task.cancel();
        task.run();
        assertEquals(502, await(results, "download")[1]);
        assertFalse(target.exists());
    }

    @Test
    public void thumbnailOfImage() throws Exception {
        agent.reqThumbnail(appid, rowId(files, "/pic.png"), 64, 64);
        Object[] thumb = await(results, "thumbnail");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
    }

    @Test
    public void refusedTokenReportsAuthFailure() throws Exception {
        CloudAccountInfo other = new CloudAccountInfo();
        other.accountName = other.displayName = other.userName = "other";
        other.cloudType = TYPE;
        // An account added directly, with the access token "revoked", which the server refuses.
        other.accessToken = other.data2 = "revoked";
        String otherAppid = agent.getCloudAccountInfoById(agent.addAccount(other)).getAppId(app, "test");
        agent.registerCallback(otherAppid, callback);
        agent.reqQuota(otherAppid);
        // A request under that account's own app id reports 505.
        assertEquals(505, await(results, "quota")[1]);
    }

    @Test
    public void logoutFromTheDetailScreenRemovesTheAccount() throws Exception {
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", accountId)).setup().get();
        detail.findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation; its positive button removes the account and finishes the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(0, agent.getCloudAccountInfosByType(TYPE).length);
    }

    /** Runs the node's upload task as the transfer list does, cancelling it at its first progress report if asked. */
    private Object[] nodeUpload(File local, long folderId, boolean cancel) throws Exception {
        CancelableTask[] task = new CancelableTask[1];
        // The task runs on the calling thread when run is called below; its result is then taken
        // from the shared queue.
        task[0] = Robolectric.setupService(KuaipanCloudService.class).createUploadFileTask(accountId, "up", local.getPath(), folderId,
                local.getName(), new IUploadCallback.Stub() {
                    public void resUploadFileProgress(long bytes, String path, long folder, String item) {
                        if (cancel) {
                            // Cancels at the first progress report, so the upload is cut while
                            // running.
                            task[0].cancel();
                        }
                    }

                    public void resUploadFileComplete(int status, String path, long folder, String item, long newId) {
                        put("upload", status, newId);
                    }
                });
        task[0].run();
        return await(results, "upload");
    }

    /**
     * Varargs lets each callback build its tagged array in one call; shared by the agent's
     * callback and the tasks' callbacks.
     */
    private void put(Object... result) {
        results.add(result);
    }
}
