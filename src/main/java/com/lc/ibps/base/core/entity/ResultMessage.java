/*
 * Plain result object that controllers serialize to JSON through its getters: a numeric result
 * code, an optional message and an optional cause.
 */
package com.lc.ibps.base.core.entity;

/**
 * 返回结果信息
 */
public class ResultMessage {

	/** 结果：1成功，0失败，-1异常 */
	private int result;
	/** 提示信息 */
	private String message;
	/** 异常原因 */
	private String cause;

	/**
	 * Only the code is set; message and cause stay null until their setters are called.
	 */
	public ResultMessage(int result) {
		this.result = result;
	}

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}
}
