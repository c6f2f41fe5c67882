/*
 * Maps a file's extension, matched without regard to case, to a MIME type and an MTP object format
 * code. Both tables are filled together once, when the class loads, and are only read afterwards.
 * The two public lookups share getExtension, so they agree on which part of a path is the
 * extension; an unknown or missing extension gives null from getMimeTypeForFile and
 * FORMAT_UNDEFINED from getFormatCode.
 */
package com.melrolia.cloudagent2.shared.cloudnode;

import android.mtp.MtpConstants;

import java.util.HashMap;
import java.util.Locale;

/**
 * File extension to MIME type and MTP format code.
 */
public class MediaFile {
    /**
     * Keyed by the lower-case extension without its dot; add writes each key here and in sFormats,
     * so both maps hold the same keys.
     */
    private static final HashMap<String, String> sMimeTypes = new HashMap<String, String>();
    private static final HashMap<String, Integer> sFormats = new HashMap<String, Integer>();

    private static void add(String extension, String mimeType, int format) {
        sMimeTypes.put(extension, mimeType);
        sFormats.put(extension, format);
    }

    static {
        // Keys must be lower case because getExtension lowercases before the lookup; adding a key
        // twice keeps the later pair.
        add("mp3", "audio/mpeg", MtpConstants.FORMAT_MP3);
        add("wav", "audio/x-wav", MtpConstants.FORMAT_WAV);
        add("m4a", "audio/mp4", MtpConstants.FORMAT_MPEG);
        add("aac", "audio/aac", MtpConstants.FORMAT_AAC);
        add("ogg", "audio/ogg", MtpConstants.FORMAT_OGG);
        add("flac", "audio/flac", MtpConstants.FORMAT_FLAC);
        add("wma", "audio/x-ms-wma", MtpConstants.FORMAT_WMA);
        add("amr", "audio/amr", MtpConstants.FORMAT_UNDEFINED_AUDIO);
        add("mid", "audio/midi", MtpConstants.FORMAT_UNDEFINED_AUDIO);
        add("mp4", "video/mp4", MtpConstants.FORMAT_MPEG);
        add("m4v", "video/mp4", MtpConstants.FORMAT_MPEG);
        add("3gp", "video/3gpp", MtpConstants.FORMAT_3GP_CONTAINER);
        add("mpg", "video/mpeg", MtpConstants.FORMAT_MPEG);
        add("mpeg", "video/mpeg", MtpConstants.FORMAT_MPEG);
        add("avi", "video/avi", MtpConstants.FORMAT_AVI);
        add("wmv", "video/x-ms-wmv", MtpConstants.FORMAT_WMV);
        add("asf", "video/x-ms-asf", MtpConstants.FORMAT_ASF);
        add("mkv", "video/x-matroska", MtpConstants.FORMAT_UNDEFINED_VIDEO);
        add("webm", "video/webm", MtpConstants.FORMAT_UNDEFINED_VIDEO);
        add("jpg", "image/jpeg", MtpConstants.FORMAT_EXIF_JPEG);
        add("jpeg", "image/jpeg", MtpConstants.FORMAT_EXIF_JPEG);
        add("png", "image/png", MtpConstants.FORMAT_PNG);
        add("gif", "image/gif", MtpConstants.FORMAT_GIF);
        add("bmp", "image/x-ms-bmp", MtpConstants.FORMAT_BMP);
        add("webp", "image/webp", MtpConstants.FORMAT_DEFINED);
        add("txt", "text/plain", MtpConstants.FORMAT_TEXT);
        add("htm", "text/html", MtpConstants.FORMAT_HTML);
        add("html", "text/html", MtpConstants.FORMAT_HTML);
        add("xml", "text/xml", MtpConstants.FORMAT_XML_DOCUMENT);
        add("pdf", "application/pdf", MtpConstants.FORMAT_UNDEFINED);
        add("doc", "application/msword", MtpConstants.FORMAT_MS_WORD_DOCUMENT);
        add("xls", "application/vnd.ms-excel", MtpConstants.FORMAT_MS_EXCEL_SPREADSHEET);
        add("ppt", "application/vnd.ms-powerpoint", MtpConstants.FORMAT_MS_POWERPOINT_PRESENTATION);
        add("zip", "application/zip", MtpConstants.FORMAT_UNDEFINED);
        add("apk", "application/vnd.android.package-archive", MtpConstants.FORMAT_UNDEFINED);
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the last dot lies in a
     * directory name: in "/a.b/c" the dot at 2 comes before the slash at 4, so "" comes back. A
     * null path throws NullPointerException.
     */
    private static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        // Locale.US keeps lowercasing independent of the device language, so "IMG.JPG" gives
        // "jpg"; "name." gives "", which no table holds.
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Null when the extension is unknown. */
    public static String getMimeTypeForFile(String path) {
        return sMimeTypes.get(getExtension(path));
    }

    /** The format of the file's extension, FORMAT_UNDEFINED when it is unknown. */
    public static int getFormatCode(String fileName, String mimeType) {
        Integer format = sFormats.get(getExtension(fileName));
        // The null check is needed because returning the Integer directly would unbox null and
        // throw NullPointerException.
        return format != null ? format : MtpConstants.FORMAT_UNDEFINED;
    }
}
