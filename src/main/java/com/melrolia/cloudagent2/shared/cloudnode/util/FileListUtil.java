package com.melrolia.cloudagent2.shared.cloudnode.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.cloudagent2.shared.cloudnode.IListFileCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Brings remote folder listings into a node's file table. A node supplies the listing of one
 * folder (getFileList) and where its table lives.
 */
public abstract class FileListUtil {
    private static final String TAG = "FileListUtil";

    private final Context mContext;

    public FileListUtil(Context context) {
        mContext = context;
    }

    /** option: passed by nodes that need serial listing; listing here is always serial. */
    public FileListUtil(Context context, int option) {
        this(context);
    }

    /**
     * Lists one remote folder. Status 0 with a null fileInfoList means the folder has not
     * changed.
     */
    public abstract ListFileResult getFileList(Context context, long accountId, long folderId);

    public abstract Uri getFileUri(long accountId);

    public abstract String getAuthority();

    public abstract String getRootPath();

    /**
     * Lists the folder (and, with includeSub, every folder below it) into the file table, then
     * reports the first failing status, or 0, to callback (may be null). Blocks until done.
     */
    public void fileList(long accountId, long folderId, boolean includeSub, IListFileCallback callback) {
        int status = listFolder(accountId, folderId, includeSub);
        if (callback != null) {
            try {
                callback.resListFile(status, folderId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listed entries update the row with the same _data (or server_id), so row ids stay stable;
     * new entries are inserted and rows no longer listed are deleted with their subtree.
     */
    private int listFolder(long accountId, long folderId, boolean includeSub) {
        // On a failing status nothing in the table changes and no subfolder is visited.
        ListFileResult result = getFileList(mContext, accountId, folderId);
        if (result.status != 0) {
            return result.status;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = getFileUri(accountId);
        String[] parentArgs = new String[] { Long.toString(folderId) };
        // An unchanged folder leaves its rows as they are, but its subfolders are still listed
        // when includeSub is set.
        if (result.fileInfoList != null) {
            HashMap<String, Long> byPath = new HashMap<String, Long>();
            HashMap<String, Long> byServerId = new HashMap<String, Long>();
            // Starts with every child row; each matched entry removes its row, and what is left
            // gets deleted.
            HashSet<Long> stale = new HashSet<Long>();
            Cursor cursor = resolver.query(uri, new String[] { "_id", "_data", "server_id" }, "parent=?",
                    parentArgs, null);
            try {
                while (cursor.moveToNext()) {
                    // If two rows share a _data or server_id, the one read last wins the map.
                    byPath.put(cursor.getString(1), cursor.getLong(0));
                    if (cursor.getString(2) != null) {
                        byServerId.put(cursor.getString(2), cursor.getLong(0));
                    }
                    stale.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (FileInfo info : result.fileInfoList) {
                Long id = byPath.get(info.getContentValues().getAsString("_data"));
                if (id == null) {
                    // Matching by server_id keeps the row of an entry whose path changed. Without
                    // a server_id the lookup finds nothing.
                    id = byServerId.get(info.getContentValues().getAsString("server_id"));
                }
                // A row already claimed by an earlier entry in this listing is not updated twice;
                // the later entry is inserted as a new row.
                if (id == null || !stale.remove(id)) {
                    ops.add(ContentProviderOperation.newInsert(uri).withValues(info.getContentValues()).build());
                } else {
                    ops.add(ContentProviderOperation.newUpdate(uri).withValues(info.getContentValues())
                            .withSelection("_id=?", new String[] { id.toString() }).build());
                }
            }
            for (Long id : stale) {
                ops.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("_id=?", new String[] { id.toString() }).build());
            }
            try {
                // Inserts, updates and deletes go in one batch. On any exception this returns 1
                // and no subfolder is listed.
                resolver.applyBatch(getAuthority(), ops);
            } catch (Exception e) {
                Log.e(TAG, "listFolder(): " + folderId, e);
                return 1;
            }
        }

        int status = 0;
        if (includeSub) {
            ArrayList<Long> folders = new ArrayList<Long>();
            // Queried after the batch, so newly inserted folders are included with their new ids.
            Cursor cursor = resolver.query(uri, new String[] { "_id" }, "parent=? AND format=?",
                    new String[] { parentArgs[0], Integer.toString(MtpConstants.FORMAT_ASSOCIATION) }, null);
            try {
                while (cursor.moveToNext()) {
                    folders.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            // Depth-first recursion, one stack frame per folder level. Every subfolder is listed
            // even after a failure; status keeps the first non-zero one.
            for (long id : folders) {
                int subStatus = listFolder(accountId, id, true);
                if (status == 0) {
                    status = subStatus;
                }
            }
        }
        return status;
    }

    public static class ListFileResult {
        public int status;
        public FileInfo[] fileInfoList;

        public ListFileResult() {
        }
    }
}
