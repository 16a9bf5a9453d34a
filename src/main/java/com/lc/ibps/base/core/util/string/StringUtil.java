/*
 * Null-safe string checks and suffix removal, delegating to Commons Lang.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}

	/**
	 * 去掉字符串末尾的后缀
	 */
	public static String trimSuffix(String str, String suffix) {
		// For example, ("a.txt", ".txt") gives "a". Text without the suffix is returned unchanged,
		// and null gives null.
		return StringUtils.removeEnd(str, suffix);
	}
}
