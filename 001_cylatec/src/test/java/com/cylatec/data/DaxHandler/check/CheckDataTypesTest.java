/*
 * Runs each check type of the single-row (单行自检) and multi-row (多行自检) prehandlers on small
 * debug-reader tasks through PreCheckHandlersTest.run, then compares the CSV returned for the
 * named columns. Types that need lookups get Mongo query readers on local collections, which the
 * test or the static block fills first. Each expected string has a header line, then one line per
 * debug_doc row in input order, with values that contain commas quoted.
 */
package com.cylatec.data.DaxHandler.check;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;
import com.cylatec.data.DaxHandler.prehandlers.check.PreCheckHandlersTest;

import java.time.LocalDate;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * 单行自检、多行自检的各类型(性别、出生年、有无、记录时间戳、规则): 单行给S码, 多行按PID汇总给C码
 */
public class CheckDataTypesTest {

	/**
	 * The multi-row check, grouped by PID over 性别 and 中心, gives the same C code to all rows of one
	 * patient: P1's rows both get C0 and P2's rows both get C1.
	 */
	@Test
	public void gender() throws Exception {
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "中心": "甲", "记录类型": "入院记录", "锚点区域": "男", "性别": "男", "锚点区域实体结果个数": 1},
					{"RID": "R2", "PID": "P1", "中心": "甲", "记录类型": "出院记录", "锚点区域": "不详", "性别": "不详", "锚点区域实体结果个数": 1},
					{"RID": "R3", "PID": "P2", "中心": "甲", "记录类型": "出院记录", "锚点区域": "性别", "性别": "未提及", "锚点区域实体结果个数": 0},
					{"RID": "R4", "PID": "P2", "中心": "乙", "记录类型": "入院记录", "锚点区域": "女", "性别": "女", "锚点区域实体结果个数": 1}],
				"prehandlers": [{"单行自检": {"type": "性别", "resultName": "性别单行"}},
					{"多行自检": {"type": "性别", "titles": ["性别", "中心"], "unique": "PID", "resultName": "性别多行"}}]}
				""", "RID", "性别单行", "性别多行");
		assertEquals("RID,性别单行,性别多行\nR1,S0,C0\nR2,S1,C0\nR3,S4,C1\nR4,S0,C1\n", out);
	}

	@Test
	public void address() throws Exception {
		// Besides 地址单行, the address type writes status columns for each field (现住址状态, 籍贯状态) and a
		// multi-row result column for each field, and those are what this test reads.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "中心": "甲", "记录类型": "入院记录", "现住址": "湖南省", "籍贯": "长沙市", "出生地": "未提及"},
					{"RID": "R2", "PID": "P1", "中心": "甲", "记录类型": "出院记录", "现住址": "广东省", "籍贯": "湖南省", "出生地": "未提及", "锚点区域实体结果个数": 0}],
				"prehandlers": [{"单行自检": {"type": "地址", "resultName": "地址单行"}},
					{"多行自检": {"type": "地址", "unique": "PID", "check": "中心", "resultName": "地址多行"}}]}
				""", "RID", "现住址状态", "籍贯状态", "地址单行", "现住址多行自检结果", "籍贯多行自检结果");
		// 长沙市不是省份; P1的现住址有两个省份
		assertEquals("RID,现住址状态,籍贯状态,地址单行,现住址多行自检结果,籍贯多行自检结果\nR1,S0,S1,S0,C1,C0\nR2,S0,S0,S0,C1,C0\n", out);
	}

	@Test
	public void birthYear() throws Exception {
		// No resultName is set on the single-row check, so its result is read from 出生年状态, the
		// title followed by 状态. "time" gives the date format of 记录时间戳, from which the age in 原值 is
		// turned into a birth year.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "中心": "甲", "出生年": "1980", "类型": "出生日期", "原值": "1980-05-01", "记录时间戳": "2020-01-01"},
					{"RID": "R2", "PID": "P1", "中心": "甲", "出生年": "1983", "类型": "年龄", "原值": "30", "记录时间戳": "2020-01-01"},
					{"RID": "R3", "PID": "P2", "中心": "甲", "出生年": "1850", "类型": "年龄", "原值": "未提及", "记录时间戳": "2020-01-01"},
					{"RID": "R4", "PID": "P2", "中心": "乙", "出生年": "未提及", "类型": "年龄", "原值": "未提及", "记录时间戳": "2020-01-01"}],
				"prehandlers": [{"单行自检": {"type": "出生年", "title": "出生年", "checkTitle": "原值", "typeTitle": "类型", "time": {"记录时间戳": "yyyy-MM-dd"}}},
					{"多行自检": {"type": "出生年", "title": "出生年", "yearDValue": 5, "startYear": 1900, "check": "中心", "resultName": "出生年多行"}}]}
				""", "RID", "出生年状态", "出生年多行");
		// R2: 2020年30岁即1990年生, 与1983相差过大; P1两个出生年相差3年; P2没有合理的出生年且有两个中心
		assertEquals("RID,出生年状态,出生年多行\nR1,S0,C1\nR2,S3,C1\nR3,S4,C7\nR4,S1,C7\n", out);
	}

	@Test
	public void haveOrNot() throws Exception {
		// The 有无 check takes the row's RID, finds the query-reader document whose recordid
		// matches, and searches its 全文 field for "烟". This insert gives R3 that text.
		TaskServer.mongo().getCollection("h9_have_records").insertOne(new Document("recordid", "R3").append("全文", "吸烟20年"));
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "中心": "甲", "记录类型": "入院记录", "吸烟": "有", "锚点区域实体结果个数": 1},
					{"RID": "R2", "PID": "P1", "中心": "甲", "记录类型": "出院记录", "吸烟": "有", "锚点区域实体结果个数": 2},
					{"RID": "R3", "PID": "P2", "中心": "甲", "记录类型": "入院记录", "吸烟": "未提及", "锚点区域实体结果个数": 0},
					{"RID": "R4", "PID": "P2", "中心": "乙", "记录类型": "出院记录", "吸烟": "未提及", "锚点区域实体结果个数": 1},
					{"RID": "R5", "PID": "P2", "中心": "乙", "记录类型": "入院记录", "吸烟": "偶尔", "锚点区域实体结果个数": 1}],
				"prehandlers": [{"单行自检": {"type": "有无", "title": "吸烟", "uniquePath": "RID", "searchPath": "全文", "searchKey": "烟", "uniqueSearchPath": "recordid"}},
					{"多行自检": {"type": "有无", "title": "吸烟", "check": "中心", "resultName": "吸烟多行"}}]},
				"query_reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_have_records"}
				""", "RID", "吸烟状态", "吸烟多行");
		// R3: 入院记录未提及, 但原文里有"烟"
		assertEquals("RID,吸烟状态,吸烟多行\nR1,S0,C0\nR2,S4,C0\nR3,S3,C5\nR4,S2,C5\nR5,S1,C5\n", out);
	}

	@Test
	public void recordTimestamp() throws Exception {
		// The rows cover a timestamp two hours after its related time point (R1), two months
		// before it (R2), a related point in 1800 (R3), a date in another format (R4) and a no-say
		// timestamp (R5), and each gets a different S code.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "记录时间戳": "2020-01-01 10:00:00", "关联诊疗时点": "2020-01-01 08:00:00"},
					{"RID": "R2", "PID": "P1", "记录时间戳": "2020-01-01 10:00:00", "关联诊疗时点": "2020-03-01 10:00:00"},
					{"RID": "R3", "PID": "P1", "记录时间戳": "2020-01-01 10:00:00", "关联诊疗时点": "1800-01-01 00:00:00"},
					{"RID": "R4", "PID": "P2", "记录时间戳": "2020年1月1日", "关联诊疗时点": "未提及"},
					{"RID": "R5", "PID": "P2", "记录时间戳": "未提及", "关联诊疗时点": "未提及"}],
				"prehandlers": [{"单行自检": {"type": "记录时间戳", "title": "记录时间戳", "check": "关联诊疗时点", "time_range": 100, "error_value": 1,
					"ratio": 0.5, "resultName": "时间戳自检"}}]}
				""", "RID", "时间戳自检");
		assertEquals("RID,时间戳自检\nR1,S0\nR2,S6\nR3,S3\nR4,S7\nR5,S2\n", out);
		// 不配参数时用默认值(10年, 1天); 没有关联诊疗时点的行不查差值
		String day = LocalDate.now().minusDays(30).toString();
		// The date is set to 30 days before today so the row stays recent whatever day the test
		// runs. %1$s puts the same date in every slot, R1's related point is one hour earlier, and
		// R2 has none.
		out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "记录时间戳": "%1$s 10:00:00", "关联诊疗时点": "%1$s 09:00:00"}, {"RID": "R2", "PID": "P1", "记录时间戳": "%1$s 10:00:00"}],
				"prehandlers": [{"单行自检": {"type": "记录时间戳", "title": "记录时间戳", "check": "关联诊疗时点", "resultName": "时间戳自检"}}]}
				""".formatted(day), "RID", "时间戳自检");
		assertEquals("RID,时间戳自检\nR1,S0\nR2,S0\n", out);
	}

	@Test
	public void rule() throws Exception {
		// The rule map is result column to {label: condition}. With isOnlyCode only one label is
		// written (诊断自检); without it, all matching labels are joined by a comma (诊断标记). P2 has 糖尿病
		// and 冠心病, two distinct values, so D2 and 多诊断. R5 has no diagnosis, which matches eq "未提及"
		// and gives D1. "!$性别" inverts the test, so 非男 goes to R2 and to the rows with no gender.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "PID": "P1", "诊断名称": "高血压", "性别": "男"}, {"RID": "R2", "PID": "P1", "诊断名称": "高血压", "性别": "女"},
					{"RID": "R3", "PID": "P2", "诊断名称": "糖尿病"}, {"RID": "R4", "PID": "P2", "诊断名称": "冠心病"}, {"RID": "R5", "PID": "P3"}],
				"prehandlers": [{"多行自检": {"type": "规则", "title": "诊断名称", "rule": {
					"诊断自检": {"isOnlyCode": true, "D1": {"$诊断名称": {"eq": "未提及"}}, "D2": {"PID>$诊断名称": {"distinct": {"size": {"gt": 1}}}}, "D0": true},
					"诊断标记": {"有诊断": {"$诊断名称": {"ne": "未提及"}}, "多诊断": {"PID>$诊断名称": {"distinct": {"size": {"gt": 1}}}}}}}},
					{"单行自检": {"type": "规则", "title": "性别", "rule": {"性别标记": {"非男": {"!$性别": {"eq": "男"}}}}}}]}
				""", "RID", "诊断自检", "诊断标记", "性别标记");
		assertEquals("RID,诊断自检,诊断标记,性别标记\nR1,D0,有诊断,\nR2,D0,有诊断,非男\nR3,D2,\"有诊断,多诊断\",非男\nR4,D2,\"有诊断,多诊断\",非男\nR5,D1,,非男\n", out);
	}

	@Test
	public void ruleFieldsAndDefine() throws Exception {
		// R1 scores "90" against its own pass "60" and gets 及格. R2 fails both the 甲 brand branch
		// and the score < 0 branch of the or. The JS function receives the defined n, and only
		// "高血压" returns true.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "诊断名称": "高血压", "score": "90", "brand": "甲", "pass": "60"},
					{"RID": "R2", "诊断名称": "糖尿病", "score": "50", "brand": "乙", "pass": "60"}],
				"prehandlers": [{"单行自检": {"type": "规则", "title": "诊断名称", "rule": {"及格": {"是": {"$score": {"gt_": "$pass"}}},
					"标记": {"甲": {"or": {"$brand": {"eq": "甲"}, "$score": {"lt": 0}}}},
					"高": {"是": {"define": {"n": "$诊断名称"}, "JS": "function(d) {return d.get('n') == '高血压';}"}}}}}]}
				""", "RID", "及格", "标记", "高");
		// 字段名含or/and的是字段条件; gt_比较行内的值; define每行重新取值
		assertEquals("RID,及格,标记,高\nR1,是,甲,是\nR2,,,\n", out);
	}

	@Test
	public void marryMoreRow() throws Exception {
		// "time" parses 记录时间戳 so rows can be ordered by date, and the single C1 is shared by all
		// three rows of P1.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "PID": "P1", "中心": "甲", "婚姻状况": "已婚", "记录时间戳": "2020-01-01"},
					{"RID": "R2", "PID": "P1", "中心": "甲", "婚姻状况": "未婚", "记录时间戳": "2021-01-01"}, {"RID": "R3", "PID": "P1", "中心": "甲", "婚姻状况": "未婚"}],
				"prehandlers": [{"多行自检": {"type": "婚姻", "title": "婚姻状况", "time": {"记录时间戳": "yyyy-MM-dd"}, "resultName": "婚姻多行"}}]}
				""", "RID", "婚姻多行");
		// 已婚早于未婚; 没有时间的未婚行不算
		assertEquals("RID,婚姻多行\nR1,C1\nR2,C1\nR3,C1\n", out);
	}

	@Test
	public void ruleArrays() throws Exception {
		// P1 holds [高血压, 高血压, 糖尿病]. "re" removes every 高血压 and leaves [糖尿病], so 只剩糖尿病 matches.
		// aalleq matches the same values in any order, so 相同 holds for P1 but not for P2 [高血压,
		// 糖尿病], which has one 高血压 fewer.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "PID": "P1", "诊断名称": "高血压"}, {"RID": "R2", "PID": "P1", "诊断名称": "高血压"},
					{"RID": "R3", "PID": "P1", "诊断名称": "糖尿病"}, {"RID": "R4", "PID": "P2", "诊断名称": "高血压"}, {"RID": "R5", "PID": "P2", "诊断名称": "糖尿病"}],
				"prehandlers": [{"多行自检": {"type": "规则", "title": "诊断名称", "rule": {"数组标记": {
					"只剩糖尿病": {"PID>$诊断名称": {"re": ["高血压"], "aalleq": ["糖尿病"]}},
					"相同": {"PID>$诊断名称": {"aalleq": ["糖尿病", "高血压", "高血压"]}}, "不同": {"PID>$诊断名称": {"ane": ["高血压", "高血压"]}}}}}}]}
				""", "RID", "数组标记");
		// 重复的元素逐个比对
		assertEquals("RID,数组标记\nR1,\"只剩糖尿病,相同,不同\"\nR2,\"只剩糖尿病,相同,不同\"\nR3,\"只剩糖尿病,相同,不同\"\nR4,\"只剩糖尿病,不同\"\nR5,\"只剩糖尿病,不同\"\n", out);
	}

	/** 规则的诊断、用药、化验类型到query_reader的字典表里比对编码 */
	static final String DICT = "\"query_reader\": {\"source_type\": \"mongodb\", \"db_conf\": \"local\", \"tablename\": \"h9_rule_dict\"}";

	static {
		try {
			// Fills h9_rule_dict once, when the class loads and before any test, with the
			// diagnosis, medicine and lab rows that DICT points to. The checked exception is
			// wrapped because a static initializer cannot throw one.
			TaskServer.mongo().getCollection("h9_rule_dict").insertMany(Arrays.asList(
					new Document("原抓取诊断名称", "高血压").append("原抓取诊断ICD-10主码", "I10"),
					new Document("原抓取诊断名称", "感冒").append("原抓取诊断ICD-10主码", "J00").append("原抓取诊断ICD-10出处", "/"),
					new Document("药物名称", "阿司匹林").append("原抓取用药ATC", "B01AC06"),
					new Document("原抓取化验名称", "白细胞").append("标准化验名", "白细胞计数")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void ruleDiagnose() throws Exception {
		// Labels are tried in the order E2, E1, E0. R1's I10 equals the dictionary code and gets
		// E2, and R2's I11 differs and gets E1. R4's 肺炎 is not in the dictionary and gets E0. R3
		// also expects E0, although the dictionary lists 感冒 with 出处 "/".
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "诊断名称": "高血压", "ICD-10主码": "I10"},
					{"RID": "R2", "诊断名称": "高血压", "ICD-10主码": "I11"}, {"RID": "R3", "诊断名称": "感冒", "ICD-10主码": "I10"}, {"RID": "R4", "诊断名称": "肺炎"}],
				"prehandlers": [{"单行自检": {"type": "诊断", "title": "诊断名称", "rule": {"诊断编码": {"isOnlyCode": true,
					"E2": {"$诊断名称": {"eqInDB": ["ICD-10主码"]}}, "E1": {"$诊断名称": {"neInDB": ["ICD-10主码"]}}, "E0": {"$诊断名称": {"notInDB": ["ICD-10主码"]}}}}}}]},
				""" + DICT, "RID", "诊断编码");
		assertEquals("RID,诊断编码\nR1,E2\nR2,E1\nR3,E0\nR4,E0\n", out);
	}

	@Test
	public void ruleMedicine() throws Exception {
		// The 入院记录 rows give a no-say ratio of 1/2 = 0.5 > 0.3, so R1 gets M2 although its ATC
		// matches. Over all five rows the ratio would be 0.2, so it is taken within the rows of
		// one record type. R3's B01AC07 differs from B01AC06 and gets M1.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "记录类型": "入院记录", "用药名称": "阿司匹林", "ATC": "B01AC06"},
					{"RID": "R2", "记录类型": "入院记录", "用药名称": "未提及"}, {"RID": "R3", "记录类型": "出院记录", "用药名称": "阿司匹林", "ATC": "B01AC07"},
					{"RID": "R4", "记录类型": "出院记录", "用药名称": "阿司匹林", "ATC": "B01AC06"}, {"RID": "R5", "记录类型": "病程记录", "用药名称": "阿司匹林", "ATC": "B01AC06"}],
				"prehandlers": [{"多行自检": {"type": "用药", "title": "用药名称", "rule": {"用药编码": {"isOnlyCode": true,
					"M1": {"$用药名称": {"neInDB": ["ATC"]}}, "M2": {"$noSayRatio": {"gt": 0.3}}, "M0": true}}}}]},
				""" + DICT, "RID", "用药编码");
		// 入院记录一半未提及用药
		assertEquals("RID,用药编码\nR1,M2\nR2,M2\nR3,M1\nR4,M0\nR5,M0\n", out);
	}

	@Test
	public void ruleLaboratory() throws Exception {
		// Derived columns: "12.5" gives 定量 and "阴性" gives 定性; "↑" gives 升高, "偏离" gives 其他 and no
		// mark gives 未提及. R2 meets both conditions of L1, and R3's 血小板 differs from the
		// dictionary's 白细胞计数, giving L2.
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "化验名称": "白细胞", "化验结果": "12.5", "化验异常": "↑", "标准化验名": "白细胞计数"},
					{"RID": "R2", "化验名称": "白细胞", "化验结果": "12.5", "化验异常": "偏离", "标准化验名": "白细胞计数"},
					{"RID": "R3", "化验名称": "白细胞", "化验结果": "阴性", "标准化验名": "血小板"}],
				"prehandlers": [{"单行自检": {"type": "化验", "title": "化验名称", "rule": {"化验自检": {"isOnlyCode": true,
					"L1": {"$化验结果类型": {"eq": "定量"}, "$化验异常类": {"eq": "其他"}}, "L2": {"$化验名称": {"neInDB": ["标准化验名"]}}, "L0": true}}}}]},
				""" + DICT, "RID", "化验结果类型", "化验异常类", "化验自检");
		assertEquals("RID,化验结果类型,化验异常类,化验自检\nR1,定量,升高,L0\nR2,定量,其他,L1\nR3,定性,未提及,L2\n", out);
	}

	@Test
	public void ruleSymptom() throws Exception {
		// The two code tables are passed as named query_readers. zzCode and bwCode come out as 2
		// when the row's code equals the inserted one (R1), 1 when it differs (R2), and 0 when
		// there is no 部位中心词 or no table. Z1 fires on zzCode "1".
		TaskServer.mongo().getCollection("h9_zz_codes").insertOne(new Document("type", "功能形态词").append("功能/形态中心词", "痛").append("code", "ZZ01"));
		TaskServer.mongo().getCollection("h9_bw_codes").insertOne(new Document("type", "中心词").append("部位中心词", "头").append("code", "BW01"));
		String out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [
					{"RID": "R1", "功能/形态中心词": "痛", "功能/形态编码": "ZZ01", "部位中心词": "头", "部位中心词编码": "BW01", "症状时间": "2020-01-01 00:00:00"},
					{"RID": "R2", "功能/形态中心词": "痛", "功能/形态编码": "ZZ99", "部位中心词": "头", "部位中心词编码": "BW02", "症状时间": "2020-01-01 00:00:00"},
					{"RID": "R3", "功能/形态中心词": "痛", "功能/形态编码": "ZZ01", "症状时间": "2020-01-01 00:00:00", "出生年": "2021", "系统单行自检代码（出生年）": "S0"}],
				"prehandlers": [{"单行自检": {"type": "症状", "title": "功能/形态中心词", "rule": {"症状自检": {"isOnlyCode": true,
					"Z1": {"$zzCode": {"eq": "1"}}, "Z2": {"$isInTimeRange": {"eq": "false"}}, "Z0": true}}}}]},
				"query_readers": {"症状编码": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_zz_codes"},
					"部位编码": {"source_type": "mongodb", "db_conf": "local", "tablename": "h9_bw_codes"}}
				""", "RID", "zzCode", "bwCode", "症状自检");
		// R2编码对不上; R3症状时间不晚于出生年
		assertEquals("RID,zzCode,bwCode,症状自检\nR1,2,2,Z0\nR2,1,1,Z1\nR3,2,0,Z2\n", out);
		// 没配编码表时不比对编码
		out = PreCheckHandlersTest.run("""
				"reader": {"source_type": "debug", "debug_doc": [{"RID": "R1", "功能/形态中心词": "痛", "部位中心词": "头", "症状时间": "2020-01-01 00:00:00"}],
				"prehandlers": [{"单行自检": {"type": "症状", "title": "功能/形态中心词", "rule": {"症状自检": {"isOnlyCode": true, "Z1": {"$zzCode": {"eq": "1"}}, "Z0": true}}}}]}
				""", "RID", "zzCode", "bwCode", "症状自检");
		assertEquals("RID,zzCode,bwCode,症状自检\nR1,0,0,Z0\n", out);
	}
}
