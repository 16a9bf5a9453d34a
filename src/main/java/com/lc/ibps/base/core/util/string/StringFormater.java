/*
 * Fills {key} placeholders in a template from a map; placeholders without an entry stay as they
 * are.
 */
package com.lc.ibps.base.core.util.string;

import java.util.Map;

/**
 * 字符串格式化
 */
public class StringFormater {

	/**
	 * 将模板中的{key}替换为Map中对应的值
	 */
	public static String replaceByMap(String template, Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Replaces every occurrence of the key. For example, "{uploadType}/{yyyy}" with only
			// uploadType=attach gives "attach/{yyyy}".
			template = template.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return template;
	}
}
