/*
 * Base class for upload controllers. It chooses the IUploadService whose save type equals the
 * file.saveType setting and writes ResultMessage replies as JSON. Call getUploadService before
 * using uploadService: that call sets the field and also gives the chosen service the shared
 * IFileInfoPersistenceService.
 */
package com.lc.ibps.components.upload.controller;

import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 上传控制器基类
 */
public abstract class GenericUploadController {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Holds the choice from the latest getUploadService call. All requests on this controller
	 * share it, so a call under another saveType replaces it.
	 */
	protected IUploadService uploadService;

	/**
	 * Spring injects all IUploadService beans here, such as the disk and db beans from
	 * UploadApplication.
	 */
	@Resource
	private List<IUploadService> uploadServices;

	@Resource
	private IFileInfoPersistenceService fileInfoPersistenceService;

	@Resource
	private ObjectMapper objectMapper;

	/**
	 * 按配置项file.saveType获取上传服务，默认disk
	 */
	protected IUploadService getUploadService() {
		String saveType = AppUtil.getProperty("file.saveType", SaveType.disk.name());
		// If no service matches, the field keeps its earlier value, which is null before any
		// match. If several match, the last one in the list wins. For example, saveType "db" with
		// [disk, db] selects db.
		for (IUploadService service : uploadServices) {
			if (service.getSaveType().equals(saveType)) {
				service.setFileInfoPersistenceService(fileInfoPersistenceService);
				uploadService = service;
			}
		}
		return uploadService;
	}

	/**
	 * 以JSON输出结果信息
	 */
	protected void writeResultMessage(PrintWriter writer, ResultMessage resultMessage) throws Exception {
		// The flush pushes the JSON out even if the caller never closes the writer.
		writer.print(objectMapper.writeValueAsString(resultMessage));
		writer.flush();
	}
}
