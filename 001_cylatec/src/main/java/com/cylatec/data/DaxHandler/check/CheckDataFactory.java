/*
 * Maps a Chinese check-type keyword to a new checker instance. There are two lookup tables:
 * single-row checking, and multi-row checking across rows. Gender, address, presence, marriage and
 * birth-year keywords map to different classes in each table. The rule, medicine, diagnosis,
 * laboratory and symptom keywords map to the same classes in both. The timestamp keyword exists
 * only in the single-row table. Every call builds a fresh object, so one caller's parameters and
 * cached groupings never leak into another's. A null or unknown keyword throws an Exception that
 * includes the keyword.
 */
package com.cylatec.data.DaxHandler.check;

import com.cylatec.data.DaxHandler.check.address.CheckAddressMoreRow;
import com.cylatec.data.DaxHandler.check.address.CheckAddressSingleRow;
import com.cylatec.data.DaxHandler.check.birthday.CheckBirthdayMoreRow;
import com.cylatec.data.DaxHandler.check.birthday.CheckBirthdaySingleRow;
import com.cylatec.data.DaxHandler.check.gender.CheckGenderMoreRow;
import com.cylatec.data.DaxHandler.check.gender.CheckGenderSingleRow;
import com.cylatec.data.DaxHandler.check.have.CheckHaveMoreRow;
import com.cylatec.data.DaxHandler.check.have.CheckHaveSingleRow;
import com.cylatec.data.DaxHandler.check.marry.CheckMarryMoreRow;
import com.cylatec.data.DaxHandler.check.marry.CheckMarrySingleRow;
import com.cylatec.data.DaxHandler.check.rule.CheckRule;
import com.cylatec.data.DaxHandler.check.rule.CheckRuleDiagnose;
import com.cylatec.data.DaxHandler.check.rule.CheckRuleLaboratory;
import com.cylatec.data.DaxHandler.check.rule.CheckRuleMedicine;
import com.cylatec.data.DaxHandler.check.rule.CheckRuleSymptom;
import com.cylatec.data.DaxHandler.check.timestamp.CheckTimeStampSingleRow;

public class CheckDataFactory {

	/**
	 * 获取自检具体工具对象
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	public static CheckData getSingleCheckData(String type) throws Exception {
		// Keywords are matched exactly, with no trimming or case folding.
		if (type == null) {
			throw new Exception("单行自检类型参数不能为空");
		}
		if ("规则".equals(type)) {
			return new CheckRule();
		} else if ("性别".equals(type)) {
			return new CheckGenderSingleRow();
		} else if ("地址".equals(type)) {
			return new CheckAddressSingleRow();
		} else if ("有无".equals(type)) {
			return new CheckHaveSingleRow();
		} else if ("婚姻".equals(type)) {
			return new CheckMarrySingleRow();
		} else if ("记录时间戳".equals(type)) {
			// Only the single-row table offers this timestamp check; asking the multi-row table
			// for it throws.
			return new CheckTimeStampSingleRow();
		} else if ("出生年".equals(type)) {
			return new CheckBirthdaySingleRow();
		} else if ("用药".equals(type)) {
			return new CheckRuleMedicine();
		} else if ("诊断".equals(type)) {
			return new CheckRuleDiagnose();
		} else if ("化验".equals(type)) {
			return new CheckRuleLaboratory();
		} else if ("症状".equals(type)) {
			return new CheckRuleSymptom();
		}
		throw new Exception("单行自检 " + type + " 工具不存在");
	}
	
	/**
	 * 获取自检具体工具对象
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	public static CheckData getMoreCheckData(String type) throws Exception {
		// A null keyword throws here with the same message text as the single-row table.
		if (type == null) {
			throw new Exception("单行自检类型参数不能为空");
		}
		// These rule-type keywords return the same classes as in the single-row table.
		if ("规则".equals(type)) {
			return new CheckRule();
		}  else if ("性别".equals(type)) {
			return new CheckGenderMoreRow();
		} else if ("地址".equals(type)) {
			return new CheckAddressMoreRow();
		} else if ("有无".equals(type)) {
			return new CheckHaveMoreRow();
		} else if ("婚姻".equals(type)) {
			return new CheckMarryMoreRow();
		}  else if ("出生年".equals(type)) {
			return new CheckBirthdayMoreRow();
		} else if ("用药".equals(type)) {
			return new CheckRuleMedicine();
		} else if ("诊断".equals(type)) {
			return new CheckRuleDiagnose();
		} else if ("化验".equals(type)) {
			return new CheckRuleLaboratory();
		} else if ("症状".equals(type)) {
			return new CheckRuleSymptom();
		}
		// Unmatched keywords end here, after every comparison has failed.
		throw new Exception("多行自检 " + type + " 工具不存在不存在");
	}
}
