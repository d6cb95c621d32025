/*
 * Checks built-in prehandlers run in their listed order on a debug document. It also checks that a
 * handler class registered under a name can then be used by that name. Results are read from the
 * processed document returned by /query_lastdoc.
 */
package com.cylatec.data.DaX.preprocess;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.TaskServer;
import com.cylatec.data.DaX.preprocess.handlers.PreMarriageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * 引擎自带的预处理: 生成日期, 合并多字段字符串(不配data_path时在文档上合并), 字符串数组连接, 删除源数据子项, 纠错统计错误类型分类; 经/query_lastdoc看预处理后的文档
 */
public class PreProcessorTest {

	@Test
	public void engineHandlersChangeTheDocument() throws Exception {
		// Order matters: 合并多字段字符串 reads 病人.电话 and 字符串数组连接 reads 诊断 before 删除源数据子项 removes both.
		// Without data_path, the merge works on the whole document.
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'诊断': ['感冒', '发烧'], '病人': {'姓名': '张三', '电话': '123'},"
				+ " 'values': [{'values': [{'values': [{'error_type': '诊断', 'etDailyCount': 2}, {'error_type': '其它', 'etDailyCount': 5}]}]}]},"
				+ " 'prehandlers': ['生成日期', {'合并多字段字符串': {'combine_fields': ['病人.姓名', '病人.电话'], 'generated_path': '联系人', 'consymbol': ':'}}, {'字符串数组连接': {'data_path': '诊断', 'generated_path': '$.诊断串', 'consymbol': '、'}},"
				+ " {'删除源数据子项': {'remove_paths': ['诊断', '病人.电话']}}, '纠错统计错误类型分类']},"
				+ " 'writter': {'source_type': 'empty'}}}");
		JSONObject doc = TaskServer.post("/query_lastdoc", new JSONObject()).getJSONObject("message").getJSONObject("lastdoc预处理后");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), doc.getString("生成日期"));
		assertEquals("感冒、发烧", doc.getString("诊断串"));
		assertEquals("张三:123", doc.getString("联系人"));
		assertEquals(null, doc.get("诊断"));
		// Only 姓名 is left in 病人 after 病人.电话 is removed.
		assertEquals("{\"姓名\":\"张三\"}", doc.getString("病人"));
		// The count is read at values[0].values[0], two levels down, where the error-type entries
		// sit.
		assertEquals(2, doc.getJSONArray("values").getJSONObject(0).getJSONArray("values").getJSONObject(0).getIntValue("otherDailySatusCount"));
	}

	@Test
	public void marriageHandlerTakesTheMarriageHistoryWithoutBasicInfo() throws Exception {
		// After registration the string '婚否' in prehandlers refers to PreMarriageHandler.
		PreProcessor.registePreProcessor("婚否", PreMarriageHandler.class);
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'婚育史': [{'婚否': '已婚', '上下文': '已婚'}]}, 'prehandlers': ['婚否']},"
				+ " 'writter': {'source_type': 'empty'}}}");
		JSONObject doc = TaskServer.post("/query_lastdoc", new JSONObject()).getJSONObject("message").getJSONObject("lastdoc预处理后");
		// The marriage entry's text is expected under msdata.基本信息[0].基本信息内容.
		assertEquals("已婚", doc.getJSONObject("msdata").getJSONArray("基本信息").getJSONObject(0).getString("基本信息内容"));
	}
}
