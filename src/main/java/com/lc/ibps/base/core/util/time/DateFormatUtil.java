/*
 * Formats the current time with a given pattern in the JVM's default time zone; getNowY asks for
 * the year alone.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 日期格式化工具类
 */
public class DateFormatUtil {

	/**
	 * 当前年份：yyyy
	 */
	public static String getNowY() {
		return getNowPart("yyyy");
	}

	/**
	 * 按格式获取当前日期
	 */
	public static String getNowPart(String pattern) {
		return DateFormatUtils.format(new Date(), pattern);
	}
}
