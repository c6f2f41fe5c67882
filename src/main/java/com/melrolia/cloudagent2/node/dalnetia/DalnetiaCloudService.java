/*
 * Runs the cloud node service for one storage backend. Each operation gets the account's session
 * from DalnetiaAccountManager, wraps it in a new DalnetiaAccessUtil and hands the request to it.
 * Transfers are returned as CancelableTask objects. Their run() posts the work to one of two
 * shared handler threads (upload or download) and blocks on a ConditionVariable until that work
 * opens it. cancel() either cancels the util already created or flags the task so the util is
 * cancelled as soon as it exists. Listing goes through one lazily built static FileListUtil whose
 * hooks call back into this service, so onCreate must have set mContext before any call.
 */
package com.melrolia.cloudagent2.node.dalnetia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeService;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IListFileCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

public class DalnetiaCloudService extends CloudNodeService {
	private static final String TAG = "DalnetiaCloudService";
	private final boolean DEBUG = true;
	private Context mContext;

	/**
	 * These handlers are static, so every instance of the service and every task shares them.
	 * Nothing here quits their loopers, so the threads live as long as the process.
	 */
	private static Handler sUploadHandler;
	private static Handler sDownloadHandler;
	private static FileListUtil sFileListUtil = null;

	private static Object sThumbnailLock = new Object();

	/**
	 * Builds the upload thread on first use. From then on, every upload task, resumed or not, runs
	 * one at a time on that single looper, in the order it was posted.
	 */
	private Handler getUploadHandler() {
		if (null == sUploadHandler) {
			HandlerThread thread = new HandlerThread("DalnetiaUpload");
			thread.start();
			sUploadHandler = new Handler(thread.getLooper());
		}

		return sUploadHandler;
	}

	private Handler getDownloadHandler() {
		if (null == sDownloadHandler) {
			HandlerThread thread = new HandlerThread("DalnetiaDownload");
			thread.start();
			sDownloadHandler = new Handler(thread.getLooper());
		}

		return sDownloadHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// mContext is read by nearly every method below, so none of them works before onCreate has
		// run.
		mContext = this;
		mContentResolver = mContext.getContentResolver();
		cloudBinder = new DalnetiaCloudBinder();
	}

	class DalnetiaCloudBinder extends CloudNodeService.CloudBinder {

		@Override
		public void listFile(final long accountId, final long fileId,
				final boolean includeSub, final IListFileCallback callback)
				throws RemoteException {
			Log.i(TAG, "listFile accoundId: " + accountId + ", fileId: "
					+ fileId + ", includeSub: " + includeSub + ", callback = "
					+ callback);

			// Listing runs on a new thread so the binder call returns at once. Results reach the
			// caller only through the callback. Audio tag listing is started only after fileList
			// returns, and it starts yet another thread.
			Thread work = new Thread(new Runnable() {

				@Override
				public void run() {

					FileListUtil util = getFileListUtil();
					util.fileList(accountId, fileId, includeSub, callback);
					listAudioTags(accountId, fileId, includeSub);
				}
			});
			work.start();
		}

	}
	/**
	 * The session is passed unchanged to each DalnetiaAccessUtil that is built from it.
	 */
	private DalnetiaAccount getAccountSession(long accountId) {
		return DalnetiaAccountManager.getInstance().getAccountSession(mContext,
				accountId);
	}

	@Override
	public CancelableTask createDownloadFileTask(final long accountId,
			final String itemId, final long sourceFileId,
			final String targetFolderPath, final IDownloadCallback callback) {
		if (DEBUG) {
			Log.v(TAG, "createDownloadFileTask() "+"accountId = "
					+ accountId + ", itemId = " + itemId + ", sourceFileId = "
					+ sourceFileId + ", targetFilerPath = " + targetFolderPath);
		}
		// run() and cancel() can be called on different threads. They meet through dalnetiaUtil,
		// mCanceled and dalnetiaUtilLock.
		return new CancelableTask() {
			private DalnetiaAccessUtil dalnetiaUtil;
			// The lock starts closed, so run() waits until either the posted runnable finishes or
			// cancel() drops the runnable from the queue and opens the lock itself.
			private ConditionVariable dalnetiaUtilLock = new ConditionVariable(
					false);
			boolean mCanceled = false;
			
			// The runnable is kept in a field so that cancel() can remove this exact instance from
			// the download queue.
			Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
  						DalnetiaAccount session = getAccountSession(accountId);
					dalnetiaUtil = new DalnetiaAccessUtil(mContext, accountId,
							session);
					// Covers a cancel that arrived after the runnable started but before
					// dalnetiaUtil was assigned: the new util is cancelled before any transfer
					// begins.
					if (mCanceled) {
						dalnetiaUtil.cancel();
					}
					// An offset of 0 asks for the whole file. The resume task passes byteFrom here
					// instead.
					dalnetiaUtil.downloadFile(itemId, sourceFileId,
							targetFolderPath, 0, callback);
				} finally {
					// Opening the lock in finally wakes run() even when the session lookup or the
					// download throws.
					dalnetiaUtilLock.open();
				}
			}
		};


			@Override
			public void run() {
				// The caller's thread stays blocked for as long as the download waits in the queue
				// and runs.
				getDownloadHandler().post(mRunnable);
				dalnetiaUtilLock.block();
			}

			@Override
			public void cancel() {
				mCanceled = true;

				if (dalnetiaUtil != null) {
					dalnetiaUtil.cancel();
				} else {
					Log.i(TAG,
							"createDownloadFileTask onCancel(), DalnetiaAccessUtil is null");
					// If the runnable is still queued, dropping it means the download never
					// starts, so the cancel is reported here and the lock opened for run().
					getDownloadHandler().removeCallbacks(mRunnable); 
					try {
						// The callback may be null. When it is present, it gets status 502
						// together with the same source id, target path and item id the task was
						// created with.
						if (callback != null)
							callback.resDownloadFileComplete(502, sourceFileId, targetFolderPath, itemId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Without this, run() would block for good, because the removed runnable will
					// never open the lock.
					dalnetiaUtilLock.open();

				}
			}
		};
	}

	@Override
	public CancelableTask createUploadFileTask(final long accountId,
			final String itemId, final String sourceFilePath,
			final long targetFolderId, final String targetFileName,
			final IUploadCallback callback) {
		if (DEBUG) {
			Log.v(TAG, "createUploadFileTask() "+"accountId = "
					+ accountId + ", itemId = " + itemId + ", sourceFilePath = "
					+ sourceFilePath + ", targetFolderId = " + targetFolderId);
		}
		return new CancelableTask() {
			// Same structure as the download task, with uploads going through the upload handler.
			private DalnetiaAccessUtil dalnetiaUtil;
			private ConditionVariable dalnetiaUtilLock = new ConditionVariable(
					false);
			boolean mCanceled = false;

			Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
						DalnetiaAccount session = getAccountSession(accountId);
					dalnetiaUtil = new DalnetiaAccessUtil(mContext, accountId,
							session);
					if (mCanceled) {
						dalnetiaUtil.cancel();
					}
					// Offset 0 uploads from the first byte. targetFileName is passed through as
					// given.
					dalnetiaUtil.uploadFile(itemId, sourceFilePath,
							targetFolderId, targetFileName, 0, callback);
					} finally {
					dalnetiaUtilLock.open();
					}
				}
			};

			@Override
			public void run() {
				getUploadHandler().post(mRunnable);
				dalnetiaUtilLock.block();
			}

			@Override
			public synchronized void cancel() {
			    mCanceled = true;
				if (dalnetiaUtil != null) {
					dalnetiaUtil.cancel();
				} else {
					Log.i("DalnetiaCloudService",
							"createUploadFileTask onCancel(), DalnetiaAccessUtil is null");
					getUploadHandler().removeCallbacks(mRunnable);
					try {
						if (callback != null)
							callback.resUploadFileComplete(502, sourceFilePath, targetFolderId, itemId, -1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					dalnetiaUtilLock.open();
				}
			}
		};
	}

	@Override
	public String doGetFileStreamingUrl(long accountId, long fileId) {
		if (DEBUG) {
			Log.v(TAG, "doGetFileStreamingUrl()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		return dalnetiaUtil.getStreamingURL(fileId);
	}

	@Override
	public CancelableTask createResumeDownloadFileTask(final long accountId,
			final String itemId, final long sourceFileId,
			final String targetFolderPath, final long byteFrom,
			final IDownloadCallback callback) {
		if (DEBUG) {
			Log.v(TAG, "createResumeDownloadFileTask() "+"accountId = "
					+ accountId + ", itemId = " + itemId + ", sourceFileId = "
					+ sourceFileId + ", targetFilerPath = " + targetFolderPath
					+ ", byteFrom=" + byteFrom);
		}
		// Like the full download task, run() returns only after the posted download has returned,
		// so the task stays cancelable while it is queued or running.
		return new CancelableTask() {
			private DalnetiaAccessUtil dalnetiaUtil;
			private ConditionVariable dalnetiaUtilLock = new ConditionVariable(
					false);
			boolean mCanceled = false;

			@Override
			public void run() {
				// The runnable here is anonymous, so cancel() cannot take it off the queue. It
				// only sets the flag or cancels the util.
				getDownloadHandler().post(new Runnable() {
					@Override
					public void run() {
						DalnetiaAccount session = getAccountSession(accountId);
						dalnetiaUtil = new DalnetiaAccessUtil(mContext,
								accountId, session);
						if (mCanceled) {
							dalnetiaUtil.cancel();
						}
						// byteFrom is passed straight through as the offset to resume from. For
						// example, 4096 continues the download where 0 would restart it.
						dalnetiaUtil.downloadFile(itemId, sourceFileId,
								targetFolderPath, byteFrom, callback);
						dalnetiaUtilLock.open();
					}
				});
				dalnetiaUtilLock.block();
			}

			// A cancel that arrives before the runnable assigns dalnetiaUtil is kept in mCanceled,
			// and the runnable then reports 502 without downloading.
			@Override
			public void cancel() {
				mCanceled = true;
				if (dalnetiaUtil != null) {
					dalnetiaUtil.cancel();
				} else {
					Log.e(TAG,
							"createResumeDownloadFileTask onCancel(), DalnetiaAccessUtil is null");
				}
			}
		};
	}

	@Override
	public CancelableTask createResumeUploadFileTask(final long accountId,
			final String itemId, final String sourceFilePath,
			final long targetFolderId, final String targetFileName,
			final long byteFrom, final IUploadCallback callback) {
		if (DEBUG) {
			Log.v(TAG, "createResumeUploadFileTask() "+"accountId = "
					+ accountId + ", itemId = " + itemId + ", sourceFilePath = "
					+ sourceFilePath
					+ ", byteFrom=" + byteFrom);
		}
		return new CancelableTask() {

			private DalnetiaAccessUtil dalnetiaUtil;
			private ConditionVariable dalnetiaUtilLock = new ConditionVariable(
					false);
			boolean mCanceled = false;

			@Override
			public void run() {
				// Queues on the shared upload thread behind any other uploads and returns when the
				// upload has returned.
				getUploadHandler().post(new Runnable() {
					@Override
					public void run() {
						  DalnetiaAccount session = getAccountSession(accountId);
						dalnetiaUtil = new DalnetiaAccessUtil(mContext,
						        accountId, session);
						if (mCanceled) {
							dalnetiaUtil.cancel();
						}
						dalnetiaUtil.uploadFile(itemId, sourceFilePath,
								targetFolderId, targetFileName, byteFrom,
								callback);
						dalnetiaUtilLock.open();
					}
				});
				dalnetiaUtilLock.block();
			}

			// A cancel before the posted runnable has created dalnetiaUtil is kept in mCanceled,
			// and the runnable then reports 502 without uploading.
			@Override
			public void cancel() {
				mCanceled = true;
				if (dalnetiaUtil != null) {
					dalnetiaUtil.cancel();
				} else {
					Log.e(TAG,
							"createResumeUploadFileTask onCancel(), DalnetiaAccessUtil is null");
				}
			}
		};
	}

	@Override
	public Bundle doGetThumbnail(long accountId, long fileId, int width,
			int height, String thumbnailPath) {
		// Thumbnail requests are handled one at a time.
		synchronized (sThumbnailLock) {
			if (DEBUG) {
				Log.v(TAG, "doGetThumbnail()");
			}
			DalnetiaAccount session = getAccountSession(accountId);
			DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
					accountId, session);
			return dalnetiaUtil.getThumbnail(fileId, width, height,
					thumbnailPath);
		}
	}

	@Override
	public Bundle doDeleteFile(long accountId, long[] fileIdList) {
		if (DEBUG) {
			Log.v(TAG, "doDeleteFile()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		// The util returns a bare int status. It is packed, together with the request's account id
		// and id list, into the reply Bundle.
		int status = dalnetiaUtil.deleteFile(fileIdList);
		return CloudNodeResponse.packetDeleteFileResponse(accountId, fileIdList,
				status);
	}

	@Override
	public Bundle doCreateFolder(long accountId, long parentFolderId,
			String newFolderName) {
		if (DEBUG) {
			Log.v(TAG, "doCreateFolder()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		return dalnetiaUtil.createFolder(parentFolderId, newFolderName);
	}

	@Override
	public Bundle doRenameFile(long accountId, long fileId, String newFileName) {
		if (DEBUG) {
			Log.v(TAG, "doRenameFile()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		int status = dalnetiaUtil.rename(fileId, newFileName);
		return CloudNodeResponse.packetRenameFileResponse(accountId, fileId,
				newFileName, status);
	}

	@Override
	public Bundle doCopyFile(long accountId, long[] fileIdList,
			long targetFolderId) {
		if (DEBUG) {
			Log.v(TAG, "doCopyFile()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		// Copy and move are given the shared FileListUtil, so the same listing hooks the service
		// uses elsewhere are available to them.
		return dalnetiaUtil.copy(fileIdList, targetFolderId, getFileListUtil());
	}

	@Override
	public Bundle doMoveFile(long accountId, long[] fileIdList,
			long targetFolderId) {
		if (DEBUG) {
			Log.v(TAG, "doMoveFile()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		return dalnetiaUtil.move(fileIdList, targetFolderId, getFileListUtil());
	}

 
	@Override
	public String doGetSharedUrl(long accountId, long fileId) {
		if (DEBUG) {
			Log.v(TAG, "doGetSharedUrl()");
		}
		// Shared URLs are not supported here: this always returns null, and doSharedToUser always
		// returns false.
		return null;
	}

	@Override
	public boolean doSharedToUser(long accountId, long[] fileIdList,
			String[] emailList) {
		return false;
	}

	@Override
	public Bundle doGetQuota(long accountId) {
		if (DEBUG) {
			Log.v(TAG, "doGetQuota()");
		}
		DalnetiaAccount session = getAccountSession(accountId);
		DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
				accountId, session);
		return dalnetiaUtil.quota();
	}

	@Override
	public Intent getLoginActivity() {
		if (DEBUG) {
			Log.v(TAG, "getLoginActivity()");
		}
		return new Intent(mContext, DalnetiaLoginActivity.class);
	}

	@Override
	public void doLoginCloud(CloudAccountInfo account) {
	}

	@Override
	public boolean doLogoutCloud(long accountId) {
		 if (DEBUG) {
			 Log.d(TAG, "doLogoutCloud()" + accountId);
		 }
		// Logout does no work and always reports success.
		return true;
	}

	@Override
	public Uri getDatabaseContentUri(long accountId) {
		return DalnetiaCloudProvider.getDatabaseContentUri(accountId);
	}

	@Override
	public FileListUtil getFileListUtil() {
		// Built once per process and kept in a static field. It uses the application context so
		// that it is not tied to one service instance.
		if (sFileListUtil == null) {
			sFileListUtil = new FileListUtil(
					mContext.getApplicationContext(),
					1) {

				@Override
				public ListFileResult getFileList(Context context,
						long accountId, long folderId) {
					if (DEBUG) {
						Log.d(TAG, "getFileList() accountId:" + accountId
								+ " folderId:" + folderId);
					}
					// Each folder fetch builds a fresh session and util. It uses the context that
					// FileListUtil passes in, not mContext.
					DalnetiaAccount session = getAccountSession(accountId);
					DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(
							context, accountId, session);
					return dalnetiaUtil.getFileList(folderId);
				}

				@Override
				public Uri getFileUri(long accountId) {
					return DalnetiaCloudProvider
							.getFileContentUri(accountId);
				}

				@Override
				public String getAuthority() {
					// The authority string is the same as this package's name.
					return "com.melrolia.cloudagent2.node.dalnetia";
				}

				@Override
				public String getRootPath() {
					return "/";
				}

			};
		}

		return sFileListUtil;
	}
	public void listAudioTags(final long accountId, final long fileId,
			final boolean includeSub) {
		if (DEBUG) {
			Log.v(TAG, "listAudioTags(" + accountId + ", " + fileId + ", "
					+ includeSub + ")");
		}
		// The audio tag work runs on a new named thread, so the caller returns before any tags are
		// listed.
		Thread thread = new Thread() {
			@Override
			public void run() {
				DalnetiaAccount session = getAccountSession(accountId);
				DalnetiaAccessUtil dalnetiaUtil = new DalnetiaAccessUtil(mContext,
						accountId, session);
				dalnetiaUtil.listAudioTags(fileId, includeSub);
			}
		};
		thread.setName("List-Audio-Tag-Thread");
		thread.start();
	}

	@Override
	public Bundle doCommandImpl(long accountId, int commandId, Bundle inArgs) {
		// Any command id other than 102 returns null instead of a Bundle.
		Bundle outArgs = new Bundle();
		switch (commandId) {

		// get file streaming url
		case 102:
			// Reads the id under the key "fildId". inArgs must be non-null for this command. For
			// example, id 7 gives a Bundle whose "key_file_streaming_url" holds the URL for file
			// 7, or null if none was returned.
			String streamingURL = doGetFileStreamingUrl(accountId,
					inArgs.getLong("fildId"));
			outArgs.putString("key_file_streaming_url",
					streamingURL);
			break;
		default:
			outArgs = null;
			break;
		}
		return outArgs;
	}

}
