/*
 * Gives every result method of ICloudServiceCallback an empty body, so a client subclasses it,
 * overrides only what it needs and registers the object with CloudServiceProxy.registerCallback
 * under an appid. Because it extends the Stub, an instance is itself a binder that can be handed
 * to the service in another process. Calls coming from another process run on a binder thread, so
 * UI work in an override has to be posted to the main thread.
 */
package com.melrolia.cloudagent2.shared;

import android.os.RemoteException;

/**
 * No-op ICloudServiceCallback; override only the results you wait for.
 */
public class CloudServiceCallback extends ICloudServiceCallback.Stub {

    /**
     * Each result names the appid it was requested with, so one callback object can tell apart
     * requests made for different tags or accounts built with CloudAccountInfo.getAppId.
     */
    @Override
    public void resThumbnail(String appid, int status, long fileId, String thumbnailPath) throws RemoteException {
    }

    /**
     * The argument order here is used, free, total, unlike StorageQuota's constructor, which takes
     * free before used.
     */
    @Override
    public void resQuota(String appid, int status, long usedSize, long freeSize, long totalSize) throws RemoteException {
    }

    @Override
    public void resQuotaMulti(String appid, int status, StorageQuota[] storages) throws RemoteException {
    }

    @Override
    public void resListFile(String appid, int status, long folderId) throws RemoteException {
    }

    @Override
    public void resCreateFolder(String appid, int status, long parentFolderId, String newFolderName, long newFileId) throws RemoteException {
    }

    @Override
    public void resDeleteFile(String appid, int status, long[] fileIdList) throws RemoteException {
    }

    @Override
    public void resRenameFile(String appid, int status, long fileId, String newFileName) throws RemoteException {
    }

    @Override
    public void resCopyFile(String appid, int status, long[] fileIdList, long targetFolderId) throws RemoteException {
    }

    @Override
    public void resMoveFile(String appid, int status, long[] fileIdList, long targetFolderId) throws RemoteException {
    }

    @Override
    public void resLogoutCloud(String appid) throws RemoteException {
    }

    @Override
    public void resOpenFile(String appid, int status, String filePath, long fileId, String mimeType, boolean isStreaming, String taskId) throws RemoteException {
    }

    @Override
    public void resOpenFileProgress(String appid, int status, int progress, long fileId, String taskId) throws RemoteException {
    }

    @Override
    public void resCancelOpenFile(String appid, int status, String taskId) throws RemoteException {
    }

    @Override
    public void resDownloadFileComplete(String appid, int status, long sourceFileId, String targetPath, String taskId) throws RemoteException {
    }

    @Override
    public void resDownloadMultiFiles(String appid, int[] statusList, long[] sourceFileIdList, String[] targetPathList, String taskId) throws RemoteException {
    }

    /**
     * Progress callbacks carry no status argument, unlike the completion callbacks.
     */
    @Override
    public void resDownloadFileProgress(String appid, int progress, long sourceFileId, String targetFolderPath, String taskId) throws RemoteException {
    }

    @Override
    public void resUploadFileComplete(String appid, int status, String sourceFilePath, long targetFolderId, String taskId, long newFileId) throws RemoteException {
    }

    @Override
    public void resUploadMultiFiles(String appid, int[] statusList, String[] sourcePathList, long[] targetFolderIdList, String taskId) throws RemoteException {
    }

    @Override
    public void resUploadFileProgress(String appid, int progress, String sourceFilePath, long targetFolderId, String taskId) throws RemoteException {
    }
}
