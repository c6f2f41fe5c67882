package com.melrolia.cloudagent2.node.dropbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Dropbox implementation for CloudNodeService
 */

public class DropboxCloudService extends CloudNodeService {

	private String TAG ="DropboxCloudService";
	private final boolean DEBUG = true;
	
    private Context mContext;
	
    /* store the session for different account that had been logined */
    private static Map<Long, DropboxAPI<?>> SessionList = new HashMap<Long, DropboxAPI<?>>();
    private static FileListUtil sFileListUtil = null;

	@Override
    public void onCreate(){
        super.onCreate();
        mContext = this;
        mContentResolver = mContext.getContentResolver();
        
    }
	
	/**
	 * Returns the cached API for this account, building and caching it on first use. Returns null
	 * when the stored tokens are empty, and also when the RemoteException is thrown before
	 * anything is cached.
	 */
	private DropboxAPI<?> getAccountSession(long accountId) {
        DropboxAPI<?> mDBApi = SessionList.get(accountId);
        if (mDBApi == null) {
			try {
			    CloudServiceProxy cproxy = new CloudServiceProxy(mContext);
			    CloudAccountInfo acc = cproxy.getCloudAccountInfoById(accountId);
			    mDBApi = buildSession(acc.accessToken, acc.refreshToken);
			    if (mDBApi == null) return null;
			    // The session is cached before the account check, so a failing accountInfo call
			    // still leaves it cached for later calls.
			    SessionList.put(accountId, mDBApi);
			    
			    // This network call only serves the debug log, but it runs on every first lookup
			    // even when DEBUG is off.
			    DropboxAPI.Account currentAcc = mDBApi.accountInfo();
			    if(DEBUG) 	Log.d(TAG, "Selected account:" + currentAcc.displayName);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}		
		return mDBApi;
	}
    
    private DropboxAPI<?> buildSession(String key, String secret) {
        DropboxAPI<?> mDBApi;
        
        AppKeyPair appKeys = new AppKeyPair(DropboxCloudConstants.APP_KEY, DropboxCloudConstants.APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        
		// A missing or empty key or secret yields a null API, and every DropboxAccessUtils built
		// from it receives that null.
		if(key == null || secret == null || key.length() ==0 || secret.length() == 0){
			mDBApi = null;
		}else{
	        // an "oauth2:" key marks the secret as an OAuth2 access token
	        if(key.equals("oauth2:")){
	        	session.setOAuth2AccessToken(secret);
			}else{
				AccessTokenPair access = new AccessTokenPair(key, secret);
				session.setAccessTokenPair(access);
			}  
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		}
        return mDBApi;
    }
	
	
	/**
	 * Construct the CancelableTask for downloading file.
	 * 
	 * @param accountId
	 *            The account Id that will be downloaded
	 * @param downloadId
	 *            The download Id on this CloudNoteService
	 * @param srcFileId
	 *            The file Id on this CloudNoteService
	 * @param targetPath
	 *            The download target path.
	 * @param callback
	 *            The listener get notified.
	 */
	@Override
	public CancelableTask createDownloadFileTask(final long accountId, final String downloadId, 
			final long srcFileId, final String targetPath,
			final IDownloadCallback callback) {
		
		return new CancelableTask() {
			private volatile DropboxAccessUtils dropboxUtil = null;
			// A cancel that comes before run has created dropboxUtil is kept here and applied by
			// run; both fields are volatile, so at least one side sees the other's write.
			private volatile boolean canceled = false;
			public void run() {
				DropboxAPI<?> mDBApi = getAccountSession(accountId);
				dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
				if (canceled) dropboxUtil.cancel(true);
				dropboxUtil.downloadFile(downloadId, srcFileId, targetPath, callback);
			}
			@Override
			public void cancel(){
				canceled = true;
		        if (dropboxUtil != null) {
		        	// Downloads cancel with true and uploads with false; keep the flags as they
		        	// are when editing either task.
		        	dropboxUtil.cancel(true);
		        } else
		            Log.e(TAG,"createDownloadFileTask onCancel(), dropboxUtil is null");
			}
		};
	}

	/**
	 * Construct the CancelableTask for uploading file.
	 * 
	 * @param accountId
	 *            The account Id that will be uploaded
	 * @param uploadId
	 *            The upload Id on this CloudNoteService
	 * @param srcFilePath
	 *            The file path in local storage
	 * @param parentId
	 *            The destination folder in cloud.
	 * @param targetName
	 *            The target file name.
	 * @param callback
	 *            The listener get notified.
	 */
	@Override
	public CancelableTask createUploadFileTask(
			final long accountId, final String uploadId, final String srcFilePath,
			final long parentId, final String targetName, 
			final IUploadCallback callback) {
		Log.v(TAG, "createUploadFileTask() accountId = " + accountId+ ", itemId = " + uploadId + ", sourceFilePath = " + srcFilePath + ", targetFolderId = " + parentId);
		return new CancelableTask() {
			private volatile DropboxAccessUtils dropboxUtil = null;
			// Same hand-over as the download task: run applies a cancel that came before
			// dropboxUtil existed.
			private volatile boolean canceled = false;
			public void run() {
				DropboxAPI<?> mDBApi = getAccountSession(accountId);
				dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
				if (canceled) dropboxUtil.cancel(false);
				dropboxUtil.uploadFile(uploadId, srcFilePath, parentId, targetName, callback);
			}
			@Override
			public void cancel(){
				canceled = true;
		        if (dropboxUtil != null) {
		        	dropboxUtil.cancel(false);
		        } else
		            Log.e(TAG,"createUploadFileTask onCancel(), dropboxUtil is null");
			}
		};
	}

	/**
	 * Get the streaming URL of a file.
	 * 
	 * @param accountId
	 *            The account id
	 * @param fileId
	 *            The file Id on this CloudNoteService
	 */
	@Override
	public String doGetFileStreamingUrl(long accountId, long fileId){
		Log.v(TAG,"doGetFileStreamingUrl()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.getURL(fileId, true);
	}

	/**
	 * Resume download is not supported; the callback is notified at once and
	 * no task is returned.
	 * 
	 * @param accountId
	 *            The account Id that will be download
	 * @param downloadId
	 *            The download Id on this CloudNoteService
	 * @param srcFileId
	 *            The file Id on this CloudNoteService
	 * @param targetPath
	 *            The download target path.
	 * @param byteFrom
	 *            The begin byte position to resume download file.
	 * @param callback
	 *            The listener get notified.
	 */
	@Override
	public CancelableTask createResumeDownloadFileTask(final long accountId, 
			final String downloadId, final long srcFileId,
			final String targetPath, final long byteFrom,
			final IDownloadCallback callback) {
		Log.w(TAG,"createResumeDownloadFileTask() : not support");
		try {
			// Status 1 is reported at once, and the null return means there is no task to run or
			// cancel.
			callback.resDownloadFileComplete(1, srcFileId, targetPath, downloadId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Resume upload is not supported; the callback is notified at once and
	 * no task is returned.
	 * 
	 * @param accountId
	 *            The account Id that will be uploaded
	 * @param uploadId
	 *            The upload Id on this CloudNoteService
	 * @param srcFilePath
	 *            The file path in local storage
	 * @param parentId
	 *            The destination folder in cloud.
	 * @param targetName
	 *            The target file name.
	 * @param byteFrom
	 *            The begin byte position to resume upload file.
	 * @param callback
	 *            The listener get notified.
	 */
	@Override
	public CancelableTask createResumeUploadFileTask(final long accountId, 
			final String uploadId, final String srcFilePath,
			final long parentId, final String targetName, final long byteFrom,
			final IUploadCallback callback) {
		// Like resume download, this reports status 1 at once and returns no task; nothing is
		// reported when the callback is null.
		Log.w(TAG,"doResumeUploadFile() does not support on Baidu");
		if(callback != null) 
			try {
				callback.resUploadFileComplete(1,srcFilePath, parentId,uploadId,0L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}

	/**
	 * Get image thumbnail
	 * 
	 * @param accountId
	 *            The account id
	 * @param fileId
	 *            The fileId which is an image
	 * @param thumbWidth
	 *            Thumbnail width
	 * @param thumbHeight
	 *            Thumbnail height
	 * @param targetPath
	 *            The thumbnail target save path.
	 */
	@Override
	public Bundle doGetThumbnail(long accountId, long fileId, int thumbWidth,
			int thumbHeight, String targetPath) {
		Log.v(TAG,"doGetThumbnail()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.getThumbnail(fileId, thumbWidth,thumbHeight,targetPath);
	}

	/**
	 * Delete files from cloud
	 * 
	 * @param accountId
	 *            The account id
	 * @param fileIdList
	 *            The files that will be deleted.
	 */
	@Override
	public Bundle doDeleteFile(long accountId, long[] fileIdList) {
		Log.v(TAG,"doDeleteFile()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		int ret = dropboxUtil.deleteFile(fileIdList);
		return CloudNodeResponse.packetDeleteFileResponse(accountId, fileIdList,ret);
	}

	/**
	 * Create folder
	 * 
	 * @param accountId
	 *            The account id
	 * @param parentFolderId
	 *            parent folder id
	 * @param newFolderName
	 *            new folder name.
	 */
	@Override
	public Bundle doCreateFolder(long accountId, long parentFolderId,
			String newFolderName) {
		Log.v(TAG,"doCreateFolder()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.createFolder(parentFolderId, newFolderName);
	}

	/**
	 * Rename file
	 * 
	 * @param accountId
	 *            The account id
	 * @param fileId
	 *            The file that will be renamed
	 * @param newName
	 *            Then new file name .
	 */
	@Override
	public Bundle doRenameFile(long accountId, long fileId, String newName) {
		Log.v(TAG,"doRenameFile()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		int status = dropboxUtil.rename(fileId, newName);
		return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newName, status);
	}

	/**
	 * Current cloud copy file
	 * 
	 * @param accountId
	 *            The account id
	 * @param srcFileIds
	 *            The file list that will copy.
	 * @param destFolderId
	 *            The destination folder id
	 */
	@Override
	public Bundle doCopyFile(long accountId, long[] srcFileIds, long destFolderId) {
		Log.v(TAG,"doCopyFile()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.copy(srcFileIds, destFolderId);
	}

	/**
	 * Current cloud move file
	 * 
	 * @param accountId
	 *            The account id
	 * @param fileIdList
	 *            The file list that will move.
	 * @param targetFolderId
	 *            The destination folder id
	 */
	@Override
	public Bundle doMoveFile(long accountId, long[] fileIdList,
			long targetFolderId) {
		Log.v(TAG,"doMoveFile()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.move(fileIdList, targetFolderId);
	}

	@Override
	public Bundle doGetQuota(long accountId) {
		Log.v(TAG,"doGetQuota()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.getQuota();
	}

	@Override
	public Intent getLoginActivity() {
		Log.v(TAG,"getLoginActivity()()");
		return new Intent(mContext, DropboxCloudLoginActivity.class);
	}


	@Override
	public Bundle doCommandImpl(long accountId, int commandId,
			Bundle param) {
		return null;
	}

	@Override
	public boolean doSharedToUser(long accountId, long[] fileIdList,
			String[] grantedUsers) {
		return false;
	}

	@Override
	public Uri getDatabaseContentUri(long accountId) {
		return DropboxCloudProvider.getDatabaseContentUri(accountId);
	}

	@Override
	public void doLoginCloud(CloudAccountInfo account) {
		//do nothing
	}

	@Override
	public boolean doLogoutCloud(long accountId) {
	    DropboxAPI<?> api = getAccountSession(accountId);
		if (api != null) api.getSession().unlink();
        // Removing the entry makes the next getAccountSession rebuild the session from stored
        // account info.
        SessionList.remove(accountId);
	    return true;
	}

	@Override
    public String doGetSharedUrl(long accountId, long fileId) {
		Log.v(TAG,"doGetSharedUrl()");
		DropboxAPI<?> mDBApi = getAccountSession(accountId);
		DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(mContext,accountId,mDBApi);
		return dropboxUtil.getURL(fileId, false);
    }
	@Override
	public FileListUtil getFileListUtil() {
	    // Built once and kept in a static field, so every service instance shares it. The
	    // application context is used so the shared object does not hold this service.
	    if(sFileListUtil == null){
    		sFileListUtil = new FileListUtil(mContext.getApplicationContext()){
    
    			@Override
    			public String getRootPath() {
    				return DropboxCloudConstants.ROOT_PATH;
    			}
    
    			@Override
    			public Uri getFileUri(long accountID) {
    				return DropboxCloudProvider.getFileContentUri(accountID);
    			}
    			
    			@Override
    			public ListFileResult getFileList(Context context,long accountId, long parentFolderId) {
    				// The context passed to this call goes to DropboxAccessUtils, but the session
    				// still comes from this service's cache.
    				DropboxAPI<?> mDBApi = getAccountSession(accountId);
    				DropboxAccessUtils dropboxUtil = new DropboxAccessUtils(context,accountId,mDBApi);
    				return dropboxUtil.getFileList(parentFolderId);
    			}
    
    			@Override
    			public String getAuthority() {
    				return DropboxCloudProvider.AUTHORITY;
    			}
    		};
        }
	    return sFileListUtil;
	}

}
