/*
 * Uploads one numbered part of a multipart upload as a Callable. It returns 0 on success, 1 when
 * the job was canceled before sending, and -1 on interruption or any error. Each call waits while
 * the job is paused, staggers the first task on each pool thread by a random delay, sends its
 * part's byte range, then records the ETag and reports progress to the job, SpeedCounter and a
 * TASK_PERCENT_CHANGE event. With a positive speed limit, it spreads the time the part should have
 * taken over several sleeps and credits progress slice by slice.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import com.melsatix.s3.ks3.explorer.app.components.SpeedCounter;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传分段任务的实现类
 */
public class UploadPartJob implements Callable<Integer> {

     private Logger logger = LoggerFactory.getLogger(UploadPartJob.class);

    /**
     * Milliseconds per pool thread for the random start delay. With poolSize 4 the delay is drawn
     * from 0 to 799 ms.
     */
    private static final long multi_upload_lock_time = 200;


    /**
     *
     *    多部分上传任务
     */
    private FileTransferJob fileTransferJob;

    /**
     *
     *      分部分第几个序列
     */
    private int partNumber;

    private Ks3 ks3Client; // 访问ks3的接口

    private File fileToUpload;

    /**
     * 每一部分的大小
     */
    private long partSize;
    /**
     * 总共有多少个线程，用于分段上传中计算锁定的时长
     */
    private long poolSize;
    /**
     * 随机启动时间
     */
    private static ThreadLocal<Long> randomStart = new ThreadLocal();


    /**
     * Read once when the class is initialized, so a later settings change isn't seen here. -1
     * means no limit, and positive values are multiplied by 1024 below as bytes per second.
     */
    private static int speedLimit = SettingService.getSpeedLimit(SettingService.uploadSpeedLimitKey);
    /**
     *
     *      读取上传每个任务的线程个数， 从设置界面配置
     *
     */
    private static int uploadThreadEachTask = SettingService.getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey);

    /**
     * poolSize stays 0 unless setPoolSize is called, and it bounds the random start delay.
     */
    public UploadPartJob(FileTransferJob fileTransferJob, int partNumber, Ks3 ks3Client, File fileToUpload, long partSize) {

        this.fileTransferJob = fileTransferJob;
        this.partNumber = partNumber;
        this.ks3Client = ks3Client;
        this.fileToUpload = fileToUpload;
        this.partSize = partSize;
    }

    public long getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(long poolSize) {
        this.poolSize = poolSize;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public File getFileToUpload() {
        return fileToUpload;
    }

    public void setFileToUpload(File fileToUpload) {
        this.fileToUpload = fileToUpload;
    }

    public Ks3 getKs3Client() {
        return ks3Client;
    }

    public void setKs3Client(Ks3 ks3Client) {
        this.ks3Client = ks3Client;
    }

    public FileTransferJob getFileTransferJob() {
        return fileTransferJob;
    }

    public void setFileTransferJob(FileTransferJob fileTransferJob) {
        this.fileTransferJob = fileTransferJob;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    @Override
    public Integer call() {
        try {
            // Polls every 100 ms while paused; an interrupt fails the part. A cancel is seen here
            // once the pause ends; one made while the part runs is seen by the worker afterwards.
            while (fileTransferJob.getJobState() == JobState.PAUSED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.info("info",e);
                    return -1;
                }
            }
            // Cancel is checked after the pause loop and before any bytes are sent. The returned 1
            // tells it apart from a failure.
            if (fileTransferJob.getJobState() == JobState.CANCELED) {
                return 1;
            }
            long start ;

            // The delay is per thread. The first part a pool thread runs sleeps a random time and
            // stores that value. Later parts on the same thread find the stored value and start at
            // once. If the sleep is interrupted, nothing is stored, so the next part on that
            // thread draws again.
            Long randTime = randomStart.get();
            if(randTime == null){
                randTime = RandomUtils.nextLong(0, poolSize * multi_upload_lock_time);
                logger.info("new:"+Thread.currentThread().getId()+","+randTime+",poolSzie:"+poolSize);
                try {
                    Thread.sleep(randTime);
                    randomStart.set(randTime);
                } catch (InterruptedException e) {
                    logger.info("info",e);
                }
            }else{
                logger.info("old:"+Thread.currentThread().getId()+","+randTime+",poolSzie:"+poolSize);
            }
             // Timing starts after the stagger delay, so only the upload itself counts against the
             // speed-limit budget.
             start  = System.currentTimeMillis();

            // The offset is (partNumber - 1) * partSize: with 5 MiB parts, part 3 starts at byte
            // 10485760. Part numbers are therefore 1-based, matching getUndonePartList.
            UploadPartRequest partRequest =
                    new UploadPartRequest(fileTransferJob.getBucketName(),
                            fileTransferJob.getKeyObject(),
                            fileTransferJob.getUploadedId(),
                            partNumber,
                            fileToUpload,
                            partSize,
                            (partNumber - 1) * partSize);
            // An exception here is caught at the bottom and returns -1 without recording the part,
            // so the part stays in getUndonePartList.
            PartETag partETagResult = ks3Client.uploadPart(partRequest);
            long time = System.currentTimeMillis() - start;         //获得这方法的总时间
            if (speedLimit != -1 && speedLimit>0 ) {
                // Whole seconds the part should take at the limit. 10485760 bytes at 512 gives 20
                // s. A part smaller than speedLimit*1024 bytes gives 0, which makes sleepTime
                // negative.
                long limitedSeconds = (partSize / (speedLimit * 1024)) ;          // 限速下上传该分段所需的秒数
                long millis = TimeUnit.SECONDS.toMillis(limitedSeconds);
                long sleepTime = millis - time ;
                int interval = 20;
                if (partSize<=1048576){
                    interval =10 ;
                }
                // For parts of at least 5 MiB, the remaining wait is multiplied by the per-task
                // thread count, capped at 2. Example: a 20000 ms budget, a 4000 ms upload and 3
                // threads turn 16000 ms into 32000 ms.
                if (partSize>=5242880 && sleepTime>0 ){
                if (uploadThreadEachTask>2){
                    sleepTime = sleepTime * 2;
                }else
                    sleepTime = sleepTime* uploadThreadEachTask ;
                }
                // These two loops aim for slices of about 2500 ms. The first grows interval until
                // sleepTime/interval is at most 2500. The second shrinks it by 10 until a slice
                // reaches 2500 or interval is 10. For 32000 ms, 20 slices of 1600 ms become 10
                // slices of 3200 ms. A negative sleepTime always ends at 10.
                while (sleepTime/interval > 2500){
                    interval += 10;
                }

                while (sleepTime/interval < 2500 && interval >10){
                    interval -=10;
                }

                // Each slice sleeps, then credits partSize/interval bytes if the job is
                // PROCESSING. With no time left, the whole part is credited in the first slice and
                // the loop ends. In a state other than PROCESSING or PAUSED, a slice adds no
                // progress.
                for (int i = 0; i < interval; i++) {
                    {
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime / interval);
                        }
                        if (fileTransferJob.getJobState() == JobState.PROCESSING) {
                            if (sleepTime < 0) {
                                SpeedCounter.getInstance().addUpLoadBytes(partSize);
                                fileTransferJob.calculatePercentageInLimit(partSize);
                            } else {
                                SpeedCounter.getInstance().addUpLoadBytes(partSize / interval);
                                fileTransferJob.calculatePercentageInLimit(partSize / interval);
                            }
                            EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE,
                                    new FileTransferEvent(fileTransferJob.getBucketName(), fileTransferJob.getLocalPath(), fileTransferJob.getKeyObject(),fileTransferJob.getPercentage()));
                            if (sleepTime < 0) {
                                break;
                            }
                        } else if (fileTransferJob.getJobState() == JobState.PAUSED) {
                            // A pause during the slow-down waits here, then credits the slice to
                            // the job only, with no SpeedCounter bytes and no event for that
                            // slice.
                            while (fileTransferJob.getJobState() == JobState.PAUSED) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    logger.info("info",e);
                                    return -1;
                                }
                            }
                            if (sleepTime < 0) {
                                fileTransferJob.calculatePercentageInLimit(partSize);
                                break;
                            }
                            fileTransferJob.calculatePercentageInLimit(partSize / interval);
                        }
                    }
                }
                // The ETag is recorded only after all slices. A part interrupted during a slice
                // sleep returns -1 through the outer catch and isn't counted as done.
                fileTransferJob.addParts(partETagResult);
                return  0;
            }
            // Unlimited path: record the part and its bytes, then report progress once for the
            // full part.
            if (speedLimit==-1) {
                fileTransferJob.addParts(partETagResult);
                SpeedCounter.getInstance().addUpLoadBytes(partSize);
            }
            fileTransferJob.calculatePercentageInLimit(partSize);
            EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE,
                    new FileTransferEvent(fileTransferJob.getBucketName(), fileTransferJob.getLocalPath(), fileTransferJob.getKeyObject(),fileTransferJob.getPercentage()));


            return  0;

        } catch(Throwable ex) {
            logger.error("error", ex);
            return -1;
        }
    }
}
