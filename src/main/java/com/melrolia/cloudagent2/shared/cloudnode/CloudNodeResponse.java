/*
 * Builds and reads the Bundles that carry file-operation results from a node back to the agent.
 * Each packet method starts from packet(), which writes the account id and status, then adds the
 * keys for its own operation. Each parse method wraps a result class whose constructor reads the
 * same keys back through status() and the Bundle getters. Packing and parsing meet only through
 * the shared key constants, so a key changed on one side reads back as the getter's default: 0,
 * null, or -1 for newFileId. Quotas travel flattened into four parallel arrays that share one
 * index.
 */
package com.melrolia.cloudagent2.shared.cloudnode;

import android.os.Bundle;

import com.melrolia.cloudagent2.shared.StorageQuota;

import java.util.ArrayList;

/**
 * Bundles a node returns for its file operations: nodes pack them, the agent parses them. A
 * missing status (null or empty Bundle) parses as 1, failure.
 */
public class CloudNodeResponse {
    /**
     * Key names are the whole contract between the packing and parsing sides, because a Bundle has
     * no schema and a misspelled key just reads as absent.
     */
    private static final String KEY_ACCOUNT_ID = "accountId";
    private static final String KEY_STATUS = "status";
    private static final String KEY_FILE_ID_LIST = "fileIdList";
    private static final String KEY_FILE_ID = "fileId";
    private static final String KEY_NEW_FILE_NAME = "newFileName";
    private static final String KEY_PARENT_FOLDER_ID = "parentFolderId";
    private static final String KEY_NEW_FOLDER_NAME = "newFolderName";
    private static final String KEY_NEW_FILE_ID = "newFileId";
    private static final String KEY_TARGET_FOLDER_ID = "targetFolderId";
    private static final String KEY_THUMBNAIL_PATH = "thumbnailPath";
    private static final String KEY_STORAGE_NAMES = "storageNames";
    private static final String KEY_USED_SIZES = "usedSizes";
    private static final String KEY_FREE_SIZES = "freeSizes";
    private static final String KEY_TOTAL_SIZES = "totalSizes";

    /**
     * Common header of every response. No result class reads the account id back; only the status
     * is parsed, through status().
     */
    private static Bundle packet(long accountId, int status) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_ACCOUNT_ID, accountId);
        bundle.putInt(KEY_STATUS, status);
        return bundle;
    }

    private static int status(Bundle bundle) {
        return bundle == null ? 1 : bundle.getInt(KEY_STATUS, 1);
    }

    /**
     * The array is stored as given. A null list is put as null and parses back as a null
     * fileIdList.
     */
    public static Bundle packetDeleteFileResponse(long accountId, long[] fileIdList, int status) {
        Bundle bundle = packet(accountId, status);
        bundle.putLongArray(KEY_FILE_ID_LIST, fileIdList);
        return bundle;
    }

    public static Bundle packetRenameFileResponse(long accountId, long fileId, String newFileName, int status) {
        Bundle bundle = packet(accountId, status);
        bundle.putLong(KEY_FILE_ID, fileId);
        bundle.putString(KEY_NEW_FILE_NAME, newFileName);
        return bundle;
    }

    public static Bundle packetCreateFolderResponse(long accountId, long parentFolderId, String newFolderName,
            long newFileId, int status) {
        Bundle bundle = packet(accountId, status);
        bundle.putLong(KEY_PARENT_FOLDER_ID, parentFolderId);
        bundle.putString(KEY_NEW_FOLDER_NAME, newFolderName);
        bundle.putLong(KEY_NEW_FILE_ID, newFileId);
        return bundle;
    }

    /**
     * Used for both copy and move. The status covers the whole list, and nothing records which
     * files succeeded.
     */
    public static Bundle packetCopyMoveFile(long accountId, long[] fileIdList, long targetFolderId, int status) {
        Bundle bundle = packet(accountId, status);
        bundle.putLongArray(KEY_FILE_ID_LIST, fileIdList);
        bundle.putLong(KEY_TARGET_FOLDER_ID, targetFolderId);
        return bundle;
    }

    /**
     * Pairs the file id with the path that the thumbnail was written to.
     */
    public static Bundle packetThumbnail(long accountId, long fileId, String thumbnailPath, int status) {
        Bundle bundle = packet(accountId, status);
        bundle.putLong(KEY_FILE_ID, fileId);
        bundle.putString(KEY_THUMBNAIL_PATH, thumbnailPath);
        return bundle;
    }

    public static Bundle packetQuota(long accountId, String storageName, long usedSize, long freeSize,
            long totalSize, int status) {
        // The StorageQuota constructor takes free before used, the reverse of this method's
        // parameters. For example, used 10, free 90, total 100 becomes new StorageQuota(name, 90,
        // 10, 100).
        return packetQuota(accountId, new StorageQuota[] { new StorageQuota(storageName, freeSize, usedSize, totalSize) },
                status);
    }

    /** Storages travel as parallel arrays, so no Parcelable has to be unparcelled from the Bundle. */
    public static Bundle packetQuota(long accountId, StorageQuota[] storages, int status) {
        Bundle bundle = packet(accountId, status);
        // A null storages array throws NullPointerException here. An empty one yields four empty
        // arrays, which parse back as an empty list.
        String[] names = new String[storages.length];
        long[] used = new long[storages.length];
        long[] free = new long[storages.length];
        long[] total = new long[storages.length];
        // Entry i of every array describes storages[i], and QuotaResult relies on that shared
        // index to rebuild each StorageQuota.
        for (int i = 0; i < storages.length; i++) {
            names[i] = storages[i].storageName;
            used[i] = storages[i].usedSize;
            free[i] = storages[i].freeSize;
            total[i] = storages[i].totalSize;
        }
        bundle.putStringArray(KEY_STORAGE_NAMES, names);
        bundle.putLongArray(KEY_USED_SIZES, used);
        bundle.putLongArray(KEY_FREE_SIZES, free);
        bundle.putLongArray(KEY_TOTAL_SIZES, total);
        return bundle;
    }

    /**
     * Like every parse method here, this accepts a null Bundle; the result then has status 1 and
     * default fields.
     */
    public static QuotaResult parseQuotaResult(Bundle bundle) {
        return new QuotaResult(bundle);
    }

    public static CreateFolderResult parseCreateFolderResult(Bundle bundle) {
        return new CreateFolderResult(bundle);
    }

    public static DeleteFileResult parseDeleteFileResult(Bundle bundle) {
        return new DeleteFileResult(bundle);
    }

    public static RenameFileResult parseRenameFileResult(Bundle bundle) {
        return new RenameFileResult(bundle);
    }

    public static CopyMoveFileResult parseCopyMoveFileResult(Bundle bundle) {
        return new CopyMoveFileResult(bundle);
    }

    /** storages is never null. */
    public static class QuotaResult {
        public int status;
        public ArrayList<StorageQuota> storages = new ArrayList<StorageQuota>();

        /**
         * Only the names array decides whether storages are read. The three size arrays must then
         * be present and at least as long as names, or the loop throws.
         */
        public QuotaResult(Bundle bundle) {
            status = status(bundle);
            String[] names = bundle == null ? null : bundle.getStringArray(KEY_STORAGE_NAMES);
            if (names != null) {
                long[] used = bundle.getLongArray(KEY_USED_SIZES);
                long[] free = bundle.getLongArray(KEY_FREE_SIZES);
                long[] total = bundle.getLongArray(KEY_TOTAL_SIZES);
                for (int i = 0; i < names.length; i++) {
                    // Argument order is name, free, used, total, matching the order packetQuota
                    // uses, so each size lands back in its own field.
                    storages.add(new StorageQuota(names[i], free[i], used[i], total[i]));
                }
            }
        }
    }

    public static class CreateFolderResult {
        public int status;
        public long parentFolderId;
        public String newFolderName;
        public long newFileId;

        public CreateFolderResult(Bundle bundle) {
            status = status(bundle);
            if (bundle != null) {
                parentFolderId = bundle.getLong(KEY_PARENT_FOLDER_ID);
                newFolderName = bundle.getString(KEY_NEW_FOLDER_NAME);
                // Defaults to -1, unlike parentFolderId's default of 0, so a Bundle without a new
                // id can be told apart from id 0.
                newFileId = bundle.getLong(KEY_NEW_FILE_ID, -1L);
            }
        }
    }

    public static class DeleteFileResult {
        public int status;
        public long[] fileIdList;

        /**
         * fileIdList stays null when the Bundle is null or carries no list.
         */
        public DeleteFileResult(Bundle bundle) {
            status = status(bundle);
            if (bundle != null) {
                fileIdList = bundle.getLongArray(KEY_FILE_ID_LIST);
            }
        }
    }

    public static class RenameFileResult {
        public int status;
        public long fileId;
        public String newFileName;

        public RenameFileResult(Bundle bundle) {
            status = status(bundle);
            if (bundle != null) {
                // Defaults to 0 when the key is absent.
                fileId = bundle.getLong(KEY_FILE_ID);
                newFileName = bundle.getString(KEY_NEW_FILE_NAME);
            }
        }
    }

    public static class CopyMoveFileResult {
        public int status;
        public long[] fileIdList;
        public long targetFolderId;

        public CopyMoveFileResult(Bundle bundle) {
            status = status(bundle);
            if (bundle != null) {
                fileIdList = bundle.getLongArray(KEY_FILE_ID_LIST);
                // Defaults to 0 when absent. The same class serves copy and move results, since
                // both are packed by packetCopyMoveFile.
                targetFolderId = bundle.getLong(KEY_TARGET_FOLDER_ID);
            }
        }
    }
}
