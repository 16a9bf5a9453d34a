package com.lc.ibps.components.upload.impl;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;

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
		deleteFile(new String[] { fileId });
	}

	@Override
	public byte[] getFile(String fileId) throws Exception {
		FileInfo fileInfo = downloadFile(fileId);
		if (BeanUtils.isEmpty(fileInfo)) {
			return "".getBytes();
		}
		return fileInfo.getFileBytes();
	}
	
	@Override
	public boolean checkMd5(String fileMd5) throws Exception {
		FileInfo fileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		if (BeanUtils.isNotEmpty(fileInfo)) {
			return checkFileExists(fileInfo);
		}
		return false;
	}
	
	/**
	 * 是否启用重复文件
	 */
	protected boolean isDuplicate(){
		String duplicate = AppUtil.getProperty("file.duplicate", "true");
		if("true".equals(duplicate)){
			return true;
		}
		return false;
	}
}
