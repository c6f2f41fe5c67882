/*
 * Connects one Google Drive account, through the Drive v2 client, to the app's local file table,
 * which a content provider serves per account id. Local rows have numeric ids and store the Drive
 * file id in file_sync1. Each remote operation therefore first maps a local id to a Drive id
 * through getDriveById, where id 0 stands for the Drive root. Listing, folder creation, renaming,
 * uploading and moving then change the local table to match, while copy and move ask FileListUtil
 * to list the target folder again. Results return as int status codes or as Bundles built by
 * CloudNodeResponse. Transfers share the mCanceled flag and the downloadStream field with
 * cancel(), which sets the flag and closes that stream.
 */
package com.melrolia.cloudagent2.node.googledrive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.melrolia.cloudagent2.service.util.CloudNodeUtil;
import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeResponse;
import com.melrolia.cloudagent2.shared.cloudnode.IDownloadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.IUploadCallback;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileInfo;
import com.melrolia.cloudagent2.shared.cloudnode.util.FileListUtil;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveAccessUtils {

  /**
   * Status values used by the public methods; some failure paths also return the numeric codes
   * 100, 200, 201, 500, 501 and 502 directly.
   */
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_FAILED = 1;
  public static final int RESULT_EXIST = 2;

  private static final String TAG = "GoogleDriveAccessUtils";
  /**
   * A null value means no Drive client was supplied; the public methods test it before their main
   * Drive requests and then take their failure path.
   */
  private Drive mDrive = null;
  /**
   * Held as a field rather than a local so that cancel() can close it while downloadFile is
   * writing to it.
   */
  private OutputStream downloadStream = null;
  /**
   * Set only by cancel() and never cleared in this class; it is checked between read blocks and
   * after each transfer call, so later transfers on the same instance are reported as canceled
   * with 502.
   */
  private boolean mCanceled = false;

  private final Context mContext;
  /**
   * Picks the per-account content URI for every local lookup; the two-argument constructor leaves
   * it at 0.
   */
  private long mAccountId;
  private final ContentResolver mContentResolver;
  private Uri mFileUri;

  /**
   * Google Drive API接口工具库
   *
   * @param context
   *          上下文
   * @param drive
   *          Google Drive API
   */
  public GoogleDriveAccessUtils(Context context, long accountId, Drive drive) {
    mContext = context;
    mAccountId = accountId;
    mContentResolver = mContext.getContentResolver();

    mDrive = drive;

    mFileUri = GoogleDriveCloudProvider.getFileContentUri(accountId);
  }

  /**
   * Google Drive API接口工具库
   *
   * @param context
   *          上下文
   * @param drive
   *          Google Drive API
   *          */
  public GoogleDriveAccessUtils(Context context, Drive drive) {
      // This form sets no account id, so mAccountId stays 0 and mFileUri stays null; local table
      // lookups then use the URI for account 0.
      mContext = context;
      mContentResolver = mContext.getContentResolver();
      mDrive = drive;
  }

  /**
   * Google Drive API添加一帐号
   * 先取得当前用户的信息，再调用getCloudAccountInfosByType方法获得本地所有云服务信息
   * 如果本地已经存在相同的帐号，调用updateAccount方法，否则调用addAccount方法
   */
  public int addAccount() {
    // Starts at 0, which equals RESULT_SUCCESS, so a newly added account is reported as success
    // without being set again.
    int result = 0;
    if (mDrive != null) {
      CloudServiceProxy proxy = null;
      CloudAccountInfo localInfo = null;
      CloudAccountInfo[] accountList = null;
      try {
        // Reads the signed-in user from Drive; the email address becomes the account name used for
        // matching below.
        About about = mDrive.about().get().execute();
        User user = about.getUser();
        Log.d(TAG, "User:" + user.getDisplayName());

        proxy = new CloudServiceProxy(mContext);
        accountList = proxy.getCloudAccountInfosByType("com.melrolia.cloudagent2.node.googledrive");

        // 将获得的用户信息保存到本地
        localInfo = new CloudAccountInfo();
        localInfo.accountName = user.getEmailAddress() ;
        localInfo.userName = user.getDisplayName();
        localInfo.displayName = localInfo.userName;
        localInfo.cloudType = "com.melrolia.cloudagent2.node.googledrive";

        // An existing account matches when its stored name equals the email while ignoring letter
        // case; that record is refreshed with the new names, and RESULT_EXIST returns without
        // adding a second entry.
        for (CloudAccountInfo account : accountList) {
          if (account.accountName != null && account.accountName.equalsIgnoreCase(localInfo.accountName)) {
            new CloudServiceProxy(mContext).updateAccount(account.id,localInfo);
            Log.v(TAG, "Had logged in!");
            return RESULT_EXIST;
          }
        }
        new CloudServiceProxy(mContext).addAccount(localInfo);
      } catch (SocketTimeoutException e) {
        result = RESULT_FAILED;
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        result =RESULT_FAILED;
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Login fail!");
      result = RESULT_FAILED;
    }
    return result;
  }

  /**
   * 获取Google Drive根目录的id
   *
   * @return 根目录的id
   */
  private String getRootDriveId() {
    // Returns null when the About request fails, and callers pass that null on as the Drive id.
    String driveId = null;

    try {
      About about;
      // The About resource carries the root folder id; a new request is made on every call.
      about = mDrive.about().get().execute();
      driveId = about.getRootFolderId();
    } catch (SocketTimeoutException e) {
      Log.e(TAG, "Connection timeout");
    } catch (IOException e) {
      e.printStackTrace();
    }

    return driveId;
  }

  /**
   * 获取Google Drive下某一目录内的文件列表
   *
   * @param fileId
   *          目录ID
   * @return 某一目录内的文件列表
   */
  public FileListUtil.ListFileResult getFileList(long fileId) {
    // Failure is the default; only a listing that gathers every page sets RESULT_SUCCESS, and on
    // any exception fileInfoList stays unset.
    FileListUtil.ListFileResult result = new FileListUtil.ListFileResult();
    result.status = RESULT_FAILED;

    if (mDrive != null) {
      try {
        // Id 0 resolves to the Drive root; any other id resolves through its local table row.
        String driveId = getDriveById(fileId);

        List<File> driveFiles = new ArrayList<File>();
        List<FileInfo> fileList = new ArrayList<FileInfo>();

        // The query matches every item whose parent list includes the folder's Drive id.
        Drive.Files.List request = mDrive.files().list().setQ("'" + driveId + "' in parents");

        // Follows pages until Drive returns no next page token or an empty one, so all children
        // are gathered before conversion.
        do {
          FileList files = request.execute();

          driveFiles.addAll(files.getItems());
          request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        // Each child is converted with the listed folder as its parent, so its path falls under
        // that folder's local path.
        for (File fileInfo : driveFiles) {
          FileInfo info = convertFileInfo(fileInfo, fileId);
          fileList.add(info);
        }

        result.fileInfoList = fileList.toArray(new FileInfo[0]);
        result.status = RESULT_SUCCESS;
      } catch (SocketTimeoutException e) {
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Not linked!");
      // A missing Drive client is reported with the separate code 500 instead of RESULT_FAILED.
      result.status = 500;
    }

    return result;
  }

  /**
   * 根据文件ID查找文件对应的drive
   *
   * @param fileId
   *          文件ID
   * @return 文件ID对应的drive
   */
  private String getDriveById(long fileId) {
    // Id 0 is the root and costs a Drive request; other ids read the Drive id that convertFileInfo
    // stored in file_sync1, and give null when the row is missing.
    String driverId = null;
    if (fileId == 0) {
      driverId = getRootDriveId();
    } else {
      String[] projection = { "file_sync1" };
      String selection = BaseColumns._ID + "=?";
      String[] selectionArgs = {Long.toString(fileId)};
      driverId = queryInfo(projection, selection, selectionArgs);
    }
    return driverId;
  }

  /**
   * 根据文件ID查找文件对应的path
   *
   * @param fileId
   *          文件ID
   * @return 文件ID对应的path
   */
  private String getPathById(long fileId) {
    // Returns the local path stored in _data, or null when no row matches.
    String[] projection = { "_data" };
    String selection = BaseColumns._ID + "=?";
    String[] selectionArgs = {Long.toString(fileId)};
    return queryInfo(projection, selection, selectionArgs);
  }

  /**
   * 根据文件ID查找文件对应的parent
   *
   * @param fileId
   *          文件ID
   * @return 文件ID对应的parent
   */
  private long getParentIdById(long fileId) {
    String[] projection = { "parent" };
    String selection = BaseColumns._ID + "=?";
    String[] selectionArgs = {Long.toString(fileId)};
    // A missing row gives null, and parseLong then throws NumberFormatException, which rename
    // catches as a general failure.
    return Long.parseLong(queryInfo(projection, selection, selectionArgs));
  }

  /**
   * 根据查询结果返回指定列的值
   *
   * @param projection
   *          查询投影
   * @param selection
   *          查询条件
   * @param selectionArgs
   *          查询参数
   * @return 指定行列的值
   */
  private String queryInfo(String[] projection, String selection, String[] selectionArgs) {
    // Returns the first column of the first matching row, and null when no row matches, when the
    // query returns no cursor or when it throws.
    String info = null;
    Cursor cursor = null;

    try {
      // Uses the account's file table; an instance built with the two-argument constructor uses
      // the table for account 0.
      Uri provider = GoogleDriveCloudProvider.getFileContentUri(mAccountId);

      cursor = mContentResolver.query(
        provider,
        projection,
        selection,
        selectionArgs,
        null);

      if (cursor != null && cursor.moveToFirst()) {
        // note: 如果一个栏位有加索引的话,该栏位在projection中的index一定放前面,
        // 这样才可以以来这里的cursor.getstring(0)
        info = cursor.getString(0);
      } // end if
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed in finally so the cursor is released even when reading fails.
      if (cursor != null)
        cursor.close();
    }

    return info;

  }

  /**
   * 将Google Drive的文件信息转换为FileInfo
   *
   * @param driveFile
   *          Google Drive的文件信息
   */
  private FileInfo convertFileInfo(File driveFile, long folderId) {
    // A missing size counts as 0 bytes; the dates and mime type are read without null checks, so a
    // missing one throws to the caller.
    long size = driveFile.getFileSize() == null ? 0 :driveFile.getFileSize();
    long modifyTime = driveFile.getModifiedDate().getValue();
    long createTime = driveFile.getCreatedDate().getValue();
    // Folders are recognised only by the Drive folder mime type, compared without regard to letter
    // case.
    boolean isFolder = driveFile.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder");

    // Top-level items (folderId 0 or less) get a path of the form "/" + title.
    String path = "/" + driveFile.getTitle();

    String driverId = driveFile.getId();

    // Inside a folder the path is built from the parent's stored path: parent /Docs and title
    // a.txt give /Docs/a.txt.
    if (folderId > 0) {
      path = getPathById(folderId) + "/" + driveFile.getTitle();
    }

    FileInfo fileInfo = new FileInfo(path, isFolder, folderId, size, modifyTime, createTime);

    // Storing the Drive id in file_sync1 lets getDriveById map this row back to Drive later.
    fileInfo.getContentValues().put("file_sync1", driverId);
    // 设置server id
    fileInfo.getContentValues().put("server_id", driverId);

    return fileInfo;
  }

  /**
   * 获取缩略图
   *
   * @param fileId
   *          文件ID
   * @param width
   *          宽
   * @param height
   *          高
   * @param path
   *          缩略图在设备上的路径
   * @return 包含缩略图路径和结果的Bundle
   */
  public Bundle getThumbnail(long fileId, int width, int height, String path) {
    Log.d(TAG, "fileId:" + fileId);

    String driveId = getDriveById(fileId);

    int status = RESULT_FAILED;

    File file = null;

    // Requests the larger side as the thumbnail size: 120 by 300 asks for 300.
    width = width >= height ? width : height;

    if (mDrive != null) {
      try {
        file = mDrive.files().get(driveId).execute();

        String url = null;

        if (file.getThumbnailLink() != null) {
          // The =s220 size suffix in Drive's thumbnail link is replaced with the requested size,
          // so a request for 300 ends in =s300; with no thumbnail link the status stays
          // RESULT_FAILED.
          url = file.getThumbnailLink().replace("=s220", "=s" + width);
          Log.d(TAG, "downloadThumbnail");
          status = downloadfile(url, path);
        }
      } catch (IOException e) {
        // I/O failures from the Drive metadata request or from the download give status 100.
        status = 100;
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Not linked!");
    }

    // The bundle carries the path whatever the status, so callers must check the status before
    // reading the file.
    return CloudNodeResponse.packetThumbnail(mAccountId, fileId, path, status);
  }

  /**
   * Fetches a URL into a local file with a plain HttpURLConnection, apart from the Drive client
   * and its request setup.
   */
  private int downloadfile(String fileUrl, String path) {
    int status = RESULT_FAILED;
    // 下载
    InputStream input = null;
    OutputStream output = null;
    HttpURLConnection connection = null;

    try {
      URL url = new URL(fileUrl);
      connection = (HttpURLConnection) url.openConnection();
      connection.connect();

      // 判断http status是否为HTTP/1.1 200 OK
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // Any non-200 response returns code 200 at once; the finally block still disconnects.
        status = 200;
        Log.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
        return status;
      }

      // 文件大小
      int fileLength = connection.getContentLength();

      // 下载文件
      input = connection.getInputStream();
      output = new FileOutputStream(path);

      // Copies the body in 4096-byte blocks and counts the bytes, so the total can be compared
      // with the declared length.
      byte data[] = new byte[4096];
      int total = 0;
      int count;
      while ((count = input.read(data)) != -1) {
        // A cancel stops the copy between blocks with status 502 and leaves the partial file at
        // path.
        if (mCanceled) {
          input.close();
          status = 502;
          break;
        }
        total += count;
        // 写入文件
        output.write(data, 0, count);
      }

      // Success requires the byte count to equal the Content-Length. When the server sends no
      // length, getContentLength returns -1 and the status stays as it was. A canceled copy never
      // reaches the full length, so its 502 remains.
      if (total == fileLength) {
        status = RESULT_SUCCESS;
      }
    } catch (SocketTimeoutException e) {
      status = 201;
      Log.e(TAG, "Connection timeout");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Streams are closed before the connection is dropped, and errors from closing are ignored.
      try {
        if (output != null)
          output.close();
        if (input != null)
          input.close();
      } catch (IOException ignored) {
      }
      if (connection != null)
        connection.disconnect();
    }

    return status;
  }

  /**
   * 删除文件
   *
   * @param fileIdList
   *          文件ID列表
   * @return 结果
   */
  public int deleteFile(long[] fileIdList) {
    // The status reflects the last file handled. A timeout sets 201 and moves on to the next id.
    // Any other error stops the loop with RESULT_FAILED. An empty list returns RESULT_FAILED.
    int status = RESULT_FAILED;

    if (mDrive != null) {
      for (long fileId : fileIdList) {
        String driveId = getDriveById(fileId);

        try {
          // The path is read only for the log message.
          String path = getPathById(fileId);
          Log.d(TAG, "Delete:" + path);

          mDrive.files().delete(driveId).execute();
          // The local row is removed only after Drive completes the deletion, so a failed remote
          // delete leaves the local table unchanged.
          deleteFilesFromDB(new long[] { fileId });

          status = RESULT_SUCCESS;
          Log.v(TAG, "Delete file success!");
        } catch (SocketTimeoutException e) {
          status = 201;
          Log.e(TAG, "Connection timeout");
        } catch (Exception e) {
          status = RESULT_FAILED;
          e.printStackTrace();
          break;
        }
      }
    } else {
      Log.e(TAG, "Not linked!");
    }

    return status;
  }

  /**
   * 删除数据库中的文件信息
   *
   * @param fileIdList
   *          文件ID列表
   * @return 删除的行数
   */
  private int deleteFilesFromDB(long[] fileIdList) {
    Uri provider = GoogleDriveCloudProvider.getFileContentUri(mAccountId);

    // Builds a comma-separated list, so ids 3, 7 and 9 give _id IN (3,7,9); the values are
    // numbers, so no selection arguments are passed.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fileIdList.length; i++) {
      if (i == 0) {
        sb.append(Long.toString(fileIdList[i]));
      } else {
        sb.append("," + Long.toString(fileIdList[i]));
      }
    }
    String selection = BaseColumns._ID + " IN (" + sb.toString() + ")";

    // Returns the number of local rows removed.
    return mContentResolver.delete(provider, selection, null);
  }

  /**
   * 创建文件夹
   *
   * @param parentId
   *          父目录的id
   * @param fileName
   *          文件夹名称
   *
   * @return 结果
   */
  public Bundle createFolder(long parentId, String fileName) {
    // Stays -1 unless the folder is created and recorded locally.
    int status = RESULT_FAILED;
    long newFileId = -1;

    if (mDrive != null) {
      try {
        String driverId = getDriveById(parentId);

        File fileMetadata = new File();
        fileMetadata.setTitle(fileName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        Log.d(TAG, "folder name = " + fileName);
        // When the parent has no Drive id (null or empty), the request carries no parent
        // reference.
        if (!TextUtils.isEmpty(driverId)) {
          fileMetadata.setParents(Arrays.asList(new ParentReference().setId(driverId)));
        }

        File file = mDrive.files().insert(fileMetadata).execute();

        // Records the new folder locally under parentId, so it appears without listing the folder
        // again.
        newFileId = insertFileInfoToDB(file, parentId);

        status = RESULT_SUCCESS;
        Log.v(TAG, "Create folder success!");
      } catch (SocketTimeoutException e) {
        status = 201;
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        status = RESULT_FAILED;
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Not linked!");
    }

    return CloudNodeResponse.packetCreateFolderResponse(mAccountId, parentId, fileName, newFileId, status);
  }

  /**
   * 将新创建的文件信息插入数据库中
   *
   * @param fileinfo
   *          文件信息
   * @param parentId
   *          父目录的id
   */
  private long insertFileInfoToDB(File fileinfo, long parentId) {
    Uri provider = GoogleDriveCloudProvider.getFileContentUri(mAccountId);
    FileInfo info = convertFileInfo(fileinfo, parentId);

    ContentValues values = info.getContentValues();
    Uri newUri = mContentResolver.insert(provider, values);

    // The row id is the last segment of the returned URI, so a URI ending in /42 gives 42; a null
    // URI from insert throws to the caller.
    return Long.parseLong(newUri.getLastPathSegment());
  }

  /**
   * 重命名
   *
   * @param fileId
   *          文件ID
   * @param fileName
   *          文件名称
   *
   * @return 结果
   */
  public int rename(Long fileId, String fileName) {

    int status = RESULT_FAILED;
    String newFileName = null;

    if (mDrive != null) {
      String driveId = getDriveById(fileId);

      try {
        File file = mDrive.files().get(driveId).execute();
        // Read before the update so the local row can be rewritten under the same parent; a
        // missing row throws and ends with RESULT_FAILED.
        long parentId = getParentIdById(fileId);

        if (file != null) {
          // 修改文件名，并更新到Google Cloud Server
          file.setTitle(fileName);
          // Sends the fetched metadata back with only the title changed.
          mDrive.files().update(driveId, file).execute();
          // Rewrites the local row from the metadata with the new title, which recomputes its path
          // from the parent's path: /Docs/old.txt becomes /Docs/new.txt.
          updateFileInfoToDB(file, fileId, parentId);
          // Read back only to log the new path.
          newFileName = getPathById(fileId);

          status = RESULT_SUCCESS;
          Log.v(TAG, "Rename file success! new file name:" + newFileName);
        } else {
          status = 100;
          Log.v(TAG, "Remote file not found!");
        }
      } catch (SocketTimeoutException e) {
        status = 201;
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        status = RESULT_FAILED;
        e.printStackTrace();
      }
    } else {
      Log.v(TAG, "Not linked!");
    }

    return status;
  }

  /**
   * 将修改后的文件信息更新数据库中
   *
   * @param fileinfo
   *          文件信息
   * @param fileId
   *          文件ID
   * @param parentId
   *          父目录的id
   */
  private void updateFileInfoToDB(File fileinfo, long fileId, long parentId) {
    Uri provider = GoogleDriveCloudProvider.getFileContentUri(mAccountId);

    FileInfo info = convertFileInfo(fileinfo, parentId);

    ContentValues values = info.getContentValues();

    String selection = BaseColumns._ID + "=?";
    String[] selectionArgs = { Long.toString(fileId) };

    mContentResolver.update(provider, values, selection, selectionArgs);
  }

  /**
   * 复制文件到指定的目录
   *
   * @param fileIdList
   *          文件ID列表
   * @param targetId
   *          目录的id
   *
   * @return 结果
   */
  public Bundle copy(long[] fileIdList, long targetId, FileListUtil fileListUtil) {
    int status = RESULT_FAILED;
    Boolean isError = false;

    if (mDrive != null) {
      for (long fileId : fileIdList) {
        try {
          String fileDriverId = getDriveById(fileId);
          // The root id is fetched for every file and replaced when targetId is above 0, so target
          // 0 copies into the Drive root.
          String targetDriverId = getRootDriveId();

          if (targetId > 0) {
            targetDriverId = getDriveById(targetId);
          }

          File file = mDrive.files().get(fileDriverId).execute();

          // Only the title and a single parent are set, so the copy keeps the source name inside
          // the target folder.
          File copy = new File();
          copy.setTitle(file.getTitle());

          ParentReference newParent = new ParentReference();
          newParent.setId(targetDriverId);
          copy.setParents(Arrays.asList(newParent));

          // No local row is written for the copy; the target folder is listed again after the loop
          // instead.
          mDrive.files().copy(fileDriverId, copy).execute();
        } catch (Exception e) {
          // The first failure stops the loop: files copied before it stay copied, and the call
          // reports RESULT_FAILED without listing the target folder.
          e.printStackTrace();
          isError = true;
          break;
        }
      }

      if (!isError) {
        // 复制到目标文件夹需要刷新目标文件夹
        boolean bFile= (status==RESULT_SUCCESS?true:false);
        // Asks FileListUtil to list the target folder for this account, because the copies have no
        // local rows yet.
        fileListUtil.fileList(mAccountId, targetId,bFile,null);

        status = RESULT_SUCCESS;
        Log.v(TAG, "Copy file success!");
      }
    } else {
      Log.v(TAG, "Not linked!");
    }

    return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList,targetId, status);
  }

  /**
   * 移动文件到指定的目录
   *
   * @param fileIdList
   *          文件ID列表
   * @param targetId
   *          目录ID
   *
   * @return 结果
   */
  public Bundle move(long[] fileIdList, long targetId, FileListUtil fileListUtil) {
    int status = RESULT_FAILED;
    Boolean isError = false;

    if (mDrive != null) {
      for (long fileId : fileIdList) {
        try {
          String fileDriverId = getDriveById(fileId);
          String targetDriverId = getRootDriveId();

          if (targetId > 0) {
            targetDriverId = getDriveById(targetId);
          }

          // 获取原文件
          File file = mDrive.files().get(fileDriverId).execute();
          // 获取目标文件夹
          File target = mDrive.files().get(targetDriverId).execute();

          // 将目标文件夹设为新的父目录
          ParentReference newParent = new ParentReference();
          // The new parent reference copies the target's self link and kind along with its id.
          newParent.setSelfLink(target.getSelfLink());
          newParent.setKind(target.getKind());
          newParent.setId(targetDriverId);

          ArrayList<ParentReference> parents = new ArrayList<ParentReference>();
          parents.add(newParent);

          // Replacing the whole parent list removes the file from every earlier folder, so it ends
          // up only in the target.
          file.setParents(parents);
          mDrive.files().update(fileDriverId, file).execute();

        } catch (Exception e) {
          // Stops at the first failure; files moved before it are moved on Drive but keep their
          // old local rows, because the local cleanup below is skipped.
          e.printStackTrace();
          isError = true;
          break;
        }
      }

      // 从数据库删除原文件并刷新目标文件夹
      if (!isError) {
        // Deletes the local rows of every id in the list, then the target folder is listed again
        // through FileListUtil.
        deleteFilesFromDB(fileIdList);
        // 需要刷新的文件用于更新文件列表显示
        boolean bFile= (status==RESULT_SUCCESS?true:false);
        fileListUtil.fileList(mAccountId, targetId,bFile,null);
        status = RESULT_SUCCESS;
        Log.v(TAG, "Move file success!");
      }
    } else {
      Log.v(TAG, "Not linked!");
    }

    return CloudNodeResponse.packetCopyMoveFile(mAccountId, fileIdList,targetId, status);
  }

  public Bundle getQuota() {
    int status = RESULT_FAILED;
    long total = 0;
    long used = 0;
    long free = 0;

    if (mDrive != null) {
      try {
        About about = mDrive.about().get().execute();

        // Unboxes Drive's quota values; a missing value throws and ends in the failure bundle.
        total = about.getQuotaBytesTotal();
        used = about.getQuotaBytesUsed();
        // Free space is derived from the two values: a total of 15000000000 with 4000000000 used
        // leaves 11000000000.
        free = total - used;
        Log.d(TAG, "total:" + total + " shared:" + used + " free:" + free);

        status = RESULT_SUCCESS;

        String shareName = "";
        // The account name goes into the bundle and stays an empty string when there is no local
        // account record.
        CloudAccountInfo cai = CloudNodeUtil.getCloudAccount(mContext, mAccountId);
        if (cai!=null)
            shareName = CloudNodeUtil.getCloudAccount(mContext, mAccountId).accountName;
        // Success returns here; the bundle at the end reports zeros on every failure path.
        return CloudNodeResponse.packetQuota(mAccountId, shareName, used, free, total, status);
      } catch (Exception e) {
        status = RESULT_FAILED;
        e.printStackTrace();
      }
    } else {
      Log.v(TAG, "Not linked!");
    }

    return CloudNodeResponse.packetQuota(mAccountId, "", 0, 0, 0, status);
  }

  public String getURL(long fileId, boolean streaming) {
    // Stays an empty string when any step fails.
    String url = "";

    if (mDrive != null) {
      try {
        String driverId = getDriveById(fileId);

        File file = mDrive.files().get(driverId).execute();

        // 创建共享权限
        Permission gdPermission = new Permission();

        gdPermission.setValue("");
        gdPermission.setType("anyone");
        gdPermission.setRole("reader");
        // Adds a permission that lets anyone read the Drive file before any link is read; this
        // class never removes it.
        mDrive.permissions().insert(driverId, gdPermission).execute();
        // 获取共享URL
        File updateFile = mDrive.files().update(driverId, file).execute();

        // A streaming link joins GoogleDriveCloudConstants.HOST_URL with the Drive id; otherwise
        // the alternate link from the update response is used.
        if (streaming)
          url = GoogleDriveCloudConstants.HOST_URL + updateFile.getId();
        else
          url = updateFile.getAlternateLink();

        Log.d(TAG, "URL:" + url);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Log.v(TAG, "Not linked!");
    }
    return url;
  }

  /**
   *
   * 下载文件
   *
   * @param sourceFileId
   *          在Google Drive上的文件ID
   * @param targetFilePath
   *          下载到本地的文件路径
   */
  public void downloadFile(final String itemId, final long sourceFileId, final String targetFilePath,
      final IDownloadCallback callback) {
    int status = RESULT_FAILED;

    // This file is deleted at the end for any status other than RESULT_SUCCESS, including when no
    // Drive client exists.
    java.io.File targetFile = new java.io.File(targetFilePath);

    if (mDrive != null) {
      try {
        String driverId = getDriveById(sourceFileId);
        File file = mDrive.files().get(driverId).execute();

        // Creates missing parent directories; if that fails, an IOException leads to
        // RESULT_FAILED.
        if (targetFile.getParentFile().exists() || targetFile.getParentFile().mkdirs()) {
          // Opened into the shared field so cancel() can close it while the download writes.
          downloadStream = new FileOutputStream(targetFile);

          Drive.Files.Get get = mDrive.files().get(driverId);

          // Requests the metadata a second time to read the size used for progress; a missing size
          // throws when unboxed.
          File fileInfo = get.execute();
          final long sourceFileSize = fileInfo.getFileSize();

          HttpTransport httpTransport = new NetHttpTransport();
          // A standalone downloader with a new transport that reuses the Drive client's request
          // initializer.
          MediaHttpDownloader downloader = new MediaHttpDownloader(httpTransport, mDrive.getRequestFactory().getInitializer());

          //set Chunk Size
          downloader.setChunkSize(262144);

          // Downloads in chunks of 262144 bytes (256 KiB); progress turns the downloader's
          // fraction into bytes, so 0.25 of a 1000000-byte file reports 250000, and other states
          // send nothing.
          downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpDownloader downloader) throws IOException {
              switch (downloader.getDownloadState()) {
              case MEDIA_IN_PROGRESS:
                long finishSize = (long) (sourceFileSize * downloader.getProgress());
                if (callback != null) {
                  try {
                    callback.resDownloadFileProgress(finishSize, sourceFileId, targetFilePath, itemId);
                  } catch (RemoteException e) {
                    e.printStackTrace();
                  }
                }

                break;

              default:

                break;
              }
            }
          });

          // Blocks until the body is written; if cancel() closes the stream, the write throws and
          // the catch below reports 502.
          downloader.download(new GenericUrl(file.getDownloadUrl()), downloadStream);
          // A cancel that did not interrupt the transfer still marks the result 502 here.
          if (mCanceled) {
            Log.d(TAG, "downloadFile canceled by user. item = " + itemId);
            status = 502;
          } else {
            Log.v(TAG, "Download file succcess!");
            status = RESULT_SUCCESS;
          }
        } else {
          throw new IOException("Unable to create parent directory");
        }

      } catch (SocketTimeoutException e) {
        status = 201;
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        // Exceptions caused by cancel() closing the stream are reported as 502 rather than as
        // failures.
        if (mCanceled) {
          status = 502;
        } else {
          status = RESULT_FAILED;
          e.printStackTrace();
        }
      } finally {
        try {
          if (downloadStream != null)
            downloadStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Removes the partial or empty target file on every unsuccessful status.
    if (status != RESULT_SUCCESS) {
      try {
        Log.d(TAG, "Download failed, delete uncompleted file.");
        targetFile.delete();
      } catch (Exception e) {
        Log.e(TAG, "Delete file failed.");
      }
    }

    // The completion callback runs for every outcome, including a missing Drive client.
    if (callback != null) {
      try {
        callback.resDownloadFileComplete(status, sourceFileId, targetFilePath, itemId);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 上载文件
   *
   * @param sourceFilePath
   *          要上载的文件在设备上的路径
   * @param targetFolderId
   *          目标在Google
   *          Drive上的地址,目标地址为文件夹
   */
  public void uploadFile(final String itemId, final String sourceFilePath, final long targetFolderId,
      final String targetFileName, final IUploadCallback callback) {

    int status = RESULT_FAILED;
    File fileInfo = null;
    long fileId = -1;

    if (mDrive != null) {
      String targetDriverId = getDriveById(targetFolderId);
      // Used only for the log line.
      String targetPath = getPathById(targetFolderId);

      Log.d(TAG, "Upload from " + sourceFilePath + " to " + targetPath);
      try {
        java.io.File sourceFile = new java.io.File(sourceFilePath);

        final long sourceFileSize = sourceFile.length();

        // 如果存在，且目标目录的ID不为空
        if (sourceFile.exists() && !TextUtils.isEmpty(targetDriverId)) {
          File fileMetadata = new File();
          fileMetadata.setTitle(targetFileName);

          // The mime type comes from the file extension and may be null when the extension is
          // unknown.
          fileMetadata.setMimeType(getMimeType(sourceFile.getPath()));

          fileMetadata.setParents(Arrays.asList(new ParentReference().setId(targetDriverId)));

          FileContent mediaContent = new FileContent(getMimeType(sourceFile.getPath()), sourceFile);

          Drive.Files.Insert insert = mDrive.files().insert(fileMetadata, mediaContent);

          MediaHttpUploader uploader = insert.getMediaHttpUploader();

          //设置每块大小
          uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);

          // Uploads in the client's minimum chunk size; progress turns the uploader's fraction
          // into bytes, so 0.5 of a 2000000-byte file reports 1000000.
          uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
              switch (uploader.getUploadState()) {
              case MEDIA_IN_PROGRESS:

                long finishSize = (long) (sourceFileSize * uploader.getProgress());
                if (callback != null) {
                  try {
                    callback.resUploadFileProgress(finishSize, sourceFilePath, targetFolderId, itemId);
                  } catch (RemoteException e) {
                    e.printStackTrace();
                  }
                }
                break;

              default:

                break;
              }

            }
          });

          // Blocks until the upload finishes; mCanceled is checked only afterwards, so a cancel
          // does not stop an upload in progress, and the cleanup below then deletes the finished
          // remote file.
          fileInfo = insert.execute();

          if (mCanceled) {
            Log.d(TAG, "uploadFile canceled by user. item = " + itemId);
            status = 502;
          } else {
            status = RESULT_SUCCESS;
            Log.v(TAG, "Upload file succcess!");

            // Records the uploaded file locally; its row id goes to the completion callback, which
            // otherwise receives -1.
            fileId = insertFileInfoToDB(fileInfo, targetFolderId);
          }
        }
      } catch (FileNotFoundException e) {
        status = 100;
        e.printStackTrace();
      } catch (SocketTimeoutException e) {
        status = 201;
        Log.e(TAG, "Connection timeout");
      } catch (Exception e) {
        status = RESULT_FAILED;
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Not linked!");
      // A missing Drive client gives 501 here, unlike the other transfer methods.
      status = 501;
    }

    // On any failure, deletes the remote file named in the insert response; when there is no
    // response, the exception this raises is caught and only printed.
    if (status != RESULT_SUCCESS) {
      try {
        Log.d(TAG, "Upload failed, delete uncompleted file." + fileInfo.getId());
        mDrive.files().delete(fileInfo.getId()).execute();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The completion callback runs for every outcome.
    if (callback != null) {
      try {
        callback.resUploadFileComplete(status, sourceFilePath, targetFolderId, itemId, fileId);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 返回指定文件的Mimetype
   *
   *
   */
  public static String getMimeType(String url) {
    // Looks up the type for the extension with Android's MimeTypeMap and returns null when the
    // extension is unknown.
    String parsedType = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      parsedType = mime.getMimeTypeFromExtension(extension);
    }
    return parsedType;
  }

  public void cancel() {
    // The flag is never reset, so this instance stays canceled; closing downloadStream makes a
    // running downloadFile throw and report 502.
    mCanceled = true;
    try {
      if (downloadStream != null)
        downloadStream.close();
    } catch (Exception e) {
      Log.e(TAG, "Cancel download error");
    }
  }
}
