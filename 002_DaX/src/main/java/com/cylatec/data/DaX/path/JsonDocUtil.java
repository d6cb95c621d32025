/*
 * putData walks a parsed path from the root or the current node and creates missing objects. It
 * then sets the last key, or appends to an array when the path ends in "*".
 * replaceWithFilenamePlaceHolder expands "{{@path}}" markers from the config's
 * reader_filename_obj.
 */
package com.cylatec.data.DaX.path;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;

public class JsonDocUtil {
	
	public static boolean putData(JsonPath generatedPath, JSONObject currentNode, Object data, JSONObject rootDocument) {
		// With no current node, relative paths also write into the root document.
		if (currentNode == null) {
			currentNode = rootDocument;
		}
		JSONObject saveToDoc = generatedPath.isFromRootPath() ? rootDocument : currentNode;
		int lastIndex = generatedPath.getSections().size() - 1;
		JSONObject cnode = saveToDoc;
		JSONArray cArrayNode = null;
		// When the path ends in "*", the section before it names the array that receives the data,
		// so "a.b.*" on {} gives {a:{b:[data]}}.
		boolean isLastIsArray = generatedPath.getSections().get(lastIndex).getType() == PathSection.Type.ARRAY_MATCH;
		for (int i = 0; i < lastIndex; i++) {
			PathSection pathSection = generatedPath.getSections().get(i);
			Object obj = cnode.get(pathSection.getName());
			if (obj instanceof JSONObject) {
				cnode = (JSONObject) obj;
			}
			else if (obj instanceof JSONArray) {
				cArrayNode = (JSONArray) obj;
				if (isLastIsArray && lastIndex - 1 == i) {
					continue;
				}
				else {
					throw new RuntimeException("生成数据存放路径有错，不允许在中间节点有已有数组存在: " + generatedPath + ", " + cArrayNode.toJSONString());
				}
			}
			else if (obj == null){
				if (isLastIsArray && lastIndex - 1 == i) {
					cArrayNode = new JSONArray();
					cnode.put(pathSection.getName(), cArrayNode);
				}
				else {
					// Missing intermediate nodes are created as ordered objects, so keys keep
					// their insertion order.
					JSONObject newObj = new JSONObject(true);
					cnode.put(pathSection.getName(), newObj);
					cnode = newObj;
				}
			}
			else {
				throw new RuntimeException("生成数据的路劲已被占据，请检查配置或原文，看看是否又不合理的地方: " + cnode.toJSONString());
			}
		}
		if (cArrayNode != null) {
			cArrayNode.add(data);
		}
		else {
			// A plain path overwrites any value under the last key, so "a.b" on {} gives
			// {a:{b:data}}.
			cnode.put(generatedPath.getSections().get(lastIndex).getName(), data);
		}
		return true;
	}
	
	//{{@$.code}}
	public static String replaceWithFilenamePlaceHolder(String orgStr, JSONObject config) throws Exception {
		JSONObject filenameObj = config.getJSONObject("reader_filename_obj");
		if ( filenameObj != null) {
			int posOffset = 0;
			int startPos = -1;
			int endPos = -1;
			// Each pass replaces the first marker and scans again from the start; for
			// "out_{{@$.code}}.txt" the path is "$.code", and its value replaces the marker
			// between "out_" and ".txt".
			while((startPos = orgStr.indexOf("{{@", posOffset)) != -1) {
				startPos += 3;
				posOffset = startPos;
				endPos = orgStr.indexOf("}}", posOffset);
				if (endPos == -1) {
					throw new RuntimeException("占位符书写错误: '" + orgStr + "', 期望: '}}'");
				}
				String path = orgStr.substring(startPos, endPos);
				StringBuffer sb = new StringBuffer();
				sb.append(orgStr.substring(0, startPos - 3));
				Object placeValue = DataDispatcher.getDataFromPaths(JsonPathParser.parse(path).getSections(), filenameObj);
				// The value must be a string; a missing or non-string value aborts the call
				// instead of leaving the marker in place.
				if (placeValue == null || !(placeValue instanceof String)) {
					throw new RuntimeException("占位符所在的内容中找不到替代内容: " + orgStr);
				}
				sb.append(placeValue.toString());
				sb.append(orgStr.substring(endPos + 2, orgStr.length()));
				orgStr = sb.toString();
				
				startPos = endPos = -1;
				posOffset = 0;
			}
		}
		return orgStr;
	}

}
