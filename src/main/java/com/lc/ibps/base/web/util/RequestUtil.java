/*
 * Reads request parameters with defaults for absent or empty values, and sends a byte array as a
 * file download.
 */
package com.lc.ibps.base.web.util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 请求工具类
 */
public class RequestUtil {

	public static String getString(HttpServletRequest request, String name) {
		// An absent or empty parameter gives "".
		return getString(request, name, "");
	}

	public static String getString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// Both a missing parameter (null) and an empty one fall back to defaultValue.
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	public static Boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		String value = request.getParameter(name);
		// Any value other than "true", in any letter case, gives false.
		return StringUtil.isEmpty(value) ? defaultValue : Boolean.valueOf(value);
	}

	public static Long getLong(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		// A non-numeric value throws NumberFormatException, while an empty one gives null.
		return StringUtil.isEmpty(value) ? null : Long.valueOf(value);
	}

	/**
	 * 逗号分隔的参数转为数组
	 */
	public static String[] getStringAryByStr(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		// The result is null, not an empty array, when the parameter is missing. "a,,b" gives
		// three items, one of them empty; trailing empty items are dropped, so "a," gives just
		// "a".
		return StringUtil.isEmpty(value) ? null : value.split(",");
	}

	/**
	 * 以附件方式下载字节
	 */
	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] bytes,
			String fileName) throws IOException {
		// getName strips any folders, keeping only the file name. URLEncoder turns spaces into
		// "+", so they are changed to "%20": "my file.txt" becomes "my%20file.txt".
		String name = URLEncoder.encode(new File(fileName).getName(), "UTF-8").replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment;filename=" + name);
		response.getOutputStream().write(bytes);
	}
}
