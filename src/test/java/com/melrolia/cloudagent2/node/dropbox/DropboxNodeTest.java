package com.melrolia.cloudagent2.node.dropbox;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceActivity;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.ui.AccountDetailActivity;
import com.melrolia.cloudagent2.ui.AccountListActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxNodeTest {
    private static final String TYPE = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
    /**
     * Callback threads add to it and the test thread awaits tagged entries from it.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Application app;
    private ICloudService cloud;
    private CloudAccountInfo account;
    private String appid;
    private File store;
    private Uri files;

    /** Signs in as a user does: the node's login screen as the picker opens it, then Sign in. */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        store = DropboxServer.root();
        FileUtils.cleanDirectory(store);
        write("seed.txt", "0123456789");
        cloud = Host.agent();
        // from the cloud picker: the agent opens the node's login screen
        call(() -> {
            cloud.startLoginActivity(TYPE);
            return null;
        });
        ActivityController<DropboxCloudLoginActivity> login = Robolectric.buildActivity(
                DropboxCloudLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        login.get().findViewById(R.id.btn_login).performClick();
        login.pause().resume(); // back from the sign-in page
        // The screen must finish by itself once the sign-in completes.
        waitFor(login.get()::isFinishing);

        // Only the signed-in account exists, so index 0 is it.
        account = cloud.getCloudAccountInfosByType(TYPE)[0];
        files = DropboxCloudProvider.getFileContentUri(account.id);
        // rowId needs the row to exist before tests look files up by path.
        waitFor(() -> rowId(files, "/seed.txt") > 0); // the agent lists the new account's tree
        appid = account.getAppId(app, "test");
        // Only the callbacks these tests check are overridden. Quota may arrive through resQuota
        // or resQuotaMulti; both are tagged quota with used, free and total in the same slots.
        cloud.registerCallback(appid, new CloudServiceCallback() {
            public void resQuota(String a, int status, long used, long free, long total) {
                results.add(new Object[] {"quota", status, used, free, total});
            }

            public void resQuotaMulti(String a, int status, StorageQuota[] storages) {
                // Only the first storage is recorded.
                results.add(new Object[] {"quota", status, storages[0].usedSize, storages[0].freeSize, storages[0].totalSize});
            }

            public void resListFile(String a, int status, long folderId) {
                results.add(new Object[] {"list", status});
            }

            public void resCreateFolder(String a, int status, long parent, String name, long newFileId) {
                results.add(new Object[] {"create", status, newFileId});
            }

            public void resDeleteFile(String a, int status, long[] ids) {
                results.add(new Object[] {"delete", status});
            }

            public void resRenameFile(String a, int status, long fileId, String name) {
                results.add(new Object[] {"rename", status});
            }

            public void resCopyFile(String a, int status, long[] ids, long target) {
                results.add(new Object[] {"copy", status});
            }

            public void resMoveFile(String a, int status, long[] ids, long target) {
                results.add(new Object[] {"move", status});
            }

            public void resOpenFile(String a, int status, String path, long fileId, String mime, boolean streaming, String t) {
                results.add(new Object[] {"open", status, path, streaming});
            }
        });
    }

    @Test
    public void signInShowsTheAccountWithItsUsage() throws Exception {
        // The account carries the server's user name, data1 of 1, an access token of just
        // "oauth2:", and the secret saved in the prefs file as its refresh token.
        assertEquals(DropboxServer.USER, account.displayName);
        assertEquals("1", account.data1);
        assertEquals("oauth2:", account.accessToken);
        assertEquals(app.getSharedPreferences("prefs", 0).getString("ACCESS_SECRET", null), account.refreshToken);

        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        // The list screen shows exactly this one account.
        assertEquals(1, list.getListAdapter().getCount());
        PreferenceActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", account.id)).setup().get();
        assertEquals(DropboxServer.USER, detail.findPreference("pref_account_name").getSummary());
        String usage = "0 KB / 2 GB";
        // Usage fills in asynchronously, so the summary is polled.
        waitFor(() -> usage.equals(String.valueOf(detail.findPreference("pref_account_usage").getSummary())));
    }

    @Test
    public void quotaGivesTheStoreFigures() throws Exception {
        cloud.reqQuota(appid);
        // Used is the 10 bytes of seed.txt and free is the quota minus those. Two such results are
        // awaited, and the figures are also kept in the settings.
        Object[] quota = {"quota", 0, 10L, DropboxServer.QUOTA - 10, DropboxServer.QUOTA};
        assertArrayEquals(quota, await(results, "quota"));
        assertArrayEquals(quota, await(results, "quota"));
        assertEquals(10L, CloudSettings.getStorageUsageSettings(app, account.id)[0].usedSize);
    }

    @Test
    public void listFileMirrorsTheStoreWithStableIds() throws Exception {
        write("docs/a.txt", "a");
        write("docs/sub/b.txt", "b");
        // A recursive list from the root creates rows for docs, a.txt and sub/b.txt.
        cloud.reqListFile(appid, 0, true);
        assertEquals(0, await(results, "list")[1]);
        long docs = rowId(files, "/docs");
        long a = rowId(files, "/docs/a.txt");
        assertTrue(rowId(files, "/docs/sub/b.txt") > 0);

        write("docs/c.txt", "c");
        // Changes made behind the agent's back show only after a new list.
        new File(store, "docs/sub/b.txt").delete();
        cloud.reqListFile(appid, docs, false);
        assertEquals(0, await(results, "list")[1]);
        assertEquals(a, rowId(files, "/docs/a.txt"));
        assertTrue(rowId(files, "/docs/c.txt") > 0);
        assertTrue(rowId(files, "/docs/sub/b.txt") > 0); // not listed again without includeSub
        // Listing with includeSub drops the stale b.txt row, while docs keeps its id.
        cloud.reqListFile(appid, docs, true);
        assertEquals(0, await(results, "list")[1]);
        assertEquals(-1, rowId(files, "/docs/sub/b.txt"));
        assertEquals(docs, rowId(files, "/docs"));
    }

    @Test
    public void fileJobsChangeStoreAndRows() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        // The new files get rows only after the root is listed.
        cloud.reqListFile(appid, 0, false);
        await(results, "list");
        cloud.reqCreateFolder(appid, 0, "dir");
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        assertEquals(created[2], rowId(files, "/dir"));
        assertTrue(new File(store, "dir").isDirectory());
        cloud.reqCreateFolder(appid, 0, "dir2");
        // The second folder's id is taken from the reply's slot 2.
        long dir2 = (Long) await(results, "create")[2];

        long a = rowId(files, "/a.txt");
        cloud.reqRenameFile(appid, a, "c.txt");
        assertEquals(0, await(results, "rename")[1]);
        // Renaming keeps the row id under the new path.
        assertEquals(a, rowId(files, "/c.txt"));
        assertTrue(new File(store, "c.txt").exists());

        // The same two ids are copied into dir, then moved into dir2, then deleted there.
        long[] items = {a, rowId(files, "/b.txt")};
        cloud.reqCopyFile(appid, items, rowId(files, "/dir"));
        assertEquals(0, await(results, "copy")[1]);
        assertTrue(new File(store, "dir/c.txt").exists() && new File(store, "dir/b.txt").exists());
        assertTrue(rowId(files, "/dir/b.txt") > 0);

        cloud.reqMoveFile(appid, items, dir2);
        assertEquals(0, await(results, "move")[1]);
        assertEquals(a, rowId(files, "/dir2/c.txt"));
        assertFalse(new File(store, "b.txt").exists());
        assertTrue(new File(store, "dir2/b.txt").exists());

        // Deleting dir also removes the copies inside it.
        cloud.reqDeleteFile(appid, new long[] {rowId(files, "/dir")});
        assertEquals(0, await(results, "delete")[1]);
        cloud.reqDeleteFile(appid, items);
        assertEquals(0, await(results, "delete")[1]);
        assertFalse(new File(store, "dir").exists() || new File(store, "dir2/c.txt").exists());
        assertEquals(-1, rowId(files, "/dir2/b.txt"));
    }

    @Test
    public void takenNamesAndMissingFilesGiveTheirCodes() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        cloud.reqListFile(appid, 0, false);
        await(results, "list");
        // Each job that would reuse a taken name at the root reports 504: a folder named a.txt, a
        // rename onto b.txt, and a copy or move into the root where a.txt already lives.
        cloud.reqCreateFolder(appid, 0, "a.txt");
        assertEquals(504, await(results, "create")[1]);
        cloud.reqRenameFile(appid, rowId(files, "/a.txt"), "b.txt");
        assertEquals(504, await(results, "rename")[1]);
        cloud.reqCopyFile(appid, new long[] {rowId(files, "/a.txt")}, 0);
        assertEquals(504, await(results, "copy")[1]);
        cloud.reqMoveFile(appid, new long[] {rowId(files, "/a.txt")}, 0);
        assertEquals(504, await(results, "move")[1]);

        cloud.reqCopyFile(appid, new long[] {999}, 0); // no such row
        // An id with no row gives 100, as does a listed file missing from the store.
        assertEquals(100, await(results, "copy")[1]);
        cloud.reqRenameFile(appid, 999, "c.txt");
        assertEquals(100, await(results, "rename")[1]);
        new File(store, "b.txt").delete(); // gone from the cloud, still listed
        cloud.reqMoveFile(appid, new long[] {rowId(files, "/b.txt")}, 0);
        assertEquals(100, await(results, "move")[1]);
        cloud.reqDeleteFile(appid, new long[] {rowId(files, "/b.txt"), rowId(files, "/a.txt")}); // the first failure is reported
        assertEquals(100, await(results, "delete")[1]);
        // a.txt is still deleted, so the delete goes on past the failed item.
        assertFalse(new File(store, "a.txt").exists());
    }

    @Test
    public void aDeleteThatFailsOfflineKeepsTheRow() throws Exception {
        write("a.txt", "a");
        cloud.reqListFile(appid, 0, false);
        await(results, "list");
        long a = rowId(files, "/a.txt");
        // The server flag is static, so the finally restores it for later tests. An offline delete
        // reports 200 and leaves the row in place.
        DropboxServer.online = false;
        try {
            cloud.reqDeleteFile(appid, new long[] {a});
            assertEquals(200, await(results, "delete")[1]);
        } finally {
            DropboxServer.online = true;
        }
        assertEquals(a, rowId(files, "/a.txt"));
    }

    @Test
    public void anUploadCancelledBeforeItRunsReportsTheCancel() throws Exception {
        File local = new File(Host.folder("up"), "up.txt");
        FileUtils.writeStringToFile(local, "up", StandardCharsets.UTF_8);
        // The task comes straight from the node service, without the agent.
        CloudNodeService.CancelableTask task = Robolectric.setupService(DropboxCloudService.class)
                .createUploadFileTask(account.id, "up", local.getPath(), 0, "up.txt", new IUploadCallback.Stub() {
                    public void resUploadFileProgress(long size, String path, long folder, String item) {
                    }

                    public void resUploadFileComplete(int status, String path, long folder, String item, long id) {
                        results.add(new Object[] {"upload", status});
                    }
                });
        // The cancel runs before the task does, so the task must report 502 and upload nothing.
        Host.run(task::cancel);
        task.run();
        assertEquals(502, await(results, "upload")[1]);
        assertFalse(new File(store, "up.txt").exists());
    }

    @Test
    public void anAccountWithoutTokensIsNotLoggedInAndLogsOut() throws Exception {
        CloudAccountInfo other = new CloudAccountInfo();
        other.cloudType = TYPE;
        other.accountName = "other";
        other.accessToken = "";
        other.refreshToken = "";
        // Empty tokens make the account count as not logged in, so its quota reports 501.
        long id = cloud.addAccount(other);
        String otherAppid = cloud.getCloudAccountInfoById(id).getAppId(app, "test");
        cloud.registerCallback(otherAppid, new CloudServiceCallback() {
            public void resQuota(String a, int status, long used, long free, long total) {
                results.add(new Object[] {"other quota", status});
            }

            public void resLogoutCloud(String a) {
                results.add(new Object[] {"logout"});
            }
        });
        cloud.reqQuota(otherAppid);
        assertEquals(501, await(results, "other quota")[1]);
        cloud.reqLogoutCloud(otherAppid);
        await(results, "logout");
        // Logging out removed this account, leaving only the signed-in one.
        assertEquals(1, cloud.getCloudAccountInfosByType(TYPE).length);
    }

    @Test
    public void sharedAndStreamingUrlsServeTheFile() throws Exception {
        write("music/song.mp3", "tune");
        cloud.reqListFile(appid, 0, true);
        await(results, "list");
        long song = rowId(files, "/music/song.mp3");
        // The shared URL serves the file's content.
        assertEquals("tune", fetch(cloud.getSharedUrl(appid, song)));
        cloud.reqOpenFile(appid, song);
        Object[] opened = await(results, "open");
        assertEquals(0, opened[1]);
        // Open reports the file as streaming, with a URL that serves it.
        assertEquals(true, opened[3]);
        assertEquals("tune", fetch((String) opened[2]));
    }

    @Test
    public void logoutFromTheDetailScreenRemovesTheAccount() throws Exception {
        ActivityController<AccountDetailActivity> detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", account.id)).setup();
        // Waits until the usage has been fetched before the sessions are cleared.
        waitFor(() -> "0 KB / 2 GB".equals(String.valueOf(detail.get().findPreference("pref_account_usage").getSummary())));
        // The session map is private and static, hence reflection.
        Field sessions = DropboxCloudService.class.getDeclaredField("SessionList");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(null)).clear(); // as in a process started after the usage was shown
        detail.get().findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation; the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail.get()::isFinishing);
        assertEquals(AccountDetailActivity.RESULT_CODE_LOGOUT, shadowOf(detail.get()).getResultCode());
        assertEquals(0, cloud.getCloudAccountInfosByType(TYPE).length);
        // The account is gone, and its file rows with it.
        assertEquals(-1, rowId(files, "/seed.txt"));
    }

    @Test
    public void accountsAreAddedUpdatedAndRemovedWithBroadcasts() throws Exception {
        List<Integer> changes = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("com.melrolia.cloudagent2.account_change"));
        CloudAccountInfo other = new CloudAccountInfo();
        other.cloudType = TYPE;
        other.accountName = "other";
        other.accessToken = "oauth2:";
        other.refreshToken = "token";
        long id = cloud.addAccount(other);
        other.displayName = "Other";
        assertTrue(cloud.updateAccount(id, other));
        assertEquals("Other", cloud.getCloudAccountInfoById(id).displayName);
        cloud.removeAccount(id);
        // Idling the main looper delivers pending broadcasts. After add, update and remove, the
        // receiver must hold exactly statuses 1 and 2, in that order.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1, 2), changes);
        // Only the signed-in account remains.
        assertEquals(1, cloud.getCloudAccountInfosByType(TYPE).length);
    }

    /**
     * Writes UTF-8 text at a path under the store root; FileUtils creates any missing parent
     * folders.
     */
    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(store, path), text, StandardCharsets.UTF_8);
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response of a URL as UTF-8 text.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }
}
