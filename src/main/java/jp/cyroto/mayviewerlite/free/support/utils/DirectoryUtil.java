/*
 * Thin wrappers over File for testing whether a path exists and for creating it with its parents.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import java.io.File;

public class DirectoryUtil {

	public static boolean isExistFile(String path){
		File file = new File(path);
		return file.exists();
	}

	public static boolean createFolder(String path){
		File file = new File(path);
		return file.mkdirs();
	}
}
