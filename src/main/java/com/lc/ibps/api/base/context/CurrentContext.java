package com.lc.ibps.api.base.context;

import com.lc.ibps.api.base.model.User;

/**
 * 当前上下文，由登录服务提供
 */
public interface CurrentContext {

	/**
	 * 当前登录用户
	 */
	User getCurrentUser();
}
