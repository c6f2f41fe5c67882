/*
 * Drives the Kanbox node through the agent's ICloudService interface the way a client app would,
 * then checks the callback results, the server's storage directory and the node's provider rows.
 * setUp seeds that directory, signs in by feeding the login page's redirect to the login screen's
 * web view client, registers one callback under the account's app id, and waits until the agent
 * has listed the seeded tree. The callback turns each response into an Object array tagged by job
 * name and queues it in results, so each test sends a request and then awaits the result of that
 * kind. Row ids are looked up by path, and -1 means the path has no row.
 */
package com.melrolia.cloudagent2.node.kanbox;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.run;
import static com.melrolia.cloudagent2.Host.waitFor;
import static com.melrolia.cloudagent2.Host.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.RemoteException;
import android.webkit.WebView;

import com.melrolia.cloudagent2.Host;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import standin.KanboxApi;
import standin.StandInServer;

/** The Kanbox node's jobs, driven as a client app does, against the stand-in Kanbox server. */
@RunWith(RobolectricTestRunner.class)
public class KanboxNodeTest {
    private static final String TYPE = "com.melrolia.cloudagent2.node.kanbox";
    /**
     * Filled on callback threads and drained by the test thread, so a blocking queue lets a test
     * wait for a result rather than poll.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Read on callback threads: when set, the first progress report of a transfer asks the agent
     * to cancel that transfer by its task id, so the cancel tests hit a transfer that is already
     * running.
     */
    private volatile boolean cancelOnProgress;
    private Application app;
    private ICloudService agent;
    private File store;
    private long accountId;
    /**
     * The account's file table in the node's provider; rowId queries it by path.
     */
    private Uri files;
    /**
     * The key the callback is registered under and that every request passes.
     */
    private String appid;

    /**
     * Each override queues only what the tests check: element 0 is the job tag, element 1 the
     * status where there is one, then any id or path a test compares.
     */
    private final CloudServiceCallback callback = new CloudServiceCallback() {
        @Override
        public void resListFile(String a, int status, long folderId) {
            results.add(new Object[] { "list", status });
        }

        @Override
        public void resCreateFolder(String a, int status, long parent, String name, long newFileId) {
            results.add(new Object[] { "create", status, newFileId });
        }

        @Override
        public void resDeleteFile(String a, int status, long[] ids) {
            results.add(new Object[] { "delete", status });
        }

        @Override
        public void resRenameFile(String a, int status, long fileId, String name) {
            results.add(new Object[] { "rename", status });
        }

        @Override
        public void resCopyFile(String a, int status, long[] ids, long target) {
            results.add(new Object[] { "copy", status });
        }

        @Override
        public void resMoveFile(String a, int status, long[] ids, long target) {
            results.add(new Object[] { "move", status });
        }

        @Override
        public void resThumbnail(String a, int status, long fileId, String path) {
            results.add(new Object[] { "thumbnail", status, path });
        }

        @Override
        public void resQuota(String a, int status, long used, long free, long total) {
            // Used, free and total land at indexes 2, 3 and 4, which the quota test reads in that
            // order.
            results.add(new Object[] { "quota", status, used, free, total });
        }

        @Override
        public void resOpenFile(String a, int status, String path, long fileId, String mime, boolean streaming, String taskId) {
            results.add(new Object[] { "open", status, path });
        }

        @Override
        public void resLogoutCloud(String a) {
            results.add(new Object[] { "logout" });
        }

        @Override
        public void resDownloadFileProgress(String a, int progress, long id, String path, String taskId) throws RemoteException {
            // Cancelling from inside the progress callback uses the task id the agent gave this
            // running transfer; the progress entry is still queued afterwards.
            if (cancelOnProgress) {
                agent.reqCancelDownloadFile(appid, taskId);
            }
            results.add(new Object[] { "downloadProgress" });
        }

        @Override
        public void resDownloadFileComplete(String a, int status, long id, String path, String taskId) {
            results.add(new Object[] { "download", status, path });
        }

        @Override
        public void resUploadFileProgress(String a, int progress, String path, long folder, String taskId) throws RemoteException {
            if (cancelOnProgress) {
                agent.reqCancelUploadFile(appid, taskId);
            }
            results.add(new Object[] { "uploadProgress" });
        }

        @Override
        public void resUploadFileComplete(String a, int status, String path, long folder, String taskId, long newId) {
            results.add(new Object[] { "upload", status, newId });
        }
    };

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // Zero keeps listing and small jobs quick; the transfer tests raise it to 2000 so a
        // transfer still runs when progress is reported.
        KanboxApi.pauseMs = 0;
        agent = Host.agent();
        store = StandInServer.store("kanbox");
        // Emptying the directory first means each test starts with exactly the three seeded
        // entries, whatever earlier tests left.
        FileUtils.cleanDirectory(store);
        write(new File(store, "docs/a.txt"), 5);
        write(new File(store, "song.mp3"), 1000);
        // A real PNG so the thumbnail job has an image to scale.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(store, "pic.png"));
        // sign in from the cloud picker: the agent opens the node's login screen, whose web page
        // ends by redirecting to the app with a code
        run(() -> agent.startLoginActivity(TYPE));
        KanboxLoginActivity login = Robolectric.buildActivity(KanboxLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView web = login.findViewById(R.id.loginweb);
        // Opening the page without following redirects exposes its Location header, the URL the
        // page would send the browser to.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // Handing that URL to shouldOverrideUrlLoading plays the redirect, and true is required,
        // meaning the login screen takes the URL over instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        // The account is only looked up once the screen has handled the code and finished.
        waitFor(login::isFinishing);
        CloudAccountInfo account = call(() -> agent.getCloudAccountInfosByType(TYPE)[0]);
        accountId = account.id;
        files = KanboxCloudProvider.getFileContentUri(accountId);
        appid = account.getAppId(app, "test");
        // Later tests rely on every seeded path having a row, so setUp blocks until all three
        // exist.
        agent.registerCallback(appid, callback);
        // the agent lists the new account's whole tree
        waitFor(() -> rowId(files, "/docs/a.txt") > 0 && rowId(files, "/pic.png") > 0 && rowId(files, "/song.mp3") > 0);
    }

    @Test
    public void signInAddsAccountWithItsNameAndQuota() throws Exception {
        assertEquals(KanboxApi.USER, call(() -> agent.getCloudAccountInfoById(accountId)).accountName);
        run(() -> agent.reqQuota(appid));
        Object[] quota = await(results, "quota");
        // Used must equal the bytes in the storage directory: 5 for a.txt, 1000 for song.mp3 and
        // the PNG's size.
        assertEquals(FileUtils.sizeOfDirectory(store), quota[2]);
        // Free must be total minus used; for example a total of 2000 and used of 1100 requires
        // free of 900.
        assertEquals((long) quota[4] - (long) quota[2], quota[3]);
    }

    @Test
    public void listsRootAndSubfolderAndUnchangedFolderByHash() throws Exception {
        write(new File(store, "b.txt"), 3);
        // Folder id 0 is the root.
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/b.txt") > 0);
        // the stored hash makes the server answer "nochange", so a row dropped here stays dropped
        app.getContentResolver().delete(files, "_data='/b.txt'", null);
        run(() -> agent.reqListFile(appid, 0, false));
        assertEquals(0, await(results, "list")[1]);
        // -1 proves the second root listing did not re-read the folder's entries.
        assertEquals(-1, rowId(files, "/b.txt"));
        write(new File(store, "docs/c.txt"), 3);
        // docs has its own listing; adding c.txt changes it, so listing docs by its row id picks
        // up the new file.
        run(() -> agent.reqListFile(appid, rowId(files, "/docs"), false));
        assertEquals(0, await(results, "list")[1]);
        assertTrue(rowId(files, "/docs/c.txt") > 0);
    }

    @Test
    public void createsFolderOnceThenReportsItExists() throws Exception {
        run(() -> agent.reqCreateFolder(appid, 0, "new dir"));
        Object[] created = await(results, "create");
        assertEquals(0, created[1]);
        // The id returned in the callback must be the row the agent added for the new folder's
        // path.
        assertEquals(rowId(files, "/new dir"), created[2]);
        assertTrue(new File(store, "new dir").isDirectory());
        run(() -> agent.reqCreateFolder(appid, 0, "new dir"));
        // Creating the same name in the same parent again reports 504.
        assertEquals(504, await(results, "create")[1]);
    }

    @Test
    public void renamesKeepingTheRow() throws Exception {
        long id = rowId(files, "/docs/a.txt");
        run(() -> agent.reqRenameFile(appid, id, "b.txt"));
        assertEquals(0, await(results, "rename")[1]);
        assertTrue(new File(store, "docs/b.txt").isFile() && !new File(store, "docs/a.txt").exists());
        // The row id survives the rename and now resolves from the new path.
        assertEquals(id, rowId(files, "/docs/b.txt"));
    }

    @Test
    public void copiesIntoFolderThenReportsTheNameExists() throws Exception {
        run(() -> agent.reqCopyFile(appid, new long[] { rowId(files, "/pic.png") }, rowId(files, "/docs")));
        assertEquals(0, await(results, "copy")[1]);
        // A copy leaves the source in place and adds a row for the new path.
        assertTrue(new File(store, "docs/pic.png").isFile() && new File(store, "pic.png").isFile());
        assertTrue(rowId(files, "/docs/pic.png") > 0);
        run(() -> agent.reqCopyFile(appid, new long[] { rowId(files, "/pic.png") }, rowId(files, "/docs")));
        // Copying again to a folder that already holds that name reports 504.
        assertEquals(504, await(results, "copy")[1]);
    }

    @Test
    public void movesIntoRoot() throws Exception {
        long a = rowId(files, "/docs/a.txt");
        run(() -> agent.reqMoveFile(appid, new long[] { a }, rowId(files, "/docs")));
        // Moving an item into the folder it already sits in reports 504 and leaves its row as it
        // was.
        assertEquals(504, await(results, "move")[1]);
        assertEquals(a, rowId(files, "/docs/a.txt"));
        run(() -> agent.reqMoveFile(appid, new long[] { rowId(files, "/docs/a.txt") }, 0));
        assertEquals(0, await(results, "move")[1]);
        assertTrue(new File(store, "a.txt").isFile() && !new File(store, "docs/a.txt").exists());
        assertTrue(rowId(files, "/a.txt") > 0 && rowId(files, "/docs/a.txt") == -1);
        // an item the server no longer has fails the move and keeps its row
        assertTrue(new File(store, "song.mp3").delete());
        long song = rowId(files, "/song.mp3");
        run(() -> agent.reqMoveFile(appid, new long[] { rowId(files, "/pic.png"), song }, rowId(files, "/docs")));
        // pic.png still exists and moves, while song.mp3 is gone from storage, so the batch
        // reports 1 although the move of pic.png is carried out.
        assertEquals(1, await(results, "move")[1]);
        assertTrue(new File(store, "docs/pic.png").isFile());
        // The failed item keeps its original row id.
        assertEquals(song, rowId(files, "/song.mp3"));
    }

    @Test
    public void deletesFolder() throws Exception {
        assertTrue(new File(store, "song.mp3").delete());
        run(() -> agent.reqDeleteFile(appid, new long[] { rowId(files, "/song.mp3"), rowId(files, "/docs") }));
        // song.mp3 is gone from storage only, so the batch reports 1: docs and its row go, while
        // song.mp3 keeps its row.
        assertEquals(1, await(results, "delete")[1]);
        assertFalse(new File(store, "docs").exists());
        assertEquals(-1, rowId(files, "/docs"));
        assertTrue(rowId(files, "/song.mp3") > 0);
    }

    @Test
    public void uploadsWithProgress() throws Exception {
        File local = new File(Host.folder("up"), "up.bin");
        write(local, 300000);
        // With the pause the 300000-byte upload lasts long enough to report progress, which the
        // await on uploadProgress below needs.
        KanboxApi.pauseMs = 2000;
        call(() -> agent.reqUploadFile(appid, local.getPath(), rowId(files, "/docs"), false));
        await(results, "uploadProgress");
        Object[] done = await(results, "upload");
        assertEquals(0, done[1]);
        assertArrayEquals(FileUtils.readFileToByteArray(local), Files.readAllBytes(new File(store, "docs/up.bin").toPath()));
        // The new id from the callback must be the row the agent added for the uploaded path.
        assertEquals(rowId(files, "/docs/up.bin"), done[2]);
    }

    @Test
    public void cancelsUpload() throws Exception {
        File local = new File(Host.folder("up"), "big.bin");
        write(local, 300000);
        KanboxApi.pauseMs = 2000;
        cancelOnProgress = true;
        call(() -> agent.reqUploadFile(appid, local.getPath(), 0, false));
        // the agent reports a running transfer's cancel as 506; the node cuts its connection
        assertEquals(506, await(results, "upload")[1]);
        // The cancelled file must have no row in the root.
        assertEquals(-1, rowId(files, "/big.bin"));
        // Lets the cut transfer wind down before the next test starts.
        Host.awaitTransfersEnd();
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        // Replaces the seeded 5-byte file with 300000 bytes so the download reports progress;
        // write returns the bytes written for the comparison below.
        byte[] content = write(new File(store, "docs/a.txt"), 300000);
        File folder = Host.folder("down");
        KanboxApi.pauseMs = 2000;
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/docs/a.txt"), folder.getPath(), false));
        await(results, "downloadProgress");
        Object[] done = await(results, "download");
        assertEquals(0, done[1]);
        // The file lands in the target folder under the item's own name.
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "a.txt").toPath()));
    }

    @Test
    public void cancelsDownload() throws Exception {
        write(new File(store, "docs/a.txt"), 300000);
        File folder = Host.folder("down");
        KanboxApi.pauseMs = 2000;
        cancelOnProgress = true;
        call(() -> agent.reqDownloadFile(appid, rowId(files, "/docs/a.txt"), folder.getPath(), false));
        assertEquals(506, await(results, "download")[1]);
        // The partial a.txt may be removed after the 506 callback, hence a wait rather than a
        // direct check.
        waitFor(() -> !new File(folder, "a.txt").exists());
        Host.awaitTransfersEnd();
    }

    @Test
    public void thumbnailOfImage() throws Exception {
        // Asks for 64 by 64; the test only checks that the returned path holds a readable image.
        run(() -> agent.reqThumbnail(appid, rowId(files, "/pic.png"), 64, 64));
        Object[] thumb = await(results, "thumbnail");
        assertEquals(0, thumb[1]);
        assertNotNull(ImageIO.read(new File((String) thumb[2])));
    }

    @Test
    public void opensAudioByStreamingUrl() throws Exception {
        call(() -> agent.reqOpenFile(appid, rowId(files, "/song.mp3")));
        Object[] open = await(results, "open");
        assertEquals(0, open[1]);
        // The path is an HTTP URL; fetching it with the account's access token as a bearer
        // Authorization header must return exactly the stored bytes of song.mp3.
        HttpURLConnection stream = (HttpURLConnection) new URL((String) open[2]).openConnection();
        stream.setRequestProperty("Authorization", "bearer " + call(() -> agent.getCloudAccountInfoById(accountId)).accessToken);
        assertArrayEquals(Files.readAllBytes(new File(store, "song.mp3").toPath()), stream.getInputStream().readAllBytes());
    }

    @Test
    public void logoutRemovesAccount() throws Exception {
        run(() -> agent.reqLogoutCloud(appid));
        await(results, "logout");
        // After the logout callback no account of this type remains.
        assertEquals(0, call(() -> agent.getCloudAccountInfosByType(TYPE)).length);
    }
}
