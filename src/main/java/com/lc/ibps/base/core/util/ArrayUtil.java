/*
 * Checks membership using equals; a null array gives false.
 */
package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 数组工具类
 */
public class ArrayUtil {

	/**
	 * 数组是否包含指定值
	 */
	public static boolean contains(Object[] array, Object value) {
		return ArrayUtils.contains(array, value);
	}
}
