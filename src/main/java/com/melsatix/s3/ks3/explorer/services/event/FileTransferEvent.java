/*
 * Payload carried by transfer events. It names the bucket, the object key and the local file, plus
 * either a progress percentage or a boolean file state, depending on which constructor built it.
 * Fields that a constructor leaves unset keep their defaults: null, 0 or false.
 */
package com.melsatix.s3.ks3.explorer.services.event;

public class FileTransferEvent {

    private String bucketName;
    private String localFileName;
    private String objectKey;
    private int percentage = 0;
    private boolean fileState = false;

    public FileTransferEvent(String bucketName, String localFileName, String objectKey) {
        this.bucketName = bucketName;
        this.localFileName = localFileName;
        this.objectKey = objectKey;
    }

    /**
     * This constructor serves progress updates such as TASK_PERCENT_CHANGE, where percentage
     * carries the job's current value.
     */
    public FileTransferEvent(String bucketName, String localFileName, String objectKey, int percentage) {
        this.bucketName = bucketName;
        this.localFileName = localFileName;
        this.objectKey = objectKey;
        this.percentage = percentage;
    }

    /**
     * Leaves localFileName null and percentage at 0; beyond the bucket and key, only fileState is
     * set.
     */
    public FileTransferEvent(String bucketName, boolean fileState, String objectKey) {
        this.bucketName = bucketName;
        this.fileState = fileState;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public boolean isFileState() {
        return fileState;
    }

    public void setFileState(boolean fileState) {
        this.fileState = fileState;
    }
}
