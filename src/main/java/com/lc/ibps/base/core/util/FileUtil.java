/*
 * Thin wrappers over Commons IO for reading, writing and deleting files by path and for creating
 * the parent folder.
 */
package com.lc.ibps.base.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 读取文件的全部字节
	 */
	public static byte[] readByte(String path) throws IOException {
		return FileUtils.readFileToByteArray(new File(path));
	}

	/**
	 * 创建文件所在的目录
	 */
	public static void createFolderFile(String path) {
		File parent = new File(path).getParentFile();
		// A bare file name such as "a.txt" has no parent, so nothing is created; the result of
		// mkdirs is ignored.
		if (parent != null) {
			parent.mkdirs();
		}
	}

	/**
	 * 将输入流写入文件
	 */
	public static void writeFile(String path, InputStream is) throws IOException {
		// Creates missing parent folders, overwrites an existing file and closes the stream.
		FileUtils.copyInputStreamToFile(is, new File(path));
	}

	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String path) {
		// Returns false instead of throwing when deletion fails; a folder is deleted with its
		// contents.
		return FileUtils.deleteQuietly(new File(path));
	}

	/**
	 * 获取文件扩展名
	 */
	public static String getFileExt(String fileName) {
		// Returns the text after the last dot: "a.tar.gz" gives "gz", and "README" gives "".
		return FilenameUtils.getExtension(fileName);
	}
}
