/*
 * Treats null, empty strings, arrays, collections and maps as empty.
 */
package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对象工具类
 */
public class BeanUtils {

	/**
	 * 是否为空：null、空字符串、空数组、空集合或空Map
	 */
	public static boolean isEmpty(Object o) {
		// Any other non-null object counts as not empty.
		return ObjectUtils.isEmpty(o);
	}

	/**
	 * 是否不为空
	 */
	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
