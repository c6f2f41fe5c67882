package com.melrolia.cloudagent2.node.dalnetia;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.run;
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
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;

import dalnetia.navigator.NavigatorService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.DalnetiaApi;
import standin.StandInServer;

/** The Dalnetia node's jobs, driven as a client app does, against the stand-in navigator and servers. */
@RunWith(RobolectricTestRunner.class)
public class DalnetiaNodeTest {
    /**
     * Cloud type used both to start the node's login screen and to query its accounts.
     */
    private static final String TYPE = "com.melrolia.cloudagent2.node.dalnetia";
    /**
     * Filled from callback threads and drained by the test thread; each entry is a tag string
     * followed by the status and any extra values the assertions read.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Written by the test thread and read in the progress callbacks on another thread. When true,
     * the first progress report of a transfer cancels it, so its completion arrives with 506 in
     * the transfer tests.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService agent;
    private File store;
    private long accountId;
    private Uri files;
    private String appid;

    /**
     * Records each agent reply as a tag plus its status, keeping only the values tests check, such
     * as the new folder's id, the thumbnail path or the storages array.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        @Override public void resListFile(String a, int status, long folderId) { add("list", status); }
        @Override public void resCreateFolder(String a, int status, long parent, String name, long id) { add("create", status, id); }
        @Override public void resDeleteFile(String a, int status, long[] ids) { add("delete", status); }
        @Override public void resRenameFile(String a, int status, long id, String name) { add("rename", status); }
        @Override public void resCopyFile(String a, int status, long[] ids, long target) { add("copy", status); }
        @Override public void resMoveFile(String a, int status, long[] ids, long target) { add("move", status); }
        @Override public void resThumbnail(String a, int status, long id, String path) { add("thumbnail", status, path); }
        @Override public void resQuotaMulti(String a, int status, StorageQuota[] storages) { add("quota", status, storages); }

        @Override
        public void resOpenFile(String a, int status, String path, long id, String mime, boolean streaming, String taskId) {
            add("open", status, path);
        }

        // Cancelling from inside the progress report means the transfer has surely started, and
        // the task id to cancel comes from this very report.
        @Override
        public void resDownloadFileProgress(String a, int progress, long id, String path, String taskId) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelDownloadFile(appid, taskId);
            }
            add("downloadProgress");
        }

        @Override public void resDownloadFileComplete(String a, int status, long id, String path, String taskId) { add("download", status); }

        @Override
        public void resUploadFileProgress(String a, int progress, String path, long folder, String taskId) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelUploadFile(appid, taskId);
            }
            add("uploadProgress");
        }

        @Override
        public void resUploadFileComplete(String a, int status, String path, long folder, String taskId, long id) {
            add("upload", status);
        }

        // Unbounded queue, so add never blocks the callback thread.
        private void add(Object... result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        DalnetiaApi.pauseMs = 0;
        agent = Host.agent();
        store = StandInServer.store("dalnetia");
        write(new File(store, "Disk1/docs/a.txt"), 5);
        new File(store, "Disk2").mkdirs();
        // A real 200x100 image gives the thumbnail test something to scale.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(store, "Disk1/pic.png"));
        // a song with an ID3v1.1 trailer: title, artist, album, year, comment, track 7, genre
        write(new File(store, "Disk1/song.mp3"), 1000);
        // Appends a 128-byte trailer after the 1000 filler bytes: 3 for TAG, 30 each for title,
        // artist and album, 4 for the year, 28 for the comment, then a zero byte, track byte 7 and
        // genre byte. ISO-8859-1 keeps each char one byte.
        FileUtils.writeStringToFile(new File(store, "Disk1/song.mp3"), String.format("TAG%-30s%-30s%-30s2015%-28s\0\7\0",
                "Song", "Artist", "", ""), StandardCharsets.ISO_8859_1, true);
        // not yet signed in at the navigator: the login screen asks it, and its account.add
        // broadcast adds the account; the agent then lists the whole tree
        signIn();
        // Listing and account creation run in the background, so the test polls.
        waitFor(() -> accounts().length == 1);
        // Only one account exists at this point, so index 0 is the one just added.
        accountId = accounts()[0].id;
        files = DalnetiaCloudProvider.getFileContentUri(accountId);
        // Both deep files must have rows before tests look them up by path.
        waitFor(() -> rowId(files, "/Disk1/docs/a.txt") > 0 && rowId(files, "/Disk1/song.mp3") > 0);
        // The app id ties this callback registration and every later request to the account.
        appid = call(() -> agent.getCloudAccountInfoById(accountId)).getAppId(app, "test");
        agent.registerCallback(appid, callback);
    }

    @Test
    public void navigatorSignOutLogsOutThenSignedInLoginAddsAccountAtOnce() throws Exception {
        assertEquals(DalnetiaApi.USER, call(() -> agent.getCloudAccountInfoById(accountId)).accountName);
        // Signing out at the navigator must make the agent drop the account.
        NavigatorService.signOut(app);
        waitFor(() -> accounts().length == 0);
        Account account = new Account(DalnetiaApi.USER, "com.popocloud.android.account");
        // A device account with the wrong password makes the next login fail with a toast.
        AccountManager.get(app).addAccountExplicitly(account, "wrong", null);
        signIn();
        waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        // With the right password stored, the screen finishes, and the account must already exist
        // at that moment without a further wait.
        AccountManager.get(app).setPassword(account, DalnetiaApi.PASSWORD);
        DalnetiaLoginActivity screen = signIn();
        waitFor(screen::isFinishing);
        assertEquals(1, accounts().length);
    }

    @Test
    public void agentInitEnablesTheNodeOnlyWithTheNavigator() throws Exception {
        // The enabled state of the node's service component is what each init broadcast switches.
        ComponentName node = new ComponentName(app, DalnetiaCloudService.class);
        app.sendBroadcast(new Intent("com.melrolia.cloudagent2.CLOUD_AGENT_INIT"));
        // Idling the main looper delivers the broadcast before the state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(node));
        // Without the navigator package, the same broadcast must disable the node.
        shadowOf(app.getPackageManager()).removePackage("dalnetia.navigator");
        app.sendBroadcast(new Intent("com.melrolia.cloudagent2.CLOUD_AGENT_INIT"));
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(node));
    }

    @Test
    public void listsStoragesAsRootFoldersAndAFolder() throws Exception {
        // Rows with parent 0 are the storages. Ordering by _data puts /Disk1 first; its server
        // path sits under /storage and its mime type marks it as a disk folder.
        try (Cursor c = app.getContentResolver().query(DalnetiaCloudProvider.getFileContentUri(accountId),
                new String[] { "_data", "serverPath", "mime_type" }, "parent=0", null, "_data")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertArrayEquals(new String[] { "/Disk1", "/storage/Disk1", "folder/disk" },
                    new String[] { c.getString(0), c.getString(1), c.getString(2) });
        }
        // A file added after the initial listing appears only once its folder is listed again.
        write(new File(store, "Disk1/docs/b.txt"), 3);
        run(() -> agent.reqListFile(appid, rowId(files, "/Disk1/docs"), false));
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/Disk1/docs/b.txt") > 0);
    }

    @Test
    public void rootIsReadOnly() throws Exception {
        // At the root, creating a folder reports 510, while renaming or deleting a storage reports
        // 511.
        run(() -> agent.reqCreateFolder(appid, 0, "x"));
        assertEquals(510, await(results, "create")[1]);
        run(() -> agent.reqRenameFile(appid, rowId(files, "/Disk1"), "x"));
        assertEquals(511, await(results, "rename")[1]);
        run(() -> agent.reqDeleteFile(appid, new long[] { rowId(files, "/Disk2") }));
        assertEquals(511, await(results, "delete")[1]);
    }

    @Test
    public void createsFolderOnceThenReportsItExists() throws Exception {
        run(() -> agent.reqCreateFolder(appid, rowId(files, "/Disk1"), "new dir"));
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        // The reply carries the new folder's row id in slot 2.
        assertEquals(rowId(files, "/Disk1/new dir"), created[2]);
        assertTrue(new File(store, "Disk1/new dir").isDirectory());
        // A second create with the same name must give 504.
        run(() -> agent.reqCreateFolder(appid, rowId(files, "/Disk1"), "new dir"));
        assertEquals(504, await(results, "create")[1]);
    }

    @Test
    public void renamesThenReportsAFileGoneFromTheDevice() throws Exception {
        long id = rowId(files, "/Disk1/docs/a.txt");
        run(() -> agent.reqRenameFile(appid, id, "b.txt"));
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(store, "Disk1/docs/b.txt").isFile() && !new File(store, "Disk1/docs/a.txt").exists());
        // The row keeps its id across the rename.
        assertEquals(id, rowId(files, "/Disk1/docs/b.txt"));
        // Deleting the file behind the agent's back leaves a stale row; renaming it then gives
        // 102.
        new File(store, "Disk1/docs/b.txt").delete();
        run(() -> agent.reqRenameFile(appid, id, "c.txt"));
        assertEquals(102, await(results, "rename")[1]);
    }

    @Test
    public void copiesMovesAndDeletes() throws Exception {
        run(() -> agent.reqCopyFile(appid, new long[] { rowId(files, "/Disk1/pic.png") }, rowId(files, "/Disk2")));
        assertEquals(0, await(results, "copy")[1]);
        // Copy adds a row in the target and keeps the source row.
        assertTrue(new File(store, "Disk2/pic.png").isFile() && rowId(files, "/Disk2/pic.png") > 0 && rowId(files, "/Disk1/pic.png") > 0);
        run(() -> agent.reqMoveFile(appid, new long[] { rowId(files, "/Disk1/docs") }, rowId(files, "/Disk2")));
        assertEquals(0, await(results, "move")[1]);
        // Moving a folder carries its contents, and its old path no longer resolves, so rowId
        // gives -1.
        assertTrue(new File(store, "Disk2/docs/a.txt").isFile() && rowId(files, "/Disk2/docs") > 0 && rowId(files, "/Disk1/docs") == -1);
        run(() -> agent.reqDeleteFile(appid, new long[] { rowId(files, "/Disk2/docs") }));
        assertEquals(0, await(results, "delete")[1]);
        assertTrue(!new File(store, "Disk2/docs").exists() && rowId(files, "/Disk2/docs") == -1);
    }

    @Test
    public void uploadsResumesAfterANetworkLossAndCancels() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 300000);
        DalnetiaApi.pauseMs = 2000;
        call(() -> agent.reqUploadFile(appid, local.getPath(), rowId(files, "/Disk1/docs"), false));
        // The simulated network loss must come only after bytes are flowing.
        await(results, "uploadProgress");
        // what the agent does when the network goes and comes back
        CloudUploadManager.getInstance(app).cancelAndWait();
        DalnetiaApi.pauseMs = 0;
        // With the delay removed, checkResume restarts the interrupted upload, which must finish
        // with identical bytes.
        CloudUploadManager.getInstance(app).checkResume();
        waitFor(() -> rowId(files, "/Disk1/docs/up.bin") > 0);
        assertArrayEquals(FileUtils.readFileToByteArray(local), Files.readAllBytes(new File(store, "Disk1/docs/up.bin").toPath()));
        // The first transfer must be fully over before the second starts, or its reports could mix
        // into the queue.
        Host.awaitTransfersEnd();
        DalnetiaApi.pauseMs = 2000;
        cancelOnProgress = true;
        call(() -> agent.reqUploadFile(appid, local.getPath(), rowId(files, "/Disk2"), false));
        // The callback cancels on the first progress report, so the upload ends with 506 and
        // leaves no row in /Disk2.
        assertEquals(506, await(results, "upload")[1]);
        assertEquals(-1, rowId(files, "/Disk2/up.bin"));
    }

    @Test
    public void downloadsResumesAfterANetworkLossAndCancels() throws Exception {
        // Grows the remote file to 300000 bytes so the download reports progress before it ends;
        // content keeps the expected bytes.
        byte[] content = write(new File(store, "Disk1/docs/a.txt"), 300000);
        File folder = Host.folder("down");
        DalnetiaApi.pauseMs = 2000;
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/Disk1/docs/a.txt"), folder.getPath(), false));
        await(results, "downloadProgress");
        CloudDownloadManager.getInstance(app).cancelAndWait();
        DalnetiaApi.pauseMs = 0;
        CloudDownloadManager.getInstance(app).checkResume();
        File local = new File(folder, "a.txt");
        // The resumed download is complete once the local file reaches the full length.
        waitFor(() -> local.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        Host.awaitTransfersEnd();
        File other = Host.folder("down");
        // The second download is cancelled on its first progress report and must end with 506.
        DalnetiaApi.pauseMs = 2000;
        cancelOnProgress = true;
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/Disk1/docs/a.txt"), other.getPath(), false));
        assertEquals(506, await(results, "download")[1]);
    }

    @Test
    public void cancelOfAQueuedDownloadReportsItAndReturns() throws Exception {
        write(new File(store, "Disk1/docs/a.txt"), 300000);
        DalnetiaApi.pauseMs = 2000;
        // Calls the node service's task factories directly, without the agent, so each task's
        // thread and cancel can be controlled.
        DalnetiaCloudService node = Robolectric.setupService(DalnetiaCloudService.class);
        IDownloadCallback done = new IDownloadCallback.Stub() {
            // Progress is tagged with the task name plus " progress" and completion with the bare
            // name, so each task's events can be awaited apart.
            @Override public void resDownloadFileProgress(long size, long id, String path, String item) { results.add(new Object[] { item + " progress" }); }
            @Override public void resDownloadFileComplete(int status, long id, String path, String item) { results.add(new Object[] { item, status }); }
        };
        long id = rowId(files, "/Disk1/docs/a.txt");
        // The first task takes the node's download thread, and the pause keeps it there while the
        // others start.
        new Thread(node.createDownloadFileTask(accountId, "first", id, new File(Host.folder("a"), "a.txt").getPath(), done)).start();
        await(results, "first progress");
        CloudNodeService.CancelableTask resumed = node.createResumeDownloadFileTask(accountId, "resumed", id,
                new File(Host.folder("c"), "a.txt").getPath(), 0, done);
        new Thread(resumed).start();
        // Cancelled right after its thread starts; its 502 is awaited at the end.
        resumed.cancel();
        CloudNodeService.CancelableTask second = node.createDownloadFileTask(accountId, "second", id,
                new File(Host.folder("b"), "a.txt").getPath(), done);
        Thread queued = new Thread(second);
        queued.start();
        waitFor(() -> queued.getState() == Thread.State.WAITING); // behind the first on the node's download thread
        // Cancelling the waiting task must make it report 502 and let its thread return while the
        // first download goes on to complete with 0.
        second.cancel();
        assertEquals(502, await(results, "second")[1]);
        waitFor(() -> !queued.isAlive());
        assertEquals(0, await(results, "first")[1]);
        assertEquals(502, await(results, "resumed")[1]);
    }

    @Test
    public void cancelOfAQueuedResumedUploadReportsIt() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 300000);
        DalnetiaApi.pauseMs = 2000;
        DalnetiaCloudService node = Robolectric.setupService(DalnetiaCloudService.class);
        IUploadCallback done = new IUploadCallback.Stub() {
            @Override public void resUploadFileProgress(long size, String path, long folder, String item) { results.add(new Object[] { item + " progress" }); }
            @Override public void resUploadFileComplete(int status, String path, long folder, String item, long id) { results.add(new Object[] { item, status }); }
        };
        long folder = rowId(files, "/Disk2");
        // The first upload to /Disk2 occupies the node; the resumed one starts behind it and is
        // cancelled at once.
        new Thread(node.createUploadFileTask(accountId, "first", local.getPath(), folder, "first.bin", done)).start();
        await(results, "first progress");
        CloudNodeService.CancelableTask resumed = node.createResumeUploadFileTask(accountId, "resumed", local.getPath(),
                folder, "resumed.bin", 0, done);
        new Thread(resumed).start();
        resumed.cancel();
        assertEquals(0, await(results, "first")[1]);
        assertEquals(502, await(results, "resumed")[1]);
        // The cancelled upload must leave no file in the store.
        assertTrue(!new File(store, "Disk2/resumed.bin").exists());
    }

    @Test
    public void thumbnailIsCreatedOnTheDeviceThenFetched() throws Exception {
        // Two passes: the first makes the thumbnail on the device and the second fetches it; both
        // must return a path to a readable image.
        for (int i = 0; i < 2; i++) {
            run(() -> agent.reqThumbnail(appid, rowId(files, "/Disk1/pic.png"), 96, 96));
            Object[] thumb = await(results, "thumbnail");
            assertEquals(0, thumb[1]);
            assertNotNull(ImageIO.read(new File((String) thumb[2])));
        }
    }

    @Test
    public void quotaPerStorage() throws Exception {
        run(() -> agent.reqQuota(appid));
        Object[] quota = await(results, "quota");
        StorageQuota[] storages = (StorageQuota[]) quota[2];
        assertEquals(0, quota[1]);
        // Storages arrive as Disk1 then Disk2; the empty Disk2 reports 1 GiB (1L << 30) total and
        // nothing used.
        assertEquals("Disk2", storages[1].storageName);
        assertEquals(1L << 30, storages[1].totalSize);
        assertEquals(0, storages[1].usedSize);
        // Disk1's use is the byte size of its tree rounded up to whole KiB, for example 1500 bytes
        // gives (1500 + 1023) / 1024 * 1024 = 2048.
        assertEquals((FileUtils.sizeOfDirectory(new File(store, "Disk1")) + 1023) / 1024 * 1024, storages[0].usedSize);
    }

    @Test
    public void quotaAfterARestartWithAnExpiredToken() throws Exception {
        // a new process: the session is made anew from the stored token, which has expired meanwhile
        Field sessions = DalnetiaAccountManager.class.getDeclaredField("sessionList");
        // The map is private and static, hence reflection. Clearing it forces the quota call to
        // rebuild a session; with tokens expired, it must still return both storages.
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(null)).clear();
        DalnetiaApi.expireTokens();
        run(() -> agent.reqQuota(appid));
        Object[] quota = await(results, "quota");
        assertEquals(0, quota[1]);
        assertEquals(2, ((StorageQuota[]) quota[2]).length);
    }

    @Test
    public void audioTagsAndStreamingUrl() throws Exception {
        // Tags are read in the background, so this polls the audio provider until title, artist,
        // year and track concatenate to SongArtist20157 from the trailer.
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(DalnetiaCloudProvider.getAudioContentUri(accountId),
                    new String[] { "title || artist || year || track" }, null, null, null)) {
                return c.moveToFirst() && "SongArtist20157".equals(c.getString(0));
            }
        });
        call(() -> agent.reqOpenFile(appid, rowId(files, "/Disk1/song.mp3")));
        Object[] open = await(results, "open");
        assertEquals(0, open[1]);
        // The URL given by open must serve the whole file, trailer included.
        assertArrayEquals(Files.readAllBytes(new File(store, "Disk1/song.mp3").toPath()),
                new URL((String) open[2]).openStream().readAllBytes());
        Bundle args = new Bundle();
        // The bundle key fildId is used as it stands; command 102 must return the same streaming
        // URL that open gave.
        args.putLong("fildId", rowId(files, "/Disk1/song.mp3"));
        assertEquals(open[2], call(() -> agent.doCommand(accountId, 102, args)).getString("key_file_streaming_url"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        String token = call(() -> agent.getCloudAccountInfoById(accountId)).accessToken;
        DalnetiaApi.expireTokens();
        run(() -> agent.reqListFile(appid, rowId(files, "/Disk1"), false));
        assertEquals(0, await(results, "list")[1]);
        // The list still succeeds after expiry, and the stored access token has changed, so a
        // refresh happened before the retry.
        assertNotEquals(token, call(() -> agent.getCloudAccountInfoById(accountId)).accessToken);
    }

    @Test
    public void loginWithoutTheNavigatorClosesTheScreen() throws Exception {
        // With the navigator gone, tapping login just closes the screen.
        shadowOf(app.getPackageManager()).removePackage("dalnetia.navigator");
        DalnetiaLoginActivity screen = signIn();
        waitFor(screen::isFinishing);
    }

    /** Opens the node's login screen as the cloud picker does and taps its login button. */
    private DalnetiaLoginActivity signIn() throws Exception {
        // The agent starts the login activity by intent; the next started intent recorded on the
        // application is used to build the screen.
        run(() -> agent.startLoginActivity(TYPE));
        DalnetiaLoginActivity screen = Robolectric.buildActivity(DalnetiaLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.button_login).performClick();
        return screen;
    }

    /** The Dalnetia accounts, as a client asks for them off the main thread. */
    private CloudAccountInfo[] accounts() {
        try {
            // Runs the binder request through call off the main thread; failures become
            // AssertionError so the method can be used inside waitFor conditions.
            return call(() -> agent.getCloudAccountInfosByType(TYPE));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
