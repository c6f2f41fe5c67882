package com.melrolia.cloudagent2.shared.cloudnode;

import android.os.Bundle;
import com.melrolia.cloudagent2.shared.cloudnode.IListFileCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkSetting;

/**
 * Binder of a cloud node service (CloudNodeService.CloudBinder). File operations return a
 * CloudNodeResponse Bundle; listing and transfers answer through their callback.
 */
interface ICloudNodeService {
    void listFile(long accountId, long folderId, boolean includeSub, IListFileCallback callback);
    Bundle createFolder(long accountId, long parentFolderId, String newFolderName);
    Bundle deleteFile(long accountId, in long[] fileIdList);
    Bundle renameFile(long accountId, long fileId, String newFileName);
    Bundle copyFile(long accountId, in long[] fileIdList, long targetFolderId);
    Bundle moveFile(long accountId, in long[] fileIdList, long targetFolderId);
    Bundle getQuota(long accountId);
    Bundle getThumbnail(long accountId, long fileId, int width, int height, String thumbnailPath);
    String getFileStreamingUrl(long accountId, long fileId);
    void downloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath, IDownloadCallback callback);
    void resumeDownloadFile(long accountId, String itemId, long sourceFileId, String targetFilePath, long byteFrom, IDownloadCallback callback);
    void cancelDownloadFile(long accountId, String itemId);
    void uploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId, String targetFileName, IUploadCallback callback);
    void resumeUploadFile(long accountId, String itemId, String sourceFilePath, long targetFolderId, String targetFileName, long byteFrom, IUploadCallback callback);
    void cancelUploadFile(long accountId, String itemId);
    boolean logoutCloud(long accountId);
    String getSharedUrl(long accountId, long fileId);
    boolean sharedToUser(long accountId, in long[] fileIdList, in String[] userList);
    Bundle doCommand(long accountId, int commandId, in Bundle data);
    void startLoginActivity();
    ShareLinkInfo getShareLinkInfo(long accountId, long fileId);
    int setShareLinkSetting(long accountId, long fileId, in ShareLinkSetting setting);
    int getShareLinkSupportFlag(long accountId);
}
