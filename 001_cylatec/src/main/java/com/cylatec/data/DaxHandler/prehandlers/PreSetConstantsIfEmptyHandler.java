/*
 * Variant of the constants handler that writes a value only when the target path is missing, null
 * or an empty string. The path is resolved against the root document for root paths and against
 * the current node otherwise. Any non-string existing value, even 0 or false, blocks the write.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;

public class PreSetConstantsIfEmptyHandler extends PreSetConstantsHandler {

    @Override
    protected boolean checkIfNeedPutNewData(JsonPath path, JSONObject currentNode, Object data, JSONObject rootDocument) {

        if(currentNode == null){
            currentNode = rootDocument;
        }

        JSONObject saveToDoc = path.isFromRootPath()?rootDocument:currentNode;

        Object orgData = DataDispatcher.getDataFromPaths(path.getSections(), saveToDoc);

        if(orgData != null){

            if(orgData instanceof String){
                return orgData.toString().isEmpty();
            }

            return false;
        }

        return true;
    }
}
