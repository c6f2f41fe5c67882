/*
 * Carries the outcome of one cloud operation: a status code from the constants below, progress,
 * storage usage and limit, source and target paths or Uri, MIME type, a free-form data string, and
 * the server name and access token it concerns. The copy constructor duplicates every field, so
 * setters called on a copy leave the original unchanged.
 */
package com.melrolia.cloudagent2.service;

import android.net.Uri;

public class CloudDataResult {
    /**
     * Status codes count up from 0 by one, so FAIL is 1, FILENOTFOND 2, CONNECTFAIL 3 and the
     * last, CLOUDSERVERNOTSUPPORT, 15; inserting a code in the middle shifts every code after it.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = SUCCESS+1;
    public static final int FILENOTFOND = FAIL+1;
    public static final int CONNECTFAIL = FILENOTFOND+1;
    public static final int FILEISNOTSUPPORTTHUMNAIL = CONNECTFAIL+1;//4
    public static final int THEFILEISNOTPRESENTONSERVER = FILEISNOTSUPPORTTHUMNAIL+1;//5
    /**
     * CLOUD_DOWNLOADING through CLOUD_UPLOAD_CANCEL (6 to 9) equal the same-named constants in
     * CloudStorageAccess, which reach 6 to 9 by a separate chain, so changing either chain breaks
     * the match.
     */
    public static final int CLOUD_DOWNLOADING = THEFILEISNOTPRESENTONSERVER+1;//6
    public static final int CLOUD_UPLOADING = CLOUD_DOWNLOADING+1;//7
    public static final int CLOUD_DOWNLOAD_CANCEL = CLOUD_UPLOADING+1;//8
    public static final int CLOUD_UPLOAD_CANCEL = CLOUD_DOWNLOAD_CANCEL+1;//9
    public static final int NOLOGINININFO = CLOUD_UPLOAD_CANCEL+1; //10
    public static final int LOGINFAIL = NOLOGINININFO+1; //11
    public static final int WAITLISTFILES = LOGINFAIL+1; //12
    public static final int STORAGEERROR = WAITLISTFILES+1; //13
    public static final int USERCANCEL = STORAGEERROR+1; //14
    public static final int CLOUDSERVERNOTSUPPORT = USERCANCEL+1; //15
    private boolean isLan = false;
    /**
     * Stays "0" until a constructor or setAPPID replaces it.
     */
    private String APPID = "0";
    /**
     * Free-form payload set through setDataResult; null until set.
     */
    private String data = null;
    private String strMIMEType = null;
    private String strTargetFilePath = null;
    private String strSourceFilePath = null;
    private Uri mTargetUri = null;
    /**
     * 0 is SUCCESS, so a fresh result reads as successful until setStatus changes it.
     */
    private int miStatus = 0;
    private int miProgress = 0;
    /**
     * Usage and limit use 0 as the unset value; nothing here checks that usage stays within the
     * limit.
     */
    private long mUsage = 0L;
    private long mLimit = 0L;
    private long mDoingFileSize = 0L;
    private String mServerName = null;
    private String mAccessToken = null;

    public String getServerName(){
        return mServerName;
    }

    public String getAccessToken(){
        return mAccessToken;
    }

    public CloudDataResult(String appid){
        APPID = appid;
        // Sets status to SUCCESS; the server name stays null with this constructor.
        miStatus = 0;
    }

    public CloudDataResult(String appid, String serverName){
        APPID = appid;
        miStatus = 0;
        mServerName = serverName;
    }

    public String getAppID(){
        return APPID;
    }
    
    public String getMIMEType(){
        return strMIMEType;
    }
    
    public int getStatus(){
        return miStatus;
    }
    
    public int getProgress(){
        return miProgress;
    }
    
    public long getUsage(){
        return mUsage;
    }
    
    public long getLimit(){
        return mLimit;
    }
    
    public String getTargetFilePath(){
        return strTargetFilePath;
    }
    
    public boolean isLan(){
        return isLan;
    }
    
    public String getSourcePath(){
        return strSourceFilePath;
    }
    
    public String getDataResult(){
        return data;
    }
    
    public void setDataResult(String dt){
        data = dt;
    }
    
    public void setTargetUri(Uri uri){
        mTargetUri = uri;
    }
    
    public void setMIMEType(String MIMEType){
        strMIMEType = MIMEType;
    }
    
    public void setSourceFilePath(String SourcePath){
        strSourceFilePath = SourcePath;
    }
    
    public void setTargetFilePath(String TargetPath){
        strTargetFilePath = TargetPath;
    }
    
    public void setLan(boolean is_lan){
        isLan = is_lan;
    }
    
    public void setStatus(int Status){
        miStatus = Status;
    }
    
    public void setProgress(int Progress){
        miProgress = Progress;
    }
    
    public void setUsage(long Usage){
        mUsage = Usage;
    }
    
    public void setLimit(long Limit){
        mLimit = Limit;
    }
    
    public void setAccessToken(String token) {
    	mAccessToken = token;
    }
    
    public void setDoingFileSize(long fileSize){
        mDoingFileSize = fileSize;
    }
    
    public void setAPPID(String id){
        APPID = id;
    }
    public void setServerName(String serverName ) {
        mServerName = serverName;
    }
    public Uri getTargetUri(){
        return mTargetUri;
    }
    
    public long getDoingFileSize(){
        return mDoingFileSize;
    }
    
    /**
     * Copies field by field; Strings and the Uri are immutable, so sharing them does not link the
     * two objects.
     */
    public CloudDataResult(CloudDataResult re){
        isLan = re.isLan;
        APPID = re.APPID;
        data = re.data;
        strMIMEType = re.strMIMEType;
        strTargetFilePath = re.strTargetFilePath;
        strSourceFilePath = re.strSourceFilePath;
        mTargetUri = re.mTargetUri;
        miStatus = re.miStatus;
        miProgress = re.miProgress;
        mUsage = re.mUsage;
        mLimit = re.mLimit;
        mDoingFileSize = re.mDoingFileSize;
        mServerName = re.mServerName;
        mAccessToken = re.mAccessToken;
    }
}
