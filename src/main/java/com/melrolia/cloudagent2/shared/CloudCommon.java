package com.melrolia.cloudagent2.shared;

import android.os.Environment;

/**
 * Cache folders on external storage. Both end with "/" because callers append the file name.
 */
public final class CloudCommon {
    /**
     * Evaluated once when the class loads, so the paths reflect the external storage directory at
     * that time.
     */
    private static final String CACHE_BASE_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/.CloudAgent2/cache/";

    public static final String FILE_CACHE_BASE_DIR = CACHE_BASE_DIR + "file/";
    public static final String THUMBNAIL_CACHE_BASE_DIR = CACHE_BASE_DIR + "thumbnail/";

    private CloudCommon() {
    }
}
