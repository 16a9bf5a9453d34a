/*
 * Stores uploaded files on local disk under the base path from UploadUtil and keeps their records
 * through the inherited fileInfoPersistenceService. A whole upload is written to a path built from
 * a template plus a generated name, its MD5 is computed from the written file, and the record is
 * then saved. A chunked upload writes each piece into a folder keyed by the file's MD5; checkChunk
 * reports whether a piece is already complete, and mergeChunks joins the pieces in numeric order
 * into one file and saves the record. saveFile creates a record for content already known by MD5,
 * either by copying the file or by sharing its path, which is why deletion removes a physical file
 * only when no other record uses its path.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.exception.UploadException;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * 本地文件上传接口实现类
 */
public class UploadServiceDiskImpl extends AbstractUploadService {

    /**
     * May be absent; getSaveRelativeFilePath checks it for null before adding user details.
     */
    @Resource
    private CurrentContext currentContext;

    public String getSaveType() {
        return SaveType.disk.name();
    }

    @Override
    public FileInfo uploadFile(InputStream is, Map<String, Object> params) throws Exception {
    	// A fresh record; in the chunk branch it is returned without being saved.
    	FileInfo fileInfo =  fileInfoPersistenceService.initFileInfo();
    	Object fileMd5 = params.get("fileMd5");
    	Object chunk = params.get("chunk");
    	// When both fileMd5 and chunk are given, only the piece is written and no record is
    	// stored; mergeChunks creates the record once all pieces have arrived.
    	if(BeanUtils.isNotEmpty(fileMd5) && BeanUtils.isNotEmpty(chunk)){
    		saveFileData(is, fileMd5.toString(),chunk.toString());
    	}else{
        	// Reusing an existing record keeps its id, and generateFileName names the file by id,
        	// so a re-upload keeps the same stored name; the old file is removed first unless
        	// another record shares it.
        	if(BeanUtils.isNotEmpty(params.get("fileId"))){
        		String fileId = (String) params.get("fileId");
        		FileInfo oldFileInfo = fileInfoPersistenceService.getLocalUpload(fileId);
        		if(BeanUtils.isNotEmpty(oldFileInfo)){
        			fileInfo = oldFileInfo;
	        		deletePhysicalFile(fileInfo.getFilePath());
        		}
        	}
    		fileInfo = getFileInfo(fileInfo, params);
            saveFileData(is, UploadUtil.getAbsolutePath(fileInfo.getFilePath()));
            // The MD5 is read from the file on disk, so it must come after the write above.
            fileInfo.setMd5(EncryptUtil.encryptFileMd5(UploadUtil.getAbsolutePath(fileInfo.getFilePath())));
            
            fileInfo = fileInfoPersistenceService.save(fileInfo, params);
    	} 
        return fileInfo;
    }

    /**
     * 数据存储到本地
     * @param is
     * @param saveFilePath
     * @throws IOException
     */
    private void saveFileData(InputStream is, String saveFilePath) throws IOException {
        FileUtil.createFolderFile(saveFilePath);
        FileUtil.writeFile(saveFilePath, is);
    }
    
    
    /**
     * 分片数据存储到本地
     * @param is
     * @param fileMd5
     * @param chunk
     * @throws IOException
     */
    private void saveFileData(InputStream is, String fileMd5,String chunk) throws IOException {
    	// Each piece is stored as its own file, at the path the inherited getFileChunkPath gives
    	// for this MD5 and chunk index.
    	String saveFilePath = getFileChunkPath(fileMd5,chunk);
    	saveFileData(is,saveFilePath);
    }

	/**
     * 根据路径模板生成上传文件的相对路径
     * @return
     */
    private String getSaveRelativeFilePath(Map<String, Object> params) {
        // 追加创建人信息
        if (currentContext != null && BeanUtils.isNotEmpty(currentContext.getCurrentUser())) {
            // These keys are added to the caller's map, so they feed the path template and stay in
            // params for the later save call.
            params.put("curUserId", currentContext.getCurrentUser().getUserId());
            params.put("curAccount", currentContext.getCurrentUser().getAccount());
            params.put("curUserName", currentContext.getCurrentUser().getFullname());
        }
        // 上传来源
        params.put("uploadType", UploadUtil.getString(params,"uploadType","file"));
        return UploadUtil.getRelativeDirPath(params);
    }

    /**
     * 获取FileInfo对象
     * @param fileInfo
     * @param params
     * @return
     * @throws Exception
     */
    private FileInfo getFileInfo(FileInfo fileInfo, Map<String, Object> params) throws Exception {
        fileInfo = UploadUtil.getFileInfo(fileInfo, params);
        // 文件保存完整的相对路径
        fileInfo.setFilePath(getSaveRelativeFilePath(params) + File.separator + UploadUtil.generateFileName(fileInfo));
        return fileInfo;
    }

    private void deletePhysicalFile(String path){
    	// 不重复保存时多条记录共用一个文件，仍被其他记录使用时不删除
    	if(fileInfoPersistenceService.countByFilePath(path) > 1){
    		return;
    	}
    	String filePath = UploadUtil.getAbsolutePath(path);
    	FileUtil.deleteFile(filePath);
    }
    
    @Override
    public void deleteFile(String[] deleteIds) throws Exception {
        // Ids with no record are logged and skipped, so the rest of the batch still runs.
        for (int i = 0; i < deleteIds.length; i++) {
            String deleteId = deleteIds[i];
            FileInfo fileInfo = fileInfoPersistenceService.getLocalUpload(deleteId);
            if (BeanUtils.isEmpty(fileInfo)) {
                logger.warn("根据主键Id：" + deleteId + "," + "获取不到对应的实体");
                continue;
            }
            deletePhysicalFile(fileInfo.getFilePath());
            fileInfoPersistenceService.deleteInfo(deleteId);
        }
    }

    @Override
    public FileInfo downloadFile(String downloadId) throws Exception {
        FileInfo localUpload = fileInfoPersistenceService.getLocalUpload(downloadId);
        // The whole file is read into memory and attached to the returned record.
        if (BeanUtils.isEmpty(localUpload))throw new Exception("根据主键Id：" + downloadId + "," + "获取不到对应的实体");
        String filePath = UploadUtil.getAbsolutePath(localUpload.getFilePath());
        // 设置二进制文件
        byte[] readByte = FileUtil.readByte(filePath);
        localUpload.setFileBytes(readByte);
        return localUpload;
    }

	@Override
	public boolean checkChunk(Map<String,Object> params) {
		// All three values are read as Strings; a piece counts as received only if its file exists
		// and its length equals chunkSize exactly, so a partly written piece is reported as
		// missing and can be sent again.
		String chunk = (String) params.get("chunk");
		String fileMd5 = (String) params.get("fileMd5");
		String chunkSize = (String) params.get("chunkSize");
		File checkFile = new File(getFileChunkPath(fileMd5, chunk));
		if(checkFile.exists() && checkFile.length()==Integer.parseInt(chunkSize)){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public FileInfo mergeChunks(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		if(BeanUtils.isEmpty(fileMd5)){
			throw new UploadException("请设置文件的MD5：fileMd5");
		}
		
		// With no chunk index, the path is treated here as the folder that holds the pieces.
		String fileChunkPath = getFileChunkPath(fileMd5,null);
		File f = new File(fileChunkPath);
		File[] fileArray = f.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return false;
				}
				return true;
			}
		});
		
		// The record is built before the pieces are checked; if none are found it is returned
		// unsaved.
		FileInfo fileInfo = getFileInfo(params);
		
		if(fileArray!=null && fileArray.length!=0){
			List<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
			// Pieces are named by integer index and ordered numerically, so "10" follows "9"; a
			// non-numeric name throws NumberFormatException.
			Collections.sort(fileList,new Comparator<File>(){
				@Override
				public int compare(File o1, File o2) {
					if(Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName())){
						return -1;
					}
					return 1;
				}
			});
			FileChannel outChannel = null;
			FileChannel inChannel = null;
			try {
				String outFilePath = UploadUtil.getAbsolutePath(fileInfo.getFilePath());
				File outputFile = new File(outFilePath);
				FileUtil.createFolderFile(outFilePath);
				outputFile.createNewFile();
				outChannel = new FileOutputStream(outputFile).getChannel();
				for (File file : fileList) {
					try {
						inChannel = new FileInputStream(file).getChannel();
						inChannel.transferTo(0, inChannel.size(), outChannel);
					} catch(Exception e){
						throw new Exception(e);
					}finally{
						if(inChannel!=null){
							inChannel.close();
						}
					}
					// Each piece is deleted after it is copied, which leaves the folder empty so
					// the File.delete call below can remove it.
					file.delete();
				}
			} catch (Exception e) {
				throw new Exception(e);
			}finally{
				if(inChannel!=null){
					inChannel.close();
				}
				if(outChannel!=null){
					outChannel.close();
				}
			}
			if(f.isDirectory() && f.exists()){
				f.delete();
			}
			
			return fileInfoPersistenceService.save(fileInfo, params);
		}else{
			return fileInfo;
		}
	}

	/**
	 * 获取默认的FileInfo对象
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private FileInfo getFileInfo(Map<String, Object> params) throws Exception {
		FileInfo fileInfo =  fileInfoPersistenceService.initFileInfo();
		return getFileInfo(fileInfo, params);
	}

	@Override
	public FileInfo saveFile(Map<String, Object> params) throws Exception {
    	// The MD5 selects the existing record whose content this new record reuses.
    	String fileMd5 = (String) params.get("fileMd5");
    	
    	FileInfo fileInfo = getFileInfo(params);
		FileInfo oldFileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		// When isDuplicate() is true the content is copied to this record's own path; otherwise
		// the record points at the old file's path and no new file is written.
		if(isDuplicate()){
			transferTo(fileInfo, oldFileInfo);
		}else{			//重复文件不产生物理文件，只生成runtime
			fileInfo.setFilePath(oldFileInfo.getFilePath());
		}
		
		return fileInfoPersistenceService.save(fileInfo, params);
	}
	/**
	 * Copies the old record's file byte for byte to the new record's path, creating parent folders
	 * first.
	 */
	private void transferTo(FileInfo fileInfo,
			FileInfo oldFileInfo) throws Exception {
		FileChannel outChannel = null;
		FileChannel inChannel = null;
		try {
			File inFile = new File(UploadUtil.getAbsolutePath(oldFileInfo.getFilePath()));
			if(!inFile.exists()){
				// This UploadException is logged and wrapped in a plain Exception by the catch
				// below.
				throw new UploadException("源文件不存在：" + oldFileInfo.getFilePath());
			}
			String outFilePath = UploadUtil.getAbsolutePath(fileInfo.getFilePath());
			File outputFile = new File(outFilePath);
			FileUtil.createFolderFile(outFilePath);
			outputFile.createNewFile();
			outChannel = new FileOutputStream(outputFile).getChannel();

			inChannel = new FileInputStream(inFile).getChannel();
			// 一次最多传输2G，循环至全部复制
			long size = inChannel.size();
			long position = 0;
			while(position < size){
				// transferTo may move fewer bytes than asked, so the position advances by each
				// call's count; for a 5-byte file, one call returning 5 ends the loop.
				position += inChannel.transferTo(position, size - position, outChannel);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new Exception(e);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	@Override
	public boolean checkFileExists(FileInfo fileInfo) {
		// Only checks that the file exists at the resolved absolute path, not its size or MD5.
		File file = new File(UploadUtil.getAbsolutePath(fileInfo.getFilePath()));
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}

	    
}
