/*
 * Sends an email whose settings come from the task's "config" object. The recipient and copy name
 * lists are turned into comma-separated address strings using a contact map, and these strings are
 * written back into the config. The config is then merged with defaults by Email.getDefaultConfig
 * and passed to Email.sendEmail.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.tools.Email;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;

public class NDEmailTask extends INoDataModule{

	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject mailConfig = config.getJSONObject("config");
		if(HQTools.isJsonObjectEmpty(mailConfig)){
			throw new Exception("发送邮件任务参数‘config’不能为空");
		}
		String receiver = "";
		String cc = "";
		// The live contact map is tried first; when it is null or empty, the copy stored under
		// /datas/emailContacts is used instead.
		JSONObject users = Email.getContacts();
		if(users == null || users.isEmpty()){
			users = Tools.getJsonObject("/datas/emailContacts");//获取备份文件的数据
		}
		if(!HQTools.isJsonObjectEmpty(users)){
			receiver = Email.getContacts(mailConfig.getJSONArray("receiver"), users);
			cc = Email.getContacts(mailConfig.getJSONArray("cc"), users);
		}
		// When neither source gives a contact map, both fields are overwritten with empty strings,
		// so the original name arrays never reach the mail defaults.
		mailConfig.put("cc", cc);
		mailConfig.put("receiver", receiver);
		JSONObject mail = Email.getDefaultConfig(mailConfig);
		Email email = new Email();
		email.sendEmail(mail);
	}

	
	//根据收件人最获取收件人的邮箱地址
	private String getContacts(JSONArray names,JSONObject users){
		String address = "";
		if(HQTools.isJsonArrayEmpty(names)){
			return address;
		}
		for(int i=0;i<names.size();i++){
			String ads = null;
			String name = names.getString(i);
			if(name.contains("@")){
				ads = name;
			}else{
				ads = users.getString(name);
			}
			
			if(!HQTools.isEmpty(ads)){
				if(!"".equals(address)){
					address+=",";//用逗号隔开多个收件人
				}
				address += ads;
			}
		}
		return address;
	}
}
