/*
 * Runs download jobs through a singleton that owns a fixed thread pool and a static list of
 * FileTransferJob entries. addJob records a job, hands a DownLoadFileWorker to the pool and
 * publishes DOWNLOAD_JOB_CREATED. clearFinishedJob and getRunningJobCount read and prune the same
 * list under listLock. saveProgress stops the pool and writes the jobs accepted by
 * JobState.shouldRestore to a file, and restoreProgress reads that file back through addJob.
 * restoreProgress must therefore run before saveProgress, because saveProgress shuts the pool
 * down.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import com.melsatix.s3.ks3.explorer.services.PersistentService;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.worker.DownLoadFileWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoadJobManager {

    private Logger logger = LoggerFactory.getLogger(DownLoadJobManager.class);
    public static JobState managerState = JobState.PROCESSING;

    /**
     * This list is static and shared by every caller; getJobList hands out the live list, not a
     * copy.
     */
    private static List<FileTransferJob> jobList = new ArrayList<>();

    private static ExecutorService threadPool;

    private static DownLoadJobManager instance;
    /**
     * Monitor that addJob, clearFinishedJob, getRunningJobCount and saveProgress lock around
     * jobList.
     */
    private String listLock = "";

    private DownLoadJobManager(int threadPoolSize) {
        threadPool = Executors.newFixedThreadPool(threadPoolSize);
        logger.info("启动下载线程池,大小为" + threadPoolSize);
    }

    /**
     * The pool size only takes effect on the first call; later calls get the existing instance,
     * whatever size they pass.
     */
    public static synchronized DownLoadJobManager getInstance(int threadPoolSize) {
        if (instance == null) {
            instance = new DownLoadJobManager(threadPoolSize);
        }
        return instance;
    }

    public List<FileTransferJob> getJobList() {
        return jobList;
    }

    /**
     * The job enters the list before its worker is queued, so it is already counted as running
     * while it waits for a pool thread.
     */
    public void addJob(FileTransferJob downLoadJob) {

        synchronized (listLock) {
            jobList.add(downLoadJob);
        }
        DownLoadFileWorker worker = new DownLoadFileWorker(downLoadJob);
        threadPool.execute(worker);

        try {
            EventPublisher.getInstance().publishEvent(Events.DOWNLOAD_JOB_CREATED,
                    new FileTransferEvent(downLoadJob.getBucketName(), downLoadJob.getLocalPath(),
                            downLoadJob.getKeyObject()));
        } catch (Throwable ex) {
            // On OutOfMemoryError, logs the number of live threads and each thread's name and id
            // before logging the error itself.
            if (ex instanceof OutOfMemoryError) {
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                if (map != null) {
                    logger.error("threadMap size:{}", map.size());
                    for (Thread t : map.keySet()) {
                        logger.error("thread:{}", t.getName() + "," + t.getId());
                    }
                }
            }
            logger.error("ex", ex);
        }


    }

    /**
     * Removes only jobs in the FINISHED state; jobs in any other state stay in the list.
     */
    public void clearFinishedJob() {
        synchronized (listLock) {
            Iterator<FileTransferJob> iterator = jobList.iterator();
            while (iterator.hasNext()) {
                FileTransferJob job = iterator.next();
                if (job.getJobState() == JobState.FINISHED) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * CREATED jobs count as running alongside PROCESSING ones, so queued work that has not started
     * yet is included.
     */
    public int getRunningJobCount() {
        int count = 0;
        synchronized (listLock) {
            Iterator<FileTransferJob> iterator = jobList.iterator();
            while (iterator.hasNext()) {
                FileTransferJob job = iterator.next();
                if (job.getJobState() == JobState.PROCESSING || job.getJobState() == JobState.CREATED) {
                    count++;
                }
            }
        }
        return count;
    }

    public void saveProgress(String filePath) {
        try {
            // shutdownNow interrupts the running workers and refuses new tasks, so no new download
            // starts while the list is filtered and saved.
            threadPool.shutdownNow();
            if (jobList.size() == 0) {
                logger.info("下载队列为空, 无需保存.");
            }
            List<FileTransferJob> jobToSave = new ArrayList<FileTransferJob>();
            synchronized (listLock) {
                for (FileTransferJob job : jobList) {
                    if (JobState.shouldRestore(job.getJobState())) {
                        logger.info("保存下载任务", job);
                        jobToSave.add(job);
                    }
                }
            }
            // Writes the filtered list to filePath, even when it is empty.
            PersistentService.saveObject(filePath, jobToSave);

        } catch (IOException e) {
            logger.error("保存下载队列失败", e);
        }
    }

    public void restoreProgress(String filePath) {
        try {
            List<FileTransferJob> loadedJobList = (List<FileTransferJob>) PersistentService.getObject(filePath);
            if (loadedJobList != null) {
                // Each loaded job is checked with shouldRestore again and re-enters through
                // addJob, so it is queued on the pool and DOWNLOAD_JOB_CREATED is published for
                // it.
                for (FileTransferJob job : loadedJobList) {
                    if (JobState.shouldRestore(job.getJobState())) {
                        logger.info("加载任务:" + job);
                        addJob(job);
                    }
                }
            }
            logger.info("加载下载队列", jobList);
            logger.info(jobList.toString());
            // The file is deleted only after a successful load. On a missing file, a class version
            // mismatch or any other error, it stays where it is.
            PersistentService.removeFile(filePath);
        } catch (FileNotFoundException ex) {
            logger.info("下载队列不存在");
        } catch (InvalidClassException ex) {
            logger.info("对象版本错误, 跳过恢复下载队列");
        } catch (Exception e) {
            logger.error("加载下载队列失败", e);
        }
    }
}
