/*
 * Downloads one numbered byte range of an object for a FileTransferJob and writes it into the
 * local file at that part's offset. call waits out a pause, stops on cancel, issues a ranged GET
 * and reads the whole part into memory. It then hands the part to the shared FileBlockSave,
 * credits the bytes to the job's progress and the global SpeedCounter, and publishes
 * TASK_PERCENT_CHANGE. With a speed limit set, it sleeps after the download in ten steps and
 * spreads the credit across them. It returns 0 on success, 1 if canceled before starting, and -1
 * on interruption or error.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import com.melsatix.s3.ks3.explorer.app.components.SpeedCounter;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.ksyun.ks3.AutoAbortInputStream;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.GetObjectRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadPartJob implements Callable<Integer> {

    private Logger logger = LoggerFactory.getLogger(DownloadPartJob.class);
    private FileTransferJob fileTransferJob;
    private long partSize;
    private long fileSize;
    private int partNumber;
    private Ks3 ks3Client;
    private FileBlockSave fileBlockSave;

    /**
     * Both settings are read once, when the class loads, so changes to them later in the same
     * process do not reach any part.
     */
    private static int speedLimit = SettingService.getSpeedLimit(SettingService.downloadSpeedLimitKey);
    private static int downloadThreadEachTask = SettingService.getThreadPoolSizeEachTask(SettingService.downloadThreadEachTaskKey);

    public DownloadPartJob(FileTransferJob fileTransferJob, long partSize, long fileSize,
                           int partNumber, Ks3 ks3Client, FileBlockSave fileBlockSave) {
        this.fileTransferJob = fileTransferJob;
        this.partSize = partSize;
        this.fileSize = fileSize;
        this.partNumber = partNumber;
        this.ks3Client = ks3Client;
        this.fileBlockSave = fileBlockSave;
    }

    @Override
    public Integer call() {
        // The stream is closed in finally whatever happens, and closeQuietly handles the null left
        // when the request fails before a stream exists.
        AutoAbortInputStream inputStream = null;
        try {
            // Polls every 100 ms while the job is paused; an interrupt during this wait ends the
            // part with -1.
            while (fileTransferJob.getJobState() == JobState.PAUSED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.info("info", e);
                    return -1;
                }
            }
            if (fileTransferJob.getJobState() == JobState.CANCELED) {
                return 1;
            }

            long start = System.currentTimeMillis();

            GetObjectRequest request = new GetObjectRequest(fileTransferJob.getBucketName(), fileTransferJob.getKeyObject());
            Range range = getRange(partNumber, partSize, fileSize);
            request.setRange(range.min, range.max);

            GetObjectResult getObjectResult = ks3Client.getObject(request);
            Ks3Object ks3Object = getObjectResult.getObject();
            String eTag = ks3Object.getObjectMetadata().getETag();

            inputStream = ks3Object.getObjectContent();
            // The whole part is held in memory, so its length must fit an int. The length comes
            // from the response metadata, not from partSize.
            int contentLen = (int) ks3Object.getObjectMetadata().getContentLength();
            byte[] content = new byte[contentLen];
            IOUtils.readFully(inputStream, content);

            // The offset is (partNumber - 1) * partSize; for example, part 3 with 5242880-byte
            // parts starts at byte 10485760. Each part writes to its own place, so parts can
            // finish in any order.
            fileBlockSave.saveBlock(content, 0, contentLen, (partNumber - 1) * partSize);
            PartETag etag = new PartETag();
            etag.setPartNumber(partNumber);
            etag.seteTag(eTag);
            long time = System.currentTimeMillis() - start;
            // Example: partSize 5242880 and speedLimit 512 give 5242880 / 524288 = 10 s, or 10000
            // ms. If the download took 2000 ms, 8000 ms remain, which 4 threads per task turn into
            // 32000 ms, slept as ten 3200 ms steps that each credit contentLen / 10 bytes. A part
            // smaller than one second's worth of the limit gives 0 s after integer division, so
            // sleepTime is negative and the whole part is credited at once.
            if (speedLimit != -1 && speedLimit > 0) {
                long limitedSeconds = partSize / (speedLimit * 1024);
                long millis = TimeUnit.SECONDS.toMillis(limitedSeconds);
                long sleepTime = millis - time;
                // With that many parts of one task running side by side, stretching each part's
                // wait by the thread count keeps their combined rate near speedLimit * 1024 bytes
                // per second.
                sleepTime = sleepTime * downloadThreadEachTask;
                int interval = 10;
                for (int i = 0; i < interval; i++) {
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime / interval);
                    }
                    if (fileTransferJob.getJobState() == JobState.PROCESSING) {
                        if (sleepTime < 0) {
                            SpeedCounter.getInstance().addDownLoadBytes(contentLen);
                            fileTransferJob.calculatePercentageInLimit(contentLen);
                        } else {
                            SpeedCounter.getInstance().addDownLoadBytes(contentLen / interval);
                            fileTransferJob.calculatePercentageInLimit(contentLen / interval);
                        }
                        EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE, new FileTransferEvent(fileTransferJob.getBucketName(), fileTransferJob.getLocalPath(),
                                fileTransferJob.getKeyObject(), fileTransferJob.getPercentage()));
                        if (sleepTime < 0) {
                            break;
                        }
                    } else if (fileTransferJob.getJobState() == JobState.PAUSED) {
                        while (fileTransferJob.getJobState() == JobState.PAUSED) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                logger.info("info", e);
                                return -1;
                            }
                        }

                        if (sleepTime < 0) {
                            fileTransferJob.calculatePercentageInLimit(contentLen);
                            break;
                        } else {
                            fileTransferJob.calculatePercentageInLimit(contentLen / interval);
                        }

                    }
                }
                if (sleepTime >= 0) {
                    // the bytes left over when the part doesn't divide into the ten steps
                    fileTransferJob.calculatePercentageInLimit(contentLen % interval);
                }
                // The limited path returns here after recording the part's ETag, so it skips the
                // shared progress code below.
                fileTransferJob.addParts(etag);
                return 0;
            } else if (speedLimit == -1) {
                SpeedCounter.getInstance().addDownLoadBytes(contentLen);
                fileTransferJob.addParts(etag);
            }
            fileTransferJob.calculatePercentageInLimit(contentLen);
            EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE, new FileTransferEvent(fileTransferJob.getBucketName(), fileTransferJob.getLocalPath(),
                    fileTransferJob.getKeyObject(), fileTransferJob.getPercentage()));
            return 0;
        } catch (Throwable ex) {
            logger.error("error", ex);
            return -1;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }


    /**
     * Builds the byte range for a 1-based part number, treating numbers below 1 as part 1.
     * Example: size 100 and fileSize 250 give part 3 a min of 200 and a max of 299, which is
     * capped to 250.
     */
    public Range getRange(long number, long size, long fileSize) {
        Range range = new Range();
        if (number < 1) {
            number = 1;
        }
        range.min = (number - 1) * size;
        range.max = (number * size) - 1;
        range.max = Math.min(range.max, fileSize);

        return range;
    }

    /**
     * min and max are passed as the start and end offsets of the ranged GET.
     */
    class Range {
        public long min;
        public long max;

        @Override
        public String toString() {
            return "Range{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }
}
