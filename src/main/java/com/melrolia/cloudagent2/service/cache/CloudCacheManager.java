/*
 * Resolves a client's request to open a cloud file, or to get a thumbnail of it, into a local file
 * path and reports the result through the client's callback in its AppidContext. A file open first
 * looks for the newest FileCache row whose file still exists with data. On a hit it answers at
 * once. Otherwise it builds a path under the file cache folder and asks the service proxy to
 * download there, and an IDownloadCallback records the file and relays completion, cancellation
 * and progress. Thumbnail tasks run on a small thread pool, which checks the Thumbnail table and
 * then has the service proxy write a new image. One shared instance holds the Context used for
 * every ContentResolver call.
 */
package com.melrolia.cloudagent2.service.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.util.AppidContext;
import com.melrolia.cloudagent2.shared.CloudCommon;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudCacheManager {

    private static final String TAG = "CloudCacheManager";
    
    private final Context mContext;
    /**
     * Set on the first getInstance call; later calls return it and ignore their context argument.
     */
    private static CloudCacheManager sInstance = null;    
    /**
     * Core pool size; with the unbounded queue below, ThreadPoolExecutor adds threads beyond the
     * core count only when the queue is full, which never happens, so at most this many tasks run
     * at once.
     */
    private int NUMBER_OF_CORES = 2;
    private int MAX_OF_CORES = 4;
    /**
     * Idle threads above the core count end after this many KEEP_ALIVE_TIME_UNIT units.
     */
    private final  int KEEP_ALIVE_TIME = 1;
    private final  TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;    
    /**
     * Holds thumbnail tasks waiting for a free pool thread; it has no capacity limit, so execute
     * never rejects for lack of room.
     */
    private final BlockingQueue<Runnable> mTaskQueue;
    private ThreadPoolExecutor mTaskThreadPool;
    
    private CloudCacheManager(Context context){
        this.mContext = context;
        mTaskQueue = new LinkedBlockingQueue<Runnable>();
        mTaskThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, mTaskQueue);        
    }
    
    public static CloudCacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CloudCacheManager(context);
        }
        return sInstance;
    }

    /**
     * fileId is not used; the download to stop is named by the account id and the taskId that
     * getFileCacheFromNode passed to downloadFile. A RemoteException is only printed, and nothing
     * is reported to the client here.
     */
    public void cancelOpenFile(
            AppidContext appidContext, long fileId, String taskId) {
        Log.v(TAG, "cancelOpen: taskId = " + taskId);
        try {
            appidContext.serviceProxy
                    .cancelDownloadFile(appidContext.cloudAccountInfo.id, taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns nothing; the outcome always reaches the client as a later resOpenFile call, either
     * here on a cache hit or from the download callback on a miss.
     */
    public void getFileCache(
            AppidContext appidContext, 
            long fileId, 
            String taskId, String mimeType, 
            long size) {
        long accountId = appidContext.cloudAccountInfo.id;
        Log.v(TAG, "getFileCache: accountId = " + accountId + ", fileId = "
                + fileId + ", taskId = " + taskId);
        // Null means no row, or a row whose file is missing or empty, and either way the file is
        // downloaded again.
        String cachePath = getFileCacheFromDB(accountId, fileId, taskId);
        if (cachePath == null) {
            Log.i(TAG, "accountId = " + accountId + ", fileId = " + fileId
                    + " can not found in database");
            getFileCacheFromNode(appidContext, fileId, taskId, mimeType, size);
        } else {
            // With no callback registered the hit is still recorded below, so the row's access
            // fields change even though nobody is told.
            if (appidContext.getCallback() != null) {
                try {
                    appidContext
                            .getCallback()
                            .resOpenFile(appidContext.getAppid(),
                                    0, cachePath,
                                    fileId, mimeType, false, taskId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after the client is answered, so a failing provider update cannot hold back the
            // reply.
            updateFileCache(appidContext, fileId, cachePath, size, mimeType);
        }
    }

    /**
     * taskId is only passed through and plays no part in the query. An exception from the query
     * propagates after the cursor is closed.
     */
    private String getFileCacheFromDB(long accountId, long fileId,
            String taskId) {
        Log.v(TAG, "getFileCacheFromDB: accountId = " + accountId
                + ", fileId = " + fileId);
        String cachePath = null;
        Cursor cursor = null;
        try {
            Uri uri = CloudContract.FileCache.CONTENT_URI;
            String[] projection = new String[] {
                "CachePath"
            };
            String selection = "AccountId=? AND FileId=?";
            String[] selectionArgs = new String[] {
                    Long.toString(accountId), Long.toString(fileId)
            };
            String sortOrder = "CreateTime DESC";
            cursor = mContext
                    .getContentResolver()
                    .query(uri, projection, selection, selectionArgs, sortOrder);
            // Only the first row is read, which the CreateTime DESC order makes the most recently
            // created one.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cachePath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // checkCache(null) is false, so an empty result also ends here, and a row whose file was
        // deleted or left at zero bytes counts as a miss.
        if (!checkCache(cachePath)) {
            Log.i(TAG, "getFileCacheFromDB: cache does not available");
            cachePath = null;
        }
        return cachePath;
    }

    private String getFileCacheFromNode(
            final AppidContext appidContext, 
            final long fileId,
            final String taskId, 
            final String mimeType, 
            final long totalSize) {

        // Made before the callback so the callback can verify the same path once the download
        // reports success.
        final String fileCachePath = createFileCachePath(appidContext, fileId, taskId);
        Log.v(TAG, "getFileCacheFromNode: fileCachePath = " + fileCachePath);

        IDownloadCallback downloadCallback = new IDownloadCallback.Stub() {
            @Override
            public void resDownloadFileComplete(
                    int iStatus,
                    long iSourceFileId,
                    String iTargetFolderPath,
                    String iItemId) throws RemoteException {
                Log.i(TAG, "taskId[" + iItemId + "] download complete status is " + iStatus);
                // Status 0 is success, 502 a cancelled download, and any other value is passed to
                // the client unchanged through resOpenFile.
                if (iStatus == 0) {
                    // A download reported as successful still counts as failed (status 1) if the
                    // target file is absent or has zero length, and then no row is inserted.
                    if (checkCache(fileCachePath)) {
                        // The row stores the folder path the service reports and the size the
                        // caller gave, not a size measured from the file.
                        insertFileCacheToDB(appidContext, fileId, iTargetFolderPath, totalSize,
                                mimeType);
                    } else {
                        iStatus = 1;
                    }
                    // The client gets the path the service reported even when the status was
                    // changed to 1 above.
                    if (appidContext.getCallback() != null) {
                        try {
                            appidContext.getCallback()
                                    .resOpenFile(appidContext.getAppid(),
                                            iStatus, iTargetFolderPath, fileId,
                                            mimeType, false, iItemId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (iStatus == 502) {
                    // Download was cancelled
                    if (appidContext.getCallback() != null) {
                        try {
                            appidContext.getCallback().resCancelOpenFile(
                                    appidContext.getAppid(), iStatus, iItemId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (appidContext.getCallback() != null) {
                        try {
                            appidContext.getCallback().resOpenFile(
                                    appidContext.getAppid(), iStatus,
                                    iTargetFolderPath, fileId, mimeType, false,
                                    iItemId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void resDownloadFileProgress(
                    long iProgress,
                    long iSourceFileId,
                    String iTargetFolderPath,
                    String iItemId) throws RemoteException {
                // Percentage of totalSize, e.g. 512 of 2048 bytes gives 25; an unknown (0) size
                // reports 0.
                int progress = totalSize > 0 ? (int) (iProgress * 100 / totalSize) : 0;
                Log.i(TAG,
                        "resDownloadFileProgress: itemId = " + iItemId
                                + ", progress = " + progress);
                // Progress is sent with status 0 and the taskId given when the download started,
                // not the item id the service reports.
                if (appidContext.getCallback() != null) {
                    try {
                        appidContext
                                .getCallback()
                                .resOpenFileProgress(appidContext.getAppid(),
                                        0, progress, fileId, taskId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        try {
            // A null path means the file has no row or the cache folder could not be made; the
            // caller is told status 1 with an empty path and no download starts.
            if (fileCachePath != null) {
                appidContext.serviceProxy.downloadFile(
                        appidContext.cloudAccountInfo.id, taskId, fileId,
                        fileCachePath, downloadCallback);
            } else {
                if (appidContext.getCallback() != null) {
                    try {
                        appidContext
                                .getCallback()
                                .resOpenFile(appidContext.getAppid(),
                                        1, "", fileId,
                                        mimeType, false, taskId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The returned path is not read by getFileCache; every result goes through the callbacks.
        return fileCachePath;
    }

    
    /* Interface for thumbnail */
    
    public void addThumbnailTask(final AppidContext appidContext, long fileId,
            int width, int height) {
        // Returns at once; getThumbnail then runs on a pool thread and its result arrives through
        // resThumbnail.
        Log.v(TAG, "addThumbnailTask");
        ThumbnailRunnable r = new ThumbnailRunnable(
                appidContext, 
                fileId, 
                width, 
                height);
        // When both core threads are busy the task waits in mTaskQueue in arrival order.
        mTaskThreadPool.execute(r);   
    }

    /**
     * Blocks the calling thread, including for a fetch through the service proxy, which is why
     * addThumbnailTask runs it on the pool. Each later stage runs only when the one before gave
     * null.
     */
    public String getThumbnail(AppidContext appidContext,
    		long fileId, int width, int height) {    	
        long accountId = appidContext.cloudAccountInfo.id;
    	Log.v(TAG, "getThumbnail accountId = " + accountId 
    			+ ", fileId = " + fileId + ", width = " + width
                + ", height = " + height);
    	
    	
    	String thumbnailPath = null;
    	String cloudType = appidContext.cloudAccountInfo.cloudType;
    	String cacheId = getCacheId(accountId, fileId, width, height, cloudType);
    	thumbnailPath = getThumbnailFromCache(appidContext, fileId, width, height);
    	if (thumbnailPath == null) {
    		Log.i(TAG, "getThumbnail: Can not get thumbnail from cache");
			thumbnailPath = getThumbnailFromDB(appidContext.
					cloudAccountInfo.id, fileId, width, height);
    	}
    	
    	if(thumbnailPath == null){
    		Log.i(TAG, "getThumbnail: Can not get thumbnail from database");
    		thumbnailPath = getThumbnailFromNode(appidContext, fileId, width, height);
    	}
    	
    	// A freshly fetched thumbnail was just inserted with AccessCount 0, so this update raises
    	// it to 1 and refreshes LastAccessTime; e.g. a first request leaves one row with
    	// AccessCount 1.
    	if(thumbnailPath != null){
    		updateThumbnailToCache(cacheId, thumbnailPath);
    		updateThumbnailToDB(appidContext, fileId, width, height, thumbnailPath);
    	}
    	
    	return thumbnailPath;
    }
    
    public String getCacheId(long accountId, long fileId, int width, int height, String cloudType){
    	return null;
    }
    
    public synchronized void updateThumbnailToCache(String cacheId, String thumbnailPath){
    	return;
    }
    
    public synchronized String getThumbnailFromCache(AppidContext appidContext,
    		long fileId, int width, int height){
    	return null;
    }
    
    /**
     * True only for a non-null path to an existing file of nonzero length; a zero-byte file, such
     * as one left by a failed write, counts as unavailable.
     */
    public boolean checkCache(String cachePath){
    	boolean isAvailable = false;
    	if(cachePath != null){
    		File cacheFile = new File(cachePath);
    		if(cacheFile.exists()){
    			if(cacheFile.length() != 0){
    				isAvailable = true;
    			}
    		}
    	}
    	
    	return isAvailable;
    }
    
    /**
     * Handles the thumbnail table and then the file cache table. In each, every file named by the
     * account's rows is deleted before the rows are, so the paths can still be read. A failed file
     * delete is ignored, and its row is removed anyway.
     */
    public void cleanCache(long accountId){
    	String selection = "AccountId=?";
    	String[] selectionArgs = new String[] { Long.toString(accountId) };
    	for (Uri uri : new Uri[] { CloudContract.Thumbnail.CONTENT_URI, CloudContract.FileCache.CONTENT_URI }) {
    		Cursor cursor = mContext.getContentResolver()
    				.query(uri, new String[] { "CachePath" }, selection, selectionArgs, null);
    		try {
    			while (cursor != null && cursor.moveToNext()) {
    				new File(cursor.getString(0)).delete();
    			}
    		} finally {
    			if (cursor != null) {
    				cursor.close();
    			}
    		}
    		mContext.getContentResolver().delete(uri, selection, selectionArgs);
    	}
    }

	/**
	 * Matches width and height exactly, so a thumbnail cached at 96x96 is not returned for a
	 * 128x128 request. The newest matching row wins.
	 */
	public String getThumbnailFromDB(long accountId, long fileId,
			int width, int height) {
		String thumbnailPath = null;
		Cursor cursor = null;
		Log.v(TAG, "getThumbnailFromDB");
		try {
			Uri uri = CloudContract.Thumbnail.CONTENT_URI;
			String[] projection = new String[] {
					"CachePath"
					};
			String selection = "AccountId=? AND FileId=? AND Width=? AND Height=?";
			String[] selectionArgs =  new String[] {
					Long.toString(accountId), 
					Long.toString(fileId), 
					Integer.toString(width), 
					Integer.toString(height)
			};
			String sortOrder = "CreateTime DESC";
			cursor = mContext.getContentResolver()
					.query(uri, projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				thumbnailPath = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// A row whose file has gone or is empty is treated as absent, which sends getThumbnail on
		// to a new fetch.
		if (thumbnailPath != null) {
			if(!checkCache(thumbnailPath)){
    			thumbnailPath = null;
    		}
		}
		return thumbnailPath;
	}

	/**
	 * The proxy call's result is ignored; success is judged only by whether a non-empty file
	 * exists at the new path once the call returns.
	 */
	public String getThumbnailFromNode(AppidContext appidContext,
			long fileId, int width, int height) {
    	Log.v(TAG, "getThumbnailFromNode");
        String thumbnailPath = null;
        try {
        	// Each fetch gets a new unique path, so a repeated fetch for the same file and size
        	// adds a new file and row instead of overwriting the old one.
        	thumbnailPath = createThumbnailPath(fileId, width, height);
        	if(thumbnailPath != null){
        		appidContext.serviceProxy.getThumbnail(
        			appidContext.cloudAccountInfo.id, 
        			fileId, width, height, thumbnailPath);
        	}
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // With a null path (folder creation failed) or a failed fetch, nothing is inserted and
        // null is returned.
        if(checkCache(thumbnailPath)){
			insertThumbnailToDB(appidContext, fileId, width, height, thumbnailPath);
        } else {
        	thumbnailPath = null;
        }
		return thumbnailPath;
	}

	/**
	 * Builds FILE_CACHE_BASE_DIR + taskId + "-" + the name of the file the account's file provider
	 * stores under this id, e.g. task "t1" and "/x/a.pdf" give "t1-a.pdf". With no matching row
	 * it returns null.
	 */
	public String createFileCachePath(AppidContext appidContext, long fileId, 
			String taskId){
		// Which provider is asked depends on the account; its _data column holds the stored path
		// for the file id.
		Uri file_uri = appidContext.cloudAccountInfo.getFileUri();
		String file_path = null;
        Cursor cursor = null;
        try {
			String[] projection = new String[] {
					"_data"
					};
			String selection = "_id=?";
			
			String[] selectionArgs = new String[] {
					Long.toString(fileId)
			};
			
            cursor = mContext.getContentResolver().query(
            file_uri, projection, selection, selectionArgs, null);
            // Only the first row is read; with no row, or no cursor, file_path stays null and the
            // method returns null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                file_path = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		if (file_path == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		// Only the last name component is kept, so the taskId prefix is what keeps two files with
		// the same name apart.
		File file = new File(file_path);
		String file_name = file.getName();
		sb.append(CloudCommon.FILE_CACHE_BASE_DIR)
			.append(taskId)
			.append("-")
			.append(file_name);
		String fileCachePath = sb.toString();
        // A null return tells getFileCacheFromNode to report failure instead of starting a
        // download.
        boolean folderExist = ensureParentFolder(fileCachePath);
        if(folderExist == false){
            Log.w(TAG, "CloudCacheManager(" + fileCachePath + ") path create fail");
            fileCachePath = null;
        } else {
        	Log.i(TAG, "Create file success: " + fileCachePath);
        }
		
		return fileCachePath;
	}
	
	/**
	 * Gives THUMBNAIL_CACHE_BASE_DIR, then a random UUID with the current milliseconds appended
	 * directly, then "_" + width + "_" + height + ".jpg"; e.g. width 96 and height 64 give a name
	 * ending in "_96_64.jpg".
	 */
	public String createThumbnailPath(long fileId, int width, int height){
		StringBuilder sb = new StringBuilder();
		long timeStamp = System.currentTimeMillis();
		sb.append(CloudCommon.THUMBNAIL_CACHE_BASE_DIR)
			.append(UUID.randomUUID().toString())
			.append(Long.toString(timeStamp))
			.append("_")
			.append(Integer.toString(width))
			.append("_")
			.append(Integer.toString(height))
			.append(".jpg");
		String thumbnailPath = sb.toString();
        boolean folderExist = ensureParentFolder(thumbnailPath);
        if(folderExist == false){
            Log.w(TAG, "CloudCacheManager(" + thumbnailPath + ") path create fail");
            thumbnailPath = null;
        } else {
        	Log.i(TAG, "Create file success: " + thumbnailPath);
        }
		
		return thumbnailPath;
	}
	
	/**
	 * True when the parent folder already exists or mkdirs creates it. A newly created folder gets
	 * an empty .nomedia file so Android's media scanner skips the cached files; failure to write
	 * that marker is only printed and does not change the result.
	 */
	private boolean ensureParentFolder(String path) {
        File folder = new File(path).getParentFile();
        boolean folderExist = true;
        if (!folder.exists()) {
            folderExist = folder.mkdirs();
            if (folderExist) {
                File nomedia = new File(folder, ".nomedia");
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return folderExist;
    }
	
	/**
	 * Changes every row with this account, file, width and height, and inserts nothing when none
	 * match. CreateTime is left alone, so the newest-first order that getThumbnailFromDB relies on
	 * is not changed. AccessCount is set to 1, not incremented.
	 */
	private void updateThumbnailToDB(AppidContext appidContext,
			long fileId, int width, int height, String thumbnailPath) {
		Log.v(TAG, "updateThumbnailToDB");
		Uri uri = CloudContract.Thumbnail.CONTENT_URI;
		long timeStamp = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("AccountId",
				appidContext.cloudAccountInfo.id);
		values.put("FileId", fileId);
		values.put("Height", height);
		values.put("Width", width);
		values.put("CachePath",
				thumbnailPath);
		values.put("MimeType",
				"image/jpeg");
		// CloudType comes from cloudNodeInfo here, while the account and file columns come from
		// cloudAccountInfo.
		values.put("CloudType",
				appidContext.cloudNodeInfo.cloudType);
		values.put("LastAccessTime",
				timeStamp);
		values.put("AccessCount", 1);

		String additionalInfoWhere = "AccountId=? AND FileId=? AND Width=? AND Height=?";
		String[] additionalInfoWhereArgs;
		additionalInfoWhereArgs = new String[] {
				Long.toString(appidContext.cloudAccountInfo.id),
				Long.toString(fileId), Integer.toString(width),
				Integer.toString(height)
		};
		mContext.getContentResolver()
				.update(uri, values, additionalInfoWhere, additionalInfoWhereArgs);
	}

	/**
	 * CreateTime and LastAccessTime share one timestamp, and AccessCount starts at 0; no CloudType
	 * column is written.
	 */
	private void insertThumbnailToDB(AppidContext appidContext,
			long fileId, int width, int height, String thumbnailPath) {
		Log.v(TAG, "insertThumbnailToDB");
		Uri uri = CloudContract.Thumbnail.CONTENT_URI;
		long timeStamp = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("AccountId",
				appidContext.cloudAccountInfo.id);
		values.put("FileId", fileId);
		values.put("Height", height);
		values.put("Width", width);
		values.put("CachePath", thumbnailPath);
		values.put("MimeType", "image/jpeg");
		values.put("LastAccessTime", timeStamp);
		values.put("AccessCount", 0);
		values.put("CreateTime", timeStamp);
		mContext.getContentResolver().insert(uri, values);
	}
	
	/**
	 * CreateTime lets getFileCacheFromDB pick this newest row when older rows for the same file
	 * remain.
	 */
	private void insertFileCacheToDB(AppidContext appidContext,
			long fileId, String fileCachePath, long size, String mime_type) {
		Log.v(TAG, "insertFileCacheToDB");
		Uri uri = CloudContract.FileCache.CONTENT_URI;
		long timeStamp = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("AccountId",
				appidContext.cloudAccountInfo.id);
		values.put("FileId", fileId);
		values.put("Size", size);
		values.put("CachePath",
				fileCachePath);
		values.put("MimeType", mime_type);
		values.put("CloudType",
				appidContext.cloudNodeInfo.cloudType);
		values.put("LastAccessTime",
				timeStamp);
		values.put("AccessCount", 0);
		values.put("CreateTime",
				timeStamp);
		mContext.getContentResolver().insert(uri, values);
	}
	
	/**
	 * Matches on account and file only, so every row for the file, older ones included, gets this
	 * path, size and type; CreateTime is untouched.
	 */
	private void updateFileCache(AppidContext appidContext,
			long fileId, String fileCachePath, long size, String mime_type) {
		Log.v(TAG, "updateFileCache");
		Uri uri = CloudContract.FileCache.CONTENT_URI;
		long timeStamp = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("AccountId",
				appidContext.cloudAccountInfo.id);
		values.put("FileId", fileId);
		values.put("Size", size);
		values.put("CachePath",
				fileCachePath);
		values.put("MimeType", mime_type);
		values.put("CloudType",
				appidContext.cloudNodeInfo.cloudType);
		values.put("LastAccessTime",
				timeStamp);
		values.put("AccessCount", 1);
		
		String additionalInfoWhere = "AccountId=? AND FileId=?";
		String[] additionalInfoWhereArgs = new String[] {
				Long.toString(appidContext.cloudAccountInfo.id), 
				Long.toString(fileId)
		};
		mContext.getContentResolver().update(uri, values, additionalInfoWhere, additionalInfoWhereArgs);
	}
	
    class OpenFileThread extends Thread {
        long mFileId;
        String mTaskId;
        AppidContext mAppidContext;
        public OpenFileThread(AppidContext appidContext, long fileId,
                String taskId) {
            mAppidContext = appidContext;
            mFileId = fileId;
            mTaskId = taskId;
        }

        @Override
        public void run() {
            String fileCachePath = null;
            String mimeType = null;
            int status = 0;
            try {
                mAppidContext.getCallback().resOpenFile(
                        mAppidContext.getAppid(), status, fileCachePath,
                        mFileId, mimeType, false, mTaskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }	
	
	/**
	 * Captures the context and appid at construction; run reports status 0 with the path, or
	 * status 1 with an empty path when getThumbnail returned null.
	 */
	class ThumbnailRunnable implements Runnable{
	    private AppidContext mAppidContext;
        private String mAppid;
        private long mFileId;
        private int mWidth;
        private int mHeight;
        
        public ThumbnailRunnable(AppidContext appidContext, long fileId, int width, int height){
            this.mAppidContext = appidContext;
            this.mAppid = appidContext.getAppid();
            this.mFileId = fileId;
            this.mWidth = width;
            this.mHeight = height;
        }
        @Override
        public void run(){
            Log.v(TAG,"ThumbnailRunnable run() appid[" + mAppid + "], FileId = "  + mFileId);
            // Runs on a pool thread, so the blocking lookups and fetch in getThumbnail do not hold
            // up addThumbnailTask's caller.
            String thumbNailPath = getThumbnail(mAppidContext, mFileId, mWidth, mHeight);
            int status = 0;
            ICloudServiceCallback callback = mAppidContext.getCallback();
            try {
            // With no callback the thumbnail is still fetched and recorded, but nobody is told; a
            // RemoteException from the callback is only printed.
            if(callback != null){
                if(thumbNailPath == null){
                status = 1;
                    mAppidContext.getCallback()
                            .resThumbnail(mAppid, status, mFileId, "");
                } else{
                    mAppidContext.getCallback()
                            .resThumbnail(mAppid, status, mFileId, thumbNailPath);
                }
            }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
	}
}
