/*
 * Starts the upload service and scans all of com.lc.ibps, which picks up the utility components,
 * the persistence service and a CurrentContext bean. It also registers the disk and db upload
 * services, so the controller can choose between them by file.saveType.
 */
package com.lc.ibps.components.upload;

import com.lc.ibps.components.upload.impl.UploadServiceDbImpl;
import com.lc.ibps.components.upload.impl.UploadServiceDiskImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 文件上传服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class UploadApplication {

	public static void main(String[] args) {
		SpringApplication.run(UploadApplication.class, args);
	}

	/**
	 * 保存方式：本地磁盘
	 */
	@Bean
	public UploadServiceDiskImpl uploadServiceDisk() {
		// The bean for disk storage; the controller gets it from its list of services.
		return new UploadServiceDiskImpl();
	}

	/**
	 * 保存方式：数据库
	 */
	@Bean
	public UploadServiceDbImpl uploadServiceDb() {
		// The bean for database storage, the other choice for file.saveType.
		return new UploadServiceDbImpl();
	}
}
