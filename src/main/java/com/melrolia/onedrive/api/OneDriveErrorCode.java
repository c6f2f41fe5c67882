/*
 * Holds integer error codes as public static final constants; the class has no methods or state
 * and only serves as a namespace for them.
 */
package com.melrolia.onedrive.api;

/**
 * The Class OneDriveErrorCode.
 */
public class OneDriveErrorCode {

    public static final int AUTHORIZATION_REQUIRED = 20000;
    public static final int AUTHORIZATION_EXPIRED = 20001;
    public static final int FILE_DOES_NOT_EXIST = 30000;
    public static final int FILE_HAS_EXISTED = 30001;
    public static final int UPLOAD_FILE_FAILED_UNKNOW = 30005;
    public static final int UPLOAD_FILE_FAILED_CAUSE=30006;
    /**
     * SPACE_FULL below holds the same value 30020, so the two names compare equal and cannot both
     * be case labels in one switch.
     */
    public static final int UPLOAD_FILE_FAILED_SPACE_FULL = 30020;
    public static final int SOURCE_EQUAL_TARGET = 30012;
    /**
     * SendCommandUtility has a constant with this same name that holds -11, so the class it is
     * read from decides the value.
     */
    public static final int CLIENT_PROTOCOL_EXCEPTION = 60001;
    public static final int JSON_PARSE_FAILED = 60000;
    public static final int COPY_FILE_FAILED = 30002;
    public static final int MOVE_FILE_FAILED = 30003;

    
    public static final int DELETE_FILE_FAILED = 30021;
    public static final int SPACE_FULL = 30020;
    
    public static final int DOWNLOAD_FILE_FAILED_LINK_EXPIRED = 7;
    public static final int DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS = 30018;
    
    public static final int NOT_AN_IMAGE_FILE = 6;
    
    public static final int FILE_INFO_FAILED = 16;
    
}
