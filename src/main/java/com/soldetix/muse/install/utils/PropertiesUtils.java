package com.soldetix.muse.install.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads and saves the Muse .properties configuration files.
 */
public class PropertiesUtils {

	/**
	 * Loads the properties file at path.
	 */
	public static Properties loadProperties(String path) throws IOException {
		Properties props = new Properties();
		// Properties.load(InputStream) reads the file as ISO 8859-1 and applies backslash escapes.
		InputStream in = new FileInputStream(path);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/**
	 * Writes the properties to the file at path, replacing it.
	 */
	public static void saveProperties(Properties props, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Sets one property in the file at path and saves the file.
	 */
	public static void setPropertyAndSave(String path, String key, String value) throws IOException {
		Properties props = loadProperties(path);
		props.setProperty(key, value);
		// The file is written again from the loaded properties, so its comments and key order are
		// lost. store() also adds a timestamp comment line even though the comment argument is
		// null.
		saveProperties(props, path);
	}
}
