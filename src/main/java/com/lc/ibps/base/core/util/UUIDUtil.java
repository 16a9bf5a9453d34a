/*
 * Builds IDs from a random UUID with its dashes removed, giving 32 hex characters.
 */
package com.lc.ibps.base.core.util;

import java.util.UUID;

/**
 * 唯一ID工具类
 */
public class UUIDUtil {

	/**
	 * 生成新的唯一ID
	 */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
