/*
 * Hashes a file's content with MD5 by streaming it from disk, so the whole file is never held in
 * memory.
 */
package com.lc.ibps.base.core.encrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加密工具类
 */
public class EncryptUtil {

	/**
	 * 文件内容的MD5（小写十六进制）
	 */
	public static String encryptFileMd5(String filePath) throws IOException {
		// The try-with-resources block closes the stream even when reading fails; a missing file
		// throws FileNotFoundException, which is an IOException.
		try (InputStream is = new FileInputStream(filePath)) {
			return DigestUtils.md5Hex(is);
		}
	}
}
