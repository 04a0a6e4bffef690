/*
 * Static hub that links KS3 client calls, the upload and download job managers and the event
 * publisher to the Swing models held in DataHolder. Class loading creates the job managers with
 * pool sizes from settings and wraps their job lists in queue table models. It also registers
 * listeners that turn events into UI updates: path, info and region labels, tab and navigation
 * counts, speed text and table refreshes. loadFiles and getBucketRegion run their network call on
 * a SwingWorker and apply the result in done(). Each keeps one worker at a time, and a newer call
 * cancels the older one. Several listeners dereference the main frame without a null check, so it
 * must be set before their events are published.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo.FileType;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.KS3Service;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.event.EventListener;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.job.DownLoadJobManager;
import com.melsatix.s3.ks3.explorer.services.job.UploadJobManager;
import com.ksyun.ks3.dto.AccessControlPolicy;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.HeadObjectRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManager {
	private static Logger logger = LoggerFactory.getLogger(DataManager.class);
	private static DataHolder dataHolder = DataHolder.getInstance();
	/**
	 * Holds the latest listing worker so that the next loadFiles call can cancel it if it is still
	 * running.
	 */
	private static SwingWorker<ObjectListing, Void> loadFilesWorker;
	/**
	 * Latest region lookup, kept so that a newer lookup can cancel it.
	 */
	private static SwingWorker<String, Void> getRegionWorker;

	/**
	 * Pool sizes are read from settings once, when the class loads, and passed to the job manager
	 * singletons; changing the setting later does not resize these managers.
	 */
	public static int uploadPoolSize = SettingService.getThreadPoolSize(SettingService.uploadThreadKey);
	public static UploadJobManager uploadJobManager = UploadJobManager.getInstance(uploadPoolSize);
	public static int downloadPoolSize = SettingService.getThreadPoolSize(SettingService.downloadThreadKey);
	public static DownLoadJobManager downLoadJobManager = DownLoadJobManager.getInstance(downloadPoolSize);

	static {
		// The queue table models wrap the managers' job lists, so fireTableDataChanged makes the
		// tables reread those lists.
		dataHolder.setUploadQueueDataModel(new FileTransferDataModel(uploadJobManager.getJobList()));
		dataHolder.setDownLoadQueueDataModel(new FileTransferDataModel(downLoadJobManager.getJobList()));

		// 监听进入路径事件，更新界面的path
		final EventPublisher eventManager = EventPublisher.getInstance();
		eventManager.addListener(Events.EXPLORER_PATH_CHANGE, new EventListener() {
			@Override
			public void handlerEvent(Events event, Object source) {
				// The source is the prefix string that loadFiles publishes.
				dataHolder.getMainFrame().updateExplorerPath(source.toString());
			}
		});

		// Builds the status line from the visible item count, the selected count and the selected
		// total size. Example: 10 rows shown and two files of 1024 and 2048 bytes selected give
		// "10个项目   已选择 2 个项目   " followed by getDataSize(3072).
		class UpdateInfoLabelListener implements EventListener {
			@Override
			public void handlerEvent(Events event, Object source) {

				MainFrame mainFrame = dataHolder.getMainFrame();
				List<FileInfo> fileInfoList = mainFrame.getSelectedFiles();
				StringBuffer sb = new StringBuffer();
				Integer itemCount = getItemsCount();
				// The count is an Integer and may be null; in that case it is left out.
				if (itemCount != null) {
					sb.append(itemCount + "个项目" + "   ");
				}
				if (fileInfoList.size() > 0) {
					sb.append("已选择 " + fileInfoList.size() + " 个项目" + "   ");
				}
				// 大小
				long totalSize = 0;
				boolean containDir = false;
				for (FileInfo fileInfo : fileInfoList) {
					totalSize += fileInfo.getFileSize();
					if (fileInfo.getFileType() == FileType.DIRECTORY) {
						containDir = true;
					}
				}
				// 如果没有目录并且有选择的文件才现实大小
				if (!containDir && fileInfoList.size() > 0) {
					sb.append(StringUtils.getDataSize(totalSize));
				}
				mainFrame.updateInfoPanel(sb.toString());
			}
		}
		UpdateInfoLabelListener updateInfoLabelListener = new UpdateInfoLabelListener();
		eventManager.addListener(updateInfoLabelListener, Events.FILE_SELECTION_CHANGED, Events.LIST_BUCKET_FINISH);

		// 如果有目录创建、文件上传、文件删除事件的发生,就刷新列表
		eventManager.addListener(new EventListener() {
			@Override
			public void handlerEvent(Events event, Object source) {
				// Refreshes the file table when the event's object lies in the currently shown
				// bucket and under the current prefix. With prefix "a/", a key of "a/b.txt"
				// matches; with an empty prefix every key matches, because startsWith("") is true.
				String bucketName = dataHolder.getMainFrame().getSelectedBucket().getName();
				FileTransferEvent eventSource = (FileTransferEvent) source;
				String prefix = dataHolder.getFileListDataModel().getPrefix();
				// Events with a null object key are ignored, and so are events from other buckets.
				if (eventSource.getBucketName().equals(bucketName) && eventSource.getObjectKey() != null) {
					if (StringUtils.getParentPath(eventSource.getObjectKey()).startsWith(prefix)
							|| eventSource.getObjectKey().startsWith(prefix)) {
						dataHolder.getMainFrame().refreshFileExplorerTable();
					}
				}
			}
		}, Events.DIRECTORY_CREATED, Events.FILE_UPLOADED, Events.OBJECT_DELETED);
		// 如果有上传job创建事件,刷新上传job列表
		eventManager.addListener(Events.UPLOAD_JOB_CREATED, new EventListener() {
			@Override
			public void handlerEvent(Events event, Object source) {
				dataHolder.getUploadQueueDataModel().fireTableDataChanged();
			}
		});

		// 如果有下载job创建事件,就刷新下载列表
		eventManager.addListener(Events.DOWNLOAD_JOB_CREATED, new EventListener() {
			@Override
			public void handlerEvent(Events event, Object source) {
				dataHolder.getDownLoadQueueDataModel().fireTableDataChanged();
			}
		});

		// 如果有job创建、job完成事件、job状态变化事件,就重新统计上传任务数量
		eventManager.addListener(new EventListener() {

			@Override
			public void handlerEvent(Events event, Object source) {
				// The first number shown is the manager's running count and the second is the size
				// of its whole job list.
				int totalNumber = uploadJobManager.getJobList().size();
				int runningNumber = uploadJobManager.getRunningJobCount();
				String text = "上传队列(待上传/总数):" + runningNumber + "/" + totalNumber;
				// Events that arrive before the main frame is set are dropped here instead of
				// failing.
				if (dataHolder.getMainFrame() != null) {
					dataHolder.getMainFrame().updateUploadTabPaneText(text);
					updateTaskNavText();
				}
			}
		}, Events.FILE_UPLOADED, Events.UPLOAD_JOB_CREATED, Events.DOWNLOAD_JOB_CREATED, Events.JOB_STATE_CHANGED);

		// 如果有下载job创建、下载完成、传输、job状态变化事件,就重新统计下载任务数量
		eventManager.addListener(new EventListener() {

			@Override
			public void handlerEvent(Events event, Object source) {
				int totalNumber = downLoadJobManager.getJobList().size();
				int runningNumber = downLoadJobManager.getRunningJobCount();
				String text = "下载队列(待下载/总数):" + runningNumber + "/" + totalNumber;
				if (dataHolder.getMainFrame() != null) {
					dataHolder.getMainFrame().updateDownloadTabPaneText(text);
					updateTaskNavText();
				}
			}
		}, Events.DOWNLOAD_JOB_CREATED, Events.FILE_DOWNLOADED, Events.FILETRANSFEREVENT, Events.JOB_STATE_CHANGED);

		eventManager.addListener(Events.TRANSFER_SPEED_CHANGED, new EventListener() {

			@Override
			public void handlerEvent(Events event, Object source) {
				// The speed event comes from SpeedCounter's scheduler thread, so the label update
				// is posted to the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						MainFrame mainFrame = dataHolder.getMainFrame();
						if (mainFrame != null) {
							SpeedCounter speedCounter = SpeedCounter.getInstance();
							mainFrame.updateUploadSpeedText("上传速度:" + speedCounter.getUploadSpeed());
							mainFrame.updateDownloadSpeedText("下载速度:" + speedCounter.getDownloadSpeed());
						}
					}
				});
			}
		});

		// 如果有job创建、文件上传完成、文件下载、传输、job状态变化事件,就刷新队列表格
		EventListener queueEventListener = new EventListener() {
			@Override
			public void handlerEvent(Events event, Object source) {
				// Not called for progress events: a full refresh clears the tables' selection, and
				// RefreshProcessService repaints the progress columns.
				refreshQueueTable();
			}
		};
		eventManager.addListener(queueEventListener, Events.FILE_UPLOADED, Events.UPLOAD_JOB_CREATED,
				Events.DOWNLOAD_JOB_CREATED, Events.FILE_DOWNLOADED,
				Events.FILETRANSFEREVENT, Events.JOB_STATE_CHANGED);
	}

	private static void updateTaskNavText() {
		// Adds the running counts of both managers. For example, 2 uploads and 1 download show
		// "(3)", and zero clears the text.
		int taskNumber = uploadJobManager.getRunningJobCount() + downLoadJobManager.getRunningJobCount();
		if (dataHolder.getMainFrame() != null) {
			if (taskNumber > 0) {
				dataHolder.getMainFrame().updateNavigationTaskText("(" + taskNumber + ")");
			} else {
				dataHolder.getMainFrame().updateNavigationTaskText("");
			}
		}

	}

	private static Integer getItemsCount() {
		// Row count as exposed for display by the file list model, used as the total in the info
		// line.
		return dataHolder.getFileListDataModel().getRowCountToView();
	}

	/**
	 * 加载bucket列表
	 */
	public static void loadBuckets() {

		// 简单创建和启动一个线程
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Listing and sorting run on this plain thread, off the event thread. The sort is
				// by String.compareTo on the bucket name, so it is case-sensitive and uppercase
				// names come before lowercase ones.
				Ks3 ks3 = ServiceFactory.getKsClient();
				final List<Bucket> bucketList = ks3.listBuckets();
				Collections.sort(bucketList, new Comparator<Bucket>() {
					@Override
					public int compare(Bucket o1, Bucket o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				// The list replaces the shown one, on the UI thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Clearing and refilling in one task means the combo box never shows a
						// half-updated list.
						dataHolder.getBucketListModel().removeAllElements();
						for (Bucket bucket : bucketList) {
							dataHolder.getBucketListModel().addElement(bucket);
						}
					}
				});
			}
		});
		t.start(); // 启动新线程
		System.out.println("main函数执行结束");

	}

	/**
	 * 仅仅增加一个Bucket信息，方便操作。不判断Bucket是否存在
	 */
	public static void loadBucket(String bucketName) {
		// Adds the bucket without checking for duplicates, so calling this twice with the same
		// name gives two entries.
		Bucket bucket = new Bucket(bucketName);
		dataHolder.getBucketListModel().addElement(bucket);

	}

	/**
	 * 加载文件列表
	 */
	public static void loadFiles(final Bucket bucket) {
		// Root listing: empty prefix, no marker, and the table is replaced rather than appended
		// to.
		loadFiles(bucket, "", "", false);
	}

	/**
	 * @param appendFlag false的时候，先清空文件表格记录再加载
	 */
	public static void loadFiles(final Bucket bucket, final String prefix, final String marker,
			final boolean appendFlag) {
		final FileListDataModel fileListDataModel = dataHolder.getFileListDataModel();
		// The path is published before the listing starts, so the path label changes even if this
		// listing later fails or is cancelled.
		EventPublisher.getInstance().publishEvent(Events.EXPLORER_PATH_CHANGE, prefix);// 一切的开始，先把路径更新出来

		// Cancelling the previous worker makes its done() return early, so a slow older listing
		// cannot overwrite the newer results.
		if (loadFilesWorker != null) {
			if (!loadFilesWorker.isDone() && !loadFilesWorker.isCancelled()) {
				loadFilesWorker.cancel(true);
			}
		}
		loadFilesWorker = new SwingWorker<ObjectListing, Void>() {
			@Override
			protected ObjectListing doInBackground() throws Exception {
				// The marker lets the service continue a truncated listing from where the previous
				// page ended.
				return KS3Service.listObject(bucket.getName(), prefix, marker);
			}

			@Override
			protected void done() {
				if (isCancelled()) {
					return;
				}
				try {
					// The bucket and prefix are only stored once the listing has finished, so a
					// cancelled request leaves the model's previous values in place.
					fileListDataModel.setBucket(bucket);
					fileListDataModel.setPrefix(prefix);
					ObjectListing objectListing = get();
					fileListDataModel.setObjectListing(objectListing);
					if (!appendFlag) {
						// In replace mode the rows are cleared first. A "return to parent" row is
						// then added whenever a non-blank prefix shows that the view is below the
						// bucket root.
						fileListDataModel.setRowCount(0);
						if (StringUtils.isNotBlank(prefix)) {
							fileListDataModel
									.addRow(new FileInfo(KUiutils.RETURNTOPARENT, FileType.RETURN_PARENT, 0L, null, null, null));
						}
					}
					// Common prefixes become directory rows with size 0 and no date, ACL or
					// storage class.
					for (String str : objectListing.getCommonPrefixes()) {
						fileListDataModel.addRow(new FileInfo(str, FileType.DIRECTORY, 0L, null, null, null));
					}
					for (Ks3ObjectSummary summary : objectListing.getObjectSummaries()) {
						// Makes one ACL request per object, synchronously here in done(). A canned
						// value of "public-read" is shown as "public", and any other value is
						// shown as returned.
						String objectAcl = getObjectAcl(summary.getBucketName(), summary.getKey());
						if ("public-read".equals(objectAcl)) {
							objectAcl = "public";
						}
						// For archive objects, the restore state is fetched and cached so that the
						// table can show it.
						if (summary.getStorageClass().equals("ARCHIVE")) {
							getRestoreType(summary.getBucketName(), summary.getKey());
						}
						// 跳过大小为0且以"/"结尾的目录占位对象
						if ((summary.getSize() == 0 && summary.getKey().endsWith("/"))) {
							continue;
						}
						fileListDataModel.addRow(new FileInfo(summary.getKey(), FileType.FILE, summary.getSize(),
								summary.getLastModified(), objectAcl, summary.getStorageClass()));
					}

					// 列表被截断且表格还没出现滚动条时，继续加载下一页
					if (objectListing.isTruncated()) {
						if (!dataHolder.getMainFrame().isFileListTableScrollBarShowing()) {
							loadFiles(bucket, prefix, objectListing.getNextMarker(), true);
						}
					}
					// The steps below still run for this page, because the recursive call only
					// starts another worker.
					dataHolder.getMainFrame().enableFileSelection();
					// An empty result is shown as a single EMPTY placeholder row, and file
					// selection is disabled so that the placeholder cannot be selected.
					if (0 == fileListDataModel.getRowCount()) {
						dataHolder.getMainFrame().disableFileSelection();
						fileListDataModel.addRow(new FileInfo("列表为空", FileType.EMPTY, 0L, null, null, null));
					}
					// This event also triggers the info-line listener, so the item count updates
					// after each page.
					EventPublisher.getInstance().publishEvent(Events.LIST_BUCKET_FINISH, null);
				} catch (Throwable e) {
					// Any failure, including one thrown by get(), goes to the global handler; rows
					// already added before the failure stay in the table.
					GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), e);
				}
			}
		};
		loadFilesWorker.execute();

	}

	/**
	 * Returns the toString of the object's canned ACL from a single ACL request.
	 */
	public static String getObjectAcl(String bucketName, String objectKey) {
		Ks3 ks3Client = ServiceFactory.getKsClient();
		AccessControlPolicy accessControlPolicy = ks3Client.getObjectACL(bucketName, objectKey);
		CannedAccessControlList cannedAccessControlList = accessControlPolicy.getCannedAccessControlList();
		return cannedAccessControlList.toString();
	}

	public static void getBucketRegion(final String bucketName) {
		if (getRegionWorker != null) {
			// cancel主要用在done方法中过滤
			try {
				getRegionWorker.cancel(true);
			} catch (Throwable ex) {
				logger.error("获取region出错", ex);
			}
		}
		// Resolves the bucket's location and maps it to a display name off the event thread;
		// done() then writes it to the region panel.
		getRegionWorker = new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				String region = ServiceFactory.getBucketLocation(bucketName);
				return KUiutils.getRegionName(region);
			}

			@Override
			protected void done() {
				try {
					// A cancelled lookup leaves the panel showing the newer lookup's result.
					if (isCancelled()) {
						return;
					}
					String regionStr = get();
					dataHolder.getMainFrame().updateRegionPanel("存储区域:" + regionStr);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					// A failure inside doInBackground arrives as an ExecutionException and is sent
					// to the global handler.
					GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), e);
				}
			}
		};
		getRegionWorker.execute();
	}

	/**
	 * 从队列文件恢复上传和下载队列
	 */
	public static void restoreQueue () {
		// Reloads both job queues from their queue files; saveQueue writes the same files.
		uploadJobManager.restoreProgress(Constants.UPLOAD_FILE_QUEUE_FILE);
		downLoadJobManager.restoreProgress(Constants.DOWNLOAD_FILE_QUEUE_FILE);
	}

	public static void saveQueue() {
		uploadJobManager.saveProgress(Constants.UPLOAD_FILE_QUEUE_FILE);
		downLoadJobManager.saveProgress(Constants.DOWNLOAD_FILE_QUEUE_FILE);
	}

	public static void refreshQueueTable() {
		// Refires both queue tables, so every row is reread from the managers' job lists.
		dataHolder.getUploadQueueDataModel().fireTableDataChanged();
		dataHolder.getDownLoadQueueDataModel().fireTableDataChanged();
	}

	/**
	 * 获取归档对象的解冻状态，并写入缓存
	 */
	public static void getRestoreType (String bucketName, String objectKey) {
		// The client is chosen by bucket name, unlike getObjectAcl, which uses the default client.
		Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
		HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName, objectKey);
		HeadObjectResult result = client.headObject(headObjectRequest);
		result.getObjectMetadata();
		HttpResponse httpResponse = result.getOriginResponse();
		// Reads the x-kss-restore response header. While the restore is ongoing the cache stores
		// false, and once it has finished it stores true. With no header, or with another value,
		// the cache is left as it was. The key is the bucket name and object key joined together,
		// so "bk" and "a.txt" give "bka.txt".
		Header[] headers = httpResponse.getHeaders("x-kss-restore");
		if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"true\"")) {
			FileListDataModel.restoreTypeCache.put(bucketName+objectKey, false);
		} else if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"false\"")) {
			FileListDataModel.restoreTypeCache.put(bucketName+objectKey, true);
		}
	}

}
