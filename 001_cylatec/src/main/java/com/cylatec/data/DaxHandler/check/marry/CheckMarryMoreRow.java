/*
 * Groups records by the "PID" field and gives each record a code built from two facts about its
 * PID group: whether the "中心" field has more than one value across the group, and whether the
 * marital-status dates agree. The dates agree unless a record with a status other than "未婚" is
 * dated before the earliest dated "未婚" record. setParams must run first, because it sets the date
 * field name and the pattern that getTimeMills uses. The per-PID summary is built once, on the
 * first getCheckResult call, and reused for every later record.
 */
package com.cylatec.data.DaxHandler.check.marry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.check.CheckData;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

public class CheckMarryMoreRow extends CheckData {

	/**
	 * Keyed by PID value; each entry holds a "中心" array filled through JSONHelper.addValueToArray
	 * and a boolean "时间" for the date check.
	 */
	private JSONObject mGroup;
	private String mUnique = "PID";
	private String mCheck = "中心";
	private String mTimeTitle;
	/**
	 * The pattern is applied in setParams, and this one instance parses every date read by
	 * getTimeMills.
	 */
	private SimpleDateFormat mSDF = new SimpleDateFormat();

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);

		JSONObject json = params.getJSONObject("time");
		if (json == null) {
			throw new Exception("参数'time'不能为空");
		}
		// 'time' must map exactly one field name to its date pattern, for example {"记录时间":
		// "yyyy-MM-dd"}, so the single key becomes mTimeTitle.
		Set<String> keys = json.keySet();
		if (keys.size() != 1) {
			throw new Exception("参数'time'内只能有一个key");
		}
		mTimeTitle = keys.iterator().next();
		String format = json.getString(mTimeTitle);
		if (isNull(format)) {
			throw new Exception("参数'time'里面值不能为空");
		}
		mSDF.applyPattern(format);
	}

	/**
	 * 初始化组内容
	 */
	private void initGroup() {
		mGroup = new JSONObject();
		JSONObject group = getGroupDocument(mUnique);
		Iterator<String> it = group.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			JSONArray ary = group.getJSONArray(key);
			JSONObject g = new JSONObject();
			mGroup.put(key, g);
			JSONArray checks = new JSONArray();
			g.put(mCheck, checks);
			// 0 stands for "no dated 未婚 record yet", and the earliest time is kept; for 未婚 records
			// at 500 and 300 ms this ends at 300.
			long noMarryTime = 0;
			for (int i = 0; i < ary.size(); i++) {
				JSONObject json = ary.getJSONObject(i);
				String checkValue = json.getString(mCheck);
				JSONHelper.addValueToArray(checks, checkValue);
				String marry = json.getString(mTitle);
				if ("未婚".equals(marry)) {
					long time = getTimeMills(json);
					if (time != 0 && (noMarryTime == 0 || noMarryTime > time)) {
						noMarryTime = time;
					}
				}
			}

			boolean isTimeRight = true;
			// With no dated 未婚 record there is nothing to compare against, so the group counts as
			// consistent.
			if (noMarryTime == 0) {
				g.put("时间", isTimeRight);
				continue;
			}

			for (int i = 0; i < ary.size(); i++) {
				JSONObject json = ary.getJSONObject(i);
				String marry = json.getString(mTitle);
				if (!"未婚".equals(marry)) {
					long time = getTimeMills(json);
					// A non-未婚 record strictly earlier than the earliest 未婚 fails the group. For
					// 未婚 at 300 and 已婚 at 200 the result is false, while an equal time passes and
					// undated records (0) are skipped.
					if (time != 0 && noMarryTime > time) {
						isTimeRight = false;
						break;
					}
				}
			}

			g.put("时间", isTimeRight);
		}
	}

	/**
	 * 获取时间的毫秒
	 */
	private long getTimeMills(JSONObject object) {
		String date = object.getString(mTimeTitle);
		// Dates that are unstated or fail to parse both come back as 0, which initGroup treats as
		// undated.
		if (isNoSay(date)) {
			return 0;
		}
		try {
			return mSDF.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	protected String getCheckResult(String target, JSONObject object) {

		// The group is built lazily, so getGroupDocument is read only when the first record is
		// checked.
		if (mGroup == null) {
			initGroup();
		}
		if (mGroup == null) {
			return "";
		}

		String unique = object.getString(mUnique);
		if (unique == null) {
			return "";
		}

		JSONObject persion = mGroup.getJSONObject(unique);
		if (persion == null) {
			return "";
		}

		boolean isRight = persion.getBooleanValue("时间");
		JSONArray checks = persion.getJSONArray(mCheck);
		// A single "中心" value gives C0 or C1, and several values give C2 or C3; in both pairs a
		// consistent timeline takes the even code.
		if (checks.size() <= 1) {
			if (isRight) {
				return "C0";
			}
			return "C1";
		}

		if (isRight) {
			return "C2";
		}
		return "C3";
	}

}
