package com.melrolia.cloudagent2.shared;

import com.melrolia.cloudagent2.shared.StorageQuota;

/** Results CloudService sends back to the client registered under an appid; status 0 is success. */
interface ICloudServiceCallback {
    void resThumbnail(String appid, int status, long fileId, String thumbnailPath);
    void resQuota(String appid, int status, long usedSize, long freeSize, long totalSize);
    void resQuotaMulti(String appid, int status, in StorageQuota[] storages);
    void resListFile(String appid, int status, long folderId);
    void resCreateFolder(String appid, int status, long parentFolderId, String newFolderName, long newFileId);
    void resDeleteFile(String appid, int status, in long[] fileIdList);
    void resRenameFile(String appid, int status, long fileId, String newFileName);
    void resCopyFile(String appid, int status, in long[] fileIdList, long targetFolderId);
    void resMoveFile(String appid, int status, in long[] fileIdList, long targetFolderId);
    void resLogoutCloud(String appid);
    void resOpenFile(String appid, int status, String filePath, long fileId, String mimeType, boolean isStreaming, String taskId);
    void resOpenFileProgress(String appid, int status, int progress, long fileId, String taskId);
    void resCancelOpenFile(String appid, int status, String taskId);
    void resDownloadFileComplete(String appid, int status, long sourceFileId, String targetPath, String taskId);
    void resDownloadMultiFiles(String appid, in int[] statusList, in long[] sourceFileIdList, in String[] targetPathList, String taskId);
    void resDownloadFileProgress(String appid, int progress, long sourceFileId, String targetFolderPath, String taskId);
    void resUploadFileComplete(String appid, int status, String sourceFilePath, long targetFolderId, String taskId, long newFileId);
    void resUploadMultiFiles(String appid, in int[] statusList, in String[] sourcePathList, in long[] targetFolderIdList, String taskId);
    void resUploadFileProgress(String appid, int progress, String sourceFilePath, long targetFolderId, String taskId);
}
