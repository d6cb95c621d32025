/*
 * Flags a patient whose own time check already failed, or whose events in the preloaded
 * "checkFile" data are out of the configured order. The first getStatus call builds
 * mCheckDataJson. For each row whose mTitle value is in "sequences", it stores the time parsed
 * from the "time" column under the row's "unique" id, keeping the earliest time per event. Ids
 * whose times go backwards are marked "error". Later calls look the patient's id up in that map.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.PreloadedData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class PreCheckTimeSequenceHandler extends PreAbsCheckHandler {
	private JSONArray mSequences;
	private String mTimeTitle;
	private String mUnique;
	private String mCheck;
	private JSONObject mCheckDataJson;

	private SimpleDateFormat mSDF;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);

		mCheck = params.getString("check");
		mUnique = params.getString("unique");
		mTimeTitle = params.getString("time");
		String format = params.getString("format");
		mSequences = params.getJSONArray("sequences");
		if (mUnique == null || mTimeTitle == null || format == null || mSequences == null) {
			throw new Exception("检查时间顺序异常的参数'unique','time','format','sequences'不能为空");
		}

		mSDF = new SimpleDateFormat(format);
	}

	private void initAllCheckData() {
		// Without preloaded data the map stays null, so the build is retried on every call and
		// only the time-format flag applies.
		if (preLoadedDatas == null) {
			return;
		}
		PreloadedData preloadedData = preLoadedDatas.get("checkFile");
		if (preloadedData == null || preloadedData.getData().size() == 0) {
			return;
		}

		mCheckDataJson = new JSONObject();
		Iterator<JSONObject> iter = preloadedData.getData().iterator();
		while (iter.hasNext()) {
			JSONObject json = iter.next();
			String id = json.getString(mUnique);
			String key = json.getString(mTitle);
			String value = null;
			if (key != null && !(isNoSay(key))) {
				boolean isKey = false;
				for (int i = 0; i < mSequences.size(); i++) {
					value = mSequences.getString(i);
					if (key.equals(value)) {
						isKey = true;
						break;
					}
				}
				if (isKey) {
					String val = json.getString(mTimeTitle);
					if(isNoSay(val)){continue;}
					try {
						long time = mSDF.parse(val).getTime();
						JSONObject times = mCheckDataJson.getJSONObject(id);
						if (times == null) {
							times = new JSONObject();
							times.put(key, time);
							mCheckDataJson.put(id, times);
						}else{
							// getLongValue gives 0 for an absent key, so 0 means this event has no
							// time stored yet.
							long old = times.getLongValue(key);
							if(old==0 || time<old){
								times.put(key, time);	
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// 处理时间顺序异常的检测
		Iterator<String> iterator = mCheckDataJson.keySet().iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			JSONObject json = mCheckDataJson.getJSONObject(id);
			// When "check" is set, every listed event is compared with that event's time. Without
			// it, each event is compared with the previous one that has a time. For example,
			// sequences [A,B] with A=200 and B=100 and no check gives error.
			long time1 = (mCheck == null) ? 0 : json.getLongValue(mCheck);
			long time2;
			for (int i = 0; i < mSequences.size(); i++) {
				time2 = json.getLongValue(mSequences.getString(i));
				if (time2 == 0) {
					continue;
				} else if (time2 < time1) {
					json.put("error", true);
					break;
				} else if (mCheck == null) {
					time1 = time2;
				}
			}
		}

	}

	@Override
	protected int getStatus(String data, JSONObject patient) {

		if (mCheckDataJson == null) {
			initAllCheckData();
		}

		// 时间格式有异常
		String result = patient.getString(getCheckHead(mTitle));
		// A TYPEA result already written to mTitle's check column takes precedence over the order
		// test.
		if (result != null && result.equals(getStatusByType(TYPEA))) {
			return TYPEA;
		} else {
			// 时间顺序有异常
			if (mCheckDataJson != null) {
				String key = patient.getString(mUnique);
				JSONObject json = mCheckDataJson.getJSONObject(key);
				// An id missing from the map is also flagged, for example a patient with no timed
				// events in the file.
				if (json == null || json.getBooleanValue("error")) {
					return TYPEA;
				}
			}
		}

		return TYPEN;
	}

}
