/*
 * Connects one account's local file table and account rows to the VDisk REST API. Most public
 * operations turn a local row id into a server path by reading that row's _data column, call the
 * API, and write the outcome back into the file table through the ContentResolver. The constructor
 * must run its token check before the API object is built, because that check loads the access
 * token into the session the API wraps. Results go out as integer status codes, packed into
 * Bundles, callbacks or a ListFileResult. getCloudAgentErrorCode maps server errors to those
 * codes. Uploads and downloads keep their open stream in fields so the cancel methods can reach
 * it.
 */
package com.melrolia.cloudagent2.node.sinavdisk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.CloudNodeUtils;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil.ListFileResult;
import com.ixsalix.android.VDiskAuthSession;
import com.ixsalix.net.ProgressListener;
import com.ixsalix.net.VDiskAPI;
import com.ixsalix.net.VDiskAPI.Account;
import com.ixsalix.net.VDiskAPI.Entry;
import com.ixsalix.net.VDiskAPI.ThumbSize;
import com.ixsalix.net.VDiskAPI.UploadRequest;
import com.ixsalix.net.VDiskAPI.VDiskFileInfo;
import com.ixsalix.net.VDiskAPI.VDiskLink;
import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.exception.VDiskPartialFileException;
import com.ixsalix.net.session.AccessToken;
import com.ixsalix.net.session.AppKeyPair;
import com.ixsalix.net.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SinaVDiskAccessUtility  {
	private final static String TAG = "SinaVDiskAccessUtility";
	/**
	 * Volatile so that a cancel call made on another thread sees the upload stream currently being
	 * read.
	 */
	private volatile InputStream mFis;
	/**
	 * Set before upload() runs so that cancelUpload can abort a request that is already in flight.
	 */
	private volatile UploadRequest mUploadRequest;
	/**
	 * Holds the stream a download writes into; cancelDownload closes it to stop the transfer.
	 */
	private volatile OutputStream mFos;
	/** Set by either cancel method, so a cancel before the stream is open still stops the transfer. */
	private volatile boolean mCanceled;
	/**
	 * Static, so every instance of this class synchronizes on the same object and token checks run
	 * one at a time.
	 */
	private final static String mSinaVDiskLock = "lock";
	private ContentResolver mContentResolver;
	private Context mContext;
	private long mAccountId;
	private Uri mFileUri;
	//RESTApi
	private VDiskAuthSession mSession;
	private VDiskAPI<VDiskAuthSession> mApi;
	//RESTApi key
	private AppKeyPair mAppKeyPair = new AppKeyPair("YOUR_SINAVDISK_APP_KEY", "YOUR_SINAVDISK_APP_SECRET");
	
	public SinaVDiskAccessUtility(Context context, long accountId) {
		// Only the application context is kept, so the instance does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
		mContentResolver = context.getContentResolver();
		mAccountId = accountId;
		// Per-account file table URI; every file row lookup, insert, update and delete in this
		// class goes through it.
		mFileUri = SinaVDiskProvider.getFileContentUri(accountId);
		
		//RESTApi
		
		mSession = new VDiskAuthSession(mAppKeyPair,Session.AccessType.APP_FOLDER);
		

		//check token expire and set AccessToken
		checkAccessToken(mAccountId) ;
		//RESTAPi
		mApi = new VDiskAPI<VDiskAuthSession>(mSession);
		
	}
	
	/**
	 * Get file local parent ID
	 */
	private long getLocalParentId(long fileId){
		// Stays 0 when no row has this id. That value is also the id checkExist uses for the root.
		long parentId = 0;
		String[] projection = {"parent"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
	        if ((cursor !=null) && (cursor.getCount() > 0)){
	        	cursor.moveToFirst();
				parentId = cursor.getLong(0);
	        } 
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return parentId;
	}
		
	/**
	 * Get file local path
	 */
	private String getLocalPath(long fileId){
		// Stays empty when the row is missing, so callers go on with an empty server path rather
		// than failing here.
		String path = "";
		String[] projection = {"_data"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
	        if ((cursor !=null) && (cursor.getCount() > 0)){
	        	cursor.moveToFirst();
				path = cursor.getString(0);
	        } 
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return path;
	}	
		
		
		
		/**
	 * Get file name
	 */
	private String getName(long fileId){
		String name = "";
		String[] projection = {"name"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(fileId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
	        if ((cursor !=null) && (cursor.getCount() > 0)){
	        	cursor.moveToFirst();
	        	name = cursor.getString(0);
	        } 
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return name;
	}
	
	/**
	 * Assemble file path
	 */
	private String assemblePath(long parentFolderId, String fileName){
		// Worked example: a parent path of "/" and the name "a.txt" give "/a.txt". A parent path
		// of "/docs" gives "/docs/a.txt". A missing parent row gives an empty path, which also
		// yields "/a.txt".
		String path;
		String parentPath = getLocalPath(parentFolderId);	
		if(parentPath.equals("/")){
			path = parentPath +fileName;
		} else {
			path = parentPath +"/"+ fileName;
		}	
		return path;
	}	
		

	
	private String getAccessToken(long accountId){
		// Null when the account row is missing or the query throws; the exception is only printed.
		String accessToken = null;
		String[] projection = {"Accesstoken"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(accountId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				accessToken = cursor.getString(0);
			}
		} catch (Exception e) {  
            e.printStackTrace();   
        } finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return accessToken;
	}
	
	private boolean isTokenExpire(long accountId ){
		// The stored value is compared directly to System.currentTimeMillis, so it is treated as
		// an absolute time in milliseconds. A missing row gives 0, which always counts as expired
		// and so always triggers a refresh.
		if(System.currentTimeMillis() > getExpireTime(accountId)){
			return true;
		}else{
			return false;
		}
	}

	private long getExpireTime(long accountId){
		// Reads data1 from the account row, the same column that updateAccessTokenToDB fills.
		long expireTime = 0;
		String[] projection = {"data1"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(accountId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				expireTime = cursor.getLong(0);
			}
		} catch (Exception e) {  
            e.printStackTrace();   
        } finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return expireTime;
	}
	
	private String getRefreshToken(long accountId){
		String refreshToken = null;
		String[] projection = {"Refreshtoken"};
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Long.toString(accountId);
		Cursor cursor = null;
		
		try {
			cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				refreshToken = cursor.getString(0);
			}
		} catch (Exception e) {  
            e.printStackTrace();   
        } finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return refreshToken;
	}
	
	public int updateTokenByRefreshToken(String refreshToken){		
		// Returns 0 only when the session gives back a new token and the save is attempted. It
		// returns 1 when the result is null or a VDiskException is thrown.
		int iRet = 1;
		try {			
	    	AccessToken accessToken = mSession.refreshOAuth2AccessToken(refreshToken,mContext);
	    	if(accessToken != null){		    		  
	      	  updateAccessTokenToDB(mAccountId,accessToken.mAccessToken,accessToken.mRefreshToken,Long.parseLong(accessToken.mExpiresIn));
	      	  iRet = 0;
	      }			
		} catch (VDiskException e) {
			e.printStackTrace();
		} 
		return iRet;
	}
	private void updateAccessTokenToDB(long accountid, String accessToken, String refreshToken, long expireIn) {
		try {
			CloudAccountInfo cloudAccountInfo = new CloudAccountInfo();
			cloudAccountInfo.accessToken = accessToken;
			cloudAccountInfo.refreshToken = refreshToken;
			// The expiry is stored as expireIn times 1000, written as a string. For example, 1500
			// is stored as "1500000" and later read back as a long by getExpireTime.
			cloudAccountInfo.data1 =  String.valueOf(expireIn * 1000);
			CloudServiceProxy cloudServiceProxy = new CloudServiceProxy(mContext);
			cloudServiceProxy.updateAccount(mAccountId,cloudAccountInfo);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private void checkAccessToken(long accountId) {
		// Expiry check, refresh and token read form one block, so two instances cannot refresh the
		// same account at the same time.
		synchronized (mSinaVDiskLock) {
			if (isTokenExpire(accountId)) {
				updateTokenByRefreshToken(getRefreshToken(accountId));
			}
			// The token is read back from the account row whether or not a refresh ran, and then
			// set on the shared session.
			String accessToken = getAccessToken(accountId);
			mSession.setAccessTokenPair(new AccessToken(accessToken));
		}
	}
	private long checkExist (String serverId) {
		// -2 means no local row has this server id, and callers then insert a new row. The server
		// id "0" skips the query and maps to the local root id 0.
		long fileId = -2;
		if (serverId.equals("0")) {
			fileId = 0;
		} else {
			String[] projection = {"_id"};
			String selection = "server_id=?";
			String[] selectionArgs = new String[1];
			selectionArgs[0] = serverId;
			Cursor cursor = null;
			
			try {
				cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
		        if ((cursor !=null) && (cursor.getCount()> 0)){
		        	cursor.moveToFirst();
					fileId = cursor.getLong(0);
		        } 
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return fileId;
	}
	private FileInfo convertFileInfo(Entry fileInfo, long parentId, String filePath) {
		// The local row stores the server path in server_id. The trailing 0 and the local time
		// conversion are passed through unchanged from the entry.
		FileInfo newFile = new FileInfo(filePath, fileInfo.isDir, parentId, fileInfo.bytes,
				SinaVDiskTimeUtility.getLocalTime(fileInfo.modified), 0);	
		ContentValues ctValue = newFile.getContentValues();
		ctValue.put("server_id", filePath);
		return newFile;
	}
	
	
	public void cancelUpload() {
		// Set first, so an upload whose stream opens after this call still closes that stream
		// right after opening it. Nothing in this class clears the flag, so every later transfer
		// on the same instance does the same.
		mCanceled = true;
		if(mUploadRequest != null){
			mUploadRequest.abort();
		}
		IOUtils.closeQuietly(mFis);
	}
	
	
	public void cancelDownload() {
		// Closing the output stream makes the write in progress fail, and downloadFile handles
		// that in its catch blocks.
		mCanceled = true;
		IOUtils.closeQuietly(mFos);
	}
	
	
	/**
	 * Reports the result only through callback.resUploadFileComplete; fileNameId is the new row id
	 * on insert, or the existing row's id on update.
	 */
	public void uploadFile(final String item, final String sourceFilePath, final long targetFolderId, String targetFileName, final IUploadCallback callback) {
		Log.v(TAG, "uploadFile(): "+ item + ","+ sourceFilePath + "," + targetFolderId + "," + targetFileName);
		// When mApi is null, the callback still fires with status 1 and fileNameId 0.
		int status = 1;
		long fileNameId = 0;
		Entry fileInfo;
		// A missing source file gives length 0, and the FileInputStream below then throws, which
		// goes to the generic catch.
		File sourceFile = new File(sourceFilePath);
		long fileSize = sourceFile.length();
		if (mApi == null) {
		} else {
			try {
				mFis = new FileInputStream(sourceFile);
				if (mCanceled) {
					mFis.close();
				}
				// The overwrite request replaces any file already at the assembled target path on
				// the server.
				mUploadRequest = mApi.putFileOverwriteRequest(assemblePath(targetFolderId,targetFileName), 
						mFis, fileSize, new ProgressListener() {	
					@Override
					public long progressInterval() {
						return super.progressInterval();
					}
						
					@Override
					public void onProgress(long bytes, long length) {
						// Progress callback failures are caught and printed here, so they never
						// abort the upload.
						if(callback != null){
							try {
								callback.resUploadFileProgress(bytes, sourceFilePath, targetFolderId, item);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				fileInfo = mUploadRequest.upload();
				if (fileInfo != null) {
					status = 0;
					// The server-returned path decides insert or update: an upload that overwrites
					// a file already listed locally updates its row instead of adding a duplicate.
					long fileId = checkExist(fileInfo.path);
					if (fileId == -2) {
						ContentValues values = convertFileInfo(fileInfo, targetFolderId, fileInfo.path).getContentValues();
						Uri newUri = mContentResolver.insert(mFileUri, values);
						// The new row id is read from the last segment of the URI returned by the
						// insert.
						fileNameId = Long.parseLong(newUri.getLastPathSegment());
					} else {
						ContentValues values = convertFileInfo(fileInfo, targetFolderId, fileInfo.path).getContentValues();
						String selection = "_id=?";
						String[] selectionArgs = new String[1];
						selectionArgs[0] = Long.toString(fileId);
						mContentResolver.update(mFileUri, values, selection, selectionArgs);
						fileNameId = fileId;
					}
				} else {
					status = 1;
				}
			} catch (VDiskPartialFileException e) {
				Log.w(TAG, "uploadFile canceled by user. item=" + item);
				// A partial-file exception is treated as a user cancel and reported as 502.
				status = 502;
			} catch (Exception ex) {
				Log.e(TAG, "uploadFile: " + ex);
				// Passes the exception's class name and message text, in which
				// getCloudAgentErrorCode looks for server error codes.
				status = getCloudAgentErrorCode(ex.fillInStackTrace().toString());
			}
		}
		
		// Runs on every path, including a null mApi and every failure, so the caller always
		// receives exactly one completion.
		if(callback != null){
			try {
				callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, item, fileNameId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void downloadFile(final String item, final long sourceFileId, final String targetFilePath, final IDownloadCallback callback) {
		Log.v(TAG, "downloadFile(): "+ item + ","+ sourceFileId + "," + targetFilePath);
		int status = 1;
		VDiskFileInfo downloadFile;
		// The server path comes from the local row's _data column.
		String sourceFilePath = getLocalPath(sourceFileId);
		if (mApi == null) {
		} else {
			
			File targetFile = new File(targetFilePath);
			try {
				// Opens in overwrite mode, so an existing file at targetFilePath is replaced.
				mFos = new FileOutputStream(targetFile, false);
				// A cancel that arrived before the stream existed is honored here, and the closed
				// stream makes the transfer fail.
				if (mCanceled) {
					mFos.close();
				}
				
				downloadFile = mApi.getFile(sourceFilePath, null, mFos, targetFile, new ProgressListener() {
					@Override
					public long progressInterval() {
						return super.progressInterval();
					}
						
					@Override
					public void onProgress(long bytes, long length) {
						if(callback != null){
							try {
								callback.resDownloadFileProgress(bytes, sourceFileId, targetFilePath, item);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				if (downloadFile != null) {
					status = 0;
				} else {
					status = 1;
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "downloadFile(): FileNotFoundException: couldn't create a local file to store the file");
				// The target file could not be opened, so it is not deleted.
				status = 1;
			} catch (VDiskPartialFileException e) {
				Log.w(TAG, "downloadFile() canceled by user. item=" + item, e);
				// The partly written local file is removed so that no incomplete copy is left
				// behind.
				targetFile.delete();
				status = 502;
			} catch (Exception ex) {
				Log.e(TAG, "downloadFile: " + ex);
				// Any other failure also deletes the target, after the overwrite-mode open may
				// have truncated it.
				targetFile.delete();
				status = getCloudAgentErrorCode(ex.fillInStackTrace().toString());
			}
		}
		
		if(callback != null){
			try {
				callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public ListFileResult getFileList(long currentFolderId) {
		Log.v(TAG, "getFileList(): "+ currentFolderId);
		int status = 1;
		Entry vDiskDirInfo;
		
		// fileInfoList stays unset when the listing has no contents or the call throws; only
		// status is always filled.
		ListFileResult result = new ListFileResult();
		try {
			String currentFolderPath = getLocalPath(currentFolderId);
			vDiskDirInfo = mApi.metadata(currentFolderPath, null, true, false);
			// An empty folder gives an empty array with status 0; a null contents list gives
			// status 1.
			List<Entry> contentsList = vDiskDirInfo.contents;

			if (contentsList != null) {
				ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();			
				
				for (Entry sinaFileInfo : contentsList) {
					boolean isDir = sinaFileInfo.isDir;
					String fileServerID = sinaFileInfo.path;
					// Each child gets currentFolderId as its parent and its server path as its
					// identifier; nothing is written to the table here.
					FileInfo newFileInfo = new FileInfo(fileServerID, isDir, currentFolderId, sinaFileInfo.bytes,
								SinaVDiskTimeUtility.getLocalTime(sinaFileInfo.modified), 0);
					ContentValues values = newFileInfo.getContentValues();
					values.put("server_id", sinaFileInfo.path);
					fileInfos.add(newFileInfo);
				}
				result.fileInfoList = fileInfos.toArray(new FileInfo[0]);
				status = 0;
			} else {
				status = 1;
			}
		} catch (Exception e) {
			Log.e(TAG, "getFileList(): " + e);
			status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
		}
		
		result.status = status;
		return result;
	}

	


	
	public String getStreamingURL(long fileId) {
		// An empty string means failure. Callers get no status code for it.
		String streamingUrl = "";
		VDiskLink link;
		if (mApi == null) {
		} else {
			String path = getLocalPath(fileId);
			try {
				link = mApi.media(path, false);
				if (link != null) {
					Log.i(TAG, "get streaming url from weibo server: "+ link.url);
					streamingUrl = link.url;
				}
			} catch (Exception e) {
				Log.e(TAG, "getStreamingURL: " + e);
				// called for its side effect (auth failure notification)
				getCloudAgentErrorCode(e.fillInStackTrace().toString());
			}
		}
		
		return streamingUrl;
	}
	

	public Bundle getThumbnail(long fileId, int width, int height, String thumbnailPath) {
		// width and height are only logged; the request below always asks for ICON_191x191.
		Log.v(TAG, "getThumbnail(): " + mAccountId + "," + fileId + "," + width + "," + height + "," + thumbnailPath);		
		int status = 1;
		VDiskFileInfo fileInfo;
		
		if (mApi == null) {
		}
		else {
			String path = getLocalPath(fileId);
			FileOutputStream thumbnailFile;
			try {
				thumbnailFile = null;
				try {
					// If the file cannot be opened, the error is only printed and a null stream is
					// passed on to getThumbnail.
					thumbnailFile = new FileOutputStream(thumbnailPath, false);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				fileInfo = mApi.getThumbnail(path, thumbnailFile, ThumbSize.ICON_191x191, null);
				if(fileInfo != null){
					status = 0;
				}
				else {
					status = 1;
				}
			} catch (Exception ex) {
				Log.e(TAG, "getThumbnail: " + ex);
				status = getCloudAgentErrorCode(ex.fillInStackTrace().toString());
			}	
		}
		return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
	}


	public Bundle getQuota() {
		Log.v(TAG, "getQuota()");
		Account account;
		int status = 1;
		// The account name is never filled and is always sent as an empty string.
		String strAccountName = "";
		long usage = 0;
		long free = 0;
		long total = 0;
		if (mApi == null) {
		} else {
			try {
				account = mApi.accountInfo();
				if (account != null) {
					status = 0;
					usage = account.consumed;
					total = account.quota;
					// Worked example: a quota of 5000 with 1200 consumed gives free = 3800.
					free = total - usage;
				} else {
					status = 1;
				}
			} catch (Exception e) {
				Log.e(TAG, "getQuota: " + e);
				status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
			}
		}		
		return CloudNodeResponse.packetQuota(mAccountId, strAccountName, usage, free, total, status);	
	}
	
	
	public Bundle createFolder(long parentFolderId, String folderName) {
		Log.v(TAG, "createFolder(): "+ mAccountId + "," + parentFolderId + "," + folderName);		
		int status = 1;
		String path;
		Entry fileInfo;
		// -1 is sent back as the folder id whenever no row was inserted.
		long fileNameId = -1;
		if (mApi == null) {		
		} else {
			path = assemblePath(parentFolderId, folderName);	
			try {
				fileInfo = mApi.createFolder(path);	
				if (fileInfo != null) {
					status = 0;
					// The inserted row uses the path built locally, not a path returned by the
					// server.
					ContentValues values = convertFileInfo(fileInfo, parentFolderId, path).getContentValues();
					Uri newUri = mContentResolver.insert(mFileUri, values);
					fileNameId = Long.parseLong(newUri.getLastPathSegment());
				} else {
					status = 1;
				}
			} catch (Exception e) {
				Log.e(TAG, "createFolder: " + e );
				status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
			}
		}
		return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId, folderName, fileNameId, status);
	}


	/**
	 * Status is that of the first id that failed, or 0 when every id succeeded. An empty list
	 * returns status 1.
	 */
	public Bundle deleteFile(long[] fileIdList) {
		Log.v(TAG, "deleteFile(): " + mAccountId);		
		int status = 1;
		// Holds the first nonzero item status. For example, item statuses 0, 505, 1 give a final
		// 505.
		int failure = 0;
		Entry fileInfo;
		String selection;
		String[] selectionArgs;
		if (mApi == null) {
		} else {
			for (int i = 0; i < fileIdList.length; i++) {
				try {
					// Each id is resolved and deleted on its own, so one failing item does not
					// stop the rest.
					fileInfo = mApi.delete(getLocalPath(fileIdList[i]));
					if (fileInfo != null) {
						status = 0;
						//delete DB entry
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = Long.toString(fileIdList[i]);
						// The local row is removed only after the server confirms the delete.
						mContentResolver.delete(mFileUri, selection, selectionArgs);
					} else {
						status = 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "deleteFile: " + e);
					status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
				}				
				if (failure == 0) {
					failure = status;
				}
			}
			if (failure != 0) {
				status = failure;
			}
		}
		
		return CloudNodeResponse.packetDeleteFileResponse(mAccountId, fileIdList, status);
	}


	/**
	 * Renames in place: the target keeps the same parent folder, and the local row gets the new
	 * path and name.
	 */
	public Bundle renameFile(long fileId, String fileName) {
		Log.w(TAG, "renameFile(): "+ mAccountId + ", " + fileId + ", " + fileName);
		String fromPath = getLocalPath(fileId);
		String toPath;
		Entry fileInfo;
		int status = 1;
		if (mApi == null) {
		} else {	
			try {
				// The target is built from the file's current parent path plus the new name.
				toPath = assemblePath(getLocalParentId(fileId), fileName);
				fileInfo = mApi.move(fromPath, toPath);		
				if (fileInfo != null) {
					status = 0;
					// The row is updated with the path the server returns, which keeps server_id
					// and _data in line with the server.
					String path = fileInfo.path;
					Log.d(TAG, "rename update path to DB: " + path);
					ContentValues values = convertFileInfo(fileInfo, getLocalParentId(fileId), path).getContentValues();
					String selection = "_id=?";
					String[] selectionArgs = new String[1];
					selectionArgs[0] = Long.toString(fileId);				
					mContentResolver.update(mFileUri, values, selection, selectionArgs);
				}
				else {
					status = 1;
				}
			} catch (Exception e) {
				Log.e(TAG, "renameFile: " + e);
				status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
			}
		}		
		return CloudNodeResponse.packetRenameFileResponse(mAccountId, fileId, fileName, status);
	}


	/**
	 * The target folder listing is refreshed after each item so the copied entry appears locally.
	 * As with delete, the first failure is returned.
	 */
	public Bundle copyFile(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {		
		int status = 1;
		int failure = 0;
		String fromPath;
		String toPath;
		Entry fileInfo;
		if (mApi == null) {
		} else {
			for (int i = 0; i < fileIdList.length; i++) {				
				try {
					// Source rows are left untouched. The copy only shows up through the listing
					// refresh below.
					fromPath = getLocalPath(fileIdList[i]);
					// The copy keeps the source's stored name under the target folder path.
					toPath = assemblePath(targetFolderId, getName(fileIdList[i]));
					fileInfo = mApi.copy(fromPath, toPath);
					if (fileInfo != null) {
						status = 0;
					} else {
						status = 1;
					}
					
					// Runs even when copy returned null. If the refresh throws, its mapped error
					// replaces this item's status.
					fileListUtil.fileList(mAccountId, targetFolderId, false, null);
				} catch (Exception e) {
					Log.e(TAG, "copyFile: " + e);
					status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
				}
				if (failure == 0) {
					failure = status;
				}
			}
			if (failure != 0) {
				status = failure;
			}
		}		
		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
	}


	public Bundle moveFile(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
		Log.v(TAG, "moveFile(): "+ mAccountId + ", target=" + targetFolderId);
		int status = 1;
		int failure = 0;
		String fromPath;
		String toPath;	
		Entry fileInfo;
		String selection;
		String[] selectionArgs;
		if (mApi == null) {
		} else {
			for (int i = 0; i < fileIdList.length; i++) {
				try {
					fromPath = getLocalPath(fileIdList[i]);
					toPath = assemblePath(targetFolderId, getName(fileIdList[i]));
					fileInfo = mApi.move(fromPath,toPath);
					if (fileInfo != null) {
						status = 0;			
						//delete DB entry
						selection = "_id=?";
						selectionArgs = new String[1];
						selectionArgs[0] = Long.toString(fileIdList[i]);
						// The source row is deleted, and the refresh below is what brings the
						// entry back as a row under the target folder.
						mContentResolver.delete(mFileUri, selection, selectionArgs);
					}
					else {
						status = 1;
					}
					fileListUtil.fileList(mAccountId, targetFolderId, false, null);				
				} catch (Exception e) {
					Log.e(TAG, "moveFile: " + e);
					status = getCloudAgentErrorCode(e.fillInStackTrace().toString());
				}
				if (failure == 0) {
					failure = status;
				}
			}
			if (failure != 0) {
				status = failure;
			}
		}

		return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
	}

	public String getSharedUrl(long fileId) {
		Log.v(TAG, "getSharedUrl()");
		// Returns an empty string on any failure. Errors are only logged here, not mapped, so no
		// auth notification is shown.
		String resultPath ="";
		String fromPath = getLocalPath(fileId);
		try {
			resultPath = mApi.share(fromPath);
		} catch (Exception e) {
			Log.e(TAG, "getSharedUrl: " + e);
		} 
		return resultPath;
	}
	
	
	
	/**
	 * Map VDisk server error codes found in the message to cloud agent status codes
	 */
	private int getCloudAgentErrorCode(String errorMessage) {
		// Matching is by substring anywhere in the text, and the first branch that matches wins.
		// For example, a message holding both "40101" and "41501" gives 505.
		Log.w(TAG, "Error message from VDisk server: " + errorMessage);	
		int errorType = 1;
		if (errorMessage.contains("40101") || errorMessage.contains("40102")){
			errorType = 505;
			// Side effect: this auth branch posts the relogin notification for this account each
			// time it matches.
			CloudNodeUtils.showAuthFailNotification(mContext, mAccountId, R.drawable.sinavdisk_ic_launcher,R.string.message_sinavdisk_tips, R.string.sinavdisk_relogin_message);
		} else if (errorMessage.contains("40003") || errorMessage.contains("40405")){
			errorType = 100;
		} else if (errorMessage.contains("41501")){
			errorType = 101;
		} else if (errorMessage.contains("40314") || errorMessage.contains("40315")){
			errorType = 504;	
		} else if (errorMessage.contains("40608")){
			errorType = 507;
		} else if (errorMessage.contains("50701")){
			errorType = 508;
		} else {
			// Any message that matches no code falls back to the generic failure status 1.
			errorType = 1;
		}
		return errorType;
	}
}
