package com.melrolia.cloudagent2.shared;

import android.net.Uri;

/**
 * Content URIs of the agent's CloudProvider2 (authority com.melrolia.cloudagent2). Append a row id
 * with ContentUris.withAppendedId.
 */
public final class CloudContract {
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.melrolia.cloudagent2");

    private CloudContract() {
    }

    public static final class Account {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "account");
    }

    public static final class Download {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "download");
    }

    public static final class Upload {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "upload");
    }

    public static final class Thumbnail {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "thumbnail");
    }

    public static final class FileCache {
        /**
         * The path segment is "file_cache", with an underscore.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "file_cache");
    }
}
