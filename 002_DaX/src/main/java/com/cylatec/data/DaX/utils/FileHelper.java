/*
 * Reads and writes text files and Java-serialized objects with Commons IO and object streams. Each
 * failure is logged as a warning and swallowed, so reads return null and writes return without
 * effect. Text uses UTF-8 unless a charset is given, and all four public write overloads pass
 * their defaults into one private method.
 */
package com.cylatec.data.DaX.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件读写工具
 */
public class FileHelper {

	private static Logger logger = Logger.getLogger(FileHelper.class.getSimpleName());

	/**
	 * 读取流里的全部文本(UTF-8), 流为空或读取失败返回null
	 */
	public static String readFile(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.log(Level.WARNING, "读取失败", e);
			return null;
		} finally {
			// The stream is closed on success, on failure and after a read error, so callers must
			// not reuse it afterwards.
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Returns null when the path is missing or unreadable, and the error is only logged.
	 */
	public static String ReadStringFromPath(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.log(Level.WARNING, "读取文件失败: " + path, e);
			return null;
		}
	}

	public static void WriteStrng2File(String text, String path) {
		WriteStrng2File(text, path, "utf-8", false, false);
	}

	public static void WriteStrng2File(String text, String path, String charset) {
		WriteStrng2File(text, path, charset, false, false);
	}

	public static void WriteStrng2File(String text, String path, boolean makeParentFolder) {
		WriteStrng2File(text, path, "utf-8", makeParentFolder, false);
	}

	public static void WriteStrng2File(String text, String path, boolean makeParentFolder, boolean append) {
		WriteStrng2File(text, path, "utf-8", makeParentFolder, append);
	}

	/**
	 * makeParentFolder false and append false are the defaults used by the shorter overloads.
	 */
	private static void WriteStrng2File(String text, String path, String charset, boolean makeParentFolder, boolean append) {
		File file = new File(path);
		try {
			// A bare file name has no parent, so the check is skipped. When the parent directory
			// is missing and makeParentFolder is false, the exception is caught below, so the
			// write is only logged and no file appears.
			if (!makeParentFolder && file.getParentFile() != null && !file.getParentFile().exists()) {
				throw new RuntimeException("目录不存在: " + file.getParent());
			}
			// With append false the file is replaced, and with true the text is added at its end;
			// Commons IO creates missing parent directories here.
			FileUtils.writeStringToFile(file, text, charset, append);
		} catch (Exception e) {
			logger.log(Level.WARNING, "写文件失败: " + path, e);
		}
	}

	/**
	 * Overwrites the file with one serialized object; on failure only a warning is logged.
	 */
	public static void SaveObject(Serializable obj, File file) {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
			oos.writeObject(obj);
		} catch (Exception e) {
			logger.log(Level.WARNING, "保存对象失败: " + file, e);
		}
	}

	/**
	 * Returns null on any failure, so callers cannot tell a stored null from a failed read, and
	 * they must cast the result themselves.
	 */
	public static Object GetObject(File file) {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
			return ois.readObject();
		} catch (Exception e) {
			logger.log(Level.WARNING, "读取对象失败: " + file, e);
			return null;
		}
	}
}
