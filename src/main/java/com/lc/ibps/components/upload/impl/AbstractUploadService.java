/*
 * Holds behaviour shared by upload services: looking up bytes by file id, the MD5 existence check,
 * building chunk paths with segment validation, and reading the file.duplicate setting. Subclasses
 * supply downloadFile, deleteFile(String[]) and checkFileExists. The persistence service is used
 * without a null check, so it must be injected before checkMd5 or any subclass call that reaches
 * it.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploadService implements IUploadService{

	protected final Logger logger  = LoggerFactory.getLogger(getClass());
	
	protected IFileInfoPersistenceService fileInfoPersistenceService;
	
	@Override
	public void setFileInfoPersistenceService(IFileInfoPersistenceService fileInfoPersistenceService) {
		this.fileInfoPersistenceService = fileInfoPersistenceService;
	}
	
	public void deleteFile(String fileId) throws Exception {
		// Wraps the single id so the array overload does the deletion.
		deleteFile(new String[] { fileId });
	}

	@Override
	public byte[] getFile(String fileId) throws Exception {
		FileInfo fileInfo = downloadFile(fileId);
		if (BeanUtils.isEmpty(fileInfo)) {
			// No record yields an empty array rather than null.
			return "".getBytes();
		}
		return fileInfo.getFileBytes();
	}
	
	@Override
	public boolean checkMd5(String fileMd5) throws Exception {
		FileInfo fileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		if (BeanUtils.isNotEmpty(fileInfo)) {
			// A record with the MD5 counts only when the subclass confirms its content exists.
			return checkFileExists(fileInfo);
		}
		return false;
	}
	
	/**
	 * 分片文件路径：上传目录/文件MD5/分片序号
	 */
	protected String getFileChunkPath(String fileMd5, String chunk) {
		checkPathSegment(fileMd5);
		checkPathSegment(chunk);
		// Joins the upload root, the MD5 and the chunk; mergeChunks passes a null chunk to address
		// the MD5 directory.
		return UploadUtil.getAbsolutePath(new String[]{fileMd5, chunk});
	}

	/**
	 * 路径参数只能是一段文件名
	 */
	private void checkPathSegment(String segment) {
		// Empty segments skip validation.
		if (BeanUtils.isEmpty(segment)) {
			return;
		}
		// Rejects "." and "..", any value File.getName would shorten, and either separator, so
		// "../x" or "a\\b" throws.
		if (".".equals(segment) || "..".equals(segment) || !new File(segment).getName().equals(segment)
				|| segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("非法的路径参数：" + segment);
		}
	}

	/**
	 * 是否启用重复文件
	 */
	protected boolean isDuplicate(){
		// Only the exact string "true" enables duplicates; the setting defaults to true when
		// absent.
		String duplicate = AppUtil.getProperty("file.duplicate", "true");
		if("true".equals(duplicate)){
			return true;
		}
		return false;
	}
}
