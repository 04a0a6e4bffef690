/*
 * Holds one upload or download between a bucket key and a local path, together with its multipart
 * state: the uploadId, the part ETags already sent and the expected part count, from which
 * getUndonePartList works out the parts that remain. Progress comes either from finished parts
 * (calculatePercentage) or from accumulated bytes (calculatePercentageInLimit), both under
 * percentageLock, because part threads report into the same job. jobState is volatile, and each
 * setJobState call publishes JOB_STATE_CHANGED. The object is Serializable so unfinished jobs can
 * be written to disk and read back, and readResolve gives each restored job its own lock object.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.dto.SerializablePartETag;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.common.StorageClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferJob implements Serializable {

    private Logger logger = LoggerFactory.getLogger(FileTransferJob.class);//日志
    /**
     *
     *      桶的名字，   mybucketname
     *
     */
    private String bucketName;
    /**     对象的key，    比如myfile/a/b.txt
     */
    private String keyObject;
    /**
     *
     *      将要上传的本地文件的绝对路径，  或指定要下载到的地方的绝对路径
     *
     */
    private String localPath;
    /**
     *
     *      桶权限
     */
    private CannedAccessControlList acl;
    /**
     *
     *      文件覆盖规则
     */
    private OverwriteRule overwriteRule;
    /**
     *
     *      分段上传任务的uploadId, 如果非分段任务，这个值为空
     *      只有在开始上传的时候才会创建这个值，并且断点续传会使用已经存在的uploadId
     */
    private String uploadedId;
    /**
     *
     *      任务状态
     *
     */
    private volatile JobState jobState; // 后台线程会读，ui线程读写，需要保证可见性
    private String message;//消息，  有可能为空
    private StorageClass  storageClass;


    public StorageClass getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(StorageClass storage) {
        this.storageClass = storage;
    }

    /**
     * new String() yields a distinct object per job, unlike an interned literal, so whatever
     * synchronizes on it holds only this job's monitor.
     */
    public String lock = new String();

    /**
     * 从队列文件读回的空字符串是共用的"", 读回的任务也要有自己的锁
     */
    private Object readResolve() {
        lock = new String();
        return this;
    }
    /**
     *
     *      已完成的任务集合 已完成的分段   每次加载更新
     */
    private Vector<SerializablePartETag> parts;
    /**
     *
     *      任务百分比
     */
    private int percentage;
    /**
     *
     *      分段上传的分段总个数
     */
    private long totalPageNum; // 总的分段数目
    /**
     * Guards percentage and currSize in both calculate methods so concurrent reports from part
     * threads don't lose increments.
     */
    private ReentrantLock percentageLock; // 计算进度的锁
    /**
     *
     *      当前已经上传了  多少字节
     */
    private long currSize;

    /**
     * Denominator for calculatePercentageInLimit. It must be set before the first byte report:
     * zero makes that division throw, and the call then returns the previous percentage unchanged.
     */
    private long totalSize; // 需要上传文件的总大小



    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }


    /**
     * Every other constructor calls this first so the lock and the parts list exist. jobState
     * stays null here, so shouldProcess is false until a state is set.
     */
    public FileTransferJob() {
        percentageLock = new ReentrantLock();
        currSize = 0;
        parts = new Vector<>();
    }


    public FileTransferJob(String bucketName, String keyObject, String localPath) {
        this();
        this.bucketName = bucketName;
        this.keyObject = keyObject;
        this.localPath = localPath;
        jobState = JobState.CREATED; // 创建任务的时候为CREATED，上传下载线程会检查这个状态
    }


    public FileTransferJob(String bucketName,
                           String keyObject,
                           String localPath,
                           CannedAccessControlList acl,
                           OverwriteRule overwriteRule) {
        this();
        this.bucketName = bucketName;
        this.keyObject = keyObject;
        this.localPath = localPath;
        jobState = JobState.CREATED; // 创建任务的时候为CREATED，上传下载线程会检查这个状态
        this.acl = acl;
        this.overwriteRule = overwriteRule;

    }

    public FileTransferJob(String bucketName,
                           String keyObject,
                           String localPath,
                           CannedAccessControlList acl,
                           OverwriteRule overwriteRule,
                           StorageClass storageClass ) {
        this();
        this.bucketName = bucketName;
        this.keyObject = keyObject;
        this.localPath = localPath;
        jobState = JobState.CREATED; // 创建任务的时候为CREATED，上传下载线程会检查这个状态
        this.acl = acl;
        this.overwriteRule = overwriteRule;
        this.storageClass =  storageClass;

    }

    /**
     *
     * 返回断点续传时尚未完成的分段编号
     * @return 未完成的分段数据
     */
    public List<Integer> getUndonePartList() {
        // Part numbers go into a set so duplicate ETags count once, then 1..totalPageNum is
        // scanned for gaps. Example: totalPageNum 4 with parts 1 and 3 recorded returns [2, 4].
        // With totalPageNum 0 the result is empty.
        Set<Integer> set = new HashSet<>();
        for (SerializablePartETag serializablePartETag : parts) {
            set.add(serializablePartETag.getPartETag().getPartNumber());
        }
        List<Integer> undonePartList = new ArrayList<>();
        for (Integer i = 1; i <= totalPageNum; i++) {
            if (!set.contains(i)) {
                undonePartList.add(i);
            }
        }
        return undonePartList;
    }

    /**
     *
     *      获取上传桶的名字
     *
     **/
    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKeyObject() {
        return keyObject;
    }

    public void setKeyObject(String keyObject) {
        this.keyObject = keyObject;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     *
     *      计算百分比
     */
    public int calculatePercentage() {
        percentageLock.lock();
        try {
            // Part-based progress with integer division: 3 of 8 parts gives 300 / 8 = 37. When
            // totalPageNum is 0 the ArithmeticException is logged below and the old percentage is
            // returned.
            percentage = (int)(parts.size() * 100 / totalPageNum);
        } catch(Throwable ex) {
            logger.error("error", ex);
        } finally {
            percentageLock.unlock();
        }
        return percentage;
    }


    public int calculatePercentageInLimit(long tmpSize) {
        percentageLock.lock();
        try {
            // Byte-based progress. Example with totalSize 1000 and reports of 300: 30, 60, then 90
            // becomes 99 because the remaining 100 bytes are less than one report. A final
            // 100-byte report reaches exactly 1000 and yields 100, which the 99 rule leaves alone.
            currSize += tmpSize;
            percentage = (int)(100 * currSize / totalSize);
            if(Math.abs(totalSize - currSize) < tmpSize && percentage != 100) {
                percentage =99;
            }
            // Reporting more bytes than totalSize pins the value at 99 instead of letting it
            // exceed 100.
            if(currSize> totalSize){
                percentage=99;
            }
        } catch(Throwable ex) {
            logger.error("error", ex);
        } finally {
            percentageLock.unlock();
        }
        return percentage;
    }

    public JobState getJobState() {
        return jobState;
    }

    public void setJobState(JobState jobState) {
        // The volatile write comes before the event, so listeners that read the job see the new
        // state. The event is published even when the state is unchanged, and it runs on whichever
        // thread calls this setter.
        this.jobState = jobState;
        //修改表格中的状态时，把此任务加入表格更新的监听队列中
        EventPublisher.getInstance().publishEvent(Events.JOB_STATE_CHANGED,
        new FileTransferEvent(getBucketName(),getLocalPath(),getKeyObject()));
    }
    public boolean shouldProcess() {
        // Same CREATED-or-PROCESSING test that UploadJobManager.getRunningJobCount uses to count
        // running jobs.
        return this.jobState == JobState.CREATED || this.jobState == JobState.PROCESSING;
    }

    public long getTotalPageNum() {
        return totalPageNum;
    }

    public void setTotalPageNum(long totalPageNum) {
        this.totalPageNum = totalPageNum;
    }



    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }


    public int getPercentage() {
        return percentage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public CannedAccessControlList getAcl() {
        return acl;
    }

    public void setAcl(CannedAccessControlList acl) {
        this.acl = acl;
    }

    public List<PartETag> getAllParts() {
        // Unwraps the stored entries into a new list in the order they were recorded, not by part
        // number. Changing the returned list leaves parts untouched.
        List<PartETag> partETags = new ArrayList<>();
        for (SerializablePartETag eTag : parts) {
            partETags.add(eTag.getPartETag());
        }
        return partETags;
    }
    //添加已经上传的分段
    public void addParts(PartETag partETag) {
        // Wraps the SDK PartETag so it can be serialized with the job. Vector.add is synchronized,
        // so concurrent part threads can each append their result.
        parts.add(new SerializablePartETag(partETag));
    }

    public String getUploadedId() {
        return uploadedId;
    }

    public void setUploadedId(String uploadedId) {
        this.uploadedId = uploadedId;
    }

    public OverwriteRule getOverwriteRule() {
        return overwriteRule;
    }

    public void setOverwriteRule(OverwriteRule overwriteRule) {
        this.overwriteRule = overwriteRule;
    }

    @Override
    public String toString() {
        return "FileTransferJob{" +
                "bucketName='" + bucketName + '\'' +
                ", keyObject='" + keyObject + '\'' +
                ", localPath='" + localPath + '\'' +
                ", acl=" + acl +
                ", overwriteRule=" + overwriteRule +
                ", uploadedId='" + uploadedId + '\'' +
                ", percentage=" + percentage +
                ", jobState=" + jobState +
                ", message='" + message + '\'' +
                ", currentPart=" + parts.size() +
                ", lock='" + lock + '\'' +
                ", parts=" + parts +
                '}';
    }
}
