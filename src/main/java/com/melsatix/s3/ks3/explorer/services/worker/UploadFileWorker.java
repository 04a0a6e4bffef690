/*
 * Uploads one local file to a KS3 bucket for a FileTransferJob, run as a Runnable while holding
 * the job's lock. Each attempt checks the local file and asks the server for the object with
 * headObject, and the job's overwrite rule may skip the upload. An empty file is sent in one put.
 * Any other file uses a multipart upload, started or reused: a part job for each undone part runs
 * on an executor borrowed from ThreadPoolQueue, and the upload is completed with the part ETags
 * sorted by number. Progress and outcome go back through the job's state, message and percentage,
 * and through events from EventPublisher. Failures are retried after a one-second pause up to the
 * configured retry count.
 */
package com.melsatix.s3.ks3.explorer.services.worker;

import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.ThreadPoolQueue;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;
import com.melsatix.s3.ks3.explorer.services.job.JobState;
import com.melsatix.s3.ks3.explorer.services.job.UploadPartJob;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.exception.serviceside.InvalidStorageClassException;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileWorker implements Runnable
{
    private Logger logger = LoggerFactory.getLogger(UploadFileWorker.class);
    /**
     * The job is both input and output. Bucket, key, path, ACL, storage class and overwrite rule
     * are read from it, and state, message, percentage, upload id, part count and total size are
     * written back to it.
     */
    private FileTransferJob fileTransferJob;

    /**
     * Files larger than this use 5M parts. Files up to and including this size use smaller parts,
     * chosen by determineFilePartSize.
     */
    private final long FILE_SIZE_5M = 5 * 1024 * 1024L;
    private final long FILE_SIZE_BIG_BLOCK = 5 * 1024 * 1024L;
    /**
     * Part size for files of at most 5M when no speed limit is set, e.g. a 3M file becomes three
     * 1M parts.
     */
    private final long FILE_SIZE_1M = 1 * 1024 * 1024L;

    /**
     * Read once when the class is initialised, so all workers share this value and nothing in this
     * class reads the setting again.
     */
    private static int retryTimes = SettingService
            .getRetryCount(SettingService.retryCountKey);

    /**
     * Like retryTimes, this is read once for all workers. It sets the part size for files of 5M or
     * less.
     */
    private static int speedLimit = SettingService
            .getSpeedLimit(SettingService.uploadSpeedLimitKey);

    public UploadFileWorker(FileTransferJob fileTransferJob)
    {
        this.fileTransferJob = fileTransferJob;
    }

    /**
     * Holds the job's lock for the whole upload, including waits on parts and pauses between
     * retries. Another thread synchronizing on the same lock blocks until this method returns.
     */
    public void run()
    {
        synchronized (fileTransferJob.lock) {
            // Declared outside the loop so the retry handler can still abort the multipart upload
            // with the client from the last attempt.
            Ks3 ks3Client = null;

            // Lower bound for retryLoop. With the value 0 the loop stops once retryLoop drops
            // below zero.
            int loopFlag = 0;

            // a retry count of -1 means retry (practically) without limit
            if (retryTimes == -1) {
                loopFlag = Integer.MIN_VALUE;
            }
            // Counts down from the configured retry count. With -1 it starts at -1 and counts down
            // toward Integer.MIN_VALUE.
            int retryLoop = retryTimes;
            // Loops while retryLoop is at least loopFlag, so a retry count of 3 gives up to four
            // attempts (retryLoop 3, 2, 1, 0). Only the Throwable handler decrements it. Every
            // finished, skipped, rejected, cancelled or interrupted path leaves through a return.
            while (retryLoop >= loopFlag) {
                try {
                    // Reset on every attempt, so the durations in the log cover only the attempt
                    // that finished or skipped.
                    long fileTransferStart = System.currentTimeMillis();
                    logger.info("开始上传文件 " + fileTransferJob.getLocalPath()
                            + " 到bucket " + fileTransferJob.getBucketName());

                    // Fetched again on every attempt, chosen by the bucket name.
                    ks3Client = ServiceFactory
                            .getProperClientByBucketName(fileTransferJob
                                    .getBucketName());

                    File fileToUpload = new File(
                            fileTransferJob.getLocalPath());

                    // A missing local file ends the job as cancelled at once, with no retry.
                    if (!fileToUpload.exists()) {
                        this.fileTransferJob.setJobState(JobState.CANCELED);
                        this.fileTransferJob.setMessage("文件不存在, 取消上传");
                        return;
                    }

                    try {
                        // An error from headObject other than NotFoundException leaves this try
                        // and reaches the outer Throwable handler, so it counts as a failed
                        // attempt.
                        HeadObjectResult cloudFile = ks3Client.headObject(
                                fileTransferJob.getBucketName(),
                                fileTransferJob.getKeyObject());

                        // With DO_NOT_OVERWRITE, an existing object with the same key ends the job
                        // as finished without sending data. Only FILE_UPLOADED is published, not a
                        // percent event.
                        if (fileTransferJob.getOverwriteRule() == OverwriteRule.DO_NOT_OVERWRITE) {
                            logger.info("因bucket已存在且不覆盖上传,任务标记完成: "
                                    + fileTransferJob.getLocalPath() + " 到bucket "
                                    + fileTransferJob.getBucketName()
                                    + " 总计耗时  "
                                    + (System.currentTimeMillis() - fileTransferStart)
                                    + "ms");
                            this.fileTransferJob.setJobState(JobState.FINISHED);
                            this.fileTransferJob.setMessage("服务器已存在该文件, 跳过");
                            this.fileTransferJob.setPercentage(100);
                            EventPublisher.getInstance()
                                    .publishEvent(
                                            Events.FILE_UPLOADED,
                                            new FileTransferEvent(
                                                    fileTransferJob
                                                            .getBucketName(),
                                                    fileTransferJob
                                                            .getLocalPath(),
                                                    fileTransferJob
                                                            .getKeyObject()));
                            return;
                        }

                        else if (fileTransferJob.getOverwriteRule() == OverwriteRule.OVERWRITE_WHEN_NEWER
                                && fileToUpload.lastModified() <= cloudFile
                                .getObjectMetadata().getLastModified().getTime()) {
                            // Reached only when the local modification time in milliseconds is not
                            // later than the server's; equal times also skip. Any other rule, or a
                            // newer local file, falls through to the upload below.
                            logger.info("因bucket已存在且服务器文件较新,任务标记完成: "
                                    + fileTransferJob.getLocalPath() + " 到bucket "
                                    + fileTransferJob.getBucketName()
                                    + " 总计耗时  "
                                    + (System.currentTimeMillis() - fileTransferStart)
                                    + "ms");
                            this.fileTransferJob.setJobState(JobState.FINISHED);
                            this.fileTransferJob.setMessage("因bucket已存在且服务器文件较新, 跳过");
                            this.fileTransferJob.setPercentage(100);
                            EventPublisher.getInstance()
                                    .publishEvent(
                                            Events.FILE_UPLOADED,
                                            new FileTransferEvent(
                                                    fileTransferJob
                                                            .getBucketName(),
                                                    fileTransferJob
                                                            .getLocalPath(),
                                                    fileTransferJob
                                                            .getKeyObject()));
                            return;
                        }
                    } catch (NotFoundException ex) {// file not found, normal
                        // continue
                        logger.info("bucket中文件不存在, 直接上传"
                                + fileTransferJob.getLocalPath() + " 到bucket "
                                + fileTransferJob.getBucketName());
                    }

                    // Read once per attempt; this length drives the part size, the part count and
                    // the size limit below.
                    long fileSize = fileToUpload.length();

                    if (fileSize == 0) {// empty file, therefore no multipart
                        // upload, simply put it
                        PutObjectRequest request = new PutObjectRequest(
                                fileTransferJob.getBucketName(),
                                fileTransferJob.getKeyObject(), fileToUpload);

                        request.setCannedAcl(fileTransferJob.getAcl());
                        request.setStorageClass(fileTransferJob.getStorageClass());

                        // One request carries the job's ACL and storage class, so no upload id is
                        // created for an empty file.
                        ks3Client.putObject(request);
                        logger.info("上传空文件完成到bucket "
                                + fileTransferJob.getBucketName() + " 总计耗时  "
                                + (System.currentTimeMillis() - fileTransferStart)
                                + "ms");
                        this.fileTransferJob.setJobState(JobState.FINISHED);
                        this.fileTransferJob.setMessage("成功上传");
                        this.fileTransferJob.setPercentage(100);
                        // Unlike the skip paths, this path also publishes the percent change, so
                        // TASK_PERCENT_CHANGE listeners see the job reach 100.
                        EventPublisher.getInstance().publishEvent(
                                Events.TASK_PERCENT_CHANGE,
                                new FileTransferEvent(fileTransferJob
                                        .getBucketName(), fileTransferJob
                                        .getLocalPath(), fileTransferJob
                                        .getKeyObject(), fileTransferJob
                                        .getPercentage()));
                        EventPublisher.getInstance().publishEvent(
                                Events.FILE_UPLOADED,
                                new FileTransferEvent(fileTransferJob
                                        .getBucketName(), fileTransferJob
                                        .getLocalPath(), fileTransferJob
                                        .getKeyObject()));
                        return;
                    }

                    // A new multipart upload starts only when the job has no upload id. The id is
                    // stored on the job, so a retry after a failed part reuses the same upload
                    // instead of starting another.
                    if (StringUtils.isBlank(fileTransferJob.getUploadedId())) {
                        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
                                fileTransferJob.getBucketName(),
                                fileTransferJob.getKeyObject());

                        request.setCannedAcl(fileTransferJob.getAcl());
                        request.setStorageClass(fileTransferJob.getStorageClass());

                        // Only a job still in CREATED moves to PROCESSING; a job in any other
                        // state keeps it.
                        if (fileTransferJob.getJobState() == JobState.CREATED) {
                            fileTransferJob.setJobState(JobState.PROCESSING);
                        }
                        InitiateMultipartUploadResult result = ks3Client
                                .initiateMultipartUpload(request);
                        fileTransferJob.setUploadedId(result.getUploadId());
                    }

                    // With 5M parts this limit means at most 20480 parts.
                    if (fileSize > Constants.MAX_UPLOAD_FILE_SIZE) {
                        // The size check runs after the initiate call, so an oversized file
                        // already has an upload id. The job is cancelled and that upload aborted,
                        // with no retry.
                        this.fileTransferJob.setJobState(JobState.CANCELED);
                        this.fileTransferJob.setMessage("文件大于上传限制100G,中止上传");
                        logger.error("文件大于上传限制100G,中止上传");
                        ks3Client.abortMultipartUpload(fileTransferJob.getBucketName(),
                                fileTransferJob.getKeyObject(), fileTransferJob.getUploadedId());
                        return;
                    }

                    // Above 5M this is 5M, e.g. a 12M file gets 5M parts; smaller files get 1M or
                    // a speed-based size.
                    long partSize = determineFilePartSize(fileSize);

                    // Ceiling division: a 12M file in 5M parts gives three parts, the last one 2M.
                    long totalNum = getPage(fileSize, partSize);

                    fileTransferJob.setTotalPageNum(totalNum);

                    fileTransferJob.setTotalSize(fileSize);

                    // When no part is undone, submission is skipped and the code goes straight to
                    // completing the upload with the ETags already on the job.
                    List<Integer> undoneList = fileTransferJob
                    .getUndonePartList();

                    int size = undoneList.size();
                    if (size > 0) {
                        List<Future<Integer>> fuList = new ArrayList<Future<Integer>>(
                                undoneList.size());
                        // Passed to each part job; this method does not size the borrowed pool
                        // with it.
                        int poolSize = SettingService
                                .getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey);
                        logger.info("eachTask poolSize:" + poolSize);

                        // Borrowed from the shared upload queue and handed back in the finally
                        // block unless it was shut down.
                        ExecutorService threadPool = ThreadPoolQueue
                                .pollExecutorService(ThreadPoolQueue.upload_queue);
                        boolean isSuccess = true;
                        boolean isCancel = false;
                        try {
                            // All parts are submitted before any result is awaited, so they can
                            // run in parallel on the borrowed pool.
                            for (Integer integer : undoneList) {
                                UploadPartJob upJob = new UploadPartJob(
                                        fileTransferJob, integer, ks3Client,
                                        fileToUpload, partSize);
                                upJob.setPoolSize(poolSize);
                                Future<Integer> fu = threadPool.submit(upJob);
                                fuList.add(fu);
                            }

                            // Results are awaited in submission order. Null or a negative value
                            // marks a failure, 1 marks a cancel, and any other value counts as
                            // that part succeeding.
                            for (Future<Integer> future : fuList) {
                                try {
                                    Integer back = future.get();
                                    if (back == null) {
                                        isSuccess = false;
                                        continue;
                                    }
                                    if (back.intValue() < 0) {
                                        isSuccess = false;
                                        continue;
                                    }
                                    if (back.intValue() == 1) {
                                        isCancel = true;
                                    }
                                } catch (Throwable e) {
                                    isSuccess = false;
                                    // A pool that threw while being waited on is shut down and
                                    // nulled, so the finally block never returns a stopped pool to
                                    // the shared queue. The loop still goes on to the remaining
                                    // futures, whose pool may be shut down already.
                                    if (threadPool != null) {
                                        threadPool.shutdownNow();
                                    }
                                    threadPool = null;
                                    logger.info("ex", e);
                                }
                            }
                        } catch (Throwable e) {
                            // Errors outside the per-future handling, such as a rejected submit,
                            // shut the pool down so it is not returned. They then propagate to the
                            // retry handler.
                            isSuccess = false;
                            if (threadPool != null) {
                                threadPool.shutdownNow();
                            }
                            threadPool = null;
                            throw e;
                        } finally {
                            // Only a pool that was not shut down goes back to the queue for later
                            // uploads.
                            if (!(threadPool == null)) {
                                ThreadPoolQueue
                                        .offerExecutorService(
                                                ThreadPoolQueue.upload_queue,
                                                threadPool);
                            }
                        }
                        // Cancellation is checked before failure, so a cancel reported by any part,
                        // or one made while the last parts ran, aborts the multipart upload on the
                        // server even if other parts failed. The job state is not changed here.
                        if (isCancel || fileTransferJob.getJobState() == JobState.CANCELED) {
                            logger.info("取消文件上传:" + fileTransferJob.toString());
                            ks3Client.abortMultipartUpload(
                                    fileTransferJob.getBucketName(),
                                    fileTransferJob.getKeyObject(),
                                    fileTransferJob.getUploadedId());
                            return;
                        }
                        // A part failure without a cancel becomes an exception, so the outer
                        // handler counts it as a failed attempt and retries.
                        if (!isSuccess) {
                            throw new RuntimeException("job fails!");
                        }
                    }

                    // The ETags come from the job, not from the futures. This also covers the case
                    // with no undone parts, where no future was made.
                    List<PartETag> eTagList = fileTransferJob.getAllParts();

                    // Sorted ascending by part number because a multipart completion lists its
                    // parts in ascending order.
                    Collections.sort(eTagList, new Comparator<PartETag>() {
                        public int compare(PartETag o1, PartETag o2) {
                            return o1.getPartNumber() - o2.getPartNumber();
                        }
                    });


                    // Logs the ETag count, the expected part count and the upload id, so a
                    // mismatch before completion shows in the log.
                    logger.info("before complete:" + eTagList.size());

                    logger.info("before complete:" + fileTransferJob.getTotalPageNum());

                    logger.info("before complete:" + fileTransferJob.getUploadedId());


                    CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
                            fileTransferJob.getBucketName(),
                            fileTransferJob.getKeyObject(),
                            fileTransferJob.getUploadedId(), eTagList);

                    // A failed completion throws into the retry handler. Since the upload id stays
                    // on the job, the next attempt skips initiation.
                    CompleteMultipartUploadResult result = ks3Client
                            .completeMultipartUpload(completeMultipartUploadRequest);
                    logger.info("上传文件完成, " + result.getRequestId() + ","
                            + result.getOriginResponse().getStatusLine()
                            + fileTransferJob.getLocalPath() + " 到bucket "
                            + fileTransferJob.getBucketName() + " 总计耗时  "
                            + (System.currentTimeMillis() - fileTransferStart)
                            + "ms");
                    this.fileTransferJob.setJobState(JobState.FINISHED);

                    // The percent event is sent only if the job is not already at 100, so
                    // listeners do not get a second 100 event.
                    if (fileTransferJob.getPercentage() != 100) {
                        this.fileTransferJob.setPercentage(100);
                        EventPublisher.getInstance().publishEvent(
                                Events.TASK_PERCENT_CHANGE,
                                new FileTransferEvent(fileTransferJob
                                        .getBucketName(), fileTransferJob
                                        .getLocalPath(), fileTransferJob
                                        .getKeyObject(), fileTransferJob
                                        .getPercentage()));
                    }

                    EventPublisher.getInstance().publishEvent(
                            Events.FILE_UPLOADED,
                            new FileTransferEvent(fileTransferJob
                                    .getBucketName(), fileTransferJob
                                    .getLocalPath(), fileTransferJob
                                    .getKeyObject()));
                    return;
                }
                catch (InvalidStorageClassException invalidStoreClassException) {
                    //存储类型限制
                    this.fileTransferJob.setJobState(JobState.FAILED);
                    // A storage-class rejection fails the job at once. Because this catch precedes
                    // the Throwable catch, it is never retried.
                    this.fileTransferJob.setMessage("选择StoreClass违规");
                    logger.error("选择StoreClass违规");
                    int statueCode = invalidStoreClassException.getStatueCode();
                    // For status 400, a UI alert names the cause by the requested class. Archive
                    // means the bucket refuses archive storage; any other class means it refuses
                    // non-archive storage.
                    if (statueCode == 400) {
                        if (this.fileTransferJob.getStorageClass() == StorageClass.Archive) {
                            KUiutils.alert("当前bucket不支持归档类型文件存储");
                        }
                        else {
                            KUiutils.alert("当前bucket不支持非归档类型文件存储");
                        }
                    }
                    return;
                } catch (Throwable e) {
                    // Each failed attempt lowers the count by one. With three retries, the fourth
                    // failure takes it from 0 to -1, below loopFlag.
                    retryLoop--;
                    try {
                        Thread.sleep(1 * 1000);// wait a second before retrying
                    } catch (InterruptedException ex) {
                        // stopped: no more attempts, and the job keeps its state and upload id
                        ex.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                    logger.error("e", e);
                    // With a limit this prints the attempts left, e.g. 2 after the first of three
                    // retries. In unlimited mode it prints the failures plus one, 2 after the
                    // first.
                    logger.error("上传文件出错, retryTimes:" + (retryLoop < 0 ? -retryLoop : retryLoop) + ","
                            + this.fileTransferJob.toString());
                    // An OutOfMemoryError is retried like other failures, but the name and id of
                    // every live thread are also logged.
                    if (e instanceof OutOfMemoryError) {
                        Map<Thread, StackTraceElement[]> map = Thread
                        .getAllStackTraces();
                        if (map != null) {
                            logger.error("threadMap size:{}", map.size());
                            for (Thread t : map.keySet()) {
                                logger.error("thread:{}", t.getName() + "," + t.getId());
                            }
                        }
                    }
                    // Reached only after the last allowed attempt. The error goes to the global
                    // handler, the job is marked failed with the configured retry count in its
                    // message, and the multipart upload is aborted. The loop condition then ends
                    // the loop.
                    if (retryLoop < loopFlag) {
                        GlobalExceptionHandler.getInstance().uncaughtException(
                                Thread.currentThread(), e);
                        this.fileTransferJob.setJobState(JobState.FAILED);
                        this.fileTransferJob.setMessage("重试" + retryTimes
                                + "次后失败:" + e.getMessage());
                        if (ks3Client != null)
                            ks3Client.abortMultipartUpload(
                                    this.fileTransferJob.getBucketName(),
                                    this.fileTransferJob.getKeyObject(),
                                    this.fileTransferJob.getUploadedId());
                    }
                }
            }
        }
    }

    /**
     * With no speed limit (zero or negative), files over 5M use 5M parts and the rest use 1M. A
     * limit changes only the parts for files of 5M or less.
     */
    private long determineFilePartSize(long fileSize) {
        // A limit of 50 gives 50*10*1024 = 512000 bytes. A limit of 5 gives 51200, which is below
        // 100K, so 102400 is used instead.
        int tempSize = speedLimit * 10 * 1024;
        if (speedLimit == -1|| speedLimit <= 0) {
            if(fileSize>FILE_SIZE_5M){
                return FILE_SIZE_5M;
            }else{
                return FILE_SIZE_1M;
            }
        } else {
            // with a speed limit, small files use parts scaled to the limit (at least 100K)
            if(fileSize>FILE_SIZE_5M){
                return FILE_SIZE_5M;
            }else{
                if (tempSize > 100*1024) {
                    return tempSize;
                } else {
                    return 100*1024L;
                }
            }

        }
    }

    /**
     * Divides number by size, rounding up. 5242880 bytes in 1048576-byte parts gives exactly 5,
     * and one more byte gives 6. Size must be positive, since zero divides by zero.
     */
    public long getPage(long number, long size) {
        return (number + size - 1) / size;
    }
}
