/*
 * Deletes the fields named by the configured paths from the input object. setParams parses
 * remove_paths and refuses root paths. For each path whose value resolves to something, preprocess
 * finds the parent by resolving every section except the last. It then removes the key named by
 * the last section. A single-section path removes straight from the root object, and paths that
 * resolve to null are skipped.
 */
package com.cylatec.data.DaX.preprocess.handlers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.path.PathSection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @description 预处理删除数据，按照jsonpath索引到数据，然后删除
 */
public class PreRemoveDataHandler extends AbsPreprocessHandler {
	private static final Logger logger = Logger.getLogger(PreRemoveDataHandler.class.getSimpleName());
	
	private JsonPath[] removePaths;
	
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		
		// Without remove_paths, removePaths stays null and preprocess does nothing.
		JSONArray dataPaths = params.getJSONArray("remove_paths");
		if (dataPaths != null){
			removePaths = new JsonPath[dataPaths.size()];
			for (int i = 0; i < dataPaths.size(); i++){
				 removePaths[i] = JsonPathParser.parse(dataPaths.getString(i));
				if (removePaths[i].isCurrentRootPath()){
					throw new RuntimeException("删除数据路径必须不是根路劲!");
				}
			}
		}
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		if (removePaths != null){
			for (int i = 0; i < removePaths.length; i++){
				Object data = DataDispatcher.getDataFromPaths(removePaths[i].getSections(), object);
				if (data != null){
					JSONObject parentObj = object;
					// For "a" the parent stays the root object; for "a.b.c" the parent is the
					// value at "a.b".
					if (removePaths[i].getSections().size() > 1){
						// Builds the prefix of all sections but the last.
						ArrayList<PathSection> ps = new ArrayList<PathSection>();
						for (int j = 0; j < removePaths[i].getSections().size() - 1; j++){
							ps.add(removePaths[i].getSections().get(j));
						}
						Object dataParent = DataDispatcher.getDataFromPaths(ps, object);
						if (dataParent != null){
							// Only an object parent is supported; an array or other parent type is
							// logged.
							if (dataParent instanceof JSONObject)
								parentObj = (JSONObject) dataParent;
							else
								logger.log(Level.WARNING, "删除路径下的数据失败："+removePaths[i]+", 暂不支持父类型: "+dataParent.getClass().getName());
						}
						else{
							logger.log(Level.WARNING, "删除路径下的数据失败："+removePaths[i]);
						}
					}
					// Only the last section's name is used as the key to remove.
					parentObj.remove(removePaths[i].getSections().get(removePaths[i].getSections().size()-1).getName());
				}
			}
		}
		return object;
	}

	@Override
	public void initialize() {
		
	}
}
