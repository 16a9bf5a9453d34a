/*
 * Serves HTTP endpoints for uploading files whole or in chunks, checking whether an MD5 or a chunk
 * is already stored, merging chunks, and reading, previewing and deleting stored files. Each
 * handler calls getUploadService() before using the inherited uploadService field, then hands the
 * work to that service. Upload-related handlers build one parameter map through getUploadParams
 * from request values, optional paramJson entries and current-user fields. Chunked uploads send
 * fileMd5 and chunk so stored parts can be checked by checkChunk and joined by mergeChunks, or,
 * when fileExists is set, recorded through saveFile without merging. Results go back either as a
 * LocalUploadResult body or as a ResultMessage written to the response writer.
 */
package com.lc.ibps.components.upload.controller;

import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.ArrayUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.model.LocalUploadResult;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/components/upload/")
public class UploadController extends GenericUploadController {
	
	/**
	 * 单文件上传
	 * @throws Exception
	 */
	@RequestMapping("upload")
	@ResponseBody
	public LocalUploadResult upload(@RequestParam("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Every handler makes this call before touching this.uploadService; its return value is
		// discarded.
		getUploadService();
		Map<String,Object> params = getUploadParams(request);
		LocalUploadResult localUploadResult = new LocalUploadResult();
		FileInfo fileInfo = null;
		try {
			// These are put after getUploadParams, so they replace any same-named keys that came
			// in through paramJson.
			params.put("originalFilename", file.getOriginalFilename());
			params.put("fileSize",file.getSize());
			// Any exception from reading the stream or from the service gives result -1 with
			// fileInfo left null; unlike mergeChunks, the error message is not copied into the
			// result.
			fileInfo = this.uploadService.uploadFile(file.getInputStream(), params);
			localUploadResult.setResult(1);
		} catch (Exception e) {
			localUploadResult.setResult(-1);
			logger.error(e.getMessage(), e);
		}
		if(fileInfo != null){
			fileInfo.setFileBytes(null);//返回结果清除二进制信息，避免影响系统交互
		}
		localUploadResult.setFileInfo(fileInfo);
		return localUploadResult;
	}
	
	private Map<String,Object> getUploadParams(HttpServletRequest request){
		// uploadType falls back to "file" when the request omits it.
		String uploadType = RequestUtil.getString(request, "uploadType", "file");
		String paramJson = RequestUtil.getString(request, "paramJson");
		
		// 分片相关参数
		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		// isChunk defaults to true, so a request that omits it is still put into the map as
		// chunked.
		Boolean isChunk = RequestUtil.getBoolean(request, "isChunk", true);
		String chunk = RequestUtil.getString(request, "chunk");
		String chunkSize = RequestUtil.getString(request, "chunkSize");
		
		// Keys are filled in three layers: request values first, then paramJson entries that may
		// replace them, then the current-user fields, which nothing can replace.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uploadType", uploadType);
		
		// 分片上传用的参数
		params.put("fileMd5", fileMd5);
		params.put("isChunk", isChunk);
		params.put("chunk", chunk);
		params.put("chunkSize", chunkSize);
		
		// 预留前端自定义的参数列表
		if(StringUtil.isNotEmpty(paramJson)){
			try {
				// Malformed JSON is swallowed by the empty catch, leaving the map with only the
				// request values and the user fields.
				Map<String,Object> m = JsonUtil.getMapFromJson(paramJson);
				if(BeanUtils.isNotEmpty(m)){
					// putAll overwrites existing keys, e.g. paramJson {"uploadType":"img"}
					// replaces the request's uploadType.
					params.putAll(m);
				}
			} catch (Exception e) {
			}
		}
		// 当前用户信息在自定义参数之后设置，不被覆盖
		params.put("curUserId", ContextUtil.getCurrentUser().getUserId());// 当前用户ID
		params.put("curAccount", ContextUtil.getCurrentUser().getAccount());// 当前用户账号
		params.put("curUserName", ContextUtil.getCurrentUser().getFullname());// 当前用户名称
		return params;
	}
	
	/**
	 * 检查MD5
	 */
	@RequestMapping("checkMd5")
	public void checkMd5(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		getUploadService();
		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		// True only when a stored record has this MD5 and the service's checkFileExists accepts
		// it.
		boolean isExists = this.uploadService.checkMd5(fileMd5);
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);// 1表示MD5文件存在
		writeResultMessage(response.getWriter(), resultMessage);// 返回MD5校验结果
	}
	
	/**
	 * 分片检测，是否存在
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(value = "checkChunk")
	public void checkChunk(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		getUploadService();
		// The whole parameter map is passed; the database service compares the length of the
		// stored chunk file at MD5/chunk with chunkSize.
		boolean isExists = this.uploadService.checkChunk(getUploadParams(request));
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);// 1表示分片存在
		writeResultMessage(response.getWriter(), resultMessage);// 返回分片校验结果
	}
	
	/**
	 * 合并文件分块
	 */
	@RequestMapping(value = "mergeChunks")
	@ResponseBody
	public LocalUploadResult mergeChunks(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		String filename = RequestUtil.getString(request, "filename");
		Long fileSize = RequestUtil.getLong(request, "fileSize");
		// With the default false, the stored chunks are merged; true means the content is already
		// stored under this MD5.
		Boolean fileExists = RequestUtil.getBoolean(request, "fileExists", false);// 是否需要合并分块，还是保存文件信息即可
		// 获取通用参数
		Map<String, Object> params = getUploadParams(request);
		// The client-supplied name and size replace any values from paramJson, as in upload.
		params.put("originalFilename", filename);
		params.put("fileSize", fileSize);
		getUploadService();
		LocalUploadResult localUploadResult = new LocalUploadResult();
		FileInfo fileInfo = null;
		try {
			// 保存文件信息
			if(fileExists){
				// Creates a new record that reuses the content of the record already stored with
				// the same fileMd5.
				fileInfo = this.uploadService.saveFile(params);
			}
			// 合并文件分块
			else {
				fileInfo = this.uploadService.mergeChunks(params);
			}
			localUploadResult.setResult(1);// 成功
		} catch (Exception e) {
			localUploadResult.setResult(-1);// 失败
			// Unlike upload, the exception message is returned to the caller.
			localUploadResult.setMessage(e.getMessage());
			logger.error(e.getMessage(), e);
		}
		if(fileInfo != null){
			fileInfo.setFileBytes(null);// 返回结果清除二进制信息，避免影响系统交互
		}
		localUploadResult.setFileInfo(fileInfo);
		return localUploadResult;
	}

	@RequestMapping("download")
	public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");//文件id
		
		FileInfo fileInfo = this.uploadService.downloadFile(downloadId);
		// When no record is found, nothing is written and the response stays empty.
		if (BeanUtils.isNotEmpty(fileInfo)) {
			byte[] fileBlob = fileInfo.getFileBytes();
			// The download name is rebuilt from the stored name and extension.
			String fileName = UploadUtil.getFileName(fileInfo.getFileName(), fileInfo.getExt());
			RequestUtil.downLoadFileByByte(request, response, fileBlob, fileName);
		}
	}

	/**
	 * 文件预览,在线预览图片文件
	 */
	@RequestMapping("preview")
	public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");//文件id
		
		FileInfo fileInfo = this.uploadService.downloadFile(downloadId);
		if (BeanUtils.isNotEmpty(fileInfo)) {
			// Only these extensions are served; for any other extension, bytes stays null and no
			// image content reaches the response.
			String[] images = new String[] { "bmp", "gif", "jpg", "jpeg", "png" };
			byte[] bytes = null;
			if(ArrayUtil.contains(images, fileInfo.getExt())){
				bytes = fileInfo.getFileBytes();
			}
			try {
				response.getOutputStream().write(bytes);
			} catch (Exception e) {
				// Write failures are only logged at warn level, so the request itself does not
				// fail.
				logger.warn(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * 用于读取ueditor的本地附件
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("ueditor/preview")
	 public void ueditorPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			getUploadService();
			String imagePath = RequestUtil.getString(request, "imagePath");//文件路径，兼容问题
			// A path carrying noCache loses everything from the first '?', e.g. a/b.png?noCache=1
			// becomes a/b.png.
			if(StringUtil.isNotEmpty(imagePath) && imagePath.contains("noCache")){
				imagePath = imagePath.split("\\?")[0];
			}
			// Throws when the path resolves outside the upload root; the catch below logs it and
			// the response stays empty.
			String path = getUploadFilePath(imagePath);

			byte[] readByte = FileUtil.readByte(path);
			response.getOutputStream().write(readByte);
		} catch (Exception e) {
			logger.warn(e.getMessage(),e);
		}
	}
	
	/**
	 * 用于读取ueditor的本地附件
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("ueditor/download")
	public void ueditorDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			getUploadService();
			String filePath = RequestUtil.getString(request, "filePath");//文件路径，兼容问题
			if(StringUtil.isNotEmpty(filePath) && filePath.contains("noCache")){
				filePath = filePath.split("\\?")[0];
			}
			String path = getUploadFilePath(filePath);

			byte[] readByte = FileUtil.readByte(path);
			// The resolved absolute path is passed as the download file name.
			RequestUtil.downLoadFileByByte(request, response, readByte, path);
		} catch (Exception e) {
			logger.warn(e.getMessage(),e);
		}
	}

	/**
	 * Resolves a relative path against the upload root and rejects it unless its canonical form
	 * lies inside the canonical root. For example, "../x" canonicalizes to the root's parent and
	 * throws IOException. The non-canonical absolute path is what gets returned.
	 */
	private String getUploadFilePath(String filePath) throws IOException {
		String path = UploadUtil.getAbsolutePath(filePath);
		File base = new File(UploadUtil.getAbsolutePath("")).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a sibling directory such as upload2
		// does not count as inside a root named upload.
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IOException("文件路径不在上传目录内：" + filePath);
		}
		return path;
	}

	/**
	 * 删除文件
	 * 
	 * @throws Exception
	 */
	@RequestMapping("delete")
	@ResponseBody
	public void delete(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The failure result stays in place unless the service call completes.
		ResultMessage resultMessage = new ResultMessage(0, "删除失败！");
		getUploadService();
		String[] deleteIds = RequestUtil.getStringAryByStr(request, "deleteIds");//删除文件id结构
		try {
			// 执行文件删除
			this.uploadService.deleteFile(deleteIds);
			resultMessage.setResult(1);
			resultMessage.setMessage("删除成功！");
		} catch (Exception e) {
			// Service errors, such as the database service's exception for an empty id list, give
			// -1 with the message as the cause.
			resultMessage.setResult(-1);
			resultMessage.setCause(e.getMessage());
			logger.error(e.getMessage(),e);
		}
		// The method returns void, so the result is written by hand despite @ResponseBody.
		writeResultMessage(response.getWriter(), resultMessage);
	}

	/**
	 * 获取图片
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("getImage")
	@ResponseBody
	public void getImage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = this.uploadService.getFile(fileId);
		// A missing or empty file becomes an empty array, so write always receives a non-null
		// buffer.
		if (bytes == null || bytes.length <= 0) {
			bytes = "".getBytes();
		}
		// The content type is always JPEG, whatever the stored format.
		response.setContentType("image/jpeg; charset=UTF-8");
		response.getOutputStream().write(bytes);
	}

	/**
	 * 获取文件
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("getFile")
	@ResponseBody
	public void getFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = this.uploadService.getFile(fileId);
		// Same empty-array substitution as getImage, but no content type is set.
		if (bytes == null || bytes.length <= 0) {
			bytes = "".getBytes();
		}
		response.getOutputStream().write(bytes);
	}

}
