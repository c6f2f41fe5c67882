/*
 * Binds a list of download or upload records to rows that show the file name, size, cloud account
 * icon, status text or progress, and a type icon or image thumbnail. The constructor fixes the
 * direction once, and later branches read that flag: status strings, record subtype, which
 * transfer manager to call and where thumbnails come from. Row views are recycled, so getView
 * records in a shared map which position each view currently shows. Background thumbnail loaders
 * check that map before and after their work and drop results for rows rebound in the meantime.
 * Click handlers pass cancel, retry and remove requests to the download or upload manager on
 * short-lived worker threads, and thumbnails are kept in a small bitmap cache keyed by file path.
 */
package com.melrolia.cloudagent2.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.connection.CloudDownloadManager;
import com.melrolia.cloudagent2.service.connection.CloudUploadManager;
import com.melrolia.cloudagent2.service.connection.DownloadInfo;
import com.melrolia.cloudagent2.service.connection.DownloadUploadInfo;
import com.melrolia.cloudagent2.service.connection.DownloadUploadManager;
import com.melrolia.cloudagent2.service.connection.IDownloadUploadRunnable;
import com.melrolia.cloudagent2.service.connection.ITaskFilter;
import com.melrolia.cloudagent2.service.connection.UploadInfo;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceCallback;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadUploadListAdapter extends BaseAdapter {
    protected static final String TAG = "DownloadUploadListCursorAdapter";

    private final Context mContext;
    /**
     * Set once in the constructor; true when the adapter serves the download list, false for
     * uploads.
     */
    private boolean mIsDownload = false;

    /**
     * Maps each row view to the position it was last bound to in getView. Thumbnail loaders
     * capture a view and a position and compare them with this map, because the recycled view may
     * show a different item by the time they finish.
     */
    HashMap<View,Integer> mViewList = new HashMap<View,Integer>();
    /**
     * Caches account lookups by account id so that CloudNodeUtil is not queried on every bind of a
     * row from an already resolved account.
     */
    HashMap<Long,CloudAccountInfo> mAccountList = new HashMap<Long,CloudAccountInfo>();
    /**
     * Held by reference, so getCount and getView see whatever the owner has placed in this list.
     */
    ArrayList<DownloadUploadInfo> mItemList; 

    /**
     * Bitmap cache shared by getView and both thumbnail loaders, keyed by the remote source path
     * for downloads and the local path for uploads.
     */
    private LruCache<String, Bitmap> mThumbnailCache;

    public DownloadUploadListAdapter(Context context, ArrayList<DownloadUploadInfo> itemList,
            DownloadUploadFragment.TYPE type) {
        mContext = context;
        mItemList = itemList;
        // Handler() binds to the looper of the thread that constructs the adapter, so remote
        // thumbnail updates posted through it run on that thread.
        mHandler = new Handler();
        
        if( type == DownloadUploadFragment.TYPE.DOWNLOAD ) {
            mIsDownload = true;
        }

        // Capacity is counted in kilobytes because sizeOf returns the byte count divided by 1024,
        // so 4 * 1024 allows about 4 MB of bitmaps. For example, a 100x100 ARGB_8888 bitmap of
        // 40,000 bytes counts as 39, so about 105 of them fit.
        mThumbnailCache = new LruCache<String, Bitmap>(4 * 1024) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Field initializers run before the constructor body, so this null is replaced by the Handler
     * created in the constructor even though the declaration appears later.
     */
    Handler mHandler = null;

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem( int position ) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId( int position ) {
        return mItemList.get(position).hashCode();
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View downloadUploadItem = convertView;

        // Inflates only when there is no view to recycle; with false as the attach flag, the
        // parent only supplies layout parameters.
        if( downloadUploadItem == null ) {
            downloadUploadItem = LayoutInflater.from(mContext).inflate(
                R.layout.download_upload_list_item, parent, false);
        }

        // Recorded before any thumbnail loader starts below, since the loaders read this entry to
        // decide whether the view still belongs to their position.
        mViewList.put(downloadUploadItem, position);

        ImageView displayIcon = (ImageView) downloadUploadItem.findViewById(R.id.img_icon);
        TextView tvFileName;
        LinearLayout llClickableArea;
        TextView tvFileStatus;
        TextView tvFileSize;
        ImageView imgActionButton;
        ImageView imgCloudType;
        MyProgress pgProgressBar;
        LinearLayout llRemoveBtnArea;
        ImageView imgRemoveBtn;
        
        tvFileName = (TextView) downloadUploadItem.findViewById(R.id.tv_file_name);
        llClickableArea = (LinearLayout)downloadUploadItem.findViewById(R.id.ll_clickable_area);
        tvFileStatus = (TextView)downloadUploadItem.findViewById(R.id.tv_file_status);
        tvFileSize = (TextView)downloadUploadItem.findViewById(R.id.tv_file_size);
        imgActionButton = (ImageView)downloadUploadItem.findViewById(R.id.img_action_icon);
        imgCloudType = (ImageView)downloadUploadItem.findViewById(R.id.img_cloud_type);
        pgProgressBar = (MyProgress)downloadUploadItem.findViewById(R.id.progressBar1);
        llRemoveBtnArea = (LinearLayout)downloadUploadItem.findViewById(R.id.ll_remove_key);
        imgRemoveBtn = (ImageView)downloadUploadItem.findViewById(R.id.img_remove_key);
        // mutate gives this row's drawable its own state, so the multiply tint does not spread to
        // other drawables loaded from the same resource.
        imgRemoveBtn.getDrawable().mutate().setColorFilter(0xFFFF1744, PorterDuff.Mode.MULTIPLY);
        
        boolean isDir = false;
        DownloadUploadInfo dlUlInfo;
        
        // The cast checks that the list holds the subtype that matches the direction; a mismatched
        // record throws ClassCastException here.
        if( mIsDownload ) {
            dlUlInfo = (DownloadInfo)mItemList.get(position);
        } else  {
            dlUlInfo = (UploadInfo)mItemList.get(position);
        }
        
        // The local path is tested on the file system; for directory records the size is hidden
        // and the progress bar gets zeros below.
        if( (new File(dlUlInfo.localFilePath)).isDirectory() ) {
            isDir = true;
        }

        Drawable cloudTypeIcon = null;
        
        // The account resolved here supplies the cloud type icon and, for downloads, the account
        // passed to the remote thumbnail loader; when it is null, the cloud type image is cleared.
        CloudAccountInfo accountInfo = mAccountList.get(dlUlInfo.accountId);
        if( accountInfo == null ) {
            accountInfo = CloudNodeUtil.getCloudAccount(mContext, dlUlInfo.accountId);
            mAccountList.put(dlUlInfo.accountId, accountInfo);
        }
        if( accountInfo != null ) {
            cloudTypeIcon = accountInfo.cloudNodeInfo.getIcon(mContext);
        }

        String fileName = (new File(dlUlInfo.localFilePath)).getName();
        tvFileName.setText(fileName);
        
        if( isDir ) {
            tvFileSize.setVisibility(View.INVISIBLE);
        }else {
            tvFileSize.setVisibility(View.VISIBLE);
            // The size text comes from getFileSizeString; for example, a fileSize of 1,572,864
            // bytes is shown as "1.5 MB".
            String strFileSize = getFileSizeString(dlUlInfo.fileSize);
            tvFileSize.setText(strFileSize);
        }

        imgCloudType.setImageDrawable(cloudTypeIcon);
        imgActionButton.setVisibility(View.VISIBLE);
        imgActionButton.setBackgroundDrawable(getActionIcon(dlUlInfo.status));

        // set progress bar status
        pgProgressBar.setVisibility(View.GONE);
        // Defaults for every status are a hidden progress bar and visible status text. Only the
        // 20000 branch swaps them, which matters because a recycled row keeps the visibility left
        // by its previous item.
        tvFileStatus.setVisibility(View.VISIBLE);
        
        // Status 0 is treated as completed: the text names the action, and the action button is
        // hidden, matching ItemClickListener, which does nothing for status 0.
        if( dlUlInfo.status == 0 ) {
            // completed
            String strAction = null;
            if( mIsDownload ) {
                strAction = mContext.getString(R.string.action_download);
                tvFileStatus.setText(mContext.getString(R.string.status_complete, strAction));
            } else {
                strAction = mContext.getString(R.string.action_upload);
                tvFileStatus.setText(mContext.getString(R.string.status_complete, strAction));
            }
            
            imgActionButton.setVisibility(View.GONE);
            
        } else if( dlUlInfo.status == 20001 ) {
            // Status 20001 shows the waiting text; its action icon is the same pause icon as
            // 20000, and a tap cancels it.
            tvFileStatus.setText(mContext.getString(R.string.list_info_waiting));

        } else if( dlUlInfo.status == 20000 ) {
            // in progress
            pgProgressBar.setVisibility(View.VISIBLE);
            // For status 20000 the progress bar replaces the text and receives the transferred and
            // total bytes; directories pass zeros.
            tvFileStatus.setVisibility(View.GONE);
            
            if( isDir ) {
                pgProgressBar.setText(0L, 0L);
            } else{
                pgProgressBar.setText(dlUlInfo.transferSize, dlUlInfo.fileSize);
            }
            
        } else if( dlUlInfo.status == 502 ) {
            // canceled
            pgProgressBar.setProgress(0);
            // Status 502 resets the progress and shows the cancel text; its action icon is the
            // tinted cloud arrow, and a tap on the row queues the task again.
            tvFileStatus.setText(mContext.getString(R.string.list_info_cancel));
            
        } else {
            // Any other status goes through StatusController; when that yields null, a generic
            // failure message that names the download or upload action is shown instead.
            String strError = StatusController.getErrorMessage(mContext, dlUlInfo.status);
            if( strError == null ) {
                String strAction = "";
                if( mIsDownload ) {
                    strAction = mContext.getString(R.string.action_download);
                } else {
                    strAction = mContext.getString(R.string.action_upload);
                }
                strError = mContext.getString(R.string.error_msg_failed, strAction);
            }
            
            tvFileStatus.setText(strError);
        }
        
        // New listeners are built on every bind, so a recycled view acts on the record it
        // currently shows, not the one it displayed before.
        llClickableArea.setOnClickListener(new ItemClickListener(dlUlInfo));
        llRemoveBtnArea.setOnClickListener(new ItemRemoveListener(dlUlInfo));
        
        String mimeType = FileInfo.getMimeType(fileName);
        // Both thumbnail loaders take the same ImageView lock when they set the image, so the tag
        // check and the image change happen together. The tag holds either a drawable resource id
        // or a bitmap hashCode, recording what the view currently displays.
        synchronized(displayIcon) {
            if( isDir ) {
                int drawableId = getIconDrawable(dlUlInfo.localFilePath);
                displayIcon.setImageResource( drawableId );
                displayIcon.setTag( drawableId );
                
            } else if( mimeType != null && mimeType.startsWith("image") ) {
                boolean hasIcon = false;
                String path = null;
                if( mIsDownload ) {
                    // Download rows key the cache and the remote lookup by the source path, while
                    // upload rows use the local file path.
                    path = ((DownloadInfo)dlUlInfo).sourceFilePath;
                }else {
                    path = dlUlInfo.localFilePath;
                }
                
                Bitmap thumbnail = mThumbnailCache.get(path);
                // On a cache miss the load runs asynchronously: downloads ask the cloud service on
                // a plain thread, and uploads read MediaStore in an AsyncTask.
                if( thumbnail == null ) {
                    if( mIsDownload ) {
                        Runnable runnable = new GetThumbnailRemote( mContext.getContentResolver(),
                                path, position, downloadUploadItem, accountInfo);
                        new Thread(runnable).start();
                    }else {
                        new ThumbnailLocalTask(mContext.getContentResolver(), 
                                path, position, downloadUploadItem).execute();
                    }

                } else {
                    hasIcon = true;
                    // A cached bitmap is applied only when the tag is set and differs from the
                    // bitmap's hashCode, so rebinding the same row does not reset an identical
                    // image.
                    if( displayIcon.getTag() != null 
                            && ((Integer)displayIcon.getTag()).intValue() != thumbnail.hashCode() ) {
                        displayIcon.setImageDrawable(new BitmapDrawable(mContext.getResources(), thumbnail));
                        displayIcon.setTag(thumbnail.hashCode());
                    }
                }
                
                // Reached only on a cache miss, so the image type icon stays visible until a
                // loader replaces it.
                if( !hasIcon ) {
                    int drawableId = getIconDrawable(fileName);
                    displayIcon.setImageResource( drawableId );
                    displayIcon.setTag( drawableId );
                }

            } else {
                int drawableId = getIconDrawable( dlUlInfo.localFilePath );
                displayIcon.setImageResource( drawableId );
                displayIcon.setTag( drawableId );
            }
        }

        return downloadUploadItem;
    }

    /**
     * Handles taps on the row body, using the record captured at bind time.
     */
    class ItemClickListener implements View.OnClickListener {
        DownloadUploadInfo dlUlInfo;
        
        ItemClickListener(DownloadUploadInfo dlUlInfo){
            this.dlUlInfo = dlUlInfo;
        }
        
        @Override
        public void onClick(View v) {
            // Running (20000) or waiting (20001) transfers are cancelled. Any other status except
            // 0 is queued again, so failed and cancelled items act as retry buttons.
            if( dlUlInfo.status == 20000 
                    || dlUlInfo.status == 20001 ) {
                cancel(dlUlInfo.databaseId); // Cancel download/upload
                
            } else if( dlUlInfo.status != 0 ) {
                addTask(dlUlInfo.databaseId); // Add download/upload task
            }
            
        }
        
    }

    /**
     * Taps on the remove area go through a confirmation dialog before the record is removed.
     */
    class ItemRemoveListener implements View.OnClickListener {
        DownloadUploadInfo dlUlInfo;
        
        ItemRemoveListener(DownloadUploadInfo dlUlInfo){
            this.dlUlInfo = dlUlInfo;
        }
        
        @Override
        public void onClick(View v) {
            removeItemConfirm(dlUlInfo.databaseId, dlUlInfo.localFilePath);
        }
        
    }

    /**
     * The dialog title depends on the direction, and the message is the file's name. Only the
     * positive button calls removeTask; the negative button just dismisses the dialog.
     */
    void removeItemConfirm( final long itemId, String filePath ) {
        int resTitle = R.string.dialog_title_remove_upload_item;

        if( mIsDownload ) {
            resTitle = R.string.dialog_title_remove_download_item;
        }
        
        String strMessage = (new File(filePath)).getName();
        AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setTitle(resTitle)
            .setMessage(strMessage)
            .setPositiveButton(R.string.okay_action,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        removeTask(itemId);
                    }
                })
            .setNegativeButton(R.string.cancel_action, null)
            .create();

        dialog.show();
    }
        
    void cancel(final long itemId) { 
        // The filter matches live tasks by database id. The selection limits the database part to
        // the same row, and only while its Status is 20000 or 20001.
        final ITaskFilter filter = new ITaskFilter() {
            public boolean contain(IDownloadUploadRunnable task) {
                return (task.getItemInfo().databaseId == itemId);
            }
        };
        
        final String selectionArgs[] = {String.valueOf(itemId),
                                              String.valueOf(20000),
                                              String.valueOf(20001)};

        // The manager call runs on a named worker thread, so the UI thread does not wait on it.
        // Exceptions are printed and otherwise ignored, and nothing happens when getInstance
        // returns null.
        if( mIsDownload ) {
            final CloudDownloadManager downloadManager = CloudDownloadManager.getInstance(mContext);
            if( downloadManager != null ) {
                new Thread(new Runnable() {
            
                    public void run(){
                        try {
                            downloadManager.cancel(filter,"_id=? AND (Status=? OR Status=?)",selectionArgs);

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                },"cancelDownload").start();
            }
        }else {
            final CloudUploadManager uploadManager = CloudUploadManager.getInstance(mContext);
            if( uploadManager != null ) {
                new Thread(new Runnable() {
                    
                    public void run(){
                        try {
                            uploadManager.cancel(filter,"_id=? AND (Status=? OR Status=?)",selectionArgs);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                },"cancelUpload").start();
            }
        }
    }

    /**
     * Re-queues the stored record by its database id through the download or upload manager on a
     * worker thread. Nothing is done when no manager instance is returned.
     */
    void addTask( final long itemId ) { 
        DownloadUploadManager manager = null;
        
        if( mIsDownload ) {
            manager = CloudDownloadManager.getInstance(mContext);

        }else {
            manager = CloudUploadManager.getInstance(mContext);
        }

        if( manager != null ) {
            final DownloadUploadManager targetManager = manager;
            new Thread(new Runnable() {
        
                @Override
                public void run(){
                    try {
                        targetManager.addTask(itemId);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            },"addTask").start();
        }
    }

    /**
     * Called only from the positive button of the removal dialog.
     */
    void removeTask( final long itemId ) { 
        DownloadUploadManager manager = null;
        
        if( mIsDownload ) {
            manager = CloudDownloadManager.getInstance(mContext);

        }else {
            manager = CloudUploadManager.getInstance(mContext);
        }

        if( manager != null ) {
            final DownloadUploadManager targetManager = manager;

            new Thread(new Runnable() {
        
                public void run(){
                    // The filter and the _id selection both target the one record, so
                    // cancelAndRemove acts on any running task for it and on its row.
                    // showNotification runs only if cancelAndRemove did not throw.
                    final ITaskFilter filter = new ITaskFilter() {
                        public boolean contain(IDownloadUploadRunnable task) {
                            return (task.getItemInfo().databaseId == itemId);
                        }
                    };
    
                    final String selection = "_id=?";
                    final String[] selectionArgs = {String.valueOf(itemId)};

                    try {
                        targetManager.cancelAndRemove(filter, selection, selectionArgs);
                        targetManager.showNotification();

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            },"removeTask").start();
        }
    }

    /**
     * Picks the drawable behind the action button: a pause icon for 20000 and 20001, a cloud arrow
     * for 502 chosen by direction, null for 0, and the failure icon for any other status. The
     * position of the default label does not change which case matches. Tinted drawables are
     * mutated first, so the tint stays on this instance.
     */
    private Drawable getActionIcon( int status ){
        Drawable icon = null;
        switch( status ) {
            default:
                icon = mContext.getResources().getDrawable(R.drawable.ic_info_fail);
                break;
            
            case 20000:
                icon = mContext.getResources().getDrawable(R.drawable.ic_pause_white_18dp);
                icon.mutate().setColorFilter(0xFF545454, PorterDuff.Mode.MULTIPLY);
                break;
                
            case 20001:
                icon = mContext.getResources().getDrawable(R.drawable.ic_pause_white_18dp);
                icon.mutate().setColorFilter(0xFF545454, PorterDuff.Mode.MULTIPLY);
                break;
                
            case 502:
                if( mIsDownload ) {
                    icon = mContext.getResources().getDrawable(R.drawable.ic_cloud_download_white_18dp);
                }else {
                    icon = mContext.getResources().getDrawable(R.drawable.ic_cloud_upload_white_18dp);
                }
                
                icon.mutate().setColorFilter(0xFF3CB5E6, PorterDuff.Mode.MULTIPLY);
                
                break;

            case 0:
                icon = null;
                break;
        }
        
        return icon;
    }
    
    /**
     * Converts a byte count to KB, MB or GB with at most one fraction digit, in the default
     * locale's number format. The first division is between longs, so only whole kilobytes are
     * kept: 1,500 bytes prints "1 KB", and 1,572,864 bytes gives 1536, which exceeds 1024 and
     * becomes "1.5 MB". A value must exceed 1024 of a unit to move up, so 1,048,576 bytes stays at
     * 1024 KB.
     */
    public static String getFileSizeString(long fileSize) {
        double bytes = fileSize / 1024;
        String strUnit = "KB";
        if (bytes > 1024) {
            bytes /= 1024;
            strUnit = "MB";
            if (bytes > 1024) {
                bytes /= 1024;
                strUnit = "GB";
            }
        }

        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(bytes) + " " + strUnit;
    }
    
    /**
     * Tests the path on the file system for a directory first, then maps the MIME type prefix from
     * FileInfo (audio, video, image, text, or exactly application/zip). A null or unmatched type
     * falls back to the generic icon.
     */
    private int getIconDrawable(String filename) {
        int drawableId = R.drawable.ic_type_others;
        
        if( (new File(filename)).isDirectory() ) {
            drawableId = R.drawable.ic_type_folder;
            
        } else {
            // get resource id
            String mimeType = FileInfo.getMimeType(filename);
            if( mimeType != null ) {
                if( mimeType.startsWith("audio") ) {
                    drawableId = R.drawable.ic_type_music;
                    
                } else if( mimeType.startsWith("video") ) {
                    drawableId = R.drawable.ic_type_video;
                    
                } else if( mimeType.startsWith("image") ) {
                    drawableId = R.drawable.ic_type_image;
                    
                } else if( mimeType.startsWith("text") ) {
                    drawableId = R.drawable.ic_type_text;
                    
                } else if( mimeType.equals("application/zip") ) {
                    drawableId = R.drawable.ic_type_zip;
                }
            }
        }

        return drawableId;
    }

    /**
     * Loads a download row's thumbnail from the cloud service. The run looks up the file id,
     * registers a callback and requests a 100x100 thumbnail; the callback decodes the returned
     * file, caches it and posts the image update to mHandler.
     */
    private class GetThumbnailRemote implements Runnable {
        private int mPosition;
        private ContentResolver mResolver;
        private String mPath;
        private View mRootView;
        private CloudAccountInfo mAccountInfo; 
        
        public GetThumbnailRemote( ContentResolver cr, String path, int position, View view,
                                    CloudAccountInfo accountInfo ) {
            mResolver = cr;
            mPath = path;
            mPosition = position;
            mRootView = view;
            mAccountInfo = accountInfo;
        }

        /**
         * Skips the whole request if the view was rebound to another position before this thread
         * ran.
         */
        public void run(){
            Integer position = mViewList.get(mRootView);
            if( position.intValue() == mPosition ) {
                try {
                    getThumbnail();

                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }

        private void getThumbnail() throws Exception {
            if( mPath == null ) {
                Log.e(TAG,"getThumbnail(): error, path is null");
                return;
            }

            // The app id combines "Thumbnail" with the hash of path plus position, giving each
            // path and position pair its own callback registration.
            final String appId = mAccountInfo.getAppId(mContext, "Thumbnail"+(mPath+mPosition).hashCode());
            // Stops when the path has no entry in the account's file table, since getFileId
            // returns -1 then.
            long fileId = getFileId(mPath);
            if( fileId < 0 ) { return; }
            
            CloudServiceCallback accountCallback = new CloudServiceCallback() {
                @Override
               public void resThumbnail(String appId, int status, long fileId, String filePath) throws RemoteException
               {
                    Log.d(TAG,"resThumbnail():"+filePath);

                    // An empty or null result path is logged and ignored.
                    if( filePath == null || filePath.length() == 0 ) {
                        Log.e(TAG,"resThumbnail(): error, thumbnail path is empty");
                        return;
                    }
                    // Unregister callback
                    new CloudServiceProxy(mContext).unRegisterCallback(appId);

                    // Use BitmapFactory's function to decode
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    // ARGB_8888 keeps full colour and alpha, so each 100x100 bitmap takes 40,000
                    // bytes, which the cache counts as 39 KB.
                    option.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmImg = BitmapFactory.decodeFile(filePath, option);
                    if( bmImg == null ) {
                        Log.e(TAG,"resThumbnail(): error, fail to get bitmap");
                        return ;
                    }
                    
                    // The bitmap is cached even if the row was rebound, so a later bind of the
                    // same path finds it in the cache.
                    mThumbnailCache.put(mPath, bmImg);
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                ImageView displayIcon = (ImageView)mRootView.findViewById(R.id.img_icon);
                                synchronized(displayIcon) {
                                    // The position is checked again on the handler's thread under
                                    // the view lock, because the row may have been recycled
                                    // between the request and the reply.
                                    Integer position = mViewList.get(mRootView);
                                    if( position.intValue() == mPosition ) {
                                        Bitmap thumbnail = mThumbnailCache.get(mPath);
                                        if( thumbnail != null ) {
                                            displayIcon.setImageDrawable(new BitmapDrawable(
                                                    mContext.getResources(), thumbnail));
                                            displayIcon.setTag(thumbnail.hashCode());
                                        }
                                    }
                                }

                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                    };
                    
                    mHandler.post(runnable);
                }
            };
            
            // The callback is registered under the same appId before the request is sent, so the
            // reply that carries this appId has a registered receiver.
            new CloudServiceProxy(mContext).registerCallback(appId, accountCallback);

            new CloudServiceProxy(mContext).reqThumbnail(appId, fileId, 100, 100 );
        }

        /**
         * Matches the _data column of the account's file table against the path. Returns -1 when
         * the cursor is null or empty, and closes the cursor in every case.
         */
        private long getFileId(String path) { 
            long id = -1;
            
            Cursor cursor = null;

            try {
                //To query id by _data
                String [] projection = new String[] { "_id" };
                String selection = "_data = ?";
                String [] selectionArgs = new String[] {path};
                
                cursor = mResolver.query(mAccountInfo.getFileUri(), 
                            projection, selection, selectionArgs, null);
                if( cursor != null && cursor.moveToFirst() ) {
                    id = cursor.getLong(0);
                }
                
            } finally {
    
                if (cursor != null) {
                    cursor.close();
                }
            }

            return id;
        }
        
    }
    
    /**
     * Loads an upload row's thumbnail from the local MediaStore: doInBackground fetches a micro
     * thumbnail, and onPostExecute caches and shows it on the UI thread.
     */
    private class ThumbnailLocalTask extends AsyncTask<Void,Integer,Bitmap> {
        private ContentResolver mResolver;
        private String mPath;
        private int mPosition;
        private View mRootView;
        
        public ThumbnailLocalTask( ContentResolver cr, String path, int position, View view) {
            mResolver = cr;
            mPath = path;
            mPosition = position;
            mRootView = view;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;
            
            // Skips the query if the view was rebound before the task started. The result is then
            // null, and onPostExecute leaves the view alone because the same check fails there
            // too.
            Integer position = mViewList.get(mRootView);
            if( position.intValue() == mPosition ) {
                Log.v(TAG,"ThumbnailLocalTask(): "+mPath);
                // Both Exception and Error are caught, so a failed lookup or decode leaves the
                // result null.
                try {
                    bitmap = getThumbnailLocal(mResolver, mPath);
                } catch( Exception ex ) {
                    ex.printStackTrace();
                } catch( Error er ) {
                    er.printStackTrace();
                }
            }
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView displayIcon = (ImageView)mRootView.findViewById(R.id.img_icon);
            
            // On success the bitmap is cached even for a rebound row. On failure, a row still
            // bound to this position switches to the generic image icon.
            if( result != null ) {
                mThumbnailCache.put( mPath, result); 
                synchronized(displayIcon) {
                    Integer position = mViewList.get(mRootView);
                    if( position.intValue() == mPosition ) {
                        Log.v(TAG,"ThumbnailLocalTask.onPostExecute(): "+mPath);
                        displayIcon.setImageDrawable(new BitmapDrawable(mContext.getResources(), result));
                        displayIcon.setTag( result.hashCode() );
                    }
                }

            } else if( mViewList.get(mRootView).intValue() == mPosition ) {
                displayIcon.setImageResource(R.drawable.ic_type_image);
                displayIcon.setTag( R.drawable.ic_type_image );
                
            }
        }

        /**
         * Finds the image's MediaStore id by matching DATA to the path in external storage, then
         * asks MediaStore for its MICRO_KIND thumbnail. Returns null when the path has no matching
         * row.
         */
        private Bitmap getThumbnailLocal( final ContentResolver cr, final String path ) throws Exception {
            Bitmap bitmap = null;
            Cursor cursorThumb = null;
            final String[] projection = { MediaStore.Images.Media._ID };
            
            cursorThumb = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI ,
                          projection, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            try {
                if (( cursorThumb == null ) || ( !cursorThumb.moveToFirst() )) {
                    return bitmap;
                }
    
                final int id = cursorThumb.getInt(0);
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                
            } finally {
                if (cursorThumb != null) {
                    cursorThumb.close();
                }
            }
            
            return bitmap;
        }
    }
}
