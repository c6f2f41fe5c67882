package com.melrolia.cloudagent2.shared.cloudnode.util;

import android.content.ContentValues;
import android.mtp.MtpConstants;

import com.melrolia.cloudagent2.shared.cloudnode.MediaFile;

/**
 * One row of a node's file table, built from a remote entry. Times are epoch milliseconds.
 */
public class FileInfo {
    private final ContentValues mValues = new ContentValues();

    public FileInfo(String path, boolean isDir, long parentId, long size, long modifiedTime, long createdTime) {
        // The text after the last '/', or the whole path when there is none; "" when the path ends
        // in '/'.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Folders get no MIME type, so media_type 0 and format FORMAT_ASSOCIATION, which
        // FileListUtil uses to find subfolders.
        String mimeType = isDir ? null : getMimeType(name);
        mValues.put("_data", path);
        mValues.put("parent", parentId);
        mValues.put("_size", size);
        mValues.put("date_modified", modifiedTime);
        mValues.put("date_added", createdTime);
        // Keyed by the full path, so a folder's dot in the path is not taken as an extension.
        mValues.put("format", getFormatCode(path, mimeType, isDir));
        mValues.put("mime_type", mimeType);
        mValues.put("media_type", getMediaType(mimeType));
        mValues.put("title", name);
        mValues.put("_display_name", name);
        mValues.put("name", name);
    }

    /** The live values: columns a node adds here (server_id, serverPath, ...) are stored too. */
    public ContentValues getContentValues() {
        return mValues;
    }

    /** By extension; null when unknown. */
    public static String getMimeType(String fileName) {
        return MediaFile.getMimeTypeForFile(fileName);
    }

    public static int getFormatCode(String path, String mimeType, boolean isDir) {
        return isDir ? MtpConstants.FORMAT_ASSOCIATION : MediaFile.getFormatCode(path, mimeType);
    }

    /** 1 image, 2 audio, 3 video, 0 anything else (MediaStore.Files media types). */
    private static int getMediaType(String mimeType) {
        // Files with an unknown extension also get null here, and so 0.
        if (mimeType == null) {
            return 0;
        } else if (mimeType.startsWith("image/")) {
            return 1;
        } else if (mimeType.startsWith("audio/")) {
            return 2;
        } else if (mimeType.startsWith("video/")) {
            return 3;
        }
        return 0;
    }
}
