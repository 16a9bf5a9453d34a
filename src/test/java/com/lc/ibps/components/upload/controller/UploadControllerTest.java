/*
 * Tests the upload endpoints end to end with MockMvc against a running Spring context; the upload
 * folder and an H2 database file share one temporary folder for the whole class. Tests switch
 * storage through the system properties file.saveType and file.duplicate, and resetSettings clears
 * them after each test, so every test starts on disk storage. Each test uploads content no other
 * test uses, so MD5 lookups do not find records left by another test. Helpers build requests from
 * alternating name/value pairs and read result, fileInfo.id and fileInfo.filePath from the JSON
 * replies.
 */
package com.lc.ibps.components.upload.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

/**
 * 上传接口：每个功能经由启动的服务测试，保存方式由系统属性file.saveType切换
 */
@SpringBootTest
@AutoConfigureMockMvc
class UploadControllerTest {

	private static final String URL = "/components/upload/";

	@TempDir
	static Path tempDir;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) {
		// Registered before the context starts, so AppFileUtil receives this folder as
		// file.upload.
		registry.add("file.upload", () -> tempDir.resolve("upload").toString());
		// A file-based H2 database under tempDir keeps its records for every test in the class.
		registry.add("spring.datasource.url", () -> "jdbc:h2:file:" + tempDir.resolve("db"));
	}

	@Autowired
	private MockMvc mvc;

	@AfterEach
	void resetSettings() {
		// getUploadService reads file.saveType from the Spring Environment on each call, so a
		// leftover value would switch the next test to db storage.
		System.clearProperty("file.saveType");
		System.clearProperty("file.duplicate");
	}

	@Test
	void uploadStoresFileWithItsMd5AndCurrentUser() throws Exception {
		// paramJson names user 9, yet creator is expected to be "1", the ID that the
		// CurrentContext bean returns. The creator therefore comes from the login context, not
		// from request data.
		String json = upload("hello", "a.txt", "paramJson", "{\"curUserId\":\"9\"}");
		assertEquals(1, (int) JsonPath.read(json, "$.result"));
		assertEquals("hello", read(json));
		assertEquals(DigestUtils.md5Hex("hello"), JsonPath.read(json, "$.fileInfo.md5"));
		assertEquals("1", JsonPath.read(json, "$.fileInfo.creator"));
	}

	@Test
	void chunksAreCheckedAndMergedInNumericOrder() throws Exception {
		// "chunked" is sent as "chu" in chunk 2 and "nked" in chunk 10. Chunk 10 with size 4 is
		// found, but chunk 11 was never sent, so its check gives 0.
		String md5 = uploadChunks("chunked");
		assertEquals(1, result(call("checkChunk", "fileMd5", md5, "chunk", "10", "chunkSize", "4")));
		assertEquals(0, result(call("checkChunk", "fileMd5", md5, "chunk", "11", "chunkSize", "4")));
		// Merging must follow numeric order: sorted as strings, "10" comes before "2", which would
		// give "nkedchu".
		assertEquals("chunked", read(merge(md5, "c.txt")));
	}

	@Test
	void instantUploadSavesRecordOfStoredContent() throws Exception {
		String md5 = DigestUtils.md5Hex("instant");
		// checkMd5 gives 0 before the upload and 1 after it.
		assertEquals(0, result(call("checkMd5", "fileMd5", md5)));
		String first = upload("instant", "i.txt");
		assertEquals(1, result(call("checkMd5", "fileMd5", md5)));
		// With fileExists=true, mergeChunks only records a new file from content already stored.
		// With file.duplicate unset, the copy gets its own filePath but holds the same bytes.
		String copy = call("mergeChunks", "fileMd5", md5, "filename", "copy.txt", "fileExists", "true").getContentAsString();
		assertNotEquals(filePath(first), filePath(copy));
		assertEquals("instant", read(copy));
	}

	@Test
	void downloadSendsBytesUnderOriginalName() throws Exception {
		MockHttpServletResponse response = call("download", "downloadId", id(upload("download", "d.txt")));
		// The name has no characters that need encoding, so it appears in the header unchanged.
		assertEquals("attachment;filename=d.txt", response.getHeader("Content-Disposition"));
		assertEquals("download", response.getContentAsString());
	}

	@Test
	void previewSendsImagesOnly() throws Exception {
		assertEquals("image", call("preview", "downloadId", id(upload("image", "p.png"))).getContentAsString());
		// A .txt upload gets an empty preview body, while the .png upload returns its bytes.
		assertEquals("", call("preview", "downloadId", id(upload("text", "p.txt"))).getContentAsString());
	}

	@Test
	void ueditorReadsOnlyInsideUploadFolder() throws Exception {
		String path = filePath(upload("editor", "e.png"));
		// The "?noCache=1" suffix on imagePath is expected to be stripped before the file is
		// looked up.
		assertEquals("editor", call("ueditor/preview", "imagePath", path + "?noCache=1").getContentAsString());
		assertEquals("editor", call("ueditor/download", "filePath", path).getContentAsString());
		// secret.txt sits in tempDir, one level above the upload folder, so "../secret.txt" points
		// just outside it. The empty body shows the read was refused.
		Files.write(tempDir.resolve("secret.txt"), "secret".getBytes());
		assertEquals("", call("ueditor/download", "filePath", "../secret.txt").getContentAsString());
	}

	@Test
	void deleteRemovesRecordsAndFiles() throws Exception {
		String one = upload("delete one", "1.txt");
		String two = upload("delete two", "2.txt");
		// Both IDs are sent in one comma-separated deleteIds value.
		assertEquals(1, result(call("delete", "deleteIds", id(one) + "," + id(two))));
		assertFalse(Files.exists(uploadPath(filePath(one))));
		assertFalse(Files.exists(uploadPath(filePath(two))));
		// After deletion, the MD5 no longer matches any record.
		assertEquals(0, result(call("checkMd5", "fileMd5", DigestUtils.md5Hex("delete one"))));
	}

	@Test
	void getImageAndGetFileSendBytes() throws Exception {
		String id = id(upload("raw", "r.jpg"));
		MockHttpServletResponse image = call("getImage", "id", id);
		// startsWith allows a charset suffix after the image/jpeg type that the .jpg name selects.
		assertTrue(image.getContentType().startsWith("image/jpeg"));
		assertEquals("raw", image.getContentAsString());
		assertEquals("raw", call("getFile", "id", id).getContentAsString());
	}

	@Test
	void dbChecksChunksAndStoresMergedChunksInDatabase() throws Exception {
		System.setProperty("file.saveType", "db");
		String md5 = uploadChunks("db chunked");
		// Chunk 10 of "db chunked" is its last 7 characters (10 minus 3).
		assertEquals(1, result(call("checkChunk", "fileMd5", md5, "chunk", "10", "chunkSize", "7")));
		String id = id(merge(md5, "c.txt"));
		// With db storage, nothing named after the MD5 remains under the upload folder after the
		// merge, and both download and getFile read the bytes from the database.
		assertFalse(Files.exists(uploadPath(md5)));
		assertEquals("db chunked", call("download", "downloadId", id).getContentAsString());
		assertEquals("db chunked", call("getFile", "id", id).getContentAsString());
	}

	@Test
	void dbInstantUploadCopiesStoredBytes() throws Exception {
		System.setProperty("file.saveType", "db");
		String md5 = uploadChunks("db instant");
		merge(md5, "i.txt");
		assertEquals(1, result(call("checkMd5", "fileMd5", md5)));
		String copy = call("mergeChunks", "fileMd5", md5, "filename", "copy.txt", "fileExists", "true").getContentAsString();
		// The copy made by mergeChunks returns the bytes of the stored original.
		assertEquals("db instant", call("getFile", "id", id(copy)).getContentAsString());
	}

	@Test
	void dbDeleteRemovesRecordsAndWantsIds() throws Exception {
		System.setProperty("file.saveType", "db");
		String md5 = uploadChunks("db delete");
		String id = id(merge(md5, "d.txt"));
		assertEquals(1, result(call("delete", "deleteIds", id)));
		assertEquals("", call("getFile", "id", id).getContentAsString());
		// Without deleteIds the request fails with -1.
		assertEquals(-1, result(call("delete")));
	}

	@Test
	void pathSegmentsAndMissingNamesAreRefused() throws Exception {
		// fileMd5 ".." with chunk "0" would point to upload/../0, which is tempDir/0; the check
		// below shows that nothing was written there. A chunk of ".." is refused the same way.
		assertEquals(-1, (int) JsonPath.read(upload("x", "blob", "fileMd5", "..", "chunk", "0"), "$.result"));
		assertEquals(-1, (int) JsonPath.read(upload("x", "blob", "fileMd5", "md5", "chunk", ".."), "$.result"));
		assertFalse(Files.exists(tempDir.resolve("0")));
		String md5 = uploadChunks("no name");
		// mergeChunks without a filename gives -1.
		assertEquals(-1, (int) JsonPath.read(call("mergeChunks", "fileMd5", md5).getContentAsString(), "$.result"));
		assertEquals(-1, result(call("delete")));
	}

	@Test
	void withoutDuplicatesRecordsShareTheOriginalPastItsDelete() throws Exception {
		// With file.duplicate=false, the disk copy reuses the original's filePath, and the file
		// stays readable through the copy after the original record is deleted.
		System.setProperty("file.duplicate", "false");
		String first = upload("shared", "s.txt");
		String copy = call("mergeChunks", "fileMd5", DigestUtils.md5Hex("shared"), "filename", "s2.txt", "fileExists", "true")
				.getContentAsString();
		assertEquals(filePath(first), filePath(copy));
		assertEquals(1, result(call("delete", "deleteIds", id(first))));
		assertEquals("shared", read(copy));
		// Changing saveType mid-test takes effect on the next request.
		System.setProperty("file.saveType", "db");
		String md5 = uploadChunks("db shared");
		String original = id(merge(md5, "o.txt"));
		copy = call("mergeChunks", "fileMd5", md5, "filename", "s.txt", "fileExists", "true").getContentAsString();
		// The db copy's filePath is the original's ID, the link that SELECT_SQL follows.
		// deleteInfo moves the bytes into the copy before the original row goes, so the copy still
		// downloads.
		assertEquals(original, filePath(copy));
		assertEquals(1, result(call("delete", "deleteIds", original)));
		assertEquals("db shared", call("download", "downloadId", id(copy)).getContentAsString());
	}

	/**
	 * 上传文件，params为参数名、值交替
	 */
	private String upload(String content, String name, String... params) throws Exception {
		// The multipart part is named "file", carries the given original name and has no content
		// type.
		MockHttpServletRequestBuilder request = multipart(URL + "upload")
				.file(new MockMultipartFile("file", name, null, content.getBytes()));
		return perform(request, params).getContentAsString();
	}

	/**
	 * 内容分为分片2和分片10上传，返回其MD5
	 */
	private String uploadChunks(String content) throws Exception {
		String md5 = DigestUtils.md5Hex(content);
		// Content is split after its third character, and each piece is sent with its own length
		// as chunkSize: "chunked" gives "chu" (3) and "nked" (4). Content needs at least 3
		// characters.
		upload(content.substring(0, 3), "blob", "fileMd5", md5, "chunk", "2", "chunkSize", "3");
		upload(content.substring(3), "blob", "fileMd5", md5, "chunk", "10", "chunkSize", String.valueOf(content.length() - 3));
		return md5;
	}

	private String merge(String md5, String filename) throws Exception {
		// Without fileExists, mergeChunks joins the stored chunks instead of reusing existing
		// content.
		return call("mergeChunks", "fileMd5", md5, "filename", filename).getContentAsString();
	}

	private MockHttpServletResponse call(String path, String... params) throws Exception {
		return perform(get(URL + path), params);
	}

	private MockHttpServletResponse perform(MockHttpServletRequestBuilder request, String... params) throws Exception {
		// params must have an even count; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getResponse();
	}

	private int result(MockHttpServletResponse response) throws Exception {
		return JsonPath.read(response.getContentAsString(), "$.result");
	}

	private String id(String json) {
		return JsonPath.read(json, "$.fileInfo.id");
	}

	private String filePath(String json) {
		return JsonPath.read(json, "$.fileInfo.filePath");
	}

	private Path uploadPath(String filePath) {
		// Valid only when filePath is a path under the upload folder, which holds for disk
		// storage.
		return tempDir.resolve("upload").resolve(filePath);
	}

	private String read(String json) throws Exception {
		// Decodes with the platform charset, which is enough for the ASCII test content.
		return new String(Files.readAllBytes(uploadPath(filePath(json))));
	}
}
