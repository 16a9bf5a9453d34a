/*
 * Result of an upload as Jackson serializes it: a result code, a message and the stored FileInfo,
 * found in the JSON under fileInfo.
 */
package com.lc.ibps.components.upload.model;

/**
 * 上传结果
 */
public class LocalUploadResult {

	/** 结果：1成功，-1失败 */
	private int result;
	/** 提示信息 */
	private String message;
	/** 文件信息 */
	private FileInfo fileInfo;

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

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}
}
