/*
 * Reads filename, type and weight from datasources.reader and hands the file to the SCodeTool that
 * SCodeFactory returns for that type.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaxHandler.libs.scode.SCodeFactory;
import com.cylatec.data.DaxHandler.libs.scode.SCodeTool;

/**
 * 根据数据类型，用指定文件更新编码数据。
 */
public class NDUpdateCodeTask extends INoDataModule {

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject sources = config.getJSONObject("datasources");
		JSONObject reader = sources.getJSONObject("reader");
		String fileName = reader.getString("filename");

		// A missing filename throws, while an unknown type (null tool) silently does nothing.
		if (fileName == null || "".equals(fileName)) {
			throw new Exception("参数filename不能为空");
		}
		String type = reader.getString("type");
		SCodeTool tool = SCodeFactory.getInstanceByType(type);
		// 没有对应类型的工具时跳过
		if (tool != null) {
			int weight = reader.getIntValue("weight");
			// fastjson's getIntValue yields 0 when weight is absent, so an absent or zero weight
			// uses the one-argument update.
			if (weight == 0) {
				tool.update(fileName);
			} else {
				tool.update(fileName, weight);
			}
		}
	}

}
