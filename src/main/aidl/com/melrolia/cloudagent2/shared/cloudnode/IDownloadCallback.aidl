package com.melrolia.cloudagent2.shared.cloudnode;

/** Progress (bytes so far) and completion of one download, tagged with its item id. */
interface IDownloadCallback {
    void resDownloadFileProgress(long downloadedSize, long sourceFileId, String targetFilePath, String itemId);
    void resDownloadFileComplete(int status, long sourceFileId, String targetFilePath, String itemId);
}
