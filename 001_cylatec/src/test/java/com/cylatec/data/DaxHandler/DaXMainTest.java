/*
 * Runs DaXMain with no arguments and compares the GBK-encoded CSV it writes with the expected
 * diagnosis check rows.
 */
package com.cylatec.data.DaxHandler;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.DaXMain;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * DaXMain运行一个任务文件(带handler库): ./debug_requests/checks/r_测试校验诊断2.json
 */
public class DaXMainTest {

	@Test
	public void runsTheTaskFile() throws Exception {
		File out = new File("./debug_requests/checks/out/诊断校验结果.csv");
		// Deleted first so that a file left by an earlier run cannot pass the check.
		out.delete();
		DaXMain.main(new String[0]);
		assertEquals("病人ID,诊断名称,诊断名称状态\nP001,高血压,Normal\nP002,,Abnormal\n".replace("\n", System.lineSeparator()),
				FileUtils.readFileToString(out, Charset.forName("GBK")));
	}
}
