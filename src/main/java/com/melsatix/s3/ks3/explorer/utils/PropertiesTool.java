/*
 * Loads Properties from a classpath resource or a file path, and stores them back to a file path.
 * Try-with-resources closes each stream, and IO errors go to the caller.
 */
package com.melsatix.s3.ks3.explorer.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesTool {
	private static Logger logger = LoggerFactory.getLogger(PropertiesTool.class);

	public static Properties loadClassProperties(String fileName) throws IOException {
		Properties properties = new Properties();
		// A missing resource gives a null stream, so load throws instead of returning empty
		// properties.
		try (InputStream in = PropertiesTool.class.getClassLoader().getResourceAsStream(fileName)) {
			properties.load(in);
		}
		return properties;
	}

	public static Properties loadFileProperties(String fileName) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
			properties.load(in);
		}
		return properties;
	}

	public static void saveProperties(String fileName, Properties properties) throws IOException {
		// FileOutputStream replaces any existing file, and store writes the given comment line and
		// a timestamp line.
		try (OutputStream out = new FileOutputStream(fileName)) {
			properties.store(out, "KS3Explorer:");
		}
	}

}
