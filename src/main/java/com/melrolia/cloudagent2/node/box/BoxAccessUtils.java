/*
 * Holds one authenticated BoxAndroidClient per account and saves refreshed tokens back into the
 * account record. Each public operation first reads the local row through getRow (Box id, path,
 * format, parent), calls the SDK, and then inserts, updates or deletes rows to match Box's answer.
 * Every exception is turned into a status code by status(e). Downloads and uploads share a single
 * mTransferThread and one reusable listener of each kind, so an instance runs one transfer at a
 * time. Cancel sets the listener's flag and interrupts that thread, while startTransfer and
 * endTransfer, under the same lock, mark when an interrupt is allowed.
 */
package com.melrolia.cloudagent2.node.box;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderDeleteRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxImageRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemCopyRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one Box account's remote jobs through the Box SDK and mirrors their results into the
 * account's rows in BoxCloudProvider, whose server_id holds the Box id (root row 0 is Box folder
 * "0"). Status codes: 0 success, 1 failure, 100 not found, 200 network error, 501 not logged in,
 * 502 canceled by user, 504 already exists.
 */
public class BoxAccessUtils
{
    private final String TAG = "BoxAccessUtils" ;

    private Context mContext ;
    private long mAccountId ;
    private ContentResolver mContentResolver ;
    private BoxAndroidClient mClient ;
    /**
     * Reused for every download; downloadFile loads its fields for the current item before each
     * transfer starts.
     */
    private final DownloadFileTransferListener mDownloadListener = new DownloadFileTransferListener() ;
    /**
     * Reused for every upload in the same way; uploadFile loads its fields first.
     */
    private final UploadFileTransferListener mUploadListener = new UploadFileTransferListener() ;
    /** The thread running a transfer; the SDK stops a transfer when its thread is interrupted. */
    private Thread mTransferThread ;

    public BoxAccessUtils(Context context, long accountId, String accessToken, String refreshToken)
    {
        mContext = context ;
        mAccountId = accountId ;
        mContentResolver = context.getContentResolver() ;
        Map<String, Object> token = new HashMap<String, Object>() ;
        token.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, accessToken) ;
        token.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, refreshToken) ;
        // The client is built from the app's client id and secret only, and the stored token pair
        // is applied on the next line before any request is made.
        mClient = new BoxAndroidClient(BoxCloudConstants.CLIENT_ID, BoxCloudConstants.CLIENT_SECRET, null, null, null) ;
        mClient.authenticate(new BoxOAuthToken(token)) ;
        // The SDK refreshes an expired access token by itself; the new pair is stored with the account.
        mClient.addOAuthRefreshListener(new OAuthRefreshListener() {
            @Override
            public void onRefresh(IAuthData auth)
            {
                try
                {
                    CloudServiceProxy proxy = new CloudServiceProxy(mContext) ;
                    CloudAccountInfo account = proxy.getCloudAccountInfoById(mAccountId) ;
                    account.accessToken = auth.getAccessToken() ;
                    account.refreshToken = auth.getRefreshToken() ;
                    // data1 holds the expiry time in epoch milliseconds; for example, expiresIn
                    // 3600 is stored as the current time plus 3,600,000.
                    account.data1 = Long.toString(System.currentTimeMillis() + auth.getExpiresIn() * 1000L) ;
                    // Any failure here, including a missing account record (which gives a
                    // NullPointerException), is only printed and does not reach the SDK call that
                    // triggered the refresh.
                    proxy.updateAccount(mAccountId, account) ;
                }
                catch (Exception e)
                {
                    e.printStackTrace() ;
                }
            }
        }) ;
    }

    public FileListUtil.ListFileResult getFileList(long folderId)
    {
        FileListUtil.ListFileResult result = new FileListUtil.ListFileResult() ;
        ArrayList<FileInfo> list = new ArrayList<FileInfo>() ;
        try
        {
            // folder[0] is the Box id and folder[1] the local path; if the row is missing, getRow
            // returns null and the NullPointerException that follows maps to status 1.
            String[] folder = getRow(folderId) ;
            BoxCollection page ;
            do
            {
                // Pages of up to 1000 entries, each starting where the list ends; 2500 items take
                // requests at offsets 0, 1000 and 2000.
                BoxPagingRequestObject request = BoxPagingRequestObject.pagingRequestObject(1000, list.size()) ;
                // Requests the fields convertFileInfo reads, besides the id and type Box always
                // sends.
                request.getRequestExtras().addFields(Arrays.asList("name", "size", "created_at", "modified_at")) ;
                page = mClient.getFoldersManager().getFolderItems(folder[0], request) ;
                for (BoxTypedObject entry : page.getEntries())
                {
                    // Each entry is cast to BoxItem; an entry of any other kind throws and fails
                    // the whole listing with status 1.
                    list.add(convertFileInfo((BoxItem) entry, folderId, folder[1])) ;
                }
            }
            while (!page.getEntries().isEmpty() && list.size() < page.getTotalCount()) ;
            result.fileInfoList = list.toArray(new FileInfo[0]) ;
            result.status = 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "getFileList()", e) ;
            result.status = status(e) ;
        }
        return result ;
    }

    public Bundle createFolder(long parentId, String folderName)
    {
        int status ;
        // Stays -1 in the response when the folder could not be created or recorded.
        long newFileId = -1 ;
        try
        {
            String[] parent = getRow(parentId) ;
            BoxItem folder = mClient.getFoldersManager().createFolder(BoxFolderRequestObject.createFolderRequestObject(folderName, parent[0])) ;
            // The new row id, parsed from the Uri the insert returns.
            newFileId = insert(folder, parentId, parent[1]) ;
            status = 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "createFolder()", e) ;
            status = status(e) ;
        }
        return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentId, folderName, newFileId, status) ;
    }

    /** Deletes each item and its row; the status is that of the last failure, or 0. */
    public int deleteFile(long[] fileIds)
    {
        // Each id is tried in turn; with ids a, b and c, where b fails with 404 and c succeeds,
        // the result is 100.
        int status = 0 ;
        for (long fileId : fileIds)
        {
            try
            {
                String[] row = getRow(fileId) ;
                // The format column decides which Box endpoint is called.
                if (type(row) == BoxResourceType.FOLDER)
                {
                    // true deletes the folder even when it still has contents.
                    mClient.getFoldersManager().deleteFolder(row[0], BoxFolderDeleteRequestObject.deleteFolderRequestObject(true)) ;
                }
                else
                {
                    mClient.getFilesManager().deleteFile(row[0], new BoxDefaultRequestObject()) ;
                }
                // The row is removed only after Box has accepted the delete, so a failed delete
                // keeps it.
                mContentResolver.delete(BoxCloudProvider.getFileContentUri(mAccountId), BaseColumns._ID + "=?", new String[] { Long.toString(fileId) }) ;
            }
            catch (Exception e)
            {
                Log.e(TAG, "deleteFile()", e) ;
                status = status(e) ;
            }
        }
        return status ;
    }

    public int rename(long fileId, String newName)
    {
        try
        {
            String[] row = getRow(fileId) ;
            // Box's updated item is written back to the row. Its parent id comes from row[3], and
            // its path is rebuilt from the old path's directory, so "/Docs/a.txt" renamed to b.txt
            // becomes "/Docs/b.txt".
            BoxItem item = mClient.getBoxItemsManager().updateItemInfo(row[0], BoxItemRequestObject.getRequestObject().setName(newName), type(row)) ;
            update(fileId, item, Long.parseLong(row[3]), new File(row[1]).getParent()) ;
            return 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "rename()", e) ;
            return status(e) ;
        }
    }

    public Bundle copy(long[] fileIds, long targetFolderId)
    {
        return copyOrMove(fileIds, targetFolderId, true) ;
    }

    public Bundle move(long[] fileIds, long targetFolderId)
    {
        return copyOrMove(fileIds, targetFolderId, false) ;
    }

    /** A copy gets a new row under the target folder; a moved item keeps its row. */
    private Bundle copyOrMove(long[] fileIds, long targetFolderId, boolean copy)
    {
        int status = 0 ;
        for (long fileId : fileIds)
        {
            try
            {
                // The target row is looked up again for every id, so a missing target fails each
                // item separately with status 1.
                String[] target = getRow(targetFolderId) ;
                String[] row = getRow(fileId) ;
                if (copy)
                {
                    // Box's new copy is inserted as a new row under the target folder; the source
                    // row is left as it is.
                    insert(mClient.getBoxItemsManager().copyItem(row[0], BoxItemCopyRequestObject.copyItemRequestObject(target[0]), type(row)), targetFolderId, target[1]) ;
                }
                else
                {
                    // Setting the parent moves the item on Box, and the existing row then gets the
                    // new parent id and path.
                    update(fileId, mClient.getBoxItemsManager().updateItemInfo(row[0], BoxItemRequestObject.getRequestObject().setParent(target[0]), type(row)), targetFolderId, target[1]) ;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "copyOrMove()", e) ;
                status = status(e) ;
            }
        }
        // As in deleteFile, the status reported is that of the last failing item, or 0.
        return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIds, targetFolderId, status) ;
    }

    public Bundle getThumbnail(long fileId, int width, int height, String savePath)
    {
        int status ;
        try
        {
            // Width and height are upper bounds on the preview size.
            BoxImageRequestObject request = BoxImageRequestObject.previewRequestObject().setMaxWidth(width).setMaxHeight(height) ;
            // The PNG stream is written to savePath, replacing any file already there.
            FileUtils.copyInputStreamToFile(mClient.getFilesManager().downloadThumbnail(getRow(fileId)[0], "png", request), new File(savePath)) ;
            status = 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "getThumbnail()", e) ;
            status = status(e) ;
        }
        return CloudNodeResponse.packetThumbnail(mAccountId, fileId, savePath, status) ;
    }

    public Bundle getQuota()
    {
        try
        {
            BoxUser user = mClient.getUsersManager().getCurrentUser(new BoxDefaultRequestObject()) ;
            // Free space is total minus used; for example, 10 GB total with 4 GB used is reported
            // as 6 GB free.
            long total = user.getSpaceAmount().longValue() ;
            long used = user.getSpaceUsed().longValue() ;
            return CloudNodeResponse.packetQuota(mAccountId, user.getLogin(), used, total - used, total, 0) ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "getQuota()", e) ;
            // A failure still gives a quota Bundle, with an empty login, zero sizes and the mapped
            // status.
            return CloudNodeResponse.packetQuota(mAccountId, "", 0, 0, 0, status(e)) ;
        }
    }

    /** Revokes the token at Box; true when Box accepted it. */
    public boolean logout(String accessToken)
    {
        try
        {
            mClient.getOAuthManager().revokeOAuth(accessToken, BoxCloudConstants.CLIENT_ID, BoxCloudConstants.CLIENT_SECRET) ;
            return true ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Logout()", e) ;
            return false ;
        }
    }

    /** Downloads the item to targetFilePath; a failed or canceled download leaves no file. */
    public void downloadFile(String itemId, long sourceFileId, String targetFilePath, IDownloadCallback callback)
    {
        int status ;
        mDownloadListener.callback = callback ;
        mDownloadListener.downloadItemId = itemId ;
        mDownloadListener.sourceFileId = sourceFileId ;
        mDownloadListener.targetFilePath = targetFilePath ;
        try
        {
            // The row is read before startTransfer, so a missing row fails before mTransferThread
            // is ever set.
            String serverId = getRow(sourceFileId)[0] ;
            startTransfer() ;
            mClient.getFilesManager().downloadFile(serverId, new File(targetFilePath), mDownloadListener, new BoxDefaultRequestObject()) ;
            status = 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "downloadFile()", e) ;
            // A cancel is reported as 502 whatever exception the interrupt caused.
            status = mDownloadListener.mCancelled ? 502 : status(e) ;
        }
        finally
        {
            // Always runs, so an interrupt from a cancel cannot carry over to the next task on
            // this thread.
            endTransfer() ;
        }
        if (status != 0)
        {
            // Any non-zero status removes whatever part of the file was written.
            new File(targetFilePath).delete() ;
        }
        try
        {
            // The callback must not be null, because only RemoteException is caught here.
            callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId) ;
        }
        catch (RemoteException e)
        {
            e.printStackTrace() ;
        }
    }

    /**
     * Synchronized with startTransfer and endTransfer, so the interrupt reaches a thread only
     * while its transfer is running.
     */
    public synchronized void cancelDownload()
    {
        mDownloadListener.mCancelled = true ;
        interruptTransfer() ;
    }

    public void uploadFile(String itemId, String sourceFilePath, long targetFolderId, String targetFileName, IUploadCallback callback)
    {
        int status ;
        // Stays -1 in the callback when the upload or its row insert fails.
        long newFileId = -1 ;
        mUploadListener.callback = callback ;
        mUploadListener.uploadItemId = itemId ;
        mUploadListener.sourceFilePath = sourceFilePath ;
        mUploadListener.targetFolderId = targetFolderId ;
        try
        {
            String[] folder = getRow(targetFolderId) ;
            startTransfer() ;
            BoxItem file = mClient.getFilesManager().uploadFile(BoxFileUploadRequestObject.uploadFileRequestObject(folder[0], targetFileName, new File(sourceFilePath)).setListener(mUploadListener)) ;
            // The uploaded file gets a new row under the target folder, with a path built from
            // folder[1] and the Box name.
            newFileId = insert(file, targetFolderId, folder[1]) ;
            status = 0 ;
        }
        catch (Exception e)
        {
            Log.e(TAG, "uploadFile()", e) ;
            // As with downloads, a cancel is reported as 502 whatever the exception was.
            status = mUploadListener.mCancelled ? 502 : status(e) ;
        }
        finally
        {
            endTransfer() ;
        }
        try
        {
            // The callback is called on every path; as in downloadFile, a null callback is not
            // handled.
            callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, newFileId) ;
        }
        catch (RemoteException e)
        {
            e.printStackTrace() ;
        }
    }

    public synchronized void cancelUpload()
    {
        mUploadListener.mCancelled = true ;
        interruptTransfer() ;
    }

    /** A cancel that came before the transfer started interrupts it at once. */
    private synchronized void startTransfer()
    {
        // Records the running thread so that a cancel arriving now can interrupt it.
        mTransferThread = Thread.currentThread() ;
        if (mDownloadListener.mCancelled || mUploadListener.mCancelled)
        {
            interruptTransfer() ;
        }
    }

    /** Clears a cancel's interrupt, so the pooled thread runs its next task normally. */
    private synchronized void endTransfer()
    {
        // After this, a late cancel finds no thread to interrupt.
        mTransferThread = null ;
        // Thread.interrupted() clears the flag and ignores its value.
        Thread.interrupted() ;
    }

    /**
     * Called only from synchronized methods, so mTransferThread cannot change while it runs.
     */
    private void interruptTransfer()
    {
        if (mTransferThread != null)
        {
            mTransferThread.interrupt() ;
        }
    }

    private int status(Exception e)
    {
        if (e instanceof BoxServerException)
        {
            int code = ((BoxServerException) e).getStatusCode() ;
            // Box 404 maps to 100, 409 to 504, 401 to 501, and every other server code to 1.
            return code == 404 ? 100 : code == 409 ? 504 : code == 401 ? 501 : 1 ;
        }
        if (e instanceof AuthFatalFailureException)
        {
            return 501 ;
        }
        // Other REST failures count as network errors (200); anything else, such as a
        // NullPointerException from a missing row, maps to 1.
        return e instanceof BoxRestException ? 200 : 1 ;
    }

    /** The row's server_id, _data, format and parent; null when there is no such row. */
    private String[] getRow(long fileId)
    {
        // The query is not wrapped in a try here, so its exceptions go to the caller's catch.
        Cursor cursor = mContentResolver.query(BoxCloudProvider.getFileContentUri(mAccountId),
                new String[] { "server_id", "_data", "format", "parent" }, BaseColumns._ID + "=?",
                new String[] { Long.toString(fileId) }, null) ;
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                // The order is server_id, _data, format, parent, which is the indexing that every
                // caller relies on.
                return new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) } ;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close() ;
            }
        }
        return null ;
    }

    private BoxResourceType type(String[] row)
    {
        // MTP's association format marks a folder; any other value, or a non-numeric one that
        // throws, is never treated as a folder.
        return Integer.parseInt(row[2]) == MtpConstants.FORMAT_ASSOCIATION ? BoxResourceType.FOLDER : BoxResourceType.FILE ;
    }

    private long insert(BoxItem item, long parentId, String parentPath)
    {
        Uri uri = mContentResolver.insert(BoxCloudProvider.getFileContentUri(mAccountId), convertFileInfo(item, parentId, parentPath).getContentValues()) ;
        // The new row id is the number at the end of the Uri the provider returns.
        return Long.parseLong(uri.getLastPathSegment()) ;
    }

    private void update(long fileId, BoxItem item, long parentId, String parentPath)
    {
        mContentResolver.update(BoxCloudProvider.getFileContentUri(mAccountId), convertFileInfo(item, parentId, parentPath).getContentValues(),
                BaseColumns._ID + "=?", new String[] { Long.toString(fileId) }) ;
    }

    /** The item's row: its path under the parent's path, with the Box id as server_id. */
    private FileInfo convertFileInfo(BoxItem item, long parentId, String parentPath)
    {
        Date modified = item.dateModifiedAt() ;
        Date created = item.dateCreatedAt() ;
        // The path is the parent path plus the item name, so parent "/Docs" and name "a.txt" give
        // "/Docs/a.txt". Type "folder" marks a folder, and a missing size or date becomes 0.
        FileInfo info = new FileInfo(new File(parentPath, item.getName()).getPath(), "folder".equals(item.getType()), parentId,
                item.getSize() == null ? 0 : item.getSize().longValue(),
                modified == null ? 0 : modified.getTime(), created == null ? 0 : created.getTime()) ;
        // Adds the Box id to the values the row will be written with, so later getRow calls can
        // find the item on Box.
        info.getContentValues().put("server_id", item.getId()) ;
        return info ;
    }
}
