/*
 * Runs file operations against the cloud storage API at API_HOST for one account and mirrors their
 * results into that account's local file table. Each remote operation first looks up the item's
 * server path in the `_data` column by row id, URL-transforms it, calls an endpoint such as
 * /0/list or /0/move through KanboxHttpUtils with the account's access token, and parses the
 * one-line JSON reply. When the server confirms a change, the matching rows are inserted, updated
 * or deleted through the ContentResolver, so per-item operations depend on the rows written by
 * earlier listings. Outcomes are returned as integer status codes or packed into Bundles by
 * CloudNodeResponse. Uploads and downloads share the cancel flag and connection fields with
 * cancel(), which can be called from another thread.
 */
package com.melrolia.cloudagent2.node.kanbox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.cloudagent2.node.util.HttpConnectionBuilder;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one account's token and id. Operations that use the account report status 501 when it is
 * null, 504 for a name clash or a server error status, 502 after a cancel, 1 for other failures
 * and 0 for success.
 */
public class KanboxAccessUtil {

    private final static String TAG = "KanboxAccessUtil";
    /**
     * The base URL comes from a system property, with a built-in default when the property is
     * unset.
     */
    static final String API_HOST = System.getProperty("kanbox.api", "https://api.kanbox.com");
    /**
     * This reads the same property key as API_HOST, so once that property is set both hosts take
     * its value. Only when it is unset do uploads go to the separate default upload host.
     */
    private static final String UPLOAD_HOST = System.getProperty("kanbox.api", "https://api-upload.kanbox.com");
    /**
     * Gates stack traces and verbose logging only; no operation's result depends on it.
     */
    private final boolean DEBUG = true;
    private ContentResolver mContentResolver;
    private Context mContext;
    /**
     * Selects the file-table URI from KanboxCloudProvider and the CloudAccountInfo that quota()
     * reads. It stays 0 when the single-argument constructor is used.
     */
    private long mAccountId;
    /**
     * Supplies the access token sent with each request. The account-using operations check it
     * first and return 501 when it is null.
     */
    private KanboxAccount currentAccount;
    /**
     * Set to true only by cancel(). It is polled by the upload callback and checked after each
     * transfer to turn its result into 502. downloadFile clears it at its start.
     */
    private boolean mCanceled = false;
    /**
     * Kept in a field so cancel() can disconnect the transfer in progress. It is null until the
     * first upload, and cancel() catches the resulting exception.
     */
    private HttpURLConnection uploadConnection;
    private HttpURLConnection downloadConnection;

    /**
     * Leaves currentAccount null, so the account-using operations return 501; addAccount and
     * convertAccount work without an account.
     */
    public KanboxAccessUtil(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    public KanboxAccessUtil(Context context, long accountId, KanboxAccount acc) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mAccountId = accountId;
        currentAccount = acc;
    }

    /**
     * Registers the account with the account service. If an existing account of the same cloud
     * type has a name equal, ignoring case, to the email or phone, the first such match is updated
     * and the method returns; otherwise a new account is added. Failures are only printed.
     */
    public void addAccount(KanboxAccount acc) {
        try {
            CloudAccountInfo[] accounts = new CloudServiceProxy(mContext).
                    getCloudAccountInfosByType("com.melrolia.cloudagent2.node.kanbox");
            // The converted account is built before the search so the same object serves either
            // the update or the add.
            CloudAccountInfo account = convertAccount(acc);

            for (CloudAccountInfo a : accounts) {
                if ((a.accountName != null) && (a.accountName.equalsIgnoreCase(acc.email)
                        || a.accountName.equalsIgnoreCase(acc.phone))
                        ) {
                    new CloudServiceProxy(mContext).updateAccount(a.id, account);
                    Log.d(TAG, "Had logged in!");
                    return;
                }
            }
            if (account != null) {
                new CloudServiceProxy(mContext).addAccount(account);
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Copies the username into all three name fields and the tokens unchanged. The quota strings
     * go into data1 (total) and data2 (used), which quota() later parses back as longs. No
     * password is kept.
     */
    public static CloudAccountInfo convertAccount(KanboxAccount acc) {
        CloudAccountInfo account = new CloudAccountInfo();
        account.accountName = acc.username;
        account.userName = acc.username;
        account.displayName = acc.username;
        account.cloudType = "com.melrolia.cloudagent2.node.kanbox";
        account.password = "";
        account.accessToken = acc.accessToken;
        account.refreshToken = acc.refreshToken;
        account.data1 = acc.quota_all;
        account.data2 = acc.quota_used;
        return account;
    }

    /**
     * Lists one folder. The status starts at 1, becomes 501 without an account, and becomes 0 for
     * any HTTP 200 whose JSON parses, whether the server reports ok, nochange or another status.
     * Entries are returned but not written to the table here; only the folder's hash is stored.
     */
    public FileListUtil.ListFileResult getFileList(long folderId) {
        FileListUtil.ListFileResult fileList = new FileListUtil.ListFileResult();
        fileList.status = 1;

        try {
            if (currentAccount == null) {
                fileList.status = 501;
                return fileList;
            } else {
                String path;
                // Folder id 0 is treated as the root "/" without a table lookup. getHashById still
                // queries the row with _id 0.
                if (folderId == 0) path = "/";
                else path = getPathById(folderId);
                // The hash stored from the previous listing is sent as ?hash= so the server can
                // answer "nochange". A null or empty hash omits the parameter and forces a full
                // listing.
                String hash = getHashById(folderId);
                String urlPath = KanboxHttpUtils.URLTransformer(path);
                String getInfoUrl = API_HOST + "/0/list" + urlPath +
                        ((!TextUtils.isEmpty(hash)) ? ("?hash=" + hash) : "");
                Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                HttpURLConnection conn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET",
                        currentAccount.accessToken, null);
                ArrayList<FileInfo> resultFileList = new ArrayList<FileInfo>();

                // getResponseCode sends the request. A connection error here jumps to the catch
                // and leaves the status at 1.
                int retCode = conn.getResponseCode();
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    // Only the first line of the body is parsed, so the JSON reply must arrive on
                    // a single line.
                    String result = bufferedReader.readLine();
                    JSONObject resultObj = new JSONObject(result);
                    String statusString = resultObj.getString("status");
                    if (statusString.equalsIgnoreCase("ok")) {
                        String newhash = resultObj.getString("hash");
                        JSONArray files = resultObj.getJSONArray("contents");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.getJSONObject(i);
                            String fullPath = file.getString("fullPath");
                            long fileSize = file.getLong("fileSize");
                            boolean isFolder = file.getBoolean("isFolder");
                            // The modification date is parsed with the pattern below. A parse
                            // failure is swallowed and leaves mTime at 0.
                            String modifyTime = file
                                    .getString("modificationDate");
                            String dateFormats[] = {
                                    "yyyy-MM-dd'T'HH:mm:ssZ"
                            };
                            // creationDate arrives in seconds and is scaled to milliseconds, for
                            // example 1500 becomes 1500000.
                            long cTime = file.getLong("creationDate") * 1000;

                            long mTime = 0;
                            try {
                                mTime = DateUtils.parseDate(modifyTime, dateFormats).getTime();
                            } catch (Exception e) {
                            }

                            // Each entry is given the listed folder's id as its parent.
                            FileInfo fileInfo = new FileInfo(fullPath, isFolder, folderId, fileSize, mTime, cTime);
                            ContentValues values = fileInfo.getContentValues();
                            // Tags the entry's content values with the folder's new hash.
                            values.put("file_sync1", newhash);
                            resultFileList.add(fileInfo);
                            // The result array is rebuilt after every entry, so it always holds
                            // the entries parsed so far. An empty listing leaves fileInfoList as
                            // this method received it.
                            fileList.fileInfoList = resultFileList.toArray(new FileInfo[0]);
                        }
                        // The new hash is saved on the folder row only once every entry parsed.
                        storeHash(folderId, newhash);
                    } else if (statusString.equalsIgnoreCase("nochange")) {
                        // If no change, directly return empty list.
                        Log.w(TAG, "Folder no change");
                    }
                    fileList.status = 0;
                } else {
                    Log.e(TAG, "error, retCode=" + retCode);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileList()", e);
            e.printStackTrace();
        }

        return fileList;
    }

    /**
     * Writes the listing hash into file_sync1 of the row whose _id is fileId. Failures are only
     * printed, so the next listing simply sends the old hash or none.
     */
    private void storeHash(Long fileId, String hash) {
        try {
            Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);

            ContentValues updates = new ContentValues();
            updates.put("file_sync1", hash);

            String where = "_id=?";
            String[] whereArgs = new String[]{Long.toString(fileId)};

            mContentResolver.update(uri, updates, where, whereArgs);
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Returns the `_data` column (the server path) of the row with this id, or null when the query
     * fails or finds no row. Callers pass the result straight into new File(...) or
     * URLTransformer.
     */
    private String getPathById(Long fileId) {
        if (DEBUG) Log.v(TAG, "getPathById: " + fileId);
        String path = null;
        Cursor cursor = null;
        cursor = getFileInfo(fileId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor
                            .getColumnIndex("_data"));
                    if (DEBUG) Log.v(TAG, "path id = " + path);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * Returns the parent column of the row, or -1 when no row is found. updateName uses it to
     * rebuild `_data` from the parent folder's path.
     */
    private long getParentById(Long fileId) {
        if (DEBUG) Log.v(TAG, "getPathById: " + fileId);
        long parentId = -1;
        Cursor cursor = null;
        cursor = getFileInfo(fileId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    parentId = cursor.getLong(cursor
                            .getColumnIndex("parent"));
                    if (DEBUG) Log.v(TAG, "path id = " + parentId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return parentId;
    }

    /**
     * Returns the hash stored by storeHash, or null when the folder has never been listed or the
     * row is missing.
     */
    private String getHashById(Long fileId) {
        if (DEBUG) Log.v(TAG, "getPathById: " + fileId);
        String hash = null;
        Cursor cursor = null;
        cursor = getFileInfo(fileId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    hash = cursor.getString(cursor
                            .getColumnIndex("file_sync1"));
                    if (DEBUG) Log.v(TAG, "hash id = " + hash);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return hash;
    }

    /**
     * Checks only the local table for a row whose `_data` equals the path, so it reflects the last
     * listing rather than the server. A failed query counts as not existing.
     */
    private boolean checkFileExist(String path) {
        if(DEBUG) Log.d(TAG, "checkFileExist()");
        Cursor cursor = null;
        int count;
        try {
            Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);

            String selection = "_data=?";
            String[] selectionArgs = new String[] {path};

            // A null cursor and an empty cursor both mean the path is not known.
            cursor = mContentResolver.query(uri, null, selection, selectionArgs, null);
            if(cursor == null || !cursor.moveToFirst()) {
                return false;
            } else {
                count = cursor.getCount();
                if(count > 0) return true;
            }
        } catch (Exception e) {
            if(DEBUG) e.printStackTrace();
            return false;
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        
        return false;
    }
    
    /**
     * Queries the row with this _id in the account's file table. It returns null if the query
     * throws, and otherwise the caller owns the cursor and must close it, as the three getters
     * above do in finally blocks.
     */
    private Cursor getFileInfo(Long fileId) {
        Cursor cursor = null;
        try {
            Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);

            String selection = "_id=?";
            String[] selectionArgs = new String[]{Long.toString(fileId)};

            cursor = mContentResolver.query(uri, null, selection, selectionArgs, null);
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Quota comes from the data1 (total) and data2 (used) strings stored by convertAccount, e.g.
     * 1000 and 250 give free 750.
     */
    public Bundle quota() {
        // The status stays 1 if the account service call throws RemoteException, and the bundle
        // then carries zero quota and an empty name.
        Bundle bundle;
        int status = 1;
        try {
            if (DEBUG) Log.d(TAG, "create new session");
            // The quota is read from the values cached on the account record by convertAccount; no
            // request is sent to the server.
            CloudAccountInfo accountInfo = new CloudServiceProxy(mContext).
                    getCloudAccountInfoById(mAccountId);
            long total =  Long.valueOf(accountInfo.data1);
            long used = Long.valueOf(accountInfo.data2);
            long free = total - used;

            status = 0;
            bundle = CloudNodeResponse.packetQuota(mAccountId, accountInfo.accountName, used, free, total, status);
            } catch (RemoteException e) {
                if (DEBUG) e.printStackTrace();
                bundle = CloudNodeResponse.packetQuota(mAccountId, "", 0L, 0L, 0L, status);
        }
        return bundle;
    }

    /**
     * Creates the folder on the server, then inserts its row locally so it shows up without
     * listing the parent again. If the parent has no stored path, File(null, name) yields just the
     * new name as the path.
     */
    public Bundle createFolder(long parentFolderId, String newFolderName) {
        String path = new File(getPathById(parentFolderId), newFolderName).getPath();
        int status = 1;
        long newFileId = -1l;
        try {
            if (currentAccount == null) {
                status = 501;
                return CloudNodeResponse.packetCreateFolderResponse(mAccountId,
                        parentFolderId, newFolderName, newFileId, status);
            } else {
                String urlPath = KanboxHttpUtils.URLTransformer(path);
                // The folder path is sent in the URL of a GET request; no body is sent.
                String getInfoUrl = API_HOST + "/0/create_folder" + urlPath;
                Log.d(TAG, "url:" + getInfoUrl);
                HttpURLConnection conn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET",
                        currentAccount.accessToken, null);
                int retCode = conn.getResponseCode();
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String result = bufferedReader.readLine();
                    JSONObject resultObj = new JSONObject(result);
                    String statusString = resultObj
                            .getString("status");
                    if (statusString.equalsIgnoreCase("ok")) {
                        long time = System.currentTimeMillis();
                        // The row gets the current time for both timestamps and size 0. newFileId
                        // stays -1 if the insert fails, even though the status is 0.
                        FileInfo fileInfo = new FileInfo(path, true, parentFolderId, 0, time, time);
                        newFileId = insertFileToDB(fileInfo);
                        status = 0;
                    } else if (statusString.equalsIgnoreCase("error")) {
                        status = 504;
                    } else {
                        Log.e(TAG, "error status:" + status);
                    }
                } else {
                    Log.e(TAG, "createFolder() error, retCode=" + retCode);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "createFolder() ", e);
        }
        return CloudNodeResponse.packetCreateFolderResponse(mAccountId,
                parentFolderId, newFolderName, newFileId, status);
    }

    /**
     * Inserts the row and takes its new id from the last segment of the returned URI. It returns
     * -1 when the provider returns null or the segment is not a number, since the exception is
     * caught and logged.
     */
    private long insertFileToDB(FileInfo fileInfo) {
        long newFileId = -1l;
        Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);
        try {
            Uri newUri = mContentResolver.insert(uri, fileInfo.getContentValues());
            if (DEBUG) Log.d(TAG, fileInfo.getContentValues().toString());
            if (newUri != null) {
                newFileId = Long.parseLong(newUri.getLastPathSegment());
            }
        } catch (Exception e) {
            Log.w(TAG, "insertFileToDB(): ", e);
        }
        return newFileId;
    }

    /**
     * Items are deleted one by one on the server; status is 0 only when the server confirmed every
     * item.
     */
    public int deleteFile(long[] fileIdList) {
        // Status stays 1 for partial success, an empty array, or an exception part way through.
        int status = 1;
        int confirmed = 0;
        try {
            if (currentAccount == null) {
                status = 501;
                return status;
            } else {
                // Items are handled in order and the loop continues past a failed item. Each
                // confirmed item's row is removed at once, so rows deleted before an exception
                // stay deleted.
                for (int i = 0; i < fileIdList.length; i++) {
                    String path = getPathById(fileIdList[i]);
                    String urlPath = KanboxHttpUtils.URLTransformer(path);
                    String getInfoUrl = API_HOST + "/0/delete" + urlPath;
                    Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                    HttpURLConnection infoConn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET",
                            currentAccount.accessToken, null);
                    int retCode = infoConn.getResponseCode();
                    if (retCode == HttpsURLConnection.HTTP_OK) {
                        InputStream is = infoConn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                        String result = bufferedReader.readLine();
                        JSONObject resultObj = new JSONObject(result);
                        String statusString = resultObj.getString("status");
                        if (statusString.equalsIgnoreCase("ok")) {
                            Log.d(TAG, "deleteFile():" + path + " success");
                            deleteFilesFromDB(new long[] { fileIdList[i] });
                            confirmed++;
                        } else {
                            Log.e(TAG, "error status:" + status);
                        }
                    } else {
                        Log.w(TAG, "deleteFile(): failed, code=" + retCode);
                    }
                }
                // For example, three ids with two confirmed leaves status 1; three of three gives
                // 0. The confirmed > 0 test keeps an empty array from counting as success.
                if (confirmed > 0 && confirmed == fileIdList.length) status = 0;

            }
        } catch (Exception e) {
            Log.w(TAG, "deleteFile() ", e);
        }
        return status;
    }

    /**
     * Deletes the rows in one statement and returns the number of rows removed. The ids are plain
     * longs joined with commas, for example {4, 9} becomes "_id IN (4,9)", so no selection
     * arguments are needed.
     */
    private int deleteFilesFromDB(long[] fileIdList) {
        Log.v(TAG, "deleteFilesFromDB(): size=" + fileIdList.length);
        Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileIdList.length; i++) {
            if (i == 0) {
                sb.append(Long.toString(fileIdList[i]));
            } else {
                sb.append("," + Long.toString(fileIdList[i]));
            }
        }
        String selection = "_id IN (" + sb.toString() + ")";
        return mContentResolver.delete(uri, selection, null);
    }

    /**
     * Fetches a thumbnail in two steps: the thumbnail endpoint answers with a 302 redirect, and
     * the Location URL is then requested with the same token and saved to thumbnailPath. Any other
     * response code leaves status 1.
     */
    public Bundle getThumbnail(long fileId, int width, int height, String thumbnailPath) {
        int status = 1;
        String path = getPathById(fileId);
        try {
            if (currentAccount == null) {
                status = 501;
                return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
            } else {
                String urlPath = KanboxHttpUtils.URLTransformer(path);
                String getInfoUrl = API_HOST + "/0/thumbnail" + urlPath;
                Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                HttpURLConnection infoConn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET", currentAccount.accessToken, null);
                int retCode = infoConn.getResponseCode();
                if (retCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    // Follow with location
                    String url = infoConn.getHeaderField("Location");
                    HttpURLConnection thumbConn = KanboxHttpUtils.infoRequest(url, "GET", currentAccount.accessToken, null);
                    Log.d(TAG, "getThumbnail(): success");
                    KanboxHttpUtils.downloadThumbnail(thumbConn, thumbnailPath);
                    // Status 0 means downloadThumbnail returned without throwing.
                    status = 0;
                } else {
                    Log.e(TAG, "getThumbnail(): failed, code=" + retCode);
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "getThumbnail() error:" + e.getMessage());
        }
        return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
    }

    /**
     * Status 100 means the target folder has no stored path; 504 means a same-named entry already
     * exists there; 0 only when the server confirmed every item.
     */
    public Bundle actionMoveCopy(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil, boolean move) {
        // The target folder's path is looked up before the account check. A null path leads to
        // status 100 and no request is sent.
        int status = 1;
        int confirmed = 0;
        String target = getPathById(targetFolderId);

        if (currentAccount == null) {
            status = 501;
            return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
        } else {
            if (target != null) {
                for (int i = 0; i < fileIdList.length; i++) {
                    String path = getPathById(fileIdList[i]);
                    String fileName = new File(path).getName();
                    // The item keeps its file name under the target folder, for example "/a/b.txt"
                    // into "/docs" gives "/docs/b.txt".
                    String targetPath = new File(target, fileName).getPath();
                       
                    // A clash found in the local table stops the whole batch with 504. Items
                    // already processed stay moved or copied on the server. Because confirmed is
                    // then below the array length, the status stays 504.
                    if(checkFileExist(targetPath)) {
                        status = 504;
                        break;
                    }
                                        
                    // Each item has its own try block, so a network or parse failure on one item
                    // is logged and the loop moves on to the next.
                    try {
                        String urlPath = KanboxHttpUtils.URLTransformer(path);
                        String urlTargetPath = KanboxHttpUtils.URLTransformer(targetPath);
                        String getInfoUrl = API_HOST + "/0/move" + urlPath + "?" +
                                "destination_path=" + urlTargetPath;

                        // A copy differs from a move only in the endpoint segment; both pass the
                        // destination as a query parameter.
                        if (!move) { // if copy
                            getInfoUrl = API_HOST + "/0/copy" + urlPath + "?"
                                    + "destination_path=" + urlTargetPath;
                        }
                        Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                        HttpURLConnection infoConn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET",
                                currentAccount.accessToken, null);
                        int retCode = infoConn.getResponseCode();
                        if (retCode == HttpsURLConnection.HTTP_OK) {
                            Log.d(TAG, "actionMoveCopy(): success");
                            InputStream is = infoConn.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(is));
                            String result = bufferedReader.readLine();
                            JSONObject resultObj = new JSONObject(result);
                            String statusString = resultObj
                                    .getString("status");
                            if (statusString.equalsIgnoreCase("ok")) {
                                Log.d(TAG, "actionMoveCopy():" + path + " success");
                                confirmed++;
                                // The row of a moved item is removed here, and the target is
                                // listed again below so it comes back under its new parent.
                                if (move) {
                                    deleteFilesFromDB(new long[] { fileIdList[i] });
                                }
                            } else {
                                Log.e(TAG, "error status:" + status);
                            }
                        } else {
                            Log.w(TAG, "actionMoveCopy(): failed, code=" + retCode);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "actionMoveCopy() ", e);
                    }
                }
                // Same rule as deleteFile: 0 only when every item was confirmed.
                if (confirmed > 0 && confirmed == fileIdList.length) status = 0;
                // The target folder is listed again on every path that reaches here, including
                // partial failure and 504, so confirmed items gain rows under their new parent.
                fileListUtil.fileList(mAccountId, targetFolderId, false, null);
            } else {
                status = 100;
            }
        }
        return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
    }

    /**
     * Renames within the same folder by moving the item to a sibling path. The local row is
     * updated only after the server confirms, and 504 is returned before any request when the new
     * name is already in the table.
     */
    public int rename(Long fileId, String newFileName) {
        int status = 1;
        String path = getPathById(fileId);
        try {
            if (currentAccount == null) {
                status = 501;
                return status;
            } else {
                String urlPath = KanboxHttpUtils.URLTransformer(path);
                String parent = new File(path).getParent();
                // For example, "/a/old.txt" renamed to "new.txt" targets "/a/new.txt".
                String targetPath = new File(parent, newFileName).getPath();

                if(checkFileExist(targetPath)) {
                    return status = 504;
                }
                
                String urlTargetPath = KanboxHttpUtils.URLTransformer(targetPath);
                String getInfoUrl = API_HOST + "/0/move" + urlPath + "?" +
                        "destination_path=" + urlTargetPath;
                Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                // Unlike actionMoveCopy, this move is sent with the PUT method.
                HttpURLConnection infoConn = KanboxHttpUtils.infoRequest(getInfoUrl, "PUT",
                        currentAccount.accessToken, null);
                int retCode = infoConn.getResponseCode();
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    Log.d(TAG, "move(): success");
                    InputStream is = infoConn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String result = bufferedReader.readLine();
                    JSONObject resultObj = new JSONObject(result);
                    String statusString = resultObj
                            .getString("status");
                    if (statusString.equalsIgnoreCase("ok")) {
                        Log.d(TAG, "rename():" + path + " success");
                        updateName(fileId, path, newFileName);
                        status = 0;
                    } else {
                        Log.e(TAG, "error status:" + status);
                    }
                } else {
                    Log.w(TAG, "rename(): failed, code=" + retCode);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "rename() ", e);
        }
        return status;
    }

    /**
     * Rewrites the row's name columns after a rename. serverPath is built from the old path's
     * parent. `_data` is built from the parent row's own `_data`; if that row is missing,
     * getParentById gives -1, its path is null, and `_data` becomes the bare new name.
     */
    private void updateName(long fileId, String path, String newFileName) {
        File file = new File(path);
        File newFile = new File(file.getParent(), newFileName);
        File newDataFile = new File(getPathById(getParentById(fileId)), newFileName);
        Uri uri = KanboxCloudProvider.getFileContentUri(mAccountId);
        ContentValues updates = new ContentValues();
        updates.put("serverPath", newFile.getPath());
        updates.put("_data", newDataFile.getPath());
        updates.put("_display_name", newFileName);
        updates.put("title", newFileName);
        updates.put("name", newFileName);

        String where = "_id=?";
        String[] whereArgs = new String[]{Long.toString(fileId)};

        mContentResolver.update(uri, updates, where, whereArgs);
    }

    /**
     * Returns the redirect target of the download endpoint without fetching it, so the caller can
     * stream from that URL. It returns an empty string without an account, on any response other
     * than 302, or on an exception.
     */
    public String getStreamingURL(long fileId) {
        String path = getPathById(fileId);
        String url = "";
        try {
            if (currentAccount != null) {
                String urlPath = KanboxHttpUtils.URLTransformer(path);
                String getInfoUrl = API_HOST + "/0/download" + urlPath;
                Log.d(TAG, "getInfoUrl:" + getInfoUrl);
                HttpURLConnection infoConn = KanboxHttpUtils.infoRequest(getInfoUrl, "GET", currentAccount.accessToken, null);
                int retCode = infoConn.getResponseCode();
                if (retCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    // Follow with location
                    url = infoConn.getHeaderField("Location");
                    Log.d(TAG, "URL:" + url);
                } else {
                    Log.w(TAG, "getStreamingURL(): failed, code=" + retCode);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getStreamingURL() ", e);
        }
        return url;
    }

    public void cancel() {
        // The flag is set before disconnecting so that a transfer failing from the disconnect is
        // reported as 502 rather than as a plain error.
        mCanceled = true;
        Log.d(TAG, "cancel()");
        try {
            // Each disconnect has its own try block, so a null or already-closed upload connection
            // does not prevent the download connection from being closed.
            uploadConnection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Cancel upload error");
        }
        try {
            downloadConnection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Cancel download error");
        }
    }

    /**
     * Uploads a local file into a folder under a new name and reports the outcome through
     * resUploadFileComplete once per call, on each return path. A null callback skips these
     * reports, and the progress calls made on it throw and are swallowed.
     */
    public void uploadFile(final String itemId, final String sourceFilePath,
                           final long targetFolderId, final String targetFileName,final IUploadCallback callback) {
        int status = 1;
        long newFileId = -1l;
        if (currentAccount == null) {
            status = 501;
            if (callback != null) {
                try {
                    callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, newFileId);
                } catch (RemoteException e) {
                    if (DEBUG) e.printStackTrace();
                }
            }
            return;
        }
        // The name clash check uses the local table and runs before any network traffic, giving
        // 504.
        String targetPath = new File(getPathById(targetFolderId), targetFileName).getPath();
        if(checkFileExist(targetPath)){
            status = 504;
            if (callback != null) {
                try {
                    callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, newFileId);
                } catch (RemoteException e) {
                    if (DEBUG) e.printStackTrace();
                }
            }
            return;
        }
        File sourceFile = new File(sourceFilePath);
        try {
            String urlPath = KanboxHttpUtils.URLTransformer(targetPath);
            String getInfoUrl = UPLOAD_HOST + "/0/upload" + urlPath;
            Log.d(TAG, "getInfoUrl:" + getInfoUrl);

            // Bridges the HTTP layer's progress reports to the remote callback and lets it poll
            // cancel() through mCanceled during the transfer.
            HttpConnectionBuilder.UploadCallback call = new HttpConnectionBuilder.UploadCallback() {

                @Override
                public void onProgress(long size) {
                    try {
                        callback.resUploadFileProgress(size, sourceFilePath, targetFolderId, itemId);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return mCanceled;
                }

            };
            // Stored in the field before the response is read, so cancel() can disconnect it while
            // the request body is being sent.
            uploadConnection = KanboxHttpUtils.uploadRequest(getInfoUrl, "POST",
                    currentAccount.accessToken, sourceFile, call);
            if (uploadConnection != null) {
                int retCode = uploadConnection.getResponseCode();
                String detail = uploadConnection.getResponseMessage();
                if (retCode == HttpsURLConnection.HTTP_OK) {
                    // Even an HTTP 200 is reported as 502 when cancel was called, and no row is
                    // inserted for the uploaded file.
                    if (mCanceled) {
                        Log.i(TAG, "Canceled");
                        status = 502;
                    } else {
                        Log.d(TAG, "uploadFile(): upload success" + retCode + ", " + detail);
                        long time = System.currentTimeMillis();
                        FileInfo fileInfo = new FileInfo(targetPath, false, targetFolderId,
                                new File(sourceFilePath).length(), time, time);
                        newFileId = insertFileToDB(fileInfo);
                        status = 0;
                    }
                } else {
                    Log.w(TAG, "uploadFile(): create failed, code=" + retCode + ", " + detail);
                }
            } else {
                // A null connection from uploadRequest is reported as status 200.
                status = 200;
            }
        } catch (Exception e) {
            // An exception after a cancel, such as one caused by the disconnect, is reported as
            // 502 instead of being logged.
            if (mCanceled) {
                status = 502;
            } else {
                Log.w(TAG, "uploadFile() ", e);
            }
        }
        if (callback != null) {
            try {
                callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, newFileId);
            } catch (RemoteException e) {
                if (DEBUG) e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a file by asking the download endpoint for a 302 redirect and then fetching its
     * Location into targetFilePath. Any non-zero result deletes the partial file before the
     * completion callback.
     */
    public void downloadFile(final String itemId, final long sourceFileId,
            final String targetFilePath,final IDownloadCallback callback) {
        int status = 1;
        
        String serverPath = getPathById(sourceFileId);
        // Cleared here so a cancel from an earlier transfer does not mark this download as
        // canceled.
        mCanceled = false;
        
        try {
            if(currentAccount == null) {
                status = 501;
                if (callback != null) {
                    try {
                        callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
                    } catch (RemoteException e) {
                        if (DEBUG) e.printStackTrace();
                    }
                }
        
                // This early return skips the partial-file cleanup, since no file has been written
                // yet.
                return;
            }
            String urlPath = KanboxHttpUtils.URLTransformer(serverPath);
            String getInfoUrl = API_HOST + "/0/download" + urlPath;
            Log.d(TAG, "getInfoUrl:" + getInfoUrl);
            downloadConnection = KanboxHttpUtils.infoRequest(getInfoUrl, "GET",
                    currentAccount.accessToken, null);
            if (downloadConnection != null) {
                int retCode = downloadConnection.getResponseCode();
                String detail = downloadConnection.getResponseMessage();
                if (retCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    // Follow with location
                    String url = downloadConnection.getHeaderField("Location");
                    Log.d(TAG, "Real location:" + url);
                    // The redirected request replaces the field so that cancel() disconnects the
                    // connection that is actually streaming data.
                    downloadConnection = KanboxHttpUtils.infoRequest(url, "GET",
                            currentAccount.accessToken, null);
    
                    KanboxHttpUtils.doDownloadFile(downloadConnection, itemId, sourceFileId, targetFilePath, callback);
                    // A cancel during the transfer is reported as 502 even if doDownloadFile
                    // returned normally.
                    if (mCanceled) {
                            Log.i(TAG, "Canceled");
                            status = 502;
                    } else {
                        Log.d(TAG, "downloadFile(): success");
                        status = 0;
                    }
                } else {
                    Log.w(TAG, "downloadFile(): failed, code=" + retCode + ", " + detail);
                }
            } else {
                // A null connection from infoRequest is reported as status 200.
                status = 200;
            }
        } catch (Exception e) {
            if (mCanceled) {
                status = 502;
            } else {
                Log.w(TAG, "downloadFile() error", e);
            }
        }
        // This cleanup also removes a file that was fully written but is reported with a non-zero
        // status, such as 502 after a late cancel.
        if (status != 0) {
            try {
                Log.d(TAG, "Download failed, delete uncompleted file.");
                File downloadFile = new File(targetFilePath);
                downloadFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Delete file failed.");
            }
        }
        
        // The completion callback always comes after the cleanup, so a failed status never points
        // to a leftover partial file.
        if (callback != null) {
            try {
                callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
            } catch (RemoteException e) {
                if (DEBUG) e.printStackTrace();
            }
        }
    }
}
