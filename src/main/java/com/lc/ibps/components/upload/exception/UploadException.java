/*
 * Checked exception that carries a message for a failed upload.
 */
package com.lc.ibps.components.upload.exception;

/**
 * 文件上传异常
 */
public class UploadException extends Exception {

	private static final long serialVersionUID = 1L;

	public UploadException(String message) {
		super(message);
	}
}
