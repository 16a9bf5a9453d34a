/*
 * Persistence contract for file records: create a record with a new ID, find one by MD5 or ID,
 * count the records that share a path, save, and delete.
 */
package com.lc.ibps.components.upload.service;

import java.util.Map;

import com.lc.ibps.components.upload.model.FileInfo;

/**
 * 文件信息持久化服务
 */
public interface IFileInfoPersistenceService {

	/**
	 * 新的文件信息，带新ID
	 */
	FileInfo initFileInfo();

	/**
	 * Returns null when no record has this MD5.
	 */
	FileInfo getByMd5(String md5);

	FileInfo getLocalUpload(String id);

	/**
	 * 删除文件信息，以路径指向它的记录（不重复保存）取得其文件内容
	 */
	void deleteInfo(String id);

	/**
	 * 使用该文件路径的记录数
	 */
	int countByFilePath(String filePath);

	/**
	 * 新增或更新文件信息
	 */
	FileInfo save(FileInfo fileInfo, Map<String, Object> params);
}
