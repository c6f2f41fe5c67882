package com.melrolia.cloudagent2.node.onedrive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.melrolia.foxcloud.api.CommonFileInfo;
import com.melrolia.foxcloud.api.FileInfoResponse;
import com.melrolia.foxcloud.api.ListInfoResponse;
import com.melrolia.foxcloud.api.SimplefiedResponse;
import com.melrolia.onedrive.api.OAuthAPI;
import com.melrolia.onedrive.api.OneDriveClient;
import com.melrolia.onedrive.api.OneDriveDownloadProgressListener;
import com.melrolia.onedrive.api.OneDriveErrorCode;
import com.melrolia.onedrive.api.OneDriveUploadProgressListener;
import com.melrolia.onedrive.api.QuotaResponse;
import com.melrolia.onedrive.api.ShareDownloadResponse;
import com.melrolia.onedrive.api.ThumbnailResponse;
import com.melrolia.onedrive.api.TokenInfoResponse;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OneDriveAccessUtility {
	private static final String TAG = "OneDriveAccessUtility";

	private Context mContext;
	private OneDriveClient mOneDriveClient;
	private ContentResolver mContentResolver;
	private String mAccessToken = null;
	private long mAccountId;
	private boolean mCanceled = false;
	private static final String mOneDriveLock = "lock";
	private Uri mFileUri;

	/**
	 * Customized constructor to provide utility functions for OneDrive cloud
	 * service.
	 *
	 * @param context
	 *            The context of caller.
	 * @param accountId
	 *            The user account ID.
	 */
	public OneDriveAccessUtility(Context context, long accountId) {
		mContext = context.getApplicationContext();
		mContentResolver = context.getContentResolver();
		mAccountId = accountId;
		mFileUri = OneDriveProvider.getFileContentUri(accountId);
		// The access token is checked and the client is built once, at construction. A token that
		// expires later during this object's life is not renewed here.
		checkAccessToken(mAccountId);
	}

	/**
	 * Get OneDrive access token from Database
	 *
	 * @param accountId
	 *            The user account ID.
	 *
	 * @return The access token.
	 */
	private String getAccessToken(long accountId) {
		String accessToken = null;
		Cursor cursor = null;
		try {

			Uri contentUri = CloudContract.Account.CONTENT_URI;
			String[] selectColumns = new String[] { "Accesstoken" };
			String selection = "_id=?";
			String[] selectionArgs = new String[] { Long.toString(accountId) };
			cursor = mContentResolver.query(contentUri, selectColumns,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				accessToken = cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return accessToken;
	}

	/**
	 * Get parent file id of provided file from database.
	 *
	 * @param fileId
	 *            The file ID.
	 * @return parent file id.
	 */
	private long getLocalParentId(long fileId) {

		long parent_id = 0;

		String[] selectColumns = new String[1];

		selectColumns[0] = "parent";

		String selection = "_id=?";

		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);

		Cursor cursor = null;
		try {

			cursor = mContentResolver.query(mFileUri, selectColumns, selection,
					selectionArgs, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				parent_id = cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return parent_id;
	}

	/**
	 * Get full path of provided file from database.
	 *
	 * @param fileId
	 *            The file ID.
	 * @return full path of provided file.
	 */
	private String getLocalPath(long fileId) {

		String path = "";

		String[] selectColumns = new String[1];

		selectColumns[0] = "_data";

		String selection = "_id=?";

		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);

		Cursor cursor = null;
		try {

			cursor = mContentResolver.query(mFileUri, selectColumns, selection,
					selectionArgs, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				path = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return path;
	}

	/**
	 * Get OneDrive server file ID of provided file.
	 *
	 * @param fileId
	 *            The local file ID.
	 * @return The server file ID of OneDrive.
	 */
	private String getFileId(long fileId) {

		String serverFileId = null;

		String[] selectColumns = new String[1];

		selectColumns[0] = "server_id";

		String selection = "_id=?";

		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);

		Cursor cursor = null;
		try {

			cursor = mContentResolver.query(mFileUri, selectColumns, selection,
					selectionArgs, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				serverFileId = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return serverFileId;
	}

	/**
	 * Check if user token expires or not.
	 *
	 * @param accountId
	 *            The user account ID.
	 */
	private boolean isTokenExpire(long accountId) {
		boolean ret = false;
		long expire = getExpireTime(accountId);
		if (System.currentTimeMillis() > expire) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Get access token expire time from database
	 *
	 * @param accountId
	 *            The user account ID.
	 *
	 * @return The expire time in milliseconds.
	 */
	private long getExpireTime(long accountId) {
		long time = 0;
		Cursor cursor = null;
		try {

			Uri contentUri = CloudContract.Account.CONTENT_URI;
			String[] selectColumns = new String[] { "data1" };
			String selection = "_id=?";
			String[] selectionArgs = new String[] { Long.toString(accountId) };
			cursor = mContentResolver.query(contentUri, selectColumns,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				time = cursor.getLong(0);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return time;
	}

	/**
	 * Get OneDrive refresh token from database.
	 *
	 * @param accountId
	 *            The user account ID.
	 *
	 * @return The refresh token.
	 */
	private String getRefreshToken(long accountId) {
		String refreshToken = null;
		Cursor cursor = null;
		try {

			Uri contentUri = CloudContract.Account.CONTENT_URI;
			String[] selectColumns = new String[] { "Refreshtoken" };
			String selection = "_id=?";
			String[] selectionArgs = new String[] { Long.toString(accountId) };
			cursor = mContentResolver.query(contentUri, selectColumns,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				refreshToken = cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return refreshToken;
	}

	/**
	 * Renew access token based on refresh token.
	 *
	 * @param refreshToken
	 *            The refresh token.
	 *
	 * @return Status of getting access token.
	 */
	public int updateTokenByRefreshToken(String refreshToken) {
		// Status 1 is kept when the token call returns null, and it is also the general failure
		// code that getCloudAgentErrorCode falls back to.
		int status = 1;
		TokenInfoResponse ret = OAuthAPI.getTokenByRefreshToken(refreshToken);
		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				status = 0;
				updateAccessTokenToDB(mAccountId, ret.getAccessToken(),
						ret.getRefreshToken(), ret.getExpires());
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
			}
		}

		return status;
	}

	/**
	 * Save access token to database.
	 *
	 * @param accessToken
	 *            The token from the server and the access_token parameter is
	 *            required in all requests in order to gain access to a user's
	 *            resources on behalf of that user.
	 */
	private void updateAccessTokenToDB(long accountId, String accessToken,
			String refreshToken, long expireIn) {
		try {
			CloudAccountInfo cloudaccount = new CloudAccountInfo();
			cloudaccount.accessToken = accessToken;
			cloudaccount.refreshToken = refreshToken;
			// expireIn is taken as seconds and stored as an absolute epoch millisecond deadline in
			// data1, which isTokenExpire later compares against the current time. For example, an
			// expireIn of 3600 saved at time T gives T + 3,600,000.
			long expire = System.currentTimeMillis() + (expireIn * 1000);
			// data1 is written as a decimal string and read back through Cursor.getLong in
			// getExpireTime, so it must stay a plain number.
			cloudaccount.data1 = Long.toString(expire);
			new CloudServiceProxy(mContext).updateAccount(mAccountId,
					cloudaccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check access token, if expire, get a new access token.
	 *
	 * @param accountId
	 *            The user account ID.
	 */
	private void checkAccessToken(long accountId) {
		// The lock is a static field, so a refresh and reload of the token runs in only one
		// instance at a time, across every account in this process.
		synchronized (mOneDriveLock) {
			// An account with no data1 value reads as expire time 0, so it counts as expired and a
			// refresh is tried first.
			if (isTokenExpire(accountId)) {
				String refreshToken = getRefreshToken(accountId);
				// The status is ignored. If the refresh fails, the old access token is still read
				// back and used to build the client.
				updateTokenByRefreshToken(refreshToken);
			}
			// The token is always re-read from the database after any refresh, so the client gets
			// whatever updateAccessTokenToDB stored.
			this.mAccessToken = getAccessToken(accountId);
			mOneDriveClient = new OneDriveClient(mAccessToken);
		}
	}

	/**
	 * Notify operations in process quit.
	 */
	public void cancel() {
		this.mCanceled = true;
	}

	/**
	 * Upload a file to OneDrive server.
	 *
	 * @param itemId
	 *            The ID of operation.
	 *
	 * @param sourceFilePath
	 *            Upload source file path.
	 *
	 * @param targetFolderId
	 *            Upload destination folder ID.
	 *
	 * @param targetFileName
	 *            Upload destination file name.
	 *
	 * @param callback
	 *            Upload status callback.
	 *
	 */
	public void uploadFile(final String itemId, final String sourceFilePath,
			final long targetFolderId, final String targetFileName,
			final IUploadCallback callback) {
		Log.v(TAG, "uploadFile(): " + itemId + "," + sourceFilePath + ","
				+ targetFolderId + "," + targetFileName);
		File file = new File(sourceFilePath);
		// Files over 100,000,000 bytes are refused with status 507 and are never sent. With no
		// callback, the oversized file still falls through to the upload branch.
		if (file.length() > 100000000L && null != callback) {
			try {
				callback.resUploadFileComplete(507,
						sourceFilePath, targetFolderId, itemId, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String targetFileId = getFileId(targetFolderId);

			FileInfoResponse ret = mOneDriveClient.uploadFile(sourceFilePath,
					targetFileId, targetFileName,
					new OneDriveUploadProgressListener() {

						@Override
						public void transferred(long num) {
							if (callback != null) {
								try {
									callback.resUploadFileProgress(num,
											sourceFilePath, targetFolderId,
											itemId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public boolean toContinue() {
							return !mCanceled;
						}
					});

			int status = 1;
			long localFileId = 0;
			// Cancellation is checked before the response, so a transfer that finished just as
			// cancel() was called is still reported as 502.
			if (mCanceled) {
				Log.w(TAG, "uploadFile canceled by user. item=" + itemId);
				status = 502;
			} else if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				// The metadata is fetched again after the upload, and its id and name, not the
				// upload response's, are used for the local record.
				FileInfoResponse retMeta = mOneDriveClient.getMetaData(ret
						.getCommonFileInfo().getFileId());
				if (retMeta.getSimplefiedResponse().getErrorCode() == 0) {
					status = 0;
					// checkExist returns -2 when no row has this server_id, 0 for server id "0",
					// and otherwise the existing row's _id.
					long fileRecordId = checkExist(retMeta.getCommonFileInfo()
							.getFileId());
					String path = assemblePath(targetFolderId, retMeta
							.getCommonFileInfo().getName());
					// -2 means no local record exists for this server file yet
					if (fileRecordId == -2) {
						ContentValues contentValues = convertFileInfo(
								retMeta.getCommonFileInfo(), targetFolderId,
								path).getContentValues();
						Uri resultUri = mContentResolver.insert(mFileUri,
								contentValues);
						// The new local id is taken from the last path segment of the inserted
						// row's Uri.
						localFileId = Long.parseLong(resultUri
								.getLastPathSegment());
					} else {
						ContentValues contentValues = convertFileInfo(
								retMeta.getCommonFileInfo(), targetFolderId,
								path).getContentValues();
						String selection = "_id=?";
						String[] selectionArgs = new String[1];
						selectionArgs[0] = Long.toString(fileRecordId);
						mContentResolver.update(mFileUri,
								contentValues, selection, selectionArgs);
						// On re-upload over an existing server file, the same local row is
						// updated, so its local id stays stable.
						localFileId = fileRecordId;
					}
				}
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"uploadFile fail errorCode = "
								+ ret.getSimplefiedResponse().getErrorCode()
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}

			if (callback != null) {
				try {
					callback.resUploadFileComplete(status, sourceFilePath,
							targetFolderId, itemId, localFileId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Download a file to local device from OneDrive server.
	 *
	 * @param itemId
	 *            The Item ID.
	 *
	 * @param sourceFileId
	 *            The ID of download source file ID.
	 *
	 * @param targetFilePath
	 *            Local file path will be downloaded.
	 *
	 * @param callback
	 *            Download status callback.
	 */
	public void downloadFile(final String itemId, final long sourceFileId,
			final String targetFilePath, final IDownloadCallback callback) {

		Log.v(TAG, "downloadFile(): " + itemId + "," + sourceFileId + ","
				+ targetFilePath);
		String serverFileId = getFileId(sourceFileId);
		SimplefiedResponse ret = mOneDriveClient.downloadFile(serverFileId,
				targetFilePath, new OneDriveDownloadProgressListener() {

					@Override
					public void transferred(long num) {
						if (callback != null) {
							try {
								callback.resDownloadFileProgress(num,
										sourceFileId, targetFilePath, itemId);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

					@Override
					public boolean toContinue() {
						return !mCanceled;
					}
				});
		int status = 1;
		// As in upload, a cancel flag set at any point overrides the result and gives status 502.
		if (mCanceled) {
			Log.w(TAG, "downloadFile canceled by user. item=" + itemId);
			status = 502;
		} else if (ret.getErrorCode() == 0) {
			status = 0;
		} else {
			status = getCloudAgentErrorCode(ret.getErrorCode());
			Log.w(TAG, "downloadFile fail errorCode = " + status
					+ ", message = " + ret.getMessage());
		}
		if (callback != null) {
			try {
				callback.resDownloadFileComplete(status, sourceFileId,
						targetFilePath, itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Get all of file list from OneDrive server.
	 *
	 * @param folderId
	 *            The ID of folder want to get whole list.
	 *
	 * @return File list of target folder.
	 */
	public FileListUtil.ListFileResult getFileList(long folderId) {
		Log.v(TAG, "getFileList(): " + folderId);
		FileListUtil.ListFileResult result = new FileListUtil.ListFileResult();
		try {
			// A folder with no server_id gives null here, and the equals call then throws; the
			// catch below turns that into status 1.
			String serverFolderId = this.getFileId(folderId);

			// Remember the real server ID of the root folder
			if (serverFolderId.equals("me/skydrive")) {
				FileInfoResponse retMeta = mOneDriveClient
						.getMetaData(serverFolderId);
				if (retMeta != null
						&& retMeta.getSimplefiedResponse().getErrorCode() == 0) {
					String sourceFileIdRoot = retMeta.getCommonFileInfo()
							.getFileId();
					updateRootFileId(folderId, sourceFileIdRoot);
				}

			}
			ListInfoResponse ret = mOneDriveClient
					.listFile(serverFolderId);

			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				List<CommonFileInfo> lst = ret.getList();
				ArrayList<FileInfo> fileinfolst = new ArrayList<FileInfo>();
				for (CommonFileInfo item : lst) {
					boolean isDir = item.getMimeType().equals(
							"folder");
					String path = assemblePath(folderId, item.getName());
					FileInfo fi = new FileInfo(path, isDir, folderId,
							item.getSize(), item.getMtime(), item.getCtime());
					// server_id is put into the FileInfo's own ContentValues, which assumes
					// getContentValues returns the live backing map and not a copy.
					ContentValues cv = fi.getContentValues();
					cv.put("server_id", item.getFileId());
					fileinfolst.add(fi);
				}

				result.fileInfoList = fileinfolst.toArray(new FileInfo[0]);
				result.status = 0;
			} else {
				Log.w(TAG,
						"getFileList fail errorCode = "
								+ ret.getSimplefiedResponse().getErrorCode()
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
				result.status = getCloudAgentErrorCode(ret
						.getSimplefiedResponse().getErrorCode());
			}
		} catch (Exception e) {
			Log.e(TAG, "getFileList()", e);
			result.status = 1;
		}
		return result;
	}

	/**
	 * Get thumbnail of target file in image format.
	 *
	 * @param fileId
	 *            The ID of thumbnail file.
	 *
	 * @param width
	 *            The requested thumbnail width.
	 *
	 * @param height
	 *            The requested thumbnail height.
	 *
	 * @param thumbnailPath
	 *            The path created thumbnail will saved to.
	 *
	 * @return The bundle include downloaded local thumbnail status and path.
	 */
	public Bundle getThumbnail(long fileId, int width, int height,
			String thumbnailPath) {
		Log.v(TAG, "getThumbnail(): " + mAccountId + "," + fileId + "," + width
				+ "," + height + "," + thumbnailPath);
		String serverFileId = getFileId(fileId);
		ThumbnailResponse ret = mOneDriveClient.getThumbnail(serverFileId,
				width, height);

		int status = 1;
		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				String previewUrl = ret.getUrl();
				try {
					// An empty preview URL still counts as success, and no thumbnail file is
					// written.
					if (!"".equals(previewUrl)) {
						writeThumbnail(previewUrl, thumbnailPath);
					} else {
						Log.e(TAG,
								"Can not make image thumbnail path:[" + ""
										+ "] due to preview url is null");
					}
					status = 0;

				} catch (Exception e) {
					e.printStackTrace();
					status = 1;
				}
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"getThumbnail fail errorCode = " + status
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}
		}
		return CloudNodeResponse.packetThumbnail(mAccountId, fileId,
				thumbnailPath, status);
	}

	/**
	 * Get user quota information of OneDrive server.
	 *
	 * @return The bundle function include total quota, used quota and remain
	 *         quota information and user name.
	 */
	public Bundle getQuota() {
		Log.v(TAG, "getQuota()");
		int status = 1;

		String userName = "";
		QuotaResponse ret = mOneDriveClient.getQuota();
		long usedQuota = 0;
		long remainQuota = 0;
		long totalQuota = 0;

		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				status = 0;
				CloudAccountInfo account = CloudNodeUtil.getCloudAccount(
						mContext, mAccountId);
				// The account is fetched twice here; the user name stays empty when no account row
				// exists.
				if (account != null) {
					userName = CloudNodeUtil.getCloudAccount(mContext,
							mAccountId).accountName;
				}
				usedQuota = ret.getUsed();
				totalQuota = ret.getQuota();
				// The remaining quota is derived locally. For example, 5000 used of 15000 total
				// gives 10000 remaining.
				remainQuota = totalQuota - usedQuota;
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"getQuota fail errorCode = " + status
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}
		}

		return CloudNodeResponse.packetQuota(mAccountId, userName, usedQuota,
				remainQuota, totalQuota, status);
	}

	/**
	 * Make a new folder in a target file path.
	 *
	 * @param parentFolderId
	 *            Parent folder ID of the folder will be made.
	 *
	 * @param newFolderName
	 *            Folder name of the folder will be made.
	 *
	 * @return Bundle status.
	 */
	public Bundle createFolder(long parentFolderId, String newFolderName) {
		Log.v(TAG, "createFolder(): " + mAccountId + "," + parentFolderId + ","
				+ newFolderName);
		FileInfoResponse ret;
		String parentFileId = this.getFileId(parentFolderId);
		ret = mOneDriveClient.createFolder(newFolderName, parentFileId);

		long fileId = -1;
		int status = 1;
		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				String path = assemblePath(parentFolderId, ret
						.getCommonFileInfo().getName());
				status = 0;
				ContentValues contentValues = convertFileInfo(
						ret.getCommonFileInfo(), parentFolderId, path)
						.getContentValues();
				Uri resultUri = mContentResolver.insert(mFileUri,
						contentValues);
				fileId = Long.parseLong(resultUri.getLastPathSegment());
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"createFolder fail errorCode = "
								+ status
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}
		}

		return CloudNodeResponse.packetCreateFolderResponse(mAccountId,
				parentFolderId, newFolderName, fileId, status);
	}

	/**
	 * Delete files from OneDrive server.
	 *
	 * @param fileIdList
	 *            The list of files will be deleted.
	 *
	 * @return Status of deleting files.
	 */
	public Bundle deleteFile(long[] fileIdList) {
		Log.v(TAG, "deleteFile(): " + mAccountId);

		int status = 1;

		// The first failure decides the status; later items do not overwrite it. With an empty
		// list, the status stays 1.
		for (int i = 0; i < fileIdList.length; i++) {
			SimplefiedResponse ret = mOneDriveClient.deleteFile(getFileId(fileIdList[i]));

			if (ret != null) {
				if (ret.getErrorCode() == 0) {
					if (i == 0) {
						status = 0;
					}
					String selection = "_id=?";
					String[] selectionArgs = new String[1];
					selectionArgs[0] = Long.toString(fileIdList[i]);
					// The local row is removed only after the server confirms the delete, so
					// failed items keep their records.
					mContentResolver.delete(mFileUri, selection, selectionArgs);
				} else {
					if (i == 0 || status == 0) {
						status = getCloudAgentErrorCode(ret.getErrorCode());
					}
					Log.w(TAG, "deleteFile fail errorCode = " + status
							+ ", message = " + ret.getMessage());
				}
			}
		}
		return CloudNodeResponse.packetDeleteFileResponse(mAccountId,
				fileIdList, status);
	}

	/**
	 * Rename name of a file from OneDrive server.
	 *
	 * @param fileId
	 *            The ID of file will be renamed.
	 *
	 * @param newFileName
	 *            The new name of renamed file.
	 *
	 * @return Status of rename file.
	 */
	public Bundle renameFile(long fileId, String newFileName) {
		Log.w(TAG, "renameFile(): " + mAccountId + ", " + fileId
				+ ", " + newFileName);
		String serverFileId = getFileId(fileId);
		Log.w(TAG, "serverFileId: " + serverFileId);
		Log.w(TAG, "newFileNam: " + newFileName);

		FileInfoResponse ret = mOneDriveClient.renameFile(serverFileId,
				newFileName);
		int status = 1;
		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				status = 0;
				// The row gets the new path and name. Children of a renamed folder keep their old
				// paths in the database.
				String name = ret.getCommonFileInfo().getName();
				String path = assemblePath(getLocalParentId(fileId), name);
				ContentValues cv = new ContentValues();
				cv.put("_data", path);
				cv.put("name", name);
				cv.put("title", name);
				cv.put("_display_name", name);
				cv.put("mime_type", FileInfo.getMimeType(name));
				String selection = "_id=?";
				String[] selectionArgs = new String[1];
				selectionArgs[0] = Long.toString(fileId);

				mContentResolver.update(mFileUri, cv, selection, selectionArgs);
			} else {
				status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"rename fail errorCode = "
								+ status
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}
		}
		return CloudNodeResponse.packetRenameFileResponse(mAccountId, fileId,
				newFileName, status);
	}

	/**
	 * Copy files from a folder to other location.
	 *
	 * @param fileIdList
	 *            Copy source file ID.
	 *
	 * @param targetFolderId
	 *            Target location to be paste.
	 *
	 * @return Status of copy files.
	 */
	public Bundle copyFile(long[] fileIdList, long targetFolderId,
			FileListUtil fileListUtil) {
		String targetFolderServerId = null;
		// These calls use a separate session built from the access token captured at construction,
		// not the OneDriveClient.
		LiveConnectSession session = new LiveConnectSession(null);
		session.setAccessToken(mAccessToken);
		session.setScopes(Arrays.asList(OneDriveConstants.SCOPES));

		LiveConnectClient client = new LiveConnectClient(session);
		// Local id 0 is the root. Its real server id comes from file_sync1, which getFileList
		// fills in, so the root must have been listed at least once before copy or move.
		if (targetFolderId == 0) {
			targetFolderServerId = this.getRootFileId(targetFolderId);
		} else {
			targetFolderServerId = this.getFileId(targetFolderId);
		}
		int status = 0;
		for (int i = 0; i < fileIdList.length; i++) {
			try {
				client.copy(getFileId(fileIdList[i]), targetFolderServerId);
			} catch (LiveOperationException e) {
				// One failed item sets status 1 for the whole batch, but the loop goes on with the
				// rest.
				status = 1;
			}
			// The target folder is re-listed after every item, so a batch of n files causes n
			// listings.
			fileListUtil.fileList(mAccountId, targetFolderId, false, null);
		}

		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList,
				targetFolderId, status);
	}

	/**
	 * Move files from a folder to other location.
	 *
	 * @param fileIdList
	 *            Move source file ID.
	 *
	 * @param targetFolderId
	 *            Target location to be paste.
	 *
	 * @return Status of move files.
	 */
	public Bundle moveFile(long[] fileIdList, long targetFolderId,
			FileListUtil fileListUtil) {

		Log.v(TAG, "moveFile(): " + mAccountId + ", target=" + targetFolderId);
		String targetFolderServerId = null;
		if (targetFolderId != 0) {
			targetFolderServerId = this.getFileId(targetFolderId);
		} else {
			targetFolderServerId = this.getRootFileId(targetFolderId);
		}

		int status = 0;
		LiveConnectSession session = new LiveConnectSession(null);
		session.setAccessToken(mAccessToken);
		session.setScopes(Arrays.asList(OneDriveConstants.SCOPES));

		LiveConnectClient client = new LiveConnectClient(session);

		for (int i = 0; i < fileIdList.length; i++) {
			try {
				client.move(getFileId(fileIdList[i]), targetFolderServerId);
				String selection = "_id=?";
				String[] selectionArgs = new String[1];
				selectionArgs[0] = Long.toString(fileIdList[i]);
				// The source row is deleted only once the move went through. The next listing of
				// the target then adds it under its new parent.
				mContentResolver.delete(mFileUri, selection, selectionArgs);
			} catch (LiveOperationException e) {
				Log.e(TAG, "moveFile, OneDrive API function call fail: " + e.toString());
				status = 1;
			}
			fileListUtil.fileList(mAccountId, targetFolderId, false, null);
		}
		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList,
				targetFolderId, status);

	}

	/**
	 * Get shared download URL of a OneDrive file.
	 *
	 * @param fileId
	 *            The ID of file will get shared URL.
	 * @return The URL, or an empty string on failure.
	 */
	public String getSharedUrl(long fileId) {
		Log.v(TAG, "getSharedUrl()");
		String serverFileId = getFileId(fileId);
		ShareDownloadResponse ret = mOneDriveClient
				.getSharedUrl(serverFileId);
		String url = "";

		if (ret != null) {
			if (ret.getSimplefiedResponse().getErrorCode() == 0) {
				url = ret.getDownloadURL();
			} else {
				int status = getCloudAgentErrorCode(ret.getSimplefiedResponse()
						.getErrorCode());
				Log.w(TAG,
						"getSharedUrl fail errorCode = " + status
								+ ", message = "
								+ ret.getSimplefiedResponse().getMessage());
			}
		}
		return url;
	}

	/**
	 * Download thumbnail from provided URL to a local file path.
	 *
	 * @param previewUrl
	 *            URL of the downloaded file.
	 *
	 * @param localFilePath
	 *            Local file path will be downloaded.
	 */
	public void writeThumbnail(String previewUrl, String localFilePath) {

		try {
			URL url = new URL(previewUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.connect();

			File file = new File(localFilePath);
			FileOutputStream fileOutput = new FileOutputStream(file);

			InputStream inputStream = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// The loop stops on a read of 0 or -1. The stream and connection are not closed, and
			// on an exception fileOutput is left open.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String assemblePath(long folderId, String name) {
		// An unknown folder id yields "" and therefore the path "/name"; a null _data value would
		// throw on equals.
		String prefix = getLocalPath(folderId);
		String path;
		// This avoids a double slash under the root. For example, "/" + "a" gives "/a", and "/x" +
		// "a" gives "/x/a".
		if (prefix.equals("/")) {
			path = prefix + name;
		} else {
			path = prefix + "/" + name;
		}

		return path;
	}

	private int updateRootFileId(long localRootId, String serverRootFileId) {

		int result = 0;

		ContentValues cv = new ContentValues();

		cv.put("file_sync1", serverRootFileId);

		String selection = "_id=?";

		String[] selectionArgs = new String[1];

		selectionArgs[0] = Long.toString(localRootId);
		result = mContentResolver.update(mFileUri, cv, selection,
				selectionArgs);

		return result;
	}

	/**
	 * Get the stored server ID of the root folder.
	 *
	 * @param localRootId
	 *            The local ID of the root folder.
	 * @return The server root folder ID.
	 */
	private String getRootFileId(long localRootId) {

		String serverRootFileId = null;

		String[] selectColumns = new String[1];

		selectColumns[0] = "file_sync1";

		String selection = "_id=?";

		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(localRootId);

		Cursor cursor = null;
		try {

			cursor = mContentResolver.query(mFileUri, selectColumns, selection,
					selectionArgs, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				serverRootFileId = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return serverRootFileId;
	}

	private long checkExist(String serverFileId) {

		long localFileId = -2;

		// Server id "0" maps straight to local id 0 without a query.
		if (serverFileId.equals("0")) {
			localFileId = 0;
		} else {
			String[] selectColumns = new String[1];

			selectColumns[0] = "_id";

			String selection = "server_id=?";

			String[] selectionArgs = new String[1];
			selectionArgs[0] = serverFileId;

			Cursor cursor = null;
			try {

				cursor = mContentResolver.query(mFileUri, selectColumns,
						selection, selectionArgs, null);
				if (null != cursor && cursor.getCount() > 0) {
					cursor.moveToFirst();
					localFileId = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return localFileId;
	}

	private FileInfo convertFileInfo(CommonFileInfo item, long folderId,
			String path) {
		boolean isDir = item.getMimeType().equals("folder");
		FileInfo fi = new FileInfo(path, isDir, folderId,
				item.getSize(), item.getMtime(), item.getCtime());

		ContentValues cv = fi.getContentValues();
		// This relies on getContentValues returning the FileInfo's own map, so that later callers
		// see server_id.
		cv.put("server_id", item.getFileId());

		return fi;
	}

	/**
	 * Get cloud agent error code corresponding to OneDrive provider error code.
	 *
	 * @param onedriveError
	 *            The error code from OneDrive provider.
	 *
	 * @return Cloud agent defined error code.
	 */
	private int getCloudAgentErrorCode(int onedriveError) {

		int status;
		// Any OneDrive code not listed here becomes the generic failure status 1.
		switch (onedriveError) {
		case OneDriveErrorCode.NOT_AN_IMAGE_FILE:
			status = 101;

			break;
		case OneDriveErrorCode.AUTHORIZATION_REQUIRED:
			status = 501;

			break;
		case OneDriveErrorCode.AUTHORIZATION_EXPIRED:
			status = 505;

			break;
		case OneDriveErrorCode.FILE_DOES_NOT_EXIST:
			status = 100;

			break;
		case OneDriveErrorCode.FILE_HAS_EXISTED:
			status = 504;

			break;
		case OneDriveErrorCode.DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS:
			status = 102;

			break;
		default:
			status = 1;

			break;
		}
		return status;
	}

}
