/*
 * Helpers for file names.
 */
package es.ua.dlsi.im.util;

import java.io.File;

public class FileUtils {
	/**
	 * @param path A file path
	 * @return The text after the last '.' of the file name, "" when it has none
	 */
	public static String getFileNameExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
