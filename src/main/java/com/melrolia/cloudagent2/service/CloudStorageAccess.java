/*
 * Declares the operations a cloud storage back end offers, from login and listing to transfer,
 * thumbnail, quota, rename, copy, move and logout. It also holds integer codes for back-end ids,
 * handler message kinds and notification actions. Most operations take a Handler and return void,
 * so their outcome is not a return value. getAccessToken is the only method that returns a value.
 */
package com.melrolia.cloudagent2.service;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

public interface CloudStorageAccess {
    /**
     * Back-end ids run 1 to 4, with Mango at 514 further down.
     */
    public static final int SugarSync = 1;
    public static final int Baidu = 2;
    public static final int Picasa = 3;
    public static final int LanCloud = 4;
    /**
     * AUTH_DONE_MSG works out to 2 and USERINFO_MSG to 1, the same values as Baidu and SugarSync,
     * so whether a code is a back-end id or a message kind depends on where it is read.
     */
    public static final int AUTH_DONE_MSG = Picasa - 1;  
    public static final int USERINFO_MSG = AUTH_DONE_MSG - 1;
    /**
     * Notification codes 240 to 243 sit well above the operation codes and do not overlap them.
     */
    public static final int CLOUD_SHOW_NOTIFE_UPLOAD = 240;
    public static final int CLOUD_SHOW_NOTIFE_DOWNLOAD = CLOUD_SHOW_NOTIFE_UPLOAD+1;  //241
    public static final int CLOUD_CANCLE_NOTIFE_UPLOAD = CLOUD_SHOW_NOTIFE_DOWNLOAD+1;  //242
    public static final int CLOUD_CANCLE_NOTIFE_DOWNLOAD = CLOUD_CANCLE_NOTIFE_UPLOAD+1;  //243
    /**
     * Operation codes start at 3: folder list 3, download 4, upload 5, downloading 6, uploading 7,
     * download cancel 8.
     */
    public static final int CLOUD_FOLDER_LIST = AUTH_DONE_MSG+1;
    public static final int CLOUD_DOWNLOAD = CLOUD_FOLDER_LIST+1;
    public static final int CLOUD_UPLOAD = CLOUD_DOWNLOAD+1;
    public static final int CLOUD_DOWNLOADING = CLOUD_UPLOAD+1;
    public static final int CLOUD_UPLOADING = CLOUD_DOWNLOADING+1;
    public static final int CLOUD_DOWNLOAD_CANCEL = CLOUD_UPLOADING+1;
    /**
     * Thumbnail done skips to 10, and CLOUD_UPLOAD_CANCEL, declared just after, fills 9; the chain
     * then runs delete 11, quota 12, open file 13, create folder 14, rename 15, logout 16, copy
     * 17, move 18.
     */
    public static final int CLOUD_GET_THUMBNAIL_DONE = CLOUD_DOWNLOAD_CANCEL+2;
    public static final int CLOUD_UPLOAD_CANCEL = CLOUD_DOWNLOAD_CANCEL+1;
    public static final int CLOUD_DELETE  = CLOUD_GET_THUMBNAIL_DONE+1;
    public static final int CLOUD_GET_QUOTA  = CLOUD_DELETE+1;
    public static final int CLOUD_OPENFILE  = CLOUD_GET_QUOTA+1;
    public static final int CLOUD_CREATEFOLDER  = CLOUD_OPENFILE+1;
    public static final int Mango = 514; 
    public static final int CLOUD_RENAME = CLOUD_CREATEFOLDER+1;
    public static final int CLOUD_LOGOUT = CLOUD_RENAME+1;
    public static final int CLOUD_FILE_COPY = CLOUD_LOGOUT+1;
    public static final int CLOUD_FILE_MOVE = CLOUD_FILE_COPY+1;
    
    
    /**
     * The thread codes are 49, with 48 and 50 on either side, between the operation codes and the
     * notification codes.
     */
    public static final int CLOUD_AutoSyncData = 49;  //for thread
    public static final int CLOUD_MULITTHREAD_DONE = CLOUD_AutoSyncData-1;
    public static final int CLOUD_MULITDLUL_CHECKDB = CLOUD_AutoSyncData+1;
    
    //basic interface...
    //example: please setContext first. then setHandler(th); Handler th = new Handler(){...}
    public void setHandler(Handler handler);
    public void setToken(String username);  
    public void setContext(Context c);
    //start auth for easy use
    public void auth(Handler handler, String appPackageName);
    //login by these tow userinfo
    public void auth(Handler handler, String Appid, String username, String password);
    //create a new user
    public void createNewUser(Handler handler, String newusername);
    //get userinfo
    public void getUserInfo(Handler handler, String Appid) throws IOException;
    //for first time
    public void syncAllfolder();
    //list files
    public void listfiles(Handler handler, String Appid, String path);
    //for view(true no cache) by callback (true porgess updata) Handler
    public void DownloadFile(Handler handler, String Appid, String strfrom, String strto);
    //add resummbit
    public void resumeDownloadFile(Handler handler, String Appid, String strfrom, String strto, long offset); 
    /**
     * Unlike resumeDownloadFile, neither upload method takes an offset.
     */
    public void UploadFile(Handler handler, String Appid, String strfrom, String strto);
    public void resumeUploadFile(Handler handler, String Appid, String strfrom, String strto);
    //thumnail
    public void getThumbnail(Handler handler, String Appid, String strfrompath, int size, int format);
    //delete
    public void deleteFile(Handler handler, String Appid, String Path);
    //get usage
    public void getQuota(Handler handler, String Appid);
    //base open
    public void OpenFile(Handler handler, String Appid, String strfrom);
    public String getAccessToken();
    //mkdir
    public void createFolder(Handler handler, String Appid, String strfrom);

    //do rename
    public void doRename(Handler handler, String Appid, String pathform, String newname);
    //for logout
    public void doLogout(Handler handler);
    //copy
    public void copyFile(Handler handler, String pathform, String pathto, String Appid);
    //move
    public void moveFile(Handler handler, String pathform, String pathto, String Appid);
    
    //for Cancel download from notification bar
    public void CancelDownload(Handler handler, String Appid, String strfrom);
    /**
     * Both cancel calls identify the transfer by Appid and source path.
     */
    public void CancelUpload(Handler handler, String Appid, String strfrom);
    
}
