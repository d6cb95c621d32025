/*
 * Runs a list of batch jobs by posting parameter objects to the start endpoint of a data service
 * reachable on one or more ports. The reader "port" setting fills mPort: it defaults to 3003 when
 * absent and may be a single value or an array. Each entry of "tasks" is dispatched by its "type"
 * to one of four handlers, and an empty or unknown type aborts the remaining tasks. The
 * multi-target handlers expand the task's "post" object once per target, either from a spreadsheet
 * template or through a name placeholder, and spread the targets over the ports in consecutive
 * blocks.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.utils.HttpHelper;
import com.cylatec.data.DaX.webapi.WebService;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;

import java.util.Iterator;

public class NDOneKeyTask extends INoDataModule{
	/**
	 * Ports in config order; the index passed to runTask picks one of them.
	 */
	private JSONArray mPort;
	/**
	 * Base host, set and cached by getUrl on first use.
	 */
	private String mUrl = null;
	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject source = config.getJSONObject("datasources");
		JSONObject reader = source.getJSONObject("reader");
		
		Object port = reader.get("port");
		if(port == null){
			port = 3003;
		}
		if(port instanceof JSONArray){
			mPort = (JSONArray)port;
		}else{
			mPort = new JSONArray();
			mPort.add(port);
		}
		
		JSONArray tasks = config.getJSONArray("tasks");
		if(isArrayEmpty(tasks)){
			throw new Exception("没有配置需要执行的任务");
		}
		//依次执行每个任务
		for(int i=0;i<tasks.size();i++){
			JSONObject task = tasks.getJSONObject(i);
			String type = task.getString("type");
			if(HQTools.isEmpty(type)){
				throw new Exception("任务类型‘type’参数不能为空");
			}
			type = type.trim();
			if("导出多家医院".equals(type)){
				exportMoreHospital(task);
			}else if("通过任务名启动多任务".equals(type)){
				executeMoreTaskByName(task);
			}else if("多任务".equals(type)){
				executeMoreTask(task);
			}else if("单任务".equals(type)){
				executeOneTask(task);
			}else{
				throw new Exception("任务类型type= "+type+" 不存在");
			}	
		}
	}
	
	/**
	 * 执行单任务
	 * @param task
	 * @throws Exception
	 */
	private void executeOneTask(JSONObject task) throws Exception{
		// A single task always goes to the first port.
		JSONObject post = getPost(task);
		runTask(0, post);
	}
	
	
	/**
	 * 获取提交的post数据
	 * @param task
	 * @return post
	 * @throws Exception
	 */
	private JSONObject getPost(JSONObject task) throws Exception{
		JSONObject post = task.getJSONObject("post");
		if(this.isObjectEmpty(post)){
			String type = task.getString("type");
			throw new Exception("任务:"+type+"的参数‘post’不能为空");
		}
		return post;
	}
	
	
	/**
	 * 一个模板对应多个任务，用目标类型对post数据进行替换
	 * @param task
	 * @throws Exception
	 */
	private void executeMoreTask(JSONObject task) throws Exception{
		String type = task.getString("type");//任务类型
		
		JSONObject post = getPost(task);
		
		String templetPath  = task.getString("templetPath");
		if(HQTools.isEmpty(templetPath)){
			throw new Exception("任务:"+type+"的模板文件路径参数‘templetPath’不能为空");
		}
		JSONObject templet = loadTemplet(templetPath);//模板数据
		if(templet.isEmpty()){
			throw new Exception("任务:"+type+"的模板文件数据为空");
		}
		JSONArray targets = task.getJSONArray("targets");
		
		//如果没有指定目标数据类型，默认所有模板类型都要导出
		if(isArrayEmpty(targets)){
			targets = new JSONArray();
			Iterator<String> keys = templet.keySet().iterator();
			while(keys.hasNext()){
				targets.add(keys.next());
			}
			if(isArrayEmpty(targets)){
				throw new Exception("任务:"+type+"的的参数‘targets’不能为空");
			}
		}
		//平均分配每个没有导出的数据的爬虫入口
		int portion = Math.round(targets.size()/mPort.size());
		if(portion < 1){
			portion = 1;
		}
		// The post is serialized once, and each target gets a fresh parse of this text, so
		// substitutions never carry over between targets.
		String src = post.toString();
		for(int i=0;i<targets.size();i++){
			String target = targets.getString(i);
			JSONObject temp = templet.getJSONObject(target);
			if(temp == null){
				throw new Exception("任务:"+type+"的模板文件没有目标:"+target);
			}
			JSONObject parameter = replaceTemplet(src, temp);
			int index = i / portion;
			if(index >= mPort.size()){
				index = mPort.size() -1;
			}
			runTask(index, parameter);
		}
	}
	
	/**
	 * 用任务名替换post数据中的【#taskname#】，依次启动多个任务
	 * @param task
	 * @throws Exception
	 */
	private void executeMoreTaskByName(JSONObject task) throws Exception{
		String type = task.getString("type");//任务类型
		
		JSONObject post = getPost(task);
		JSONArray targets = task.getJSONArray("targets");
		if(isArrayEmpty(targets)){
			throw new Exception("任务:"+type+"的的参数‘targets’不能为空");
		}
		//平均分配每个没有导出的数据的爬虫入口
		int portion = Math.round(targets.size()/mPort.size());
		if(portion < 1){
			portion = 1;
		}
		String src = post.toString();
		for(int i=0;i<targets.size();i++){
			String target = targets.getString(i);
			// Every occurrence of the placeholder is replaced with the target name as plain text,
			// so the name lands wherever the placeholder sat, for example inside a JSON string.
			String parmStr = src.replace("【#taskname#】", target);
			JSONObject parameter = JSONObject.parseObject(parmStr);
			int index = i / portion;
			if(index >= mPort.size()){
				index = mPort.size() -1;
			}
			runTask(index, parameter);
		}
	}
	
	
	/**
	 * 导出多家医院数据到目标路径
	 * @param task
	 * @throws Exception
	 */
	private void exportMoreHospital(JSONObject task) throws Exception{
		String type = task.getString("type");//任务类型
		JSONObject post = getPost(task);
		String templetPath  = task.getString("templetPath");
		if(HQTools.isEmpty(templetPath)){
			throw new Exception("任务:"+type+"的模板文件路径参数‘templetPath’不能为空");
		}
		JSONObject templet = loadHospitalTemplet(templetPath);//模板数据
		if(templet.isEmpty()){
			throw new Exception("任务:"+type+"的模板文件数据为空");
		}
		JSONArray hopitals = task.getJSONArray("中心");
		//如果没有指定要导出那几家医院，默认所有医院的数据都要导出
		if(isArrayEmpty(hopitals)){
			hopitals = new JSONArray();
			Iterator<String> keys = templet.keySet().iterator();
			while(keys.hasNext()){
				hopitals.add(keys.next());
			}
			if(isArrayEmpty(hopitals)){
				throw new Exception("任务:"+type+"的要导出医院数据的参数‘中心’不能为空");
			}
		}
		//平均分配每个没有导出的数据的爬虫入口
		int portion = Math.round(hopitals.size()/mPort.size());
		if(portion < 1){
			portion = 1;
		}
		String src = post.toString();
		for(int i=0;i<hopitals.size();i++){
			String hospital = hopitals.getString(i);
			JSONObject temp = templet.getJSONObject(hospital);
			if(temp == null){
				throw new Exception("任务:"+type+"的模板文件没有中心:"+hospital);
			}
			JSONObject parameter = replaceTemplet(src, temp);
			int index = i / portion;
			if(index >= mPort.size()){
				index = mPort.size() -1;
			}
			runTask(index, parameter);
		}
	}
	
	/**
	 * 替换提交的post 数据中的【#xx#】为模板数据
	 * @param src
	 * @param templet
	 * @return
	 */
	private JSONObject replaceTemplet(String src,JSONObject templet) throws Exception{
		// Placeholders are filled one name at a time: each pass takes the first opening and first
		// closing marker, replaces every occurrence of that name, then rescans. Example: with src
		// {"a":"【#x#】"} and column x holding {"k":1}, the value parses as JSON, so the quoted form
		// is replaced, giving {"a":{"k":1}}. A value that fails to parse replaces only the bare
		// marker and stays inside the string. A column missing from the template row throws.
		int index = src.indexOf("【#");
		while(index > 0){
			int end = src.indexOf("#】");
			String name = src.substring(index + 2, end);
			String value = templet.getString(name);
			if(value == null){
				throw new Exception("模板文件没有指定列 ‘"+name+"’");
			}
			try{
				JSONObject.parse(value);//是不是json
				String quoted = "\"【#"+name+"#】\"";
				src = src.replace(src.contains(quoted) ? quoted : "【#"+name+"#】", value);//不带引号时在json的内部
			}catch (Exception e) {
				src = src.replace("【#"+name+"#】", value);//不是json 可能在json的内部
			}
			index = src.indexOf("【#");
		}
		return JSONObject.parseObject(src);
	}
	
	
	
	/**
	 * 将模板文件转换为以‘中心’列为键的数据
	 * @param path
	 * @return
	 */
	private JSONObject loadHospitalTemplet(String path) throws Exception{
		JSONArray array = Tools.loadExcelFileToArray(path);
		if(isArrayEmpty(array)){
			throw new Exception("模板文件:"+path+" 不存在或为空");
		}
		JSONObject json = new JSONObject();
		for(int i=0;i<array.size();i++){
			JSONObject object = array.getJSONObject(i);
			String hospital = object.getString("中心");
			if(HQTools.isEmpty(hospital)){
				throw new Exception("模板文件:"+path+" 没有指定列 ‘中心’");
			}
			// Rows sharing the same 中心 value overwrite each other, so the last such row wins.
			json.put(hospital, object);
		}
		return json;
	}
	
	
	/**
	 * 将模板文件转换为以‘target’列为键的数据
	 * @param path
	 * @return
	 */
	private JSONObject loadTemplet(String path) throws Exception{
		JSONArray array = Tools.loadExcelFileToArray(path);
		if(isArrayEmpty(array)){
			throw new Exception("模板文件:"+path+" 不存在或为空");
		}
		JSONObject json = new JSONObject();
		for(int i=0;i<array.size();i++){
			JSONObject object = array.getJSONObject(i);
			String hospital = object.getString("target");
			if(HQTools.isEmpty(hospital)){
				throw new Exception("模板文件:"+path+" 没有指定列 ‘target’");
			}
			// A repeated "target" value keeps only its last row.
			json.put(hospital, object);
		}
		return json;
	}
	
	
	/**
	 * 提交POST 任务
	 * @param index
	 * @param params
	 */
	private void runTask(int index,JSONObject params){
		String url = getUrl(index)+WebService.URI_START_TRANS_DATA;
		System.out.println("url:"+url);
		try {
			// Exceptions are printed and swallowed, so one failed post does not stop the remaining
			// targets.
			HttpHelper.Post(url, params); //失败会抛出异常
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private String getUrl(int index){
		if(mUrl == null){
			// The host depends on where the /datas resource resolves: one specific local build
			// directory maps to a fixed remote address, and anything else maps to 127.0.0.1. The
			// port at the given index is then appended.
			String name = NDOneKeyTask.class.getResource("/datas").getPath(); 
			if("/Users/developer/Documents/workspace/Data/DaxHandler/target/classes/datas".equals(name)){
				//运行代码，在我的电脑上
				mUrl = "http://203.0.113.10";
			}else{
				//在服务器上运行
				mUrl = "http://127.0.0.1";
			}
			
		}
		return mUrl+":"+mPort.get(index);
	}
	
	private boolean isArrayEmpty(JSONArray array){
		return array == null || array.size() == 0;
	}
	
	private boolean isObjectEmpty(JSONObject object){
		return object == null || object.isEmpty();
	}
	
	
}
