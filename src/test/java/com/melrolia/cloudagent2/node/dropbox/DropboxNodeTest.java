package com.melrolia.cloudagent2.node.dropbox;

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
import android.database.Cursor;
import android.preference.PreferenceActivity;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.StorageQuota;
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
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxNodeTest {
    private static final String TYPE = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Application app;
    private ICloudService cloud;
    private CloudAccountInfo account;
    private String appid;
    private File store;

    /** Signs in as a user does: the node's login screen as the picker opens it, then Sign in. */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        store = DropboxServer.root();
        FileUtils.cleanDirectory(store);
        write("seed.txt", "0123456789");
        cloud = Host.agent();
        // from the cloud picker: the agent opens the node's login screen
        await(Executors.newSingleThreadExecutor().submit(() -> {
            cloud.startLoginActivity(TYPE);
            return null;
        })::isDone);
        ActivityController<DropboxCloudLoginActivity> login = Robolectric.buildActivity(
                DropboxCloudLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        login.get().findViewById(R.id.btn_login).performClick();
        login.pause().resume(); // back from the sign-in page
        await(login.get()::isFinishing);

        account = cloud.getCloudAccountInfosByType(TYPE)[0];
        await(() -> id("/seed.txt") > 0); // the agent lists the new account's tree
        appid = account.getAppId(app, "test");
        cloud.registerCallback(appid, new CloudServiceCallback() {
            public void resQuota(String a, int status, long used, long free, long total) {
                results.add(new Object[] {status, used, free, total});
            }

            public void resQuotaMulti(String a, int status, StorageQuota[] storages) {
                results.add(new Object[] {status, storages[0].usedSize, storages[0].freeSize, storages[0].totalSize});
            }

            public void resListFile(String a, int status, long folderId) {
                results.add(new Object[] {status});
            }

            public void resCreateFolder(String a, int status, long parent, String name, long newFileId) {
                results.add(new Object[] {status, newFileId});
            }

            public void resDeleteFile(String a, int status, long[] ids) {
                results.add(new Object[] {status});
            }

            public void resRenameFile(String a, int status, long fileId, String name) {
                results.add(new Object[] {status});
            }

            public void resCopyFile(String a, int status, long[] ids, long target) {
                results.add(new Object[] {status});
            }

            public void resMoveFile(String a, int status, long[] ids, long target) {
                results.add(new Object[] {status});
            }

            public void resOpenFile(String a, int status, String path, long fileId, String mime, boolean streaming, String t) {
                results.add(new Object[] {status, path, streaming});
            }
        });
    }

    @Test
    public void signInShowsTheAccountWithItsUsage() throws Exception {
        assertEquals(DropboxServer.USER, account.displayName);
        assertEquals("1", account.data1);
        assertEquals("oauth2:", account.accessToken);
        assertEquals(app.getSharedPreferences("prefs", 0).getString("ACCESS_SECRET", null), account.refreshToken);

        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        assertEquals(1, list.getListAdapter().getCount());
        PreferenceActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", account.id)).setup().get();
        assertEquals(DropboxServer.USER, detail.findPreference("pref_account_name").getSummary());
        String usage = "0 KB / 2 GB";
        await(() -> usage.equals(String.valueOf(detail.findPreference("pref_account_usage").getSummary())));
    }

    @Test
    public void quotaGivesTheStoreFigures() throws Exception {
        cloud.reqQuota(appid);
        Object[] quota = {0, 10L, DropboxServer.QUOTA - 10, DropboxServer.QUOTA};
        assertArrayEquals(quota, next());
        assertArrayEquals(quota, next());
        assertEquals(10L, CloudSettings.getStorageUsageSettings(app, account.id)[0].usedSize);
    }

    @Test
    public void listFileMirrorsTheStoreWithStableIds() throws Exception {
        write("docs/a.txt", "a");
        write("docs/sub/b.txt", "b");
        cloud.reqListFile(appid, 0, true);
        assertEquals(0, next()[0]);
        long docs = id("/docs");
        long a = id("/docs/a.txt");
        assertTrue(id("/docs/sub/b.txt") > 0);

        write("docs/c.txt", "c");
        new File(store, "docs/sub/b.txt").delete();
        cloud.reqListFile(appid, docs, false);
        assertEquals(0, next()[0]);
        assertEquals(a, id("/docs/a.txt"));
        assertTrue(id("/docs/c.txt") > 0);
        assertTrue(id("/docs/sub/b.txt") > 0); // not listed again without includeSub
        cloud.reqListFile(appid, docs, true);
        assertEquals(0, next()[0]);
        assertEquals(-1, id("/docs/sub/b.txt"));
        assertEquals(docs, id("/docs"));
    }

    @Test
    public void fileJobsChangeStoreAndRows() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        cloud.reqListFile(appid, 0, false);
        next();
        cloud.reqCreateFolder(appid, 0, "dir");
        Object[] created = next();
        assertEquals(0, created[0]);
        assertEquals(created[1], id("/dir"));
        assertTrue(new File(store, "dir").isDirectory());
        cloud.reqCreateFolder(appid, 0, "dir2");
        long dir2 = (Long) next()[1];

        long a = id("/a.txt");
        cloud.reqRenameFile(appid, a, "c.txt");
        assertEquals(0, next()[0]);
        assertEquals(a, id("/c.txt"));
        assertTrue(new File(store, "c.txt").exists());

        long[] files = {a, id("/b.txt")};
        cloud.reqCopyFile(appid, files, id("/dir"));
        assertEquals(0, next()[0]);
        assertTrue(new File(store, "dir/c.txt").exists() && new File(store, "dir/b.txt").exists());
        assertTrue(id("/dir/b.txt") > 0);

        cloud.reqMoveFile(appid, files, dir2);
        assertEquals(0, next()[0]);
        assertEquals(a, id("/dir2/c.txt"));
        assertFalse(new File(store, "b.txt").exists());
        assertTrue(new File(store, "dir2/b.txt").exists());

        cloud.reqDeleteFile(appid, new long[] {id("/dir")});
        assertEquals(0, next()[0]);
        cloud.reqDeleteFile(appid, files);
        assertEquals(0, next()[0]);
        assertFalse(new File(store, "dir").exists() || new File(store, "dir2/c.txt").exists());
        assertEquals(-1, id("/dir2/b.txt"));
    }

    @Test
    public void takenNamesAndMissingFilesGiveTheirCodes() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        cloud.reqListFile(appid, 0, false);
        next();
        cloud.reqCreateFolder(appid, 0, "a.txt");
        assertEquals(504, next()[0]);
        cloud.reqRenameFile(appid, id("/a.txt"), "b.txt");
        assertEquals(504, next()[0]);
        cloud.reqCopyFile(appid, new long[] {id("/a.txt")}, 0);
        assertEquals(504, next()[0]);
        cloud.reqMoveFile(appid, new long[] {id("/a.txt")}, 0);
        assertEquals(504, next()[0]);

        cloud.reqCopyFile(appid, new long[] {999}, 0); // no such row
        assertEquals(100, next()[0]);
        new File(store, "b.txt").delete(); // gone from the cloud, still listed
        cloud.reqMoveFile(appid, new long[] {id("/b.txt")}, 0);
        assertEquals(100, next()[0]);
        cloud.reqDeleteFile(appid, new long[] {id("/b.txt"), id("/a.txt")}); // the first failure is reported
        assertEquals(100, next()[0]);
        assertFalse(new File(store, "a.txt").exists());
    }

    @Test
    public void sharedAndStreamingUrlsServeTheFile() throws Exception {
        write("music/song.mp3", "tune");
        cloud.reqListFile(appid, 0, true);
        next();
        long song = id("/music/song.mp3");
        assertEquals("tune", fetch(cloud.getSharedUrl(appid, song)));
        cloud.reqOpenFile(appid, song);
        Object[] opened = next();
        assertEquals(0, opened[0]);
        assertEquals(true, opened[2]);
        assertEquals("tune", fetch((String) opened[1]));
    }

    @Test
    public void logoutFromTheDetailScreenRemovesTheAccount() throws Exception {
        ActivityController<AccountDetailActivity> detail = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent().putExtra("accountId", account.id)).setup();
        await(() -> "0 KB / 2 GB".equals(String.valueOf(detail.get().findPreference("pref_account_usage").getSummary())));
        Field sessions = DropboxCloudService.class.getDeclaredField("SessionList");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(null)).clear(); // as in a process started after the usage was shown
        detail.get().findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(detail.get()::isFinishing);
        assertEquals(AccountDetailActivity.RESULT_CODE_LOGOUT, shadowOf(detail.get()).getResultCode());
        assertEquals(0, cloud.getCloudAccountInfosByType(TYPE).length);
        assertEquals(-1, id("/seed.txt"));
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
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1, 2), changes);
        assertEquals(1, cloud.getCloudAccountInfosByType(TYPE).length);
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(store, path), text, StandardCharsets.UTF_8);
    }

    private long id(String path) {
        try (Cursor c = app.getContentResolver().query(DropboxCloudProvider.getFileContentUri(account.id),
                new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private Object[] next() throws Exception {
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    private static String fetch(String url) throws Exception {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 500 && !(met = condition.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(met);
    }
}
