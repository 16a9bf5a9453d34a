/*
 * Looks up the CurrentContext bean through AppUtil on each call, so it works only after the Spring
 * context is set.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;

/**
 * 当前上下文工具类
 */
public class ContextUtil {

	/**
	 * 当前登录用户
	 */
	public static User getCurrentUser() {
		return AppUtil.getBean(CurrentContext.class).getCurrentUser();
	}
}
