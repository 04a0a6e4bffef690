/*
 * Holds one row of the file list: the name exactly as given (the tests pass full keys such as
 * docs/a.txt), one of four row kinds, and the size, modification date, ACL text and storage class,
 * all fixed by the constructor with getters only.
 */
package com.melsatix.s3.ks3.explorer.app.components.data;

import java.util.Date;

/**
 * 文件列表中的一行
 */
public class FileInfo {

    /**
     * RETURN_PARENT and EMPTY are list entries rather than stored objects, and ExplorerTest shows
     * that neither counts among the visible rows.
     */
    public enum FileType {
        FILE, DIRECTORY, RETURN_PARENT, EMPTY
    }

    private String fileName;
    private FileType fileType;
    private long fileSize;
    private Date lastModified;
    private String fileACL;
    private String fileStoreClass;

    /**
     * Folder, parent and empty rows pass zero size and null date, ACL and storage class.
     */
    public FileInfo(String fileName, FileType type, long size, Date lastModified, String acl, String storeClass) {
        this.fileName = fileName;
        this.fileType = type;
        this.fileSize = size;
        this.lastModified = lastModified;
        this.fileACL = acl;
        this.fileStoreClass = storeClass;
    }

    public String getFileName() {
        return fileName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getFileACL() {
        return fileACL;
    }

    public String getFileStoreClass() {
        return fileStoreClass;
    }
}
