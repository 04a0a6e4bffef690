/*
 * Runs bucket operations on KS3 through ServiceFactory, which resolves a client for the bucket's
 * region on every call. Listing comes in two forms: one page grouped by "/" for browsing, and
 * recursive pages that deleteDir walks with markers. deleteDir deletes each key through
 * deleteKs3File and publishes one TOAST_OBJECT_DELETED event per key. The SwingWorker passed to
 * deleteDir is polled for cancellation between pages and between objects. listAllObject collects
 * every summary under a prefix, and isFileExist turns a not-found HEAD into false.
 */
package com.melsatix.s3.ks3.explorer.services;

import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.request.DeleteObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KS3Service {

	private static Logger log = LoggerFactory.getLogger(KS3Service.class);

	/**
	 * Returns one page of a single directory level: the "/" delimiter folds deeper keys into
	 * common prefixes, page size comes from SettingService, and a blank marker starts at the first
	 * key.
	 */
	public static ObjectListing listObject(String bucketName, String prefix, String marker) {
		Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		request.setMaxKeys(SettingService.getLoadPageSize());
		request.setPrefix(prefix);
		request.setDelimiter("/");

		if (StringUtils.isNotBlank(marker)) {
			request.setMarker(marker);
		}
		return client.listObjects(request);
	}

	/**
	 * Unlike listObject there is no delimiter, so the page holds every key under the prefix at any
	 * depth. A blank bucket or prefix yields null, which deleteDir and delFileList both accept.
	 */
	private static ObjectListing listDeleteDirOnePage(String bucketName, String prefix, String marker) {
		if (org.apache.commons.lang3.StringUtils.isNotBlank(bucketName)
				&& org.apache.commons.lang3.StringUtils.isNotBlank(prefix)) {
			Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
			ListObjectsRequest request = new ListObjectsRequest(bucketName);
			request.setMaxKeys(SettingService.getLoadPageSize());
			request.setPrefix(prefix);

			if (org.apache.commons.lang3.StringUtils.isNotBlank(marker)) {
				request.setMarker(marker);
			}
			return client.listObjects(request);
		} else {
			log.error("listObjectOnePage,param error:" + bucketName + "," + prefix);
			return null;
		}

	}

	/**
	 * Errors from the client call reach the caller; only blank arguments are logged and ignored.
	 */
	public static void deleteFile(String bucketName, String fileName) {
		if (org.apache.commons.lang3.StringUtils.isNotBlank(bucketName)
				&& org.apache.commons.lang3.StringUtils.isNotBlank(fileName)) {
			Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
			DeleteObjectRequest request = new DeleteObjectRequest(bucketName, fileName);
			client.deleteObject(request);
		} else {
			log.error("deleteFile,param error:" + bucketName + "," + fileName);
		}
	}

	/**
	 * Returns true only when deleteObject returns normally; service and other failures are logged
	 * and give false.
	 */
	public static boolean deleteKs3File(String bucketName, String fileName) {
		boolean flag = false;
		if (org.apache.commons.lang3.StringUtils.isNotBlank(bucketName)
				&& org.apache.commons.lang3.StringUtils.isNotBlank(fileName)) {
			try {
				Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
				DeleteObjectRequest request = new DeleteObjectRequest(bucketName, fileName);
				client.deleteObject(request);
				flag = true;
			} catch (Ks3ServiceException e) {
				log.error("deleteKs3File,ks3ServiceException error:" + bucketName + "," + fileName + ","+ e.getErrorMessage());
			} catch (Exception e){
				log.error("deleteKs3File,exception error:" + bucketName + "," + fileName + "," + e.getMessage());
			}finally {
				// Returning from finally means anything thrown in the try block, any Throwable
				// included, ends here with the current flag instead of propagating.
				return flag;
			}
		} else {
			log.error("deleteKs3File,param error:" + bucketName + "," + fileName);
		}
		return flag;
	}

	/**
	 * 删除目录
	 * @param bucketName
	 * @param prefix
	 * @param worker
	 */
	public static void deleteDir(String bucketName, String prefix, SwingWorker<Map<String, List<String>>, String> worker) {
		if (org.apache.commons.lang3.StringUtils.isNotBlank(bucketName)
				&& org.apache.commons.lang3.StringUtils.isNotBlank(prefix)) {
			ObjectListing onePage = listDeleteDirOnePage(bucketName, prefix, null);
			delFileList(onePage, bucketName,worker);
			while (onePage != null && onePage.isTruncated()) {
				if (worker.isCancelled()) {
					log.info("worker is Cancelled");
					return;
				}
				String marker = onePage.getNextMarker();
				if (org.apache.commons.lang3.StringUtils.isBlank(marker)) {
					// When the listing carries no next marker, the last key of this page becomes
					// the marker, so the next request resumes after it.
					marker = onePage.getObjectSummaries().get(onePage.getObjectSummaries().size() - 1).getKey();
				}
				// A blank marker would list from the start again, so the walk stops here instead.
				if (org.apache.commons.lang3.StringUtils.isBlank(marker)) {
					log.error("marker error:" + marker);
					return;
				}
				onePage = listDeleteDirOnePage(bucketName, prefix, marker);
				delFileList(onePage, bucketName,worker);
			}
		} else {
			log.error("deleteDir,param error:" + bucketName + "," + prefix);
		}
	}

	/**
	 * Deletes every key of one page, but a listing that is empty or reports a blank prefix is only
	 * logged and skipped.
	 */
	private static void delFileList(ObjectListing onePage, String bucketName,
			SwingWorker<Map<String, List<String>>, String> worker) {
		if (onePage != null && bucketName != null) {
			if (CollectionUtils.isNotEmpty(onePage.getObjectSummaries())
					&& org.apache.commons.lang3.StringUtils.isNotBlank(onePage.getPrefix())) {
				for (Ks3ObjectSummary objectSummary : onePage.getObjectSummaries()) {
					if (worker.isCancelled()) {
						log.info("worker is Cancelled");
						return;
					}
					String key = objectSummary.getKey();
					log.info("onePage:" + onePage.getPrefix() + "," + key);
					// deleteKs3File runs while the event argument is built, so each event carries
					// that key's deletion result and is published after the delete finishes.
					EventPublisher.getInstance().publishEvent(Events.TOAST_OBJECT_DELETED,
							new FileTransferEvent(bucketName,
									deleteKs3File(bucketName, key),
									key));
				}
			} else {
				log.info("onePage param error:"+ CollectionUtils.isNotEmpty(onePage.getObjectSummaries())+","+onePage.getPrefix());
			}
		}else {
			log.info("delFileList,param is null:"+onePage+","+bucketName);
		}

	}

	/**
	 * Uses a fixed page of 1000 keys and no delimiter, so it returns objects at every depth. For
	 * example, 2500 keys take three requests of 1000, 1000 and 500, and the loop ends when the
	 * third reports not truncated.
	 */
	public static List<Ks3ObjectSummary> listAllObject(String bucketName, String prefix) {
		Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		List<Ks3ObjectSummary> results = new ArrayList<>();
		request.setMaxKeys(1000);
		request.setPrefix(prefix);
		ObjectListing list = null;
		do {
			// The marker comes from the previous response, so the first pass sends none and starts
			// at the beginning.
			if (list != null && list.isTruncated()) {
				String marker = list.getNextMarker();
				if (StringUtils.isBlank(marker)) {
					marker = list.getObjectSummaries().get(list.getObjectSummaries().size() - 1).getKey();
				}
				request.setMarker(marker);
			}
			list = client.listObjects(request);
			results.addAll(list.getObjectSummaries());
		} while (list.isTruncated());
		return results;
	}

	/**
	 * Only NotFoundException means the object is absent; other client or service errors propagate.
	 */
	public static boolean isFileExist(String bucketName, String objectKey) {
		Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
		try {
			client.headObject(bucketName, objectKey);
			return true;
		} catch (NotFoundException ex) {
			return false;
		}
	}
}
