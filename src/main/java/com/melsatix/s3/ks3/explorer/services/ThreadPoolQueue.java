/*
 * Keeps two bounded deques of reusable fixed-size thread pools, one for downloads and one for
 * uploads, sized from SettingService when the class is first initialized. A task borrows a pool
 * with pollExecutorService, passing download_queue or upload_queue, and hands it back with
 * offerExecutorService. When no pool frees up within one second, or the taken pool is shut down, a
 * fresh pool is created, so more pools can be in use than the deque holds. On return, pools that
 * are already shut down are dropped, and any that don't fit in the full deque are shut down.
 */
package com.melsatix.s3.ks3.explorer.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolQueue {
    private static Logger logger = LoggerFactory.getLogger(ThreadPoolQueue.class);
	/**
	 * Type codes that pick which deque pollExecutorService and offerExecutorService use.
	 */
	public static int download_queue=1 ;
	public static int upload_queue=2 ;
    /**
     * Read only once, during class initialization; settings saved later don't change these sizes.
     */
    private static int uploadThreadSize=SettingService.getThreadPoolSize(SettingService.uploadThreadKey);
    private static int downloadThreadSize=SettingService.getThreadPoolSize(SettingService.downloadThreadKey);
    
    private static int uploadThreadEachTaskSize=SettingService.getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey);
    private static int downloadThreadEachTaskSize=SettingService.getThreadPoolSizeEachTask(SettingService.downloadThreadEachTaskKey);

	/**
	 * Capacity equals the configured pool count, and the static block fills each deque to that
	 * capacity.
	 */
	private static LinkedBlockingDeque<ExecutorService> downloadQueue = new LinkedBlockingDeque<ExecutorService>(downloadThreadSize);
	private static LinkedBlockingDeque<ExecutorService> uploadQueue = new LinkedBlockingDeque<ExecutorService>(uploadThreadSize);
	
	//初始化线程池
	static {
		//创建线程池
		for(int i=0 ;i<uploadThreadSize ;i++) {
			uploadQueue.add(Executors.newFixedThreadPool(uploadThreadEachTaskSize));
		}
		for(int j=0 ;j< downloadThreadSize;j++) {
			downloadQueue.add(Executors.newFixedThreadPool(downloadThreadEachTaskSize));
		}
	}
	
	/**
	 * Callers should hand the pool back through offerExecutorService with the same type so it can
	 * be reused.
	 */
	public static ExecutorService pollExecutorService(int type) {
		logger.info("type:"+type);
		  LinkedBlockingDeque<ExecutorService>  tempQueue =null ;
		  if(download_queue==type) {
			  tempQueue=downloadQueue ;
		  }else if(upload_queue==type) {
			  tempQueue=uploadQueue ;
		  }else {
			  throw new RuntimeException("task type error");
		  }
		  logger.info("poll,tempQueue size:"+tempQueue.size());
		  ExecutorService es=null ;
		  try {
			      // Waits up to one second for a free pool. An interrupt is logged and treated
			      // like a timeout, and the thread's interrupt flag is set again.
			      es=tempQueue.poll(1000, TimeUnit.MILLISECONDS) ;
		     }catch(InterruptedException e) {
			        logger.error("error",e);
			        Thread.currentThread().interrupt();
		    }
		  
		  // Replacement pools get the same thread count as the prefilled ones of that type.
		  int eachTaskSize = download_queue==type ? downloadThreadEachTaskSize : uploadThreadEachTaskSize;
		  if(es==null) {
			  logger.info("poll es is null");
			  //创建线程池
			  es=Executors.newFixedThreadPool(eachTaskSize);
		  }else if (es.isShutdown() || es.isTerminated()) {
				//表明已经停止
			  logger.info("es is shutdown");
			  es=Executors.newFixedThreadPool(eachTaskSize);
		  }
		  return es ;
	}
	
	/**
	 * Null pools and pools already shut down are not put back.
	 */
	public static void offerExecutorService(int type ,ExecutorService es) {
		logger.info("es:"+es);
		logger.info("type:"+type);
		
		  LinkedBlockingDeque<ExecutorService>  tempQueue =null  ;
		  if(download_queue==type) {
			  tempQueue=downloadQueue ;
		  }else if(upload_queue==type) {
			  tempQueue=uploadQueue ;
		  }else {
			  new RuntimeException("task type error");
		  }
		  if (es == null) {
			  return ;
			}else if (es.isShutdown() || es.isTerminated()) {
				//表明已经停止
				return ;
			}
		  logger.info("offer,tempQueue size:"+tempQueue.size());
		  // offer returns false when the deque is already full, for example when extra pools
		  // created on timeout come back. Such a pool is shut down instead.
		  boolean offerBack=tempQueue.offer(es);
		  logger.info("offerBack:"+offerBack);
		  // Shutting down lets the pool finish tasks it already accepted but stops it taking new
		  // ones.
		  if (!offerBack) {
			  es.shutdown();
		  }
		  
	}
	
}
