/*
 * Runs the agent's transfer features end to end under Robolectric, against a Dropbox account
 * backed by the folder store, which the tests write to and read from directly. signIn seeds that
 * folder and adds the account through the agent's ICloudService. It then waits until the listed
 * file table holds the seeded paths and registers one callback that pushes each result onto the
 * results queue as a tagged Object[]; await takes results from there. Named pipes made by fifo
 * hold a transfer open partway, so cancelling, network loss and node loss can be driven at a
 * chosen moment, and feed keeps a blocked reader going. The private helpers switch the shadow
 * network, read shadow notifications and alarms, and open the transfer list from a notification's
 * intent.
 */
package com.melrolia.cloudagent2;

import static com.melrolia.cloudagent2.Host.await;
import static com.melrolia.cloudagent2.Host.call;
import static com.melrolia.cloudagent2.Host.column;
import static com.melrolia.cloudagent2.Host.rowId;
import static com.melrolia.cloudagent2.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.cloudagent2.node.dropbox.DropboxCloudConstants;
import com.melrolia.cloudagent2.node.dropbox.DropboxCloudProvider;
import com.melrolia.cloudagent2.receiver.DownloadUploadReceiver;
import com.melrolia.cloudagent2.receiver.ScheduleNetworkChangeReceiver;
import com.melrolia.cloudagent2.service.BootCompleteBroadcastReceiver;
import com.melrolia.cloudagent2.service.CloudService;
import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadRunnable;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;
import com.melrolia.cloudagent2.ui.DownloadUploadListActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import standin.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    /**
     * The transfer tables; tests read one row's Status or TransferSize by giving its TaskId.
     */
    private static final Uri DOWNLOADS = CloudContract.Download.CONTENT_URI;
    private static final Uri UPLOADS = CloudContract.Upload.CONTENT_URI;
    /**
     * The callbacks fill this queue from the agent's threads and the tests drain it, in arrival
     * order. Element 0 of each entry is a tag naming the callback.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Application app;
    private ICloudService cloud;
    private CloudAccountInfo account;
    /**
     * The client id that the callback is registered under and that every request passes.
     */
    private String appid;
    /**
     * The account's backing folder: writing here changes what the cloud holds, and reading here
     * checks an upload.
     */
    private File store;
    /**
     * Device-side folder that holds upload sources and receives downloads.
     */
    private File local;
    /**
     * The account's listed file table, which rowId searches by path.
     */
    private Uri files;

    /** A client app of a fresh process, with a Dropbox account whose tree the agent has listed. */
    @Before
    public void signIn() throws Exception {
        app = Host.start();
        store = DropboxServer.root();
        // Emptied so that each test starts from the four seeded entries only.
        FileUtils.cleanDirectory(store);
        write(store, "seed.txt", "0123456789");
        write(store, "docs/a.txt", "a");
        write(store, "docs/sub/b.txt", "b");
        // A real 200x100 PNG, so the thumbnail tests have an image to scale.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(store, "pic.png"));
        local = Host.folder("local");
        cloud = Host.agent();
        CloudAccountInfo info = new CloudAccountInfo();
        info.cloudType = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
        info.accountName = DropboxServer.USER;
        info.accessToken = "oauth2:";
        info.refreshToken = "token";
        // addAccount returns only an id, so the stored info is read back to get account.id for the
        // file URI and for removeAccount.
        account = cloud.getCloudAccountInfoById(cloud.addAccount(info));
        files = DropboxCloudProvider.getFileContentUri(account.id);
        // Tests look up ids with rowId, so the listing must already hold both the nested file and
        // the image.
        waitFor(() -> rowId(files, "/docs/sub/b.txt") > 0 && rowId(files, "/pic.png") > 0);
        appid = account.getAppId(app, "test");
        // Each method records only the arguments the tests compare. For example, an upload keeps
        // its status, task and new file id, and its source path is dropped.
        cloud.registerCallback(appid, new CloudServiceCallback() {
            public void resUploadFileComplete(String a, int s, String src, long to, String t, long id) {
                results.add(new Object[] {"upload", s, t, id});
            }

            public void resUploadMultiFiles(String a, int[] s, String[] src, long[] to, String t) {
                results.add(new Object[] {"uploads", s, t});
            }

            public void resDownloadFileComplete(String a, int s, long id, String path, String t) {
                results.add(new Object[] {"download", s, t, path});
            }

            public void resDownloadMultiFiles(String a, int[] s, long[] ids, String[] paths, String t) {
                results.add(new Object[] {"downloads", s, t});
            }

            public void resDownloadFileProgress(String a, int percent, long id, String folder, String t) {
                results.add(new Object[] {"download%", percent, t});
            }

            public void resThumbnail(String a, int s, long id, String path) {
                results.add(new Object[] {"thumbnail", s, id, path});
            }

            public void resOpenFile(String a, int s, String path, long id, String mime, boolean stream, String t) {
                results.add(new Object[] {"open", s, t, path});
            }

            public void resOpenFileProgress(String a, int s, int percent, long id, String t) {
                results.add(new Object[] {"open%", percent, t});
            }

            public void resCancelOpenFile(String a, int s, String t) {
                results.add(new Object[] {"cancelOpen", s, t});
            }
        });
    }

    @Test
    public void uploadSendsAFileAndTheListFromTheNotificationShowsIt() throws Exception {
        File a = write(local, "a.txt", "hello");
        String task = cloud.reqUploadFile(appid, a.getPath(), 0, false);
        Object[] done = await(results, "upload"); // the new file's id comes with it
        // rowId runs after the result arrives, so the row for /a.txt must already be in the file
        // table by then.
        assertArrayEquals(new Object[] {"upload", 0, task, rowId(files, "/a.txt")}, done);
        assertEquals("hello", read(new File(store, "a.txt")));
        Activity list = openList(CloudUploadManager.class, "Upload complete");
        // The list must show exactly one row, the finished upload.
        View row = row(list, 0, 1);
        assertEquals("a.txt", text(row, R.id.tv_file_name));
        assertEquals("Upload complete", text(row, R.id.tv_file_status));
    }

    @Test
    public void severalFilesAndAFolderAreUploadedAsOneTask() throws Exception {
        // This local array hides the files field for the rest of the method.
        String[] files = {write(local, "a.txt", "a").getPath(), write(local, "b.txt", "b").getPath()};
        String task = cloud.reqUploadMultiFiles(appid, files, 0, false);
        // A multi-file result carries one status per file, so two files give {0, 0}.
        assertArrayEquals(new Object[] {"uploads", new int[] {0, 0}, task}, await(results, "uploads"));
        // Waits for the first task to finish fully before the next one starts, so their results
        // can't interleave.
        idle();
        File dir = Host.folder("dir");
        write(dir, "c.txt", "c");
        write(dir, "sub/d.txt", "d");
        // A folder path is uploaded with its tree under the folder's own name: c.txt and sub/d.txt
        // give two statuses.
        task = cloud.reqUploadFilesAdv(appid, new String[] {dir.getPath()}, 0, new Bundle());
        assertArrayEquals(new Object[] {"uploads", new int[] {0, 0}, task}, await(results, "uploads"));
        assertEquals("d", read(new File(store, dir.getName() + "/sub/d.txt")));
        assertTrue(new File(store, "b.txt").exists() && new File(store, dir.getName() + "/c.txt").exists());
        idle();
        File other = Host.folder("other");
        write(other, "e.txt", "e");
        new File(store, other.getName()).mkdir(); // made on the cloud since the listing
        task = cloud.reqUploadFilesAdv(appid, new String[] {other.getPath()}, 0, new Bundle());
        // When the folder already exists on the cloud without being listed, the result is a
        // single-file one with status 504 and id -1.
        assertArrayEquals(new Object[] {"upload", 504, task, -1L}, await(results, "upload"));
    }

    @Test
    public void uploadDeletesTheLocalFileOnlyWhenAskedAndReportsAMissingOne() throws Exception {
        File keep = write(local, "keep.txt", "k");
        File drop = write(local, "drop.txt", "d");
        Bundle no = new Bundle();
        no.putBoolean("deleteLocalAfterUploadSuccess", false);
        String task = cloud.reqUploadFilesAdv(appid, new String[] {keep.getPath()}, 0, no);
        // An explicit false keeps the source, and the later check confirms it.
        assertEquals(0, await(results, "upload")[1]);
        idle();
        Bundle yes = new Bundle();
        yes.putBoolean("deleteLocalAfterUploadSuccess", true);
        cloud.reqUploadFilesAdv(appid, new String[] {drop.getPath()}, 0, yes);
        assertEquals(0, await(results, "upload")[1]);
        assertTrue(new File(store, "keep.txt").exists() && new File(store, "drop.txt").exists());
        assertFalse(drop.exists());
        // Cancelling a finished task removes its row without touching the local file.
        cloud.reqCancelUploadFile(appid, task); // the client clears its finished task
        assertNull(column(UPLOADS, "TaskId", task, "Status"));
        assertTrue(keep.exists());

        cloud.reqUploadFile(appid, new File(local, "gone.txt").getPath(), 0, false);
        // A source that does not exist is reported with status 1.
        assertEquals(1, await(results, "upload")[1]);
    }

    @Test
    public void downloadsLandInTheTargetFolderAndAreScanned() throws Exception {
        String task = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        File seed = new File(local, "seed.txt");
        // The reported path is the target folder joined with the file name.
        assertArrayEquals(new Object[] {"download", 0, task, seed.getPath()}, await(results, "download"));
        assertEquals("0123456789", read(seed));
        idle();
        // A folder id expands to every file under it: /docs holds a.txt and sub/b.txt, and pic.png
        // adds a third, so three statuses are expected.
        task = cloud.reqDownloadMultiFiles(appid, new long[] {rowId(files, "/docs"), rowId(files, "/pic.png")},
                local.getPath(), false);
        assertArrayEquals(new Object[] {"downloads", new int[] {0, 0, 0}, task}, await(results, "downloads"));
        File b = new File(local, "docs/sub/b.txt");
        assertEquals("b", read(b));
        // Used here only to wait for the completion notification before the scanner check.
        openList(CloudDownloadManager.class, "Download complete");
        // Each downloaded file is handed to the media scanner, and the shadow records its path.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(b.getPath())
                && ShadowMediaScannerConnection.getSavedPaths().contains(seed.getPath()));
    }

    @Test
    public void downloadAskedForAsTheLastOneEndsGetsItsCompletion() throws Exception {
        // A one-slot array, so the callback lambda can store the second request's future.
        Future<?>[] second = new Future<?>[1];
        cloud.registerCallback(appid, new CloudServiceCallback() {
            public void resDownloadFileComplete(String a, int s, long id, String path, String t) {
                if (second[0] == null) { // the next request, from the client's thread, is in before this one ends
                    // Submitted from another thread while this callback is still running. The loop
                    // then waits up to 500 × 10 ms = 5 s for the second row to appear, so the
                    // second request is in before the first completion goes out.
                    second[0] = Executors.newSingleThreadExecutor().submit(
                            () -> cloud.reqDownloadFile(appid, rowId(files, "/pic.png"), local.getPath(), false));
                    for (int i = 0; i < 500 && count(DOWNLOADS) < 2; i++) {
                        LockSupport.parkNanos(10_000_000);
                    }
                }
                results.add(new Object[] {"download", s, t, path});
            }
        });
        cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        await(results, "download");
        // The future yields the second request's task id, and its completion must carry that id
        // and the pic.png path.
        assertArrayEquals(new Object[] {"download", 0, second[0].get(), new File(local, "pic.png").getPath()},
                await(results, "download"));
    }

    @Test
    public void runningUploadAndQueuedDownloadAreCancelled() throws Exception {
        File source = fifo(new File(local, "a.txt"));
        Bundle yes = new Bundle();
        yes.putBoolean("deleteLocalAfterUploadSuccess", true); // only a finished upload takes the file
        String task = cloud.reqUploadFilesAdv(appid, new String[] {source.getPath()}, 0, yes);
        // Opening a pipe for writing blocks until a reader opens it, so once this returns, the
        // upload is reading.
        OutputStream out = open(source);
        cloud.reqCancelUploadFile(appid, task);
        // Status 506 with id 0 is what a cancel of a running upload reports.
        assertArrayEquals(new Object[] {"upload", 506, task, 0L}, await(results, "upload"));
        assertNull(column(UPLOADS, "TaskId", task, "Status"));
        assertTrue(source.exists());
        // feed returns true, so the wait rests on the receiver; each poll pushes a byte so that a
        // read blocked on the pipe can return.
        waitFor(() -> feed(out) && !enabled(DownloadUploadReceiver.class)); // the node has stopped too
        // The cut-off upload left nothing on the cloud.
        assertFalse(new File(store, "a.txt").exists());

        network(false); // a download waits for the network
        String queued = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        // The waiting row is stored with status 20001 before any transfer starts.
        assertEquals("20001", column(DOWNLOADS, "TaskId", queued, "Status"));
        // The waiting download is still counted in the notification.
        assertEquals("1 file(s) downloading", notificationText(CloudDownloadManager.class));
        cloud.reqCancelDownloadFile(appid, queued);
        assertNull(column(DOWNLOADS, "TaskId", queued, "Status"));
        // With no transfer left, the notification is gone.
        assertNull(notificationText(CloudDownloadManager.class));
    }

    @Test
    public void transfersFailWhenTheNodeCannotBeReached() throws Exception {
        // Iterates over a copy, so the loop does not depend on any bind or unbind that a
        // disconnect handler makes.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            // Only connections whose classes are declared inside CloudNodeServiceProxy are cut.
            if (connection.getClass().getEnclosingClass() == CloudNodeServiceProxy.class) {
                connection.onServiceDisconnected(new ComponentName(app, "node")); // the node's process dies for good
            }
        }
        String task = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        // The failure is status 1, and the target path is still reported.
        assertArrayEquals(new Object[] {"download", 1, task, new File(local, "seed.txt").getPath()},
                await(results, "download"));
        task = cloud.reqUploadFile(appid, write(local, "a.txt", "a").getPath(), 0, false);
        // A failed upload has no new file, so its id is -1.
        assertArrayEquals(new Object[] {"upload", 1, task, -1L}, await(results, "upload"));
        idle();
    }

    @Test
    public void downloadOfAFileListedEmptyThatHasGrownRunsToItsEnd() throws Exception {
        // Listed with size 0, then grown through the pipe below.
        write(store, "grow.txt", "");
        // Relists so that grow.txt gets a row, listed empty.
        Host.run(() -> cloud.reqListFile(appid, 0, false));
        waitFor(() -> rowId(files, "/grow.txt") > 0);
        File grow = fifo(new File(store, "grow.txt")); // written to since the listing
        String task = cloud.reqDownloadFile(appid, rowId(files, "/grow.txt"), local.getPath(), false);
        try (OutputStream out = open(grow)) {
            out.write(new byte[5]);
            Thread.sleep(600); // the cloud reports progress twice a second
            out.write(0);
            // 5 bytes plus 1 byte give "6", past the listed size of 0. Closing the pipe then ends
            // the file so the download can finish with status 0.
            waitFor(() -> "6".equals(column(DOWNLOADS, "TaskId", task, "TransferSize")));
        }
        assertEquals(0, await(results, "download")[1]);
    }

    @Test
    public void lostNetworkPausesARunningDownloadWithProgressAndItsReturnResumesIt() throws Exception {
        File seed = fifo(new File(store, "seed.txt")); // listed with 10 bytes, sent as the test writes them
        String task = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        OutputStream out = open(seed);
        out.write(new byte[5]);
        Thread.sleep(600); // the cloud reports progress twice a second
        out.write(0);
        // 5 + 1 = 6 of the 10 listed bytes, so progress is 6 / 10 = 60 percent.
        assertArrayEquals(new Object[] {"download%", 60, task}, await(results, "download%"));
        network(false); // the node stops, drops the partial file, and the row waits
        // feed lets the node's blocked read return so the node can stop. The wait then needs the
        // partial file gone and the row back at 20001.
        waitFor(() -> feed(out) && !new File(local, "seed.txt").exists()
                && "20001".equals(column(DOWNLOADS, "TaskId", task, "Status")));
        // Swaps the pipe for a plain 10-byte file, so the resumed download can read to its end.
        seed.delete();
        write(store, "seed.txt", "0123456789");
        // DownloadUploadReceiver is still enabled, so network delivers the broadcast that resumes
        // the row.
        network(true);
        waitFor(() -> "0".equals(column(DOWNLOADS, "TaskId", task, "Status")));
        assertEquals("0123456789", read(new File(local, "seed.txt")));
        idle();
    }

    @Test
    public void uploadWhoseNodeServiceDiesIsQueuedAgain() throws Exception {
        File source = fifo(new File(local, "a.txt"));
        String task = cloud.reqUploadFile(appid, source.getPath(), 0, false);
        OutputStream out = open(source);
        source.delete(); // the local file goes away meanwhile
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            // Only connections whose classes are declared inside CloudUploadRunnable are cut.
            if (connection.getClass().getEnclosingClass() == CloudUploadRunnable.class) {
                connection.onServiceDisconnected(new ComponentName(app, "node")); // the node's process dies
            }
        }
        // The dropped node gives status 20001 and id 0 while the upload is queued again.
        assertArrayEquals(new Object[] {"upload", 20001, task, 0L}, await(results, "upload"));
        idle(); // the retry finds no local file
        // The retry leaves the row at status 100.
        assertEquals("100", column(UPLOADS, "TaskId", task, "Status"));
        out.close(); // the cut-off transfer ends too
        // Closing the pipe ended the stream the cut-off node was reading, and its upload still
        // created the file.
        waitFor(() -> new File(store, "a.txt").exists());
    }

    @Test
    public void thumbnailsAreMadeOnceAndThenServedFromTheCache() throws Exception {
        long pic = rowId(files, "/pic.png");
        // Asks for a 64 x 32 thumbnail of the PNG.
        cloud.reqThumbnail(appid, pic, 64, 32);
        Object[] thumbnail = await(results, "thumbnail");
        assertEquals(0, thumbnail[1]);
        assertTrue(new File((String) thumbnail[3]).length() > 0);
        try (Cursor c = app.getContentResolver().query(CloudContract.Thumbnail.CONTENT_URI,
                new String[] {"Width", "Height", "AccessCount", "CachePath"}, null, null, null)) {
            assertTrue(c.getCount() == 1 && c.moveToFirst());
            // One cache row records the size asked for, an access count of 1 and the path that was
            // returned.
            assertEquals("64 32 1 " + thumbnail[3],
                    c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        new File(store, "pic.png").delete(); // gone from the cloud: the cache answers
        cloud.reqMultiThumbnail(appid, new long[] {pic, rowId(files, "/seed.txt")}, 64, 32);
        // The answer for the cached image is the same as the first one: status 0, same id, same
        // path.
        assertArrayEquals(thumbnail, await(results, "thumbnail"));
        // seed.txt gives status 1 and no path.
        assertArrayEquals(new Object[] {"thumbnail", 1, rowId(files, "/seed.txt"), null}, await(results, "thumbnail"));
        cloud.removeAccount(account.id); // the account's cache goes with it
        assertFalse(new File((String) thumbnail[3]).exists());
        assertEquals(0, count(CloudContract.Thumbnail.CONTENT_URI));
    }

    @Test
    public void openedFileIsCachedWithProgressServedAgainAndCancelled() throws Exception {
        long seed = rowId(files, "/seed.txt");
        String task = cloud.reqOpenFile(appid, seed);
        // Progress reaches 100 before the open result arrives.
        assertArrayEquals(new Object[] {"open%", 100, task}, await(results, "open%"));
        Object[] opened = await(results, "open");
        assertEquals(0, opened[1]);
        // Element 3 is the path of the cached copy, which holds the full content.
        assertEquals("0123456789", read(new File((String) opened[3])));
        new File(store, "seed.txt").delete(); // gone from the cloud: the cache answers
        network(false); // offline, the request is answered once, with 200
        task = cloud.reqOpenFile(appid, seed);
        // The offline answer has no path.
        assertArrayEquals(new Object[] {"open", 200, task, null}, await(results, "open"));
        network(true);
        task = cloud.reqOpenFile(appid, seed);
        // Online again, with the file gone from the cloud, the cached path comes back with status
        // 0.
        assertArrayEquals(new Object[] {"open", 0, task, opened[3]}, await(results, "open"));
        task = cloud.reqOpenFile(appid, -1); // no such file
        assertArrayEquals(new Object[] {"open", 100, task, null}, await(results, "open"));

        File pic = fifo(new File(store, "pic.png"));
        String cancelled = cloud.reqOpenFile(appid, rowId(files, "/pic.png"));
        OutputStream out = open(pic);
        cloud.reqCancelOpenFile(appid, cancelled);
        // results.stream only looks at the queue without taking from it, so the same entry is then
        // taken by await.
        waitFor(() -> feed(out) && results.stream().anyMatch(r -> r[0].equals("cancelOpen")));
        // A cancelled open reports status 502.
        assertArrayEquals(new Object[] {"cancelOpen", 502, cancelled}, await(results, "cancelOpen"));
    }

    @Test
    public void transferListCancelsRetriesAndRemovesRows() throws Exception {
        // A finished download first, so the list holds two rows.
        cloud.reqDownloadFile(appid, rowId(files, "/pic.png"), local.getPath(), false);
        await(results, "download");
        idle();
        File seed = fifo(new File(store, "seed.txt"));
        String task = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        OutputStream out = open(seed);
        Activity list = openList(CloudDownloadManager.class, "1 file(s) downloading");
        // The running download sorts first of the two rows.
        View running = row(list, 0, 2);
        assertEquals("seed.txt", text(running, R.id.tv_file_name));
        assertEquals(View.VISIBLE, running.findViewById(R.id.progressBar1).getVisibility());
        // No bytes have been written to the pipe yet.
        assertEquals("0 KB", text(running, R.id.tv_file_size));
        assertEquals("Download complete", text(row(list, 1, 2), R.id.tv_file_status));

        running.findViewById(R.id.ll_clickable_area).performClick(); // a tap cancels
        // A cancel from the list reports status 506, like a cancel through the service.
        assertArrayEquals(new Object[] {"download", 506, task, new File(local, "seed.txt").getPath()},
                await(results, "download"));
        // The row count stays at 2, so the row is simply read again until it shows Cancelled.
        waitFor(() -> feed(out) && !enabled(DownloadUploadReceiver.class)
                && "Cancelled".equals(text(row(list, 0), R.id.tv_file_status)));
        // The pipe is replaced by a plain file so that the retry can finish.
        seed.delete();
        write(store, "seed.txt", "0123456789");
        row(list, 0, 2).findViewById(R.id.ll_clickable_area).performClick(); // a second tap retries
        waitFor(() -> "0".equals(column(DOWNLOADS, "TaskId", task, "Status")));

        // Removing a row asks for confirmation. After the positive button, the list drops to one
        // row.
        row(list, 0, 2).findViewById(R.id.ll_remove_key).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(list, 0, 1);
    }

    @Test
    public void firstAccountArmsTheDailySyncWhichListsAndRefreshesQuota() throws Exception {
        // Adding the first account in signIn armed a repeating alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(enabled(BootCompleteBroadcastReceiver.class));
        write(store, "new.txt", "new");
        // The alarm's saved intent is passed straight to the service, just as a fired alarm would.
        Intent schedule = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(CloudService.class, schedule).create().startCommand(0, 1);
        // The sync relists (new.txt gets a row) and refreshes the quota, whose used size must
        // equal the bytes in store.
        waitFor(() -> rowId(files, "/new.txt") > 0 && CloudSettings.getStorageUsageSettings(app, account.id)[0].usedSize
                == FileUtils.sizeOfDirectory(store));
        // The next run is moved one INTERVAL_DAY past the time the intent carried.
        assertEquals(schedule.getLongExtra("nextScheduleTime", 0) + AlarmManager.INTERVAL_DAY,
                CloudSettings.getSettingPrefs(app).getLong("nextScheduleTime", 0));
    }

    @Test
    public void offlineSyncWaitsForTheNetworkAndRemovingTheAccountStopsIt() throws Exception {
        write(store, "new.txt", "new");
        Intent schedule = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        network(false);
        Robolectric.buildService(CloudService.class, schedule).create().startCommand(0, 1);
        // Offline, the sync does not run, and the network receiver is switched on to wait.
        assertTrue(enabled(ScheduleNetworkChangeReceiver.class));
        network(true);
        // On reconnect the sync runs and the receiver is switched off again.
        waitFor(() -> rowId(files, "/new.txt") > 0 && !enabled(ScheduleNetworkChangeReceiver.class));

        network(false);
        Robolectric.buildService(CloudService.class, schedule).create().startCommand(0, 1);
        // Removing the only account while a sync waits cancels every alarm and turns both
        // receivers off.
        cloud.removeAccount(account.id);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(enabled(BootCompleteBroadcastReceiver.class) || enabled(ScheduleNetworkChangeReceiver.class));
    }

    @Test
    public void bootStartsTheServiceWhichResumesQueuedRows() throws Exception {
        network(false);
        ContentValues row = new ContentValues(); // a queued row with no task id, put in by another app
        row.put("AccountId", account.id);
        // 20001 is the status a waiting row carries, as the offline test shows.
        row.put("Status", 20001);
        row.put("SourceFileId", rowId(files, "/pic.png"));
        row.put("TargetPath", new File(local, "pic.png").getPath());
        app.getContentResolver().insert(DOWNLOADS, row);
        // Offline, this row waits too.
        String task = cloud.reqDownloadFile(appid, rowId(files, "/seed.txt"), local.getPath(), false);
        Host.freshProcess(app); // the device restarts, online
        // Set without calling network, so no connectivity broadcast is delivered, and the rows can
        // start only by the boot path below.
        shadowOf(networkInfo()).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Cleared so the next started service is the one the boot receiver asks for.
        shadowOf(app).clearStartedServices();
        assertTrue(enabled(BootCompleteBroadcastReceiver.class));
        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CloudService.class.getName(), started.getComponent().getClassName());
        // The receiver only asks for the service to start, so the test builds and starts it.
        Robolectric.buildService(CloudService.class, started).create().startCommand(0, 1);
        waitFor(() -> "0".equals(column(DOWNLOADS, "TaskId", task, "Status")));
        assertEquals("0123456789", read(new File(local, "seed.txt")));
        // The inserted row has no task id, so it is checked through its target file instead.
        waitFor(() -> new File(local, "pic.png").length() > 0);
    }

    /**
     * Shadow network state that network switches and the agent reads.
     */
    private NetworkInfo networkInfo() {
        return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Switches the network; the system tells the enabled connectivity receivers. */
    private void network(boolean on) {
        // Only receivers that the agent has enabled get the broadcast, as on a device.
        shadowOf(networkInfo()).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        for (BroadcastReceiver r : new BroadcastReceiver[] {new DownloadUploadReceiver(),
                new ScheduleNetworkChangeReceiver()}) {
            if (enabled(r.getClass())) {
                r.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /** Waits until every transfer is done: the agent then turns its network receiver off. */
    private void idle() throws Exception {
        waitFor(() -> !enabled(DownloadUploadReceiver.class));
    }

    /**
     * Only an explicit ENABLED counts. The default state reads as false.
     */
    private boolean enabled(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification(Class<?> manager) {
        // The notification id is the hash of the manager's simple name, e.g.
        // "CloudDownloadManager".hashCode(); the result is null when none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(manager.getSimpleName().hashCode());
    }

    private String notificationText(Class<?> manager) {
        // Null when the manager has no notification showing.
        return notification(manager) == null ? null : shadowOf(notification(manager)).getContentText().toString();
    }

    /** Taps the manager's notification, once it shows the text, and returns the list it opens. */
    private Activity openList(Class<?> manager, String text) throws Exception {
        waitFor(() -> text.equals(notificationText(manager)));
        // The saved intent is sent to DownloadUploadListActivity, and setup runs the activity
        // through create, start and resume.
        Intent intent = shadowOf(notification(manager).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(DownloadUploadListActivity.class,
                intent.setClass(app, DownloadUploadListActivity.class)).setup().get();
    }

    /** Row i of the list, once the list holds count rows. */
    private static View row(Activity list, int i, int count) throws Exception {
        ListView view = list.findViewById(R.id.listview);
        waitFor(() -> view.getAdapter().getCount() == count);
        return row(list, i);
    }

    private static View row(Activity list, int i) {
        ListView view = list.findViewById(R.id.listview);
        // A null convertView builds a fresh view on each call, so a row taken earlier never
        // changes; tests call row again to see a new state.
        return view.getAdapter().getView(i, null, view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts every row, since there is no selection.
     */
    private int count(Uri table) {
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // commons-io creates missing parent folders, so nested paths like docs/sub/b.txt work.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** Makes the file a pipe: a transfer reading it runs until the test closes the other end. */
    private static File fifo(File file) throws Exception {
        // mkfifo fails on an existing path, so any old file is removed first.
        file.delete();
        // Needs a host with mkfifo; any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** The writing end of a pipe, once a transfer has opened it. */
    private static OutputStream open(File fifo) throws Exception {
        return call(() -> new FileOutputStream(fifo));
    }

    /** Sends one more byte, while the reader takes any. */
    private static boolean feed(OutputStream out) {
        try {
            out.write(0);
        } catch (IOException e) {
            // the reader has gone
        }
        // Always true, so it can sit inside a waitFor condition.
        return true;
    }
}
