/*
 * runToMongo builds a task from a debug reader, a prehandler chain and optional extra datasources,
 * writes every processed document to a named collection, and returns that collection. One test
 * chains many field-rewriting handlers over one document and checks each generated field. The
 * other checks which rows survive the row-level filters and how they are marked.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

/**
 * 改写文档字段的预处理器, 及按行丢弃/标注的预处理器: 处理后的文档整条写进mongodb
 */
public class PreFieldHandlersTest {

	/**
	 * The empty string leaves the datasources slot before "reader" blank.
	 */
	static ArrayList<Document> runToMongo(String table, String docs, String prehandlers) throws Exception {
		return runToMongo(table, docs, prehandlers, "");
	}

	/** datasources: 另加的数据源, 如query_readers */
	static ArrayList<Document> runToMongo(String table, String docs, String prehandlers, String datasources) throws Exception {
		// Whatever is passed as datasources is placed in front of "reader", so it must end with a
		// comma. table serves as both the task name and the collection name.
		TaskServer.runTask("""
				{"taskname": "%s", "datasources": {%s
					"reader": {"source_type": "debug", "debug_doc": %s, "prehandlers": %s},
					"writter": {"source_type": "mongodb", "db_conf": "local", "tablename": "%s", "write_mode": "insert_new"}},
				"routers": [{"from_path": "$", "to_path": "$"}]}
				""".formatted(table, datasources, docs, prehandlers, table));
		// Returns every document now in the collection, not only those from this run.
		return TaskServer.mongo().getCollection(table).find().into(new ArrayList<Document>());
	}

	@Test
	public void fieldHandlersRewriteTheDocument() throws Exception {
		// Inside the text block, \\" becomes an escaped quote in the JSON, so those field values
		// contain literal " characters. get(0) takes the only document.
		Document doc = runToMongo("h8_field_handlers", """
				{"名称": "★阿司匹林★片", "括号": "(（头痛）", "引号": "\\"“乏力\\"", "引号左": "\\"乏力", "引号右": "呕吐\\"", "编码": "A01B02",
				"空括号": "()", "单引号": "\\"", "空引号": "\\"\\"", "短码": "A0",
				"症状": ["头痛", null, "发热"], "患者": {"姓名": "张三", "性别": "男"}, "已有": "A", "空值": "", "就诊日期": "2020-06-01",
				"出生日期": "1980-01-01", "出生年": 1990.0, "检验": [{"血糖": 5.6}, {"血压": "120/80"}]}""", """
				[{"去掉字段中的星": {"checkColumnName": "名称", "resultColumnName": "名称_去星"}},
				{"去掉两端的括号": {"checkColumnName": "括号", "resultColumnName": "括号_去"}},
				{"去掉两端的引号": {"checkColumnName": "引号", "resultColumnName": "引号_去"}},
				{"去掉两端的引号": {"checkColumnName": "引号左", "resultColumnName": "引号左_去"}},
				{"去掉两端的引号": {"checkColumnName": "引号右", "resultColumnName": "引号右_去"}},
				{"按位置切分字符串": {"src_data_path": "编码", "split_indexs": [1, 3], "gen_paths": ["编码_1", "编码_2", "编码_3"]}},
				{"去掉两端的括号": {"checkColumnName": "空括号", "resultColumnName": "空括号_去"}},
				{"去掉两端的引号": {"checkColumnName": "单引号", "resultColumnName": "单引号_去"}},
				{"去掉两端的引号": {"checkColumnName": "空引号", "resultColumnName": "空引号_去"}},
				{"按位置切分字符串": {"src_data_path": "短码", "split_indexs": [1, 3], "gen_paths": ["短码_1", "短码_2", "短码_3"]}},
				{"字符串数组连接2": {"data_path": "症状", "generated_path": "$.症状串", "consymbol": "、"}},
				{"对象属性转到根路劲": {"unwind_path": "患者"}},
				{"设置一组默认值": {"node_path": "患者", "key_array": ["姓名", "民族"], "default_value": "未提及"}},
				{"拷贝指定路径数据": {"copyPaths": [{"targetPath": "患者.姓名", "newPath": "$.拷贝.姓名"}]}},
				{"设置常量数据": {"来源": "测试医院", "科室.名称": "内科"}},
				{"设置常量数据仅当目标为空": {"已有": "B", "空值": "C", "新建": "D"}},
				{"计算年龄": {"resultPath": "年龄", "minuend": {"path": "就诊日期", "format": "yyyy-MM-dd"},
					"subtrahend": {"path": "出生日期", "format": "yyyy-MM-dd"}}},
				{"计算年龄": {"resultPath": "年龄2", "minuend": {"path": "就诊日期", "format": "yyyy-MM-dd"}, "subtrahend": {"path": "出生年"}}},
				{"列到行数据转制": {"array_paths": ["检验"]}}]""").get(0);

		// Worked values: splitting A01B02 at [1, 3] gives A, 01 and B02, while A0 gives A, 0 and
		// an empty tail. 2020-06-01 minus 1980-01-01 gives 40; with the year 1990.0 and no format
		// it gives 30. The null in 症状 is skipped by the join. 空值 is "" and counts as empty, so it
		// gets C, while 已有 keeps A.
		String[][] expected = { { "名称_去星", "阿司匹林片" }, { "括号_去", "头痛" }, { "引号_去", "乏力" }, { "引号左_去", "乏力" },
				{ "引号右_去", "呕吐" }, { "编码_1", "A" }, { "编码_2", "01" }, { "编码_3", "B02" }, { "症状串", "头痛、发热" }, { "姓名", "张三" },
				{ "性别", "男" }, { "来源", "测试医院" }, { "已有", "A" }, { "空值", "C" }, { "新建", "D" }, { "年龄", "40" }, { "年龄2", "30" },
				{ "血糖", "5.6" }, { "血压", "120/80" }, { "空括号_去", "" }, { "单引号_去", "" }, { "空引号_去", "" },
				{ "短码_1", "A" }, { "短码_2", "0" }, { "短码_3", "" } };
		for (String[] field : expected) {
			// The field name is the assertion message, so a failure names the field.
			assertEquals(field[0], field[1], doc.get(field[0]));
		}
		// Unwinding copies the 患者 fields to the root but keeps 患者 itself; 民族 then gets the default
		// because it is missing.
		assertEquals(new Document("姓名", "张三").append("性别", "男").append("民族", "未提及"), doc.get("患者"));
		assertEquals(new Document("姓名", "张三"), doc.get("拷贝"));
		// A dotted key in 设置常量数据 creates a nested document.
		assertEquals(new Document("名称", "内科"), doc.get("科室"));

		// mongodb里读出的null值
		TaskServer.mongo().getCollection("h8_null_in").insertOne(new Document("括号", null));
		// Checks only that a null value read from Mongo passes the bracket handler without error;
		// the empty writer keeps no output.
		TaskServer.runTask("""
				{"taskname": "h8_null", "datasources": {
					"reader": {"source_type": "mongodb", "db_conf": "local", "tablename": "h8_null_in",
						"prehandlers": [{"去掉两端的括号": {"checkColumnName": "括号", "resultColumnName": "括号_去"}}]},
					"writter": {"source_type": "empty"}}}
				""");
	}

	@Test
	public void rowHandlersDropAndMarkRows() throws Exception {
		// Row 2 is dropped for its blank 药名, and row 5 by the 来源 filter. Row 3 repeats row 1 in
		// both 药名 and 剂型 and is marked, while row 4 differs in 剂型 and is not. The bare string
		// 检查行空白字段 is accepted without config. 已查 is set to 是 first, so the only-if-empty step
		// leaves it alone.
		ArrayList<Document> docs = runToMongo("h8_row_handlers", """
				[{"编号": "1", "药名": "阿司匹林", "剂型": "片剂", "来源": "门诊"},
				{"编号": "2", "药名": "", "剂型": "片剂", "来源": "门诊"},
				{"编号": "3", "药名": "阿司匹林", "剂型": "片剂", "来源": "住院"},
				{"编号": "4", "药名": "阿司匹林", "剂型": "肠溶片", "来源": "门诊"},
				{"编号": "5", "药名": "板蓝根", "剂型": "颗粒", "来源": "药店"}]""", """
				[{"检查重复字段": {"checkColumnName": "药名", "uniteTitle": "剂型", "srcData": "药名", "resultColumnName": "重复"}},
				{"检查行空白字段": {"checkTitles": ["药名"]}},
				{"筛选数据": {"来源": ["门诊", "住院"]}},
				{"检查行空白字段": {"checkTitles": ["剂型"]}}, "检查行空白字段",
				{"设置常量数据": {"已查": "是"}}, {"设置常量数据仅当目标为空": {"已查": "否"}}]""");

		ArrayList<Object> rows = new ArrayList<Object>();
		for (Document doc : docs) {
			// String concatenation turns a missing 重复 into the text "null".
			rows.add(doc.get("编号") + ":" + doc.get("重复") + ":" + doc.get("已查"));
		}
		assertEquals(Arrays.asList("1:null:是", "3:与第1行字段重复:是", "4:null:是"), rows);
	}
}
