/*
 * Stores file content in the database record: each uploaded chunk is first written to disk under
 * upload root/MD5/chunk index. mergeChunks concatenates those chunk files in numeric order into
 * one byte array, deletes them and their directory, and saves the bytes with the new record.
 * checkFileExists always reports true, since any record found by MD5 holds its own content.
 * saveFile records a new entry for an MD5 already stored, either copying its bytes or, when
 * duplicates are off, storing the existing record's id as filePath. Downloads and deletes go
 * straight to the persistence service.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.exception.UploadException;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 保存方式：数据库方式
 */
public class UploadServiceDbImpl extends AbstractUploadService {

	public String getSaveType() {
		return SaveType.db.name();// 保存到数据库
	}

	@Override
	public boolean checkFileExists(FileInfo fileInfo) {
		// Content lives in the database record, so a record found by MD5 is enough.
		return true;
	}
	
	@Override
	public FileInfo uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		// The returned record is only initialised, not saved; only the chunk bytes are written.
		FileInfo fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = (String)params.get("fileMd5");
		String chunk = (String)params.get("chunk");
		saveFileData(is, fileMd5, chunk);
		return fileInfo;
	}
	
	/**
	 * 保存文件
	 * @param is
	 * @param fileMd5
	 * @param chunk
	 * @throws IOException
	 */
	private void saveFileData(InputStream is, String fileMd5, String chunk) throws IOException{
		String saveFilePath = getFileChunkPath(fileMd5,chunk);
		FileUtil.createFolderFile(saveFilePath);
		FileUtil.writeFile(saveFilePath, is);
	}
	
	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		// A null or empty id array throws before any deletion.
		if (BeanUtils.isEmpty(deleteIds)) {
			throw new UploadException("未获取要删除的文件");
		}
		for (int i = 0; i < deleteIds.length; i++) {
			fileInfoPersistenceService.deleteInfo(deleteIds[i]);
		}
	}

	@Override
	public FileInfo downloadFile(String downloadId) throws Exception {
		return fileInfoPersistenceService.getLocalUpload(downloadId);
	}
	
	@Override
	public boolean checkChunk(Map<String, Object> params) {
		String chunk = (String) params.get("chunk");
		String fileMd5 = (String) params.get("fileMd5");
		String chunkSize = (String) params.get("chunkSize");
		File checkFile = new File(getFileChunkPath(fileMd5, chunk));
		// A chunk counts only when its file length equals chunkSize exactly, e.g. a 3 MB partial
		// file with chunkSize 5242880 returns false, so that chunk is uploaded again.
		if (checkFile.exists() && checkFile.length() == Integer.parseInt(chunkSize)) {
			return true;
		}
		return false;
	}
	
	@Override
	public FileInfo mergeChunks(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		if (BeanUtils.isEmpty(fileMd5)) {
			throw new UploadException("请设置文件的MD5：fileMd5");
		}
		String fileChunkPath = getFileChunkPath(fileMd5, null);
		final File f = new File(fileChunkPath);
		// Only regular files are taken as chunks; subdirectories are skipped.
		File[] fileArray = f.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                }
                return true;
            }
		});
		FileInfo fileInfo = getFileInfo(params);

		if(fileArray==null||fileArray.length==0) {
			// With no chunk files, the metadata-only record is returned without being saved.
			return fileInfo;
		}
		
		List<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
		// 从小到大排序
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Names are compared as integers, so chunk 10 sorts after chunk 9 rather than
				// after chunk 1.
				if (Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName())) {
					return -1;
				}
				return 1;
			}
		});
		// The whole merged file is held in memory before it is saved.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		for (File file : fileList) {
			try {
				fis = new FileInputStream(file);
				byte[] b = new byte[1024];
				int n;
				while ((n = fis.read(b)) != -1) {
					baos.write(b, 0, n);
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			// Each chunk file is deleted once its bytes have been copied.
			file.delete();
		}
		fileInfo.setFileBytes(baos.toByteArray());
		if (f.isDirectory() && f.exists()) {
			// Removes the now-empty MD5 directory so a later upload of the same MD5 starts fresh.
			f.delete();
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}
	
	private FileInfo getFileInfo(Map<String, Object> params) throws Exception{
		FileInfo fileInfo = fileInfoPersistenceService.initFileInfo();
		return UploadUtil.getFileInfo(fileInfo, params, null);
	}
	
	@Override
	public FileInfo saveFile(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		FileInfo fileInfo = getFileInfo(params);
		// 查找源文件信息
		FileInfo oldFileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		// With duplicates enabled the stored bytes are copied into the new record; otherwise the
		// new record's filePath holds the existing record's id.
		if(isDuplicate()){
			fileInfo.setFileBytes(oldFileInfo.getFileBytes());
		}
		else{
			fileInfo.setFilePath(oldFileInfo.getId());
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}
}
