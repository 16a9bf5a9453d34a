/*
 * Contract that each storage backend implements. getSaveType names the backend for selection, and
 * the persistence service must be set before any other call, as
 * GenericUploadController.getUploadService does.
 */
package com.lc.ibps.components.upload.service;

import java.io.InputStream;
import java.util.Map;

import com.lc.ibps.components.upload.model.FileInfo;

/**
 * 文件上传服务
 */
public interface IUploadService {

	/**
	 * 保存方式，见SaveType
	 */
	String getSaveType();

	/**
	 * Called again on every selection, so an implementation should allow repeated calls.
	 */
	void setFileInfoPersistenceService(IFileInfoPersistenceService fileInfoPersistenceService);

	/**
	 * 上传文件或分片
	 */
	FileInfo uploadFile(InputStream is, Map<String, Object> params) throws Exception;

	/**
	 * 检查分片，分片存在且大小一致时返回true
	 */
	boolean checkChunk(Map<String, Object> params);

	/**
	 * 合并分片并保存文件信息
	 */
	FileInfo mergeChunks(Map<String, Object> params) throws Exception;

	/**
	 * 文件已存在（秒传），只保存文件信息
	 */
	FileInfo saveFile(Map<String, Object> params) throws Exception;

	/**
	 * MD5对应的文件是否存在
	 */
	boolean checkMd5(String fileMd5) throws Exception;

	/**
	 * 文件信息对应的文件是否存在
	 */
	boolean checkFileExists(FileInfo fileInfo);

	/**
	 * 获取文件信息及内容
	 */
	FileInfo downloadFile(String downloadId) throws Exception;

	/**
	 * 获取文件内容
	 */
	byte[] getFile(String fileId) throws Exception;

	/**
	 * Takes the record IDs to remove, as split from the comma-separated deleteIds parameter.
	 */
	void deleteFile(String[] deleteIds) throws Exception;
}
