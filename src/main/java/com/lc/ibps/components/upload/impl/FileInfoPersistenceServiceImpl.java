/*
 * Stores FileInfo records in the FILE_INFO table through JdbcTemplate. Reads use SELECT_SQL, which
 * joins each record F to the record O whose ID equals F's FILE_PATH, so a record without bytes of
 * its own returns its source's bytes. deleteInfo keeps that link working by copying the bytes into
 * the records that point at the deleted one; save inserts or updates a record by its ID.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.base.core.util.UUIDUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 文件信息持久化：数据库表FILE_INFO
 */
@Service
public class FileInfoPersistenceServiceImpl implements IFileInfoPersistenceService {

	/** 文件内容为空且路径为其他记录ID时（不重复保存），取源记录的文件内容 */
	private static final String SELECT_SQL = "SELECT F.ID, F.FILE_NAME, F.EXT, F.FILE_PATH, F.TOTAL_BYTES, F.MD5, F.CREATOR, "
			+ "F.CREATOR_NAME, COALESCE(F.FILE_BYTES, O.FILE_BYTES) FILE_BYTES FROM FILE_INFO F "
			+ "LEFT JOIN FILE_INFO O ON O.ID = F.FILE_PATH ";

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public FileInfo initFileInfo() {
		FileInfo fileInfo = new FileInfo();
		// The new record gets a 32-character hex ID; nothing is written to the table until save.
		fileInfo.setId(UUIDUtil.uuid());
		return fileInfo;
	}

	@Override
	public FileInfo getByMd5(String md5) {
		// Several records can share an MD5. With no ORDER BY, the first row the database returns
		// is used.
		return query(SELECT_SQL + "WHERE F.MD5 = ?", md5);
	}

	@Override
	public FileInfo getLocalUpload(String id) {
		return query(SELECT_SQL + "WHERE F.ID = ?", id);
	}

	@Override
	public void deleteInfo(String id) {
		// This must run before the delete: once the source row is gone, the subquery finds nothing
		// and the copies would get null bytes.
		jdbcTemplate.update("UPDATE FILE_INFO SET FILE_BYTES = (SELECT FILE_BYTES FROM FILE_INFO WHERE ID = ?) WHERE FILE_PATH = ?", id, id);
		jdbcTemplate.update("DELETE FROM FILE_INFO WHERE ID = ?", id);
	}

	@Override
	public int countByFilePath(String filePath) {
		// COUNT(*) always gives exactly one row, so queryForObject does not fail for an unknown
		// path; the count is then 0.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM FILE_INFO WHERE FILE_PATH = ?", Integer.class, filePath);
	}

	@Override
	public FileInfo save(FileInfo fileInfo, Map<String, Object> params) {
		// The MD5 comes from the record, or else from the fileMd5 request parameter.
		if (StringUtil.isEmpty(fileInfo.getMd5())) {
			fileInfo.setMd5(UploadUtil.getString(params, "fileMd5"));
		}
		// In H2, MERGE ... KEY (ID) updates the row with that ID or inserts a new one, so saving
		// the same FileInfo again does not create a duplicate.
		jdbcTemplate.update("MERGE INTO FILE_INFO (ID, FILE_NAME, EXT, FILE_PATH, TOTAL_BYTES, MD5, CREATOR, CREATOR_NAME, FILE_BYTES) "
				+ "KEY (ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", fileInfo.getId(), fileInfo.getFileName(), fileInfo.getExt(),
				fileInfo.getFilePath(), fileInfo.getTotalBytes(), fileInfo.getMd5(), fileInfo.getCreator(),
				fileInfo.getCreatorName(), fileInfo.getFileBytes());
		return fileInfo;
	}

	private FileInfo query(String sql, String value) {
		// BeanPropertyRowMapper matches columns such as FILE_NAME to properties such as fileName;
		// the COALESCE result is aliased FILE_BYTES so that it fills fileBytes.
		List<FileInfo> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<FileInfo>(FileInfo.class), value);
		// Returns null, not an exception, when nothing matches.
		return list.isEmpty() ? null : list.get(0);
	}
}
