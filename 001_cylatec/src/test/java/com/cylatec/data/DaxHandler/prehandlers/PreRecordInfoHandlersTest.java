/*
 * Feeds lists of record documents through PreFieldHandlersTest.runToMongo with one prehandler
 * each. The returned documents are inspected in input order. The handlers add a derived marriage
 * entry to 基本信息 and choose a record timestamp from all candidate time types. They also derive a
 * birth date from birth-date text, from parsed source positions, or from an age with a record
 * timestamp, and from age with admission or discharge dates.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylatec.data.DaX.TaskServer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

/**
 * 病历基本信息的预处理器: 婚否、记录时间戳、出生日期
 */
public class PreRecordInfoHandlersTest {

	@Test
	public void marriageIsTakenFromBasicInfoOrMarriageHistory() throws Exception {
		// Six records: a 婚姻状况 entry in 基本信息; an empty 婚否 plus a 婚育史 entry; no marriage data; a 婚育史
		// entry without 婚否; a 婚否 entry without content; and no 基本信息 array at all.
		ArrayList<Document> docs = PreFieldHandlersTest.runToMongo("h8_marriage", """
				[{"基本信息": [{"基本信息": "姓名", "基本信息内容": "张三"},
					{"基本信息": "婚姻状况", "基本信息内容": "已婚", "上下文": "婚姻状况：已婚", "段落标题": "一般情况", "基本信息内容开始位置": "5"}]},
				{"基本信息": [{"基本信息": "婚否", "基本信息内容": ""}],
					"婚育史": [{"婚否": "未婚", "上下文": "未婚未育", "段落标题": "婚育史", "婚否开始位置": "0"}]},
				{"基本信息": [{"基本信息": "姓名", "基本信息内容": "李四"}]},
				{"基本信息": [{"基本信息": "姓名", "基本信息内容": "王五"}], "婚育史": [{"上下文": "育1子"}]},
				{"基本信息": [{"基本信息": "婚否"}]}, {"婚育史": [{"婚否": "已婚"}]}]""", "[{\"预处理婚否\": {\"data_path\": \"基本信息\"}}]");

		// 没有婚否内容的照样往下找, 没有基本信息数组的原样留下
		assertNull(docs.get(5).get("基本信息"));
		// For the first two records the appended last entry is the derived one, with value,
		// context, section title and start position. For the next three the last entry stays the
		// input's own last entry.
		String[] expected = { "已婚 婚姻状况：已婚 一般情况 5", "未婚 未婚未育 婚育史 0", "姓名", "姓名", "婚否" };
		for (int i = 0; i < expected.length; i++) {
			List<Document> infos = docs.get(i).getList("基本信息", Document.class);
			Document last = infos.get(infos.size() - 1);
			// When the last entry is named 预处理得到的婚否 its four fields are joined; otherwise only its
			// 基本信息 name is compared.
			assertEquals(expected[i], last.get("基本信息").equals("预处理得到的婚否") ? last.get("基本信息内容") + " " + last.get("上下文") + " "
					+ last.get("段落标题") + " " + last.get("基本信息内容开始位置") : last.get("基本信息"));
		}
	}

	@Test
	public void recordDatePrefersTypesWithinTimeRange() throws Exception {
		// Computed from today's date so it stays recent whenever the test runs, unlike the fixed
		// 2001 record date.
		String recent = LocalDate.now().minusYears(1) + " 08:00:00";
		ArrayList<Document> docs = PreFieldHandlersTest.runToMongo("h8_record_date", """
				[{"recordType": "入院记录", "基本信息": [{"基本信息": "记录日期", "时间": "2001-01-01 08:00:00"},
					{"基本信息": "入院日期", "时间": "%s"}, {"基本信息": "病史采集日期", "时间": ""}]},
				{"recordType": "出院记录", "基本信息": [{"基本信息": "出院日期", "时间": "2010-01-10 10:00:00"}]},
				{"recordType": "出院记录"}]""".formatted(recent),
				"[\"查找记录时间戳\"]");

		// For an admission record the recent admission date is chosen over the older record date.
		Document admission = (Document) docs.get(0).get("生成_记录时间戳");
		assertEquals(recent + " 入院时间", admission.get("时间") + " " + admission.get("时间戳取值类型"));
		ArrayList<String> all = new ArrayList<String>();
		for (Document type : admission.getList("所有时间类型", Document.class)) {
			all.add(type.get("时间戳取值类型") + "=" + type.get("时间"));
		}
		// 所有时间类型 lists four types in a fixed order, with empty or missing times given as null.
		assertEquals("[入院时间=" + recent + ", 出院时间=null, 记录时间=2001-01-01 08:00:00, 采集时间=null]", all.toString());
		Document discharge = (Document) docs.get(1).get("生成_记录时间戳");
		// The discharge record's only date is chosen even though it is not recent.
		assertEquals("2010-01-10 10:00:00 出院时间", discharge.get("时间") + " " + discharge.get("时间戳取值类型"));
		// 没有基本信息的只有空的各时间类型
		assertEquals(4, ((Document) docs.get(2).get("生成_记录时间戳")).getList("所有时间类型", Document.class).size());
	}

	@Test
	public void birthDayFromBirthDateTextOrAgeAndRecordTime() throws Exception {
		// R2's timestamp comes from the QDO记录时间戳 query reader: 2020-06-01 09:00:00 minus 40 years
		// gives 1980-06-01 09:00:00.
		TaskServer.mongo().getCollection("h8_qdo_timestamp").insertOne(new Document("RID", "R2").append("最终-记录时间戳", "2020-06-01 09:00:00"));
		ArrayList<Document> docs = PreFieldHandlersTest.runToMongo("h8_birthday", """
				[{"recordid": "R1", "recordType": "入院记录", "基本信息": [{"基本信息": "出生日期", "基本信息内容": "1980年5月1日", "时间": "1980-05-01"}]},
				{"recordid": "R2", "recordType": "入院记录", "基本信息": [{"基本信息": "年龄", "基本信息内容": "40岁"}]},
				{"recordid": "R3", "recordType": "入院记录", "基本信息": [{"基本信息": "患者年龄", "基本信息内容": "30岁"},
					{"基本信息": "记录日期", "时间": "2021-03-02 08:00:00"}]},
				{"recordid": "R4", "recordType": "入院记录", "基本信息": [{"基本信息": "出生日期", "基本信息内容": "不详", "时间": ""}],
					"原文位置": [{"word": "出生日期", "nature": "段落标题"}, {"word": "：", "nature": "w"},
						{"word": "1975年3月", "nature": "时间", "dates": "[1975-03-01]"}]},
				{"recordid": "R5", "recordType": "入院记录", "基本信息": [{"基本信息": "出生日期", "基本信息内容": "80年5月1日"}],
					"原文位置": [{"word": "出生日期", "nature": "段落标题"}, {"word": "1980年5月1日", "nature": "时间", "dates": "[1980-05-01]"}]},
				{"recordid": "R6", "recordType": "病程记录", "基本信息": [{"基本信息": "年龄", "基本信息内容": "50岁"}]}]""",
				"[\"查找患者年龄\"]", """
				"query_readers": {"QDO记录时间戳": {"source_type": "mongodb", "db_conf": "local", "tablename": "h8_qdo_timestamp"}},""");

		// R3 uses its own 记录日期 2021-03-02 minus 30 years. R4's empty time falls back to the date
		// parsed after the 出生日期 title in 原文位置. R5's two-digit year text gives way to the full date
		// from 原文位置.
		String[] expected = { "出生日期 1980-05-01", "记录时间戳-年龄 1980-06-01 09:00:00", "记录时间戳-年龄 1991-03-02 08:00:00",
				"出生日期 1975-03-01", "出生日期 1980-05-01" };
		for (int i = 0; i < expected.length; i++) {
			Document doc = docs.get(i);
			assertEquals(expected[i], doc.get("生成_出生年取值类型") + " " + ((Document) doc.get("生成_出生年份")).get("生成_出生日期"));
			// 基本信息 and 原文位置 are removed from each of the first five output records.
			assertNull(doc.get("基本信息"));
			assertNull(doc.get("原文位置"));
		}
		// 年龄实体: 出生日期是算出的日期, 年龄另放
		Document ageNode = (Document) docs.get(1).getList("生成_时间类型", Document.class).get(1).get("实体");
		assertEquals("1980-06-01 09:00:00 40", ageNode.get("生成_出生日期") + " " + ageNode.get("生成_年龄"));
		// 算不出记录时间戳的记录类型只放年龄实体
		Document other = docs.get(5);
		assertEquals("null 50岁", other.get("生成_出生年份") + " "
				+ ((Document) other.getList("生成_时间类型", Document.class).get(1).get("实体")).get("基本信息内容"));
	}

	@Test
	public void bornDateFromAgeAndRecordDate() throws Exception {
		ArrayList<Document> docs = PreFieldHandlersTest.runToMongo("h8_born_date", """
				[{"recordType": "出院记录", "格式化_入院日期": "2020-01-01", "格式化_出院日期": "2020-01-10", "年龄": "45岁"},
				{"recordType": "入院记录", "格式化_入院日期": "2020-03-01", "年龄": "未提及"}]""", "[\"生成基本信息出生日期和记录类型\"]");

		// Both dates exist and the discharge date 2020-01-10 becomes the record date; 45 years
		// back gives 1975-01-10.
		assertEquals("2020-01-10 1975-01-10", docs.get(0).get("生成_记录日期") + " " + docs.get(0).get("生成_出生日期"));
		// An age of 未提及 yields no birth date, while the admission date still becomes the record
		// date.
		assertEquals("2020-03-01 null", docs.get(1).get("生成_记录日期") + " " + docs.get(1).get("生成_出生日期"));
	}
}
