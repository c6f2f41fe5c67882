package com.melrolia.cloudagent2.node.kuaipan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.melrolia.cloudagent2.node.kuaipan.util.HttpResponseData;
import com.melrolia.cloudagent2.node.kuaipan.util.HttpUtils;
import com.melrolia.cloudagent2.node.kuaipan.util.KuaipanApi;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KuaipanAccessUtils {
	private static final String TAG = "KuaipanCloudAccess";

	private TransferListener transferListener;
	private Context mContext;
	private ContentResolver mContentResolver;
	private Uri mFileUri;
	private long mAccountId;
	private String mAccessToken;
	private String mAccessTokenSecret;
	private volatile boolean mCancelDownload = false;
	private volatile boolean mCancelUpload = false;
	private KuaipanApi api = new KuaipanApi();

	public KuaipanAccessUtils() {

	}

	public KuaipanAccessUtils(Context context, long accountId, String accessToken, String accessTokenSecret) {
		// The application context is kept so this object does not hold an Activity. The file Uri
		// is fixed per account for the object's lifetime.
		mContext = context.getApplicationContext();
		mContentResolver = context.getContentResolver();
		mAccountId = accountId;
		mAccessToken = accessToken;
		mAccessTokenSecret = accessTokenSecret;
		mFileUri = KuaipanCloudProvider.getFileContentUri(accountId);
	}

	public String getUserInfo(String accessToken, String accessTokenSecret) {
		String user_name = "";
		try {
			HttpResponseData rep = api.getUserInfo("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", accessToken, accessTokenSecret);
			if (rep.getStatusCode() == 200) {
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				user_name = jsonRoot.getString("user_name");
				Log.v(TAG, "get user infomation success : " + user_name);
			} else {
				Log.e(TAG, "get user infomation : failed, statusCode=" + rep.getStatusCode() + " ,errorMsg= " + rep.getErrorMsg());
				// The mapped error code is discarded, and the caller only sees the empty name.
				converErrorCode(rep, rep.getStatusCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_name;
	}

	/**
	 * Get quota information of user
	 * 
	 * @return returns transferred Bundle to CloudNode
	 * @see packetQuota() in CloudNodeResponse
	 */
	public Bundle getQuota() {
		long total = 0;
		long used = 0;
		long free = 0;
		String userName = "";
		// Status stays 1 if the JSON cannot be parsed, even when the HTTP status was 200.
		int status = 1;

		try {
			HttpResponseData rep = api.getUserInfo("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret);
			if (rep.getStatusCode() == 200) {
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				userName = jsonRoot.getString("user_name");
				total = jsonRoot.getLong("quota_total");
				used = jsonRoot.getLong("quota_used");
				// Free space is derived as total - used; for example, 10,000 total and 2,500 used
				// give 7,500. On any failure all three stay 0 and the status stays non-zero.
				free = total - used;
				status = 0;
				Log.v(TAG, "get quota success : total:" + total + " ,used:" + used + " ,free:" + free);
			} else {
				Log.e(TAG, "get quota : failed, statusCode=" + rep.getStatusCode() + " ,errorMsg= " + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return CloudNodeResponse.packetQuota(mAccountId, userName, used, free, total, status);

	}

	/**
	 * List Kuaipan files of requested folder
	 * 
	 * @param clientFolderId
	 *            id of the folder to list
	 * @return result object structure
	 * @see FileListUtil.ListFileResult
	 */
	public FileListUtil.ListFileResult getFileList(long clientFolderId) {
		FileListUtil.ListFileResult listFileResult = new FileListUtil.ListFileResult();
		String serverPath = getPathById(clientFolderId);
		final ArrayList<FileInfo> resultFileList = new ArrayList<FileInfo>();

		try {
			HttpResponseData rep = api.getFiles("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, serverPath);
			if (rep.getStatusCode() == 200) {
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				JSONArray array = jsonRoot.getJSONArray("files");
				// On success every entry is converted and the result has status 0. If a single
				// entry is missing a field, the whole list fails with status 1, not just that
				// entry.
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						String file_id = array.optJSONObject(i).getString("file_id");
						String type = array.optJSONObject(i).getString("type");
						// Only the exact type "folder" counts as a directory. Any other value is
						// treated as a file.
						boolean isDirectory = type.equals("folder");

						String name = array.optJSONObject(i).getString("name");
						String path = assemblePath(clientFolderId, name);

						long size = array.optJSONObject(i).getLong("size");
						// 返回的时间是GMT，需要转换为当前时区确认
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						// Both timestamps are parsed in GMT, so the stored values are epoch
						// milliseconds regardless of the device's zone. A malformed date aborts
						// the whole listing with status 1 through the ParseException handler.
						long create_time = sdf.parse(array.optJSONObject(i).getString("create_time")).getTime();
						long modify_time = sdf.parse(array.optJSONObject(i).getString("modify_time")).getTime();

						FileInfo fileInfo = new FileInfo(path, isDirectory, clientFolderId, size, modify_time, create_time);
						// The server's file_id is kept in server_id. That column is what
						// getLocalId() and getCreateTimeById() later match on.
						fileInfo.getContentValues().put("server_id", file_id);
						resultFileList.add(fileInfo);
					}
					listFileResult.fileInfoList = resultFileList.toArray(new FileInfo[0]);
					listFileResult.status = 0;
					return listFileResult;
				}
				listFileResult.status = 1;

			} else {
				Log.e(TAG, "File list: failed, statusCode=" + rep.getStatusCode() + " ,errorMsg= " + rep.getErrorMsg());
				listFileResult.status = converErrorCode(rep, rep.getStatusCode());
			}

		} catch (JSONException e) {
			listFileResult.status = 1;
			e.printStackTrace();
		} catch (ParseException e) {
			listFileResult.status = 1;
			e.printStackTrace();
		}
		return listFileResult;
	}

	/**
	 * Get the thumbnail of requested image file
	 * 
	 * @param fileId
	 *            id of target file
	 * @param width
	 *            the width of thumbnail picture
	 * @param height
	 *            the height of thumbnail picture
	 * @param thumbnailPath
	 *            the local path of thumbnail picture
	 * @return transferred Bundle to CloudNode
	 * @see packetThumbnail() in CloudNodeResponse
	 */
	public Bundle getThumbnail(long fileId, int width, int height, String thumbnailPath) {
		int status = 1;
		String path = getPathById(fileId);

		try {
			HttpResponseData rep = api.getThumbnail("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, path, width, height);
			if (rep.getStatusCode() == 200) {
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				JSONArray array = jsonRoot.getJSONArray("thumbnails");
				// Only the first returned thumbnail is downloaded. Any exception, including an
				// empty array, leaves status 1.
				JSONObject thumbnailsObj = array.getJSONObject(0);
				String thumbnailUrl = thumbnailsObj.getString("url");
				HttpUtils.downloadThumbnail(thumbnailUrl, thumbnailPath);

				status = 0;
				Log.v(TAG, "get thumbnail success");
			} else {
				Log.e(TAG, "get thumbnail: failed, statusCode=" + rep.getStatusCode() + " ,errorMsg= " + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
	}

	/**
	 * Create a folder for user
	 * 
	 * @param parentFolderId
	 *            id of the folder to hold the new added one.
	 * @param newFolderName
	 *            name of the new added folder.
	 * @return return value transferred to CloudNode.
	 * @see packetCreateFolderResponse() in CloudNodeResponse
	 */
	public Bundle createFolder(long parentFolderId, String newFolderName) {
		String newPathName = assemblePath(parentFolderId, newFolderName);
		long clientFileId = -1;
		int status = 1;

		try {
			HttpResponseData rep = api.createFolder("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, newPathName);
			if (rep.getStatusCode() == 200) {
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				String file_id = jsonRoot.getString("file_id");
				// The server returns no dates here, so the local create and modify times are both
				// set to the current time.
				long date = System.currentTimeMillis();
				FileInfo fileInfo = convertFileInfo(newPathName, true, parentFolderId, 0, date, date, file_id);
				clientFileId = insertFileToDB(fileInfo);
				status = 0;
				Log.v(TAG, "createFolder:" + newPathName + " success");
			} else {
				Log.e(TAG, "createFolder: failed, statusCode=" + rep.getStatusCode() + " ,errorMsg= " + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId, newFolderName, clientFileId, status);
	}

	/**
	 * Delete files of user
	 * 
	 * @param fileIdList
	 *            id list of the file to be delete.
	 * @return return status of delete operation.
	 */
	public int deleteFile(long[] fileIdList) {
		int status = 1;
		int failure = 0;
		ArrayList<String> pathList = new ArrayList<String>();
		String deletePath = null;

		// All paths are resolved before any server call. A missing id adds null to the list and is
		// still sent to the server.
		for (long id : fileIdList) {
			deletePath = getPathById(id);
			pathList.add(deletePath);
		}

		// Each path is deleted on its own, and the returned status is that of the first request
		// that failed, or 0.
		for (int i = 0; i < pathList.size(); i++) {
			String strPath = pathList.get(i);
			HttpResponseData rep = api.delete("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, strPath);
			if (rep.getStatusCode() == 200) {
				deleteFilesFromDB(new long[] { fileIdList[i] });
				status = 0;
				Log.v(TAG, "deleteFile success");
			} else {
				Log.e(TAG, "deleteFile failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}
			if (failure == 0) {
				failure = status;
			}
		}
		if (failure != 0) {
			status = failure;
		}

		return status;
	}

	/**
	 * Copy files of user
	 * 
	 * @param fileIdList
	 *            id list of the file to be copy.
	 * @param targetFolderId
	 *            id of the target folder.
	 * @param fileListUtil
	 *            instance of FileListUtil class used to refresh the target folder.
	 * @return return status of copy operation.
	 * @see packetCopyMoveFile() in CloudNodeResponse
	 */
	public Bundle copy(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
		int status = 1;
		String trgPath = getPathById(targetFolderId);
		String srcPath = "";

		for (long id : fileIdList) {
			srcPath = getPathById(id);
			if (srcPath == null) {
				if (KuaipanCloudConstants.DEBUG)
					Log.e(TAG, "Source file not found");
				// A missing source aborts at once with 100. Files already copied earlier in the
				// loop stay copied.
				status = 100;
				return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
			}

			if (trgPath == null) {
				if (KuaipanCloudConstants.DEBUG)
					Log.e(TAG, "Target folder not found");
				break;
			}

			File srcFile = new File(srcPath);
			File trgFile = new File(trgPath, srcFile.getName());
			if (KuaipanCloudConstants.DEBUG)
				Log.v(TAG, "Copy from " + srcFile.getPath() + " to " + trgFile.getPath());
			HttpResponseData rep = api.copy("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, srcFile.getPath(),
					trgFile.getPath());
			if (rep.getStatusCode() == 200) {
				Log.v(TAG, "copy success");
				// 更新本地的DB
				fileListUtil.fileList(mAccountId, targetFolderId, false, null);
				status = 0;
			} else {
				Log.e(TAG, "copy failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}
		}

		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
	}

	/**
	 * Move files of user
	 * 
	 * @param fileIdList
	 *            id list of the file to be move.
	 * @param targetFolderId
	 *            id of target folder.
	 * @param fileListUtil
	 *            instance of FileListUtil class used to refresh the target folder.
	 * @return return status of move operation.
	 * @see packetCopyMoveFile() in CloudNodeResponse
	 */
	public Bundle move(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
		int status = 1;
		String trgPath = getPathById(targetFolderId);
		String srcPath = "";

		for (long id : fileIdList) {
			srcPath = getPathById(id);
			if (srcPath == null) {
				if (KuaipanCloudConstants.DEBUG)
					Log.e(TAG, "Source file not found");
				status = 100;
				// Stops the loop. Earlier moves in the list are not undone, and status 100 is
				// returned.
				break;
			}

			if (trgPath == null) {
				if (KuaipanCloudConstants.DEBUG)
					Log.e(TAG, "Target folder not found");
				status = 100;
				break;
			}

			File srcFile = new File(srcPath);
			File trgFile = new File(trgPath, srcFile.getName());
			Log.v(TAG, "Move from " + srcFile.getPath() + " to " + trgFile.getPath());
			HttpResponseData rep = api.move("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, srcFile.getPath(),
					trgFile.getPath());
			if (rep.getStatusCode() == 200) {
				// 从本地的DB中删除移动的文件信息
				String selection = BaseColumns._ID + "=?";
				String[] selectionArgs = new String[] { Long.toString(id) };
				mContentResolver.delete(mFileUri, selection, selectionArgs);
				// 更新本地的DB
				fileListUtil.fileList(mAccountId, targetFolderId, false, null);
				status = 0;
				Log.v(TAG, "move success");
			} else {
				Log.e(TAG, "move failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());
				status = converErrorCode(rep, rep.getStatusCode());
			}
		}

		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
	}

	/**
	 * Rename a file of user
	 * 
	 * @param fileId
	 *            id of the file to be renamed.
	 * @param newFileName
	 *            new name for the target file.
	 * @return status of rename operation.
	 */
	public int rename(long fileId, String newFileName) {
		int status = 1;
		String srcPath = getPathById(fileId);
		// The new path is built from the file's current parent, so renaming never moves the file
		// to another folder.
		String targetPath = assemblePath(getParentById(fileId), newFileName);
		Log.d(TAG, "srcPath:" + srcPath + " ,targetPath:" + targetPath);
		HttpResponseData rep = api.rename("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, srcPath, targetPath);
		if (rep.getStatusCode() == 200) {
			long date = System.currentTimeMillis();
			updateRenameInfo(fileId, newFileName, date);
			status = 0;
			Log.v(TAG, "rename success");
		} else {
			Log.e(TAG, "rename failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());
			status = converErrorCode(rep, rep.getStatusCode());
		}

		return status;
	}

	/**
	 * Download a file of user
	 * 
	 * @param clientItemId
	 *            item id of the target file.
	 * @param sourceFileId
	 *            id of the source file to be downloaded.
	 * @param targetFilePath
	 *            saved path of downloaded file.
	 * @param callback
	 *            receiver of progress and completion.
	 * @see resDownloadFileComplete() in IDownloadCallback
	 */
	public void downloadFile(String clientItemId, long sourceFileId, String targetFilePath, IDownloadCallback callback) {
		String remotePath = "";
		int status = 1;
		String localPath = targetFilePath;

		remotePath = getPathById(sourceFileId);
		try {
			if (KuaipanCloudConstants.DEBUG)
				Log.d(TAG, "Download from " + remotePath + " to " + localPath);
			transferListener = new TransferListener(true, clientItemId, sourceFileId, targetFilePath, callback);
			HttpResponseData rep = api.download("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, remotePath, targetFilePath,
					transferListener);
			// Cancellation is checked after the call returns, whatever status it gave. A cancelled
			// download reports 502 even if the server answered 200, and any partly written target
			// file is removed so no truncated file is left.
			if (!transferListener.toContinue() || mCancelDownload) {
				File destFile = new File(targetFilePath);
				if (destFile.exists()) {
					destFile.delete();
				}
				status = 502;
				Log.v(TAG, "Download file canceled by user. item=" + clientItemId);
			} else {
				if (rep.getStatusCode() == 200) {
					status = 0;
					Log.v(TAG, "download success");
				} else {
					status = converErrorCode(rep, rep.getStatusCode());
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "downloadFile() ", e);
		}
		if (callback != null) {
			try {
				callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, clientItemId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Upload a file of user
	 * 
	 * @param clientItemId
	 *            item id of the target local file.
	 * @param sourceFilePath
	 *            path of the local file to be uploaded.
	 * @param targetFolderId
	 *            id of the target folder.
	 * @param targetFileName
	 *            name of the local file.
	 * @param callback
	 *            receiver of progress and completion.
	 * @see resUploadFileComplete() in IUploadCallback
	 */
	public void uploadFile(String clientItemId, String sourceFilePath, long targetFolderId, String targetFileName, IUploadCallback callback) {
		String targetPathName = "";
		long clientFileId = -1;
		boolean isDirectory = false;
		long size = 0;
		String file_id = "";
		int status = 1;

		try {
			// The server path uses '*' replaced by '_', e.g. "a*b.txt" becomes "a_b.txt". The
			// callbacks still receive the unchanged sourceFilePath.
			if (targetFileName.contains("*")) {
				targetFileName = targetFileName.replace("*", "_");
			}
			targetPathName = assemblePath(targetFolderId, targetFileName);
			String uploadUrl = getUploadURL(mAccessToken, mAccessTokenSecret);

			// special handle for file more than 300M
			long maxFileSize = KuaipanCloudConstants.LIMIT_SIZE_OF_UPLOAD;
			File file = new File(sourceFilePath);
			if (file.length() > maxFileSize && callback != null) {
				try {
					callback.resUploadFileComplete(507, sourceFilePath, targetFolderId, clientItemId, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			transferListener = new TransferListener(false, clientItemId, targetFolderId, sourceFilePath, callback);
			HttpResponseData rep = api.uploadFile("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret, uploadUrl, sourceFilePath,
					targetPathName, transferListener);
			if (rep.getStatusCode() == 200) {
				Log.d(TAG, "Upload file returned json object: " + rep.getJSONData());
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				file_id = jsonRoot.getString("file_id");
				isDirectory = jsonRoot.getString("type").equals("folder");
				size = jsonRoot.getLong("size");
				// localId holds the local _id found for this file_id, or -1 when the file is not
				// yet in the local table. In that case a new row is inserted, otherwise the
				// existing row is updated.
				long localId = getLocalId(file_id);
				long date = System.currentTimeMillis();
				if (localId == -1) {
					FileInfo fileInfo = convertFileInfo(targetPathName, isDirectory, targetFolderId, size, date, date, file_id);
					clientFileId = Long.parseLong(mContentResolver.insert(mFileUri, fileInfo.getContentValues()).getLastPathSegment());
				} else {
					// Re-uploading an existing file keeps its original date_added as the create
					// time and only refreshes the modify time.
					long create_time = getCreateTimeById(file_id);
					FileInfo fileInfo = convertFileInfo(targetPathName, isDirectory, targetFolderId, size, date, create_time, file_id);
					String where = BaseColumns._ID + "=?";
					String[] selectionArgs = new String[] { Long.toString(localId) };
					mContentResolver.update(mFileUri, fileInfo.getContentValues(), where, selectionArgs);
					clientFileId = localId;
				}
				status = 0;
				Log.v(TAG, "upload success");
			} else if (rep.getStatusCode() == 502) {
				status = 502;
				Log.v(TAG, "uploadFile canceled by user. item=" + clientItemId);
			} else {
				status = converErrorCode(rep, rep.getStatusCode());
				Log.e(TAG, "upload failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (callback != null) {
			try {
				callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, clientItemId, clientFileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get url for uploading file
	 * 
	 * @return upload url, or empty string on failure
	 * @see uploadFile
	 */
	public String getUploadURL(String accessTokenKey, String accessTokenSecrect) {
		String url = "";
		try {
			// Uses the instance's tokens, not the parameters. Returns "" on any failure, and the
			// error code is computed but discarded.
			HttpResponseData rep = api.getUploadURL("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", mAccessToken, mAccessTokenSecret);
			if (rep.getStatusCode() == 200) { // success
				JSONObject jsonRoot = new JSONObject(rep.getJSONData());
				url = jsonRoot.getString("url");
			} else {
				Log.e(TAG, "get upload url failed, code=" + rep.getStatusCode() + " ,errorMsg=" + rep.getErrorMsg());
				converErrorCode(rep, rep.getStatusCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	public void cancelDownload() {
		mCancelDownload = true;
	}

	public void cancelUpload() {
		mCancelUpload = true;
	}

	/**
	 * Bridges transfer progress to whichever AIDL callback was given. The isDownload flag decides
	 * which interface the stored callback is cast back to, so it must match the constructor
	 * overload used.
	 */
	public class TransferListener {
		private boolean isDownload = false;
		private String itemId;
		private long fileId;
		private String path;
		private Object callback;

		public TransferListener(boolean isDownload, String itemId, long fileId, String path, IDownloadCallback callback) {
			this.isDownload = isDownload;
			this.itemId = itemId;
			this.fileId = fileId;
			this.path = path;
			this.callback = callback;
		}

		public TransferListener(boolean isDownload, String itemId, long fileId, String path, IUploadCallback callback) {
			this.isDownload = isDownload;
			this.itemId = itemId;
			this.fileId = fileId;
			this.path = path;
			this.callback = callback;
		}

		/**
		 * A RemoteException from the callback is only logged, so progress reporting never aborts
		 * the transfer.
		 */
		public void transferred(long transferedBytes) {
			// report progress to the callback

			try {
				if (isDownload) {
					((IDownloadCallback) callback).resDownloadFileProgress(transferedBytes, fileId, path, itemId);
				} else {
					((IUploadCallback) this.callback).resUploadFileProgress(transferedBytes, path, fileId, itemId);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The transfer code polls this to decide whether to keep going. The outer instance's
		 * cancel flags are read, so a single cancelDownload() or cancelUpload() stops the current
		 * transfer of that direction. The flags are never reset here, so later transfers of that
		 * direction on this instance stop too.
		 */
		public boolean toContinue() {
			boolean result = true;
			if (isDownload) {
				if (mCancelDownload) {
					result = false;
				}
			} else {
				if (mCancelUpload) {
					result = false;
				}
			}
			return result;
		}
	};

	/**
	 * insert file info to client DB
	 * 
	 * @param fileInfo
	 *            FileInfo class to be inserted to DB
	 * @return inserted file id
	 */
	private long insertFileToDB(FileInfo fileInfo) {
		Uri fileUri = KuaipanCloudProvider.getFileContentUri(mAccountId);
		long clientFileId = -1;

		// Returns -1 if the insert fails or returns no Uri. Otherwise the id is the last segment
		// of the new row's Uri.
		try {
			Uri newUri = mContentResolver.insert(fileUri, fileInfo.getContentValues());
			if (newUri != null) {
				clientFileId = Long.parseLong(newUri.getLastPathSegment());
			}
		} catch (Exception e) {
			Log.w(TAG, "insertFileToDB(): ", e);
		}
		return clientFileId;
	}

	/**
	 * update an rename file in client DB
	 */
	private void updateRenameInfo(long fileId, String newFileName, long date) {
		// The local path is rebuilt from the parent's path. Title, name and display name all get
		// the new name.
		File newFile = new File(getPathById(getParentById(fileId)), newFileName);
		Uri fileUri = KuaipanCloudProvider.getFileContentUri(mAccountId);
		ContentValues values = new ContentValues();
		values.put(MediaColumns.DATA, newFile.getPath());
		values.put(MediaColumns.TITLE, newFileName);
		values.put("name", newFileName);
		values.put("_display_name", newFileName);
		values.put(MediaColumns.DATE_MODIFIED, date);

		String where = BaseColumns._ID + "=?";
		String[] selectionArgs = new String[] { Long.toString(fileId) };
		mContentResolver.update(fileUri, values, where, selectionArgs);

	}

	/**
	 * build a FileInfo carrying the server id of the file
	 * 
	 * @param pathName
	 *            path/name of the file
	 * @param file_id
	 *            server id of the file
	 * @return FileInfo of the file
	 */
	private FileInfo convertFileInfo(String pathName, boolean isDirectory, long parent, long size, long modifyDate, long createDate, String file_id) {
		FileInfo fileInfo = new FileInfo(pathName, isDirectory, parent, size, modifyDate, createDate);
		fileInfo.getContentValues().put("server_id", file_id);
		return fileInfo;
	}

	/**
	 * get path/name of specified file
	 * 
	 * @param fileId
	 *            id of specified file
	 * @return path/name of specified file
	 */
	private String getPathById(long fileId) {
		String path = null;
		Cursor cursor = null;

		try {
			String[] projection = new String[] { MediaColumns.DATA };
			String selection = BaseColumns._ID + "=?";
			String[] selectionArgs = new String[] { Long.toString(fileId) };
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0); // only one record exists
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * get parent id of specified file
	 * 
	 * @param fileId
	 *            id of specified file
	 * @return parent id of specified file
	 */
	private long getParentById(long fileId) {
		long parent = -1;
		if (KuaipanCloudConstants.DEBUG && (fileId == 0)) {
			return parent;
		}
		Cursor cursor = null;

		try {
			String[] projection = new String[] { "parent" };
			String selection = BaseColumns._ID + "=?";
			String[] selectionArgs = new String[] { Long.toString(fileId) };
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				parent = cursor.getLong(0); // only one record should have
				if (KuaipanCloudConstants.DEBUG)
					Log.v(TAG, "parent = " + parent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return parent;
	}

	/**
	 * get create time of specified file
	 * 
	 * @param serverId
	 *            server id of specified file
	 * @return create time of specified file
	 */
	private long getCreateTimeById(String serverId) {
		long createtime = -1;
		Cursor cursor = null;

		try {
			String[] projection = new String[] { "date_added" };
			String selection = "server_id" + "=?";
			String[] selectionArgs = new String[] { serverId };
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				createtime = cursor.getLong(0); // only one record should have
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return createtime;

	}

	/**
	 * delete specified file from client DB
	 * 
	 * @param fileIdList
	 *            id list of the file to be deleted
	 * @return COUNT of files successfully deleted
	 */
	private int deleteFilesFromDB(long[] fileIdList) {
		// build "_id IN (x,y,z)"
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fileIdList.length; i++) {
			if (i == 0) {
				sb.append(Long.toString(fileIdList[i]));
			} else {
				sb.append("," + Long.toString(fileIdList[i]));
			}
		}
		String selection = BaseColumns._ID + " IN (" + sb.toString() + ")";
		String[] selectionArgs = null;
		return mContentResolver.delete(mFileUri, selection, selectionArgs);
	}

	/**
	 * assemble path/name of specified file
	 * 
	 * @param parentFolderId
	 *            parent folder id ot file
	 * @param fileName
	 *            file name
	 * @return assembled path/name
	 */
	private String assemblePath(long parentFolderId, String fileName) {
		// in case the default root folder name is "/"
		String path;
		String parentPath = getPathById(parentFolderId);
		if (parentPath.equals("/")) {
			path = parentPath + fileName;
		} else {
			path = parentPath + "/" + fileName;
		}
		return path;
	}

	/**
	 * judge if specified file exists in client DB
	 * 
	 * @param serverId
	 *            server id of specified file
	 * @return _id of specified file in client DB
	 */
	private long getLocalId(String serverId) {
		long fileId = -1;
		// for root path
		if (serverId.equals("0")) {
			fileId = 0;
			return fileId;
		}
		Cursor cursor = null;
		try {
			String[] projection = new String[] { BaseColumns._ID };
			String selection = "server_id" + "=?";
			String[] selectionArgs = new String[] { serverId };
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
			// If several rows share a server_id, the first row returned is used. Query exceptions
			// propagate to the caller, unlike the other lookups here.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileId = cursor.getLong(0); // only one record should have
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileId;
	}

	/**
	 * 在返回错误码时，需要通过错误码str判断 将错误码转换为Cloud识别的错误码 所以在设计错误信息str时，要特殊
	 * 
	 */
	private int converErrorCode(HttpResponseData rep, int httpErrorCode) {
		int returnCode = 1;

		switch (httpErrorCode) {
		case 401:// Unauthorized
			// The same 401 status can mean bad credentials (505), the daily API limit (508), or
			// anything else (501), so the message text decides.
			if (rep.getErrorMsg().equals("authorization failed") || rep.getErrorMsg().equals("bad verifier")) {
				returnCode = 505;
			} else if (rep.getErrorMsg().equals("api daily limit")) {
				returnCode = 508;
			} else {
				returnCode = 501;
			}
			break;
		case 403:// Forbidden
			if (rep.getErrorMsg().equals("file exist")) {
				returnCode = 504;
			}

			break;
		case 404:// Not Found
			returnCode = 100;
			break;

		case 207:// Multi status
			break;

		case 202:// Accepted
			// A 202 reaches here only through a non-200 path. Its message picks 200, 501 or 505,
			// and any other message stays 1.
			if (rep.getErrorMsg().equals("account server error")) {
				returnCode = 200;
			} else if (rep.getErrorMsg().equals("login fail") || rep.getErrorMsg().equals("wrong verification code")) {
				returnCode = 501;
			} else if (rep.getErrorMsg().equals("cannot create app folder")) {
				returnCode = 505;
			}

			break;

		case 507:// Insufficient Storage
			returnCode = 508;
			break;

		case 413:// Request Entity Too Large
			returnCode = 507;
			break;

		default:
			break;
		}
		return returnCode;
	}
}
