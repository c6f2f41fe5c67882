/*
 * Bridges the cloud agent's local content-provider tables and the remote storage client, so each
 * public operation maps local row ids to server ids, calls the service, then mirrors the result
 * back into the per-account file table. The constructor first checks the account's token expiry,
 * refreshes it through the OAuth call if needed, and builds the client from the stored access
 * token; every later call uses that client. Service error codes are converted into the agent's
 * integer codes, and results go back either as a status in a result object, through IPC callbacks,
 * or as Bundles built by CloudNodeResponse. Transfers can be stopped through a shared cancel flag
 * that the progress listeners poll.
 */
package com.melrolia.cloudagent2.node.foxdriver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudContract;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.CloudNodeUtils;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.melrolia.foxcloud.api.CommonFileInfo;
import com.melrolia.foxcloud.api.FileInfoResponse;
import com.melrolia.foxcloud.api.FoxCloudErrorCode;
import com.melrolia.foxcloud.api.FoxCloudClient;
import com.melrolia.foxcloud.api.FoxDriverDownloadProgressListener;
import com.melrolia.foxcloud.api.FoxDriverUploadProgressListener;
import com.melrolia.foxcloud.api.ListInfoResponse;
import com.melrolia.foxcloud.api.OAuthAPI;
import com.melrolia.foxcloud.api.QuotaResponse;
import com.melrolia.foxcloud.api.SimplefiedResponse;
import com.melrolia.foxcloud.api.ThumbnailResponse;
import com.melrolia.onedrive.api.ShareDownloadResponse;
import com.melrolia.onedrive.api.TokenInfoResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FoxCloudAccessUtility {
    private static final String TAG = "FoxCloudAccessUtility";

    /**
     * Monitor for token checks; since a string literal is interned, every instance synchronizes on
     * the same object, so an expiry check plus refresh from one instance never runs at the same
     * time as one from another.
     */
    private static final String mFoxDriveLock = "lock";

    private final Context mContext;
    private final long mAccountId;
    private final ContentResolver mContentResolver;
    /**
     * Content URI of this account's file table; all local file lookups, inserts, updates and
     * deletes go through it.
     */
    private final Uri mFileUri;
    private String mAccessToken = null;
    /**
     * Assigned inside checkAccessToken from the access token read after any refresh, so it carries
     * the token that was valid when this instance was built.
     */
    private FoxCloudClient mFoxCloudClient;
    /**
     * Set by cancel() and polled by the transfer listeners' toContinue(); nothing here sets it
     * back to false, so it stays true for the rest of this instance's life and later transfers
     * also report 502.
     */
    private boolean mCanceled = false;

    /**
     * Stores the application context for proxy and notification calls but takes the resolver from
     * the given context. The token check runs synchronously here, so building an instance may
     * block on a token-refresh request.
     */
    public FoxCloudAccessUtility(Context context, long accountId) {
        this.mContext = context.getApplicationContext();
        this.mContentResolver = context.getContentResolver();
        this.mAccountId = accountId;
        this.mFileUri = FoxDriverProvider.getFileContentUri(mAccountId);
        checkAccessToken(mAccountId);
    }

    /**
     * Reads the access token column of the account row whose _id is the given id; returns null
     * when the row is missing or the query throws, as the exception is only printed.
     */
    private String getAccessToken(long account_id) {
        String access_token = null;
        String[] projection = {"Accesstoken"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(account_id)};
        
        Cursor cursor = null;
        try{
            cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                access_token = cursor.getString(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return access_token;
    }
    
    /**
     * Resolves a local row's parent to a server id in two lookups: the parent column gives the
     * parent's local id, then getFileId maps that to the parent's server_id. If the row is
     * missing, the local id stays 0 and the row with _id 0 is looked up instead. Unlike the
     * account readers, query exceptions are not caught here.
     */
    private String getParentId(long folderId) {
        long localFileId = 0;
        String[] projection = {"parent"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(folderId)};
        
        Cursor cursor = null;
        try{
            cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                localFileId = cursor.getLong(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return getFileId(localFileId);
    }
    
    /**
     * Maps a local _id to its server_id column, returning null when no row matches; every remote
     * operation below translates ids through this before calling the client.
     */
    private String getFileId(long fileId) {
        String serverFileId = null;
        String[] projection = {"server_id"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(fileId)};
        
        Cursor cursor = null;
        try{
            cursor = mContentResolver.query(mFileUri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                serverFileId = cursor.getString(0);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return serverFileId;
    }

    /**
     * Compares the current millisecond clock with the stored expiry. When the account row or value
     * is missing, the expiry reads as 0, which counts as expired, so a refresh is attempted; e.g.
     * an expiry of 1000 against a clock of 5000 gives true.
     */
    private boolean isTokenExpire(long account_id) {
        boolean ret = false;
        long expire = getExpireTime(account_id);
        if (System.currentTimeMillis() > expire) {
            ret = true;
        }
        return ret;
    }

    /**
     * Expiry lives in the account row's data1 column as an absolute millisecond timestamp written
     * by updateAccessTokenToDB.
     */
    private long getExpireTime(long account_id) {
        long time = 0;
        
        String[] projection = {"data1"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(account_id)};
        
        Cursor cursor = null;
        try{
            cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                time = cursor.getLong(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        
        return time;
    }

    /**
     * Per-account upload size limit in bytes from the data2 column. A missing row or value leaves
     * it at 0, so any non-empty file counts as over the limit in uploadFile.
     */
    private long getLimitOfUpload(long account_id) {
        long upload_limit = 0;
        String[] projection = {"data2"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] { Long.toString(account_id) };

        Cursor cursor = null;

        try {
            cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                upload_limit = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return upload_limit;
    }

    /**
     * Reads the refresh token column of the account row; null on a missing row or a swallowed
     * query error.
     */
    private String getRefreshToken(long account_id) {
        String refresh_token = null;
        String[] projection = {"Refreshtoken"};
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(account_id)};
        
        Cursor cursor = null;
        try{
            cursor = mContentResolver.query(CloudContract.Account.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                refresh_token = cursor.getString(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return refresh_token;
    }

    /**
     * Returns 1 when the OAuth call gives no response, 0 after storing new tokens, or the mapped
     * agent code on a service error. The new tokens are always saved for mAccountId, whatever
     * account the refresh token came from.
     */
    public int updateTokenByRefreshToken(String refresh_token) {
        int res = 1;
        TokenInfoResponse ret = OAuthAPI.getTokenByRefreshToken(refresh_token);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                updateAccessTokenToDB(mAccountId, ret.getAccessToken(), ret.getRefreshToken(), ret.getExpires());
                res = 0;
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
            }
        }
        return res;
    }

    /**
     * The expiry is stored as now plus the returned lifetime, added straight to a millisecond
     * clock, so the lifetime is treated as milliseconds: a lifetime of 3600000 gives an expiry one
     * hour ahead. Failures in the account update are printed and ignored.
     */
    private void updateAccessTokenToDB(long accountId, String accessToken, String refreshToken, long expires) {
        try {
            CloudAccountInfo account = new CloudAccountInfo();
            account.accessToken = accessToken;
            account.refreshToken = refreshToken;
            account.data1 = Long.toString(System.currentTimeMillis() + expires);
            new CloudServiceProxy(mContext).updateAccount(mAccountId, account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expiry check, refresh and token re-read happen in one synchronized block so two instances
     * cannot both refresh with the same refresh token. The access token is read after the refresh,
     * so the client gets the new one when the refresh worked and the old one when it failed.
     */
    private void checkAccessToken(long account_id) {
        // request new access token
        synchronized (mFoxDriveLock) {
            if (isTokenExpire(account_id)) {
                String refreshToken = getRefreshToken(account_id);
                updateTokenByRefreshToken(refreshToken);
            }

            mAccessToken = getAccessToken(account_id);
            mFoxCloudClient = new FoxCloudClient(mAccessToken);
        }
    }

    /**
     * Lists one remote folder and converts each entry into a FileInfo whose parentId is the local
     * id passed in. Nothing is written to the database here; the caller gets the array with status
     * 0, a mapped service code, or 1 if anything throws, including a null server id or a null
     * response.
     */
    public FileListUtil.ListFileResult getFileList(long parentFileId) {
        Log.v(TAG, "getFileList(): " + parentFileId);

        FileListUtil.ListFileResult listRet = new FileListUtil.ListFileResult();
        
        try {
            String parentFileServerId = getFileId(parentFileId);
            ListInfoResponse ret = mFoxCloudClient.listFile(parentFileServerId);
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                List<CommonFileInfo> foxInfoList = ret.getList();
                ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                for (CommonFileInfo foxFileInfo : foxInfoList) {
                    // Folders are recognised only by this exact mime type; any other type,
                    // including a missing one, is treated as a file.
                    boolean isDir = foxFileInfo.getMimeType().equals("application/apps.folder");
                    // Service times are in seconds and are scaled to milliseconds; e.g. an mtime
                    // of 1700 becomes 1700000. Wrapping in a Date and calling getTime returns the
                    // same number.
                    FileInfo fileInfo = new FileInfo(foxFileInfo.getPath(), // path
                            isDir, // isDir
                            parentFileId, // parentId
                            foxFileInfo.getSize(), // size
                            new Date(foxFileInfo.getMtime() * 1000L).getTime(), // mDate
                            new Date(foxFileInfo.getCtime() * 1000L).getTime()); // cDate
                    // The server id is added to the row values so later lookups by checkExist and
                    // getFileId can map between local and remote ids.
                    fileInfo.getContentValues().put("server_id", foxFileInfo.getFileId()); // server_id
                    fileInfoList.add(fileInfo);
                }
                
                listRet.fileInfoList = fileInfoList.toArray(new FileInfo[0]);
                listRet.status = 0;
            } else {
                Log.w(TAG, "getFileList fail errorCode = " + ret.getSimplefiedResponse().getErrorCode()
                        + ", message = " + ret.getSimplefiedResponse().getMessage());
                listRet.status = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileList()", e);
            listRet.status = 1;
        }
        
        
        return listRet;
    }
    
    public void cancel() {
        mCanceled = true;
    }

    /**
     * Runs the download synchronously on the calling thread. The listener lets the client stop
     * early when cancel() is called and forwards byte progress to the callback; completion is
     * reported once at the end with the final code.
     */
    public void downloadFile(final String sessionId, final long fileId, final String localPath, final IDownloadCallback callback) {
        Log.v(TAG, "downloadFile(): " + sessionId + "," + fileId + "," + localPath);
        String serverFileId = getFileId(fileId);
        SimplefiedResponse ret = mFoxCloudClient.downloadFile(serverFileId, localPath, new FoxDriverDownloadProgressListener() {
            @Override
            public boolean toContinue() {
                return !mCanceled;
            }
            
            @Override
            public void transferred(long currentPos) {
                if (callback != null) {
                    try {
                        // Callback errors are printed and swallowed so a failing IPC callback
                        // cannot abort the transfer.
                        callback.resDownloadFileProgress(currentPos, fileId, localPath, sessionId);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        
        int res = 0;
        // Cancellation is checked before the service result, so a cancelled transfer reports 502
        // even if the server call also returned an error.
        if (mCanceled) {
            Log.w(TAG, "downloadFile canceled by user. item=" + sessionId);
            res = 502;
        } else {
            if (ret.getErrorCode() == 0) {
                res = 0;
            } else {
                res = getCloudAgentErrorCode(ret.getErrorCode());
                Log.w(TAG, "downloadFile fail errorCode = " + res + ", message = " + ret.getMessage());
            }   
        }
        
        if (callback != null) {
            try {
                callback.resDownloadFileComplete(res, fileId, localPath, sessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Uploads a local file into the folder with the given local id, then fetches the new file's
     * metadata and inserts or updates its local row. newFileId stays 0 in every failure path and
     * is passed to the completion callback.
     */
    public void uploadFile(final String sessionId, final String localPath, final long parentId, final String filename, final IUploadCallback callback) {
        Log.v(TAG, "uploadFile(): " + sessionId + "," + localPath + "," + parentId + "," + filename);
        long newFileId = 0;
        File file = new File(localPath);
        long uploadlimit = getLimitOfUpload(mAccountId);
        // The limit branch is taken only when a callback is present, answering with code 507 and
        // no transfer. For example, a 5 MB file against a 2 MB limit stops here; with a null
        // callback the upload goes ahead.
        if (file.length() > uploadlimit && callback != null) {
            try {
                callback.resUploadFileComplete(507, localPath, parentId, sessionId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String parentServerId = getFileId(parentId);
            FileInfoResponse ret = mFoxCloudClient.uploadFile(localPath, parentServerId, filename, new FoxDriverUploadProgressListener() {
                @Override
                public boolean toContinue() {
                    return !mCanceled;
                }

                @Override
                public void transferred(long currentPos) {
                    if (callback != null) {
                        try {
                            callback.resUploadFileProgress(currentPos, localPath, parentId, sessionId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            int res = 0;
            if (mCanceled) {
                Log.w(TAG, "uploadFile canceled by user. item=" + sessionId);
                res = 502;
            } else {
                if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                    // The upload response is followed by a separate metadata fetch, and the local
                    // row is built from that second response.
                    FileInfoResponse retMeta = mFoxCloudClient.getMetaData(ret.getCommonFileInfo().getFileId());
                    if (retMeta.getSimplefiedResponse().getErrorCode() == 0) {
                        res = 0;
                        // A -2 from checkExist means no local row has this server id, so a new row
                        // is inserted and its id is parsed from the returned URI; otherwise the
                        // existing row is overwritten, which handles re-uploads that replace a
                        // known file.
                        long localFileId = checkExist(mFileUri, retMeta.getCommonFileInfo().getFileId());
                        if (localFileId == -2) {
                            ContentValues cv = convertFileInfo(retMeta.getCommonFileInfo(), parentId).getContentValues();
                            Uri insertUri = mContentResolver.insert(mFileUri, cv);
                            newFileId = Long.parseLong(insertUri.getLastPathSegment());
                        } else {
                            ContentValues cv = convertFileInfo(retMeta.getCommonFileInfo(), parentId).getContentValues();
                            String selection = "_id=?";
                            String[] selectionArgs = {Long.toString(localFileId)};
                            mContentResolver.update(mFileUri, cv, selection, selectionArgs);
                            newFileId = localFileId;
                        }
                    } else {
                        // The upload itself worked but the metadata fetch failed, so the generic
                        // code 1 is reported and no local row is written.
                        res = 1;
                    }
                } else {
                    res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                    Log.w(TAG, "uploadFile fail errorCode = " + ret.getSimplefiedResponse().getErrorCode() + ", message = "
                            + ret.getSimplefiedResponse().getMessage());
                }   
            }
            
            if (callback != null) {
                try {
                    callback.resUploadFileComplete(res, localPath, parentId, sessionId, newFileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Fetches a server-rendered thumbnail as Base64, decodes it to a Bitmap, and re-encodes it as
     * a JPEG at quality 100 into the destination path. The result code defaults to 1 and stays 1
     * when the client returns null.
     */
    public Bundle getThumbnail(long sourceId, int width, int height, String destination) {
        Log.v(TAG, "getThumbnail(): " + mAccountId + "," + sourceId + "," + width + "," + height + "," + destination);
        int res = 1;
        String serverFileId = getFileId(sourceId);
        ThumbnailResponse ret = mFoxCloudClient.getThumbnail(serverFileId, width, height);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                byte[] decodedBytes = Base64.decode(ret.getStrBase64(), Base64.DEFAULT);  
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                
                FileOutputStream fileOutPutStream = null;
                try {
                    // The output file is opened before the bitmap check, so when decoding gives no
                    // bitmap an empty file is left at the destination and the code is still 0.
                    fileOutPutStream = new FileOutputStream(destination);
                    if (bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        fileOutPutStream.write(baos.toByteArray());
                        fileOutPutStream.flush();
                    } else {
                        Log.e(TAG, "Can not make image thumbnail path:[] due to image Bitmap is null");
                    }
                    res = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    res = 1;
                } finally {
                    if (fileOutPutStream != null) {
                        try {
                            fileOutPutStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "getThumbnail fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }

        return CloudNodeResponse.packetThumbnail(mAccountId, sourceId, destination, res);
    }

    /**
     * Deletes the given local ids on the server in one batch and, only on success, removes the
     * same rows locally. A null response leaves the code at 1 and the local rows untouched.
     */
    public Bundle deleteFile(long[] idList) {
        Log.v(TAG, "deleteFile(): " + mAccountId);
        int res = 1; 
        String[] idServerList = new String[idList.length];
        for(int i=0;i<idList.length;i++){
            idServerList[i] = getFileId(idList[i]);
        }
        
        SimplefiedResponse ret = mFoxCloudClient.deleteFile(idServerList);
        if (ret != null) {
            if (ret.getErrorCode() == 0) {
                // Builds a comma-joined IN list from the numeric ids; e.g. {4, 7} gives "_id IN
                // (4,7)". The values are longs, so only digits, minus signs and commas reach the
                // SQL text.
                StringBuilder ids = new StringBuilder();
                for (int i=0; i< idList.length ; i++) {
                    if (i == 0) {
                        ids.append(Long.toString(idList[i]));
                    } else {
                        ids.append("," + Long.toString(idList[i]));
                    }
                }
                String selection = "_id IN (" + ids.toString() + ")";
                mContentResolver.delete(mFileUri, selection, null);
                res = 0;
            } else {
                res = getCloudAgentErrorCode(ret.getErrorCode());
                Log.w(TAG, "deleteFile fail errorCode = " + res + ", message = " + ret.getMessage());
            }
        }

        return CloudNodeResponse.packetDeleteFileResponse(mAccountId, idList, res);
    }

    /**
     * Creates the folder remotely, fetches its metadata, and inserts a local row under the given
     * parent. newFolderId stays -1 unless that insert happens; no existence check is made before
     * the insert, unlike uploadFile.
     */
    public Bundle createFolder(long parentId, String newFolderName) {
        Log.v(TAG, "createFolder(): " + mAccountId + "," + parentId + "," + newFolderName);
        long newFolderId = -1;
        int res = 1;
        String parentServerId = getFileId(parentId);
        FileInfoResponse ret = mFoxCloudClient.createFolder(newFolderName, parentServerId);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                FileInfoResponse retMeta = mFoxCloudClient.getMetaData(ret.getCommonFileInfo().getFileId());
                if (retMeta.getSimplefiedResponse().getErrorCode() == 0) {
                    res = 0;
                    ContentValues cv = convertFileInfo(retMeta.getCommonFileInfo(), parentId).getContentValues();
                    Uri insertUri = mContentResolver.insert(mFileUri, cv);
                    newFolderId = Long.parseLong(insertUri.getLastPathSegment());
                } else {
                    res = 1;
                }
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "createFolder fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }

        return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentId, newFolderName, newFolderId, res);
    }

    /**
     * The rename call needs both the item's and its parent's server ids, so both are resolved from
     * local rows first. After success the metadata is fetched again to update path and times in
     * the existing local row.
     */
    public Bundle renameFile(long id, String filename) {
        Log.w(TAG, "renameFile(): " + mAccountId + ", " + id + ", " + filename);
        int res = 1; 
        String serverFileId = getFileId(id);
        String parentServerId = getParentId(id);
        Log.w(TAG, "serverParentId: " + parentServerId);
        Log.w(TAG, "serverFileId: " + serverFileId);
        Log.w(TAG, "newFileNam: " + filename);
        FileInfoResponse ret = mFoxCloudClient.renameFile(parentServerId, serverFileId, filename);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                // update new file path
                FileInfoResponse retMeta = mFoxCloudClient.getMetaData(serverFileId);
                if (retMeta.getSimplefiedResponse().getErrorCode() == 0) {
                    res = 0;
                    CommonFileInfo info = retMeta.getCommonFileInfo();
                    // The local parent id is taken from the returned parent server id: "0" maps to
                    // 0, and a parent with no local row maps to -2, which is then stored as the
                    // row's parent.
                    ContentValues cv = convertFileInfo(info, checkExist(mFileUri, info.getParentId())).getContentValues();
                    
                    String selection = "_id=?";
                    String[] selectionArgs = {Long.toString(id)};
                    mContentResolver.update(mFileUri, cv, selection, selectionArgs);
                } else {
                    res = 1;
                }
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "rename fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }
        
        return CloudNodeResponse.packetRenameFileResponse(mAccountId, id, filename, res);
    }

    /**
     * Copies the items on the server into the target folder, then re-lists that folder through
     * fileListUtil so the new copies appear locally. The source rows are left as they are.
     */
    public Bundle copyFile(long[] idList, long targetId, FileListUtil fileListUtil) {
        Log.w(TAG, "copyFile(): " + mAccountId + ", target=" + targetId);
        int res = 1; 
        
        String[] idServerList = new String[idList.length];
        for(int i=0;i<idList.length;i++){
            idServerList[i] = getFileId(idList[i]);
        }
        
        String newParentId = getFileId(targetId);
        FileInfoResponse ret = mFoxCloudClient.copyFile(newParentId, idServerList);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                res = 0;
                // sync destination folder
                fileListUtil.fileList(mAccountId, targetId, false, null);
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "copyFile fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }
        
        return CloudNodeResponse.packetCopyMoveFile(mAccountId, idList, targetId, res);
    }

    /**
     * Moves the items on the server, deletes their local rows, then re-lists the target folder so
     * they come back under their new parent. The delete runs before the re-list so no stale rows
     * with the old parent stay behind.
     */
    public Bundle moveFile(long[] idList, long targetId, FileListUtil fileListUtil) {
        Log.v(TAG, "moveFile(): " + mAccountId + ", target=" + targetId);
        int res = 1;
        
        String[] idServerList = new String[idList.length];
        for(int i=0;i<idList.length;i++){
            idServerList[i] = getFileId(idList[i]);
        }

        String newParentId = getFileId(targetId);
        FileInfoResponse ret = mFoxCloudClient.moveFile(newParentId, idServerList);
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                // delete file from local database
                StringBuilder sb = new StringBuilder();
                for (int i=0; i< idList.length ; i++) {
                    if (i == 0) {
                        sb.append(Long.toString(idList[i]));
                    } else {
                        sb.append("," + Long.toString(idList[i]));
                    }
                }            
                String selection = "_id IN (" + sb.toString() + ")";
                mContentResolver.delete(mFileUri, selection, null);
                res = 0;
                // sync destination folder
                fileListUtil.fileList(mAccountId, targetId, false, null);
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "moveFile fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }

        return CloudNodeResponse.packetCopyMoveFile(mAccountId, idList, targetId, res);
    }

    /**
     * Returns used, free and total space from a single quota call; e.g. quota 100 and used 30 give
     * available 70. The account name stays empty when the account lookup returns null.
     */
    public Bundle getQuota() {
        Log.v(TAG, "getQuota()");

        int res = 1;
        long usage = 0L;
        long available = 0L;
        long quota = 0L;
        String accountName = "";
        QuotaResponse ret = mFoxCloudClient.getQuota();
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                res = 0;
                usage = ret.getUsed();
                available = ret.getQuota() - ret.getUsed();
                quota = ret.getQuota();
                if(CloudNodeUtil.getCloudAccount(mContext, mAccountId) != null)
                    accountName = CloudNodeUtil.getCloudAccount(mContext, mAccountId).accountName;
            } else {
                res = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "getQuota fail errorCode = " + res + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        }

        return CloudNodeResponse.packetQuota(mAccountId, accountName, usage, available, quota, res);
    }

    /**
     * Requests a share link for one file and returns its download URL, or an empty string for a
     * null response or any service error; the error is only logged.
     */
    public String getSharedUrl(long id) {
        Log.v(TAG, "getSharedUrl()");
        String url = "";
        String serverFileId = getFileId(id);
        ShareDownloadResponse ret = mFoxCloudClient.getSharedUrl("testToken", "testPassword" , new String[] {serverFileId});
        if (ret != null) {
            if (ret.getSimplefiedResponse().getErrorCode() == 0) {
                url = ret.getDownloadURL();
                Log.v(TAG, "getSharedUrl()" + url);
            } else {
                int errcode = getCloudAgentErrorCode(ret.getSimplefiedResponse().getErrorCode());
                Log.w(TAG, "getSharedUrl fail errorCode = " + errcode + ", message = " + ret.getSimplefiedResponse().getMessage());
            }
        } else {
            Log.w(TAG, "getSharedUrl() fail to get server response");
        }
        return url;
    }

    // Returns -2 when the server file is not known locally, 0 for the root.
    public long checkExist(Uri uri, String serverFileId) {
        long localFileId = -2;
        if (serverFileId.equals("0")) {
            localFileId = 0;
        } else {
            String[] projection = { "_id" };
            String selection = "server_id=?";
            String[] selectionArgs = new String[] { serverFileId };
            Cursor c = null;
            try {
                c = mContentResolver.query(uri, projection, selection, selectionArgs, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    localFileId = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return localFileId;
    }

    /**
     * Static form of the mapping used in getFileList: folders by mime type, service second
     * timestamps scaled to milliseconds, server id added to the row values. The caller supplies
     * the local parent id because the service only knows the remote parent.
     */
    public static FileInfo convertFileInfo(CommonFileInfo foxFileInfo, long parent_id_local) {
        boolean isDir = foxFileInfo.getMimeType().equals("application/apps.folder");
        FileInfo fileInfo = new FileInfo(
                foxFileInfo.getPath(), // path
                isDir, // isDir
                parent_id_local, // parentId
                foxFileInfo.getSize(), // size
                new Date(foxFileInfo.getMtime() * 1000L).getTime(), // mDate
                new Date(foxFileInfo.getCtime() * 1000L).getTime()); // cDate
        fileInfo.getContentValues().put("server_id", foxFileInfo.getFileId());

        return fileInfo;
    }
    
    /**
     * Converts service error codes into the agent's codes; any code not listed becomes 1. The
     * expired-authorization case also posts a re-login notification for this account, so each call
     * that maps that code shows the notification again.
     */
    private int getCloudAgentErrorCode (int errorCode) {
        int syncAdapterErrorCode = 0;
        switch (errorCode) {
         case FoxCloudErrorCode.NOT_AN_IMAGE_FILE:
             syncAdapterErrorCode = 101;
             break;
         case FoxCloudErrorCode.AUTHORIZATION_REQUIRED:
             syncAdapterErrorCode = 501;
             break;
         case FoxCloudErrorCode.AUTHORIZATION_EXPIRED:
             syncAdapterErrorCode = 505;
             CloudNodeUtils.showAuthFailNotification(mContext, mAccountId, R.drawable.foxcloud_ic_launcher, R.string.message_foxcloud_tips, R.string.foxcloud_relogin_message);
             break;
         case FoxCloudErrorCode.FILE_DOES_NOT_EXIST:
             syncAdapterErrorCode = 100;
             break;
         case FoxCloudErrorCode.FILE_HAS_EXISTED:
             syncAdapterErrorCode = 504;
             break;
         default:
             syncAdapterErrorCode = 1;
             break;   
        }
        
        return syncAdapterErrorCode;
    }
}
