/*
 * Wraps a Baidu PCS client bound to one account's access token and carries out file operations for
 * that account. Each operation looks up server paths in the account's local file table through
 * BaiduProvider and calls the client. It then turns the client's error code into a cloud agent
 * status through getCloudAgentErrorCode. On success it updates the local table by inserting,
 * deleting, rewriting or re-listing rows. Results go back as CloudNodeResponse bundles, plain
 * status ints, a URL string or IDownloadCallback/IUploadCallback calls. Uploads and downloads
 * share the mCanceled flag, which cancel() sets and their progress listeners poll.
 */
package com.melrolia.cloudagent2.node.baidu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSStreamingURLResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.melrolia.cloudagent2.R;
import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.CloudNodeUtils;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaiduAccessUtil {

    private static final String TAG = "BaiduAccessUtil";
    private final Context mContext;
    private final ContentResolver mContentResolver;
    /**
     * Selects the per-account file table through BaiduProvider.getFileContentUri in every database
     * helper, and is echoed into each response bundle and callback result.
     */
    private final long mAccountId;
    /**
     * Stays null when the constructor gets no token. Every public operation except getFileList
     * tests it before calling out and otherwise reports status 1; uploadFile reports 100 first if
     * the target folder has no path.
     */
    private final BaiduPCSClient mBaiduClient;
    private String mAccessToken = null;

    /**
     * Server-side prefix that convertFileInfo and updateFilePathToDB replace with "/" to form
     * local paths, e.g. "/apps/Contacts_App/docs/a.txt" becomes "/docs/a.txt".
     */
    private final String mRootPath = "/apps/Contacts_App/";
    /**
     * Set only by cancel() and never reset in this class. Once set, every later downloadFile or
     * uploadFile through the same instance stops at the listener's next toContinue poll and
     * reports 502.
     */
    private boolean mCanceled = false;

    /**
     * The token is applied to the client once here and nothing in this class replaces it, so a
     * different token needs a new instance.
     */
    public BaiduAccessUtil(Context context, long accountId, String accessToken) {
    	
        mContext = context;
        mContentResolver = context.getContentResolver();
        mAccountId = accountId;
        mAccessToken = accessToken;
		
        // Without a token no client is built, and the null client is what later makes the
        // operations skip the remote call.
        if (mAccessToken != null) {
            mBaiduClient = new BaiduPCSClient();
            mBaiduClient.setAccessToken(mAccessToken);
        } else {
            Log.v(TAG, "mAccessToken is null");
            mBaiduClient = null;
        }
    }

    /**
     * Only raises the flag; a transfer already running stops when the client next calls the
     * listener's toContinue. downloadFileFromStream neither overrides toContinue nor checks the
     * flag afterward.
     */
    public void cancel() {
        mCanceled  = true;
    }

    /**
     * Copies a list of files into a target folder
     * 
     * @param fileIdList list of { @link long } containing a list of file ids
     * to copy
     * @param targetFolderId Folder to copy files to
     * @return Bundle cloud agent response { @link CloudNodeResponse }
     */
    public Bundle copy(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {
        
        // Starts at 1 so that a missing client still yields a response, with status 1.
        int status = 1;

        if (mBaiduClient != null) {
            
            /* get target folder path */
            String targetFolderPath = getPathById(targetFolderId);
            // Each destination is the target folder's server path plus "/" plus the source's last
            // name segment. For example, a source ".../pics/a.jpg" copied into folder
            // "/apps/Contacts_App/docs" becomes "/apps/Contacts_App/docs/a.jpg". All entries go to
            // the client in one batch call.
            List<PCSFileFromToInfo> infos = new ArrayList<PCSFileFromToInfo>();
            for(int i = 0; i < fileIdList.length; i++){
                
                String filePath = getPathById(fileIdList[i]);
                File file = new File(filePath);
                PCSFileFromToInfo info = new PCSFileFromToInfo();
                info.from = filePath;
                info.to = targetFolderPath + "/" + file.getName();
                infos.add(info);
            }

            // Stays null if the client throws, and the null branch then maps -1, which falls to
            // the default case and gives status 1.
            PCSFileFromToResponse ret = null;
            try {
                ret = mBaiduClient.copy(infos);
            } catch(Exception e) {
                Log.e(TAG, "BaiduClient.copy has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret.status.errorCode == 0) {
                    // On success the local table is not edited row by row; instead the target
                    // folder is listed again through fileListUtil so that the copies appear in the
                    // database.
                    status = 0;
                    /* fetch list and write to DB */
                    fileListUtil.fileList(mAccountId, targetFolderId, false, null);
                }
                else {
                    Log.w(TAG, "copy fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);
                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "copy fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        // The bundle echoes the requested ids and target folder rather than any ids created by the
        // copy.
        return CloudNodeResponse.packetCopyMoveFile(mAccountId,
            fileIdList, targetFolderId, status);
    }

    /**
     * Moves a list of files into a target folder
     * 
     * @param fileIdList list of { @link long } containing a list of file ids
     * to move
     * @param targetFolderId Folder to move files to
     * @return Bundle cloud agent response { @link CloudNodeResponse }
     */
    public Bundle move(long[] fileIdList, long targetFolderId, FileListUtil fileListUtil) {

        int status = 1;

        if (mBaiduClient != null) {
            
            /* get target folder path */
            String targetFolderPath = getPathById(targetFolderId);
            // Destinations are built exactly as in copy: target folder path plus the source's
            // final name segment.
            List<PCSFileFromToInfo> infos = new ArrayList<PCSFileFromToInfo>();
            for(int i = 0; i < fileIdList.length; i++){
                
                String filePath = getPathById(fileIdList[i]);
                File file = new File(filePath);
                PCSFileFromToInfo info = new PCSFileFromToInfo();
                info.from = filePath;
                info.to = targetFolderPath + "/" + file.getName();
                infos.add(info);
            }

            PCSFileFromToResponse ret = null;
            try {
                ret = mBaiduClient.move(infos);
            } catch(Exception e) {
                Log.e(TAG, "BaiduClient.move has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret.status.errorCode == 0) {
                    // The source rows are deleted before the target folder is re-listed, so the
                    // moved files are represented only by what the new listing writes into the
                    // table.
                    status = 0;
                    /* delete from DB */
                    deleteFilesFromDB(fileIdList);
                    /* fetch list and write to DB */
                    fileListUtil.fileList(mAccountId, targetFolderId, false, null);
                }
                else {
                    Log.w(TAG, "move fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);

                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "move fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        // Built the same way as the copy response, with the input ids and the target folder.
        return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList,
            targetFolderId, status);
    }
    
    /**
     * Gets streaming url for a video file
     * 
     * @param fileId file id to create streaming url for
     * @return String of streaming url, or null on failure
     */
    public String getStreamingURL(long fileId) {

        // Used only in the final log line; callers see null for every failure, whatever code
        // caused it.
        int status = 1;

        if (mBaiduClient != null) {

            String path = getPathById(fileId);
            PCSStreamingURLResponse ret = null;
            try {
                // The format string is fixed here, so callers cannot ask for another stream
                // format.
                ret = mBaiduClient.getStreamingURL(path, "M3U8_854_480");
            } catch(Exception e) {
                Log.e(TAG, "getStreamingURL() has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret.status.errorCode == 0) {
                    // Returns early on success, skipping the failure log below.
                    return ret.url;
                }
                else {
                    Log.w(TAG, "getStreamingURL() fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);
                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "getStreamingURL() fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        Log.w(TAG, "getStreamingURL(): fail, status = " + status);
        return null;
    }

    /**
     * Got a file thumbnail image
     * this thumbnail will be stored at the given path
     * 
     * @param fileId file id to create thumbnail
     * @param thumbnailPath Thumbnail path to save image into
     * @param width image width
     * @param height image height
     * @return Bundle cloud agent response { @link CloudNodeResponse }
     */
    public Bundle thumbnail(long fileId,int width, int height , String thumbnailPath) {

        int status = 1;

        if (mBaiduClient != null) {

            String path = getPathById(fileId);
            PCSThumbnailResponse ret = null;
            try {
                // The constant 100 is passed to the client together with the caller's width and
                // height.
                ret = mBaiduClient.thumbnail(path, 100, width, height);
            } catch(Exception e) {
                Log.e(TAG, "BaiduClient.thumbnail has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret != null && ret.status.errorCode == 0) {
                    Bitmap bitmap = ret.bitmap;
                    FileOutputStream output = null;
                    try {
                        // The output file is opened before the bitmap is checked, so a null bitmap
                        // still creates or truncates the file at thumbnailPath while status stays
                        // 1.
                        output = new FileOutputStream(thumbnailPath);
                        if (bitmap != null) {
                            // The bitmap is compressed to JPEG at quality 100 into memory first
                            // and then written to the file in a single write.
                            ByteArrayOutputStream ms = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ms);
                            output.write(ms.toByteArray());
                            output.flush();
                            // Status becomes 0 only after both write and flush return; an
                            // IOException leaves it at 1, and that value reaches the bundle
                            // because the catch blocks only print the trace.
                            status = 0;
                        } else {
                            Log.e(TAG, "Can not make image thumbnail path:[" + path
                                    + "] due to image Bitmap is null");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed in finally whether or not the write succeeded, and
                        // a failure to close does not change status.
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    Log.w(TAG, "thumbnail fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);
                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "thumbnail fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        return CloudNodeResponse.packetThumbnail(mAccountId, fileId, thumbnailPath, status);
    }

    /**
     * Download a file from server
     * 
     * @param sourceFileId Baidu file id to download
     * @param targetFilePath Local file path to save file into
     * @param callback IDownloadCallback defining downloading status
     * 
     */
    public void downloadFile(final String itemId, final long sourceFileId,
        final String targetFilePath, final IDownloadCallback callback) {

        int status = 1;

        if (mBaiduClient != null) {

            final String path = getPathById(sourceFileId);
            PCSSimplefiedResponse ret = null;
            try {
                ret = mBaiduClient.downloadFile(path, targetFilePath, new BaiduPCSStatusListener() {
                    
                    // Switched off at the first RemoteException, so a caller whose binder has gone
                    // stops receiving progress for this transfer; the completion callback below is
                    // still attempted.
                    boolean doCallback = true;
                    @Override
                    public long progressInterval() {
                        // The client is asked for a 500 interval between progress reports.
                        return 500;
                    }

                    @Override
                    public void onProgress(long bytes, long total) {

                        try {
                            if (callback != null && doCallback) {
                                callback.resDownloadFileProgress(bytes,
                                    sourceFileId, targetFilePath, itemId);
                            }
                        } catch (RemoteException re) {
                            re.printStackTrace();
                            doCallback = false;
                        }
                    }

                    @Override
                    public boolean toContinue() {

                        // The shared cancel flag is polled here, which lets cancel() on another
                        // thread stop the transfer part-way.
                        return !mCanceled;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.downloadFile has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            // Cancellation is tested before the result, so a canceled download reports 502 even if
            // the client returned a response or threw.
            if(mCanceled) {
                Log.w(TAG, "downloadFile canceled by user. item=" + itemId);
                status = 502;
            }
            else if (ret != null) {
                if (ret.errorCode == 0) {
                    status = 0;
                }
                else {
                    Log.v(TAG, "downloadFile fail errorCode = " + ret.errorCode +
                        ", message = " + ret.message + ", itemId = " + itemId);
                    status = getCloudAgentErrorCode(ret.errorCode);
                }
            }
            else {
                Log.w(TAG, "downloadFile fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }
        else{
            // Status remains 1 here, and the callback below still receives it.
            Log.w(TAG, "mBaiduClient is null");
        }

        // The completion callback is attempted once per call, including when the client is missing
        // or the transfer failed; only a null callback skips it.
        if (callback != null) {
            try {
                callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }
    
    /**
     * Upload a file to server
     * 
     * @param sourceFilePath Local file path to upload
     * @param targetFolderId Baidu folder id to upload
     * @param targetFileName Baidu file name
     * @param callback IUploadCallback defining uploading status
     * 
     */
    public void uploadFile(final String itemId, final String sourceFilePath,
        final long targetFolderId, final String targetFileName,
        final IUploadCallback callback) {

        int status = 1;
        long newFileId = -1;

        // The folder path is resolved before the client check. An id with no row gives status 100
        // and no remote call, even when the client is null.
        String path = getPathById(targetFolderId);
        if (path == null) {
            status = 100;
        }
        else if (mBaiduClient != null) {

            // Server destination is folder path plus "/" plus the given name, e.g.
            // "/apps/Contacts_App/docs" and "b.txt" give "/apps/Contacts_App/docs/b.txt".
            String targetFilePath = path + "/" + targetFileName;
            PCSFileInfoResponse ret = null;
            try {
                ret = mBaiduClient.uploadFile(sourceFilePath, targetFilePath, new BaiduPCSStatusListener() {

                    // Same one-way switch as in downloadFile: after the first RemoteException
                    // progress is no longer reported, but completion still is.
                    boolean doCallback = true;
                    @Override
                    public long progressInterval() {
                        return 500;
                    }

                    @Override
                    public void onProgress(long bytes, long total) {
                        try {
                            if (callback != null && doCallback) {
                                callback.resUploadFileProgress(bytes,
                                    sourceFilePath, targetFolderId, itemId);
                            }
                        } catch (RemoteException re) {
                            re.printStackTrace();
                            doCallback = false;
                        }
                    }

                    @Override
                    public boolean toContinue() {

                        return !mCanceled;
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.uploadFile has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            // As in downloadFile, a raised cancel flag takes priority over whatever the client
            // returned.
            if(mCanceled) {
                Log.d(TAG, "uploadFile canceled by user. item=" + itemId);
                status = 502;
            }
            else if (ret != null) {
                if (ret.status.errorCode == 0) {
                    // Success needs both the remote upload and a local row: insertFileInfoToDB
                    // must return a positive id, otherwise status is 1 even though the file exists
                    // on the server.
                    newFileId = insertFileInfoToDB(ret.commonFileInfo, targetFolderId);
                    if(newFileId > 0) {
                        status = 0;
                    } else {
                        status = 1;
                    }
                }
                else {
                    Log.w(TAG, "uploadFile fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message + ", itemId = " + itemId);

                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "uploadFile fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        if (callback != null) {
            try {
                // newFileId is -1 unless the row insert succeeded, so callers can tell whether a
                // local id exists.
                callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId,
                    newFileId);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }
    
    /**
     * Download a file through streaming
     * 
     * @param sourceFileId Baidu file id to download
     * @param targetFilePath Local file path to save file into
     * @param callback IDownloadCallback defining downloading status
     * 
     */
    public void downloadFileFromStream(final String itemId, final long sourceFileId,
        final String targetFilePath, final IDownloadCallback callback) {

        int status = 1;

        if (mBaiduClient != null) {

            final String path = getPathById(sourceFileId);
            PCSSimplefiedResponse ret = null;
            try {
                // This listener overrides only onProgress. Each RemoteException is printed, but
                // progress calls continue; no doCallback switch or cancel check applies here.
                ret = mBaiduClient.downloadFileFromStream(path, targetFilePath,
                    new BaiduPCSStatusListener() {
                        @Override
                        public void onProgress(long bytes, long total) {
                            if (callback != null) {
                                try {
                                    callback.resDownloadFileProgress(
                                        bytes, sourceFileId, targetFilePath, itemId);
                                } catch (RemoteException re) {
                                    re.printStackTrace();
                                }
                            }
                        }
                    }
                    );
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.downloadFileFromStream has encounter exception: " +
                    e.getMessage());
                e.printStackTrace();
            }

            // No cancel check precedes this, so the result depends only on what the client
            // returned.
            if (ret != null) {
                if (ret.errorCode == 0) {
                    status = 0;
                }
                else {
                    Log.w(TAG, "downloadFileFromStream fail errorCode = " + ret.errorCode +
                        ", message = " + ret.message);

                    status = getCloudAgentErrorCode(ret.errorCode);
                }
            }
            else {
                Log.w(TAG, "downloadFileFromStream fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        if (callback != null) {
            try {
                callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Retrieves user account node info and packet them in { @link CloudNodeResponse }
     * and return as Bundle
     * 
     * @return Bundle cloud agent error response { @link CloudNodeResponse }
     */
    public Bundle quota() {

        int status = 1;
        Bundle bundle = null;

        if (mBaiduClient != null) {

            // Stays empty unless the quota call succeeds and the account record is found.
            String name = "";
            PCSQuotaResponse ret = null;
            try {
                ret = mBaiduClient.quota();
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.quota has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret != null && ret.status.errorCode == 0) {

                    status = 0;
                    // The name comes from the stored account record, not from the quota response.
                    CloudAccountInfo cloudAccount =
                        CloudNodeUtil.getCloudAccount(mContext, mAccountId);
                    if (cloudAccount != null) {
                        name = cloudAccount.accountName;
                    }
                }
                else {
                    Log.w(TAG, "quota fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);
                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "quota fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }

            // Sizes are taken from ret whenever it is non-null, even with an error status. Free
            // space is total minus used, e.g. total 2048 and used 512 give 1536.
            if (ret != null) {
                bundle = CloudNodeResponse.packetQuota(mAccountId, name,
                    ret.used, ret.total - ret.used, ret.total, status);
            }
            else {
                bundle = CloudNodeResponse.packetQuota(mAccountId, name,
                    0, 0, 0, status);
            }
        }
        else {
            // Without a client the bundle carries an empty name, zero sizes and status 1.
            bundle = CloudNodeResponse.packetQuota(mAccountId, "",
                0, 0, 0, status);
        }

        return bundle;
    }

    /**
     * Create a dir in parent
     * 
     * @param parentFolderId Baidu Parent folder id to create folder
     * @param newFolderName Baidu file name
     * @return Bundle cloud agent error response { @link CloudNodeResponse }
     */
    public Bundle makeDir(long parentFolderId, String newFolderName) {

        int status = 1;
        long newFileId = -1;

        if (mBaiduClient != null) {

            String path = getPathById(parentFolderId);
            // The new folder's server path is the parent's path plus "/" plus the name, the same
            // joining used for uploads.
            String newFolderPath = path + "/" + newFolderName;
            PCSFileInfoResponse ret = null;
            try {
                ret = mBaiduClient.makeDir(newFolderPath);
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.makeDir has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if(ret != null) {
                if(ret.status.errorCode == 0) {
                    // The server's description of the new folder is stored as a row under
                    // parentFolderId. Its generated id is returned, and status 0 requires that id
                    // to be positive.
                    newFileId = insertFileInfoToDB(ret.commonFileInfo, parentFolderId);
                    if(newFileId > 0) {
                        status = 0;
                    } else {
                        status = 1;
                    }
                }
                else {
                    Log.w(TAG, "makeDir fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);
                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "makeDir fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        // newFileId is -1 here on any failure, including a remote success whose local insert
        // failed.
        return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentFolderId,
            newFolderName, newFileId, status);
    }
    
    /**
     * Delete files by fileIdList
     * 
     * @param fileIdList list of { @link long } containing a list of file ids
     * to delete
     * @return cloud agent error code
     */
    public int deleteFile(long[] fileIdList) {

        int status = 1;

        if (mBaiduClient != null) {
            
            // Ids are turned into server paths in input order, and all paths go to the client in
            // one deleteFiles call.
            List<String> files = new ArrayList<String>();
            /* get file paths */
            for(int i = 0; i < fileIdList.length; i++){
                
                String path = getPathById(fileIdList[i]);
                files.add(path);
            }
            PCSSimplefiedResponse ret = null;
            try {
                ret = mBaiduClient.deleteFiles(files);
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.deleteFiles has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret.errorCode == 0) {
                    status = 0;
                    /* delete files in DB */
                    deleteFilesFromDB(fileIdList);
                }
                else {
                    Log.w(TAG, "deleteFile fail errorCode = " + ret.errorCode +
                        ", message = " + ret.message);

                    status = getCloudAgentErrorCode(ret.errorCode);
                }
            }
            else {
                Log.w(TAG, "deleteFile fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        // Unlike copy and move, the result is returned as a bare status code rather than a bundle.
        return status;
    }

    /**
     * Rename a file
     * 
     * @param fileId id of the file to rename
     * @param newFileName new file name
     * @return cloud agent error code
     */
    public int rename(Long fileId, String newFileName) {

        int status = 1;

        if (mBaiduClient != null) {

            /* get file path */
            String path  = getPathById(fileId);
            List<PCSFileFromToInfo> info = new ArrayList<PCSFileFromToInfo>();
            PCSFileFromToInfo fileFromToInfo = new PCSFileFromToInfo();
            fileFromToInfo.from = path;
            // to receives newFileName exactly as passed; no folder path is joined to it here,
            // unlike in copy, move and makeDir.
            fileFromToInfo.to = newFileName;
            info.add(fileFromToInfo);

            PCSFileFromToResponse ret = null;
            try {
                ret = mBaiduClient.rename(info);
            } catch (Exception e) {
                Log.e(TAG, "BaiduClient.rename has encounter exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret != null) {
                if (ret.status.errorCode == 0) {
                    status = 0;
                    /* update in DB */
                    updateFilePathToDB(ret.list, fileId);
                }
                else {
                    Log.w(TAG, "rename fail errorCode = " + ret.status.errorCode +
                        ", message = " + ret.status.message);

                    status = getCloudAgentErrorCode(ret.status.errorCode);
                }
            }
            else {
                Log.w(TAG, "rename fail ret is null");
                status = getCloudAgentErrorCode(-1);
            }
        }

        return status;
    }

    public FileListUtil.ListFileResult getFileList(long folderId) {

        // Created up front so that the catch block can still return it with a status.
        FileListUtil.ListFileResult result = new  FileListUtil.ListFileResult();
        try {
        	
            String path = getPathById(folderId);
            // Entries are requested sorted by name in ascending order.
            PCSListInfoResponse ret = mBaiduClient.list(path, "name", "asc");
            // This first status is provisional; the branches below overwrite it with 0 or the
            // mapped error.
            result.status = getCloudAgentErrorCode(ret.status.errorCode);
            if(ret != null && ret.status.errorCode == 0) {
            	
                ArrayList<FileInfo> resultFileList = new ArrayList<FileInfo>();
                List<PCSCommonFileInfo> fileLists = ret.list;
                // Each entry becomes a FileInfo whose parent is folderId, with a local path formed
                // by convertFileInfo.
                for(PCSCommonFileInfo baiduFileInfo : fileLists) {

                    FileInfo fileInfo = convertFileInfo(baiduFileInfo, folderId);
                    resultFileList.add(fileInfo);
                }
                // fileInfoList is filled only on success; on failure this method leaves it as the
                // constructor left it.
                result.fileInfoList = resultFileList.toArray(new FileInfo[0]);
                result.status = 0;
            }
            else {
            
                if (ret != null) {
                    result.status = getCloudAgentErrorCode(ret.status.errorCode);
                }
                else {
                    result.status = 1;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the lookup or the list call, ends with status 1.
            Log.e(TAG, "getFileList()", e);
            e.printStackTrace();
            result.status = 1;
        }
        return result;
    }

    /**
     * Reads the serverPath column of the row whose _id matches, from the account's file table.
     * Returns null when no row matches or the query throws.
     */
    private String getPathById(Long fileId) {
        
        Log.v(TAG, "getPathById: " + fileId);
        String path = null;
        Cursor cursor = null;
        try {
            Uri uri = BaiduProvider.getFileContentUri(mAccountId);
            String[] projection = { "serverPath" };
            String selection = "_id=?";
            String[] selectionArgs = { Long.toString(fileId) };
            // The id is bound through selectionArgs, so only an exact _id match is returned.
            cursor = mContentResolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                Log.v(TAG, "path = " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return path;
    }

    private int deleteFilesFromDB(long[] fileIdList) {

        Uri uri = BaiduProvider.getFileContentUri(mAccountId);
        // Joins the ids with commas into an IN clause, e.g. {3, 7, 9} gives "_id IN (3,7,9)". The
        // values are numeric, so they are written directly without selectionArgs.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < fileIdList.length; i++){
            if(i == 0){
                sb.append(Long.toString(fileIdList[i]));
            }
            else {
                sb.append("," + Long.toString(fileIdList[i]));
            }
        }
        String selection = "_id IN (" + sb.toString() + ")";
        
        // Returns the number of rows deleted, which copy, move and deleteFile do not use.
        return mContentResolver.delete(uri, selection, null);
    }

    private void updateFilePathToDB(List<PCSFileFromToInfo> fileFromToInfos, long fileId) {

        Uri uri = BaiduProvider.getFileContentUri(mAccountId);

        Iterator<PCSFileFromToInfo> it = fileFromToInfos.iterator();
        if(it != null) {

            while(it.hasNext()) {
                PCSFileFromToInfo fileFromToInfo = it.next();
                String serverPath  = fileFromToInfo.to;
                // Local path and display name are derived from the new server path, e.g.
                // "/apps/Contacts_App/docs/b.txt" gives "/docs/b.txt" and name "b.txt".
                // String.replace substitutes every occurrence of the prefix, not only a leading
                // one.
                String path = serverPath.replace(mRootPath, "/");
                String name = path.substring(path.lastIndexOf('/') + 1);

                ContentValues values = new ContentValues();
                values.put("_data", path);
                values.put("serverPath", serverPath);
                values.put("name", name);
                values.put("title", name);
                values.put("_display_name", name);
                // The MIME type is worked out again from the new name, so changing an extension
                // changes the stored type.
                values.put("mime_type", FileInfo.getMimeType(name));
                String where = "_id=?";
                // Each update targets the row for fileId, the one being renamed.
                String[] whereArgs = { Long.toString(fileId) };
                mContentResolver.update(uri, values, where, whereArgs);
            }
        }
    }

    private FileInfo convertFileInfo(PCSCommonFileInfo baiduFileInfo,
        long parentId) {

        String serverPath = baiduFileInfo.path;
        // The local path drops the root prefix, while the full server path is kept below so that
        // getPathById can later map this row's id back to a server path.
        String localPath = serverPath.replace(mRootPath, "/");
        // Both times are multiplied by 1000L, so the product is computed as a long, e.g. 1500
        // becomes 1500000.
        FileInfo fileInfo = new FileInfo(localPath, baiduFileInfo.isDir, parentId,
            baiduFileInfo.size, baiduFileInfo.mTime * 1000L, baiduFileInfo.cTime * 1000L);

        // The two extra columns hold the entry's hasSubFolder and blockList values as given by the
        // server.
        fileInfo.getContentValues().put("file_sync2", baiduFileInfo.hasSubFolder);
        fileInfo.getContentValues().put("file_sync1",
            baiduFileInfo.blockList);
        fileInfo.getContentValues().put("serverPath",
            serverPath);
        
        return fileInfo;
    }

    private long insertFileInfoToDB(PCSCommonFileInfo fileInfo, long parentId) {

        long newFileId = -1;
        // A null file description inserts nothing and returns -1, which callers treat as a
        // failure.
        if (fileInfo != null) {

            Uri uri = BaiduProvider.getFileContentUri(mAccountId);
            ContentValues values = convertFileInfo(fileInfo, parentId).getContentValues();
            Uri newUri = mContentResolver.insert(uri, values);
            /* newUri = <uri>/#<FileID> LastPathSegment = #<FileID>*/
            if (newUri != null) {
                // The last path segment of the returned URI is parsed as the new id, e.g. a URI
                // ending in "/42" gives 42.
                newFileId = Long.parseLong(newUri.getLastPathSegment());
            }
        }

        return newFileId;
    }

    private int getCloudAgentErrorCode(int errorCode ) {

        // Codes not listed below, including the -1 used for null client results, map to 1.
        int cloudAgentErrorCode = 1;
        switch (errorCode) {

        	case 31021:
        		cloudAgentErrorCode = 200;
        		break;

        	case 31066:
            case 31202:
        		cloudAgentErrorCode = 100;
        		break;

        	// Besides returning 505, this case posts an auth-failure notification for the account.
        	// Each call with 110 posts it again, so a method that maps the same failure more than
        	// once triggers it more than once.
        	case 110:
        		cloudAgentErrorCode = 505;
        		CloudNodeUtils.showAuthFailNotification(mContext, mAccountId,
        			R.drawable.baidu_ic_launcher, R.string.message_baidu_tips,
        			R.string.baidu_relogin_message);
        		break;

        	case 31061:
        	    cloudAgentErrorCode = 504;
        	    break;

            // Listed explicitly, but the result is the same as the default.
            case 31218:
        	case 36009:
        		cloudAgentErrorCode = 1;
        		break;

        	default:
        		cloudAgentErrorCode = 1;
        }

        return cloudAgentErrorCode;
    }
}
