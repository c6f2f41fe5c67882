/*
 * Opens cloud files on behalf of apps, with one thread per request keyed by task id. Each runnable
 * reads the file's mime type and size from the account's file provider. It then either fetches a
 * streaming URL from the cloud node and replies through the app's callback, or passes the request
 * to the cache manager. Cancelling sets the runnable's flag and also tells the cache manager, so
 * both paths can see it.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.cache.CloudCacheManager;
import com.melrolia.cloudagent2.service.util.AppidContext;

import java.util.HashMap;
import java.util.Map;

public class CloudOpenFileManager {
    
    private static CloudOpenFileManager sInstance = null;
    private final String TAG = "CloudOpenFileManager";
    private Context mContext;
    private CloudCacheManager mCloudCacheManager;
    private Map<String, CloudOpenFileRunnable> taskMap = new HashMap<String, CloudOpenFileRunnable>();

    private CloudOpenFileManager(Context context) {
        mContext = context;
        mCloudCacheManager = CloudCacheManager.getInstance(context);
    }

    /**
     * The instance is created lazily on the first call, and the context from that call is the one
     * kept.
     */
    public static CloudOpenFileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CloudOpenFileManager(context);
        }
        return sInstance;
    }

    public void addOpenFileTask(AppidContext appidContext, long fileId, String taskId) {
        Log.v(TAG, "addOpenFileTask: "+taskId);
        CloudOpenFileRunnable openFileRunnable = new CloudOpenFileRunnable(appidContext, fileId, taskId);
        // A repeated task id replaces the earlier entry, so a later cancel reaches only the newest
        // runnable.
        taskMap.put(taskId, openFileRunnable);
        Thread openFileTask = new Thread(openFileRunnable);
        openFileTask.setName("openFileTask" + taskId);
        openFileTask.start();
    }

    /**
     * Task ids that were never added are ignored.
     */
    public void cancelOpenFileTask(String taskId) {
        Log.v(TAG, "cancelOpenFileTask");
        CloudOpenFileRunnable r = taskMap.get(taskId);
        if (r != null) {
            r.cancelTask();
        }
    }

    public class CloudOpenFileRunnable implements Runnable {
        AppidContext mAppidContext;
        long mFileId;
        String mTaskId;

        boolean supportStreaming;
        boolean mCancel;

        public CloudOpenFileRunnable(AppidContext appidContext, long fileId, String taskId) {
            mAppidContext = appidContext;
            mFileId = fileId;
            mTaskId = taskId;
            supportStreaming = appidContext.cloudNodeInfo.supportStreaming;
            mCancel = false;
        }

        @Override
        public void run() {
            String mimeType = "";
            long size = 0;
            Cursor c = null;
            Uri uri = mAppidContext.cloudAccountInfo.getFileUri();
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = new String[] {
                    "mime_type",
                    "_size" };
            String selection = "_id=?";
            String[] selectionArgs = new String[] { Long.toString(mFileId) };

            try {
                c = cr.query(uri, projection, selection, selectionArgs, null);
                // No row for this id ends the task with status 100 to the app.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    mimeType = c.getString(0);
                    size = c.getLong(1);
                } else {
                    Log.w(TAG, "File not found in database.");
                    reply(100, null, mimeType, false);
                    return;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Streaming is used only for audio or video types when the node supports it. For
            // example, video/mp4 streams, while image/png or a null type goes through the cache
            // manager.
            boolean openWithStreaming = supportStreaming && mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"));

            // The cancel flag is checked here once, after the lookup. A cancel that lands during
            // the streaming call is reported as status 502 below.
            if (mCancel) {
                Log.w(TAG, "This task [" + mTaskId + "] has been cancel.");
            } else
                try {
                    if (openWithStreaming) {
                        String path = mAppidContext.serviceProxy.getFileStreamingUrl(mAppidContext.cloudAccountInfo.id,
                                mFileId);
                        Log.d(TAG, "Open file runnable with streaming complete, path = " + path);
                        reply(mCancel ? 502 : 0, path, mimeType, supportStreaming);
                    } else {
                        
                        // No reply is sent from here; the cache manager gets the looked-up mime
                        // type and size.
                        mCloudCacheManager.getFileCache(mAppidContext, mFileId, mTaskId, mimeType, size);
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    // A failed remote call replies with status 1 and no path.
                    reply(1, null, mimeType, supportStreaming);
                }

        }

        /** Answers the app's open request, when it has registered a callback. */
        private void reply(int status, String path, String mimeType, boolean streaming) {
            if (mAppidContext.getCallback() != null) {
                try {
                    mAppidContext.getCallback().resOpenFile(mAppidContext.getAppid(), status, path, mFileId,
                            mimeType, streaming, mTaskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the caller's thread through cancelOpenFileTask. The same cancel is forwarded to
         * the cache manager for this file and task.
         */
        public void cancelTask() {
            Log.v(TAG, "cancelTask: ["+mTaskId+"]");
            mCancel = true;
            mCloudCacheManager.cancelOpenFile(mAppidContext, mFileId, mTaskId);
        }
    }
}
