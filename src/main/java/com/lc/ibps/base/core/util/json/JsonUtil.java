/*
 * Parses JSON text into a Map using one shared Jackson ObjectMapper.
 */
package com.lc.ibps.base.core.util.json;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具类
 */
public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * JSON对象字符串转Map
	 */
	public static Map<String, Object> getMapFromJson(String json) throws Exception {
		// Input that is not a JSON object, such as an array, throws; the JSON literal null gives
		// null.
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
	}
}
