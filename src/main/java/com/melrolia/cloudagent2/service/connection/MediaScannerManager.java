/*
 * Batches media-scan requests. scanFile adds a path under the fileList lock and posts one delayed
 * message only if none is pending. Three seconds after the first path of a batch, the handler
 * scans every queued path in a single MediaScannerConnection.scanFile call and clears the list
 * under the same lock.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Vector;

public class MediaScannerManager {
    private static final String TAG = "MediaScannerManager";
    Context mContext;
    Vector<String> fileList = new Vector<String>();

    private static final int MSG_MEDIA_SCAN = 1;
    Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MEDIA_SCAN:
                    synchronized (fileList) {
                        for (String filePath : fileList) {
                            Log.v(TAG, "MSG_MEDIA_SCAN: trigger scan: " + filePath);
                        }
                        MediaScannerConnection.scanFile(mContext, fileList.toArray(new String[]{}), null, null);
                        fileList.clear();
                        return true;
                    }
                default:
                    return true;
            }
        }
    };
    /**
     * Uses the Looper of the thread that constructs the manager, so that thread must have one.
     */
    Handler mHandler = new Handler(mHandlerCallback);

    MediaScannerManager(Context context) {
        mContext = context;
    }

    public void scanFile(String filePath) {
        synchronized (fileList) {
            fileList.add(filePath);
            // Later paths join the pending batch instead of restarting the delay.
            if (!mHandler.hasMessages(MSG_MEDIA_SCAN)) {
                mHandler.sendEmptyMessageDelayed(MSG_MEDIA_SCAN, 3000);
            }
        }
    }
}
