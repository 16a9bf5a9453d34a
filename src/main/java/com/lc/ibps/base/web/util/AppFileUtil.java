/*
 * Exposes the upload root folder from the file.upload setting through a static field. FORMAT_TPL
 * uses the {key} placeholders that StringFormater fills in.
 */
package com.lc.ibps.base.web.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 附件目录工具类
 */
@Component
public class AppFileUtil {

	/** 上传目录，配置项file.upload */
	public static String ATTACH_PATH;

	/** 文件保存目录的模板 */
	public static final String FORMAT_TPL = "{uploadType}/{yyyy}/{MM}/{dd}";

	/**
	 * Spring calls this setter when it creates the component, so ATTACH_PATH and getBasePath stay
	 * null before then.
	 */
	@Value("${file.upload}")
	public void setAttachPath(String attachPath) {
		ATTACH_PATH = attachPath;
	}

	/**
	 * 上传目录
	 */
	public static String getBasePath() {
		return ATTACH_PATH;
	}
}
