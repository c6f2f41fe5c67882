/*
 * Holds integer error codes grouped by cause: authorization failures, client-side exceptions such
 * as JSON parsing, and file management failures.
 */
package com.melrolia.foxcloud.api;

public class FoxCloudErrorCode {

    // authorize error
    public static final int AUTHORIZATION_REQUIRED = 20000;
    public static final int AUTHORIZATION_EXPIRED = 20001;

    // exception error
    public static final int JSON_PARSE_FAILED = 60000;
    public static final int CLIENT_PROTOCOL_EXCEPTION = 60001;

    // file manage error
    public static final int NOT_AN_IMAGE_FILE = 6;
    public static final int DOWNLOAD_FILE_FAILED_LINK_EXPIRED = 7;
    public static final int FILE_INFO_FAILED = 16;
    public static final int FILE_DOES_NOT_EXIST = 30000;
    public static final int FILE_HAS_EXISTED = 30001;
    public static final int COPY_FILE_FAILED = 30002;
    public static final int MOVE_FILE_FAILED = 30003;
    public static final int UPLOAD_FILE_FAILED_UNKNOW = 30005;
    public static final int UPLOAD_FILE_FAILED_CAUSE = 30006;
    public static final int SOURCE_EQUAL_TARGET = 30012;
    /**
     * This and SPACE_FULL both equal 30020, so a code matches either one, and a switch cannot list
     * both as cases.
     */
    public static final int UPLOAD_FILE_FAILED_SPACE_FULL = 30020;
    public static final int SPACE_FULL = 30020;
    public static final int DELETE_FILE_FAILED = 30021;
    public static final int DOWNLOAD_FILE_FAILED_FAILED_TO_GET_DOWNLOADS = 30018;
}
