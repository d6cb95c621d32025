/*
 * Cleans one lab-test record by classifying its result first as text (dingXing) and then, unless
 * skipDL is set, as a number checked against a knowledge base of reference ranges. setParameter
 * must run before clean: it groups knowledge-base rows by standard test name into mData and loads
 * the unit correction, mapping and conversion tables. clean works on one record in place. Each
 * step writes fields that later steps read: the number and unit, then the standard value and unit,
 * the quantitative judgment, and finally 最终判断 with its code. Genders looked up by PID are cached
 * in mGender for all later records.
 */
package com.cylatec.data.DaxHandler.clean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;
import com.cylatec.data.DaxHandler.tools.excel.ReadExcelUnitList;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

public class HYClean extends DataClean {
    /**
     * Input field names read from each record: the raw result text, the negation-word column and
     * the abnormal-description column.
     */
    private String mCheckTitle = "最终-化验结果";
    private String mFDCTitle = "最终-化验异常否定词";
    private String mYCTitle = "最终-化验异常";

    /**
     * Judgment labels written to the output; getCode turns each into its two-digit code.
     */
    private String DXPD_ZC = "正常";
    private String DXPD_YC = "异常";
    private String DXPD_YCG = "异常高";
    private String DXPD_YCD = "异常低";
    private String DXPD_WFPD = "无法判断";
    private String DXPD_WTJ = "未提及";

    // 表示阴性的符号组合
    private String[] mSignSymbols = new String[]{"\ufe62\ufe63", "\ufe63\ufe62", "\ufe63(\ufe62)", "+-", "-+", "+ -", "- +", "-(+)", "_"};
    /**
     * Scanned in the order normal, abnormal, high, low, and the first list with a substring hit
     * wins, so "不高" counts as normal before "高" can count as high.
     */
    private String[] mNormalWords = new String[]{"正常", "良好", "不高", "恢复", "极弱", "可", "尚好", "消失", "稳定"};
    private String[] mAbnormalWords = new String[]{"异常", "不佳", "欠佳", "不理想", "差", "改善", "好转", "缓解", "阳性"};
    private String[] mHighWords = new String[]{"H", "↑", "上升", "升高", "高", "偏高", "增加", "增高", "增粗", "增强", "增", "大", "偏多", "加重",
            "偏快", "强"};
    private String[] mLowWords = new String[]{"L", "↓", "下降", "降", "减少", "低", "偏低", "降低", "不足"};
    /**
     * Used only when the negation column is filled: a hit here plus a word from mAbnormalLowWords
     * in the description means normal.
     */
    private String[] mUnknownWords = new String[]{"未见", "无", "未", "不"};
    private String[] mNegWords = new String[]{"不", "无", "未"};

    private String[] mDropWords = new String[]{"下降", "降", "减少", "低", "降低"};
    private String[] mImproveWords = new String[]{"好转", "正常", "改善", "缓解", "升高", "增多"};
    private String[] mAbnormalLowWords = new String[]{"异常", "降低", "减少", "低"};

    /**
     * Matches an unsigned integer or decimal such as "12" or "3.5". A minus sign is not part of
     * the number.
     */
    private String mRegNum = "(\\d+\\.)?\\d+";

    /**
     * When true, only the qualitative judgment is made, and the unit tables are never loaded.
     */
    private boolean mSkipDL;

    /**
     * Maps a trimmed standard test name to its knowledge-base rows in file order. The first row is
     * the fallback reference row in dingliangPanduan.
     */
    private JSONObject mData = new JSONObject();
    /**
     * Word and full-width replacements that tranStr applies before numbers are extracted, so "大于5"
     * becomes ">5".
     */
    private JSONObject mTrans = null;
    private JSONObject mUnitMapping;
    private JSONObject mUnitConvert;
    private JSONObject mUnitCorrect;
    /**
     * PID to gender cache, so each patient is looked up in the database at most once.
     */
    private JSONObject mGender = new JSONObject();

    public HYClean() {
        mTrans = new JSONObject();
        mTrans.put("大于", ">");
        mTrans.put("小于", "<");
        mTrans.put("等于", "=");
        mTrans.put("：", ":");
        mTrans.put("—", "-");
        mTrans.put("％", "%");
    }

    @Override
    public void setParameter(Object param) {
        if (!(param instanceof JSONObject)) {
            throw new RuntimeException("不是JsonObject格式的参数");
        }

        System.out.println("开始解析配置读文件");
        JSONObject object = JSONObject.parseObject(param.toString());

        mSkipDL = object.getBooleanValue("skipDL");
        try {
            {// 查询知识库
                System.out.println("解析查询知识库数据");
                String path = object.getString("查询知识库");
                if (HQTools.isEmpty(path)) {
                    throw new RuntimeException("参数'查询知识库'不能为空");
                }
                // Rows without 标准化验名 are dropped. Several rows with one name are kept together,
                // for example one row per unit.
                JSONArray datas = Tools.loadExcelFileToArray(path);
                for (int i = 0; i < datas.size(); i++) {
                    JSONObject obj = datas.getJSONObject(i);
                    String name = obj.getString("标准化验名");
                    if (name != null) {
                        name = name.trim();
                        JSONArray array = mData.getJSONArray(name);
                        if (array == null) {
                            array = new JSONArray();
                            mData.put(name, array);
                        }
                        array.add(obj);
                    }
                }
            }

            // Returning here leaves the three unit tables null, which is fine only because clean
            // also stops before the unit steps when mSkipDL is set.
            if (mSkipDL) {
                return;
            }
            System.out.println("解析化验单位表数据");
            {// 化验单位表
                String path = object.getString("化验单位表");
                ReadExcelUnitList tool = new ReadExcelUnitList(path);
                JSONObject json = tool.getData();

                mUnitCorrect = json.getJSONObject("单位纠正");
                // A missing sheet section becomes an empty object, so later lookups give null and
                // are not a NullPointerException.
                if (mUnitCorrect == null) {
                    mUnitCorrect = new JSONObject();
                }

                mUnitMapping = json.getJSONObject("单位映射");
                if (mUnitMapping == null) {
                    mUnitMapping = new JSONObject();
                }

                mUnitConvert = json.getJSONObject("单位换算");
                if (mUnitConvert == null) {
                    mUnitConvert = new JSONObject();
                }
            }
        } catch (Exception e) {
            // Every failure, including the missing-path error above, is rethrown wrapped, so setup
            // aborts.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clean(JSONObject object) {
        String name = object.getString("标准化验名");
        if (name == null) {
            return;
        }
        JSONArray array = mData.getJSONArray(name);
        if (array == null || array.size() == 0) {
            return;
        }

        String value = object.getString(mCheckTitle);
        String fdc = object.getString(mFDCTitle);
        String yc = object.getString(mYCTitle);

        if (value == null) {
            value = DXPD_WTJ;
        } else {
            value = HQTools.full2Half(value);
        }
        // Spaces are stripped from the result only, so patterns such as "1 - 2" are matched as
        // "1-2".
        value = value.replace(" ", ""); // 去掉空格

        if (fdc == null) {
            fdc = DXPD_WTJ;
        } else {
            fdc = HQTools.full2Half(fdc);
        }

        if (yc == null) {
            yc = DXPD_WTJ;
        } else {
            yc = HQTools.full2Half(yc);
        }
        // Upper-casing lets lower-case "h" and "l" hit the "H" and "L" entries of the high and low
        // word lists.
        yc = yc.toUpperCase();

        dingXing(object, value, fdc, yc);// 定性判断
        if (mSkipDL) {
            return;
        }
        // 提取单位与数值，并计算是否正常，以及与正常范围的比值
        dingLiang(object, value);
        unitCorrect(object);
        unitMapping(object);
        unitConvert(object, array);
        dingliangPanduan(object, value, array);
        // 最终判断
        finalPanDuan(object);
    }

    /**
     * Corrects a unit for one test: the table is keyed by test name, then by the unit as written,
     * and gives the replacement unit.
     */
    private void unitCorrect(JSONObject object) {
        String name = object.getString("标准化验名");
        if (HQTools.isEmpty(name)) {
            return;
        }
        JSONObject correctObject = mUnitCorrect.getJSONObject(name);
        if (correctObject == null) {
            return;
        }

        String unit = object.getString("最终-化验单位");
        if (unit == null) {
            return;
        }
        String value = correctObject.getString(unit);
        if (value != null) {
            object.put("最终-化验单位", value);
        }
    }

    /**
     * Renames a unit using one table for all tests, applied after the per-test correction.
     */
    private void unitMapping(JSONObject object) {
        String unit = object.getString("最终-化验单位");
        if (unit == null) {
            return;
        }
        String value = mUnitMapping.getString(unit);
        if (value != null) {
            object.put("最终-化验单位", value);
        }
    }

    /**
     * Tries knowledge-base rows in order and skips rows whose unit is empty or "-". The first row
     * whose unit equals the record's unit copies the value as is. Otherwise a nonzero ratio from
     * mUnitConvert[row unit][record unit] divides the value. If no row fits, no standard value is
     * written.
     */
    private void unitConvert(JSONObject object, JSONArray array) {
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String bzUnit = json.getString("单位");
            if (bzUnit == null || "-".equals(bzUnit)) {
                continue;
            }

            String unit = object.getString("最终-化验单位");
            if (bzUnit.equals(unit)) {
                object.put("标准定量数值", object.getString("定量数值"));
                object.put("标准单位", unit);
                return;
            }

            // 查找换算对应
            {
                JSONObject tran = mUnitConvert.getJSONObject(bzUnit);
                if (tran != null) {
                    float ratio = tran.getFloatValue(unit);
                    if (ratio != 0) {
                        Float dlsz = null;
                        try {
                            // A value that cannot be read as a float, such as a range "3.5~5.0",
                            // leaves dlsz null, and the next row is tried.
                            dlsz = object.getFloat("定量数值");
                        } catch (Exception ignored) {
                        }
                        if (dlsz != null) {
                            float data = dlsz / ratio;
                            int d = (int) data;
                            String num = null;
                            // Whole results lose the decimal part: 5000 with ratio 1000 gives "5",
                            // while 1234 gives "1.234".
                            if (data == d) {
                                num = d + "";
                            } else {
                                num = data + "";
                            }
                            object.put("标准定量数值", num);
                            object.put("标准单位", bzUnit);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives a text description (positive, negative or not mentioned) from the result, then a
     * judgment from that description or, failing that, from the negation and abnormal-description
     * columns. Anything left unresolved becomes 无法判断.
     */
    private void dingXing(JSONObject object, String value, String fdc, String yc) {
        String title = "定性判断";
        String codeTitle = "定性判断编码";
        String dingxingMS = null; // 定性描述的临时存储
        if (HQTools.isNoSay(value)) {
            dingxingMS = DXPD_WTJ;
        } else if (isYangXing(value)) { // 判断阴阳性
            dingxingMS = "阳性";
        } else if (isYingXing(value)) {
            dingxingMS = "阴性";
        }
        if (dingxingMS != null) {
            // 放入定性描述
            object.put("定性描述", dingxingMS);
        } else {
            // The empty string marks "no description" for the isEmpty checks below, without
            // writing 定性描述.
            dingxingMS = "";// 用于后面的计算
        }

        // 判断定性
        if (HQTools.isNoSay(fdc) && HQTools.isNoSay(yc) && (isNoSay(value) || isEmpty(dingxingMS))) {
            object.put(title, DXPD_WTJ);
            object.put(codeTitle, getCode(DXPD_WTJ));
            return;
        }

        String dxPanDuan = null; // 定性判断
        // When a result is present, the description decides. Only without one, and with no
        // negation text and no "可疑", is the description column scanned, for example "偏高" gives
        // 异常高.
        if (!DXPD_WTJ.equals(value)) {
            if ("阴性".equals(dingxingMS)) {
                dxPanDuan = DXPD_ZC;
            } else if ("阳性".equals(dingxingMS)) {
                dxPanDuan = DXPD_YC;
            } else if (isEmpty(dingxingMS) && isNoSay(fdc) && !yc.contains("可疑")) {
                // dingxingMS为空，fdc未提及，按异常描述判断
                if (isContainArray(yc, mNormalWords)) {
                    dxPanDuan = DXPD_ZC;
                } else if (isContainArray(yc, mAbnormalWords)) {
                    dxPanDuan = DXPD_YC;
                } else if (isContainArray(yc, mHighWords)) {
                    dxPanDuan = DXPD_YCG;
                } else if (isContainArray(yc, mLowWords)) {
                    dxPanDuan = DXPD_YCD;
                }
            }
        } else {// value : 未提及
            if (isNoSay(fdc)) {// value:未提及, fdc:未提及
                // With no result and no negation, "可疑" alone counts as normal.
                if (yc.contains("可疑")) {// yc: 可疑
                    dxPanDuan = DXPD_ZC;
                } else if (isContainArray(yc, mNormalWords)) {// yc:normal words
                    dxPanDuan = DXPD_ZC;
                } else if (isContainArray(yc, mAbnormalWords)) {// yc: abnormal words
                    dxPanDuan = DXPD_YC;
                } else if (isContainArray(yc, mHighWords)) {
                    dxPanDuan = DXPD_YCG;
                } else if (isContainArray(yc, mLowWords)) {
                    dxPanDuan = DXPD_YCD;
                }
            } else {// fdc不为未提及的情况
                // With negation text, for example fdc "未见" and yc "异常" gives normal. A negation
                // with a drop word gives 异常高, and with an improvement word gives 异常.
                if (isContainArray(fdc, mUnknownWords) && isContainArray(yc, mAbnormalLowWords)) {
                    dxPanDuan = DXPD_ZC;
                } else if (isContainArray(fdc, mNegWords)) {
                    if (isContainArray(yc, mDropWords)) {
                        dxPanDuan = DXPD_YCG;
                    } else if (isContainArray(yc, mImproveWords)) {
                        dxPanDuan = DXPD_YC;
                    }
                }
            }
        }
        if (dxPanDuan == null) {
            dxPanDuan = DXPD_WFPD;
        }
        object.put(title, dxPanDuan);
        object.put(codeTitle, getCode(dxPanDuan));
    }

    private boolean isYangXing(String value) {
        // && binds tighter than ||: the text is positive if it has "阳" but not "弱阳性", or has "±",
        // or has "+" that is not part of a sign symbol. So "+" is positive and "+-" is not.
        return value.contains("阳") && !value.contains("弱阳性") || value.contains("±") || value.contains("+") && !isContainArray(value, mSignSymbols);
    }

    private boolean isYingXing(String value) {
        // Weakly positive text and "阴" without "阳" count as negative, and so do the sign symbols.
        if (value.contains("弱阳性") || value.contains("阴阳性") || value.contains("阴性阳性")
                || (value.contains("阴") && !value.contains("阳"))) {
            return true;
        }
        if (isContainArray(value, mSignSymbols)) {
            return true;
        }
        // A bare "-" counts as negative, but a digit-dash-digit such as "1-2" is a range and not
        // negative.
        if (value.contains("-") && !value.contains("+")) {// 阴性中不允许有正号"+"
            Pattern pattern = Pattern.compile("\\d-\\d");
            if (pattern.matcher(value).find()) {//判断1-2时就不是阴性
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes 定量数值 and, for percentages, sets the unit to "%". If the whole text parses as a
     * number, its first numeric run is taken as is, for example "12.50".
     */
    private void dingLiang(JSONObject object, String value) {
        String shuzhiTitle = "定量数值";
        if (isNumber(value)) {
            Pattern pattern = Pattern.compile(mRegNum);
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                String num = matcher.group();
                object.put(shuzhiTitle, num);
            }
            return;
        }

        value = tranStr(value);
        String reg = "(<|>|=|>=|<=|≥|≤)?" + mRegNum + "%?";

        Pattern pattern;
        Matcher matcher;
        {
            // \D* is greedy, so the match runs up to the next digit. "5.6mmol/L" gives v
            // "5.6mmol/L", while "1-2" gives "1-", whose last character sends it to the range
            // search below.
            pattern = Pattern.compile(reg + "\\D{0,}\\(?");
            matcher = pattern.matcher(value);
            if (matcher.find()) {
                String v = matcher.group();
                if (!":-~".contains(v.substring(v.length() - 1))) {
                    if (v.contains(":")) {
                        // A colon followed by non-digits ends extraction with no number stored.
                        return;// 时间
                    }
                    if (v.contains("-") || v.contains("~")) {// 区间
                        object.put(shuzhiTitle, v);
                        return;
                    }

                    pattern = Pattern.compile(reg);
                    matcher = pattern.matcher(v);
                    if (matcher.find()) {
                        String result = matcher.group();
                        boolean isHave = result.contains("%");
                        result = result.replaceAll("%", "");
                        pattern = Pattern.compile(mRegNum);
                        matcher = pattern.matcher(result);
                        if (matcher.find()) {
                            String num = matcher.group();
                            // The comparator left after removing the number is kept apart: ">10%"
                            // stores 10, the comparator ">" and unit "%".
                            String fh = result.replace(num, "");
                            object.put(shuzhiTitle, num);
                            object.put("定量数值描绘", fh);
                            if (isHave) {
                                object.put("最终-化验单位", "%");
                            }
                            return;
                        }
                    }
                }
            }
        }
        // 查找数字%
        {
            // Otherwise the first number with "%" is taken. Failing that, a range or ratio such as
            // "3.5~5.0" or "10:30" is stored whole before a single number is tried.
            pattern = Pattern.compile(mRegNum + "%");
            matcher = pattern.matcher(value);
            if (matcher.find()) {
                String str = matcher.group();
                String num = str.replace("%", "");
                object.put(shuzhiTitle, num);
                object.put("最终-化验单位", "%");
            } else {
                String[] regexs = new String[]{mRegNum + "(:|-|~)" + mRegNum, mRegNum};
                for (int i = 0; i < regexs.length; i++) {
                    pattern = Pattern.compile(regexs[i]);
                    matcher = pattern.matcher(value);
                    if (matcher.find()) {
                        String v = matcher.group();
                        object.put(shuzhiTitle, v);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Picks the knowledge-base row whose unit equals the standard unit, else the first row, and
     * writes the quantitative judgment and the ratio to the reference range.
     */
    private void dingliangPanduan(JSONObject object, String value, JSONArray kbArray) {
        String titleDLPD = "定量判断";
        String Codetitle = "定量判断编码";
        JSONObject bzData = null;
        String unit = object.getString("标准单位");
        if (!HQTools.isNoSay(unit)) {
            for (int i = 0; i < kbArray.size(); i++) {
                JSONObject json = kbArray.getJSONObject(i);
                String bzUnit = json.getString("单位");
                if (unit.equals(bzUnit)) {
                    bzData = json;
                    break;
                }
            }
        }
        if (bzData == null) {
            bzData = kbArray.getJSONObject(0);
        }

        String bzUnit = bzData.getString("单位");
        // For rows without a unit the result is 未提及, except that "-" rows with any digit in the
        // result give 无法判断.
        if (bzUnit == null || "-".equals(bzUnit)) { // 知识库中没有单位
            String data = DXPD_WTJ;
            if ("-".equals(bzUnit)) {
                if (isIncouldNumber(value)) {
                    data = "无法判断";
                }
            }
            object.put(titleDLPD, data);
            object.put(Codetitle, getCode(data));
            return;
        }
        // 有单位的项目
        if (DXPD_WTJ.equals(value)) {// 未提及
            object.put(titleDLPD, DXPD_WTJ);
            object.put(Codetitle, getCode(DXPD_WTJ));
        } else {// 提及
            String d = object.getString("标准定量数值");
            if (d == null) {
                object.put(titleDLPD, "无法判断");
                object.put(Codetitle, getCode("无法判断"));
                return;
            }

            Float data = null;
            if (isNumber(d)) {
                data = Float.valueOf(d);
            } else if (d.contains("-") || d.contains("~")) {
                // A range is judged by its largest number, so "3.5~5.0" is compared as 5.0.
                data = getNumber(d);
            }
            if (data == null) {
                object.put(titleDLPD, "无法判断");
                object.put(Codetitle, getCode("无法判断"));
                return;
            }
            String gender = getGender(object);
            object.put("性别", gender);
            // Reference limits come from gender-specific columns with full-width brackets. A
            // missing column reads as 0.
            float min = bzData.getFloatValue("参考值下限（" + gender + "）");
            float max = bzData.getFloatValue("参考值上限（" + gender + "）");
            String ration = "";
            // 定量判断
            String type = null;
            // Limits count as abnormal: with max 5.0, a value of 7.5 gives 异常高 and "+1.5". With
            // min 3.5, a value of 2.8 gives 异常低 and "-0.8". A normal value gives "1".
            if (data >= max) {
                type = DXPD_YCG;
                ration = "+" + data / max;
            } else if (data <= min) {
                type = DXPD_YCD;
                ration = "-" + data / min;
            } else {
                type = DXPD_ZC;
                ration = "1";
            }

            object.put(titleDLPD, type);
            object.put(Codetitle, getCode(type));
            object.put("与正常范围比值", ration);
        }
    }

    /**
     * Defaults to "男" when there is no PID, no database connection, no matching document or an
     * empty gender. A PID-less default is not cached.
     */
    private String getGender(JSONObject object) {
        String pid = object.getString("PID");
        if (pid == null) {
            return "男";
        }
        String gender = mGender.getString(pid);
        if (gender != null) {
            return gender;
        }

        if (mMGDBConnection == null) {
            gender = "男";
            mGender.put(pid, gender);
            return gender;
        }

        // 从数据库获取性别
        Document document = new Document();
        document.put("PID", pid);

        // Only the first document with this PID in the inherited connection's collection is read.
        MongoCursor<Document> docs = mMGDBConnection.getDbCollection().find(document).limit(1).iterator();
        if (docs.hasNext()) {
            Document doc = docs.next();
            gender = doc.getString("性别");
        }

        if (HQTools.isNoSay(gender)) {
            gender = "男";
        }

        mGender.put(pid, gender);
        return gender;
    }

    /**
     * Merges the two judgments. A definite qualitative result wins. A qualitative 未提及 or 无法判断
     * gives way to the quantitative result. When both are 未提及, the raw result field decides
     * between 未提及 and 无法判断.
     */
    private void finalPanDuan(JSONObject object) {
        String dingxing = object.getString("定性判断");
        String dingliang = object.getString("定量判断");
        if (HQTools.isEmpty(dingxing)) {
            dingxing = DXPD_WTJ;
        }

        String finalValue = "";

        if (HQTools.isEmpty(dingliang)) {
            finalValue = dingxing;
        } else if (DXPD_WTJ.equals(dingxing)) {
            if (DXPD_WTJ.equals(dingliang)) {
                if (HQTools.isNoSay(object.getString("最终-化验结果"))) {
                    finalValue = DXPD_WTJ;
                } else {
                    finalValue = DXPD_WFPD;
                }
            } else {
                finalValue = dingliang;
            }
        } else if (DXPD_WFPD.equals(dingxing)) {
            if (!DXPD_WTJ.equals(dingliang)) {
                finalValue = dingliang;
            } else if (DXPD_WTJ.equals(dingliang) || DXPD_WFPD.equals(dingliang)) {
                finalValue = DXPD_WFPD;
            }
        } else {
            finalValue = dingxing;
        }

        object.put("最终判断", finalValue);
        object.put("最终判断编码", getCode(finalValue));
    }

    private boolean isNoSay(String value) {
        // An exact match only, unlike HQTools.isNoSay.
        return DXPD_WTJ.equals(value);
    }

    private boolean isEmpty(String value) {
        // True only for the empty string and false for null; dingXing uses "" as its "no
        // description" marker.
        return "".equals(value);
    }

    /**
     * A substring test that stops at the first array entry found anywhere in the value.
     */
    private boolean isContainArray(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value.contains(array[i])) {
                return true;
            }
        }
        return false;
    }

    private String tranStr(String value) {
        Iterator<String> keys = mTrans.keySet().iterator();
        String str = value;
        while (keys.hasNext()) {
            String key = keys.next();
            str = str.replace(key, mTrans.getString(key));
        }
        return str;
    }

    /**
     * Accepts anything Double.valueOf parses, including exponent forms.
     */
    private boolean isNumber(String value) {
        try {
            Double.valueOf(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isIncouldNumber(String value) {
        Pattern pattern = Pattern.compile(mRegNum);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    /**
     * Returns the largest number in the text, or null if there is none.
     */
    private Float getNumber(String data) {
        Float num = null;
        Pattern pattern = Pattern.compile(mRegNum);
        Matcher matcher = pattern.matcher(data);
        while (matcher.find()) {
            float f = Float.valueOf(matcher.group());
            if (num == null || num < f) {
                num = f;
            }
        }
        return num;
    }

    /**
     * 正常 gives 00, 异常 gives 10, 异常高 gives 11, 异常低 gives 12 and 无法判断 gives 20. Null, 未提及 and any
     * other text give 30.
     */
    private String getCode(String value) {
        if (value == null || DXPD_WTJ.equals(value)) {
            return "30";
        }
        if ("正常".equals(value)) {
            return "00";
        }
        if ("异常".equals(value)) {
            return "10";
        }
        if ("异常高".equals(value)) {
            return "11";
        }
        if ("异常低".equals(value)) {
            return "12";
        }
        if ("无法判断".equals(value)) {
            return "20";
        }
        return "30";
    }

}
