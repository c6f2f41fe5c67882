/*
 * Holds the metadata of one Kuaipan entry: its id, path, name, size, create and modify times, and
 * MIME type. Values are set only in the constructor and read through getters, because the class
 * has no setters.
 */
package com.melrolia.cloudagent2.node.kuaipan;

public class KuaipanCloudFileInfo {
    private String fileId;
    private String path;
    private String name;
    private long size;
    private long createTime;
    private long modifyTime;
    private String mimeType;
    
    /**
     * The parameter order differs from the field order: path comes before fileId, so callers must
     * pass the path first.
     */
    public KuaipanCloudFileInfo(String path, String fileId, String mimeType, String name, long size, long createTime, long modifyTime) {
        super();
        this.path = path;
        this.fileId = fileId;
        this.mimeType = mimeType;
        this.name = name;
        this.size = size;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
    }
    
    @Override
    public String toString() {
        String result = "[KuaipanCloudFileInfo: "; 
        result += ", fileId = "  + fileId;
        result += ", path = "  + path;
        result += ", name = "  + name;
        result += ", size = "  + size;
        result += ", createTime = "  + createTime;
        result += ", modifyTime = "  + modifyTime;
        result += ", mimeType = "  + mimeType;
        result += "]"; 
        return result;
    }
    
    public String getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }
    
    public String getName() {
        return name;
    }
    
    public long getSize() {
        return size;
    }
    
    public long getCreateTime() {
        return createTime;
    }
    
    public long getModifyTime() {
        return modifyTime;
    }
    
    public String getMimeType() {
        return mimeType;
    }
}
