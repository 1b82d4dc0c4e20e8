/*
 * Settings read from a java.util.Properties file, with typed getters.
 */
package es.ua.dlsi.im.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class IMProperties {
	private Properties properties = new Properties();

	/**
	 * @param file Path of the properties file
	 */
	public IMProperties(String file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	/** @return The value of the key as an int */
	public int getIntProperty(String key) {
		return Integer.parseInt(properties.getProperty(key).trim());
	}
}
