/*
 * Downloads one object from a KS3 bucket to a local path by splitting it into parts fetched in
 * parallel. run() holds the job's lock for the whole download. It reads the object's length with a
 * HEAD request and creates the target file or directory. It then submits one DownloadPartJob per
 * undone part to an executor borrowed from a shared queue, all writing through one FileBlockSave.
 * Part results decide whether the job ends FINISHED or cancelled, or whether the attempt is
 * retried. A missing object fails at once, while other errors are retried after a one-second
 * pause, up to the configured count or without limit when that count is -1.
 */
package com.melsatix.s3.ks3.explorer.services.worker;

import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.ThreadPoolQueue;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.job.DownloadPartJob;
import com.melsatix.s3.ks3.explorer.services.job.FileBlockSave;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;
import com.melsatix.s3.ks3.explorer.services.job.JobState;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.HeadObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownLoadFileWorker implements Runnable {

    private Logger logger = LoggerFactory.getLogger(DownLoadFileWorker.class);

    private FileTransferJob fileDownLoadJob;

    private final long FILE_SIZE_1M = 1024*1024;
    private final long FILE_SIZE_100K = 1024*100;

    /**
     * Read once when the class is initialised and shared by every worker, so a setting changed
     * afterwards does not reach workers created later.
     */
    private static int retryTimes = SettingService.getRetryCount(SettingService.retryCountKey);

    public DownLoadFileWorker(FileTransferJob fileDownLoadJob) {
        this.fileDownLoadJob = fileDownLoadJob;
    }


    @Override
    public void run() {
        // Any other thread synchronizing on the same job lock waits until this download, including
        // all retries and pauses, has ended.
        synchronized (fileDownLoadJob.lock) {
	        Ks3 ks3Client = null;
	        int loopFlag = 0;
	        // With retryTimes 3 and loopFlag 0, attempts run at retryLoop 3, 2, 1 and 0, which is
	        // four tries. After the fourth failure retryLoop is -1, which is below loopFlag, so
	        // the job is marked FAILED and the loop exits.
	        int retryLoop = retryTimes;
	        // -1 means retry without limit
	        if (retryLoop == -1) {	        	
	        	// Starting from -1 and counting down, retryLoop needs about two billion failures
	        	// to fall below Integer.MIN_VALUE, which in practice means retrying forever.
	        	loopFlag = Integer.MIN_VALUE;
	        }
	        while (retryLoop >= loopFlag) {
	            long startMillis = System.currentTimeMillis();
	
	
	            logger.info("开始下载文件,bucket : " + fileDownLoadJob.getBucketName() + ", key :" + fileDownLoadJob.getKeyObject() + "到" + fileDownLoadJob.getLocalPath());
	
	            FileBlockSave fbs = null;
	            
	            try {
	                ks3Client = ServiceFactory.getProperClientByBucketName(fileDownLoadJob.getBucketName());
	                // The HEAD request runs before the directory check, so a directory key the
	                // server lacks also ends in NotFoundException.
	                HeadObjectResult headObjectResult = getObjectMeta(fileDownLoadJob.getBucketName(), fileDownLoadJob.getKeyObject());
	                long fileSize = headObjectResult.getObjectMetadata().getContentLength();
	                File saveToFile = new File(fileDownLoadJob.getLocalPath());
	                // A directory key only creates local folders and finishes at 100 percent, with
	                // no part jobs and no published events.
	                if (StringUtils.isDir(fileDownLoadJob.getKeyObject())) {
	                	saveToFile.mkdirs();
	                    fileDownLoadJob.setJobState(JobState.FINISHED);
	                    fileDownLoadJob.setPercentage(100);
	                    break;
	                }
	                File parentDir = saveToFile.getParentFile();
	                if (!parentDir.exists()) {
	                    parentDir.mkdirs();
	                }
	                if (!saveToFile.exists()) {
	                    saveToFile.createNewFile();
	                }
	
	                // Both branches build the same FileBlockSave. Only a job still CREATED moves
	                // to PROCESSING, so a retried attempt keeps whatever state it already has.
	                if (fileDownLoadJob.getJobState() == JobState.CREATED) {
	                    fbs = new FileBlockSave(saveToFile);
	                    fileDownLoadJob.setJobState(JobState.PROCESSING);
	                } else {
	                    fbs = new FileBlockSave(saveToFile);
	                }
	                long partSize = determineFilePartSize(fileSize);   // 分块大小
	                // Ceiling division: a 2,500,000-byte file with 1 MiB parts gives (2500000 +
	                // 1048575) / 1048576 = 3 parts, and a zero-byte file gives 0.
	                long totalPage = getPage(fileSize, partSize);
	                fileDownLoadJob.setTotalPageNum(totalPage);
	                fileDownLoadJob.setTotalSize(fileSize);
	
	                // Each index in this list becomes one DownloadPartJob, so the job's own record
	                // decides which parts a retry fetches again.
	                List<Integer> undoneList = fileDownLoadJob.getUndonePartList(); // 获取未完成的part
	
	                List<Future<Integer>> fuList = new ArrayList<>(undoneList.size());
	                int poolSize = SettingService.getThreadPoolSizeEachTask(SettingService.downloadThreadEachTaskKey);
	                logger.info("eachTask poolSize:"+poolSize);
	                // The executor is borrowed and must go back to the queue in the finally block
	                // below, unless it was shut down.
	                ExecutorService threadPool = ThreadPoolQueue.pollExecutorService(ThreadPoolQueue.download_queue);      // 分块下载线程池
	                boolean isSuccess = true;
	                boolean isCancel = false;
	                try {
	                    for (Integer integer : undoneList) {
	                        DownloadPartJob job = new DownloadPartJob(fileDownLoadJob, partSize, fileSize, integer, ks3Client, fbs);
	                        Future<Integer> fu = threadPool.submit(job);
	                        fuList.add(fu);
	                    }
	                    // Futures are awaited in submission order. Every part is awaited even
	                    // after a failure, so all results are seen before deciding. A null or
	                    // negative result means failure, 1 means cancelled, and any other value
	                    // means success.
	                    for (Future<Integer> future : fuList) {
	                        try {
	                            Integer back = future.get();
	                            if (back == null) {
	                                isSuccess = false;
	                                continue;
	                            }
	                            if (back < 0) {
	                                isSuccess = false;
	                                continue;
	                            }
	                            if (back == 1) {// cancel 
	                            	isCancel = true;
	                                continue;
	                            }
	                            // success ,nothing to do
	                        } catch (Throwable e) {
	                        	isSuccess = false;
	                        	// A pool whose part threw is shut down and dropped rather than
	                        	// returned to the shared queue; a later part finds it gone.
	                        	if (threadPool != null) {
	                        		threadPool.shutdownNow();
	                        	}
	                        	threadPool = null;
	                            logger.info("ex", e);
	                        }
	                    }
	                } catch (Throwable e) {
	                	isSuccess = false;
	                	if (threadPool != null) {
	                		threadPool.shutdownNow();
	                	}
	                	threadPool = null;
	                	throw e;
	                }finally {
	                	if (threadPool != null) {
	                		ThreadPoolQueue.offerExecutorService(ThreadPoolQueue.download_queue, threadPool);
	                	}
	                }
	
	
	                // Cancel is checked before failure, so any cancelled part, or a cancel made while
	                // the last parts ran, ends the run without a state change, even if other parts
	                // failed.
	                if (isCancel || fileDownLoadJob.getJobState() == JobState.CANCELED) {
	                	logger.info("取消文件上传:"+fileDownLoadJob);
	                    return;
	                }
	                // This exception reaches the Throwable handler below, so a failed part costs
	                // one retry and restarts the whole download under the same lock.
	                if (!isSuccess) {
	                    throw new RuntimeException("job fails!");
	                }
		            logger.info("下载文件完成,bucket : " + fileDownLoadJob.getBucketName() + ", key :" + fileDownLoadJob.getKeyObject() + "到" + fileDownLoadJob.getLocalPath() + "总计耗时" + (System.currentTimeMillis() - startMillis) + " ms");
	                fileDownLoadJob.setJobState(JobState.FINISHED);
	                // A 100-percent progress event is published only when part progress had not
	                // reached 100 already. FILE_DOWNLOADED is published on every successful
	                // finish.
	                if (fileDownLoadJob.getPercentage() != 100) {
	                    fileDownLoadJob.setPercentage(100);
	               		EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE, new FileTransferEvent(fileDownLoadJob.getBucketName(), fileDownLoadJob.getLocalPath(),fileDownLoadJob.getKeyObject(),fileDownLoadJob.getPercentage()));
	                }
             		EventPublisher.getInstance().publishEvent(Events.FILE_DOWNLOADED, new FileTransferEvent(fileDownLoadJob.getBucketName(), fileDownLoadJob.getLocalPath(),fileDownLoadJob.getKeyObject()));
	                break;
	
	
	            } catch(NotFoundException ex) {
	            	fileDownLoadJob.setJobState(JobState.FAILED);
                	fileDownLoadJob.setMessage("服务器不存在该文件");
                	break;
	            } catch (Throwable ex) {
	                // Catching Throwable also counts errors such as OutOfMemoryError as a failed
	                // attempt.
	                retryLoop --;
	                try {
	                    Thread.sleep(1000);
	                } catch (InterruptedException e) {
	                    // stopped: no more attempts, and the job keeps its state
	                    e.printStackTrace();
	                    Thread.currentThread().interrupt();
	                    return;
	                }
	                logger.error("e", ex);
	                // With unlimited retries retryLoop goes negative, so its sign is flipped to
	                // log a positive number.
	                logger.error("下载文件出错, retryTimes:"+(retryLoop < 0 ? -retryLoop : retryLoop) +"," + fileDownLoadJob.toString());
	                // On OutOfMemoryError the count and names of all live threads are logged,
	                // showing how many threads the part downloads left behind.
	                if (ex instanceof OutOfMemoryError) {
	                    Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
	                    if (map != null) {
	                    	logger.error("threadMap size:{}", map.size());
	                        for (Thread t : map.keySet()) {
	                        	logger.error("thread:{}", t.getName() + "," + t.getId());
	                        }
	                    }
	                }
	                // This holds only after the last allowed attempt. The loop condition then
	                // fails, so the job ends FAILED and the error is passed to the global handler.
	                if (retryLoop < loopFlag) {
	                	fileDownLoadJob.setJobState(JobState.FAILED);
	                	fileDownLoadJob.setMessage("重试"+retryTimes+"次后失败:"+ex.getMessage());
	                	GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), ex);
	                }
	            } finally {
	                // Runs after every attempt, including the directory break, the cancel return
	                // and each retry, so every FileBlockSave built is closed before the next one
	                // is made.
	                if (fbs != null) {
	                    fbs.close();
	                }
	            }
	        }
        }
    }

    /**
     * Objects under 1 MiB use 100 KiB parts and all larger ones use 1 MiB parts. For example,
     * 500,000 bytes gives 5 parts of 102,400 bytes.
     */
    public long determineFilePartSize(long fileSize) {

        if (fileSize < FILE_SIZE_1M) {
           return FILE_SIZE_100K;
        } else {
            return FILE_SIZE_1M;
        }
    }

    public long getPage(long number, long size) {
        return (number + size - 1) / size;
    }

    /**
     * The extra header asks the server for no content encoding on the HEAD response. The content
     * length read from this result sizes the parts in run(). The client is looked up by bucket,
     * separately from the one handed to the part jobs.
     */
    public HeadObjectResult getObjectMeta(String bucketName, String objectKey){

        HeadObjectRequest request = new HeadObjectRequest(bucketName, objectKey);
        WebServiceRequestConfig config = new WebServiceRequestConfig();
        Map<String, String> extendHeaders = new HashMap<>(1);
        extendHeaders.put( "Accept-Encoding", "none");
        config.setExtendHeaders(extendHeaders);
        request.setRequestConfig(config);
        return ServiceFactory.getProperClientByBucketName(bucketName).headObject(request);
    }
}
