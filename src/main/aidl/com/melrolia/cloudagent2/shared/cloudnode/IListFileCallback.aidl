package com.melrolia.cloudagent2.shared.cloudnode;

/** Result of a folder listing; status 0 is success. */
interface IListFileCallback {
    void resListFile(int status, long folderId);
}
