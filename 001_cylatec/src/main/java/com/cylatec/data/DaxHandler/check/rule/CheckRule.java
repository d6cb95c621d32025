/*
 * Runs a rule set through Hql over each record and writes one result per rule key back onto the
 * record. setParams must come first: it requires a "rule" object and builds the Hql engine, which
 * inherits the code-only flag.
 */
package com.cylatec.data.DaxHandler.check.rule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaxHandler.check.CheckData;
import com.cylatec.data.DaxHandler.check.Hql;

import java.util.Iterator;

public class CheckRule extends CheckData {

	protected JSONObject mCheckParams;

	protected Hql mHQL = null;

	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mCheckParams = params.getJSONObject("rule");
		if (mCheckParams == null) {
			throw new Exception("参数校验规则'rule'不能为空");
		}

		mHQL = new Hql(this);
		mHQL.setOnlyCode(mIsOnlyCode);
	}

	@Override
	public void checkData(JSONObject object) {
		// The rule names in mCheckParams decide which results are written, so a rule whose key is
		// absent from the Hql output is written with a null value.
		JSONObject obj = mHQL.runHql(mCheckParams, object);
		Iterator<String> keys = mCheckParams.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			setResult(object, key, obj.getString(key));
		}
	}

}
