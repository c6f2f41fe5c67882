/*
 * Runs one queued upload row on a worker thread, either as a file upload or as a remote folder
 * creation. run() first checks the network and that the source exists, marks the row 20000, then
 * calls createFolder() or uploadFile(). uploadFile() binds the node service, starts the transfer
 * through the proxy and blocks on mWaitFinishLock. UploadCallback receives progress and completion
 * over binder, writes them to the upload table and opens that lock, so run() only reads
 * uploadInfo.status after the callback has set it. mIsCanceled is shared by all three paths.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;

import java.io.File;

public class CloudUploadRunnable implements Runnable, IDownloadUploadRunnable {
	private final static String TAG = "CloudUploadRunnable";
	private Context mContext;
	
	/**
	 * Set true on entry to run() and back to false after the final log line.
	 */
	public boolean isRunning = false;
	/**
	 * Decided once in the constructor from localFilePath; File.isDirectory() is false for a
	 * missing path, so a missing folder goes down the file branch.
	 */
	public boolean isFolder = false;
	
	public UploadInfo uploadInfo;
	/**
	 * Only cancel() sets this; it stops child queuing in createFolder, progress writes and the
	 * final Status write, but does not wake a thread blocked in uploadFile.
	 */
	private boolean mIsCanceled = false;
	public CloudNodeServiceProxy serviceProxy;
	/**
	 * Starts closed; uploadFinish or a lost node service opens it, so block() in uploadFile returns
	 * only after a completion callback, a disconnect or an exception.
	 */
	private ConditionVariable mWaitFinishLock = new ConditionVariable(false);
	private UploadCallback mUploadCallback;
	
	/**
	 * Copies the proxy out of the item's AppidContext, so that context must be non-null here.
	 */
	CloudUploadRunnable(Context context, UploadInfo upInfo) {
		mContext = context;
		uploadInfo = upInfo;
		mUploadCallback = new UploadCallback();
		serviceProxy = upInfo.appidContext.serviceProxy;
		isFolder = (new File(upInfo.localFilePath)).isDirectory();
	}
	
	@Override
	public void run() {
		isRunning = true;
		Log.d(TAG, "CloudUploadRunnable > Upload start - " + uploadInfo.databaseId + ", task=" + uploadInfo.taskId + ", src=" + uploadInfo.sourceFilePath + ", to=" + uploadInfo.targetFolderId);
		try {
			// With no network the method returns without writing any status, so the row keeps its
			// previous value.
			if(!NetworkUtil.isNetworkAvailable(mContext)){
				Log.d(TAG, "CloudUploadRunnable < Upload fail, no available network - " + uploadInfo.databaseId + ", task=" + uploadInfo.taskId + ", src=" + uploadInfo.sourceFilePath + ", to=" + uploadInfo.targetFolderId);
				return;
			}
			File sourceFile = new File(uploadInfo.sourceFilePath);
			if(!sourceFile.exists()){
				Log.d(TAG, "CloudUploadRunnable(): source file not found: " + uploadInfo.sourceFilePath);
				updateItemStatus(100);
				return;
			}
			// Marked before the branch, so both folder creation and file upload start from status
			// 20000.
			updateItemStatus(20000);
			if(isFolder)
				createFolder();
			else{
				uploadFile();
				// uploadInfo.status was set by uploadFinish, so 0 here means the completion
				// callback reported success; on a disconnect it keeps the value read from the row.
				if(uploadInfo.status==0 && uploadInfo.param!=null){
					boolean deleteAfterUpload = uploadInfo.param.getBoolean("deleteLocalAfterUploadSuccess", false);					
					if(deleteAfterUpload){
						Log.d(TAG, "File delete after upload: " + uploadInfo.localFilePath);
						// Deletes localFilePath, not sourceFilePath; the two fields are read from
						// different columns.
						File localFile = new File(uploadInfo.localFilePath);
						if(localFile.exists())
							localFile.delete();
					}					
				}
			}	
		} catch (Exception e) {
			// Any exception is only printed, so the closing log and the isRunning reset below
			// still run.
			e.printStackTrace();
		}
		Log.d(TAG, "CloudUploadRunnable < Upload finish - " + uploadInfo.databaseId + ", task=" + uploadInfo.taskId + ", src=" + uploadInfo.sourceFilePath + ", to=" + uploadInfo.targetFolderId);
		isRunning = false;
	
	}
	
	void uploadFile() {
		try {
			// The binding is held only for the duration of this call and released in the finally
			// block.
			mContext.bindService(uploadInfo.appidContext.cloudNodeInfo.getCloudServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
			if (uploadInfo.transferSize > 0) {
				// File already upload before, resume upload.
				if(uploadInfo.appidContext.cloudNodeInfo.supportResumeUpload){
					Log.d(TAG, "File already upload before, resume upload.");
					uploadInfo.appidContext.serviceProxy.resumeUploadFile(uploadInfo.accountId,
							CloudUploadManager.ITEM_ID_PREFIX + uploadInfo.databaseId, uploadInfo.sourceFilePath,  uploadInfo.targetFolderId,
							uploadInfo.targetFileName, uploadInfo.transferSize, mUploadCallback);
				}else {
					// The node cannot resume, so the partial transfer is discarded and the whole
					// file is sent again from byte 0.
					Log.d(TAG, "File already upload before, re-upload it. suppoerResume=" + uploadInfo.appidContext.cloudNodeInfo.supportResumeUpload + ",TransferSize=" + uploadInfo.transferSize);
					serviceProxy.uploadFile(uploadInfo.accountId, CloudUploadManager.ITEM_ID_PREFIX + uploadInfo.databaseId, 
							uploadInfo.sourceFilePath, uploadInfo.targetFolderId, uploadInfo.targetFileName, mUploadCallback);
				}
			} else {
				// First upload.
				Log.d(TAG, "new upload.");
				serviceProxy.uploadFile(uploadInfo.accountId, CloudUploadManager.ITEM_ID_PREFIX + uploadInfo.databaseId, 
						uploadInfo.sourceFilePath, uploadInfo.targetFolderId, uploadInfo.targetFileName
						, mUploadCallback);
			}
			// Blocks until uploadFinish or onServiceDisconnected opens the lock; a callback that
			// never arrives from a live service keeps this thread here.
			mWaitFinishLock.block();
		} catch (Exception e) {
			e.printStackTrace();
			// Finishing with status 1 records the failure and opens the lock for any later waiter.
			mUploadCallback.uploadFinish(1, -1);
		}
		finally{
			// Runs on success, failure and disconnect alike, so every bindService above is matched
			// by one unbind.
			mContext.unbindService(serviceConnection);
		}
	}

	/**
	 * Calls the proxy directly without binding; whatever path is taken, the finally block reports
	 * status and folder id through uploadFinish, so the row is always updated.
	 */
	public void createFolder() {
		long parentFolderId = -1;
		// Starts as failure so an exception thrown before any status is known is reported as 1.
		int status = 1;
		long newFolderId = -1;
		try {
			parentFolderId = uploadInfo.targetFolderId;
			Log.i(TAG, "Create Folder: " + uploadInfo.targetFileName + ", parent=" + parentFolderId);

			Bundle createResult = uploadInfo.appidContext.serviceProxy.createFolder(uploadInfo.accountId, parentFolderId,
					uploadInfo.targetFileName);
			CloudNodeResponse.CreateFolderResult result = CloudNodeResponse.parseCreateFolderResult(createResult);
			if (result.status == 0) {
				status = 0;
				newFolderId = result.newFileId;
				Log.i(TAG, "Create folder success, mNewFolderId=" + newFolderId);
			} else if (result.status == 504) {// Folder already exist
				status = 0;
				// Yields -1 when the lookup finds no row; the folder then keeps the 504 and queues
				// no children.
				newFolderId = queryFolderId(parentFolderId, uploadInfo.targetFileName);
				Log.i(TAG, "Folder already exist. query new folder id:" + newFolderId);
				if (newFolderId == -1) {
					status = result.status;
					return;
				}
			} else {
				status = result.status;
				Log.w(TAG, "Fail to create folder " + uploadInfo.targetFileName + ", parent=" + parentFolderId);
				return;
			}

			// The remote folder already exists at this point; a cancel only keeps its children
			// from being queued.
			if (mIsCanceled) {
				Log.i(TAG, "Cancel create folder " + uploadInfo.targetFileName + ", cancel children");
				status = 502;
				return;
			}

			// Children must target the new remote folder, so the id is stored before addFolderTask
			// reads uploadInfo; the folder's own row is removed only after its children are handed
			// over.
			uploadInfo.targetFolderId = newFolderId;
			CloudUploadManager.getInstance(mContext).addFolderTask(uploadInfo, newFolderId);
			removeFolderItem(uploadInfo.databaseId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mUploadCallback.uploadFinish(status, newFolderId);
		}
	}

	/**
	 * Finds an existing remote folder by parent id and a _data path ending in "/name"; on an
	 * exception or no match it logs and returns -1.
	 */
	public long queryFolderId(long parentFolderId, String folderName) {
		long folderId = -1;
		Cursor fileCursor = null;
		try {
			Uri cloudUri = uploadInfo.appidContext.cloudAccountInfo.getFileUri();
			String[] projection = { "_id" };
			String sqlClause = "parent=? AND _data LIKE ?";
			// Example: parent 12 and name "Photos" give the arguments "12" and "%/Photos"; the
			// first matching row wins.
			String[] sqlArgs = { String.valueOf(parentFolderId), "%/" + folderName };
			fileCursor = mContext.getContentResolver().query(cloudUri, projection, sqlClause, sqlArgs, null);
			if (null != fileCursor && fileCursor.moveToFirst()) {
				folderId = fileCursor.getLong(0);
				return folderId;
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			// Also runs on the early return above, so the cursor is closed on every path.
			if (null != fileCursor) {
				fileCursor.close();
			}
		}
		Log.w(TAG, "queryFolderId(): cannot get folder id");
		return folderId;
	}

	private void triggerChildrenUpload(long folderItemId, long newFolderId, ICloudServiceCallback callback){
		Log.i(TAG, "triggerChildrenUpload(): itemId=" + folderItemId + ", fileId=" + newFolderId);
		Cursor childCursor = null;
		Uri uploadUri = CloudContract.Upload.CONTENT_URI;
		String sql = "ParentUploadId=?";
		String args[] = {String.valueOf(folderItemId)};
		
		ContentValues cv = new ContentValues();
		cv.put("Status", 20001);
		cv.put("TargetFolderId", newFolderId);
		mContext.getContentResolver().update(uploadUri, cv, sql, args);
		
		try{
			childCursor = mContext.getContentResolver().query(uploadUri, null, sql, args, "_id");
			if(null!=childCursor && childCursor.moveToFirst()){
				CloudUploadManager.getInstance(mContext).runUploadFromCursor(childCursor, callback);
			}
		}
		finally{
			if(null!=childCursor)
				childCursor.close();
		}
	}
	
	/**
	 * Deletes the row by _id; createFolder calls this only after the children were passed to
	 * addFolderTask.
	 */
	private void removeFolderItem(long folderItemId){
		Log.i(TAG, "removeFolderItem(): " + folderItemId);
		Uri uploadUri = CloudContract.Upload.CONTENT_URI;
		String sql = "_id=?";
		String args[] = {String.valueOf(folderItemId)};		
		mContext.getContentResolver().delete(uploadUri, sql, args);		
	} 
	
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG, "Disconnected: " + uploadInfo.databaseId + "," + name.getShortClassName());
			Uri uploadUri = ContentUris.withAppendedId(CloudContract.Upload.CONTENT_URI, uploadInfo.databaseId);
	        ContentValues cv = new ContentValues();
	        cv.put("Status", 20001);
	        try{
	        	mContext.getContentResolver().update(uploadUri, cv, null, null);
	        }catch (Exception e) {Log.w(TAG, e);}
	        mWaitFinishLock.open();
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "Connected: " + uploadInfo.databaseId + "," + name.getShortClassName());
		}
	};
	
	public void cancel() {
		mIsCanceled = true;
	}
	
	/**
	 * Binder stub handed to the node service; its methods run on binder threads, while the
	 * progress writes run on a HandlerThread created on first use.
	 */
	class UploadCallback extends IUploadCallback.Stub{
		private static final int MSG_PROGRESS = 1;
		/**
		 * Latest byte count from the service; written as TransferSize by the progress tick and on
		 * success.
		 */
		long mUploadedSize;
		Handler mHandler;
		boolean uploadFinish = false;
		@Override
		public void resUploadFileProgress(long uploadedSize,
				String sourceFilePath, long targetFolderId, String itemId)
				throws RemoteException {
			// Example: reports at 0 s, 0.3 s and 0.8 s schedule one message at about 1 s, which
			// writes the size from the 0.8 s report.
			mUploadedSize = uploadedSize;
			if(mHandler==null)
				createHandler();
			
			// Progress is written out at most once per second.
			if(!mHandler.hasMessages(MSG_PROGRESS))
				mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
		}

		@Override
		public void resUploadFileComplete(int status, String sourceFilePath,
				long targetFolderId, String itemId, long newFileId)
				throws RemoteException {
			Log.i(TAG, "resUploadFileComplete():" + itemId + ", status=" + status);
			uploadFinish(status, newFileId);
		}
		
		/**
		 * Fields are set before the lock opens so the thread leaving block() in uploadFile sees
		 * the final status; quitting the looper ends the HandlerThread and drops any pending
		 * progress tick.
		 */
		public void uploadFinish(int status, long newFileId){
			uploadInfo.newFileId = newFileId;
			uploadInfo.status = status;
			updateDatabaseWhenComplete(status);
			mWaitFinishLock.open();
			uploadFinish = true;
			if(mHandler!=null)
				mHandler.getLooper().quit();
		}
		
		Handler.Callback mHandlerCallback = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				// Ticks arriving after completion or a cancel write nothing, so a late tick cannot
				// overwrite the final TransferSize.
				if(msg.what == MSG_PROGRESS && !uploadFinish && !mIsCanceled){
					Log.i(TAG, "MSG_PROGRESS: " + uploadInfo.databaseId + ", uploaded=" + mUploadedSize);
					Uri uploadUri = ContentUris.withAppendedId(CloudContract.Upload.CONTENT_URI, uploadInfo.databaseId);
					ContentValues cv = new ContentValues();
					cv.put("TransferSize", mUploadedSize);
					try{
						mContext.getContentResolver().update(uploadUri, cv, null, null);
					}catch(Exception e){Log.w(TAG, e);}
					// Per-item progress is reported to the app only when the task holds a single
					// item whose size is known (not 0).
					if(uploadInfo.callback!=null && uploadInfo.taskGroup.size() == 1 && uploadInfo.fileSize > 0){
						try {
							// Example: 512 of 2048 bytes gives 25.
							int percent = (int)(mUploadedSize*100/uploadInfo.fileSize);
							uploadInfo.callback.resUploadFileProgress(uploadInfo.appid, percent, 
									uploadInfo.sourceFilePath, uploadInfo.targetFolderId, uploadInfo.taskId);
						} catch (RemoteException e) {
							Log.w(TAG, "Fail to callback to AP, remove callback", e);
							// Clearing the callback stops further per-item progress calls to the
							// app for this item.
							uploadInfo.callback = null;
						}
					}
				}
				return true;
			}
		};

		/**
		 * One thread per item, named after its row id; it lives until uploadFinish quits its
		 * looper.
		 */
		private void createHandler(){
			HandlerThread handlerThread = new HandlerThread("Upload-" + uploadInfo.databaseId);
			handlerThread.start();
			mHandler = new Handler(handlerThread.getLooper(), mHandlerCallback);
		}
		
		private void updateDatabaseWhenComplete(int status){
			Log.i(TAG, "updateDatabaseWhenComplete():" + status + ", itemId==" + uploadInfo.databaseId);
			Uri uploadUri = ContentUris.withAppendedId(CloudContract.Upload.CONTENT_URI, uploadInfo.databaseId);
			ContentValues cv = new ContentValues();
			// A canceled item keeps whatever Status the row already holds; if it also failed, cv
			// stays empty and no update is sent.
			if(!mIsCanceled)
				cv.put("Status", status);
			if(status == 0){
				// Uses the last reported size, which is 0 if the service sent no progress before
				// completing.
				cv.put("TransferSize", mUploadedSize);
				cv.put("CompleteTime", System.currentTimeMillis());
			}
			if(cv.size()>0) {
				try{
					mContext.getContentResolver().update(uploadUri, cv, null, null);
				}catch (Exception e) {Log.w(TAG, e);}
			}
		}
	}

	@Override
	public String getTaskId() {
		return uploadInfo.taskId;
	}

	@Override
	public DownloadUploadInfo getItemInfo() {
		return uploadInfo;
	}
	
	/**
	 * Writes only the Status column of this item's row; provider errors are logged and otherwise
	 * ignored.
	 */
	private void updateItemStatus(int status){
		Uri uploadUri = ContentUris.withAppendedId(CloudContract.Upload.CONTENT_URI, uploadInfo.databaseId);
		ContentValues cv = new ContentValues();
		cv.put("Status", status);
		try{
			mContext.getContentResolver().update(uploadUri, cv, null, null);
		}catch (Exception e) {Log.w(TAG, e);}
	}
}
