package com.melrolia.cloudagent2.shared;

import android.os.Bundle;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.ICloudServiceCallback;
import com.melrolia.cloudagent2.shared.ICloudNodeFilter;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.cloudagent2.shared.feature.ShareLinkSetting;

/** The agent's binder (CloudService). Requests carry an appid ending in "/" + accountId; results go to the callback registered under it. */
interface ICloudService {
    void reqThumbnail(String appid, long fileId, int thumbnailWidth, int thumbnailHeight);
    void reqMultiThumbnail(String appid, in long[] fileIdList, int thumbnailWidth, int thumbnailHeight);
    void reqQuota(String appid);
    void reqListFile(String appid, long folderId, boolean includeSub);
    void reqCreateFolder(String appid, long targetFolderId, String newFolderName);
    void reqDeleteFile(String appid, in long[] fileIdList);
    void reqRenameFile(String appid, long fileId, String newFileName);
    void reqCopyFile(String appid, in long[] fileIdList, long targetFolderId);
    void reqMoveFile(String appid, in long[] fileIdList, long targetFolderId);
    String reqDownloadMultiFiles(String appid, in long[] sourceFileIdList, String targetFolderPath, boolean wifiOnly);
    String reqUploadMultiFiles(String appid, in String[] sourcePathList, long targetFolderId, boolean wifiOnly);
    String reqDownloadFilesAdv(String appid, in long[] sourceFileIdList, String targetFolderPath, in Bundle param);
    String reqUploadFilesAdv(String appid, in String[] sourcePathList, long targetFolderId, in Bundle param);
    String reqDownloadFile(String appid, long sourceFileId, String targetFolderPath, boolean wifiOnly);
    String reqUploadFile(String appid, String sourcePath, long targetFolderId, boolean wifiOnly);
    void reqCancelDownloadFile(String appid, String taskId);
    void reqCancelUploadFile(String appid, String taskId);
    void reqLogoutCloud(String appid);
    String getSharedUrl(String appid, long fileId);
    boolean sharedToUser(String appid, in long[] fileIdList, in String[] userList);
    CloudAccountInfo[] getCloudAccountInfos();
    CloudNodeInfo[] getCloudNodeInfos();
    CloudNodeInfo getCloudNodeInfo(String cloudType);
    CloudAccountInfo[] getCloudAccountInfosByType(String cloudType);
    CloudAccountInfo getCloudAccountInfoById(long accountId);
    CloudAccountInfo getCloudAccountInfoByName(String cloudType, String accountName);
    boolean registerCallback(String appid, ICloudServiceCallback cb);
    boolean unRegisterCallback(String appid);
    String reqOpenFile(String appid, long fileId);
    void reqCancelOpenFile(String appid, String taskId);
    long addAccount(in CloudAccountInfo account);
    boolean updateAccount(long accountId, in CloudAccountInfo account);
    void removeAccount(long accountId);
    void startLoginActivity(String cloudType);
    Bundle doCommand(long accountId, int commandId, in Bundle data);
    CloudNodeInfo[] getCloudNodeInfosByFilter(ICloudNodeFilter filter);
    ShareLinkInfo getShareLinkInfo(long accountId, long fileId);
    int setShareLinkSetting(long accountId, long fileId, in ShareLinkSetting setting);
    int getShareLinkSupportFlag(long accountId);
}
