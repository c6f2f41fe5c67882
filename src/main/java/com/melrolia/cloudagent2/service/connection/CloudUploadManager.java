/*
 * Queues local files and folders for upload to cloud accounts. Each request is checked against the
 * local disk, written as rows into the upload table behind CloudContract.Upload.CONTENT_URI, and
 * each row runs as a CloudUploadRunnable on the inherited thread pool once its insert returns a
 * row id. New requests go through prepareData, insertDbAndRun and commitAndRun. addFolderTask
 * feeds a folder's direct children into the same path, linked to the folder's row. addTask and
 * addTaskFromDatabase rebuild runnables from stored rows, doCancel stops running or queued work,
 * and showNotification summarizes the base class's task counts.
 */
package com.melrolia.cloudagent2.service.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.CloudAgent;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.MediaFile;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CloudUploadManager extends DownloadUploadManager {
    private static final String TAG = "CloudUploadManager";

    /**
     * Pending inserts are applied as one batch once this many have collected, which bounds the
     * size of each applyBatch call.
     */
    private static final int APPLY_BATCH_SIZE = 100;
    /**
     * Derived from TAG, so showNotification and removeNotification always address the same
     * notification.
     */
    private static final int NOTIFICATION_ID = TAG.hashCode();

    /**
     * Prefixed to the row id to form the item id passed to cancelUploadFile; for example, row 42
     * gives "upload-42".
     */
    public static final String ITEM_ID_PREFIX = "upload-";

    /**
     * Holds the most recently constructed manager. The constructor overwrites it, so getInstance
     * returns the last instance built, whether it was created directly or lazily.
     */
    private static CloudUploadManager sCloudUploadManager = null;

    public CloudUploadManager(Context context) {
        super(context, CloudContract.Upload.CONTENT_URI);
        sCloudUploadManager = this;
    }

    /**
     * The context is only used on the first call, when the instance is created; later calls ignore
     * it.
     */
    public static CloudUploadManager getInstance(Context context) {
        if (sCloudUploadManager == null) {
            sCloudUploadManager = new CloudUploadManager(context);
        }
        return sCloudUploadManager;
    }

    public String addUploadTask(Uri uri, List<UploadInfo> uploadArray) throws Exception {
        String taskId = UUID.randomUUID().toString();

        prepareData(taskId, uploadArray);
        // With no source file left there is no entry to report through, so the request fails
        // here and the caller reports it.
        if (uploadArray.isEmpty()) {
            throw new Exception("no source file found.");
        }
        // count is the number of entries accepted for insert, not the number of rows that were
        // actually inserted. A failed insert inside commitAndRun is only logged and still counts
        // here.
        int count = insertDbAndRun(uploadArray);
        // If insertDbAndRun queued nothing, the caller is notified once through the first entry's
        // callback.
        if (count == 0) { // fail to add
            doCallback(mContext.getContentResolver(), uploadArray.get(0));
        }
        return taskId;
    }

    /**
     * Reloads one row by _id and looks up its account. If the account is found, the row's Status
     * is set to 20001 before a runnable is scheduled; that is the same value addTaskFromDatabase
     * selects, so an interrupted row is picked up again later. If the row or the account is
     * missing, nothing is scheduled. Exceptions are printed and the cursor is closed in every
     * case.
     */
    @Override
    public void addTask(long id) {
        Log.i(TAG, "addTask(item): " + id);

        Cursor cursor = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = new String[] {
                String.valueOf(id)
            };
            cursor = mContext.getContentResolver().query(mUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                UploadInfo uploadInfo = new UploadInfo(mContext, cursor);

                CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(mContext);
                CloudAccountInfo accountInfo = cloudServiceProxy.getCloudAccountInfoById(uploadInfo.accountId);
                if (accountInfo != null) {
                    Uri uploadItemUri = ContentUris.withAppendedId(mUri, id);
                    ContentValues values = new ContentValues();
                    values.put("Status", 20001);
                    mContext.getContentResolver().update(uploadItemUri, values, null, null);
                    CloudNodeServiceProxy serviceProxy = new CloudNodeServiceProxy(mContext,
                            accountInfo.cloudNodeInfo.getCloudServiceIntent());

                    File file = new File(uploadInfo.localFilePath);
                    // Only file uploads get the CloudNodeServiceProxy; doCancel later uses that
                    // proxy to cancel a running transfer on the cloud side.
                    if (file.isDirectory()) {
                        CloudUploadRunnable runnable = new CloudUploadRunnable(mContext, uploadInfo);
                        mThreadPool.execute(runnable);
                    } else {
                        CloudUploadRunnable runnable = new CloudUploadRunnable(mContext, uploadInfo);
                        runnable.serviceProxy = serviceProxy;
                        mThreadPool.execute(runnable);
                    }
                } else {
                    Log.e(TAG, "addTask(): error, account" + uploadInfo.accountId + " not found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Calls cancel() on the runnable first, then checks three cases in order: folder, running,
     * queued. A running upload is removed from the pool and cancelled remotely using its prefixed
     * item id; a RemoteException is only printed.
     */
    @Override
    public void doCancel(IDownloadUploadRunnable task) {
        CloudUploadRunnable cloudUploadRunnable = (CloudUploadRunnable) task;
        cloudUploadRunnable.cancel();

        if (cloudUploadRunnable.isFolder == true) {
            Log.i(TAG, "cancel(): Folder " + cloudUploadRunnable.uploadInfo.databaseId + " running, cancel");
        } else if (cloudUploadRunnable.isRunning == true) {
            Log.i(TAG, "cancel(): " + cloudUploadRunnable.uploadInfo.databaseId + " running, do cancel to cloud");
            mThreadPool.remove(cloudUploadRunnable);

            UploadInfo uploadInfo = cloudUploadRunnable.uploadInfo;
            try {
                cloudUploadRunnable.serviceProxy.cancelUploadFile(uploadInfo.accountId, ITEM_ID_PREFIX + uploadInfo.databaseId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "cancel(): " + cloudUploadRunnable.uploadInfo.databaseId + " remove from queue");
            // A queued entry reports code 502 with file id -1L only when it has a callback and is
            // the sole member of its taskGroup. Entries in larger groups are removed from the pool
            // without a callback here.
            if (cloudUploadRunnable.uploadInfo.callback != null &&
                cloudUploadRunnable.uploadInfo.taskGroup.size() == 1) {
                try {
                    cloudUploadRunnable.uploadInfo.callback.resUploadFileComplete(cloudUploadRunnable.uploadInfo.appid,
                            502, cloudUploadRunnable.uploadInfo.sourceFilePath,
                            cloudUploadRunnable.uploadInfo.targetFolderId, cloudUploadRunnable.uploadInfo.taskId, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mThreadPool.remove(cloudUploadRunnable);
        }
    }

    /**
     * Iterates over a copy so that removing entries from uploadArray does not shift the loop's
     * indices. For example, with [a (exists), b (missing)], uploadArray becomes [a], and only a is
     * stamped with the task id, size, mime type and format code derived from its file name.
     */
    private void prepareData(String taskId, List<UploadInfo> uploadArray) {
        ArrayList<UploadInfo> tempArray = new ArrayList<UploadInfo>(uploadArray);
        File file = null;
        for (int i = 0; i < tempArray.size(); i++) {
            UploadInfo info = tempArray.get(i);
            file = new File(info.sourceFilePath);
            if (!file.exists()) {
                Log.e(TAG, "prepareData(): file not found in local " + info.sourceFilePath);
                uploadArray.remove(info);
            } else {
                info.taskId = taskId;
                info.fileSize = file.length();
                info.mimeType = FileInfo.getMimeType(file.getName());
                info.fileFormat = MediaFile.getFormatCode(file.getName(), info.mimeType);
            }
        }
    }

    /**
     * Skips entries missing localFilePath, sourceFilePath or targetFileName, and entries whose
     * status is not 20001, which are logged. Each accepted entry adds one insert operation and one
     * runnable at the same position, because commitAndRun pairs batch result i with runnable i.
     */
    private int insertDbAndRun(List<UploadInfo> uploadArray) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<CloudUploadRunnable> runnables = new ArrayList<CloudUploadRunnable>();

        int count = 0;
        for (int i = 0; i < uploadArray.size(); i++) {
            UploadInfo uploadInfo = uploadArray.get(i);
            if (uploadInfo.localFilePath == null || uploadInfo.sourceFilePath == null ||
                uploadInfo.targetFileName == null) {
                continue;
            }
            if (uploadInfo.status == 20001) {
                ContentProviderOperation.Builder operBuilder = ContentProviderOperation.newInsert(mUri)
                        .withValues(uploadInfo.toContentValues());
                operations.add(operBuilder.build());
                CloudUploadRunnable r = new CloudUploadRunnable(mContext, uploadInfo);
                runnables.add(r);
                count++;
                if (i == 10 || operations.size() >= APPLY_BATCH_SIZE) {
                    commitAndRun(operations, runnables);
                }
            } else {
                Log.w(TAG, "insertDbAndRun2(): get wrong status: " + uploadInfo.status + ", " + uploadInfo.sourceFilePath + "," + uploadInfo.targetFolderId);
            }
        }
        // commitAndRun empties both lists after a successful batch, so this final call handles
        // only the remainder.
        if (operations.size() > 0) {
            commitAndRun(operations, runnables);
        }
        return count;
    }

    /**
     * Applies the pending inserts in one batch against the "com.melrolia.cloudagent2" authority.
     * For each result with a URI, the new row id is parsed into the entry's databaseId before its
     * runnable is executed, so the runnable and later cancels see the row id. Results without a
     * URI are logged and their runnables are never run.
     */
    private void commitAndRun(ArrayList<ContentProviderOperation> operations, ArrayList<CloudUploadRunnable> runnables) {
        if (operations.size() == 0) {
            operations.clear();
            runnables.clear();
            return;
        }

        try {
            ContentProviderResult[] results = mContext.getContentResolver()
                    .applyBatch("com.melrolia.cloudagent2", operations);

            long id;
            UploadInfo info;
            for (int i = 0; i < results.length; i++) {
                info = runnables.get(i).uploadInfo;
                if (results[i].uri == null) {
                    Log.e(TAG, "commitAndRun(): Insert fail: " + operations.get(i).toString());
                } else {
                    id = ContentUris.parseId(results[i].uri);
                    info.databaseId = id;
                    mThreadPool.execute(runnables.get(i));
                }
            }
            // The lists are cleared only after applyBatch succeeds. If it throws, the exception is
            // printed and the operations stay in the lists, so the next flush from the same
            // insertDbAndRun call applies them together with newer ones.
            operations.clear();
            runnables.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the folder if its name starts with a dot. Otherwise it builds one entry per direct
     * child and does not recurse here; subfolders become entries whose format code is computed
     * with the directory flag. Each entry copies the folder entry's account, task, app, callback,
     * group and param, targets folderFileId, records the folder's row as parentUploadId, and gets
     * status 20001 so insertDbAndRun accepts it.
     */
    public void addFolderTask(UploadInfo folderItem, long folderFileId) {
        if (new File(folderItem.sourceFilePath).getName().startsWith(".")) {
            Log.i(TAG, "addFolderTask: skip hidden folder " + folderItem.sourceFilePath);
            return;
        }

        List<UploadInfo> uploadArray = new ArrayList<UploadInfo>();
        UploadInfo uploadInfo = null;
        File folderFile = new File(folderItem.sourceFilePath);
        // listFiles returns null when the path is not a readable directory; nothing is queued then.
        File[] fileList = folderFile.listFiles();
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            // The child path joins the folder path and the child name; for example, "/sdcard/Pics"
            // and "a.jpg" give "/sdcard/Pics/a.jpg".
            String fileLocalPath = folderItem.sourceFilePath + "/" + file.getName();
            if (file.getName().startsWith(".")) {
                Log.i(TAG, "addFolderTask: skip hidden file " + file.getPath());
                continue;
            }

            File uploadFile = new File(fileLocalPath);
            uploadInfo = new UploadInfo();
            uploadInfo.accountId = folderItem.accountId;
            uploadInfo.taskId = folderItem.taskId;
            uploadInfo.appid = folderItem.appid;
            uploadInfo.sourceFilePath = fileLocalPath;
            uploadInfo.localFilePath = fileLocalPath;
            uploadInfo.targetFileName = file.getName();
            uploadInfo.targetFolderId = folderFileId;
            uploadInfo.appidContext = folderItem.appidContext;
            uploadInfo.callback = folderItem.callback;
            uploadInfo.taskGroup = folderItem.taskGroup;
            uploadInfo.itemCreateTime = folderItem.itemCreateTime;
            uploadInfo.fileSize = uploadFile.length();
            uploadInfo.mimeType = FileInfo.getMimeType(uploadFile.getName());
            uploadInfo.fileFormat = FileInfo.getFormatCode(fileLocalPath, uploadInfo.mimeType, uploadFile.isDirectory());
            uploadInfo.parentUploadId = folderItem.databaseId;
            uploadInfo.status = 20001;
            uploadInfo.callback = folderItem.callback;
            uploadInfo.param = folderItem.param;
            uploadArray.add(uploadInfo);
        }
        // Insert failures are only printed; the caller gets no count or error from this method.
        try {
            insertDbAndRun(uploadArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-queues every row whose Status is 20001 through runUploadFromCursor with a null callback,
     * so restored entries have no caller to report to.
     */
    @Override
    public void addTaskFromDatabase() {
        Cursor cursor = null;
        try {
            String selection = "Status=?";
            String[] selectionArgs = new String[] {String.valueOf(20001)};
            cursor = mContext.getContentResolver().query(mUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                Log.i(TAG, "addTaskFromDatabase(): count=" + cursor.getCount());

                runUploadFromCursor(cursor, null);
            } else {
                Log.w(TAG, "addTaskFromDatabase(): cursor null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Upload activity is judged only by whether the inherited pool still holds work.
        return !mThreadPool.isEmpty();
    }

    /**
     * Walks the cursor from its first row and queues one runnable per row whose account is found.
     * It neither closes nor rewinds the cursor, so the caller keeps ownership. Unlike addTask, it
     * leaves each row's Status unchanged.
     */
    public void runUploadFromCursor(Cursor cursor, ICloudServiceCallback callback) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                List<UploadInfo> uploadGroup = null;
                String lastTaskId = null;
                do {
                    UploadInfo uploadInfo = new UploadInfo(mContext, cursor);
                    uploadInfo.callback = callback;
                    Log.i(TAG, "runUploadFromCursor(): task=" + uploadInfo.taskId + ", file=" + uploadInfo.localFilePath);
                    // rows of the same task share one group
                    if (uploadInfo.taskId == null || !uploadInfo.taskId.equals(lastTaskId)) {
                        uploadGroup = new ArrayList<UploadInfo>();
                        lastTaskId = uploadInfo.taskId;
                    }
                    uploadGroup.add(uploadInfo);
                    uploadInfo.taskGroup = uploadGroup;

                    CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(mContext);
                    CloudAccountInfo accountInfo = cloudServiceProxy.getCloudAccountInfoById(uploadInfo.accountId);
                    if (accountInfo != null) {
                        CloudNodeServiceProxy serviceProxy = new CloudNodeServiceProxy(mContext,
                                accountInfo.cloudNodeInfo.getCloudServiceIntent());

                        File file = new File(uploadInfo.localFilePath);
                        if (file.isDirectory()) {
                            CloudUploadRunnable runnable = new CloudUploadRunnable(mContext, uploadInfo);
                            mThreadPool.execute(runnable);
                        } else {
                            CloudUploadRunnable runnable = new CloudUploadRunnable(mContext, uploadInfo);
                            runnable.serviceProxy = serviceProxy;
                            mThreadPool.execute(runnable);
                        }
                    } else {
                        Log.e(TAG, "addUploadItemFromDatabase(): error, account" + uploadInfo.accountId + " not found");
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the summary from getTaskCount. With no items at all the notification is cancelled.
     * While items are pending it shows the pending count and cannot be cleared. Once all items are
     * complete it shows the finished text, or the failed count if any failed, and is dismissed
     * when tapped. Tapping opens the upload list.
     */
    @Override
    public void showNotification() {
        int icon = R.drawable.cloud_upload;
        int resNotifyTitle = R.string.notification_title_upload;
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(CloudAgent.ACTION_UPLOAD_LIST);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        int notifyFlag = 0;
        String notifyMsg = null;
        TaskCount count = getTaskCount();
        Log.d(TAG, "showNotification() item count=" + count);
        if (count.completedCount == 0 && count.unCompleteCount == 0) {
            nm.cancel(NOTIFICATION_ID);
        } else {
            if (count.unCompleteCount > 0) {
                notifyMsg = mContext.getString(
                        R.string.notification_msg_upload, count.unCompleteCount);
                notifyFlag = Notification.FLAG_NO_CLEAR;
            } else if (count.unCompleteCount == 0 && count.completedCount > 0) {
                notifyMsg = mContext.getString(R.string.notification_msg_upload_finished);
                int failItemCount = getFailedTaskCount();
                if (failItemCount > 0) {
                    notifyMsg = mContext.getString(
                            R.string.notification_msg_item_failed, failItemCount);
                }

                notifyFlag = Notification.FLAG_AUTO_CANCEL;
            }

            @SuppressWarnings("deprecation")
            Notification notify = new Notification.Builder(mContext)
                    .setContentTitle(mContext.getText(resNotifyTitle))
                    .setContentText(notifyMsg)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .getNotification();
            // The clear behaviour is added to the flags after building, since the flag is chosen
            // from the counts above.
            notify.flags |= notifyFlag;
            nm.notify(NOTIFICATION_ID, notify);
        }
    }

    /**
     * Cancels the notification id whatever the current task counts are.
     */
    @Override
    public void removeNotification() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
