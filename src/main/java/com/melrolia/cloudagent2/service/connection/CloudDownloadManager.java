/*
 * Turns a group of selected provider items into download rows and runs each one as a
 * CloudDownloadRunnable on the inherited thread pool, through one shared instance. addTask(Uri,
 * List) first fills each item's paths, size, mime type and format from the source provider,
 * replacing folder items in place with their children, then inserts rows in batches and starts a
 * runnable per inserted row once its database id is known. Rows left with status 20001 are
 * reloaded by addTaskFromDatabase, which rebuilds task groups from consecutive rows sharing a task
 * id. showNotification keeps a single notification in step with task counts, using
 * notificationUncompleteCount between calls to decide when a ticker is shown.
 */
package com.melrolia.cloudagent2.service.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.melrolia.cloudagent2.CloudAgent;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.NetworkUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeServiceProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudDownloadManager extends DownloadUploadManager {
    private static final String TAG="CloudDownloadManager";

    /**
     * Combined with a row's database id to name the item for cancelDownloadFile, so row 42 is
     * cancelled as "download-42".
     */
    public static final String ITEM_ID_PREFIX="download-";
    /**
     * Derived from the fixed tag string, so every call to showNotification and removeNotification
     * updates or cancels the same notification.
     */
    private static final int NOTIFICATION_ID =TAG.hashCode();
    private static CloudDownloadManager sCloudDownloadManager =null;
    /**
     * Uncompleted count shown by the last showNotification call; zero means the next notification
     * with pending items gets a ticker.
     */
    private int notificationUncompleteCount=0;
    private MediaScannerManager mMediaScannerManager;
    /**
     * Most insert operations held before insertDbAndRun commits them and starts their runnables.
     */
    private static final int APPLY_BATCH_SIZE=100;

    /**
     * Locks on the tag constant so concurrent first calls create one instance; only the context of
     * the first call is kept, and later contexts are ignored.
     */
    public static CloudDownloadManager getInstance(Context context){
        synchronized(TAG){
            if(sCloudDownloadManager ==null){
                sCloudDownloadManager =new CloudDownloadManager(context);
            }
            return sCloudDownloadManager;
        }
    }

    private CloudDownloadManager(Context context){
        super(context, CloudContract.Download.CONTENT_URI);
        mMediaScannerManager =new MediaScannerManager(mContext);
    }
    /**
     * Returns a new random task id that insertDbAndRun writes into every item. Exceptions from
     * prepareData reach the caller before any row is inserted. If no item ends up with all three
     * paths, nothing is queued and the callback is run once with the group's first item, which
     * prepareData guarantees exists.
     */
    public String addTask(Uri providerUri,List<DownloadInfo> taskGroup) throws Exception {
        String taskId= UUID.randomUUID().toString();
        /** update download list information **/
        prepareData(providerUri,taskGroup);
        int okItemCount=insertDbAndRun(taskGroup,taskId);
        if(okItemCount==0){
            doCallback(mContext.getContentResolver(),taskGroup.get(0));
        }
        return taskId;
    }

    /**
     * Re-queues one stored row: it reads the row by id, checks that its account still exists,
     * marks the row with status 20001 and only then hands the runnable to the pool. A missing row
     * or account queues nothing, and any exception is only printed.
     */
    @Override
    public void addTask(long databaseId) {
        Cursor cursor=null;
        try {
            String selection= BaseColumns._ID +"=?";
            String[] selectionArgs=new String[]{String.valueOf(databaseId)};
            cursor=mContext.getContentResolver().query(mUri,null,selection,selectionArgs,null);
            if(cursor!=null && cursor.moveToFirst()){
                DownloadInfo item=new DownloadInfo(mContext,cursor);
                CloudDownloadRunnable runnable= new CloudDownloadRunnable(mContext,item,mMediaScannerManager);
                CloudServiceProxy cloudServiceProxy=new CloudServiceProxy(mContext);
                CloudAccountInfo account=cloudServiceProxy.getCloudAccountInfoById(item.accountId);
                if(account!=null){
                    Uri itemUri= ContentUris.withAppendedId(mUri,databaseId);
                    ContentValues cvs = new ContentValues();
                    // 20001 is the value addTaskFromDatabase selects on, so a row set here is
                    // picked up again by that method.
                    cvs.put("Status", 20001);
                    mContext.getContentResolver().update(itemUri,cvs,null,null);
                    mThreadPool.execute(runnable);
                }else{
                    Log.e(TAG,"addDownloadTask(): error, account"+ item.accountId +" not found");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor!=null)
                cursor.close();
        }
    }

    /**
     * The canceled flag is set first, in both cases, so the runnable can see it whether it is
     * queued or already running; a running task is also cancelled on the cloud node service before
     * being removed from the pool.
     */
    @Override
    public void doCancel(IDownloadUploadRunnable task){
        CloudDownloadRunnable runnable=(CloudDownloadRunnable)task;
        runnable.isCanceled =true;

        if(runnable.isRunning){
            Log.i(TAG, "cancel(): " +runnable.getTaskId()+","+runnable.downloadInfo.databaseId+" running, do cancel to cloud");
            DownloadInfo downloadInfo = runnable.downloadInfo;
            try {
                CloudNodeServiceProxy serviceProxy=runnable.downloadInfo.appidContext.serviceProxy;
                // A RemoteException here is only logged, so the local removal below still happens.
                serviceProxy.cancelDownloadFile(downloadInfo.accountId,ITEM_ID_PREFIX+downloadInfo.databaseId);
            } catch (RemoteException e) {
                Log.w(TAG,e);
            }
            mThreadPool.remove(runnable);
        }else{
            Log.i(TAG, "cancel(): " +runnable+","+runnable.downloadInfo.databaseId+" remove from queue");
            mThreadPool.remove(runnable);
        }
    }
    /**
     * Items missing a local, source or target path are skipped and not counted. Commits happen at
     * index 10 (checked against the list index, not against valid items) and at each full batch.
     * With 250 valid items, commits hold 11 items at i=10, 100 at i=110, 100 at i=210, and the
     * last 39 at the final call.
     */
    private int insertDbAndRun(List<DownloadInfo> taskItems,String taskId){
        ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
        ArrayList<CloudDownloadRunnable> runnables= new ArrayList<CloudDownloadRunnable>();
        int okCount=0;
        for(int i=0;i<taskItems.size();i++){
            DownloadInfo downloadInfo = taskItems.get(i);
            downloadInfo.taskId=taskId;
            if(downloadInfo.localFilePath!=null && downloadInfo.sourceFilePath!=null && downloadInfo.targetFilePath!=null){
                okCount++;
                ContentProviderOperation.Builder operBuilder= ContentProviderOperation.newInsert(mUri)
                        .withValues(downloadInfo.toContentValues());
                operations.add(operBuilder.build());
                CloudDownloadRunnable runnable= new CloudDownloadRunnable(mContext,downloadInfo,mMediaScannerManager);
                runnables.add(runnable);
                // commit early once so the first items start without waiting for a full batch
                if(i== 10 || operations.size()>= APPLY_BATCH_SIZE){
                    commitAndRun(operations,runnables);
                }
            }
        }
        // Flushes whatever remains after the loop; on each commit commitAndRun empties both lists.
        commitAndRun(operations, runnables);
        return okCount;
    }
    /**
     * Results from applyBatch line up by index with operations, and operations with runnables,
     * because insertDbAndRun appends to both lists together. Network availability is read once per
     * batch: without it rows are still inserted but no runnable starts, leaving them for a later
     * reload.
     */
    private void commitAndRun(ArrayList<ContentProviderOperation> operations,ArrayList<CloudDownloadRunnable> runnables) {
        try {
            boolean isNetworkOk=NetworkUtil.isNetworkAvailable(mContext);
            ContentProviderResult[] results=mContext.getContentResolver().applyBatch("com.melrolia.cloudagent2",operations);
            for(int i=0;i<results.length;i++) {
                // A null uri means that insert failed; its runnable is neither given an id nor
                // started.
                if(results[i].uri==null){
                    Log.e(TAG,"commitAndRun(): Insert fail: "+operations.get(i).toString());
                }else if(isNetworkOk){
                    Log.v(TAG,"commitAndRun("+i+"): "+results[i].uri);
                    // The new row id is taken from the end of the returned uri and stored before
                    // execute, so the runnable knows which row it belongs to.
                    long id= ContentUris.parseId(results[i].uri);
                    runnables.get(i).downloadInfo.databaseId=id;
                    mThreadPool.execute(runnables.get(i));
                }else{
                    Log.v(TAG,"commitAndRun("+i+"): no network, skip "+results[i].uri);
                }
            }
            operations.clear();
            runnables.clear();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fills paths, size, mime type and format of each requested item from the provider, then
     * replaces folder entries with their contents. Throws when the list is null or empty, also
     * once empty folders are expanded, or when none of the ids is found.
     */
    private void prepareData(Uri providerUri,List<DownloadInfo> downloadGroup) throws Exception {
        if(downloadGroup==null || downloadGroup.size()==0){
            Log.e(TAG,"prepareData(): error, download list is empty");
            throw new Exception("no any item selected.");
        }else{
            Log.d(TAG,"prepareData(): "+ downloadGroup.get(0).accountId+",size="+downloadGroup.size());
        }
        Cursor cursor=null;
        Map<Long, DownloadInfo> quickSearchMap=new Hashtable<Long, DownloadInfo>();
        ArrayList<DownloadInfo> folderList= new ArrayList<DownloadInfo>();
        try{
            // Builds a comma-separated id list, so ids 5 and 9 give the selection "_id IN (5,9)".
            // The map keys items by source id for lookup while reading the cursor; a repeated id
            // keeps only the last item.
            StringBuffer downloadIdList=new StringBuffer("");
            for(DownloadInfo downloadInfo:downloadGroup){
                if(downloadIdList.length()==0){
                    downloadIdList.append(downloadInfo.sourceFileId);
                }else{
                    downloadIdList.append(",").append(downloadInfo.sourceFileId);
                }
                quickSearchMap.put(downloadInfo.sourceFileId, downloadInfo);
            }
            String[] projection=new String[]{
                    BaseColumns._ID,
                    MediaStore.MediaColumns.DATA, /* file path */
                    MediaStore.MediaColumns.MIME_TYPE,
                    "format",
                    MediaStore.MediaColumns.SIZE
            };
            String selection = BaseColumns._ID+" IN ("+downloadIdList+")";
            cursor=mContext.getContentResolver().query(providerUri,projection,selection,null,null);
            if(cursor!=null && cursor.moveToFirst()){
                do{
                    long id=cursor.getLong(0);
                    String fileName=cursor.getString(1);
                    String mimeType=cursor.getString(2);
                    int format=cursor.getInt(3);
                    long size=cursor.getLong(4);

                    // Rows only come from ids in the IN list, so each one matches an entry in the
                    // map.
                    DownloadInfo downloadInfo=quickSearchMap.get(id);
                    downloadInfo.sourceFilePath=fileName;
                    // The target is the item's target folder plus the source file's name: folder
                    // "/sdcard/Download" and source "/data/a/b.jpg" give "/sdcard/Download/b.jpg",
                    // which is also used as the local path.
                    downloadInfo.targetFilePath=downloadInfo.targetFolderPath+"/"+(new File(fileName)).getName();
                    downloadInfo.localFilePath=downloadInfo.targetFilePath;
                    downloadInfo.fileSize=size;
                    downloadInfo.mimeType=mimeType;
                    downloadInfo.fileFormat=format;
                    // The MTP association format marks a folder; folders are collected and
                    // expanded only after the cursor loop ends.
                    if(format== MtpConstants.FORMAT_ASSOCIATION){
                        folderList.add(downloadInfo);
                    }
                }while(cursor.moveToNext());

                if(!folderList.isEmpty()){
                    for(DownloadInfo downloadInfo  : folderList){
                        expandFolder(providerUri,downloadInfo,downloadGroup);
                    }
                }
            }else{
                // Reached only when none of the ids returned a row; a partial match does not
                // throw.
                throw new FileNotFoundException("Fail to get the items on database."+downloadIdList.toString());
            }
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        // Checked again because expanding empty folders can remove every entry from the list.
        if(downloadGroup==null || downloadGroup.size()==0){
            Log.e(TAG,"prepareData(): error, download list is empty");
            throw new Exception("no any item selected.");
        }
    }
    /**
     * Lists the folder's children by their parent column and builds an item for each one,
     * inheriting account, task, callbacks and parameters from the folder. The child target folder
     * is the folder's target folder plus the folder's own name, so folder "/x/Photos" with target
     * "/sdcard/D" puts child "a.jpg" at "/sdcard/D/Photos/a.jpg". Children share downloadGroup as
     * their task group and start with status 20001.
     */
    private void expandFolder(Uri providerUri,DownloadInfo folder,List<DownloadInfo> downloadGroup){
        Log.d(TAG,"expandFolder(): "+folder.accountId+", "+folder.sourceFilePath);
        ArrayList<DownloadInfo> folderList= new ArrayList<DownloadInfo>();
        ArrayList<DownloadInfo> itemList= new ArrayList<DownloadInfo>();
        Cursor cursor=null;
        File localFolderFile=new File(folder.sourceFilePath);
        try{
            String[] projection=new String[]{
                    BaseColumns._ID,
                    MediaStore.MediaColumns.DATA, /* file path */
                    MediaStore.MediaColumns.MIME_TYPE,
                    "format",
                    MediaStore.MediaColumns.SIZE
            };
            String selection = "parent=?";
            String[] selectionArgs=new String[]{String.valueOf(folder.sourceFileId)};
            cursor=mContext.getContentResolver().query(providerUri,projection,selection,selectionArgs,null);
            if(cursor!=null && cursor.moveToFirst()){
                do{
                    long id=cursor.getLong(0);
                    String fileName=cursor.getString(1);
                    String mimeType=cursor.getString(2);
                    int format=cursor.getInt(3);
                    long size=cursor.getLong(4);

                    DownloadInfo item=new DownloadInfo();
                    item.accountId=folder.accountId;
                    item.taskId=folder.taskId;
                    item.appid=folder.appid;
                    item.sourceFileId=id;
                    item.targetFolderPath=folder.targetFolderPath+"/"+localFolderFile.getName();
                    item.targetFilePath=item.targetFolderPath+"/"+(new File(fileName)).getName();
                    item.localFilePath=item.targetFolderPath+"/"+(new File(fileName)).getName();
                    item.appidContext =folder.appidContext;
                    item.callback = folder.callback;
                    item.sourceFilePath=fileName;
                    item.fileSize=size;
                    item.mimeType=mimeType;
                    item.fileFormat=format;
                    item.taskGroup=downloadGroup;
                    item.itemCreateTime=folder.itemCreateTime;
                    item.status= 20001;
                    item.param= folder.param;

                    if(format== MtpConstants.FORMAT_ASSOCIATION){
                        folderList.add(item);
                    }
                    itemList.add(item);
                }while(cursor.moveToNext());
            }
            // An empty folder is created locally at once; since it has no children, the steps
            // below simply drop it from the group.
            if(itemList.size()==0){
                (new File(folder.localFilePath)).mkdirs();
            }
            // replace the folder entry with its children at the same position
            int index = downloadGroup.indexOf(folder);
            // The list is searched with indexOf, so the folder must still be in downloadGroup, as
            // it is when called from prepareData or from the loop below.
            downloadGroup.remove(index);
            downloadGroup.addAll(index, itemList);

            // Subfolders are expanded only after they have been put into downloadGroup, so each is
            // there to be found and replaced in turn.
            if(!folderList.isEmpty()){
                for(DownloadInfo downloadInfo  : folderList){
                    expandFolder(providerUri,downloadInfo,downloadGroup);
                }
            }
        }finally{
            if(cursor!=null)
                cursor.close();
        }
    }
    /**
     * Reloads every row with status 20001 in id order and queues it. Consecutive rows with the
     * same task id share one group list; a change of id or a null id starts a new list, so task
     * ids A, A, B, A give groups [A,A], [B], [A]. Each item gets a fresh service proxy built from
     * its account's cloud node intent, and rows whose account is gone are skipped.
     */
    @Override
    public void addTaskFromDatabase() {
        Log.d(TAG,"> addTaskFromDatabase()");
        Cursor cursor=null;
        try{
            String selection = "Status=?";
            String[] selectionArgs=new String[]{String.valueOf(20001)};
            cursor=mContext.getContentResolver().query(mUri,null,selection,selectionArgs, BaseColumns._ID);
            if(cursor!=null && cursor.moveToFirst()){
                List<DownloadInfo> downloadInfos=null;
                String taskId=null;
                do{
                    DownloadInfo item=new DownloadInfo(mContext,cursor);
                    if(item.taskId==null || !item.taskId.equals(taskId)){
                        downloadInfos=new ArrayList<DownloadInfo>();
                        taskId=item.taskId;
                    }
                    downloadInfos.add(item);
                    item.taskGroup=downloadInfos;

                    CloudDownloadRunnable runnable= new CloudDownloadRunnable(mContext,item,mMediaScannerManager);
                    CloudServiceProxy cloudServiceProxy=new CloudServiceProxy(mContext);
                    CloudAccountInfo account=cloudServiceProxy.getCloudAccountInfoById(item.accountId);
                    if(account!=null){
                        runnable.downloadInfo.appidContext.serviceProxy=new CloudNodeServiceProxy(mContext,account.cloudNodeInfo.getCloudServiceIntent());
                        mThreadPool.execute(runnable);
                    }else{
                        Log.e(TAG,"addDownloadItemFromDatabase(): error, account"+ item.accountId +" not found");
                    }
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        Log.d(TAG,"< addTaskFromDatabase()");
    }

    /**
     * Reports activity only from whether the pool still holds runnables.
     */
    @Override
    public boolean isRunning() {
        return !mThreadPool.isEmpty();
    }

    /**
     * Picks one of three states from the task counts: nothing counted cancels the notification,
     * pending items show an ongoing count, and all-complete shows a finished or failed-count
     * message that clears when touched.
     */
    @Override
    public void showNotification() {
        Log.d(TAG,"showNotification "+ NOTIFICATION_ID);
        int icon=R.drawable.cloud_download;
        int resNotifyTitle = R.string.notification_title_download;

        NotificationManager notifyManager= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder= new Notification.Builder(mContext);

        Intent clickIntent= new Intent(CloudAgent.ACTION_DOWNLOAD_LIST);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and no flags, so repeated calls reuse the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, clickIntent, 0);

        String notifyMsg=null;
        int notificationType=0;
        TaskCount taskCount=getTaskCount();
        Log.d(TAG,"showNotification() item count="+taskCount);
        // Resets the stored count to zero, so the next pending notification gets a ticker again.
        if(taskCount.completedCount ==0 && taskCount.unCompleteCount==0){
            notificationUncompleteCount=taskCount.unCompleteCount;
            notifyManager.cancel(NOTIFICATION_ID);
        }else{
            // The ticker is set only when the previous pending count was zero: going from 0 to 5
            // pending shows it, going from 5 to 4 does not.
            if(taskCount.unCompleteCount >0){
                notifyMsg = mContext.getString(R.string.notification_msg_download, taskCount.unCompleteCount);
                notificationType= Notification.FLAG_NO_CLEAR;
                if(notificationUncompleteCount ==0){
                    builder.setTicker(notifyMsg);
                }
                notificationUncompleteCount =taskCount.unCompleteCount;
            }else if(taskCount.unCompleteCount ==0 && taskCount.completedCount >0){
                notificationUncompleteCount =taskCount.unCompleteCount;
                notifyMsg = mContext.getString(R.string.notification_msg_download_finished);

                int failItemCount=getFailedTaskCount();
                if(failItemCount>0){
                    notifyMsg = mContext.getString(R.string.notification_msg_item_failed, failItemCount);
                }

                notificationType= Notification.FLAG_AUTO_CANCEL;

                builder.setTicker(notifyMsg);
            }

            builder.setContentTitle(mContext.getText(resNotifyTitle))
                    .setContentText(notifyMsg)
                    .setSmallIcon(icon).setContentIntent(contentIntent);

            // The type flag is OR-ed into the built notification, so either no-clear or
            // auto-cancel is added to whatever flags the builder set.
            Notification notification=builder.getNotification();
            notification.flags|=notificationType;
            notifyManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Uses the same fixed id as showNotification, so it removes whichever state was last shown.
     */
    @Override
    public void removeNotification() {
        NotificationManager notifyManager= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(NOTIFICATION_ID);
    }
}
