/*
 * Serves Drive operations to the shared cloud node framework. Each request gets a Drive client for
 * the account from getAccountSession, wraps it in a new GoogleDriveAccessUtils and delegates the
 * work. Results come back as Bundles built by the utility or by CloudNodeResponse. Uploads and
 * downloads are returned as CancelableTasks: run does the transfer, and cancel reaches the utility
 * that run created. Resumed transfers report completion code 1 at once and return no task. The
 * cached clients and the file-list helper are static, so every instance shares them.
 */
package com.melrolia.cloudagent2.node.googledrive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.HashMap;
import java.util.Map;

public class GoogleDriveCloudService extends CloudNodeService {

	private static final String TAG = "GoogleDriveCloudService";
	private Context mContext;
	/**
	 * Drive clients cached by account id and shared by every instance of the service.
	 * doLogoutCloud removes an account's entry.
	 */
	private static Map<Long, com.google.api.services.drive.Drive> SessionList = new HashMap<Long, Drive>();
	/**
	 * Created on the first getFileListUtil call and reused after that.
	 */
	private static FileListUtil sFileListUtil = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// Fills the resolver field inherited from CloudNodeService using this service's context.
		mContentResolver = mContext.getContentResolver();
	}

	/**
	 * Returns the cached client when there is one. Otherwise it reads the account name through
	 * CloudServiceProxy and builds a client with an OAuth2 credential for that name. It returns
	 * null if the proxy throws RemoteException.
	 */
	private Drive getAccountSession(long accountId) {
		Log.v(TAG, "start to get session");
		Drive drive = SessionList.get(accountId);
		if (drive == null) {
			try {
				CloudServiceProxy proxy = new CloudServiceProxy(mContext);
				CloudAccountInfo account = proxy.getCloudAccountInfoById(accountId);
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
						GoogleDriveCloudConstants.SCOPES);
				credential.setSelectedAccountName(account.accountName);
				drive = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
						new GsonFactory(), credential).setRootUrl(GoogleDriveCloudConstants.ROOT_URL).setApplicationName("GoogleDrive")
						.build();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return drive;
	}

	void buildSession() {

	}

	@Override
	public CancelableTask createDownloadFileTask(final long accountId, final String itemId, final long sourceFileId,
			final String targetFilePath, final IDownloadCallback callback) {

		Log.v(TAG, "createDownloadFileTask() accountId = " + accountId + ", itemId = " + itemId + ", sourceFileId = "
				+ sourceFileId + ", targetFilerPath = " + targetFilePath);
		// The utility is created inside run, so cancel before run has started finds it null and
		// does nothing.
		return new CancelableTask() {
			private GoogleDriveAccessUtils googleDriveAccessUtils;

			@Override
			public void run() {
				Drive session = getAccountSession(accountId);
				// The same utility instance does the download and receives cancel, which lets a
				// cancel reach the transfer in progress.
				googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
				googleDriveAccessUtils.downloadFile(itemId, sourceFileId, targetFilePath, callback);
			}

			@Override
			public void cancel() {
				Log.v(TAG, "createDownloadFileTask onCancel()");
				if (googleDriveAccessUtils != null)
					googleDriveAccessUtils.cancel();
			}
		};

	}

	@Override
	public CancelableTask createUploadFileTask(final long accountId, final String itemId, final String sourceFilePath,
			final long targetFolderId, final String targetFileName, final IUploadCallback callback) {
		Log.v(TAG, "createUploadFileTask() accountId = " + accountId + ", itemId = " + itemId + ", sourceFilePath = "
				+ sourceFilePath + ", targetFolderId = " + targetFolderId);
		return new CancelableTask() {
			private GoogleDriveAccessUtils googleDriveAccessUtils;

			@Override
			public void run() {
				Drive session = getAccountSession(accountId);
				googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
				googleDriveAccessUtils.uploadFile(itemId, sourceFilePath, targetFolderId, targetFileName, callback);
			}

			@Override
			public void cancel() {
				if (googleDriveAccessUtils != null)
					googleDriveAccessUtils.cancel();
			}
		};
	}

	@Override
	public String doGetFileStreamingUrl(long accountId, long fileId) {
		Log.v(TAG, "doGetFileStreamingUrl()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		return googleDriveAccessUtils.getURL(fileId, true);
	}

	@Override
	public CancelableTask createResumeDownloadFileTask(long accountId, String itemId, long sourceFileId,
			String targetFilePath, long byteFrom, IDownloadCallback callback) {

		// Resume is not supported. The callback is told at once that the download ended with code
		// 1, and no task is returned. A failure in the callback is only logged.
		Log.w(TAG, "createResumeDownloadFileTask() : not support");

		try {
			callback.resDownloadFileComplete(1, sourceFileId, targetFilePath, itemId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public CancelableTask createResumeUploadFileTask(long accountId, String itemId, String sourceFilePath,
			long targetFolderId, String targetFileName, long byteFrom, IUploadCallback callback) {
		Log.w(TAG, "doResumeUploadFile() does not support on Baidu");
		// The null check keeps a missing callback from failing. The immediate code 1 report tells
		// the caller that resume did not happen.
		if (null != callback) {
			try {
				callback.resUploadFileComplete(1, sourceFilePath, targetFolderId, itemId,
						0L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Bundle doGetThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath) {
		Log.v(TAG, "doGetThumbnail()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		googleDriveAccessUtils.getThumbnail(fileId, width, height, thumbnailPath);
		return null;
	}

	@Override
	public Bundle doDeleteFile(long accountId, long[] fileIdList) {
		Log.v(TAG, "doDeleteFile()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		// A single status for the whole batch is packed with the account and the ids that were
		// asked for.
		int status = googleDriveAccessUtils.deleteFile(fileIdList);
		return CloudNodeResponse.packetDeleteFileResponse(accountId, fileIdList, status);
	}

	@Override
	public Bundle doCreateFolder(long accountId, long parentFolderId, String newFolderName) {
		Log.v(TAG, "doCreateFolder()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		return googleDriveAccessUtils.createFolder(parentFolderId, newFolderName);
	}

	@Override
	public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
		Log.v(TAG, "doRenameFile()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		int status = googleDriveAccessUtils.rename(fileId, newFileName);
		return CloudNodeResponse.packetRenameFileResponse(accountId, fileId, newFileName, status);
	}

	@Override
	public Bundle doCopyFile(long accountId, long[] fileIdList, long targetFolderId) {
		Log.v(TAG, "doCopyFile()");
		Drive session = getAccountSession(accountId);

		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		// Copy and move hand the shared FileListUtil to the utility along with the ids and the
		// target folder.
		return googleDriveAccessUtils.copy(fileIdList, targetFolderId, getFileListUtil());
	}

	@Override
	public Bundle doMoveFile(long accountId, long[] fileIdList, long targetFolderId) {
		Log.v(TAG, "doMoveFile()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		return googleDriveAccessUtils.move(fileIdList, targetFolderId, getFileListUtil());
	}

	@Override
	public Bundle doGetQuota(long accountId) {
		Log.v(TAG, "doGetQuota()");
		Drive session = getAccountSession(accountId);
		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		return googleDriveAccessUtils.getQuota();
	}

	@Override
	public Uri getDatabaseContentUri(long accountId) {
		return GoogleDriveCloudProvider.getDatabaseContentUri(accountId);
	}

	@Override
	public Intent getLoginActivity() {
		Log.v(TAG, "getLoginActivity()");
		return new Intent(mContext, GoogleDriveCloudLoginActivity.class);
	}

	@Override
	public void doLoginCloud(CloudAccountInfo accountInfo) {
		// do nothing
	}

	@Override
	public boolean doLogoutCloud(long accountId) {

		SessionList.remove(accountId);
		return true;
	}

	@Override
	public String doGetSharedUrl(long accountId, long fileId) {
		Log.v(TAG, "doGetSharedUrl()");

		Drive session = getAccountSession(accountId);

		GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(mContext, accountId, session);
		return googleDriveAccessUtils.getURL(fileId, false);
	}

	@Override
	public boolean doSharedToUser(long accountId, long[] fileIdList, String[] userList) {

		return false;
	}

	@Override
	public Bundle doCommandImpl(long accountId, int commandId, Bundle parameter) {
		return null;
	}

	@Override
	public FileListUtil getFileListUtil() {
		if (sFileListUtil == null)
			sFileListUtil = new FileListUtil(mContext.getApplicationContext()) {
				@Override
				public ListFileResult getFileList(Context context, long accountId, long folderId) {
					Drive session = getAccountSession(accountId);
					GoogleDriveAccessUtils googleDriveAccessUtils = new GoogleDriveAccessUtils(context, accountId,
							session);
					return googleDriveAccessUtils.getFileList(folderId);
				}

				@Override
				public Uri getFileUri(long accountId) {
					return GoogleDriveCloudProvider.getFileContentUri(accountId);
				}

				@Override
				public String getAuthority() {
					return GoogleDriveCloudProvider.AUTHORITY;
				}

				@Override
				public String getRootPath() {
					return "/";
				}
			};
		return sFileListUtil;
	}
}
