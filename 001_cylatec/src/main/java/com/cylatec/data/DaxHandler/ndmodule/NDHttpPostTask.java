package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;

public class NDHttpPostTask extends INoDataModule{

	@Override
	protected void doNoDataTask(JSONObject config){
		System.out.println("do http call!!!");
		
	}

}
