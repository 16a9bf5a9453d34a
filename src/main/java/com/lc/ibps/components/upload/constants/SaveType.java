package com.lc.ibps.components.upload.constants;

/**
 * 文件保存方式
 */
public enum SaveType {
	/** 数据库 */
	db,
	/** 本地磁盘 */
	disk
}
