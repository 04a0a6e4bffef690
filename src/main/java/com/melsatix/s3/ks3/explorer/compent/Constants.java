/*
 * Holds application-wide constants and file locations derived from where the application's code is
 * loaded from. On class load, the code-source path is URL-decoded. The settings file and the
 * upload and download queue files are then placed in that location's parent directory, and both
 * queue paths are logged. It also maps ACL enum values to Chinese labels, and maps names back to
 * enum values.
 */
package com.melsatix.s3.ks3.explorer.compent;

import com.ksyun.ks3.dto.CannedAccessControlList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class Constants {

	private static Logger logger = LoggerFactory.getLogger(Constants.class);
	/**
	 * This is 100 GiB; the 100l literal makes the whole product long, because 100 * 1024^3
	 * computed in int would overflow.
	 */
	public static final long MAX_UPLOAD_FILE_SIZE = 100l * 1024 * 1024 * 1024;
	public static final String ACL_KEY = "ACL_KEY";
	public static final String STORE_CLASS_KEY = "STORE_CLASS_KEY";
	public static final String LOG_DIR_NAME = "logs";

	public static final String SEPARATOR = "/";
	/**
	 * Static initialisers run in textual order, so the decode block below runs before any of the
	 * file paths are built from this value.
	 */
	private static String path = Constants.class.getProtectionDomain()
			.getCodeSource().getLocation().getFile();
	static {
		try {
			// A "+" in the path is a plus sign, not a space.
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a jar this is the jar's own directory; for a classes directory URL ending in "/" it is
	 * the directory above it.
	 */
	public static final String SETTING_FILE = new File(path).getParent()
			+ File.separator + "settings.properties";

	public static final String UPLOAD_FILE_QUEUE_FILE = new File(path)
			.getParent() + File.separator + "upload.queue";
	public static final String DOWNLOAD_FILE_QUEUE_FILE = new File(path)
			.getParent() + File.separator + "download.queue";
	static {
		logger.info("上传队列位置," + UPLOAD_FILE_QUEUE_FILE);
		logger.info("下载队列位置," + DOWNLOAD_FILE_QUEUE_FILE);
	}
	public static final int OBJECT_LISTING_NUMS = 10;
	public static String[] aclOptions = { "private", "public" };
	public static String[] storeClassOptions = { "标准", "低频", "归档" };
	public static HashMap<CannedAccessControlList, String> aclDict = new HashMap<>();

	static {
		aclDict.put(CannedAccessControlList.Private, "私密");
		aclDict.put(CannedAccessControlList.PublicRead, "公开读");
		aclDict.put(CannedAccessControlList.PublicReadWrite, "公开读写");
	}

	public static String translatAcl(CannedAccessControlList cannedAccessControlList) {
		// Returns null for any value that has no label in aclDict.
		return aclDict.get(cannedAccessControlList);
	}
	/**
	 * Compares the argument against each constant's toString() ignoring case and returns the first
	 * match, or null if nothing matches.
	 */
	public static CannedAccessControlList translateAcl(String acl) {
		CannedAccessControlList result = null;
		for (CannedAccessControlList item : CannedAccessControlList.values()) {
			if (item.toString().equalsIgnoreCase(acl)) {
				result = item;
				break;
			}
		}
		return result;
	}
}
