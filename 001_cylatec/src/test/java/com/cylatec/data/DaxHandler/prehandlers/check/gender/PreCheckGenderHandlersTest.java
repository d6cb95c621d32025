/*
 * Feeds one CSV to both the checkFile pre-reader and the main reader. 校验多行唯一 codes each row by how
 * many 性别 and 中心 values its PID has, and 性别单行自检 codes it from 性别 and the anchor-area entity count.
 * Only rows whose 记录类型 passes logFilter reach the writer.
 */
package com.cylatec.data.DaxHandler.prehandlers.check.gender;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaxHandler.prehandlers.check.PreCheckHandlersTest;

import java.io.File;

import org.junit.Test;

/**
 * 校验多行唯一: 按PID汇总checkFile里的性别、中心个数给C码; 性别单行自检: 按性别和锚点区域实体个数给S码, 不在logFilter里的行不往下传
 */
public class PreCheckGenderHandlersTest {

	@Test
	public void codesGenderByPatientAndByRow() throws Exception {
		// R5 is a 病程记录, outside the logFilter list, so it is missing from the output even though
		// it counts toward P2.
		File in = PreCheckHandlersTest.csv("RID,PID,中心,记录类型,锚点区域,性别,锚点区域实体结果个数\n"
				+ "R1,P1,甲,入院记录,性别：男,男,1\nR2,P1,乙,出院记录,性别：男,男,2\nR3,P2,甲,入院记录,性别：女,女,1\n"
				+ "R4,P2,甲,出院记录,性别,未提及,1\nR5,P2,甲,病程记录,性别：男,男,1\n");
		String out = PreCheckHandlersTest.run("""
				"pre_readers": {"checkFile": {"source_type": "csv", "filename": "%1$s", "charset": "UTF-8"}},
				"reader": {"source_type": "csv", "filename": "%1$s", "charset": "UTF-8", "prehandlers": [
					{"校验多行唯一": {"titles": ["性别", "中心"], "unique": "PID", "checkHead": "性别多行自检"}},
					{"性别单行自检": {"checkHead": "性别单行自检", "logFilter": {"filterTitile": "记录类型", "filters": ["入院记录", "出院记录"]}}}]}
				""".formatted(in.getPath()), "RID", "性别多行自检", "性别单行自检");
		// P1 spans centres 甲 and 乙 and gets C1 on both rows. P2 gets C2. R2 with two entities gets
		// S3, and R4 with 未提及 and a bare 性别 anchor gets S2.
		assertEquals("RID,性别多行自检,性别单行自检\nR1,C1,S0\nR2,C1,S3\nR3,C2,S0\nR4,C2,S2\n", out);
	}
}
