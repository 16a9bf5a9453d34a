/*
 * Static helpers that turn upload parameters into disk paths and file metadata. Relative folders
 * come from filling the AppFileUtil path template with current date parts and string forms of the
 * request parameters, while absolute paths join the base path and relative parts with the OS
 * separator. FileInfo fields such as name, extension, size and creator are read from the params
 * map, and stored names come from the record id or a random UUID.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.UUIDUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.components.upload.exception.UploadException;
import com.lc.ibps.components.upload.model.FileInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传工具类
 *
 */
public class UploadUtil {
    /**
     * 获取文件基本路径
     * @return
     */
    public static String getBasePath() {
        // On Windows, forward slashes in the base path become backslashes so they match
        // File.separator in later joins.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            return AppFileUtil.getBasePath().replace("/", "\\");
        }
        return AppFileUtil.getBasePath();
    }

    /**
     * 根据参数值获取文件保存相对路径
     * @param params
     * @return
     */
    public static String getRelativeDirPath(Map<String, Object> params) {
        Map<String, String> p = getMap(params);
        Map<String, String> defaultParams = getDefaultParams();
        // Request values override the date defaults, so a param named "yyyy" would replace the
        // current year; the template's "/" is turned into File.separator before the values are
        // filled in.
        defaultParams.putAll(p);
        return StringFormater.replaceByMap(AppFileUtil.FORMAT_TPL.replace("/", File.separator), defaultParams);
    }

    /**
     * 类型转换
     * @param params
     * @return
     */
    private static Map<String, String> getMap(Map<String, Object> params) {
        Map<String, String> p = new HashMap<String, String>();
        if (BeanUtils.isEmpty(params)) {
            return p;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null or empty values become "" so they can be placed into the path template as text.
            p.put(entry.getKey(), BeanUtils.isEmpty(entry.getValue()) ? "" : entry.getValue().toString());
        }
        return p;
    }

    /**
     * 获取日期按格式化的默认值
     * @return
     */
    private static Map<String, String> getDefaultParams() {
        // Each key holds the current date part for the pattern letters of the same name.
        String yyyy = DateFormatUtil.getNowY();
        String yy = DateFormatUtil.getNowPart("yy");
        String MM = DateFormatUtil.getNowPart("MM");
        String M = DateFormatUtil.getNowPart("M");
        String dd = DateFormatUtil.getNowPart("dd");
        String d = DateFormatUtil.getNowPart("d");
        Map<String, String> defaultParams = new HashMap<String, String>();
        defaultParams.put("yyyy", yyyy);
        defaultParams.put("yy", yy);
        defaultParams.put("MM", MM);
        defaultParams.put("M", M);
        defaultParams.put("dd", dd);
        defaultParams.put("d", d);
        return defaultParams;
    }

    /**
     * 根据当年年月获取保存的相对路径
     * @return
     */
    public static String getRelativeDirPath() {
        StringBuffer dirPath = new StringBuffer();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so a March date gives 2, stored as "3" with no padding,
        // e.g. "2024" + separator + "3".
        dirPath.append(c.get(Calendar.YEAR)).append(File.separator).append((c.get(Calendar.MONTH) + 1));
        return dirPath.toString();
    }

    /**
     * 获取绝对路径
     * @param filePath
     * @return
     */
    public static String getAbsolutePath(String[] filePath) {
    	return mergeAbsolutePath(getBasePath(), filePath);
    }
    
    /**
     * 获取绝对路径
     * @param filePath
     * @return
     */
    public static String getAbsolutePath(String filePath) {
    	return getAbsolutePath(new String[]{filePath});
    }
    
    /**
     * 获取绝对路径
     * @param basePath 配置文件的根目录
     * @param fileRelativePath 文件相对路径
     * @return
     */
    public static String mergeAbsolutePath(String basePath, String fileRelativePath) {       
    	return mergeAbsolutePath(basePath, new String[]{fileRelativePath});
    }
    
    /**
     * 获取绝对路径
     * @param basePath 配置文件的根目录
     * @param fileRelativePath 文件相对路径
     * @return
     */
    public static String mergeAbsolutePath(String basePath, String[] fileRelativePath) {       
    	// Empty parts are skipped, so no doubled separators appear; a base of "/data" with
    	// {"a/b.txt"} gives "/data/a/b.txt", and {null} returns "/data" unchanged.
    	for(String path : fileRelativePath){
    		if(StringUtil.isNotEmpty(path)){
    			basePath = basePath + File.separator + path;
    		}
    	}
        return basePath;
    }
    
    /**
     * 获取文件名
     * @param fileName
     * @param fileExt
     * @return
     */
    public static String getFileName(String fileName, String fileExt) {
        if (StringUtil.isEmpty(fileExt)) {
            // The empty-string concatenation turns a null name into the text "null".
            return "" + fileName;
        }
        return fileName + "." + fileExt;
    }

    /**
     * 生成文件唯一名
     * @param fileInfo
     * @return
     */
    public static String generateFileName(FileInfo fileInfo) {
        String newName = "";
        String fileExt = "";
        if(BeanUtils.isNotEmpty(fileInfo)) {
        	fileExt = fileInfo.getExt();
        }
        // The record id is preferred so a reused record keeps its stored name; only a record with
        // no id gets a new UUID.
        if(StringUtil.isNotEmpty(fileInfo.getId())) {
        	newName = fileInfo.getId();
        }else {
        	newName = UUIDUtil.uuid();
        }
        return getFileName(newName, fileExt);
    }

    /**
     * 获取指定字符串
     */
    public static String getString(Map<String, Object> params, String key) {
        return getString(params, key, "");
    }

    /**
     * 获取指定字符串
     */
    public static String getString(Map<String, Object> params, String key, String defaultValue) {
        Object val = params.get(key);
        if (BeanUtils.isEmpty(val)) {
            return defaultValue;
        }
        // The value is cast, so a non-String value throws ClassCastException.
        return (String) val;
    }

    /**
     * 获取文件大小
     * @param is
     * @param params
     * @return
     */
    public static Long getFileSize(InputStream is, Map<String, Object> params) {
        Object fileSize = params.get("fileSize");
        if (BeanUtils.isNotEmpty(fileSize)) {
            // A fileSize param must already be a Long; otherwise the size falls back to the
            // stream's available() count, or 0 with no stream or on error.
            return (Long) fileSize;
        }
        if (is == null) {
            return 0L;
        }
        try {
            return new Long(is.available());
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * 获取文件名
     * @param originalFilename
     * @return
     */
    public static String getFileName(String originalFilename) {
        if (StringUtil.isEmpty(originalFilename)){
        	return "";
        }
        if (originalFilename.contains(".")) {
            // Only the last extension is removed: "report.v2.pdf" gives "report.v2".
            return originalFilename.substring(0, originalFilename.lastIndexOf("."));
        }
        return originalFilename;
    }

    /**
     * 获取FileInfo信息
     * @param fileInfo {@link FileInfo}
     * @param params
     * @return
     * @throws Exception
     */
    public static FileInfo getFileInfo(FileInfo fileInfo, Map<String, Object> params) throws Exception {
        // No stream is passed, so the size comes only from the fileSize param, or is 0.
        return getFileInfo(fileInfo, params, null);
    }


    /**
     * 获取FileInfo信息
     * @param fileInfo
     * @param params
     * @param is
     * @return
     * @throws Exception
     */
    public static FileInfo getFileInfo(FileInfo fileInfo, Map<String, Object> params, InputStream is) throws Exception {
        // 附件源文件名称
        String originalFilename = getString(params, "originalFilename");
        if (StringUtil.isEmpty(originalFilename)) {
        	throw new UploadException("请设置上传的文件名：originalFilename");
        }
        // 创建人信息
        fileInfo.setCreator(BeanUtils.isEmpty(params.get("curUserId")) ? "" : params.get("curUserId").toString());
        fileInfo.setCreatorName(BeanUtils.isEmpty(params.get("curUserName")) ? "" : params.get("curUserName").toString());

        fileInfo.setFileName(getFileName(originalFilename));
        fileInfo.setExt(FileUtil.getFileExt(originalFilename));
        fileInfo.setTotalBytes(getFileSize(is, params));

        return fileInfo;
    }
    
    /**
     * 获取实体文件的绝对全路径
     * @param filePath
     * @return
     */
    public static String getFullPath(String filePath){
    	// A trailing separator is trimmed from ATTACH_PATH before appending, so a filePath
    	// starting with "/" joins cleanly: "/att/" and "/a/b.pdf" give "/att/a/b.pdf".
    	return StringUtil.trimSuffix(AppFileUtil.ATTACH_PATH,File.separator)+filePath.replace("/", File.separator);
    }
}
