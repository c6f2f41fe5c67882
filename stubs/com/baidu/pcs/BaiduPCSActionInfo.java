/*
 * Stand-in for the Baidu PCS Android SDK (com.baidu.pcs), which no reachable registry serves:
 * the result types of BaiduPCSClient, with only the fields the Baidu node reads.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;

import java.util.List;

public class BaiduPCSActionInfo {

    /** errorCode 0 is success; otherwise a PCS error code (110 token, 31061 exists, 31066 missing). */
    public static class PCSSimplefiedResponse {
        public int errorCode;
        public String message;
    }

    public static class PCSCommonFileInfo {
        public String path;
        public String blockList;
        public long mTime;
        public long cTime;
        public long size;
        public boolean isDir;
        public boolean hasSubFolder;
    }

    public static class PCSFileFromToInfo {
        public String from;
        public String to;
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSFileFromToInfo> list;
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo;
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list;
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total;
        public long used;
    }

    public static class PCSStreamingURLResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public String url;
    }

    public static class PCSThumbnailResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public Bitmap bitmap;
    }
}
