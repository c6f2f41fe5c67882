/*
 * Runs download or upload tasks on a ThreadPool of up to four threads, and keeps each task's state
 * in the Status column of the rows behind mUri. The pool callback ties the busy period to the
 * device state. On the first task it takes a partial wake lock and may enable
 * DownloadUploadReceiver. When all tasks end it releases the lock, then either disables the
 * receiver or, if the network is up, re-marks unfinished rows 20001 and re-queues them. The
 * constructor and checkResume run the same re-mark and re-queue on a new thread. Cancel methods
 * stop runnables, update or delete rows and report through the static doCallback. Subclasses
 * supply queueing, cancelling and notifications.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.melrolia.cloudagent2.receiver.DownloadUploadReceiver;
import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.shared.CloudContract;

import java.util.ArrayList;

/**
 * class DownloadUploadManager
 * <p/>
 * This class should be used in singleton
 */
public abstract class DownloadUploadManager {
    /**
     * Also used to name the resume threads, for example "DownloadUploadManagerInit".
     */
    static String TAG = DownloadUploadManager.class.getSimpleName();
    private static final int MAX_POOL_SIZE = 4;
    Context mContext;
    /**
     * Content URI of the table this manager queries, updates and deletes from; every Status change
     * made here goes to these rows.
     */
    Uri mUri;

    ThreadPool mThreadPool;
    /**
     * Null whenever no lock is held; acquireWakeLock and releaseWakeLock use this to avoid
     * stacking or double-releasing.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * The ThreadPool calls these hooks. firstTaskRun and allTaskFinish bracket a busy period, so
     * the wake lock and receiver state are set at its start and undone at its end.
     */
    ThreadPool.ThreadPoolCallback mPoolCallback = new ThreadPool.ThreadPoolCallback() {
        @Override
        public void firstTaskRun() {
            Log.d(TAG, "ThreadPoolCallback.firstTaskRun()");
            // The lock is taken before the receiver check so the device stays awake for the whole
            // run, even if the receiver is left unchanged.
            acquireWakeLock();
            // enable receiver if on first task run
            boolean isUploadRunning =
                    CloudUploadManager.getInstance(mContext).isRunning();
            boolean isDownloadRunning =
                    CloudDownloadManager.getInstance(mContext).isRunning();
            // only enable receiver if both upload & download manager are not
            // running
            if (!isUploadRunning && !isDownloadRunning) {
                enableReceiver();
            }
        }

        @Override
        public void execTask() {
            Log.d(TAG, "ThreadPoolCallback.execTask()");
            // The notification is refreshed both when a task is executed and after it runs, so
            // progress shown tracks the pool.
            showNotification();
        }

        @Override
        public void beforeTaskRun() {
            Log.d(TAG, "ThreadPoolCallback.beforeTaskRun()");
        }

        @Override
        public void afterTaskRun() {
            Log.d(TAG, "ThreadPoolCallback.afterTaskRun()");
            showNotification();
        }

        @Override
        public void allTaskFinish() {
            Log.d(TAG, "ThreadPoolCallback.allTaskFinish()");
            // The lock is released before the running check, so it is freed even when the early
            // return below keeps the receiver enabled.
            releaseWakeLock();
            // disable receiver if all task finish
            boolean isUploadRunning =
                    CloudUploadManager.getInstance(mContext).isRunning();
            boolean isDownloadRunning =
                    CloudDownloadManager.getInstance(mContext).isRunning();
            // only disable receiver if both upload & download manager are not
            // running
            if (isUploadRunning || isDownloadRunning) {
                return; // someone still running, so holding receiver
            }
            // else, no one running..
            if (isAllJobFinish()) {
                disableReceiver();
            }
            // else, some task failed, retry now if network is available
            else {
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    Log.d(TAG, "allTaskFinish(): Some item need to retry.");
                    StringBuffer statusList = new StringBuffer();
                    // Builds the selection "Status IN (20000,200,201)". 20001 is left out because
                    // it is the value being written.
                    statusList.append(20000).append(',').append(200).append(',')
                            .append(201);
                    String selection = "Status IN (" + statusList + ")";
                    // mark task status

                    updateStatus(selection, null, 20001);
                    addTaskFromDatabase();
                } else {
                    Log.i(TAG, "allTaskFinish(): Some item need to retry but no avaliable network, skip.");
                }
            }
        }
    };

    /**
     * Holds the manager's monitor, so it never interleaves with resumeAll or another resume
     * thread. Any exception is printed and swallowed, so the thread just ends.
     */
    Runnable resumeTaskRunnable = new Runnable() {
        @Override
        public void run() {
            Cursor cursor = null;
            synchronized (DownloadUploadManager.this) {
                try {
                    StringBuffer statusList = new StringBuffer();
                    statusList.append(20000).append(',').append(200).append(',')
                            .append(201);
                    String selection = "Status IN (" + statusList.toString() + ")";

                    ContentValues cvs = new ContentValues();
                    cvs.put("Status", 20001); // mark item to
                    // retry status
                    mContext.getContentResolver().update(mUri, cvs, selection, null);

                    // The status update runs before this check, so rows are re-marked 20001 even
                    // without network and get picked up by a later checkResume or resumeAll.
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        addTaskFromDatabase();
                    }
                    else {
                        Log.i(TAG, "resumeTaskRunnable(): no network, skip");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    DownloadUploadManager(Context context, Uri uri) {
        mContext = context.getApplicationContext();
        // Only the pool receives the context exactly as passed; mContext keeps the application
        // context.
        mThreadPool = new ThreadPool(context, MAX_POOL_SIZE, mPoolCallback);
        mUri = uri;
        // Checking any addTask failed, retry
        new Thread(resumeTaskRunnable, TAG + "Init").start();
    }

    /**
     * Each call starts a new thread; concurrent calls queue up on the manager's monitor.
     */
    public void checkResume() {
        new Thread(resumeTaskRunnable, TAG + "Init").start();
    }

    /**
     * A lock is created and acquired only when none is held, so repeated first-task callbacks do
     * not stack acquisitions. ON_AFTER_RELEASE is passed along with PARTIAL_WAKE_LOCK.
     */
    void acquireWakeLock() {
        Log.i(TAG, "acquireWakeLock()- DownloadUploadWakeLock");
        PowerManager pm;
        pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    getClass().getName() + "WakeLock");
            mWakeLock.acquire();
        }
    }

    /**
     * Safe to call repeatedly: after one release the field is null and later calls only log.
     */
    void releaseWakeLock() {
        Log.i(TAG, "releaseWakeLock()- DownloadUploadWakeLock");
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * DONT_KILL_APP keeps the app process running while the component's enabled state changes.
     */
    private void enableReceiver() {
        Log.i(TAG, "enableReceiver()");
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mContext, DownloadUploadReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void disableReceiver() {
        Log.i(TAG, "disableReceiver()");
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mContext, DownloadUploadReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }


    public abstract void addTask(long databaseId); // abstract method

    /**
     * implement to read database and addTask
     */
    public abstract void addTaskFromDatabase();

    /**
     * This method will clear all pending/running tasks
     */
    public void cancelAndWait() {
        Log.i(TAG, "cancelAndWait(): ");
        // clear all task (Maybe not correct call, this will stop all running
        // job, we should stop appropriate running job only
        IDownloadUploadRunnable[] runningList = mThreadPool.getRunnableList();
        // Each running runnable goes to the subclass's doCancel, but unlike cancel it is not
        // removed from the pool first.
        for (IDownloadUploadRunnable itemRunnable : runningList) {
            doCancel(itemRunnable);
        }

        // Only rows at 20000 are moved to 20001; rows in any other status are left unchanged.
        String selection = "Status=?";
        String[] selectionArgs = new String[] {String.valueOf(20000)};
        updateStatus(selection, selectionArgs, 20001);
    }


    /**
     * This method will resume all pending/running tasks
     */
    public void resumeAll() {
        Log.i(TAG, "resumeAll(): ");
        Cursor cursor = null;
        synchronized (this) {
            try {
                // Every row whose status is neither 0 nor 20000 becomes 20001. For example, rows
                // with 0, 20000 and 502 leave only the 502 row changed.
                String selection = "Status != ? AND Status != ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(0), String.valueOf(20000)
                };
                ContentValues cvs = new ContentValues();
                cvs.put("Status", 20001); // mark item to
                                          // retry status
                mContext.getContentResolver().update(mUri, cvs, selection, selectionArgs);

                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    addTaskFromDatabase();
                }
                else {
                    Log.i(TAG, "resumeAll(): no network, skip");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs inside the monitor whether or not the network was available, so the
            // notification reflects the re-marked rows.
            showNotification();
        }
    }

    public void cancel(ITaskFilter filter, String selection, String[] selectionArgs) {
        Log.i(TAG, "cancel(filter): ");
        // mark task status
        updateStatus(selection, selectionArgs, 502);
        // clear all task (Maybe not correct call, this will stop all running
        // job, we should stop appropriate running job only
        IDownloadUploadRunnable[] runningList = mThreadPool.getRunnableList(filter);
        if (runningList.length > 0) {
            // One callback is sent, using the first match's info with 506 forced. It reports every
            // row sharing that runnable's TaskId, not one callback per runnable.
            doCallback(mContext.getContentResolver(), runningList[0].getItemInfo(), 506);
            for (IDownloadUploadRunnable itemRunnable : runningList) {
                // All matches are taken out of the pool before any is cancelled.
                mThreadPool.remove(itemRunnable);
            }
            for (IDownloadUploadRunnable itemRunnable : runningList) {
                doCancel(itemRunnable);
            }
        }
        showNotification();
    }

    /**
     * Cancel and remove if still pending
     * 
     * @param filter
     * @return total canceled
     */
    public int cancelAndRemove(ITaskFilter filter, String selection, String[] selectionArgs) {
        Log.i(TAG, "cancelAndRemove(filter): ");
        IDownloadUploadRunnable[] runningList = mThreadPool.getRunnableList(filter);
        if (runningList.length > 0) {
            // Must run before the delete below, because doCallback reads the rows by TaskId from
            // the database; deleting first would report an empty set.
            doCallback(mContext.getContentResolver(), runningList[0].getItemInfo(), 506);
            for (IDownloadUploadRunnable itemRunnable : runningList) {
                mThreadPool.remove(itemRunnable);
            }
            for (IDownloadUploadRunnable itemRunnable : runningList) {
                doCancel(itemRunnable);
            }
        }
        mContext.getContentResolver().delete(mUri, selection, selectionArgs);
        showNotification();
        // Counts the matched runnables, not the rows deleted.
        return runningList.length;
    }

    public abstract void doCancel(IDownloadUploadRunnable itemRunnable);

    /**
     * A null selection updates every row behind mUri.
     */
    private void updateStatus(String selection, String[] selectionArgs, int newStatus) {
        // mark task status
        ContentValues cvs = new ContentValues();
        cvs.put("Status", newStatus);
        mContext.getContentResolver().update(mUri, cvs, selection, selectionArgs);
    }

    /**
     * Result of getTaskCount, split into rows still pending and all the rest.
     */
    protected class TaskCount {
        int completedCount;

        int unCompleteCount;

        TaskCount(int completedCount, int unCompleteCount) {
            this.completedCount = completedCount;
            this.unCompleteCount = unCompleteCount;
        }

        @Override
        public String toString() {
            return "{completed:" + this.completedCount + ", uncompleted:" + unCompleteCount + "}";
        }
    }

    /**
     * Scans every row. Statuses 20000, 20001, 200, 201 and 502 count as uncompleted; anything
     * else, 0 included, counts as completed. For example, statuses 200, 0, 502, 7 give completed
     * 2, uncompleted 2. On an exception the counts reached so far are returned.
     */
    protected TaskCount getTaskCount() {
        Cursor cursor = null;
        int completedCount = 0;
        int unCompleteCount = 0;
        try {
            String[] projection = new String[] {"Status"};
            cursor = mContext.getContentResolver().query(mUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int status = cursor.getInt(0);
                    switch (status) {
                        case 20000:
                        case 20001:
                        case 200:
                        case 201:
                        case 502:
                            unCompleteCount++;
                            break;
                        default:
                            completedCount++;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getUncompleteCount(): ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new TaskCount(completedCount, unCompleteCount);
    }

    /**
     * Counts rows whose status is none of 20000, 20001, 200, 201, 0 or 502. A null or empty cursor
     * or an exception gives 0.
     */
    protected int getFailedTaskCount() {
        Cursor cursor = null;
        int failedCount = 0;
        try {
            StringBuffer statusList = new StringBuffer();
            statusList.append(20000).append(',').append(20001).append(',')
                    .append(200).append(',').append(201).append(',')
                    .append(0).append(',').append(502);
            String selection = "Status NOT IN (" + statusList + ")";
            String projection[] = {"_id"};
            cursor = mContext.getContentResolver().query(mUri, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "getUncompleteCount(): ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return failedCount;
    }

    public abstract boolean isRunning();

    public abstract void showNotification();

    public abstract void removeNotification();

    /**
     * Returns false when a cursor is null or when either table has a row at 20000, 20001, 200 or
     * 201. The second query always reads CloudContract.Upload, whatever mUri is.
     */
    private boolean isAllJobFinish() {
        String projection[] = {"_id"};
        StringBuffer statusList = new StringBuffer();
        statusList.append(20000).append(',').append(20001).append(',')
                .append(200).append(',').append(201);
        String selection = "Status IN (" + statusList + ")";

        Cursor cursor = null;
        try {
            cursor =
                    mContext.getContentResolver().query(mUri, projection, selection, null, null);
            if (cursor == null) {
                return false;
            }
            // 檢查download item status
            if (cursor.getCount() > 0) {
                return false; // indicate some task need retry
            }
            // The first cursor is closed here before the variable is reused, so the finally block
            // only has to close the second one.
            cursor.close();
            // 檢查upload item status
            cursor = mContext.getContentResolver().query(CloudContract.Upload.CONTENT_URI, projection, selection,
                    null, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() > 0) {
                return false; // indicate some task need retry
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Reports each row's own stored status, with no status forced.
     */
    public static void doCallback(final ContentResolver resolver, DownloadUploadInfo itemInfo) {
        doCallback(resolver, itemInfo, null);
    }

    /**
     * This method will use to update TaskStatus & callback. Note: we should get
     * status of item from database, not set by function property
     * 
     * @param resolver
     * @param itemInfo
     * @param forceStatus: set specify status for all tasks within the callback
     */
    public static void doCallback(final ContentResolver resolver, DownloadUploadInfo itemInfo, Integer forceStatus) {
        if (itemInfo.callback != null) {
            Log.v(TAG, "doCallback():" + itemInfo.databaseId + ", " + itemInfo.localFilePath
                    + (forceStatus == null ? "" : forceStatus));
            Cursor cursor = null;
            try {
                String selection = "TaskId = ?";
                String[] selectionArgs = new String[] {itemInfo.taskId};
                if (itemInfo instanceof DownloadInfo) {
                    String[] projection = new String[] {"Status", "SourceFileId", "TargetPath"};
                    ArrayList<Integer> statusList = new ArrayList<>();
                    ArrayList<Long> sourceFileIdList = new ArrayList<>();
                    ArrayList<String> targetFolderPathList = new ArrayList<>();
                    // Static, so it always reads the CloudContract download or upload table by the
                    // item's type, not mUri.
                    cursor = resolver.query(CloudContract.Download.CONTENT_URI, projection, selection, selectionArgs,
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // A forced status replaces each row's stored status, but the other
                            // columns still come from the row.
                            if (forceStatus != null) {
                                statusList.add(forceStatus);
                            } else {
                                statusList.add(cursor.getInt(0));
                            }
                            sourceFileIdList.add(cursor.getLong(1));
                            targetFolderPathList.add(cursor.getString(2));
                        } while (cursor.moveToNext());
                    }
                    int[] statusArr = new int[statusList.size()];
                    for (int i = 0; i < statusArr.length; i++) {
                        statusArr[i] = statusList.get(i);
                    }
                    long[] sourceFileIdArr = new long[sourceFileIdList.size()];
                    for (int i = 0; i < sourceFileIdArr.length; i++) {
                        sourceFileIdArr[i] = sourceFileIdList.get(i);
                    }
                    if (statusArr.length == 1) {
                        itemInfo.callback.resDownloadFileComplete(itemInfo.appid, statusArr[0], sourceFileIdArr[0],
                                targetFolderPathList.get(0), itemInfo.taskId);
                    } else { // multi file download
                        itemInfo.callback.resDownloadMultiFiles(itemInfo.appid, statusArr, sourceFileIdArr,
                                targetFolderPathList
                                .toArray(new String[]{}), itemInfo.taskId);
                    }
                } else if (itemInfo instanceof UploadInfo) {
                    // The cast is needed only for newFileId, which is passed in the single-file
                    // upload callback alone.
                    UploadInfo item = (UploadInfo) itemInfo;
                    String[] projection = new String[] {"Status", "SourcePath", "TargetFolderId"};
                    ArrayList<Integer> statusList = new ArrayList<>();
                    ArrayList<String> sourcePathList = new ArrayList<>();
                    ArrayList<Long> targetFolderIdList = new ArrayList<>();
                    cursor = resolver.query(CloudContract.Upload.CONTENT_URI, projection, selection, selectionArgs,
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            if (forceStatus != null) {
                                statusList.add(forceStatus);
                            } else {
                                statusList.add(cursor.getInt(0));
                            }
                            sourcePathList.add(cursor.getString(1));
                            targetFolderIdList.add(cursor.getLong(2));
                        } while (cursor.moveToNext());
                    }
                    int[] statusArr = new int[statusList.size()];
                    for (int i = 0; i < statusArr.length; i++) {
                        statusArr[i] = statusList.get(i);
                    }
                    long[] targetFolderIdArr = new long[targetFolderIdList.size()];
                    for (int i = 0; i < targetFolderIdArr.length; i++) {
                        targetFolderIdArr[i] = targetFolderIdList.get(i);
                    }
                    if (statusArr.length == 1) {
                        itemInfo.callback.resUploadFileComplete(itemInfo.appid, statusArr[0], sourcePathList.get(0),
                                targetFolderIdArr[0], itemInfo.taskId, item.newFileId);
                    } else { // multi file upload
                        itemInfo.callback.resUploadMultiFiles(itemInfo.appid, statusArr,
                                sourcePathList.toArray(new String[]{}),
                                targetFolderIdArr, itemInfo.taskId);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
