/*
 * String helpers for object keys, validation and display: parent-path parsing on "/", blank
 * checks, IPv4 matching, date formatting, and human-readable size formatting.
 */
package com.melsatix.s3.ks3.explorer.compent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class StringUtils {
	public static final String EMPTY = "";
	/**
	 * Two fixed decimals and a trailing space before the unit. Example: 1536 bytes gives 1.5,
	 * shown as "1.50 KB".
	 */
	public static final DecimalFormat fileSizeFormatter = new DecimalFormat(
			"####.00 ");
	public static final String DELIMITER = "/";

	// 父目录路径，不包括顶层文件
	public static String getParentPath(String path) {
		// Strips one trailing slash, then keeps everything up to and including the last slash.
		// Example: "a/b/c/" becomes "a/b/c", the last slash is at index 3, and the result is
		// "a/b/". A top-level "a/" gives "".
		if (StringUtils.isBlank(path))
			return "";

		if (path.endsWith(DELIMITER)) {
			path = path.substring(0, path.length() - 1);
		}

		int idx = path.lastIndexOf(DELIMITER);

		// 顶层文件
		if (idx < 0) {
			return "";
		}

		return path.substring(0, idx+1);
		
	}

	public static boolean isBlank(String target) {
		if (target == null) {
			return true;
		}
		// Whitespace-only strings count as blank.
		return target.trim().equals(EMPTY);

	}
	
	public static String trimToEmpty(String source) {
		if (source == null) {
			return EMPTY;
		}
		return source.trim();
	}

	public static boolean isIp(String ipAddress) {
		String ip = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
				+ "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		Pattern pattern = Pattern.compile(ip);
		Matcher matcher = pattern.matcher(ipAddress);
		return matcher.matches();
	}

	public static boolean isNotBlank(String target) {
		return !isBlank(target);
	}

	public static String formatDate(Date date) {
		if (null == date) {
			return "";
		}
		// Built fresh on each call, using the default time zone.
		DateFormat formatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatWithTime.format(date);

	}

	/**
	 * Zero shows "0 KB", but 1 to 1023 show raw bytes. Each unit starts at its exact power of
	 * 1024, so 1048576 shows "1.00 MB".
	 */
	public static String getDataSize(long size) {
		if (size == 0l) {
			return "0 KB";
		}
		if (size < 1024l) {
			return size + " bytes";
		}

		// kb
		if (size < 1024 * 1024) {
			float kbsize = (float) size / 1024;
			return fileSizeFormatter.format(kbsize) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			// MB
			float mbsize = (float) size / 1024 / 1024;
			return fileSizeFormatter.format(mbsize) + "MB";
		} else if (size < 1024L * 1024 * 1024 * 1024) {
			float gbsize = (float) size / 1024 / 1024 / 1024;
			return fileSizeFormatter.format(gbsize) + "GB";
		} else {
			float tbsize = (float) size / 1024 / 1024 / 1024 / 1024;
			return fileSizeFormatter.format(tbsize) + "TB";
		}
	}

	/**
	 * Only non-blankness is checked; there are no format rules.
	 */
	public static boolean isValidAccessKey(String source) {
		if (isBlank(source)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidSecretKey(String source) {
		if (isBlank(source)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isValidBucketName(String source) {
		if (isBlank(source)) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String replaceStartSlash(String source) {
		// Removes any run of leading forward or back slashes. Example: "/\\a/b" becomes "a/b".
		while (source.startsWith("/") || source.startsWith("\\")) {
			source = source.substring(1);
		}
		return source;
	}
	
	/**
	 * Any key ending in "/" is treated as a directory, whatever its length.
	 */
	public static boolean isDir(String objectKey) {
		return objectKey.endsWith(Constants.SEPARATOR);
	}
	
	/**
	 * Removes only one leading occurrence. Example: "//a" with "/" gives "/a".
	 */
	public static String replaceStart(String source, String charToReplace) {
		if (source.startsWith(charToReplace)) {
			return source.substring(charToReplace.length());
		}
		return source;
	}
}
