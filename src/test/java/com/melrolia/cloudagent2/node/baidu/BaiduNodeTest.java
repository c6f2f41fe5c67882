/*
 * Signs into the Baidu node through its real screens under Robolectric. It then drives each file
 * job through the ICloudService binder the way a client app would, and checks both the callback
 * status and the files in the server store directory. setUp leaves one account with a.txt under
 * Docs and b.txt at the root, registers the callback, and waits until the agent has rows for both
 * files. Callbacks append tagged arrays to a shared queue, and tests wait on a tag with
 * Host.await, reading index 1 as the status. Files written into the store directly only get rows
 * after a list job.
 */
package com.melrolia.cloudagent2.node.baidu;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.column;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.run;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.Host.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.GridView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.CloudService;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.ui.CloudListActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** The Baidu node's jobs, driven as a client app does, against the PCS stand-in's store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaiduNodeTest {
    /**
     * Matched against CloudNodeInfo.cloudType to pick the Baidu entry in the cloud picker, and
     * used to look up the signed-in account.
     */
    static final String TYPE = "com.melrolia.cloudagent2.node.baidu";
    /**
     * Filled from the callback thread and drained on the test thread. Each entry is a tag followed
     * by the callback's arguments in the order add receives them, so index 1 is the status
     * wherever one is passed.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Volatile so a flag set on the test thread is seen by the thread delivering progress
     * callbacks. When it is set, the first progress event cancels its own task.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService agent;
    /**
     * The account's folder inside the server store: a provider path such as /Docs/a.txt
     * corresponds to root/Docs/a.txt.
     */
    private File root;
    private long accountId;
    /**
     * Content URI of this account's file rows, queried through rowId and column. Tests treat a
     * positive id as present and -1 as absent.
     */
    private Uri files;
    /**
     * Client id under which the callback is registered and every request is made; the progress
     * callbacks also use it to cancel.
     */
    private String appid;

    /**
     * Quota keeps used, free and total at indices 2 to 4. Open keeps the path at index 2 and the
     * stream flag at index 3.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        @Override public void resListFile(String a, int s, long f) { add("list", s); }
        @Override public void resCreateFolder(String a, int s, long p, String n, long id) { add("create", s, id); }
        @Override public void resDeleteFile(String a, int s, long[] ids) { add("delete", s); }
        @Override public void resRenameFile(String a, int s, long id, String n) { add("rename", s); }
        @Override public void resCopyFile(String a, int s, long[] ids, long t) { add("copy", s); }
        @Override public void resMoveFile(String a, int s, long[] ids, long t) { add("move", s); }
        @Override public void resThumbnail(String a, int s, long id, String path) { add("thumbnail", s, path); }
        @Override public void resQuota(String a, int s, long used, long free, long total) { add("quota", s, used, free, total); }
        @Override public void resLogoutCloud(String a) { add("logout"); }
        @Override public void resOpenFile(String a, int s, String path, long id, String m, boolean stream, String t) {
            add("open", s, path, stream);
        }
        @Override public void resDownloadFileComplete(String a, int s, long id, String p, String t) { add("download", s); }
        @Override public void resUploadFileComplete(String a, int s, String p, long f, String t, long id) { add("upload", s, id); }
        // Cancels with the task id carried by the event itself. The complete callback still
        // follows, and the cancel test awaits it.
        @Override public void resDownloadFileProgress(String a, int p, long id, String f, String task) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelDownloadFile(appid, task);
            }
            add("downloadProgress");
        }
        @Override public void resUploadFileProgress(String a, int p, String path, long f, String task) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelUploadFile(appid, task);
            }
            add("uploadProgress");
        }
    };

    private void add(Object... result) {
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // System properties live for the whole JVM, so a rate set by an earlier test is cleared
        // before this one starts.
        System.clearProperty("standin.baidu.rate");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Empties the server store so each test begins with only the two files written next.
        FileUtils.cleanDirectory(StandInServer.store("baidu"));
        root = new File(StandInServer.store("baidu"), "apps/Contacts_App");
        write(new File(root, "Docs/a.txt"), 5);
        write(new File(root, "b.txt"), 5);
        agent = Host.agent();
        // sign in from the cloud picker, in the normal mode
        Robolectric.buildActivity(CloudListActivity.class).setup();
        // The picker shows its clouds in an alert dialog's grid. Every item whose cloudType
        // matches TYPE is clicked; if none matches, no login screen is started for nextStarted to
        // return.
        GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cloud_list);
        for (int i = 0; i < grid.getCount(); i++) {
            if (TYPE.equals(((CloudNodeInfo) grid.getItemAtPosition(i)).cloudType)) {
                grid.performItemClick(null, i, i);
            }
        }
        // Normal mode: the entry screen is built from the picker's intent and must finish with
        // result code 101 once the sign-in screen returns.
        BaiduLoginMainActivity main = signIn(nextStarted(), R.id.btn_login_baidu_cloud);
        assertEquals(101, shadowOf(main).getResultCode());
        // Takes the first account of this type; its name must equal the JVM's user.name property.
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfosByType(TYPE)[0]);
        assertEquals(System.getProperty("user.name"), account.accountName);
        accountId = account.id;
        files = BaiduProvider.getFileContentUri(accountId);
        // Derived from the account and the tag "test"; all requests below use it.
        appid = account.getAppId(app, "test");
        agent.registerCallback(appid, callback);
        // the agent lists the new account's whole tree
        waitFor(() -> rowId(files, "/Docs/a.txt") > 0 && rowId(files, "/b.txt") > 0);
    }

    /** Opens the entry screen, taps the button and runs the sign-in screen it starts. */
    static BaiduLoginMainActivity signIn(Intent intent, int button) throws Exception {
        // Builds the entry screen from the given intent, so the same helper covers normal and
        // setup-wizard modes.
        BaiduLoginMainActivity main = Robolectric.buildActivity(BaiduLoginMainActivity.class, intent).setup().get();
        main.findViewById(button).performClick();
        // The button starts the sign-in screen for a result; that intent is replayed into a real
        // BaiduLogin activity.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        BaiduLogin login = Robolectric.buildActivity(BaiduLogin.class, loginIntent).setup().get();
        // Sign-in runs until BaiduLogin finishes itself. Its result code, with no data intent, is
        // then handed back to the entry screen, which must finish in turn.
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        assertTrue(main.isFinishing());
        return main;
    }

    @Test
    public void signsInInSetupWizardModeAndOpensCanNotLoginPageOffline() throws Exception {
        // Setup-wizard mode is selected by this extra and uses its own button. Signing in again
        // still leaves a single account of this type.
        Intent wizard = new Intent().putExtra("intent_extra_key_setup_wizard", 100);
        assertEquals(101, shadowOf(signIn(wizard, R.id.btn_setup_wizard_login_baidu)).getResultCode());
        assertEquals(1, call(() -> agent.getCloudAccountInfosByType(TYPE)).length);

        // The active network is saved before being cleared so it can be restored later. With no
        // active network, the login button must start BaiduCanNotLoginPage.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        BaiduLoginMainActivity main = Robolectric.buildActivity(BaiduLoginMainActivity.class).setup().get();
        main.findViewById(R.id.btn_login_baidu_cloud).performClick();
        Intent page = nextStarted();
        assertEquals(BaiduCanNotLoginPage.class.getName(), page.getComponent().getClassName());
        BaiduCanNotLoginPage offline = Robolectric.buildActivity(BaiduCanNotLoginPage.class, page).setup().get();
        // Restored before Retry is clicked; the retry must then start the entry screen again.
        shadowOf(cm).setActiveNetworkInfo(network);
        offline.findViewById(R.id.btn_retry).performClick();
        assertEquals(BaiduLoginMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lists() throws Exception {
        write(new File(root, "c.txt"), 3);
        write(new File(root, "Docs/d.txt"), 3);
        // With the flag true, one list of folder 0 must also pick up d.txt inside Docs, as the
        // last assertion requires.
        run(() -> agent.reqListFile(appid, 0, true));
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/c.txt") > 0 && rowId(files, "/Docs/d.txt") > 0);
    }

    @Test
    public void createsFolderThenReportsItExists() throws Exception {
        // The callback's new id must equal the row the agent wrote for /Docs/New. A second create
        // with the same name must return 504 instead of 0.
        run(() -> agent.reqCreateFolder(appid, rowId(files, "/Docs"), "New"));
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        assertEquals(rowId(files, "/Docs/New"), created[2]);
        assertTrue(new File(root, "Docs/New").isDirectory());
        run(() -> agent.reqCreateFolder(appid, rowId(files, "/Docs"), "New"));
        assertEquals(504, await(results, "create")[1]);
    }

    @Test
    public void renamesThenReportsMissingFile() throws Exception {
        // Rename keeps the row id and updates its name column. After the file is removed from the
        // store directly, renaming the stale row returns 100.
        long id = rowId(files, "/b.txt");
        run(() -> agent.reqRenameFile(appid, id, "c.txt"));
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(root, "c.txt").isFile() && !new File(root, "b.txt").exists());
        assertEquals(id, rowId(files, "/c.txt"));
        assertEquals("c.txt", column(files, "_id", id, "name"));
        new File(root, "c.txt").delete();
        run(() -> agent.reqRenameFile(appid, id, "d.txt"));
        assertEquals(100, await(results, "rename")[1]);
    }

    @Test
    public void copiesMovesAndDeletes() throws Exception {
        // Copy into /Docs keeps the source. Moving to folder 0 puts a.txt at the root and drops
        // its old row.
        run(() -> agent.reqCopyFile(appid, new long[] { rowId(files, "/b.txt") }, rowId(files, "/Docs")));
        assertEquals(0, await(results, "copy")[1]);
        assertTrue(new File(root, "Docs/b.txt").isFile() && new File(root, "b.txt").isFile());
        assertTrue(rowId(files, "/Docs/b.txt") > 0);
        run(() -> agent.reqMoveFile(appid, new long[] { rowId(files, "/Docs/a.txt") }, 0));
        assertEquals(0, await(results, "move")[1]);
        assertTrue(new File(root, "a.txt").isFile() && !new File(root, "Docs/a.txt").exists());
        assertTrue(rowId(files, "/a.txt") > 0 && rowId(files, "/Docs/a.txt") < 0);
        // Deleting Docs also removes the row of the b.txt copied into it. a.txt, moved out
        // earlier, is the only entry left in root.
        run(() -> agent.reqDeleteFile(appid, new long[] { rowId(files, "/Docs"), rowId(files, "/b.txt") }));
        assertEquals(0, await(results, "delete")[1]);
        assertArrayEquals(new String[] { "a.txt" }, root.list());
        assertEquals(-1, rowId(files, "/Docs/b.txt"));
    }

    @Test
    public void uploadsAndDownloadsFileAndStreamWithProgress() throws Exception {
        // With this rate set, the test expects a progress callback before each completion of the
        // 200000-byte transfers.
        System.setProperty("standin.baidu.rate", "100000");
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 200000);
        call(() -> agent.reqUploadFile(appid, local.getPath(), rowId(files, "/Docs"), false));
        await(results, "uploadProgress");
        Object[] up = await(results, "upload");
        assertEquals(0, up[1]);
        assertArrayEquals(FileUtils.readFileToByteArray(local), Files.readAllBytes(new File(root, "Docs/up.bin").toPath()));
        // up[2] is the new file's id and must match the row stored for Docs/up.bin.
        assertEquals(rowId(files, "/Docs/up.bin"), up[2]);

        File folder = Host.folder("down");
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/Docs/up.bin"), folder.getPath(), false));
        await(results, "downloadProgress");
        assertEquals(0, await(results, "download")[1]);
        assertArrayEquals(FileUtils.readFileToByteArray(local), Files.readAllBytes(new File(folder, "up.bin").toPath()));
        // v.mp4 is written into the store directly, so list() must run before it has a row to
        // download.
        byte[] video = write(new File(root, "v.mp4"), 200000);
        list();
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/v.mp4"), folder.getPath(), false));
        await(results, "downloadProgress");
        assertEquals(0, await(results, "download")[1]);
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "v.mp4").toPath()));
    }

    @Test
    public void cancelsUploadAndDownload() throws Exception {
        // Each progress callback cancels its own task. The test awaits the complete callback
        // without checking its status, then waits until the partial file is gone from the store or
        // the local folder.
        System.setProperty("standin.baidu.rate", "1000000");
        cancelOnProgress = true;
        File local = new File(Host.folder("up"), "big.bin");
        write(local, 4000000);
        call(() -> agent.reqUploadFile(appid, local.getPath(), 0, false));
        await(results, "upload");
        waitFor(() -> !new File(root, "big.bin").exists());
        // A fresh 4000000-byte file is written for the download half and listed so it has a row.
        write(new File(root, "big.bin"), 4000000);
        list();
        File folder = Host.folder("down");
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/big.bin"), folder.getPath(), false));
        await(results, "download");
        waitFor(() -> !new File(folder, "big.bin").exists());
    }

    @Test
    public void thumbnailQuotaAndStreamingUrl() throws Exception {
        // A 200x100 PNG and a 1000-byte video are written and listed so both have rows. The
        // thumbnail is requested at 64 by 64, and its returned path must hold a readable image.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        byte[] video = write(new File(root, "v.mp4"), 1000);
        list();
        run(() -> agent.reqThumbnail(appid, rowId(files, "/pic.png"), 64, 64));
        Object[] thumb = await(results, "thumbnail");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));

        run(() -> agent.reqQuota(appid));
        Object[] quota = await(results, "quota");
        assertEquals(0, quota[1]);
        // Free must equal total minus used; for example, 10 total and 3 used requires 7 free.
        assertEquals((long) quota[4] - (long) quota[2], quota[3]);

        // Opening v.mp4 must report streaming and give a URL whose bytes equal the file's.
        call(() -> agent.reqOpenFile(appid, rowId(files, "/v.mp4")));
        Object[] open = await(results, "open");
        assertEquals(0, open[1]);
        assertEquals(true, open[3]);
        assertArrayEquals(video, IOUtils.toByteArray(new URL((String) open[2])));
    }

    @Test
    public void expiredTokenPostsReloginWhoseTapStartsLogin() throws Exception {
        // The bad token is stored through updateAccount. The next list then fails with 505 and
        // posts a notification carrying baidu_relogin_message.
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfoById(accountId));
        account.accessToken = "expired";
        call(() -> agent.updateAccount(accountId, account));
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(505, await(results, "list")[1]);
        Notification relogin = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.baidu_relogin_message), shadowOf(relogin).getContentText());
        Intent tap = shadowOf(relogin.contentIntent).getSavedIntent();
        // Earlier started-activity intents are dropped so nextStarted sees only what the
        // notification's intent starts.
        shadowOf(app).clearNextStartedActivities();
        // The saved intent is delivered to a fresh CloudService as its first start command, as a
        // tap would deliver it.
        Robolectric.buildService(CloudService.class, tap).create().startCommand(0, 1);
        assertEquals(BaiduLoginMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void streamDownloadWithoutTokenReportsFailure() throws Exception {
        write(new File(root, "v.mp4"), 1000);
        list();
        // Clears the Accesstoken column straight through the account content provider rather than
        // through updateAccount. The download then reports status 1.
        ContentValues noToken = new ContentValues();
        noToken.putNull("Accesstoken");
        app.getContentResolver().update(ContentUris.withAppendedId(CloudContract.Account.CONTENT_URI, accountId), noToken, null, null);
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/v.mp4"), Host.folder("down").getPath(), false));
        assertEquals(1, await(results, "download")[1]);
    }

    @Test
    public void logoutRemovesAccount() throws Exception {
        // After the logout callback, no account of this type may remain.
        run(() -> agent.reqLogoutCloud(appid));
        await(results, "logout");
        assertEquals(0, call(() -> agent.getCloudAccountInfosByType(TYPE)).length);
    }

    private Intent nextStarted() throws Exception {
        // A one-element array lets the polling lambda hand back the intent. Each
        // getNextStartedActivity call consumes the intent it returns.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void list() throws Exception {
        // Root listing without the flag, used after writing into the store directly so new files
        // get rows.
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(0, await(results, "list")[1]);
    }
}
