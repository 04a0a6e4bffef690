/*
 * Keeps one process-wide list of upload jobs and a fixed thread pool that runs an UploadFileWorker
 * for each job added. addFileToJob walks a chosen file or folder on a separate four-thread pool,
 * creates directory keys through the KS3 client, and turns each regular file into a
 * FileTransferJob that goes through addJob. On exit, saveProgress stops the upload pool and
 * serializes the jobs whose state should be restored. On the next start, restoreProgress reads
 * them back and re-adds them through addJob.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.PersistentService;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.worker.UploadFileWorker;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.common.StorageClass;

import java.io.File;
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

/**
 *
 *          上传工作任务管理器
 *
 */
public class UploadJobManager {

    private Logger logger = LoggerFactory.getLogger(UploadJobManager.class);//日志

    /**
     * Static and shared. add, count, clear and save synchronize on listLock. getJobList hands out
     * the live list without copying it.
     */
    private static List<FileTransferJob> jobList;   //上传任务队列

    /**
     * Static but assigned in the private constructor, so it is null until getInstance has run
     * once.
     */
    private static ExecutorService threadPool = null; //上传线程池

    private static UploadJobManager instance = null; // 单例
    private String listLock = "";

    private static ExecutorService addFileThread; //遍历添加任务线程
    /**
     * Size of the addFileThread pool: up to four folder walks run at the same time, and further
     * ones queue.
     */
    private static int add_file_thread_size = 4;


    static {
        jobList = new ArrayList<>();
        addFileThread  = Executors.newFixedThreadPool(add_file_thread_size);
    }

    /**
     *
     *       上传工作任务管理器
     *
     *
     * @param threadPoolSize  上传文件的线程个数
     */
    private UploadJobManager(int threadPoolSize) {
        this.threadPool = Executors.newFixedThreadPool(threadPoolSize);
        logger.info("启动上传线程池,大小为" + threadPoolSize);
    }

    /**
     *
     *  单例
     *
     * @param threadPoolSize
     * @return
     */
    synchronized public static UploadJobManager getInstance(int threadPoolSize) {
        // threadPoolSize matters only on the first call. Later calls return the existing manager
        // whatever size they pass.
        if (instance == null) {
            instance = new UploadJobManager(threadPoolSize);
        }
        return instance;
    }


    public List<FileTransferJob> getJobList() {

        return jobList;
    }

    /**
     *
     *      添加上传任务到列表中
     *
     * @param uploadJob 上传作业
     */
    synchronized public void addJob(FileTransferJob uploadJob) {

        // The job joins the list before its worker is submitted, so counts and saves already
        // include it while it waits in the pool queue.
        synchronized(listLock) {
            jobList.add(uploadJob);
        }
        // One worker per job. With a fixed pool of threadPoolSize threads, extra jobs wait in the
        // executor's unbounded queue until a thread frees.
        Runnable command = new UploadFileWorker(uploadJob);
        threadPool.execute(command);
        // A failing event publish is logged but doesn't undo the job, which stays listed and
        // submitted. On OutOfMemoryError the names and ids of all live threads are logged first,
        // which shows how many threads exist.
        try {
            EventPublisher.getInstance().publishEvent(Events.UPLOAD_JOB_CREATED,
                    new FileTransferEvent(uploadJob.getBucketName(),uploadJob.getLocalPath(),uploadJob.getKeyObject()));
        }catch (Throwable ex) {
            if(ex instanceof OutOfMemoryError) {
                Map<Thread,StackTraceElement[]> map = Thread.getAllStackTraces();
                if(map != null) {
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
     * Only regular files are checked. Directories and missing files pass.
     */
    public static boolean canUpload(File file){

        if(file.isFile()){
            long fileSize = file.length();
            if(fileSize>Constants.MAX_UPLOAD_FILE_SIZE){
                KUiutils.alert("\u60a8\u4e0a\u4f20\u6587\u4ef6\u8d85\u8fc7100G\uff0c\u8bf7\u4f7f\u7528\u5176\u4ed6\u5de5\u5177\u4e0a\u4f20\u5927\u6587\u4ef6");
                return false;
            }
        }
        return true;
    }

    /**
     *
     *      获取正在运行的任务个数
     *
     */
    public int getRunningJobCount() {

        int count = 0;
        synchronized(listLock) {
            for (FileTransferJob job : jobList) {
                // CREATED jobs still waiting in the pool queue are counted along with PROCESSING
                // ones.
                if (job.getJobState() == JobState.PROCESSING || job.getJobState() == JobState.CREATED) {
                    ++count;
                }
            }
        }
        return count;
    }

    public void clearFinishedJob() {
        synchronized(listLock) {
            // Iterator.remove is used because removing through jobList during a for-each would
            // throw ConcurrentModificationException. Only FINISHED jobs go; paused or canceled
            // ones stay listed.
            Iterator<FileTransferJob> it = jobList.iterator();
            while (it.hasNext()) {
                FileTransferJob job = it.next();
                if (job.getJobState() == JobState.FINISHED) {
                    it.remove();
                }
            }
        }
    }


    /**
     *
     *      遍历文件树，为每个文件生成一个上传任务
     *
     * @param prefix 对象key的前缀
     * @param file 将要上传的本地文件
     * @param bucketName
     */
    public static void addFileToJob(final String prefix,final File file, final String bucketName, final CannedAccessControlList acl, final OverwriteRule overwriteRule, final StorageClass storageClass) {
        // The walk runs on addFileThread so the caller returns at once. The base path is the
        // selected item's parent, which puts the selected folder's own name into every key.
        Runnable addRunnable = new Runnable() {

            private Logger logger = LoggerFactory.getLogger(getClass());

            /**
             *
             * @param file 文件
             * @param basePath 有效的基本目录
             */
            public void addFile(File file, String basePath) {
                // Recursive. Regular files become jobs. Anything else is treated as a directory:
                // it gets a key ending in / and its children are visited with the same basePath.
                if (file.isFile()) {//判断给出的路径是否是文件

                    if(!UploadJobManager.canUpload(file)){
                        return;
                    }

                    //D:\test\china\china.txt
                    String objectKey = StringUtils.replaceStart(file.getAbsolutePath(), basePath).replace(File.separator, "/");

                    // The separator has already been turned into /, so the startsWith("/") test
                    // strips the leading slash. With prefix docs/, the key china/china.txt then
                    // becomes docs/china/china.txt.
                    if(objectKey.startsWith(File.separator) || objectKey.startsWith("/")) {
                        objectKey = objectKey.substring(1);
                    }
                    //china/china.txt
                    //添加prefix
                    objectKey=prefix+objectKey;
                    FileTransferJob fileTransferJob = new FileTransferJob(bucketName, objectKey,
                            file.getAbsolutePath(), acl, overwriteRule, storageClass);
                    DataManager.uploadJobManager.addJob(fileTransferJob);
                    logger.info("添加文件到上传队列, file " + file.getAbsolutePath() + " key " + objectKey);
                } else {

                    // if dir, list dir and call this method recursively
                    // D:\test\tmp replace  /D:\test\
                    String objectKey = StringUtils.replaceStart(file.getAbsolutePath(),basePath).replace(File.separator, "/");
                    objectKey = StringUtils.replaceStartSlash(objectKey);
                    //添加prefix
                   objectKey = prefix + objectKey;
                    // Directory keys end in /, e.g. docs/china/. makeDir is called for the
                    // selected folder too and for empty folders, before any child is visited.
                    if(!objectKey.endsWith("/")) {
                        objectKey += "/";
                    }
                    Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
                    client.makeDir(bucketName, objectKey);
                    File[] subFiles = file.listFiles();
                    // listFiles returns null when the path isn't a directory or an I/O error
                    // occurs. The branch then ends after its directory key was already made.
                    if (subFiles == null) {
                        return;
                    }
                    for (File subFile : subFiles) {
                        addFile(subFile, basePath);
                    }

                }
            }

            @Override
            public void run() {
                // A missing or unreadable start path is skipped silently, with no jobs and no
                // FILETRANSFEREVENT. The event is published once, after the whole tree has been
                // walked, with only the bucket set.
                if (file.exists() && file.canRead()) {
                    addFile(file, file.getParent());
                    EventPublisher.getInstance().publishEvent(Events.FILETRANSFEREVENT, new FileTransferEvent(bucketName, null, null));
                    return;
                }
            }
        };
        addFileThread.execute( addRunnable);
    }

    /**
     *
     *      将没有完成的任务保存到磁盘上
     *
     */
    public void saveProgress(String path) {

        try {

            // shutdownNow interrupts running workers and drops queued tasks from the executor. The
            // queued jobs remain in jobList, so they can still be saved below.
            threadPool.shutdownNow();   //立即关闭上传线程池

            // An empty list is only logged, not returned early, so an empty list is still written.
            if(jobList.size()==0){
                logger.info("上传队列为空, 无需保存.");

            }
            // Matching jobs are copied under listLock so the write below works on a fixed list
            // outside the lock.
            List<FileTransferJob> jobToSave = new ArrayList<>();
            // Jobs may still be added while a folder is walked.
            synchronized(listLock) {
                for (FileTransferJob job : jobList) {
                    logger.info("prepare to save job " + job.toString());
                    if (JobState.shouldRestore(job.getJobState())) {
                        logger.info("保存上传任务", job);
                        jobToSave.add(job);
                    }
                }
            }
            // An IOException from writing is logged and not rethrown, so the caller can't tell
            // that the save failed.
            PersistentService.saveObject(path, jobToSave);
        } catch (IOException e) {
            logger.error("保存上传队列失败", e);
        }
    }


    /**
     *
     *      加载上传任务列表
     */
    public void restoreProgress(String path) {
        @SuppressWarnings("unchecked")
        List<FileTransferJob> loadedJobList = null;
        try {
            // Deserializing each FileTransferJob runs its readResolve, giving it a new lock. Its
            // uploadedId and recorded parts come back with it, so getUndonePartList still reports
            // what remains.
            loadedJobList = (List<FileTransferJob>) PersistentService.getObject(path);
            if (loadedJobList != null) {
                for (FileTransferJob job : loadedJobList) {
                    if (JobState.shouldRestore(job.getJobState())) {
                        logger.info("加载任务:" + job);
                        // Re-adding goes through addJob, so each restored job is listed again,
                        // gets a new worker and triggers UPLOAD_JOB_CREATED, just like a new job.
                        addJob(job);
                    }
                }
            }
            logger.info("加载上传队列", jobList);
            logger.info(jobList.toString());
            // The file is removed only after a successful load. On any exception below it stays on
            // disk.
            PersistentService.removeFile(path);
        } catch (FileNotFoundException ex) {
            logger.info("上传队列不存在");
        } catch (InvalidClassException ex) {
            logger.info("对象版本错误, 跳过恢复上传队列");
        } catch (Exception e) {
            logger.error("加载上传队列失败", e);
        }
    }
}
