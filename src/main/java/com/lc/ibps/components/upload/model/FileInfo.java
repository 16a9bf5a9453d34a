/*
 * One row of FILE_INFO, passed between the controller, the upload services and the persistence
 * service. BeanPropertyRowMapper fills it through setters whose names match the column names, so
 * renaming a property stops that column from loading.
 */
package com.lc.ibps.components.upload.model;

/**
 * 文件信息
 */
public class FileInfo {

	/** 主键 */
	private String id;
	/** 文件名（不含扩展名） */
	private String fileName;
	/** 扩展名 */
	private String ext;
	/** 文件路径 */
	private String filePath;
	/** 文件大小 */
	private Long totalBytes;
	/** 文件MD5 */
	private String md5;
	/** 创建人ID */
	private String creator;
	/** 创建人名称 */
	private String creatorName;
	/** 文件内容 */
	private byte[] fileBytes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * This is the path under the upload folder for disk storage. For a db record that reuses
	 * another record's content, it holds that record's ID, which the SELECT_SQL join follows.
	 */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}
}
