package com.lc.ibps.api.base.context;

import com.lc.ibps.api.base.model.User;

import org.springframework.stereotype.Component;

/**
 * 替身：代替登录服务，不做登录，始终给出本机的一个用户。
 */
@Component
public class LocalCurrentContext implements CurrentContext {

	private final User user = new User() {
		public String getUserId() {
			return "1";
		}

		public String getAccount() {
			return "admin";
		}

		public String getFullname() {
			return "本地用户";
		}
	};

	@Override
	public User getCurrentUser() {
		return user;
	}
}
