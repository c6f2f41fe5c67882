/*
 * Runs an Android service that gives client apps one binder interface for cloud storage accounts:
 * listing, quota, thumbnails, file operations, transfers, sharing and account management. Each
 * request names an app id whose numeric suffix picks an account, and the service caches an
 * AppidContext per app id that holds the account, its cloud node info, a proxy to the node's own
 * service and the client's optional callback. Most binder methods run the same sequence: check
 * permissions, resolve the context, check the network, call the node proxy or a download, upload,
 * cache or open-file manager, then report through the callback. When no callback is registered,
 * the cached context is dropped right after the call, so it is rebuilt on the next request. Adding
 * the first account or removing the last one also turns a boot receiver and the daily schedule on
 * or off.
 */
package com.melrolia.cloudagent2.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.service.cache.CloudCacheManager;
import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudOpenFileManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;
import com.melrolia.cloudagent2.service.connection.DownloadInfo;
import com.melrolia.cloudagent2.service.connection.IDownloadUploadRunnable;
import com.melrolia.cloudagent2.service.connection.ITaskFilter;
import com.melrolia.cloudagent2.service.connection.UploadInfo;
import com.melrolia.cloudagent2.service.schedule.ScheduleManager;
import com.melrolia.cloudagent2.service.util.AppidContext;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.service.util.CloudSettings;
import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.service.util.PermissionUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.ICloudNodeFilter;
import com.melrolia.cloudagent2.shared.ICloudService;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.StorageQuota;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.IListFileCallback;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as both a started and a bound service; onCreate starts itself so it stays running after
 * clients unbind, and every bound client receives the same binder stub and shares the same app id
 * map.
 */
public class CloudService extends Service {
	
    /**
     * Log message tag.
     */
	public static final String TAG = "CloudService2";
	/**
	 * The service itself serves as the Context handed to the managers, utilities, content resolver
	 * and node proxies used throughout this class.
	 */
	private final Context mContext = this;	
	/**
	 * The four managers are shared instances fetched in onCreate; they stay null until onCreate
	 * has run.
	 */
	private CloudDownloadManager mDownloadManager;
    private CloudUploadManager mUploadManager;
    private CloudCacheManager mCacheManager;
    private CloudOpenFileManager mOpenManager;
	/**
	 * Set to true only in onStartCommand; onCreate reads it to decide whether the service must
	 * start itself.
	 */
	private boolean mIsServiceStart = false;
	/**
	 * Raised in onBind, lowered in onUnbind and reset to zero in onCreate and onDestroy; this
	 * class reads it only for logging.
	 */
	private int mbinderCount = 0;

	// appid and cloud account map
	private final Map<String, AppidContext> mMapAppidCloud = new HashMap<String, AppidContext>();
	
	public static final String WIFI_ONLY_NOTIFY_INTENT_SRV_KEY = "srvKey";
	public static final String WIFI_ONLY_NOTIFY_INTENT_APPID_KEY = "appidKey";
	public static final String WIFI_ONLY_NOTIFY_INTENT_ENABLE = "isEnable";
 	
    /**
     * Fetches the four managers, runs the permission handling and then makes the service a started
     * one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Fallback text that is logged when the package cannot report its own version.
        String version = "unknow";
        try {
			// Flags value 0 requests only the basic PackageInfo; the versionName is used only in
			// the log line below.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        Log.i(TAG, "onCreate() apk version["+version+"], library version[1.00.30]");
                        
        // The managers must exist before the binder can serve any request, because the binder
        // methods use these fields directly.
        mDownloadManager = CloudDownloadManager.getInstance(mContext);
        mUploadManager = CloudUploadManager.getInstance(mContext);
        mCacheManager = CloudCacheManager.getInstance(mContext);
        mOpenManager = CloudOpenFileManager.getInstance(mContext);
        mbinderCount = 0;
        
        // The same permission handling that each binder method triggers when a permission is
        // missing also runs once at creation.
        PermissionUtil.handleServicePermissionCheck(mContext);
        // On a fresh instance onStartCommand has not run yet, so the flag still holds its initial
        // false and the service starts itself; a service that was only bound then keeps running
        // after every client unbinds.
        if(mIsServiceStart == false) {
    		// The explicit intent carries no action, so onStartCommand only logs it, yet the call
    		// switches the service into the started state.
    		Intent intent = new Intent();
    		intent.setClass(CloudService.this, getClass());
    		startService(intent);        	
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i(TAG,"onDestroy()");
    	mbinderCount =0;
    }

    /**
     * Every bind returns the same stub, so all client apps share the state held in this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	Log.d(TAG,"onBind ="+intent+" mbinderCount="+mbinderCount);
    	mbinderCount++;
        return mBinder;
    }
    
	/**
	 * Handles two actions, a scheduled sync and a login request; any other action is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mIsServiceStart = true;
		// A null intent arrives when the system restarts this sticky service after killing its
		// process.
		if(intent == null) {
			Log.i(TAG,"onStartCommand  intent = NULL");
		}
		else {
			Log.i(TAG,"onStartCommand  ="+intent.getAction()+" flags="+flags+" startId="+startId);
	    	
			if(intent.getAction() != null) {
				// Schedule alarm: sets the next run time from the time carried in the intent, then
				// runs the sync.
				if(intent.getAction().equals("com.melrolia.cloudagent2.SCHEDULE")){
					ScheduleManager scheduleManager = ScheduleManager.getInstance(this);
					// Defaults to -1 when the extra is missing, which counts as invalid in the
					// check below.
					long scheduleTime = intent.getLongExtra("nextScheduleTime", -1);
					// Only a positive time is moved forward; for example, a value of T becomes T +
					// SCHEDULE_INTERVAL.
					if (scheduleTime > 0) {
						// next schedule one day later
						long newScheduleTime = scheduleTime + ScheduleManager.SCHEDULE_INTERVAL;
						scheduleManager.updateNextScheduleTime(newScheduleTime);
					} else {
						Log.w(TAG, "Invalid schedule time: " + scheduleTime);
					}
					// The sync runs even when the time carried in the intent was invalid.
					scheduleManager.doScheduleSync();
				}
				else if(intent.getAction().equals("START_LOGIN_ACTIVITY")) {
					final String cloudType = intent.getStringExtra("INTENT_EXTRA_CLOUD_TYPE");

					// The login start runs on a separate thread; any exception, including one from
					// an unknown cloud type whose node lookup returns null, is only printed.
					new Thread(new Runnable(){
						
						@Override
						public void run() {
							try {
							if(cloudType != null) {
								startLoginActivity(cloudType);
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						
					}).start();		
				}
			}
		}
		
		// START_STICKY makes the system recreate the service after a kill and call this method
		// again with a null intent.
		return START_STICKY;
	}

    /**
     * The result of super.onUnbind is passed through; the base Service returns false, so onRebind
     * is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
		boolean result = super.onUnbind(intent);
    	Log.d(TAG,"onUnbind ="+intent+" mbinderCount="+mbinderCount+" bresoult="+result);
    	mbinderCount--;
		return result;
    }
    
    /**
     * Returns the cached context for the app id, or builds and caches a new one on a miss. It
     * returns null for a null app id or when the account or its cloud node cannot be found.
     * addAppidToMap locks the same monitor, and Java monitors are reentrant, so the nested call
     * does not deadlock.
     */
    public synchronized AppidContext getMappingCloudAccount(String appid) {
    	AppidContext account = null;

    	if (appid == null) {
    		Log.e(TAG, "getMappingCloudAccount(): appid is null");
    	} else {
	        account = mMapAppidCloud.get(appid);	
	        if (account == null) {
	        	// not cached yet, build it from the account data
	        	account = addAppidToMap(appid);
	        }    		
    	}

    	return account;
    }
    
    /**
     * Builds a context from the app id: parses the trailing account id, loads that account, loads
     * the cloud node for the account's cloud type, then stores the result. A failed lookup returns
     * null and caches nothing, so the next request tries again. An existing entry for the same app
     * id is replaced.
     */
    public synchronized AppidContext addAppidToMap(String appid) {
    	AppidContext mappingAccount = null;
    	
    	if (appid == null) {
    		Log.e(TAG, "addAppidToMap(): appid is null");
    	} else {
	    	Log.v(TAG,"addAppidToMap(): appid=:"+appid);
			// The int from getAccountId is widened to long for the account lookup; when the app id
			// has no '/', the lookup uses -1.
			long accountId = getAccountId(appid);
			CloudAccountInfo cloudAccountInfo = CloudNodeUtil.getCloudAccount(mContext, accountId); 
			if (cloudAccountInfo == null) {
				Log.e(TAG, "addAppidToMap(): cannot find the account:" + accountId);
			} else {
				CloudNodeInfo cloudNodeinfo = CloudNodeUtil.getCloudNode(mContext, cloudAccountInfo.cloudType);
				if (cloudNodeinfo == null) {
					Log.e(TAG, "addAppidToMap(): cannot find the cloud type:" + cloudAccountInfo.cloudType);
				} else {
					// The node info is passed to the constructor and is also assigned to the
					// public fields together with the account, since later code reads
					// cloudNodeInfo, cloudAccountInfo and serviceProxy from the context.
					mappingAccount = new AppidContext(mContext, appid, cloudNodeinfo);	    		
					mappingAccount.cloudNodeInfo = cloudNodeinfo;
					mappingAccount.cloudAccountInfo = cloudAccountInfo;
					mMapAppidCloud.put(appid, mappingAccount);
				}
			}
    	}
    	
    	return mappingAccount;
    }
    
    /**
     * Removing an absent key has no effect; removing an entry also drops the callback the context
     * held.
     */
    public synchronized void removeAppidFromMap(String appid) {
    	Log.v(TAG,"removeAppidFromMap(): appid=:"+appid);
    	mMapAppidCloud.remove(appid);
    }

    /**
     * Parses the account id from the text after the last '/' in the app id; for example, "app/7"
     * gives 7. The method returns -1 when there is no '/' or the app id is null. A suffix that is
     * not numeric makes Integer.valueOf throw NumberFormatException to the caller. The method
     * reads no shared state, so it needs no lock.
     */
    public int getAccountId(String appid) {
    	int accountId = -1;
    	
    	if (appid == null) {
    		Log.e(TAG, "getMappingCloudAccount(): appid is null");
    	} else {
			int iStart = appid.lastIndexOf("/");
			if (iStart >= 0) {
				String strId = appid.substring(iStart+1);
				accountId = Integer.valueOf(strId);
			}    		
    	}
    	
    	return accountId;
    }
    
    /**
     * Pairs an app id with a folder name; as a non-static inner class, each instance also keeps a
     * reference to the enclosing service.
     */
    public class ListFolderInfo {
    	public String mAppid = null;
    	public String mFolderName =null;
    	
    	public ListFolderInfo(String appid, String folderName) {
    		mAppid = appid;
    		mFolderName = folderName;
    	}
    }

    /**
     * The AIDL stub that clients call. Incoming binder calls run on binder threads, not on the
     * main thread, which is why the map access goes through the synchronized methods. Most request
     * methods return early after triggering permission handling when a permission is missing, and
     * after logging when no context can be resolved.
     */
    private final ICloudService.Stub mBinder = new ICloudService.Stub() {
    	@Override
    	public void reqThumbnail(String appid, long fileId, int thumbnailWidth, int thumbnailHeight) throws RemoteException {
    		Log.i(TAG, "reqThumbnail appid=" + appid);

    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqThumbnail no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
        	AppidContext mappingAccount = getMappingCloudAccount(appid);
        	if (mappingAccount == null) {
				Log.e(TAG, "reqThumbnail(): fail to get Appid context: " + appid);				
				return;
        	}
    		
        	try {
        		mCacheManager.addThumbnailTask(mappingAccount, fileId, thumbnailWidth, thumbnailHeight);
        	} catch (Exception e) {
        		Log.e(TAG, "reqThumbnail()", e);
        	}    		
    	}
    	
    	@Override
    	public void reqMultiThumbnail(String appid, long[] fileIdList, int thumbnailWidth, int thumbnailHeight) throws RemoteException {
    		Log.i(TAG, "reqMultiThumbnail appid=" + appid);
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqMultiThumbnail no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
        	AppidContext mappingAccount = getMappingCloudAccount(appid);
        	if (mappingAccount == null) {
				Log.e(TAG, "reqMultiThumbnail(): fail to get Appid context: " + appid);				
				return;
        	}
        	
        	for (long fileId: fileIdList) {
        		boolean isOk = false;
        		String thumbnailFilePath = null;
	        	try {
	        		thumbnailFilePath = mCacheManager.getThumbnail(mappingAccount, fileId, thumbnailWidth, thumbnailHeight);
	        		isOk = (thumbnailFilePath != null);
	        	} catch (Exception e) {
	        		Log.e(TAG, "reqMultiThumbnail()", e);
	        		isOk = false;
	        	} finally {
	        		// The callback is read again for each file, so registering or unregistering a
	        		// callback during the loop takes effect for the remaining files.
	        		if (mappingAccount.getCallback() != null) {
	        			mappingAccount.getCallback().resThumbnail(appid, isOk ? 0 : 1, fileId, thumbnailFilePath);
	        		}
	        	}       		
        	}   		
    		
    		// The context is dropped only after all files are processed, because the loop keeps
    		// using it.
    		if (mappingAccount.getCallback() == null) {
        		removeAppidFromMap(appid);
			}
 		
    	}    	
    	
    	@Override
    	public void reqQuota(String appid) throws RemoteException {
    		Log.i(TAG, "reqQuota(): appid=" + appid);
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqQuota no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
    		AppidContext mappingAccount = getMappingCloudAccount(appid);
    		if (mappingAccount == null) {
				Log.e(TAG, "reqQuota(): fail to get Appid context: " + appid);				
				return;
    		}

    		// The default empty result ensures the finally block has a value to report, even when
    		// the network check returns early.
    		CloudNodeResponse.QuotaResult result = new CloudNodeResponse.QuotaResult(new Bundle());    		
    		try {
    		    
    		    // The early return still runs the finally block, so a registered callback receives
    		    // the default empty result with zero sizes.
    		    if (!isNetworkReady(mappingAccount)) {
                    Log.i(TAG, "reqQuota(): Network not ready, skip.");    		        
                    return;
                }
    			result = getQuota(mappingAccount.cloudAccountInfo.id, mappingAccount.serviceProxy);
    		} finally {    			
    			if (mappingAccount.getCallback() == null) {
            		removeAppidFromMap(appid);
    			} else {
    				// With no storage, all sizes are reported as 0; with one storage, its values
    				// are passed through; with several, the sizes are summed for resQuota while
    				// resQuotaMulti gets every entry. For example, two storages with totals of 10
    				// and 5 and used sizes of 3 and 1 give a total of 15 and a used size of 4.
    				if (result.storages.size() == 0) {
    					Log.i(TAG, "reqQuota(): No any storage return.");
    					mappingAccount.getCallback().resQuota(appid, result.status, 0l, 0l, 0l);
    					mappingAccount.getCallback().resQuotaMulti(appid, result.status, new StorageQuota[0]);
    				} else if (result.storages.size() == 1) {
    					StorageQuota quotaInfo = result.storages.get(0);
    					mappingAccount.getCallback().resQuota(appid, result.status, quotaInfo.usedSize, quotaInfo.freeSize, quotaInfo.totalSize);
    					mappingAccount.getCallback().resQuotaMulti(appid, result.status, new StorageQuota[] {quotaInfo});
    				} else {
    					long totalSize = 0;
    					long usedSize = 0;
    					long freeSize = 0;
    					for (StorageQuota quotaInfo: result.storages) {
    						totalSize += quotaInfo.totalSize;
    						usedSize += quotaInfo.usedSize;
    						freeSize += quotaInfo.freeSize;
    					}
    					mappingAccount.getCallback().resQuota(appid, result.status, usedSize, freeSize, totalSize);
    					mappingAccount.getCallback().resQuotaMulti(appid, result.status, result.storages.toArray(new StorageQuota[0]));
    				}
    			}
    		}
    	}    	
    	
    	@Override
    	public void reqListFile(final String appid, final long folderId, final boolean includeSub) throws RemoteException{
    		Log.i(TAG, "reqListFile(" + appid + ", " + folderId + ", " + includeSub + ")");
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqListFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			final AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqListFile(): fail to get Appid context: " + appid);
				return;			
			}
			
			try {
			    
			    // Without a network, the callback gets status 200 for the folder right away, and
			    // no listing starts.
			    if (!isNetworkReady(appidContext)) {
			        Log.i(TAG, "reqListFile(): Network not ready, skip.");
			        if (appidContext.getCallback() != null) {
			    		appidContext.getCallback().resListFile(appid, 200, folderId);
			    	}			        
			        return;
			    }
			    
				// The listing runs on a new thread, so this binder call returns before the node
				// finishes; the node reports back through the stub below.
				Thread getFilesThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Forwards the node's result to whichever callback the context holds
							// at the time the result arrives, using the context's own app id.
							IListFileCallback cb = new IListFileCallback.Stub() {
								@Override
								public void resListFile(int status, long folderId)
										throws RemoteException {
									if (appidContext.getCallback() != null) {
										appidContext.getCallback().resListFile(appidContext.getAppid(), status, folderId);
									}						
								}							
							};
							appidContext.serviceProxy.listFile(appidContext.cloudAccountInfo.id, folderId, includeSub, cb);
						} catch (Exception e) {
							Log.e(TAG, "reqListFile()", e);
						}
					}					
				});
				getFilesThread.start();
			} catch (Exception e) {
    			Log.e(TAG, "reqListFile()", e);
			} finally {
				// This block runs as soon as the thread has started, so without a callback the
				// context leaves the map while the listing may still be running; the thread keeps
				// its own reference to it.
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				}
			}
    	}
    	
    	@Override
    	public void reqCreateFolder(String appid, long targetFolderId, String newFolderName) throws RemoteException{
    		Log.i(TAG, "reqCreateFolder(" + appid + ", " + targetFolderId + ", " + newFolderName + ")");
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqCreateFolder no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqCreateFolder(): fail to get Appid context: " + appid);
				return;
			}

			// The default result is the one reported when the network check returns early, since
			// the finally block still runs.
			CloudNodeResponse.CreateFolderResult createdResult = new CloudNodeResponse.CreateFolderResult(new Bundle());

			try {
			    if (!isNetworkReady(appidContext)) {
                    Log.i(TAG, "reqCreateFolder(): Network not ready, skip.");                   
                    return;
                }
			    
				Bundle result = appidContext.serviceProxy.createFolder(appidContext.cloudAccountInfo.id, targetFolderId, newFolderName);
				createdResult = CloudNodeResponse.parseCreateFolderResult(result);
			} catch (Exception e) {
				Log.e(TAG, "reqCreateFolder()", e);
				// On failure, the callback gets status 1, the requested parent and name, and -1 as
				// the new id.
				createdResult.status = 1;
				createdResult.parentFolderId = targetFolderId;
				createdResult.newFolderName = newFolderName;
				createdResult.newFileId = -1L;
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resCreateFolder(appid, createdResult.status, 
							createdResult.parentFolderId, createdResult.newFolderName, createdResult.newFileId);	
				}
			}
    	}	
    	
    	@Override
    	public void reqDeleteFile(String appid, long[] fileIdList) throws RemoteException{
    		Log.i(TAG, "reqDelete appid=" + appid);
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqDelete no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqDeleteFile(): fail to get Appid context: " + appid);
				return;
			}

			CloudNodeResponse.DeleteFileResult deletedResult = new CloudNodeResponse.DeleteFileResult(new Bundle());

			try {
			    
			    if (!isNetworkReady(appidContext)) {
                    Log.i(TAG, "reqDeleteFile(): Network not ready, skip.");                    
                    return;
                }
			    
				Bundle result = appidContext.serviceProxy.deleteFile(appidContext.cloudAccountInfo.id, fileIdList);
				deletedResult = CloudNodeResponse.parseDeleteFileResult(result);
			} catch (Exception e) {
				Log.e(TAG, "reqDeleteFile()", e);
				deletedResult.status = 1;
				deletedResult.fileIdList = fileIdList;
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resDeleteFile(appid, deletedResult.status, 
							deletedResult.fileIdList);	
				}
			}			
    	}	
    	
    	@Override
    	public void reqRenameFile(String appid, long fileId, String newFileName) throws RemoteException{
    		Log.i(TAG, "reqRenameFile(" + appid + ", " + fileId + ", " + newFileName + ")");
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqRenameFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqRenameFile(): fail to get Appid context: " + appid);
				return;
			}

			CloudNodeResponse.RenameFileResult renamedResult = new CloudNodeResponse.RenameFileResult(new Bundle());
			try {
			    
			    if (!isNetworkReady(appidContext)) {
                    Log.i(TAG, "reqRenameFile(): Network not ready, skip.");                   
                    return;
                }
			    
				Bundle result = appidContext.serviceProxy.renameFile(appidContext.cloudAccountInfo.id, fileId, newFileName);
				renamedResult = CloudNodeResponse.parseRenameFileResult(result);
			} catch (Exception e) {
				Log.e(TAG, "reqRenameFile()", e);
				renamedResult.status = 1;
				renamedResult.newFileName = newFileName;
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resRenameFile(appid, renamedResult.status, 
							fileId, renamedResult.newFileName);	
				}
			}    		
    	}	
    	
    	@Override
    	public void reqCopyFile(String appid, long[] fileIdList, long targetFolderId) throws RemoteException{
    		Log.i(TAG, "reqCopyFile(" + appid + ", " + ", " + targetFolderId + ")");
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqCopyFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqCopyFile(): fail to get Appid context: " + appid);
				return;
			}

			CloudNodeResponse.CopyMoveFileResult copyResult = new CloudNodeResponse.CopyMoveFileResult(new Bundle());
			try {
			    
			    if (!isNetworkReady(appidContext)) {
                    Log.i(TAG, "reqCopyFile(): Network not ready, skip.");                   
                    return;
                }
			    
				Bundle result = appidContext.serviceProxy.copyFile(appidContext.cloudAccountInfo.id, fileIdList, targetFolderId);
				copyResult = CloudNodeResponse.parseCopyMoveFileResult(result);
			} catch (Exception e) {
				Log.e(TAG, "reqCopyFile()", e);
				copyResult.status = 1;
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resCopyFile(appid, copyResult.status,
							fileIdList, targetFolderId);	
				}
			}    		
    	}	    	
    	
    	@Override
    	public void reqMoveFile(String appid, long[] fileIdList, long targetFolderId) throws RemoteException{
    		Log.i(TAG, "reqMoveFile(" + appid + ", " + ", " + targetFolderId + ")");
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqMoveFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return;
    		} 
    		
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqMoveFile(): fail to get Appid context: " + appid);
				return;
			}

			CloudNodeResponse.CopyMoveFileResult moveResult = new CloudNodeResponse.CopyMoveFileResult(new Bundle());
			try {
			    
			    if (!isNetworkReady(appidContext)) {
                    Log.i(TAG, "reqMoveFile(): Network not ready, skip.");                   
                    return;
                }
			    
				Bundle result = appidContext.serviceProxy.moveFile(appidContext.cloudAccountInfo.id, fileIdList, targetFolderId);
				moveResult = CloudNodeResponse.parseCopyMoveFileResult(result);
			} catch (Exception e) {
				Log.e(TAG, "reqMoveFile()", e);
				moveResult.status = 1;
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resMoveFile(appid, moveResult.status,
							fileIdList, targetFolderId);	
				}
			}       		
    	}	
    	
    	@Override
		public String reqDownloadMultiFiles(String appid, long[] sourceFileIdList, String targetFolderPath, boolean wifiOnly) throws RemoteException {
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqDownloadMultiFiles no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			Bundle param = new Bundle();
			if (wifiOnly) {
				param.putBoolean("wifiOnly", true);
			}
			
			return reqDownloadFilesAdv(appid, sourceFileIdList, targetFolderPath, param);
		}	
    	
    	@Override
		public String reqUploadMultiFiles(String appid, String[] sourcePathList, long targetFolderId, boolean wifiOnly) throws RemoteException {
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqUploadMultiFiles no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			Bundle param = new Bundle();
			if (wifiOnly) {
				param.putBoolean("wifiOnly", true);
			}
			return reqUploadFilesAdv(appid, sourcePathList, targetFolderId, param);
		}

    	@Override
		public String reqDownloadFilesAdv(String appid, long[] sourceFileIdList, String targetFolderPath, Bundle param) throws RemoteException {
			Log.i(TAG, "reqDownloadFilesAdv(" + appid + ", " + sourceFileIdList.length + ", " + targetFolderPath + "," + bundleToStr(param)+")");
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqDownloadFilesAdv no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			String taskId = null;
			
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqDownloadMultiFiles(): fail to get Appid context: " + appid);
				return taskId;
			}

			try {
				Log.i(TAG, "reqDownloadMultiFiles(): Appid = " + appid + ", size=" + sourceFileIdList.length);

			    // The callback registered at this moment is handed to the download tasks, so
			    // registering a different callback later does not change where these tasks report.
			    taskId = downloadFiles(appidContext, sourceFileIdList, targetFolderPath, param, appidContext.getCallback());
			} catch (Exception e) {
				Log.e(TAG, "reqDownloadMultiFiles()", e);
			}

			return taskId;
		}	
    	
    	@Override
		public String reqUploadFilesAdv(String appid, String[] sourcePathList, long targetFolderId, Bundle param) throws RemoteException {
			Log.i(TAG, "reqUploadMultiFiles(" + appid + ", " + sourcePathList.length + ", " + targetFolderId + "," + bundleToStr(param) + ")");
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqUploadFilesAdv no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			String taskId = null;
			
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqUploadMultiFiles(): fail to get Appid context: " + appid);
				return taskId;
			}

			try {
				Log.i(TAG, "reqUploadMultiFiles(): Appid = " + appid + ", size=" + sourcePathList.length);

				taskId = uploadFiles(appidContext, sourcePathList, targetFolderId, param, appidContext.getCallback());
			} catch (Exception e) {
				Log.e(TAG, "reqUploadMultiFiles()", e);
			}

			
			return taskId;
		}
    	
    	@Override
		public String reqDownloadFile(String appid, long sourceFileId, String targetFolderPath, boolean wifiOnly) throws RemoteException {
			Log.i(TAG, "reqDownloadFile(" + appid + ", " + sourceFileId + ", " + targetFolderPath  + "," + wifiOnly + ")");
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqDownloadFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			String taskId = null;
			
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqDownloadFile(): fail to get Appid context: " + appid);
				return taskId;
			}			

			try {
				Log.i(TAG, "reqDownloadFile(): Appid = " + appid);
				Bundle param = new Bundle();
				if (wifiOnly) {
					param.putBoolean("wifiOnly", true);
				}
				taskId = downloadFiles(appidContext, new long[] {sourceFileId}, targetFolderPath, param, appidContext.getCallback());
			} catch (Exception e) {
				Log.e(TAG, "reqDownloadFile()", e);
			}
			
			return taskId;
		}	
    	
    	@Override
		public String reqUploadFile(String appid, String sourcePath, long targetFolderId, boolean wifiOnly) throws RemoteException {
			Log.i(TAG, "reqUploadFile(" + appid + ", " + sourcePath + ", " + targetFolderId + "," + wifiOnly + ")");
			if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "reqUploadFile no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
			String taskId = null;
			
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqUploadFile(): fail to get Appid context: " + appid);
				return taskId;
			}

			Bundle param = new Bundle();
			if (wifiOnly) {
				param.putBoolean("wifiOnly", true);
			}
			
			try {
				Log.i(TAG, "reqUploadFile(): Appid = " + appid);

				taskId = uploadFiles(appidContext, new String[] {sourcePath}, targetFolderId, param, appidContext.getCallback());
			} catch (Exception e) {
				Log.e(TAG, "reqUploadFile()", e);
			}


			
			return taskId;
		}
		
    	@Override
		public void reqCancelDownloadFile(String appid, final String taskId) throws RemoteException {
			Log.i(TAG, "reqCancelDownloadFile(): Appid = " + appid + ", task=" + taskId);
			ITaskFilter filter = new ITaskFilter() {
				@Override
				public boolean contain(IDownloadUploadRunnable task) {
					return taskId.equals(task.getItemInfo().taskId);
				}
			};
			String selection = "TaskId=?";
			String[] selectionArg = { taskId };
			
			try {
				mDownloadManager.cancelAndRemove(filter, selection, selectionArg);
			} catch (Exception e) {
				Log.e(TAG, "reqCancelDownloadFile()", e);
			}
		}	    	
    	
    	@Override
		public void reqCancelUploadFile(String appid, final String taskId) throws RemoteException {
			Log.i(TAG, "reqCancelUploadFile(): Appid = " + appid + ", task=" + taskId);
			ITaskFilter filter = new ITaskFilter() {
				@Override
				public boolean contain(IDownloadUploadRunnable task) {
					return taskId.equals(task.getItemInfo().taskId);
				}
			};
			String selection = "TaskId=?";
			String[] selectionArg = { taskId };
			
			try {
				mUploadManager.cancelAndRemove(filter, selection, selectionArg);
			} catch (Exception e) {
				Log.e(TAG, "reqCancelUploadFile()", e);
			}
		}     	
    	
	    @Override
	    public void reqLogoutCloud(String appid) throws RemoteException{
	    	Log.i(TAG, "reqLogoutCloud(" + appid + ")");
	    	
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqLogoutCloud(): fail to get Appid context: " + appid);
				return;
			}
	
			try {
				appidContext.serviceProxy.logoutCloud(appidContext.cloudAccountInfo.id);
			} catch (Exception e) {
				Log.e(TAG, "reqLogoutCloud()", e);
			}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				} else {
					appidContext.getCallback().resLogoutCloud(appid);	
				}
			}
	    	
	    }
	    
	    @Override
	    public String getSharedUrl(String appid, long fileId) throws RemoteException{
	    	Log.i(TAG, "getSharedUrl(" + appid + ", " + fileId + ")");
	    	if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "getSharedUrl no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return null;
    		} 
	    	
	    	AppidContext appidContext = getMappingCloudAccount(appid);
	    	if (appidContext == null) {
				Log.e(TAG, "getSharedUrl(): fail to get Appid context: " + appid);
				return null;
	    	}
	    
	    	String sharedUrl = null;	    	
	    	try {
	    		sharedUrl = appidContext.serviceProxy.getSharedUrl(appidContext.cloudAccountInfo.id, fileId);
	    	} catch (Exception e) {
	    		Log.e(TAG, "getSharedUrl()", e);
	    	}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				}
			}
	    	
	    	return sharedUrl;
	    }
	    
	    @Override
	    public boolean sharedToUser(String appid, long[] fileIdList, String[] userList) throws RemoteException{
	    	Log.i(TAG, "sharedToUser(" + appid + ", " + fileIdList + ")");
	    	if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "sharedToUser no permission" + appid);    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return false;
    		} 
	    	
	    	AppidContext appidContext = getMappingCloudAccount(appid);
	    	if(appidContext == null) {
				Log.e(TAG, "getSharedUrl(): fail to get Appid context: " + appid);
				return false;
	    	}
			
	    	boolean status = false;
	    	
	    	try {
	    		status  = appidContext.serviceProxy.sharedToUser(appidContext.cloudAccountInfo.id, fileIdList, userList);
	    	} catch (Exception e) {
	    		Log.e(TAG, "sharedToUser()", e);	    		
	    	}	finally {
				if (appidContext.getCallback() == null) {
					removeAppidFromMap(appid);
				}
			}
	    	
	    	return status;
	    }
	    
    	@Override
    	public CloudAccountInfo[] getCloudAccountInfos() throws RemoteException {   
    		return CloudNodeUtil.getCloudAccounts(mContext);
    	}

		@Override
		public CloudNodeInfo[] getCloudNodeInfos() throws RemoteException {
			return CloudNodeUtil.getCloudNodeList(mContext);
		}
    	
		@Override
		public CloudNodeInfo getCloudNodeInfo(String cloudType)	throws RemoteException {
			return CloudNodeUtil.getCloudNode(mContext, cloudType);
		}
		
    	@Override
    	public CloudAccountInfo[] getCloudAccountInfosByType(String cloudType) {
    		CloudAccountInfo[] all = CloudNodeUtil.getCloudAccounts(mContext);
    		ArrayList<CloudAccountInfo> list = new ArrayList<CloudAccountInfo>();
    		for (CloudAccountInfo accountInfo: all) {
    			if (accountInfo.cloudType.equals(cloudType)) {
    				list.add(accountInfo);
    			}
    		}
    		return list.toArray(new CloudAccountInfo[0]);    		
    	}
    	
    	@Override
    	public CloudAccountInfo getCloudAccountInfoById(long accountId) {
    		return CloudNodeUtil.getCloudAccount(mContext, accountId);
    	}
    	 
		@Override
		public CloudAccountInfo getCloudAccountInfoByName(String cloudType,
				String accountName) throws RemoteException {
			if (cloudType == null || accountName == null) {
				return null;
			}
			CloudAccountInfo all[] = CloudNodeUtil.getCloudAccounts(mContext);
			for (CloudAccountInfo account: all) {
				if (cloudType.equals(account.cloudType) && accountName.equals(account.accountName)) {
					return account;
				}
			}
			return null;
		}    	
    	
    	@Override
		public boolean registerCallback(String appid, ICloudServiceCallback cb) throws RemoteException {
			if (cb != null) {
				AppidContext appidContext = getMappingCloudAccount(appid);
				if (appidContext == null) {
					Log.e(TAG, "registerCallback(): fail to get Appid context: " + appid);
					return false;
				}
				Log.d(TAG, "registerCallback(): AP=" + appid + ", callback=" + cb);
				if (appidContext != null) {
					appidContext.setCallback(cb);
				}
			}
			return true;
		}

		@Override
		public boolean unRegisterCallback(String appid) throws RemoteException{
			Log.i(TAG, "unRegisterCallback(): appid=" + appid);
			boolean result = true;
			
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "unRegisterCallback(): fail to get Appid context: " + appid);
				return false;
			}				
			
			appidContext.setCallback(null);
			removeAppidFromMap(appid);
			
			return result;
		}
		
		@Override
		public String reqOpenFile(String appid, long fileId)
		        throws RemoteException {
		    String taskId = null;	
		    // The context is resolved before the permission check, so it can enter the map even
		    // when the request is then refused.
		    AppidContext appidContext = getMappingCloudAccount(appid);
		    if (!PermissionUtil.isAllPermissionGranted(mContext)) {
                Log.i(TAG, "reqOpenFile no permission" + appid);                
                PermissionUtil.handleServicePermissionCheck(mContext);                
            }
            else {
                if (appidContext == null) {
                    Log.e(TAG, "reqOpenFile(): fail to get Appid context: " + appid);
                } else {                                         
                    taskId = UUID.randomUUID().toString();
                    if (!isNetworkReady(appidContext)) {
                        Log.i(TAG, "reqOpenFile(): Network not ready, skip.");                        
                        if (appidContext.getCallback() != null) {
                            appidContext.getCallback().resOpenFile(appid, 200, null, fileId, null, false, taskId);                            
                        }
                    } else {
                        mOpenManager.addOpenFileTask(appidContext, fileId, taskId);
                    }
                    if (appidContext.getCallback() == null) {
                        removeAppidFromMap(appid);
                    }
                }
            }           
            
			return taskId;
		}

		@Override
		public void reqCancelOpenFile(String appid, String taskId)
				throws RemoteException {
			AppidContext appidContext = getMappingCloudAccount(appid);
			if (appidContext == null) {
				Log.e(TAG, "reqCancelOpenFile(): fail to get Appid context: " + appid);
				return;
			}				

			mOpenManager.cancelOpenFileTask(taskId);			
		}

    	@Override
    	public long addAccount(CloudAccountInfo account) throws RemoteException {
    		long accountId = -1;
    		
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "addAccount no permission " + (account != null ? account.cloudType
						+ ", " + account.accountName : null));
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return accountId;
    		}
    		
    		if (account == null) {
    			Log.e(TAG, "addAccount(): error, account is null");
    			return accountId;
    		}
    		
    		Log.d(TAG, "addAccount(): " + account.cloudType + ", " + account.accountName);
    		// check if same account's exist
    		CloudAccountInfo info = getCloudAccountInfoByName(account.cloudType, account.accountName);
    		if (info != null) {
    			// account already exist
    			Log.w(TAG, "addAccount(): account already exist. " + account.cloudType + ", " + account.accountName);
    			accountId = info.id;
    			return accountId;    			
    		}
    		
    		ContentValues cvs = account.toContentValues();
    		Uri uri = mContext.getContentResolver().insert(CloudContract.Account.CONTENT_URI, cvs);
    		// The new row id is read from the URI returned by the provider insert.
    		accountId = ContentUris.parseId(uri);
    		CloudNodeUtil.updateCloudAccount(mContext);
    		
    		Intent intent = new Intent("com.melrolia.cloudagent2.account_change");
    		intent.putExtra("status", 1);
    		intent.putExtra("accountId", accountId);
    		mContext.sendBroadcast(intent);
    		
    		CloudAccountInfo accountInfo = CloudNodeUtil.getCloudAccount(mContext, accountId);
    		CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext, accountInfo.cloudNodeInfo.getCloudServiceIntent());
    		proxy.listFile(accountId, 0L, true, null);
    		getQuota(accountId, proxy);
    		
    		// A count of exactly one means this insert created the first account; removeAccount
    		// undoes these steps when the count drops to zero.
    		if(CloudNodeUtil.getCloudAccounts(mContext).length == 1) {
    			setReceiverEnabled(true);
            	ScheduleManager scheduleManager = ScheduleManager.getInstance(CloudService.this);
            	scheduleManager.startSchedule();
    		}    		
        	
    		return accountId;  
    	}
    	
    	@Override
    	public boolean updateAccount(long accountId, CloudAccountInfo account) throws RemoteException {
    		boolean result = false;
    		Log.d(TAG, "updateAccount(): id = " + accountId);
    		
    		Uri uri = ContentUris.withAppendedId(CloudContract.Account.CONTENT_URI, accountId);
    		ContentValues cvs = account.toContentValues();
    		
    		int count = mContext.getContentResolver().update(uri, cvs, null, null);
    		result = (count > 0);
    		CloudNodeUtil.updateCloudAccount(mContext);
    		
    		return result;
    	}
    	
    	@Override
    	public void removeAccount(final long accountId) throws RemoteException {
    		Log.d(TAG, "removeAccount(): id = " + accountId);
    		// remove account in account table
    		ContentResolver provider = mContext.getContentResolver();
    		String where = "_id=?";
    		String[] argv = { String.valueOf(accountId) };
    		provider.delete(CloudContract.Account.CONTENT_URI, where, argv);
    		// remove tasks and cache related to the account
    		
    		ITaskFilter filter = new ITaskFilter() {
				@Override
				public boolean contain(IDownloadUploadRunnable task) {
					return task.getItemInfo().accountId == accountId;
				}
	    	};
	    	
	    	String selection = "AccountId=?";
	        String[] selectionArg = { String.valueOf(accountId) };    		
	    	
	    	CloudDownloadManager.getInstance(mContext).cancelAndRemove(filter, selection, selectionArg);
	    	CloudUploadManager.getInstance(mContext).cancelAndRemove(filter, selection, selectionArg);
	    	mCacheManager.cleanCache(accountId);
	    	    	
    		CloudNodeUtil.updateCloudAccount(mContext);
    		
    		Intent intent = new Intent("com.melrolia.cloudagent2.account_change");
    		intent.putExtra("status", 2);
    		intent.putExtra("accountId", accountId);
    		mContext.sendBroadcast(intent);
    		if(CloudNodeUtil.getCloudAccounts(mContext).length == 0) {
    			setReceiverEnabled(false);
            	ScheduleManager scheduleManager = ScheduleManager.getInstance(CloudService.this);
            	scheduleManager.stopSchedule();
    		}
    	}
    	
    	@Override
		public void startLoginActivity(String cloudType) throws RemoteException{
    		Log.d(TAG, "startLoginActivity(): " + cloudType);
    		// The qualified call reaches the service's own method; an unqualified call would
    		// resolve to this stub method and call itself endlessly.
    		CloudService.this.startLoginActivity(cloudType);    		
    	}
    	
    	@Override
    	public Bundle doCommand(long accountId, int commandId, Bundle data) throws RemoteException{
    		Bundle result = null;
    		
    		if (!PermissionUtil.isAllPermissionGranted(mContext)) {
    			Log.i(TAG, "doCommand no permission");    			
    			PermissionUtil.handleServicePermissionCheck(mContext);
    			return result;
    		}
    		
    		Log.d(TAG, "doCommand(): " + accountId + "," + commandId + "," + data);
    		
    		try {
    			if (commandId == 101) {
        			String cloudType = data.getString("cloudType");
        			int flag = data.getInt("supportFlag", -1);
        			result = new Bundle();
        			if (cloudType == null || flag == -1) {
        				result = null;
        			} else {
        				
        				boolean isSupport = false;
        				// flag 1: ask whether the cloud root folder is read-only
        				if (flag == 1) {
        					CloudNodeInfo nodeInfo = CloudNodeUtil.getCloudNode(mContext,  cloudType);
        					if (nodeInfo != null) {
        						isSupport = nodeInfo.privateInfo.rootIsReadOnly;
        					}
        				} 
        				// Flags other than 1 and unknown cloud types give isSupport false; for
        				// example, cloudType "X" with supportFlag 2 returns {isSupport=false}.
        				result.putBoolean("isSupport", isSupport);
        			}
        		} else {
        			AppidContext appidContext = new AppidContext(mContext, accountId);
        			result = appidContext.serviceProxy.doCommand(accountId, commandId, data);
        		}
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    			result = null;
    		}
    		
    		return result;
    	}

		@Override
		public CloudNodeInfo[] getCloudNodeInfosByFilter(ICloudNodeFilter filter)
				throws RemoteException {
			ArrayList<CloudNodeInfo> resultList = new ArrayList<CloudNodeInfo>();
			
			CloudNodeInfo[] fullNodeList = CloudNodeUtil.getCloudNodeList(mContext);
			for (CloudNodeInfo node: fullNodeList) {
				if (filter.contain(node)) {
					resultList.add(node);
				}
			}
			
			return resultList.toArray(new CloudNodeInfo[0]);
		}

		@Override
		public ShareLinkInfo getShareLinkInfo(long accountId, long fileId)
				throws RemoteException {
			ShareLinkInfo info = null;
			CloudAccountInfo account = CloudNodeUtil.getCloudAccount(mContext, accountId);
			if (account != null) {
				CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext, 
							account.cloudNodeInfo.getCloudServiceIntent());
				info = proxy.getShareLinkInfo(accountId, fileId);
			}
			return info;
		}

		@Override
		public int setShareLinkSetting(long accountId, long fileId,
				ShareLinkSetting setting) throws RemoteException {
			int status = 1;
			CloudAccountInfo account = CloudNodeUtil.getCloudAccount(mContext, accountId);
			if (account != null) {
				CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext, 
							account.cloudNodeInfo.getCloudServiceIntent());
				status = proxy.setShareLinkSetting(accountId, fileId, setting);
			}
			return status;
		}

		@Override
		public int getShareLinkSupportFlag(long accountId)
				throws RemoteException {
			int supportFlag = 0;
			CloudAccountInfo account = CloudNodeUtil.getCloudAccount(mContext, accountId);
			if (account != null) {
				CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext, 
							account.cloudNodeInfo.getCloudServiceIntent());
				supportFlag = proxy.getShareLinkSupportFlag(accountId);
			}
			return supportFlag;
		}
    };

    /**
     * Fetches quota through the given proxy, parses it and stores the usage through CloudSettings.
     * Any exception sets status 1, so if parsing succeeded but storing the usage threw, the caller
     * gets the parsed storages with status 1. Both reqQuota and addAccount use this method.
     */
    public CloudNodeResponse.QuotaResult getQuota(long accountId, CloudNodeServiceProxy serviceProxy) {
        CloudNodeResponse.QuotaResult result = new CloudNodeResponse.QuotaResult(new Bundle());
        try {            
            Bundle response = serviceProxy.getQuota(accountId);
            result = CloudNodeResponse.parseQuotaResult(response);
            CloudSettings.updateUsageSettings(mContext, accountId, result);
        } catch (Exception e) {
            Log.e(TAG, "getQuota()", e);
            result.status = 1;
        }
        return result;
    }
	
	/**
	 * Returns what NetworkUtil reports about network availability on the device.
	 */
	private boolean isNetworkReady(AppidContext appidContext) {
	    boolean result = true;
	    
	    if (!NetworkUtil.isNetworkAvailable(mContext)) {	        
	        result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Builds one DownloadInfo per file id and queues them as a single task whose id is returned.
	 * All items share the creation time, parameter bundle, callback and taskGroup list, and that
	 * list contains the items themselves. If queuing throws, the failure is reported directly:
	 * several ids go to resDownloadMultiFiles, and a single id goes to resDownloadFileComplete
	 * with status 1. The notification is refreshed in either case.
	 */
	private String downloadFiles(AppidContext appidContext, long[] sourceFileIdList, 
			String targetFolderPath, Bundle param, ICloudServiceCallback callback) throws RemoteException {
		String appid = appidContext.getAppid();
		
		long createTime = System.currentTimeMillis();
		List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
		for(long downloadFileId: sourceFileIdList) {
			DownloadInfo downloadInfo = new DownloadInfo();
	    	downloadInfo.accountId = appidContext.cloudAccountInfo.id;
	    	downloadInfo.appid = appid;
	    	downloadInfo.sourceFileId = downloadFileId;
	    	downloadInfo.targetFolderPath = targetFolderPath;
	    	downloadInfo.appidContext = appidContext;
	        downloadInfo.callback = callback;
	    	downloadInfo.taskGroup = downloadList;
	    	downloadInfo.itemCreateTime = createTime;
	    	downloadInfo.status = 20001;
	    	downloadInfo.param = param;
	    	downloadList.add(downloadInfo);
		}
		
    	String taskId = null;
    	try {    		
    		taskId = mDownloadManager.addTask(appidContext.cloudAccountInfo.getFileUri(), downloadList);
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (sourceFileIdList.length > 1) {
    			// For example, ids {3, 4} with folder "/d" give results {1, 1} and paths {"/d",
    			// "/d"}.
    			int[] resultList = new int[sourceFileIdList.length];
    			for (int i=0; i<resultList.length; i++) {
    				resultList[i] = 1;
    			}
    			
    			String[] pathList = new String[sourceFileIdList.length];
    			for (int i=0; i<resultList.length; i++) {
    				pathList[i] = targetFolderPath;
    			}
    			// A null callback or an empty id list throws inside these inner try blocks and is
    			// only logged.
    			try {
    				callback.resDownloadMultiFiles(appid, resultList, sourceFileIdList, pathList, null);
    			} catch (Exception e2) {
    	    		Log.w(TAG,"resDownloadMultiFiles()",e);
    			}
    		} else {
    			try {    				
    				callback.resDownloadFileComplete(appid, 1, sourceFileIdList[0], targetFolderPath, null);
    			} catch (Exception e2) {
    	    		Log.w(TAG,"resDownloadFileComplete()",e);
    			}
    		}
    	}
    	CloudDownloadManager.getInstance(mContext).showNotification();
    	return taskId;
	}
	
	/**
	 * Builds one UploadInfo per source path and queues them as one task. An empty path list is
	 * reported as a failure right away, and a null callback then throws RemoteException-free
	 * NullPointerException to the caller, which logs it.
	 */
	private String uploadFiles(AppidContext appidContext, String[] sourcePathList, long targetFolderId, 
			Bundle param, ICloudServiceCallback callback) throws RemoteException{
		String appid = appidContext.getAppid();
		
		Log.i(TAG, "uploadFiles(): Appid = " + appid);
		String taskId = null;
		
		if(sourcePathList.length == 0){
			Log.i(TAG, "uploadFiles(): Fail, sourcePathList.length is 0");
			callback.resUploadFileComplete(appid, 1, null, targetFolderId, taskId, -1);
			return taskId;
		}	
		
		long createTime = System.currentTimeMillis();
		List<UploadInfo> uploadList = new ArrayList<UploadInfo>();
		for(String sourcePath : sourcePathList) {
			UploadInfo uploadInfo = new UploadInfo();
	    	uploadInfo.accountId = appidContext.cloudAccountInfo.id;
	    	uploadInfo.appid = appidContext.getAppid();
	    	
	    	// The target name is the last path element; for example, "/sdcard/a/b.jpg" uploads as
	    	// "b.jpg", and the same path is also used as the local file path.
	    	uploadInfo.sourceFilePath =  new File(sourcePath).getPath();
	    	uploadInfo.targetFolderId = targetFolderId;
	    	uploadInfo.targetFileName = new File(sourcePath).getName();
	    	uploadInfo.localFilePath = uploadInfo.sourceFilePath;
	    	
	        uploadInfo.appidContext = appidContext;
	        uploadInfo.callback = callback;
	        uploadInfo.taskGroup = uploadList;
	    	uploadInfo.itemCreateTime = createTime;
	    	uploadInfo.status = 20001;
	    	uploadInfo.param = param;
	    	uploadList.add(uploadInfo);
		}
		    	
    	try{
    		taskId = mUploadManager.addUploadTask(appidContext.cloudAccountInfo.getFileUri(), uploadList);    		
    	}catch(Exception e){
    		e.printStackTrace();
    		// On a queuing failure with several paths, every result is 1 and the target folder is
    		// repeated; for example, 3 paths give {1, 1, 1} and three copies of the folder id.
    		if(callback != null) {
    			if (sourcePathList.length > 1) {
    				int[] resultList = new int[sourcePathList.length];
    				Arrays.fill(resultList, 1);
    				
    				long[] targetFolderIdList = new long[sourcePathList.length];
    				Arrays.fill(targetFolderIdList, targetFolderId);
    				callback.resUploadMultiFiles(appid, resultList, sourcePathList, targetFolderIdList, null);
    			} else {    				
    				callback.resUploadFileComplete(appid, 1, sourcePathList[0], targetFolderId, taskId, -1);
    			}
    		}
    	}
    	CloudUploadManager.getInstance(mContext).showNotification();
    	return taskId;
		
	}
	
	/**
	 * Enables or disables the boot receiver component; DONT_KILL_APP keeps the app's process
	 * running while the setting changes. It is called when the account count changes between zero
	 * and one.
	 */
	private void setReceiverEnabled(boolean enable) 
	{
		Log.i(TAG, "setReceiverEnabled(" + enable + ")");
		int state = enable? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED; 
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mContext, BootCompleteBroadcastReceiver.class) ,state, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Looks up the node for the cloud type and asks its service to show login; an unknown type
	 * gives a null node and a NullPointerException.
	 */
	public void startLoginActivity(String cloudType)  throws RemoteException{
        Log.v(TAG,"startLoginActivity");
        CloudNodeInfo info = CloudNodeUtil.getCloudNode(mContext, cloudType);
        CloudNodeServiceProxy proxy = new CloudNodeServiceProxy(mContext, 
                    info.getCloudServiceIntent());
        proxy.startLoginActivity();
    }
	
    /**
     * Formats a bundle for log lines as key=value pairs, each followed by a comma; for example,
     * {wifiOnly=true,}. A null bundle gives "{}".
     */
    String bundleToStr(Bundle bundle) {
        if (bundle != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            for (String key: bundle.keySet()) {
                sb.append(key).append("=").append(bundle.get(key)).append(",");
            }
            sb.append("}");
            return sb.toString();
        } else {
            return "{}";
        }
    }

}
