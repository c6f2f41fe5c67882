/*
 * Runs one cloud-to-device file download on its own thread and keeps that download's row in the
 * content provider up to date. run() binds to the cloud node service, writes a starting status,
 * asks the node through the service proxy to download or resume into the local path, then blocks
 * on mWaitFinishLock. DownloadCallback receives progress and completion from the node over Binder.
 * Progress is batched onto a private HandlerThread and written about once a second, while
 * completion writes the final row, unbinds and opens the lock. A service disconnect also opens the
 * lock, so run() returns in either case.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;

import java.io.File;

public class CloudDownloadRunnable implements Runnable, IDownloadUploadRunnable {

    private static final String TAG = "CloudDownloadRunnable";

    /**
     * isRunning is set at the start of run() and cleared at its normal end. isCanceled is only
     * read in this class, where it suppresses the final status write and the periodic progress
     * writes.
     */
    public boolean isRunning = false;
    public boolean isCanceled = false;
    public DownloadInfo downloadInfo;

    private Context mContext;
    private DownloadCallback mDownloadCallback;
    /**
     * Created closed, so block() in run() waits until the completion callback or a service
     * disconnect calls open(). If open() happens first, block() returns at once.
     */
    private ConditionVariable mWaitFinishLock = new ConditionVariable(false);
    private MediaScannerManager mMediaScanManager;

    CloudDownloadRunnable(Context context, DownloadInfo downloadInfo, MediaScannerManager mediaScanManager) {
        mContext = context;
        this.downloadInfo = downloadInfo;
        mDownloadCallback = new DownloadCallback();
        mMediaScanManager = mediaScanManager;
    }

    @Override
    public void run() {
        isRunning = true;
        Log.d(TAG, "> Download start - " + downloadInfo.databaseId +", task="+downloadInfo.taskId+", fileId="+downloadInfo.sourceFileId+", path="+downloadInfo.targetFilePath);

        try {
            // Without a network the method returns before binding or touching the database row.
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                Log.i(TAG, "< Download fail, no available network - " + downloadInfo.taskId +", "+ downloadInfo.sourceFileId);
                return;
            }
            File downloadFilePath = new File(downloadInfo.targetFilePath);
            // Parent folders are created so the node can write straight to the target path.
            if (!downloadFilePath.getParentFile().exists()) {
                Log.d(TAG, "CloudDownloadRunnable(): create folder on device "+ downloadFilePath.getParent());
                downloadFilePath.getParentFile().mkdirs();
            }

            Uri uri = ContentUris.withAppendedId(CloudContract.Download.CONTENT_URI, downloadInfo.databaseId);
            ContentUris.appendId(CloudContract.Download.CONTENT_URI.buildUpon(), downloadInfo.databaseId);
            ContentValues cvs = new ContentValues();
            // This status value is written before any download call in both branches below.
            cvs.put("Status", 20000);

            // bind to the cloud node service for the duration of the download
            mContext.bindService(downloadInfo.appidContext.cloudNodeInfo.getCloudServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
            File targetFile = new File(downloadInfo.targetFilePath);
            // A positive transferSize means bytes were recorded for this row earlier. Resume is
            // chosen only when the node supports it and the local file is at least that long. For
            // example, with transferSize 4096 a 5000-byte file resumes from 4096, while a
            // 1000-byte file is downloaded again from the start.
            if (downloadInfo.transferSize > 0) {
                try {
                    // If this status write fails, the method returns before any download call and
                    // before block(), releasing the service binding made above.
                    mContext.getContentResolver().update(uri, cvs, null, null);
                } catch (Exception e1) {
                    Log.w(TAG, e1);
                    mContext.unbindService(serviceConnection);
                    return;
                }
                if (downloadInfo.appidContext.cloudNodeInfo.supportResumeDownload
                            && targetFile.length() >= downloadInfo.transferSize) {
                    Log.d(TAG, "File already download before, resume download.");
                    downloadInfo.appidContext.serviceProxy.resumeDownloadFile(downloadInfo.accountId,
                            CloudDownloadManager.ITEM_ID_PREFIX+downloadInfo.databaseId, downloadInfo.sourceFileId, downloadFilePath.getPath(),
                            downloadInfo.transferSize, mDownloadCallback);
                } else {
                    Log.d(TAG, "File already download before, re-download it. suppoerResume=" + downloadInfo.appidContext.cloudNodeInfo.supportResumeDownload
                            + ", downloadSize=" + targetFile.length() + ",TransferSize="+ downloadInfo.transferSize);
                    downloadInfo.appidContext.serviceProxy.downloadFile(downloadInfo.accountId,
                            CloudDownloadManager.ITEM_ID_PREFIX+downloadInfo.databaseId, downloadInfo.sourceFileId, downloadFilePath.getPath(), mDownloadCallback);
                }
            } else {
                Log.d(TAG, "new download.");

                // A fresh download never overwrites a non-empty file. A free numbered name is
                // picked and stored both in downloadInfo, which the media scan reads later, and in
                // the row's two path columns.
                if (downloadFilePath.exists() && downloadFilePath.length() > 0) {
                    downloadFilePath = getNewFileName(downloadFilePath);
                    downloadInfo.targetFilePath = downloadFilePath.getPath();
                    Log.d(TAG, "CloudDownloadRunnable(): rename file to "+ downloadFilePath.getPath());
                }
                cvs.put("LocalFilePath", downloadFilePath.getPath());
                cvs.put("TargetPath", downloadFilePath.getPath());
                try {
                    mContext.getContentResolver().update(uri, cvs, null, null);
                } catch (Exception e1) {
                    Log.w(TAG, e1);
                    mContext.unbindService(serviceConnection);
                    return;
                }
                downloadInfo.appidContext.serviceProxy.downloadFile(downloadInfo.accountId,
                        CloudDownloadManager.ITEM_ID_PREFIX+downloadInfo.databaseId, downloadInfo.sourceFileId, downloadFilePath.getPath(), mDownloadCallback);
            }

            // The transfer result arrives only through mDownloadCallback or serviceConnection, so
            // the thread waits here until one of them opens the lock.
            mWaitFinishLock.block();
        } catch (RemoteException e) {
            e.printStackTrace();
            // The node could not start the download: the row fails with status 1 and the
            // binding is released.
            mDownloadCallback.updateDatabaseWhenComplete(1);
            mContext.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "< Download finish - " + downloadInfo.taskId +", "+downloadInfo.sourceFileId);
        isRunning = false;
    }

    /**
     * Returns the input unchanged when it does not exist. Otherwise a counter goes before the
     * extension of the file name, so dir/photo.jpg gives dir/photo(1).jpg, or dir/photo(2).jpg if
     * that exists too. Only the last dot counts, so a.tar.gz gives a.tar(1).gz, and a name with no
     * dot gets the counter at its end. Returns null if every counter is taken.
     */
    private File getNewFileName(File downloadPath) {
        File newfile = null;

        if (downloadPath.exists()) {
            String fileName = downloadPath.getName();
            String filePath = downloadPath.getPath();
            String fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
            filePath = filePath.substring(0, filePath.length() - fileExt.length());

            for (int counter = 1; counter < Integer.MAX_VALUE; counter++) {
                newfile = new File(filePath + "(" + counter + ")" + fileExt);
                if (!newfile.exists()) {
                    return newfile;
                }
            }
            return null;
        }
        return downloadPath;
    }


    @Override
    public String getTaskId() {
        return downloadInfo.taskId;
    }

    @Override
    public DownloadUploadInfo getItemInfo() {
        return downloadInfo;
    }

    //-- Cloud API Call back ----

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"Connected: "+name.getShortClassName());
        }

        // Marks the row with status 20001 and releases run() from block(), so a dropped service
        // does not leave the worker waiting forever.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG,"Disconnected: "+name.getShortClassName());

            Uri uri = ContentUris.withAppendedId(CloudContract.Download.CONTENT_URI, downloadInfo.databaseId);

            ContentValues cvs = new ContentValues();
            cvs.put("Status", 20001);

            try {
                mContext.getContentResolver().update(uri, cvs, null, null);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            mWaitFinishLock.open();
        }
    };

    /**
     * Receives the node's Binder calls for this download; its fields are shared between those
     * calls and the handler thread.
     */
    class DownloadCallback extends IDownloadCallback.Stub {
        private static final int MSG_PROGRESS = 1;

        Handler mHandler;
        /**
         * Holds the latest byte count from the node. It is read by the delayed progress write and,
         * on success, by the final row update.
         */
        long mDownloadedSize;
        /**
         * Set on completion so that a progress message still queued writes nothing afterwards.
         */
        boolean downloadFinish = false;

        @Override
        public void resDownloadFileProgress(long downloadedSize, long sourceFileId, String targetFolderPath, String itemId) throws RemoteException {
            //-- limit the frequency of progress updates to the database
            mDownloadedSize = downloadedSize;
            if (mHandler == null) {
                createHandler();
            }
            // At most one progress message is pending, so the row is written about once a second
            // with the newest size. For example, reports at 0, 200 and 900 ms give one write near
            // 1000 ms carrying the 900 ms value.
            if (!mHandler.hasMessages(MSG_PROGRESS)) {
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            }
        }

        @Override
        public void resDownloadFileComplete(int iStatus, long sourceFileId, String targetFolderPath, String itemId) throws RemoteException {
            Log.i(TAG, "resDownloadFileComplete():" + itemId + ", status=" + iStatus);
            downloadFinish = true;
            if (mHandler != null) {
                // Quitting the looper ends the handler thread, which exists only if progress was
                // reported.
                mHandler.getLooper().quit();
            }
            updateDatabaseWhenComplete(iStatus);
            mContext.unbindService(serviceConnection);

            mWaitFinishLock.open();

            // Only a zero status counts as success here. The scan uses targetFilePath, which holds
            // the renamed path if run() picked one.
            if (iStatus == 0) {
                mMediaScanManager.scanFile(downloadInfo.targetFilePath);
            }
        }


        /**
         * Named by row id and created lazily on the first progress report.
         */
        private void createHandler() {
            HandlerThread backgroundThread = new HandlerThread("Download-" + downloadInfo.databaseId);
            backgroundThread.start();
            mHandler = new Handler(backgroundThread.getLooper(), mHandlerCallback);
        }

        private void updateDatabaseWhenComplete(int status) {
                Log.i(TAG, "updateDatabaseWhenComplete():" + status + ", itemId==" + downloadInfo.databaseId);
                Uri uri = ContentUris.withAppendedId(CloudContract.Download.CONTENT_URI, downloadInfo.databaseId);
                ContentValues cvs = new ContentValues();
                // For a canceled task no status is written. A zero status still records size and
                // time, but a non-zero one leaves cvs empty, so the update is skipped entirely.
                if (!isCanceled) {
                    cvs.put("Status", status);
                }
                if (status == 0) {
                    cvs.put("TransferSize", mDownloadedSize);
                    cvs.put("CompleteTime", System.currentTimeMillis());
                }
                if (cvs.size() > 0) {
                    try {
                        mContext.getContentResolver().update(uri, cvs, null, null);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
        }

        Handler.Callback mHandlerCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // Ticks are dropped once the download has finished or been canceled.
                if (msg.what == MSG_PROGRESS && !downloadFinish && !isCanceled) {
                    Log.i(TAG, "MSG_PROGRESS: "+downloadInfo.databaseId +", downloaded="+mDownloadedSize);

                    Uri uri = ContentUris.withAppendedId(CloudContract.Download.CONTENT_URI, downloadInfo.databaseId);
                    ContentValues cvs = new ContentValues();
                    cvs.put("TransferSize", mDownloadedSize);
                    try {
                        mContext.getContentResolver().update(uri, cvs, null, null);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    if (downloadInfo.callback != null) {
                        // The percentage is reported to the caller only for single-file task
                        // groups whose size is known (not 0).
                        if (downloadInfo.taskGroup.size() == 1 && downloadInfo.fileSize > 0) {
                            try {
                                // Worked example: 512 downloaded of 2048 total gives 512*100/2048
                                // = 25.
                                int progress = (int) (mDownloadedSize * 100 / downloadInfo.fileSize);
                                downloadInfo.callback.resDownloadFileProgress(downloadInfo.appid,
                                        progress, downloadInfo.sourceFileId, downloadInfo.targetFolderPath, downloadInfo.taskId);
                            } catch (RemoteException e) {
                                Log.w(TAG, "Fail to callback to AP, remove callback", e);
                                // Clearing the callback stops later ticks from calling the app
                                // again after one failure.
                                downloadInfo.callback = null;
                            }
                        }
                    }
                }
                // The message is always reported as handled.
                return true;
            }
        };
    }
}
