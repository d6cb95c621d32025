/*
 * Runs the 备份Q表存储目录 module on a temp folder holding one file, then checks that the folder is still
 * there but empty and that the backup folder holds exactly one timestamp-named copy with the
 * file's content.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 备份Q表存储目录: 目录按时间命名移入备份目录, 原处留空目录
 */
public class NDMoveBackupFolderTest {

	@Test
	public void movesFolderIntoBackupAndLeavesItEmpty() throws Exception {
		File dir = TaskServer.tempDir();
		File qtables = new File(dir, "Q表");
		FileUtils.writeStringToFile(new File(qtables, "QDO地址.xlsx"), "x", StandardCharsets.UTF_8);
		File backup = new File(dir, "backup");
		TaskServer.runTask("""
				{"taskname": "备份Q表存储目录", "datasources": {"reader": {"source_type": "no_data_module", "module_name": "备份Q表存储目录"}},
				"task": {"path": "%s", "backupPath": "%s"}}
				""".formatted(qtables.getPath(), backup.getPath()));

		assertTrue(qtables.isDirectory());
		assertEquals(0, qtables.list().length);
		File[] backups = backup.listFiles();
		assertEquals(1, backups.length);
		// The name is expected to be the source folder name, an underscore and 14 digits. A second
		// backup folder or other name would fail the count or this match.
		assertTrue(backups[0].getName(), backups[0].getName().matches("Q表_\\d{14}"));
		assertEquals("x", FileUtils.readFileToString(new File(backups[0], "QDO地址.xlsx"), StandardCharsets.UTF_8));
	}
}
