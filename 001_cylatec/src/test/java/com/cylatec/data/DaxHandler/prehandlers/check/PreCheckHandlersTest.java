/*
 * Runs DaX tasks whose readers apply check prehandlers, then compares the CSV the writer produced
 * with the expected text. The static run helper builds the task JSON. It routes each requested
 * heading to itself, points a CSV writer with the same headings at out.csv in TaskServer's temp
 * directory, and reads the file back as GBK. The csv helper writes UTF-8 input for tests that read
 * a CSV file. Both helpers reuse fixed file names, so each call overwrites what the previous one
 * wrote. Other test classes in this package and its gender subpackage call these helpers.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 校验字段的模块: 结果写在"字段名状态"里; 检查时间格式只留下格式错的行
 */
public class PreCheckHandlersTest {

	/** 用datasources里的reader等跑任务, 按headings把结果写成csv并返回其内容 */
	public static String run(String datasources, String... headings) throws Exception {
		// The fixed name means concurrent runs would share one output file; each run replaces the
		// last result.
		File out = new File(TaskServer.tempDir(), "out.csv");
		JSONArray routers = new JSONArray();
		for (String heading : headings) {
			// Each heading becomes a router that copies the field of that name unchanged, so only
			// listed fields reach the writer.
			routers.add(JSONObject.parseObject("{\"from_path\": \"" + heading + "\", \"to_path\": \"" + heading + "\"}"));
		}
		// datasources is spliced in as the body of the datasources object, so callers pass bare
		// key/value pairs such as "reader": {...} with no outer braces. The writer gets the same
		// headings array, so column order follows the arguments.
		TaskServer.runTask("{\"taskname\": \"h9校验\", \"datasources\": {" + datasources + ", \"writter\": {\"source_type\": \"csv\", \"filename\": \""
				+ out.getPath() + "\", \"headings\": " + JSONArray.toJSONString(headings) + "}}, \"routers\": " + routers + "}");
		// Turning platform line separators into "\n" lets expected strings be written once for
		// both Windows and Unix.
		return FileUtils.readFileToString(out, Charset.forName("GBK")).replace(System.lineSeparator(), "\n");
	}

	/**
	 * Writes UTF-8, so readers of this file must declare "charset": "UTF-8".
	 */
	public static File csv(String content) throws Exception {
		File in = new File(TaskServer.tempDir(), "in.csv");
		FileUtils.writeStringToFile(in, content, StandardCharsets.UTF_8);
		return in;
	}

	@Test
	public void checksEachRowByItsRule() throws Exception {
		// h9-2 is built to fail every rule. 出生年 2999 is outside the 150-year window. 入院时间 is later
		// than its 出院时间. 性别 M is not in words. 血型 待查中 contains 待查. Both 身高 and 体重 are empty. 过敏史
		// is 有 while 过敏源 is empty.
		String out = run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "h9-1", "吸烟": "未提及", "性别": "男", "出生年": "1980", "入院时间": "2020-01-01", "出院时间": "2020-01-05", "血型": "A型",
						"身高": "170", "体重": "", "过敏史": "有", "过敏源": "青霉素", "用法": "PO", "频次": "每日三次", "疗程": "7天"},
					{"RID": "h9-2", "吸烟": "有", "性别": "M", "出生年": "2999", "入院时间": "2020-02-10", "出院时间": "2020-02-01", "血型": "待查中",
						"身高": "", "体重": "", "过敏史": "有", "过敏源": "", "用法": "吃", "频次": "10mg", "疗程": "7"}],
				"prehandlers": [
					{"校验未提及": {"title": "吸烟"}},
					{"校验存在且为固定值": {"title": "性别", "words": ["男", "女"]}},
					{"校验年份": {"title": "出生年", "ago": 150}},
					{"校验日期": {"title": "入院时间", "format": "yyyy-MM-dd", "later": [{"type": "data", "title": "出院时间", "format": "yyyy-MM-dd"}]}},
					{"校验特定值异常": {"title": "血型", "equalWords": ["不详"], "includeWords": ["待查"]}},
					{"校验同时为空": {"titles": ["身高", "体重"]}},
					{"校验不同时存在": {"title": "过敏史", "titles": ["过敏源"]}},
					{"校验用药方式": {"title": "用法"}},
					{"校验用药时间": {"title": "频次", "type": "频次"}},
					{"校验用药时间": {"title": "疗程", "type": "持续时间"}}]}
				""", "RID", "吸烟状态", "性别状态", "出生年状态", "入院时间状态", "血型状态", "身高状态", "体重状态", "过敏史状态", "过敏源状态", "用法状态",
				"频次状态", "疗程状态");
		// 吸烟 is Abnormal for h9-1 because its value is 未提及, and Normal for h9-2. The 过敏史 and 过敏源
		// columns stay empty for h9-1.
		assertEquals("RID,吸烟状态,性别状态,出生年状态,入院时间状态,血型状态,身高状态,体重状态,过敏史状态,过敏源状态,用法状态,频次状态,疗程状态\n"
				+ "h9-1,Abnormal,Normal,Normal,Normal,Normal,Normal,Normal,,,Normal,Normal,Normal\n"
				+ "h9-2,Normal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal,Abnormal\n", out);
	}

	@Test
	public void checksRowsOfThePatientInCheckFile() throws Exception {
		// P1 has three events in 入院, 手术, 出院 order with one diagnosis. P2 has two diagnoses, and
		// its 出院 date is earlier than its 入院 date.
		File in = csv("PID,事件,时间,诊断\nP1,入院,2020-01-01,高血压\nP1,手术,2020-01-03,高血压\nP1,出院,2020-01-10,\n"
				+ "P2,入院,2020-02-05,糖尿病\nP2,出院,2020-02-01,冠心病\n");
		String out = run("""
				"pre_readers": {"checkFile": {"source_type": "csv", "filename": "%1$s", "charset": "UTF-8"}},
				"reader": {"source_type": "csv", "filename": "%1$s", "charset": "UTF-8", "prehandlers": [
					{"校验不同异常": {"title": "诊断", "unique": "PID"}},
					{"校验时间顺序异常": {"title": "事件", "unique": "PID", "time": "时间", "format": "yyyy-MM-dd", "sequences": ["入院", "手术", "出院"]}}]}
				""".formatted(in.getPath()), "PID", "诊断状态", "事件状态");
		// P2有两种诊断, 出院早于入院
		assertEquals("PID,诊断状态,事件状态\nP1,Normal,Normal\nP1,Normal,Normal\nP1,Normal,Normal\nP2,Diff,Abnormal\nP2,Diff,Abnormal\n", out);
	}

	@Test
	public void timeFormatKeepsOnlyBadFormats() throws Exception {
		// R1 has a valid timestamp and drops out. R3 holds only 未提及, so it is skipped and also
		// dropped. R2's slash date and R4's 出院时间 九号 keep those rows. Only 时间 is written, so R4
		// shows 未提及.
		String out = run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "时间": "2020-01-01 10:00:00"}, {"RID": "R2", "时间": "2020/01/01"},
					{"RID": "R3", "时间": "未提及"}, {"RID": "R4", "时间": "未提及", "出院时间": "九号"}],
					"prehandlers": [{"检查时间格式": {"titles": ["时间", "出院时间"]}}]}
				""", "RID", "时间");
		// 不详的值不查格式, 只跳过该字段
		assertEquals("RID,时间\nR2,2020/01/01\nR4,未提及\n", out);
	}
}
