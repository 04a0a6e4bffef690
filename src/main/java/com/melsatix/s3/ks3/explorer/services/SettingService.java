/*
 * Reads and writes the explorer's user settings (thread pool sizes, retry count, speed limits, ACL
 * choice, request protocol and listing page size) in the properties file at
 * Constants.SETTING_FILE, while the application name and version come from the classpath resource
 * application.properties. Each getter starts from a built-in default and re-reads the file on
 * every call, keeping the default when the file or key is missing, the value can't be parsed, or
 * it is outside the accepted range. The save methods merge new values into whatever is already
 * stored and cap counts at the MAX_ constants before writing. Nothing is cached, so a saved value
 * is seen by the next getter call.
 */
package com.melsatix.s3.ks3.explorer.services;

import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.utils.PropertiesTool;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3ClientConfig.PROTOCOL;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingService {

	private static Logger logger = LoggerFactory.getLogger(SettingService.class);
	// 线程池最大线程数
	public static final int MAX_THREAD_SIZE = 10;
	/**
	 * Upper bound for threads inside one pool: getThreadPoolSizeEachTask rejects larger stored
	 * values and saveConfToFile lowers larger inputs to it.
	 */
	public static final int MAX_THREAD_EACH_TASK_SIZE = 20;
	/**
	 * Upper bound for the retry count, enforced by getRetryCount on read and by saveConfToFile on
	 * write.
	 */
	public static final int MAX_NET_RETRY_COUNT = 100;
	public static final int PART_RETRY=3 ;
	public static final int MAX_LOAD_PAGE_SIZE=500 ;
	//读取超时时间30秒
	public static final int READ_TIMEOUT=30*1000 ;
	// 上传的线程池连接数
	public static String uploadThreadKey = "application.upload.thread";
	// 下载的线程池连接数
	public static String downloadThreadKey = "application.download.thread";
	// 每个上传线程池的线程数量
	public static String uploadThreadEachTaskKey = "application.upload.thread.each.task";
	// 每个下载线程池的线程数量
	public static String downloadThreadEachTaskKey = "application.do.download.thread.each.task";
	//应用程序的name 
	public static String applicationNameKey="application.name";
	//版本application.version
	public static String applicationVersion="application.version";
	// 是否使用默认的acl配置标志
	public static String useDefaultAclFlag = "application.acl.usedefault";
	// 默认的acl配置
	public static String defaultAclKey = "application.acl.default";
	// 网络请求异常重试次数
	public static String retryCountKey = "application.net.retry";
	//上传限速
	public static String uploadSpeedLimitKey="application.upload.speed.limit";
	//下载限速
	public static String downloadSpeedLimitKey="application.download.speed.limit";
	//得到Ks3ClientConfig.PROTOCOL http/https
	public static String ks3ClientConfigProtocol="application.request.protocol";
	//得到Ks3ClientConfig.loadPageSize 
	public static String ks3ClientConfigLoadPageSize="application.request.loadPageSize";
	
	/**
	 * 默认的线程池连接数
	 * 
	 * @return
	 */
	private static int getThreadPoolSizeDefault() {
		// Used when the file or key is missing, the value can't be parsed, or it exceeds
		// MAX_THREAD_SIZE.
		return 2;
	}
		
	private static int getRetryCountDefault() {
		return 10;
	}
	
	private static int getSpeedLimitDefault() {
		// Returned by getSpeedLimit whenever no usable value is stored.
		return -1;
	}
	

	/**
	 * 默认的线程池线程数量
	 * 
	 * @return
	 */
	private static int getThreadPoolSizeEachTaskDefault() {
		// Half the processor count, rounded down, when there is more than one processor: 8
		// processors give 4 and 3 give 1, while a single processor keeps 2.
		int threadPoolSize = 2;
		// 核心数大于1时取核心数的一半
		int processorNum = Runtime.getRuntime().availableProcessors();
		if (processorNum > 1) {
			threadPoolSize = processorNum / 2;
		}
		return threadPoolSize;
	}
	
   /**
    * Unlike the other numeric getters there is no range check, so any parseable integer, negative
    * ones included, is returned as stored.
    */
   public static int getSpeedLimit(String configKey) {
	   int speedLimitDefault= getSpeedLimitDefault();
	    try{
	        //服务配置文件没有, 直接返回默认的限速
	          File settingFile = new File(Constants.SETTING_FILE);
			  if(!settingFile.exists()) {
				   return speedLimitDefault;
			  }
	        //服务配置文件有
		   Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
		    String speedLimitStr=properties.getProperty(configKey, String.valueOf(speedLimitDefault)) ;
		      // A non-numeric value throws NumberFormatException here, which is caught below so
		      // the default -1 is returned.
		      return Integer.valueOf(speedLimitStr);
	    } catch (Throwable ex) {
			 logger.error("ex",ex);
		}
	    return  speedLimitDefault;
   }
	
	/**
	 * 得到网络请求异常重试次数
	 * 
	 * @return
	 */
	public static int getRetryCount(String configKey) {
		// Stored values above MAX_NET_RETRY_COUNT are ignored, not clamped: 150 in the file gives
		// 10, while 100 is accepted.
		int retryCount = getRetryCountDefault();
		try {
		    File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
				 String retryCountStr=properties.getProperty(configKey, String.valueOf(retryCount));
				 int retryCountTemp=Integer.valueOf(retryCountStr) ;
				 // Only the upper bound is checked, so zero or a negative stored count is returned
				 // unchanged.
				 if(retryCountTemp<=MAX_NET_RETRY_COUNT) {
					 retryCount = retryCountTemp ;
				 }
			 }
		}catch(Throwable ex) {
			logger.error("ex",ex);
		}
		return retryCount ;
	}

	/**
	 * 得到线程池线程连接数配置
	 * 
	 * @param configKey
	 * @return
	 */
	public static int getThreadPoolSize(String configKey) {
		// Called by ThreadPoolQueue with uploadThreadKey or downloadThreadKey to decide how many
		// pools it prefills.
		int threadPoolSize = getThreadPoolSizeDefault();
		try {
		   File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			     String sizeStr= properties.getProperty(configKey,String.valueOf(threadPoolSize));
			     int size=Integer.valueOf(sizeStr) ;
				// 控制最大数10
			     if (size <= MAX_THREAD_SIZE) {
			    	 threadPoolSize =size ;
			     }
			 }
		} catch(Throwable ex) {
			 logger.error("ex",ex);
		}
		return threadPoolSize;
	}

	/**
	 * 得到每个线程池线程数配置
	 * 
	 * @param configKey
	 * @return
	 */
	public static int getThreadPoolSizeEachTask(String configKey) {
		// The default depends on the processor count, so the same missing key can give different
		// results on different machines.
		int threadPoolSize = getThreadPoolSizeEachTaskDefault();
		try {
			 File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			     String sizeStr= properties.getProperty(configKey,String.valueOf(threadPoolSize));
			     int size=Integer.valueOf(sizeStr) ;
				 //控制最大值20
				if (size <= MAX_THREAD_EACH_TASK_SIZE) {
					 threadPoolSize =size ;
				}
			 }
		} catch (Throwable ex) {
			logger.error("ex",ex);
		}
		return threadPoolSize;
	}
	
	

	/**
	 * 是否采用默认的acl
	 * 
	 * @return
	 */
	public static boolean useDefaultAcl() {

		boolean useDefaultAcl = false;
		try {
			 File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			     String useDefaultAclStr= properties.getProperty(useDefaultAclFlag,String.valueOf(useDefaultAcl));
			     // Boolean.valueOf is true only for "true" in any letter case; any other text,
			     // such as "yes", reads as false.
			     useDefaultAcl=Boolean.valueOf(useDefaultAclStr);
			 }
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return useDefaultAcl;
	}

	/**
	 * 得到默认的acl配置
	 * 
	 * @return
	 */
	public static CannedAccessControlList getDefaultAcl() {
		// Private is kept if the file is missing or anything below throws.
		CannedAccessControlList cannedAccessControlList = CannedAccessControlList.Private;
		try {
			 File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			     String  defaultAclStr= properties.getProperty(defaultAclKey,cannedAccessControlList.toString());
			     // The stored text, or Private's toString when the key is absent, is turned back
			     // into an ACL by Constants.translateAcl.
			     cannedAccessControlList= Constants.translateAcl(defaultAclStr);
			 }
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return cannedAccessControlList;
	}
	
	/**
	 * Reads the classpath resource, not the settings file, so users can't override the name
	 * through saved settings.
	 */
	public static String  getApplicationName() {
		   String defaultName="KS3 Client";
		   String applicationName = defaultName;
			try {
				// Only IOException is caught here, unlike the settings-file getters, which catch
				// every Throwable.
				Properties properties =PropertiesTool.loadClassProperties("application.properties");
				applicationName=properties.getProperty(applicationNameKey,defaultName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return applicationName;
	 }
	 
	public static String  getVersion() {
		   String defaultVersion="2.0";
		   String applicationVersionStr = defaultVersion;
			try {
				Properties properties =PropertiesTool.loadClassProperties("application.properties");
				applicationVersionStr = properties.getProperty(applicationVersion,defaultVersion);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return applicationVersionStr;
	 }
	/**
	 * http/https
	 * @return
	 */
	public static PROTOCOL getProtocol() {
		  // Defaults to plain http when no file exists or the stored value can't be matched.
		  PROTOCOL protocol=PROTOCOL.http ;
		try {
			 File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			      // Enum valueOf is case-sensitive, so only "http" or "https" exactly match;
			      // "HTTPS" throws and is caught, leaving http.
			      protocol=PROTOCOL.valueOf(properties.getProperty(ks3ClientConfigProtocol,"http"));
			 }
		} catch(Throwable ex) {
			  logger.error("ex",ex);
		}
		return protocol ;
	}
	
	/**
	 * 得到PageSize
	 * @return
	 */
	public static int getLoadPageSize() {
		// Starts from Constants.OBJECT_LISTING_NUMS, which is also kept when the file holds zero,
		// a negative number or non-numeric text.
		int pageSize=Constants.OBJECT_LISTING_NUMS ;
		try {
			 File settingFile = new File(Constants.SETTING_FILE);
			 if(settingFile.exists()) {
				 Properties properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
				 String  pageSizeStr= properties.getProperty(ks3ClientConfigLoadPageSize,String.valueOf(pageSize));
				 int size=Integer.valueOf(pageSizeStr);
				 //必须大于0
				 if (size > 0) {
					 pageSize=size ;
				}
			 }
		} catch(Throwable ex) {
			logger.error("ex",ex);
		}
		return pageSize;
	}
	
	/**
	 * 保存PageSize配置
	 * @param pageSize
	 */
	public static void saveLoadPageSize(int pageSize) {
		    // The value is written without a range check, so saving 0 stores it, but
		    // getLoadPageSize will then ignore it and use the default.
		    try{
		    	 File settingFile = new File(Constants.SETTING_FILE);
		 		if (!settingFile.exists()) {
		   			// 创建父目录
		   			File parentDir = new File(settingFile.getParent());
		   			if (!parentDir.exists()) {
		   				// mkdir creates only the last directory level, so the save below can fail
		   				// if higher directories are missing too, and that failure is only logged.
		   				parentDir.mkdir();
		   			}
		   		}
		 		 // Added to the stored settings, or written as the first setting when there is no
		 		 // file yet.
		    		 Properties properties = settingFile.exists() ? PropertiesTool.loadFileProperties(Constants.SETTING_FILE) : new Properties();
		    		  properties.setProperty(ks3ClientConfigLoadPageSize, String.valueOf(pageSize));
		    		  PropertiesTool.saveProperties(Constants.SETTING_FILE, properties); 
		    }catch(Throwable ex) {
		    	logger.error("ex",ex);
		    }
	}
	
	/**
	 * The stored settings, or none when the file is missing or can't be read.
	 */
	private static Properties loadStoredSettings(File settingFile) {
		// On a read error the empty Properties is returned, so a later save writes only the keys
		// it sets and the other stored keys are lost.
		Properties properties = new Properties();
		try {
			if (settingFile.exists()) {
				// Reads Constants.SETTING_FILE rather than the argument; callers pass a File built
				// from that same path.
				properties = PropertiesTool.loadFileProperties(Constants.SETTING_FILE);
			}
		} catch (IOException e) {
			logger.error("读取配置失败", e);
		}
		return properties;
	}

    /**
     * Writes every setting except the protocol and page size, which keep their stored values
     * because the merge starts from the file.
     */
    public static void saveConfToFile(
			int uploadThreadNumber, 
			int downloadThreadNumber, 
			boolean useDefaultAcl,
			String defaultAcl, int uploadThreadNumberEachTask,
			int downloadThreadNumberEachTask, int retryCount, int uploadSpeedLimit, int downloadSpeedLimit) {

		// 配置文件不存在则创建
				File settingFile = new File(Constants.SETTING_FILE);
				if (!settingFile.exists()) {
					// 创建父目录
					File parentDir = new File(settingFile.getParent());
					if (!parentDir.exists()) {
						parentDir.mkdir();
					}
				}

				// Starts from the stored settings, so keys not set below, such as the protocol and
				// the page size, are kept.
				Properties properties = loadStoredSettings(settingFile);
				
				//最大上传线程数控制
			   uploadThreadNumber=uploadThreadNumber >  MAX_THREAD_SIZE? MAX_THREAD_SIZE :uploadThreadNumber ;
			   //最大下载线程数
			   downloadThreadNumber=downloadThreadNumber > MAX_THREAD_SIZE? MAX_THREAD_SIZE:downloadThreadNumber ;
			   //最大的单任务上传线程数 
			   uploadThreadNumberEachTask=uploadThreadNumberEachTask > MAX_THREAD_EACH_TASK_SIZE ? MAX_THREAD_EACH_TASK_SIZE  :uploadThreadNumberEachTask ;
			   //单任务下载线程数
			   downloadThreadNumberEachTask=downloadThreadNumberEachTask > MAX_THREAD_EACH_TASK_SIZE  ? MAX_THREAD_EACH_TASK_SIZE:downloadThreadNumberEachTask ;
			   //重试次数
			   retryCount= retryCount > MAX_NET_RETRY_COUNT? MAX_NET_RETRY_COUNT :retryCount ;
			   
				properties.setProperty(uploadThreadKey, String.valueOf(uploadThreadNumber));
				properties.setProperty(downloadThreadKey, String.valueOf(downloadThreadNumber));
				
				properties.setProperty(uploadThreadEachTaskKey, String.valueOf(uploadThreadNumberEachTask));
				properties.setProperty(downloadThreadEachTaskKey, String.valueOf(downloadThreadNumberEachTask));
				properties.setProperty(useDefaultAclFlag, String.valueOf(useDefaultAcl));
				// String.valueOf on a null ACL stores the literal text "null".
				properties.setProperty(defaultAclKey, String.valueOf(defaultAcl));
				
				properties.setProperty(retryCountKey, String.valueOf(retryCount));
				properties.setProperty(downloadSpeedLimitKey,String.valueOf(downloadSpeedLimit)); 
				properties.setProperty(uploadSpeedLimitKey,  String.valueOf(uploadSpeedLimit));
				
				try {
					PropertiesTool.saveProperties(Constants.SETTING_FILE, properties);
				} catch (IOException e) {
					logger.error("保存配置失败",e);
				}
	}

	/**
	 * Same merge and caps as the overload above, plus writing the protocol key.
	 */
	public static void saveConfToFile(int uploadThreadNumber,
			int downloadThreadNumber, boolean useDefaultAcl,
			String defaultAcl,int uploadThreadNumberEachTask, int downloadThreadNumberEachTask, 
			int retryCount, int uploadSpeedLimit, int downloadSpeedLimit,PROTOCOL protocol) {
		// 配置文件不存在则创建
				File settingFile = new File(Constants.SETTING_FILE);
				if (!settingFile.exists()) {
					// 创建父目录
					File parentDir = new File(settingFile.getParent());
					if (!parentDir.exists()) {
						parentDir.mkdir();
					}
				}

				Properties properties = loadStoredSettings(settingFile);
				
				//最大上传线程数控制
			   uploadThreadNumber=uploadThreadNumber >  MAX_THREAD_SIZE? MAX_THREAD_SIZE :uploadThreadNumber ;
			   //最大下载线程数
			   downloadThreadNumber=downloadThreadNumber > MAX_THREAD_SIZE? MAX_THREAD_SIZE:downloadThreadNumber ;
			   //最大的单任务上传线程数 
			   uploadThreadNumberEachTask=uploadThreadNumberEachTask > MAX_THREAD_EACH_TASK_SIZE ? MAX_THREAD_EACH_TASK_SIZE  :uploadThreadNumberEachTask ;
			   //单任务下载线程数
			   downloadThreadNumberEachTask=downloadThreadNumberEachTask > MAX_THREAD_EACH_TASK_SIZE  ? MAX_THREAD_EACH_TASK_SIZE:downloadThreadNumberEachTask ;
			   //重试次数
			   retryCount= retryCount > MAX_NET_RETRY_COUNT? MAX_NET_RETRY_COUNT :retryCount ;
			   
				properties.setProperty(uploadThreadKey, String.valueOf(uploadThreadNumber));
				properties.setProperty(downloadThreadKey, String.valueOf(downloadThreadNumber));
				
				properties.setProperty(uploadThreadEachTaskKey, String.valueOf(uploadThreadNumberEachTask));
				properties.setProperty(downloadThreadEachTaskKey, String.valueOf(downloadThreadNumberEachTask));
				properties.setProperty(useDefaultAclFlag, String.valueOf(useDefaultAcl));
				properties.setProperty(defaultAclKey, String.valueOf(defaultAcl));
				
				properties.setProperty(retryCountKey, String.valueOf(retryCount));
				properties.setProperty(downloadSpeedLimitKey,String.valueOf(downloadSpeedLimit)); 
				properties.setProperty(uploadSpeedLimitKey,  String.valueOf(uploadSpeedLimit));
				
				if(protocol==null) {
					 protocol=PROTOCOL.http;
				}
				// Anything other than https is stored as http, so only the two names that
				// getProtocol can read back are ever written.
				protocol=protocol.equals(PROTOCOL.https) ? PROTOCOL.https :PROTOCOL.http ;
				properties.setProperty(ks3ClientConfigProtocol,String.valueOf(protocol)); 
				try {
					// A write failure is only logged, so the caller gets no sign the settings
					// weren't saved.
					PropertiesTool.saveProperties(Constants.SETTING_FILE, properties);
				} catch (IOException e) {
					logger.error("保存配置失败",e);
				}
		
	}

}
