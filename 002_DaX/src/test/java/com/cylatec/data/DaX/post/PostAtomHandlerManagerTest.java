/*
 * Runs one task that routes five fields of a debug document through built-in post handlers. It
 * then compares the single line written by the text writter.
 */
package com.cylatec.data.DaX.post;

import static org.junit.Assert.assertEquals;

import com.cylatec.data.DaX.TaskServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 引擎自带的后处理, 配在路由的handlers里: 年龄数字化, 是否存在1-0转换, 上下文仅保留星号前后2个字符, 根据起始标志截取字符串
 */
public class PostAtomHandlerManagerTest {

	@Test
	public void engineHandlersChangeTheRoutedValues() throws Exception {
		File dir = TaskServer.tempDir();
		// Handlers without options are given by name, and handlers with options as an object keyed
		// by name. The bracket and angle examples show that the start and end markers may be one
		// or several characters.
		TaskServer.runTask("{'datasources': {'reader': {'source_type': 'debug', 'debug_doc': {'年龄': '35岁', '存在': [{'是否存在': '无'}],"
				+ " '上下文': '今天★头痛★明显', '病历': '主诉:[头痛]三天', '标记': 'a<<xy>>b'}}, 'writter': {'source_type': 'text', 'filename': '" + dir + "/out.txt'}},"
				+ " 'routers': [{'from_path': '年龄', 'to_path': '年龄', 'extra': {'int_param1': 0}, 'handlers': ['年龄数字化']},"
				+ " {'from_path': '存在', 'to_path': '存在', 'handlers': ['是否存在1-0转换']},"
				+ " {'from_path': '上下文', 'to_path': '上下文', 'handlers': ['上下文仅保留星号前后2个字符']},"
				+ " {'from_path': '病历', 'to_path': '病历', 'handlers': [{'根据起始标志截取字符串': {'起始标志': '[', '结束标志': ']'}}]},"
				+ " {'from_path': '标记', 'to_path': '标记', 'handlers': [{'根据起始标志截取字符串': {'起始标志': '<<', '结束标志': '>>'}}]}]}");
		// Expected per field: "35岁" gives 35, [{'是否存在': '无'}] gives 0, "今天★头痛★明显" gives "天★头痛★明",
		// "主诉:[头痛]三天" gives "头痛", and "a<<xy>>b" gives "xy".
		assertEquals(Arrays.asList("35,0,天★头痛★明,头痛,xy,"), FileUtils.readLines(new File(dir, "out.txt"), StandardCharsets.UTF_8));
	}
}
