/*
 * Receives file-transfer events from the Box library for one download. Byte progress is forwarded
 * to an IDownloadCallback, together with the source file id, target path and item id. Completion,
 * cancellation and IO errors are only logged or printed, never passed to the callback. The
 * protected fields are not assigned in this class, so callback must be set before any progress
 * arrives.
 */
package com.melrolia.cloudagent2.node.box;

import android.os.RemoteException;
import android.util.Log;

import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;

import java.io.IOException;

public class DownloadFileTransferListener implements IFileTransferListener
{

    private String TAG = "DownloadFileTransferListener" ;
    
    protected IDownloadCallback callback;
    protected String downloadItemId;
    protected long sourceFileId ;
    protected String targetFilePath ;
    /**
     * Only decides whether onCanceled logs; nothing in this class sets it.
     */
    protected boolean mCancelled = false;
    
    @Override
    public void onComplete(String output)
    {
        // Putting the literal first keeps a null output from throwing. Any value other than "pass"
        // or "fail" logs nothing.
        if("pass".equals(output))
        {
            Log.v(TAG, "Download file succcess " + output) ;
        }
        else if("fail".equals(output))
        {
            Log.v(TAG, "DownloadFile canceled by user") ;
        }
    }

    @Override
    public void onCanceled()
    {
        if(mCancelled)
        {
            Log.d(TAG, "downloadFile canceled by user. " + downloadItemId) ;
        }
    }

    @Override
    public void onProgress(long bytes)
    {
        try
        {
            // The byte count is passed through unchanged. A RemoteException is printed and not
            // rethrown, so the listener returns normally.
            callback.resDownloadFileProgress(bytes, sourceFileId, targetFilePath, downloadItemId) ;
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onIOException(IOException ex)
    {
        // The failure is printed only; the callback is not told.
        ex.printStackTrace();
    }

}
