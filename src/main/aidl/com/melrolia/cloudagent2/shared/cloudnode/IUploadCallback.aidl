package com.melrolia.cloudagent2.shared.cloudnode;

/** Progress (bytes so far) and completion of one upload, tagged with its item id. */
interface IUploadCallback {
    void resUploadFileProgress(long uploadedSize, String sourceFilePath, long targetFolderId, String itemId);
    void resUploadFileComplete(int status, String sourceFilePath, long targetFolderId, String itemId, long newFileId);
}
