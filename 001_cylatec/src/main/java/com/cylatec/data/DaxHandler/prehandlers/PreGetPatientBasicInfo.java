/*
 * Looks up a patient's basic info by "PID" through RetrieveFinalItemOfPID, using this handler's
 * query reader, which the cast requires to be a DSMongoQtypeReader. The result is stored under
 * "patient_basic_info"; records without a PID pass through unchanged.
 */
package com.cylatec.data.DaxHandler.prehandlers;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaxHandler.prehandlers.dqc.RetrieveFinalItemOfPID;

/**
 * 根据PID查询患者基本信息，写入patient_basic_info字段
 */
public class PreGetPatientBasicInfo extends AbsPreprocessHandler {
	
	public PreGetPatientBasicInfo(){
	}
	
	@Override
	public JSONObject preprocess(JSONObject object) {
		String pid=object.getString("PID");
		if (pid !=null){
			RetrieveFinalItemOfPID rPid = new RetrieveFinalItemOfPID((DSMongoQtypeReader)this.getQueryReader());
			Object patientInfo = rPid.retrieveFinalQCValue(pid);
			object.put("patient_basic_info", patientInfo);
		};
		
		return object;
	}
	
	@Override
	public void initialize() {
	}
}
