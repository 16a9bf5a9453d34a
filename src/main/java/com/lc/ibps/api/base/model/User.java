/*
 * Read-only view of the logged-in user: ID, account name and full name.
 */
package com.lc.ibps.api.base.model;

/**
 * 用户
 */
public interface User {

	String getUserId();

	String getAccount();

	String getFullname();
}
