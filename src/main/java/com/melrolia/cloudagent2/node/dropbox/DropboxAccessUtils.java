/*
 * Keeps a linked DropboxAPI session and a per-account file table, reached through
 * DropboxCloudProvider content URIs, in step with each other. Each remote operation takes local
 * row ids, reads the remote path from the row's _data column, calls the API, and then inserts,
 * updates or deletes rows so the table matches what the server returned. Results are integer
 * status codes (0 success, 1 generic failure, 100 not found, 200 network, 501 not linked, 502
 * canceled, 503 operation, 504 already exists). These are returned directly, packed into Bundles
 * by CloudNodeResponse, or passed to the transfer callbacks. cancel sets a shared flag and closes
 * the stream that downloadFile or uploadFile is using, and those methods read the flag to report
 * the resulting failure as 502.
 */
package com.melrolia.cloudagent2.node.dropbox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAccessUtils {
    private final String TAG = "DropboxAccessUtils";
    private final boolean DEBUG = true;

    private Context mContext;
    /**
     * The session behind every remote call; methods other than addAccount test it for null and for
     * a linked session before use.
     */
    private DropboxAPI<?> mApi;
    /**
     * Selects this account's table via DropboxCloudProvider.getFileContentUri and is echoed in
     * every response bundle; it stays 0 when the two-argument constructor is used.
     */
    private long mAccountId;
    /**
     * Kept as a field, not a local, so cancel(false) can close the stream while uploadFile is
     * still reading chunks from it.
     */
    private FileInputStream mUploadStream;
    /**
     * Kept as a field so cancel(true) can close it while copyStreamToOutput is still copying,
     * which makes that copy fail.
     */
    private DropboxAPI.DropboxInputStream mDownloadStream;
    /**
     * Only cancel writes this, setting it to true; the transfer methods read it to tell a user
     * stop (502) from a dropped connection (200).
     */
    private boolean mCanceled;
    private ContentResolver mContentResolver;

    public DropboxAccessUtils(Context context, long accountId, DropboxAPI<?> api) {
        mContext = context;
        mApi = api;
        mAccountId = accountId;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Leaves mAccountId at 0; addAccount is the one method here that never reads it, while every
     * table lookup and response bundle does.
     */
    public DropboxAccessUtils(Context context, DropboxAPI<?> api) {
        mContext = context;
        mApi = api;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Saves the linked session as an account record. It marks the account as saved in preferences
     * and builds a CloudAccountInfo from the server's account info plus the access key and secret
     * already stored in the same preferences. It then adds a new account or updates the one whose
     * data1 holds the same uid. Every failure is only printed, and nothing is returned to the
     * caller.
     */
    public void addAccount() {
        try {
            if (mApi.getSession().isLinked()) {
                DropboxAPI.Account acc = mApi.accountInfo();
                SharedPreferences prefs = mContext.getSharedPreferences(DropboxCloudConstants.ACCOUNT_PREFS_NAME, 0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DropboxCloudConstants.PREF_ACCOUNT_SAVED, true);
                // commit writes synchronously, so the saved flag is on disk before the account
                // service is contacted.
                edit.commit();
                if (DEBUG) Log.d(TAG, "Account:" + acc.displayName + "[" + acc.uid + "]");

                String uid = String.valueOf(acc.uid);

                CloudServiceProxy proxy = new CloudServiceProxy(mContext);
                CloudAccountInfo[] accounts = proxy.getCloudAccountInfosByType(DropboxCloudConstants.DROPBOX_CLOUD_TYPE);

                CloudAccountInfo account = new CloudAccountInfo();

                account.accountName = acc.displayName;
                account.userName = acc.displayName;
                account.displayName = acc.displayName;
                account.cloudType = DropboxCloudConstants.DROPBOX_CLOUD_TYPE;
                account.password = "";
                // The session's access key and secret are stored in the accessToken and
                // refreshToken fields respectively; password stays empty.
                account.accessToken = prefs.getString(DropboxCloudConstants.PREF_ACCESS_KEY, "");
                account.refreshToken = prefs.getString(DropboxCloudConstants.PREF_ACCESS_SECRET, "");
                account.data1 = uid; // Save UID at data1 field

                // Check if had logged in
                CloudAccountInfo existed = null;
                // Matching is by numeric uid in data1, compared ignoring case, so a changed
                // display name still finds the same account; rows with null data1 are skipped and
                // the first match wins.
                for (CloudAccountInfo a : accounts) {
                    if (a.data1 != null && a.data1.equalsIgnoreCase(uid)) {
                        existed = a;
                        break;
                    }
                }

                if (existed == null) {
                    proxy.addAccount(account);
                } else {
                    // Update token
                    proxy.updateAccount(existed.id, account);
                    Log.d(TAG, "Had logged in!");
                }
            } else {
                Log.e(TAG, "Login fail!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports storage for this account: quotaNormal is used as the space taken, and free is total
     * minus that. For example, a total of 2,000,000,000 and quotaNormal of 500,000,000 pack shared
     * 500,000,000 and free 1,500,000,000. Any failure falls through to a packet with zero sizes,
     * an empty name and status 1, or status 501 when not linked.
     */
    public Bundle getQuota() {
        long total = 0;
        long free = 0;
        long shared = 0;
        int status = 1;

        if (mApi != null && mApi.getSession().isLinked()) {
            try {
                DropboxAPI.Account acc = mApi.accountInfo();
                total = acc.quota;
                shared = acc.quotaNormal;
                free = total - shared;

                // Set before the account lookup so that a successful quota read is reported even
                // if no local account record exists.
                status = 0;

                if (DEBUG) Log.d(TAG, "total:" + total + " shared:" + shared + " free:" + free);

                String name = "";
                CloudAccountInfo account = CloudNodeUtil.getCloudAccount(mContext, mAccountId);
                // A missing local account record leaves the name empty rather than failing the
                // quota response.
                if (account != null) {
                    name = CloudNodeUtil.getCloudAccount(mContext, mAccountId).accountName;
                }

                return CloudNodeResponse.packetQuota(mAccountId, name, shared, free, total, status);
            } catch (DropboxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Reset here because this exception may come from the account lookup, after status
                // had already been set to 0.
                status = 1;
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return CloudNodeResponse.packetQuota(mAccountId, "", 0L, 0L, 0L, status);
    }

    /**
     * Lists a folder's children straight from the server and converts each entry with folderId as
     * its parent; it does not write them to the table. On failure, or when not linked, status
     * stays 1 (not 501) and fileInfoList is left unset. An id with no row gives a null path, and
     * the resulting exception is caught here.
     */
    public FileListUtil.ListFileResult getFileList(long folderId) {
        FileListUtil.ListFileResult result = new FileListUtil.ListFileResult();
        result.status = 1;

        try {
            String path = getPathById(folderId);

            if (mApi != null && mApi.getSession().isLinked()) {
                ArrayList<FileInfo> resultFileList = new ArrayList<FileInfo>();
                // Arguments are the file limit (1000 entries), no hash, list children true and no
                // revision; dirent.contents holds the children.
                DropboxAPI.Entry dirent = mApi.metadata(path, 1000, null, true, null);
                
                List<DropboxAPI.Entry> contents = dirent.contents;
                for (DropboxAPI.Entry entry : contents) {
                    FileInfo fileInfo = convertFileInfo(entry, folderId);
                    resultFileList.add(fileInfo);
                }

                result.fileInfoList = resultFileList.toArray(new FileInfo[0]);
                result.status = 0; //STATUS_SUCCESS
            }
        } catch (Exception e) {
            Log.e(TAG,"getFileList()",e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Adds a row for a server entry and returns its new _id, taken from the inserted row's Uri;
     * for example, a Uri ending in /42 yields 42.
     */
    private long insertFileInfoToDB(DropboxAPI.Entry fileInfo, long parentId) {
        Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);

        ContentValues values = convertFileInfo(fileInfo, parentId).getContentValues();

        Uri newUri = mContentResolver.insert(uri, values);

        return Long.parseLong(newUri.getLastPathSegment());
    }

    /**
     * Overwrites the row fileId with the entry's current path, size, times and the given parent.
     * rename, move and re-uploads use it so the row id survives a path change.
     */
    private void updateFromToInfoToDB(DropboxAPI.Entry fileFromToInfos, long fileId, long parentId) {
        Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);

        // Update DB
        ContentValues values = convertFileInfo(fileFromToInfos, parentId).getContentValues();
        String where = BaseColumns._ID + "=?";
        String[] whereArgs = new String[] { Long.toString(fileId) };

        mContentResolver.update(uri, values, where, whereArgs);
    }

    /**
     * createTime comes from the server's modified field, and modifyTime from clientMtime, or
     * equals createTime when clientMtime is absent. If parsing throws, whichever times were not
     * yet set stay 0 and the entry is still converted.
     */
    private FileInfo convertFileInfo(DropboxAPI.Entry dropboxEntry, long parentId) {
        long modifyTime = 0;
        long createTime = 0;

        try {
            // Locale.US is required so the English day and month names in the server's date
            // strings parse on devices with any default locale; a new formatter per call also
            // avoids sharing SimpleDateFormat, which is not thread-safe, between calls.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            Date date = sdf.parse(dropboxEntry.modified);

            createTime = date.getTime();

            if (dropboxEntry.clientMtime != null) {
                modifyTime = sdf.parse(dropboxEntry.clientMtime).getTime();
            } else {
                modifyTime = createTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new FileInfo(dropboxEntry.path, dropboxEntry.isDir, parentId, dropboxEntry.bytes, modifyTime, createTime);
    }

    /**
     * Maps a row id to the remote path stored in _data. It returns null when there is no such row
     * or the query fails, and callers then pass that null on to the API.
     */
    private String getPathById(Long fileId) {
        Cursor cursor = null;
        String path = null;
        if (DEBUG) Log.v(TAG, "getPathById: " + fileId);
        try {
            Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);
            String[] projection = {"_data"};
            String selection = BaseColumns._ID + "=?";
            String[] selectionArgs = new String[] { Long.toString(fileId) };
            cursor = mContentResolver.query(uri, projection, selection, selectionArgs, null);

            // moveToFirst is false on an empty result, so an unknown id leaves path null.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                if (DEBUG) Log.v(TAG, "path = " + path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Reverse of getPathById: an exact match on _data gives the row's _id, and no match or a
     * failed query gives -1.
     */
    private long getIdByPath(String path) {
        Cursor cursor = null;
        long id = -1;
        if (DEBUG) Log.v(TAG, "getIdByPath: " + path);
        try {
            Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);
            String[] projection = {BaseColumns._ID};
            String selection = "_data=?";
            String[] selectionArgs = new String[] { path };
            cursor = mContentResolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
                if (DEBUG) Log.v(TAG, "id = " + id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Returns the parent column for a row, or -1 if the row is missing. An id of 0 returns -1
     * without querying the table.
     */
    private long getParentById(Long fileId) {
        if (DEBUG) Log.v(TAG, "getPathById: " + fileId);
        long parentId = -1;
        if (fileId != 0) {
            Cursor cursor = null;
            try {
                Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);
                String[] projection = { "parent" };
                String selection = BaseColumns._ID + "=?";
                String[] selectionArgs = new String[] { Long.toString(fileId) };
                cursor = mContentResolver.query(uri, projection, selection, selectionArgs, null);

                if (cursor != null && cursor.moveToFirst()) {
                    parentId = cursor.getLong(0);
                    if (DEBUG) Log.v(TAG, "parent = " + parentId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return parentId;
    }

    /**
     * The returned status is that of the first id that failed, or 0 when every id succeeded.
     */
    public int deleteFile(long[] fileIdList) {
        // Every id is tried, even after an earlier failure. A row is removed locally when the
        // server delete succeeded or reported 404, because the server no longer has that file
        // either way. Example: ids 7, 8, 9 where 8 gets 404 and 9 a network error return 100,
        // remove rows 7 and 8, and keep row 9. An empty array returns 1, since status keeps its
        // initial value.
        int status = 1;
        int failure = 0;

        if (mApi != null && mApi.getSession().isLinked()) {
            for (long fileId : fileIdList) {
                String path = getPathById(fileId);

                try {
                    if (DEBUG) Log.d(TAG, "Delete:" + path);
                    mApi.delete(path);

                    status = 0;

                    if (DEBUG) Log.d(TAG, "Delete file success!");

                } catch (DropboxException e) {
                    // Errors are classified by searching the exception's toString text, which is
                    // the class name plus message, for fragments of the server or resolver
                    // message; any wording that doesn't match falls into the generic branch.
                    if (e.fillInStackTrace().toString().contains("404 Not Found")) {
                        status = 100; //STATUS_ERROR_NOT_FOUND;
                        Log.e(TAG, "File not found!");
                    } else if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                        status = 200; //STATUS_ERROR_NETWORK_ERROR;
                        Log.e(TAG, "Network error!");
                    } else {
                        status = 1;
                        Log.e(TAG, "Error:" + e.fillInStackTrace());
                    }
                } catch (Exception e) {
                    status = 1;
                    e.printStackTrace();
                }
                // Keeps only the first non-zero status, so later outcomes cannot overwrite the
                // code that is returned.
                if (failure == 0) failure = status;
                // Delete from DB what the server no longer has
                if (status == 0 || status == 100) deleteFilesFromDB(new long[] { fileId });
            }
            if (failure != 0) status = failure;
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return status;
    }

    /**
     * Builds a single statement such as _id IN (3,5,9) and returns the number of rows deleted. The
     * ids are longs formatted by Long.toString, so only digits and minus signs reach the SQL text.
     */
    private int deleteFilesFromDB(long[] fileIdList) {
        Uri uri = DropboxCloudProvider.getFileContentUri(mAccountId);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < fileIdList.length; i++) {
            if (i == 0) {
                sb.append(Long.toString(fileIdList[i]));
            } else {
                sb.append("," + Long.toString(fileIdList[i]));
            }
        }

        String selection = BaseColumns._ID + " IN (" + sb.toString() + ")";
        return mContentResolver.delete(uri, selection, null);
    }

    /**
     * Creates the folder on the server, then inserts the returned entry as a row under
     * parentFolderId, so the response carries the new row id, or -1 when nothing was created. A
     * 403 in the error text is reported as 504 (already exists); other API errors without a known
     * fragment keep status 1.
     */
    public Bundle createFolder(long parentFolderId, String newFolderName) {
        int status = 1;
        long newFileId = -1;

        if (mApi != null && mApi.getSession().isLinked()) {
            String path = getPathById(parentFolderId);
            try {
                // The new folder's remote path is the parent's path plus the name.
                DropboxAPI.Entry newFolder = mApi.createFolder(new File(path, newFolderName).getPath());

                newFileId = insertFileInfoToDB(newFolder, parentFolderId);

                status = 0;

                if (DEBUG) Log.d(TAG, "Create folder success!");

            } catch (DropboxException e) {
                if (e.fillInStackTrace().toString().contains("403 Forbidden")) {
                    status = 504; //STATUS_ERROR_ALREADY_EXIST;
                    Log.w(TAG, "Folder already exist!");
                } else if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                    status = 200; //STATUS_ERROR_NETWORK_ERROR;
                    Log.e(TAG, "Network error!");
                } else {
                    Log.e(TAG, "Error:" + e.fillInStackTrace());
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId, newFolderName, newFileId, status);
    }

    /**
     * Renames in place by moving the file to a sibling path in the same directory, then rewrites
     * its row with the returned entry and the unchanged parent, so the row id stays the same. It
     * returns 100 at once when the id has no row.
     */
    public int rename(Long fileId, String newFileName) {
        int status = 1;

        if (mApi != null && mApi.getSession().isLinked()) {
            long parentId = getParentById(fileId);
            String oldPath = getPathById(fileId);
            if (oldPath == null) return 100; //STATUS_ERROR_NOT_FOUND;

            File oldFile = new File(oldPath);
            String newPath = new File(oldFile.getParent(), newFileName).getPath();

            try {
                DropboxAPI.Entry updated = mApi.move(oldPath, newPath);

                updateFromToInfoToDB(updated, fileId, parentId);

                status = 0;
                if (DEBUG) Log.d(TAG, "Rename file success! new file name:" + updated.path);

            } catch (DropboxException e) {
                if (e.fillInStackTrace().toString().contains("404 Not Found")) {
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    Log.e(TAG, "Source file not found!");
                } else if (e.fillInStackTrace().toString().contains("A file with that name already exists")) {
                    status = 504; //STATUS_ERROR_ALREADY_EXIST;
                    Log.e(TAG, "Target file already exist!");
                } else if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                    status = 200; //STATUS_ERROR_NETWORK_ERROR;
                    Log.e(TAG, "Network error!");
                } else {
                    Log.e(TAG, "Error:" + e.fillInStackTrace());
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return status;
    }

    /**
     * Copies each file into the target folder under its own name and adds a new row for each copy
     * under targetFolderId; source rows are untouched. A missing source or target row stops the
     * whole batch at once with 100. API errors instead mark failure and continue with the next id,
     * so the returned status is the most recent failure's code. If nothing failed, including an
     * empty array, the status is 0.
     */
    public Bundle copy(long[] fileIdList, long targetFolderId) {
        int status = 1;

        if (mApi != null && mApi.getSession().isLinked()) {
            boolean fail = false;

            for (long fileId : fileIdList) {
                String srcPath = getPathById(fileId);

                if (srcPath == null) {
                    Log.e(TAG, "Source file not found");
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    fail = true;
                    break;
                }

                String trgPath = getPathById(targetFolderId);
                if (trgPath == null) {
                    Log.e(TAG, "Target folder not found");
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    fail = true;
                    break;
                }

                File source = new File(srcPath);
                // The target keeps the source's last path component; for example, /Docs/a.txt
                // copied into /Backup becomes /Backup/a.txt.
                File target = new File(trgPath, source.getName());

                if (DEBUG) Log.v(TAG, "Copy from " + source.getPath() + " to " + target.getPath());

                try {
                    DropboxAPI.Entry updated = mApi.copy(source.getPath(), target.getPath());

                    insertFileInfoToDB(updated, targetFolderId);

                } catch (DropboxException e) {
                    fail = true;

                    if (e.fillInStackTrace().toString().contains("404 Not Found")) {
                        status = 100; //STATUS_ERROR_NOT_FOUND;
                        Log.e(TAG, "Source file not found!");
                    } else if (e.fillInStackTrace().toString().contains("A file with that name already exists")) {
                        status = 504; //STATUS_ERROR_ALREADY_EXIST;
                        Log.e(TAG, "Target file already exist!");
                    } else if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                        status = 200; //STATUS_ERROR_NETWORK_ERROR;
                        Log.e(TAG, "Network error!");
                    } else {
                        // Status is not set in this branch, so it keeps its previous value: 1 at
                        // the start, or the code of an earlier failed item.
                        Log.e(TAG, "Error:" + e.fillInStackTrace());
                    }
                } catch (Exception e) {
                    fail = true;
                    status = 1;
                    e.printStackTrace();
                }
            }

            if (!fail) {
                status = 0;

                if (DEBUG) Log.d(TAG, "Copy file success!");
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
    }

    /**
     * Same loop and status rules as copy, except each success rewrites the existing row with the
     * new path and targetFolderId, so the moved file keeps its row id.
     */
    public Bundle move(long[] fileIdList, long targetFolderId) {
        int status = 1;

        if (mApi != null && mApi.getSession().isLinked()) {
            boolean fail = false;
            for (long fileId : fileIdList) {
                String srcPath = getPathById(fileId);

                if (srcPath == null) {
                    Log.e(TAG, "Source file not found");
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    fail = true;
                    break;
                }

                String trgPath = getPathById(targetFolderId);
                if (trgPath == null) {
                    Log.e(TAG, "Target folder not found");
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    fail = true;
                    break;
                }

                File source = new File(srcPath);
                File target = new File(trgPath, source.getName());

                if (DEBUG) Log.v(TAG, "Move from " + source.getPath() + " to " + target.getPath());

                try {
                    DropboxAPI.Entry updated = mApi.move(source.getPath(), target.getPath());

                    updateFromToInfoToDB(updated, fileId, targetFolderId);

                } catch (DropboxServerException e) {
                    fail = true;

                    // The server exception carries the HTTP code in error, so 404 and 400 are
                    // matched by number, and only the already-exists case falls back to text. This
                    // catch must come before DropboxException, which it extends.
                    if (e.error == DropboxServerException._404_NOT_FOUND) {
                        status = 100; //STATUS_ERROR_NOT_FOUND;
                        Log.e(TAG, "Source file not exist!");
                    } else if (e.error == DropboxServerException._400_BAD_REQUEST) {
                        status = 503; //STATUS_ERROR_OPERATION;
                    } else if (e.fillInStackTrace().toString().contains("A file with that name already exists")) {
                        status = 504; //STATUS_ERROR_ALREADY_EXIST;
                        Log.e(TAG, "Target file already exist!");
                    } else {
                        status = 1;
                        e.printStackTrace();
                    }
                } catch (DropboxException e) {
                    // Reached only for non-server errors such as resolver or socket failures,
                    // where only the host-resolution text is recognised.
                    fail = true;

                    if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                        status = 200; //STATUS_ERROR_NETWORK_ERROR;
                        Log.e(TAG, "Network error!");
                    } else {
                        status = 1;
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    fail = true;
                    status = 1;
                    e.printStackTrace();
                }
            }

            if (!fail) {
                status = 0;

                if (DEBUG) Log.d(TAG, "Move file success!");
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList, targetFolderId, status);
    }

    /**
     * Writes a JPEG thumbnail of the file to thumbnailPath. The size chosen is the smallest one
     * whose bound covers the larger of width and height. For example, 300x200 gives scale 300 and
     * BESTFIT_320x240, 100x500 gives 500 and BESTFIT_640x480, and 0 or a negative size gives
     * ICON_32x32. The status is packed together with the path.
     */
    public Bundle getThumbnail(long fileId, int width, int height, String thumbnailPath) {
        FileOutputStream fos = null;
        int status;

        Log.d(TAG, "fileId:" + fileId);
        if (mApi != null && mApi.getSession().isLinked()) {
            String path = getPathById(fileId);
            if (DEBUG) Log.d(TAG, "Target file:" + path + " thumbnailPath:" + thumbnailPath);

            DropboxAPI.ThumbSize size = DropboxAPI.ThumbSize.ICON_256x256;
            // Only the larger dimension decides the size, so a very wide or very tall request
            // still gets a thumbnail big enough on its long side.
            int scale = (width >= height) ? width : height;
            if (scale <= 32) {
                size = DropboxAPI.ThumbSize.ICON_32x32;
            } else if (scale > 32 && scale <= 64) {
                size = DropboxAPI.ThumbSize.ICON_64x64;
            } else if (scale > 64 && scale <= 128) {
                size = DropboxAPI.ThumbSize.ICON_128x128;
            } else if (scale > 128 && scale <= 256) {
                size = DropboxAPI.ThumbSize.ICON_256x256;
            } else if (scale > 256 && scale <= 320) {
                size = DropboxAPI.ThumbSize.BESTFIT_320x240;
            } else if (scale > 320 && scale <= 480) {
                size = DropboxAPI.ThumbSize.BESTFIT_480x320;
            } else if (scale > 480 && scale <= 640) {
                size = DropboxAPI.ThumbSize.BESTFIT_640x480;
            } else if (scale > 640 && scale <= 960) {
                size = DropboxAPI.ThumbSize.BESTFIT_960x640;
            } else if (scale > 960) {
                size = DropboxAPI.ThumbSize.BESTFIT_1024x768;
            }

            if (DEBUG) Log.d(TAG, "Thumbnail size:" + size);

            try {
                // Opening the stream creates the file or truncates an existing one before any data
                // arrives.
                fos = new FileOutputStream(thumbnailPath);

                mApi.getThumbnail(path, fos, size, DropboxAPI.ThumbFormat.JPEG, new ProgressListener() {
                    @Override
                    public long progressInterval() {
                        // Report progress every 500 ms
                        return 500;
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        // Progress is only logged; thumbnail requests report nothing to a callback
                        // until the response bundle is returned.
                        if (DEBUG) Log.d(TAG, "progress:" + progress);

                    }
                });

                status = 0;
                if (DEBUG) Log.d(TAG, "Get thumbnail success! " + thumbnailPath);
            } catch (DropboxServerException e) {
                if (e.error == DropboxServerException._404_NOT_FOUND) {
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    Log.e(TAG, "Source file not exist!");
                } else if (e.error == DropboxServerException._400_BAD_REQUEST) {
                    status = 503; //STATUS_ERROR_OPERATION;
                } else {
                    status = 1;
                    e.printStackTrace();
                }
            } catch (DropboxException e) {
                if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                    status = 200; //STATUS_ERROR_NETWORK_ERROR;
                    Log.e(TAG, "Network error!");
                } else {
                    status = 1;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                // Closes the output whichever branch ran, so the file handle is released even when
                // the server call fails.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
    }

    /**
     * Streams a remote file into targetFilePath and reports progress about every 500 ms to the
     * callback's resDownloadFileProgress. It then calls resDownloadFileComplete with the final
     * status when a callback is given. Any non-zero status deletes the local file. A cancel during
     * the copy shows up either as a normal return with the flag set, or as a connection error that
     * the flag turns into 502.
     */
    public void downloadFile(final String itemId, final long sourceFileId, final String targetFilePath, final IDownloadCallback callback) {
        int status = 1;
        String localPath = targetFilePath;

        File local = new File(localPath);

        BufferedOutputStream bw = null;

        if (mApi != null && mApi.getSession().isLinked()) {
            String remotePath = getPathById(sourceFileId);

            if (DEBUG) Log.d(TAG, "Download from " + remotePath + " to " + localPath);

            try {
                // createNewFile returns false when the file already exists; that is not treated as
                // an error, and the FileOutputStream below then truncates the existing file.
                local.createNewFile();
                bw = new BufferedOutputStream(new FileOutputStream(local));

                // Stored in the field before copying so that cancel(true) can close this stream
                // from outside and break the copy.
                mDownloadStream = mApi.getFileStream(remotePath, null);

                mDownloadStream.copyStreamToOutput(bw, new ProgressListener() {
                    @Override
                    public long progressInterval() {
                        // Report progress every 500 ms
                        return 500;
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        try {
                            callback.resDownloadFileProgress(progress, sourceFileId, targetFilePath, itemId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The copy can return normally after the stream was closed by cancel, so the flag
                // is checked here as well as in the error handler.
                if (mCanceled) {
                    if (DEBUG) Log.v(TAG, "downloadFile canceled by user. item=" + itemId);
                    status = 502;
                } else {
                    if (DEBUG) Log.d(TAG, "Download file succcess!");
                    status = 0;
                }
            } catch (IOException e) {
                // Local file errors, such as an unwritable target path, come through here and keep
                // the generic status 1.
                status = 1;
                e.printStackTrace();
            } catch (DropboxServerException e) {
                if (e.error == DropboxServerException._404_NOT_FOUND) {
                    status = 100; //STATUS_ERROR_NOT_FOUND;
                    Log.e(TAG, "Source file not exist!");
                } else if (e.error == DropboxServerException._400_BAD_REQUEST) {
                    status = 503; //STATUS_ERROR_OPERATION;
                } else {
                    status = 1;
                    e.printStackTrace();
                }
            } catch (DropboxException e) {
                if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                    status = 200; //STATUS_ERROR_NETWORK_ERROR;
                    Log.e(TAG, "Network error!");
                } else if ((e.fillInStackTrace().toString().contains("Connection already shutdown") ||
                        (e.fillInStackTrace().toString().contains("DropboxPartialFileException")))) {
                    // Closing the stream mid-copy surfaces as one of these two messages, so the
                    // cancel flag decides whether it was a user stop (502) or a real connection
                    // loss (200).
                    if (mCanceled) {
                        status = 502; //STATUS_CANCELED_BY_USER;
                        Log.e(TAG, "User canceled!!");
                    } else {
                        status = 200; //STATUS_ERROR_NETWORK_ERROR;
                        Log.e(TAG, "Connection failed!!");
                    }
                } else {
                    status = 1;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                status = 1;
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // May close a stream that cancel already closed; any IOException from that is only
                // printed.
                if (mDownloadStream != null) {
                    try {
                        mDownloadStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (DEBUG) Log.d(TAG, "Not linked!");
            status = 501; //STATUS_ERROR_NOT_LOGIN;
        }

        // Delete same name file when not download successfully
        if (status != 0) {
            // Any non-zero status removes the file at targetFilePath, so a failed or canceled
            // transfer leaves no truncated copy behind.
            try {
                Log.d(TAG, "Download failed, delete uncompleted file.");
                local.delete();
            } catch (Exception e) {
                Log.e(TAG, "Delete file failed.");
            }
        }

        // The completion call is skipped when no callback was given, so callers that pass null
        // only get side effects.
        if (callback != null) {
            try {
                callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads a local file in chunks to the target folder's path joined with targetFileName. It
     * first reads the current revision at that path, if any, and passes it to finish. It then
     * updates the row already holding that path, or inserts a new one, and reports the row id to
     * resUploadFileComplete; the id is -1 on failure. A missing local file returns 100 without
     * contacting the server.
     */
    public void uploadFile(final String itemId, final String sourceFilePath, final long targetFolderId, final String targetFileName, final IUploadCallback callback) {
        int status = 1;
        long newFileId = -1;

        if (mApi != null && mApi.getSession().isLinked()) {
            String remotePath = getPathById(targetFolderId);

            if (DEBUG) Log.d(TAG, "Upload from " + sourceFilePath + " to " + remotePath);
            File local = new File(sourceFilePath);

            if (local.exists()) {
                // For example, a folder path of /Docs and the name a.txt give /Docs/a.txt, which
                // is used for the revision lookup, the finish call and the row lookup.
                remotePath = new File(remotePath, targetFileName).getPath();
                try {
                    mUploadStream = new FileInputStream(local);

                    // The uploader reads from the field stream so that cancel(false) can close it
                    // between or during chunk uploads.
                    DropboxAPI<?>.ChunkedUploader uploader = mApi.getChunkedUploader(mUploadStream, local.length());

                    // Failed chunk uploads, counted over the whole upload
                    int tryCounter = 0;

                    // Cancellation is checked before each chunk; breaking out skips finish, so the
                    // partly uploaded data is never committed to the path.
                    while (!uploader.isComplete()) {
                        if (mCanceled) {
                            if (DEBUG) Log.v(TAG, "uploadFile canceled by user. item=" + itemId);
                            break;
                        }

                            try {
                                uploader.upload(new ProgressListener() {
                                    @Override
                                    public long progressInterval() {
                                        // Report progress every 500 ms
                                        return 500;
                                    }

                                    @Override
                                    public void onProgress(long progress, long total) {
                                        try {
                                            callback.resUploadFileProgress(progress, sourceFilePath, targetFolderId, itemId);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (DropboxException e) {
                                // The counter is never reset after a good chunk, so it limits
                                // total failures over the whole upload: the first five are retried
                                // after a one-second pause, and the sixth is rethrown to the outer
                                // handlers.
                                tryCounter += 1;

                                if (tryCounter > 5) {
                                    throw e;
                                } else {
                                    Log.e(TAG, "Upload failed, trying again ...");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                        // An interrupted pause just resumes the loop, retrying the
                                        // chunk at once.
                                        continue;
                                    }

                                }
                            }

                        }

                        // A canceled upload reports 502 and neither finishes nor touches the
                        // table.
                        if (mCanceled) {
                            if (DEBUG) Log.v(TAG, "uploadFile canceled by user. item=" + itemId);
                            status = 502;//STATUS_CANCELED_BY_USER;
                        } else {
                            String parentRev = null;
                            try {
                                // Only the current revision is needed, so the child listing is
                                // turned off and the file limit is 1.
                                DropboxAPI.Entry metadata = mApi.metadata(remotePath, 1, null, false, null);
                                parentRev = metadata.rev;
                            } catch (DropboxServerException e) {
                                // A 404 means nothing exists at the path yet, so parentRev stays
                                // null; any other server error aborts the upload through the outer
                                // handlers.
                                if (e.error != DropboxServerException._404_NOT_FOUND)
                                    throw e;
                            }

                            DropboxAPI.Entry fileInfo = uploader.finish(remotePath, parentRev);

                            if (DEBUG)
                                Log.d(TAG, "Upload file succcess!");
                            status = 0;

                            newFileId = getIdByPath(remotePath);

                            // Uploading over an existing name keeps that file's row id and
                            // refreshes its fields, instead of adding a second row for the same
                            // path.
                            if (newFileId > -1) {
                                updateFromToInfoToDB(fileInfo, newFileId, targetFolderId);
                            } else {
                                newFileId = insertFileInfoToDB(fileInfo, targetFolderId);
                            }

                        }
                    } catch (IOException e) {
                        status = 1;
                        e.printStackTrace();
                    } catch (DropboxServerException e) {
                        if (e.error == DropboxServerException._404_NOT_FOUND) {
                            status = 100; //STATUS_ERROR_NOT_FOUND;
                            Log.e(TAG, "Source file not exist!");
                        } else if (e.error == DropboxServerException._400_BAD_REQUEST) {
                            status = 503; //STATUS_ERROR_OPERATION;
                        } else {
                            status = 1;
                            e.printStackTrace();
                        }
                    } catch (DropboxException e) {
                    // A file name the server refuses to store is reported as an operation error
                    // (503), not as a generic failure.
                    if (e.fillInStackTrace().toString().contains("400 Bad Request") && e.fillInStackTrace().toString().contains("is on the ignored file list")) {
                        status = 503; //STATUS_ERROR_OPERATION;
                    } else if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                        status = 200; //STATUS_ERROR_NETWORK_ERROR;
                        Log.e(TAG, "Network error!");
                    } else if (e.fillInStackTrace().toString().contains("Connection already shutdown") ||
                               e.fillInStackTrace().toString().contains("DropboxPartialFileException")) {
                        // As in downloadFile, a closed stream is reported as 502 only when cancel
                        // set the flag, and otherwise as a network error.
                        if (mCanceled) {
                            status = 502; //STATUS_CANCELED_BY_USER;
                            Log.e(TAG, "User canceled!!");
                        } else {
                            status = 200; //STATUS_ERROR_NETWORK_ERROR;
                            Log.e(TAG, "Connection failed!!");
                        }
                    } else {
                        status = 1;
                        e.printStackTrace();
                    }
                    } catch (Exception e) {
                        status = 1;
                        e.printStackTrace();
                    } finally {
                        // Closes the local source even after cancel has already closed it, so the
                        // file handle is always released.
                        if (mUploadStream != null) {
                            try {
                                mUploadStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Checked before any stream is opened, so nothing is sent to the server for a
                    // missing source.
                    status = 100;
                    Log.e(TAG, "Source file not exist!");
                }
            } else {
                if (DEBUG) Log.d(TAG, "Not linked!");
                status = 501; //STATUS_ERROR_NOT_LOGIN;
            }

            if (callback != null) {
                try {
                    callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, newFileId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    /**
     * Stops the running transfer in the given direction. The flag is set before the stream is
     * closed so that, when the blocked copy or chunk read fails, the error handlers already see it
     * and report 502. The other direction's stream is left open.
     */
    public void cancel(boolean download) {
        mCanceled = true;

        try {
            if (download && mDownloadStream != null) {
                mDownloadStream.close();
            }

            if (!download && mUploadStream != null) {
                mUploadStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a media link when streaming is true, and a share link otherwise. An empty string
     * comes back when not linked or on any failure, so callers must treat "" as failure; the
     * errors only reach the log.
     */
    public String getURL(long fileId, boolean streaming) {

        if (mApi != null && mApi.getSession().isLinked()) {
            String path = getPathById(fileId);

            try {
                DropboxAPI.DropboxLink shareLink;

                if (streaming) {
                    shareLink = mApi.media(path, false);
                } else {
                    shareLink = mApi.share(path);
                }

                if (DEBUG) Log.d(TAG, "URL:" + shareLink.url + " streaming:" + streaming);

                return shareLink.url;
            } catch (DropboxServerException e) {
                if (e.error == DropboxServerException._404_NOT_FOUND) {
                    Log.e(TAG, "File not exist!");
                } else {
                    e.printStackTrace();
                }
            } catch (DropboxException e) {
                if (e.fillInStackTrace().toString().contains("Unable to resolve host \"api.dropbox.com\"")) {
                    Log.e(TAG, "Network error!");
                } else {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
