/*
 * Sends one HTTP request per record and stores the parsed reply in the record under
 * "http_response". setParams takes the URL and the "params" object. It cuts the object's JSON text
 * once into literal pieces and JsonPath objects, wherever a whole quoted value has the form
 * "{{path}}". For each record, preprocess rebuilds the request JSON by joining the literals with
 * the JSON form of the value each path selects. It sends the result as a POST body or as GET query
 * parameters and classifies the reply by its first characters as HTML, XML, JSON or text.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.JsonPathParser;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.utils.HttpHelper;
import com.cylatec.data.DaX.utils.XML2JSON;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/***
 * 
 * 按配置的参数模板向url发送HTTP请求, 返回结果放入http_response
 */
public class PreHttpHandler extends AbsPreprocessHandler{
	private static final Logger logger = Logger.getLogger(PreHttpHandler.class.getSimpleName());

    /**
     * url
     */
	private String requestURL = null;

	/**
	 * Replaced by params.method when it is present. Only "post" and "get" in any case are
	 * accepted, and that check happens in preprocess, not in setParams.
	 */
	private String method = "POST";

	/**
	 * 参数分段样式
	 * {
	 *     	"pid":"{{id}}"+"{{name}}"+"xxx",
	 *     	"aaa":"{{bb}}"+"xxx"
	 * }
	 */
	private Object[] paramSections = null;
	
	@Override
	public void setParams(JSONObject params) throws Exception {

        requestURL = params.getString("url");

		if(requestURL == null){
			throw new RuntimeException("PreHttpHandler必须有url!");
		}

		// The method key stays inside the params object, so it is also sent in the request body or
		// the query string.
		String method = (params.getJSONObject("params") == null ? null : params.getJSONObject("params").getString("method"));
		if(method != null && !method.isEmpty()){
			this.method = method;
		}
        String reqParams = params.getJSONObject("params") == null ? "{}" : params.getJSONObject("params").toJSONString();
        
        char[] cs = reqParams.toCharArray();
        int placeHolderStartPos = -1;
        int placeHolderEndPos = -1;
        int count = 0;
        // Each row holds the index of the opening quote and the index just past the closing quote;
        // at most 128 placeholders fit.
        int[][] placeHolders = new int[128][2];
        // Scanning starts at 2 because each test looks two characters back.
        for(int i = 2 ; i < cs.length ; i ++){
        	char preprec = cs[i - 2];
        	char prec = cs[i - 1];
        	char cc = cs[i];
        	
        	// A placeholder opens only when "{{" directly follows a quote, so "{{" elsewhere in a
        	// string stays literal. A second opening before a close throws.
        	if((preprec == '\'' || preprec == '"') && prec == '{' && cc == '{'){
        		if(placeHolderStartPos != -1){
        			throw new RuntimeException("参数占位符错误: " + i + " => " + reqParams);
        		}
        		
        		placeHolderStartPos = i - 2;
        	}
        	
        	// A placeholder closes on "}}" followed by a quote. The end index is one past that
        	// quote, so the range covers the whole quoted value, quotes included.
        	if(preprec == '}' && prec == '}' && (cc == '\'' || cc == '"')){
        		if(placeHolderStartPos == -1){
        			throw new RuntimeException("参数占位符错误: " + i + " => " + reqParams);
        		}
        		placeHolderEndPos = i + 1;
        	}
        	
        	if(placeHolderStartPos != -1 && placeHolderEndPos != -1){
        		placeHolders[count][0] = placeHolderStartPos;
        		placeHolders[count][1] = placeHolderEndPos;
        		count++;
        		
        		placeHolderStartPos = -1;
        		placeHolderEndPos = -1;
        	}
        }
        
        if(placeHolderStartPos != -1){
			throw new RuntimeException("参数占位符错误: " + placeHolderStartPos + " => " + reqParams);
		}
        
        StringBuffer part = new StringBuffer();
        int partSize = 0;
        Object[] parts = new Object[256];
        // Example with params {"pid":"{{id}}"}: the placeholder spans "{{id}}" with its quotes, so
        // the sections become the text {"pid":, the JsonPath for id, and the text }.
        for(int i = 0 ; i < cs.length ; i ++){
        	int placeHolderIndex = -1;
        	for(int j = 0 ; j < count ; j ++){
        		if(i >= placeHolders[j][0] && i < placeHolders[j][1]){
        			placeHolderIndex = j;
        			break;
        		}
        	}
        	
        	// The path is added on the first character of a placeholder range, while the pending
        	// literal is still non-empty. Later characters of the same range find the literal
        	// empty and add nothing.
        	if(placeHolderIndex != -1 && part.length() > 0){
        		parts[partSize++] = part.toString();
        		part.setLength(0);
        		
        		// Offset 3 skips the quote and "{{", and the length minus 6 drops the quote and
        		// two braces on each side, leaving only the path text.
        		String path = new String(cs, placeHolders[placeHolderIndex][0] + 3, placeHolders[placeHolderIndex][1] - placeHolders[placeHolderIndex][0] - 6);
        		JsonPath jsonPath = JsonPathParser.parse(path);
        		parts[partSize++] = jsonPath;
        	}
        	
        	if(placeHolderIndex == -1){
        		part.append(cs[i]);
        	}
        }
        
        // The text after the last placeholder must be non-empty, and for a JSON object it is at
        // least the closing brace.
        if(part.length() == 0){
        	throw new RuntimeException("参数错误: " + reqParams);
        }
        
        parts[partSize++] = part.toString();
        
        paramSections = new Object[partSize];
        System.arraycopy(parts, 0, paramSections, 0, partSize);
	}

	@Override
	public JSONObject preprocess(JSONObject object) {
		// Without setParams, the request is the empty object "{}".
		if(paramSections == null){
			paramSections = new String[]{
				"{}"
			};
		}
		String jsonObjParams = "";
		for(int i = 0 ; i < paramSections.length ; i ++){
			if(paramSections[i] instanceof String){
				jsonObjParams += paramSections[i].toString();
			}else{
				JsonPath jsonPath = (JsonPath)paramSections[i];
				Object value = DataDispatcher.getDataFromPaths(jsonPath.getSections(), object);
				// The value is written as JSON. With the example above and id "a1" the body is
				// {"pid":"a1"}, while a number 5 gives {"pid":5} without quotes.
				jsonObjParams += JSON.toJSONString(value);
			}
		}
		
		Object res = null;
		if(method.equalsIgnoreCase("post")){
			RequestBody body = RequestBody.create(HttpHelper.JSONMediaType, jsonObjParams);
			Request request = new Request.Builder()
					.url(requestURL)
					.post(body)
					.build();
			try {
				Response response = HttpHelper.client.newCall(request).execute();
				String reString = response.body().string().trim();
				// This test runs before the plain "<" test, so HTML pages are kept as raw text
				// under "html" instead of being converted as XML.
				if(reString.startsWith("<html")){
					JSONObject resObj = new JSONObject();
					resObj.put("html", reString);
					res = resObj;
				}else if(reString.startsWith("<")){
					res = XML2JSON.toJSON(reString);
				}else if(reString.startsWith("{") || reString.startsWith("[")){
					res = JSON.parse(reString);
				}else{
					JSONObject resObj = new JSONObject();
					resObj.put("text", reString);
					res = resObj;
				}
			} catch (Exception e) {
				// On any failure res stays null, so the record is returned without a new
				// http_response.
				logger.log(Level.WARNING, "请求服务器出错: " + requestURL, e);
			}
		}else if(method.equalsIgnoreCase("get")){
			JSONObject params = JSONObject.parseObject(jsonObjParams);
			// The query string starts with "&" when the URL already contains "?", and with "?"
			// otherwise. When there are no keys, nothing is appended.
			boolean isHaveQ = requestURL.indexOf('?') == -1 ? false : true;
			String strParam = isHaveQ ? "&" : "?";
			Set<String> keys = params.keySet();
			if(keys.size() == 0){
				strParam = "";
			}else{
				int count = 0;
				for(String key : keys){
					if(count ++ > 0){
						strParam += "&";
					}
					// Keys and values are URL-encoded as UTF-8; a nested object or array is
					// encoded as its String.valueOf text.
					strParam += URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(params.get(key)), StandardCharsets.UTF_8);
				}
			}
			
			String realReqURL = requestURL + strParam;
			Request request = new Request.Builder()
					.url(realReqURL)
					.get()
					.build();
			try {
				Response response = HttpHelper.client.newCall(request).execute();
				String reString = response.body().string().trim();
				if(reString.startsWith("<html")){
					JSONObject resObj = new JSONObject();
					resObj.put("html", reString);
					res = resObj;
				}else if(reString.startsWith("<")){
					res = XML2JSON.toJSON(reString);
				}else if(reString.startsWith("{") || reString.startsWith("[")){
					res = JSON.parse(reString);
				}else{
					JSONObject resObj = new JSONObject();
					resObj.put("text", reString);
					res = resObj;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "请求服务器出错: " + requestURL, e);
			}
		}else{
			// An unsupported method throws here for every record, since setParams accepts any
			// value.
			throw new RuntimeException("PreHttpHandler不支持请求方式: " + this.method);
		}
		
		// An existing http_response is replaced only when a reply was parsed.
		if(res != null){
			object.put("http_response", res);
		}
		
		return object;
	}

	@Override
	public void initialize() {
		
	}

	
}
