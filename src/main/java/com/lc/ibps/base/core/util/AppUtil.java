/*
 * Spring creates this component and calls setApplicationContext, which keeps the context in a
 * static field so that static code can reach beans and configuration. Until that call, getBean and
 * getProperty throw NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 应用上下文工具类
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	/**
	 * 获取Bean
	 */
	public static <T> T getBean(Class<T> cls) {
		return context.getBean(cls);
	}

	/**
	 * 获取配置项
	 */
	public static String getProperty(String key, String defaultValue) {
		// Reads the live Environment on every call, so a system property changed at runtime is
		// seen on the next call.
		return context.getEnvironment().getProperty(key, defaultValue);
	}
}
