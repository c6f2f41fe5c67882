/*
 * Implements a cloud node service for Box. Most operations read the account's access and refresh
 * tokens from the shared account table, build a new BoxAccessUtils from them, delegate to it and
 * return its Bundle, or wrap its error code with CloudNodeResponse. Downloads and uploads are
 * returned as CancelableTask objects: run() does the work, and cancel() may come from another
 * thread at any time. Resume requests are reported to the callback as failed with code 1, and no
 * task is returned. onCreate must run before any operation, since every token lookup goes through
 * the content resolver it stores.
 */
package com.melrolia.cloudagent2.node.box;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

public class BoxCloudService extends CloudNodeService
{
    private final String TAG = "BoxCloudService" ;
    /**
     * Static, so it is shared by every instance of this service in the process; getFileListUtil
     * builds it on the first call and reuses it afterwards.
     */
    private static FileListUtil sFileListUtil = null ;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // mContext and mContentResolver come from the parent class and are set here;
        // getAccessToken and getRefreshToken query through mContentResolver, and every helper is
        // built with mContext.
        mContext = this ;
        mContentResolver = mContext.getContentResolver() ;
    }

    @Override
    public String doGetSharedUrl(long accountId, long fileId)
    {
        // Shared links are not supported; callers always get null.
        return null ;
    }

    @Override
    public boolean doSharedToUser(long accountId, long[] fileIds, String[] userNames)
    {
        // Sharing to users is not supported and always reports false.
        return false ;
    }

    @Override
    public CancelableTask createDownloadFileTask(final long accountId, final String itemId,
            final long sourceFileId, final String targetFilePath, final IDownloadCallback callback)
    {
        if(BoxCloudConstants.DBG){Log.i(TAG, "createDownloadFileTask() accountId = " + accountId + ", itemId = " + itemId + ", sourceFileId = " + sourceFileId + ", targetFilerPath = " + targetFilePath) ;}
        return new CancelableTask(){
            // Both fields are volatile because cancel() may be called on a thread other than the
            // one executing run(), and each side must see the other's writes.
            private volatile BoxAccessUtils boxAccessUtils ;
            private volatile boolean canceled ;
            
            @Override
            public void run()
            {
                // Tokens are read when the task starts running, not when it is created, so tokens
                // stored in between are the ones used.
                boxAccessUtils = new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)) ;
                // The flag is checked after the helper is assigned. A cancel that lands at any
                // moment is then either seen by cancel() through the field or caught here. If the
                // two overlap, cancelDownload may be called twice.
                if(canceled) boxAccessUtils.cancelDownload() ;
                boxAccessUtils.downloadFile(itemId, sourceFileId, targetFilePath, callback) ;
            }

            @Override
            public void cancel()
            {
                // cancel() may arrive before run() has built the helper; run() then passes it on.
                canceled = true ;
                if(boxAccessUtils != null)
                {
                    boxAccessUtils.cancelDownload() ;
                }
            }
            
        } ;
    }

    @Override
    public CancelableTask createResumeDownloadFileTask(long accountId,
            String itemId, long sourceFileId, String targetFilePath, long byteFrom,
            IDownloadCallback callback) {
    	Log.w(TAG, "createResumeDownloadFileTask() : not support");
    	try {
    		// resuming is not supported, report the download as failed
    		callback.resDownloadFileComplete(
    				1, 
    				sourceFileId, targetFilePath, itemId);
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    	// Callers get no task back, so there is nothing to run or cancel.
    	return null;
    }
    
    @Override
    public CancelableTask createUploadFileTask(final long accountId, final String itemId, 
            final String sourceFilePath, final long targetFolderId, final String targetFileName,
            final IUploadCallback callback)
    {
        if(BoxCloudConstants.DBG){Log.i(TAG, "createUploadFileTask() accountId = " + accountId + ", itemId = " + itemId + ", sourceFilePath = " + sourceFilePath + ", targetFolderId = " + targetFolderId) ;}
        // Same lazy construction as the download task: the helper exists only once run() has
        // started, and run() passes on a cancel() that came before.
        return new CancelableTask() {
            
            private volatile BoxAccessUtils boxAccessUtils ;
            private volatile boolean canceled ;
            @Override
            public void run()
            {
                boxAccessUtils = new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)) ;
                if(canceled) boxAccessUtils.cancelUpload() ;
                boxAccessUtils.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
            }
            
            @Override
            public void cancel()
            {
                canceled = true ;
                if(boxAccessUtils != null)
                {
                    boxAccessUtils.cancelUpload() ;
                }
            }
        };
    }
    
    @Override
    public CancelableTask createResumeUploadFileTask(long accountId,
            String itemId, String sourceFilePath, long targetFolderId,
            String targetFileName, long byteFrom, IUploadCallback callback) {
        Log.w(TAG, "doResumeUploadFile() does not support on Baidu") ;
        if(callback != null){
        	try {
        		// resuming is not supported, report the upload as failed
        		callback.resUploadFileComplete(
        				1, sourceFilePath, targetFolderId, 
        				itemId, 0l);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // As with resumed downloads, no task is returned after the failure is reported.
        return null;
    }

    @Override
    public String doGetFileStreamingUrl(long accountId, long fileId)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doGetFileStreamingUrl******") ;}
        // Streaming URLs are not supported; callers always get null.
        return null ;
    }

    @Override
    public Bundle doGetThumbnail(long accountId, long fileId, int width,
            int height, String thumbnailSavePath)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doGetThumbnail******") ;}
        // Building the helper costs two account-table queries, one for each token; the same holds
        // for every do* method below.
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).getThumbnail(fileId, width, height, thumbnailSavePath) ;
    }

    @Override
    public Bundle doDeleteFile(long accountId, long[] ids)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doDeleteFile******") ;}
        // deleteFile returns only an int error code, so the response Bundle is assembled here
        // together with the requested ids.
        int errorCode = new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).deleteFile(ids) ;
        return CloudNodeResponse.packetDeleteFileResponse(accountId, ids, errorCode);
    }

    @Override
    public Bundle doCreateFolder(long accountId, long parentId,
            String folderName)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doCreateFolder******") ;}
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).createFolder(parentId, folderName) ;
    }

    @Override
    public Bundle doRenameFile(long accountId, long fileId, String newName)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doRenameFile******") ;}
        // Like delete, rename yields an error code that is packed with the file id and new name
        // into the response.
        int errorCode = new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).rename(fileId, newName) ;
        return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newName, errorCode) ;
    }

    @Override
    public Bundle doCopyFile(long accountId, long[] ids,
            long targetFolderId)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doCopyFile******") ;}
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).copy(ids, targetFolderId) ;
    }

    @Override
    public Bundle doMoveFile(long accountId, long[] ids, long targetFolderId)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doMoveFile******") ;}
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).move(ids, targetFolderId) ;
    }

    @Override
    public Bundle doGetQuota(long accountId)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doGetQuota******") ;}
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).getQuota() ;
    }

    @Override
    public Intent getLoginActivity()
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******start login Box******") ;}
        return new Intent(mContext, BoxCloudLoginActivity.class) ;
    }

    @Override
    public Bundle doCommandImpl(long accountId, int commandId, Bundle info)
    {
        // No extra commands are handled; every command id yields null.
        return null ;
    }

    @Override
    public boolean doLogoutCloud(long accountId)
    {
        if(BoxCloudConstants.DBG){Log.v(TAG, "******doLogoutCloud******") ;}
        // The access token is queried twice here: once for the helper and once as the argument to
        // logout.
        return new BoxAccessUtils(mContext, accountId, getAccessToken(accountId), getRefreshToken(accountId)).logout(getAccessToken(accountId)) ;
    }

    @Override
    public void doLoginCloud(CloudAccountInfo account)
    {
        
    }

    @Override
    public Uri getDatabaseContentUri(long accountId)
    {
        return BoxCloudProvider.getDatabaseContentUri(accountId) ;
    }

    @Override
    public FileListUtil getFileListUtil()
    {
        // The check and assignment are not synchronized; after the first successful call, every
        // later call returns the same object.
        if(sFileListUtil == null)
        {
            // Built with the application context rather than the service itself.
            sFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
                
                @Override
                public String getRootPath()
                {
                    return "/" ;
                }
                
                @Override
                public Uri getFileUri(long accountId)
                {
                    return BoxCloudProvider.getFileContentUri(accountId) ;
                }
                
                @Override
                public String getAuthority()
                {
                    return "com.melrolia.cloudagent2.node.box" ;
                }
                
                @Override
                public ListFileResult getFileList(Context context,
                        long accountId, long folderId)
                {
                    // BoxCloudService.this is the service instance that first created the cached
                    // object, and later calls keep reading tokens through it. The context passed
                    // in is used only to build the helper.
                    return new BoxAccessUtils(context, accountId, BoxCloudService.this.getAccessToken(accountId), BoxCloudService.this.getRefreshToken(accountId)).getFileList(folderId) ;
                }
            } ;
        }
        return sFileListUtil;
    }
    
    /**
     * Returns the Accesstoken column of the account row whose _id equals accountId. It returns
     * null when the cursor is null, no row matches, or the query throws; any exception is printed.
     */
    private String getAccessToken(long accountId)
    {
        Cursor cursor = null ;
        try
        {
            cursor = mContentResolver.query
                    (
                        CloudContract.Account.CONTENT_URI, 
                        new String[] {
                            "Accesstoken"
                        }, 
                        "_id=?", 
                        new String[]{Long.toString(accountId)},
                        null
                    ) ;
            // moveToFirst is false for an empty result, so an unknown accountId falls through to
            // the final null.
            if(cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(0) ;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace() ;
        }
        finally
        {
            // The finally block closes the cursor even when the return inside try has already
            // produced the token.
            if(cursor != null)
            {
                cursor.close() ;
            }
        }
        return null ;
    }
     
    /**
     * Same lookup as getAccessToken, but for the Refreshtoken column of the same account row.
     */
    private String getRefreshToken(long accountId)
    {
        Cursor cursor = null ;
        try
        {
            cursor = mContentResolver.query
                    (
                        CloudContract.Account.CONTENT_URI, 
                        new String[] {
                            "Refreshtoken"
                        }, 
                        "_id=?", 
                        new String[]{Long.toString(accountId)},
                        null
                    ) ;
            if(cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(0) ;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace() ;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close() ;
            }
        }
        return null ;
    }
}
