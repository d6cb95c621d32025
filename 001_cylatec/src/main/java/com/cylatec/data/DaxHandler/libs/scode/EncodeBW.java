/*
 * Turns a free-text phrase into a code string ordered by position. It matches dictionary keys from
 * the "part" and "option" sections of a JSON dictionary and extracts number runs. getCode resets
 * the per-call fields and then runs findPartCode, findCodeByType and findNumberal in turn over one
 * shared StringBuffer. Each matcher records its prefixed codes keyed by their index in the
 * original phrase. Matched text is masked with "@" in the working buffer and with "*" in the
 * uncoded copy, so later matchers cannot reuse it. getCodeJson and getCodeWordJson build
 * dictionary objects from MongoDB documents.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.utils.Log;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.bson.Document;

public class EncodeBW extends AbsEncode {
    private final String mBWPath = "/encode/bw.json";

    @Override
    public void initCode() {
        // 从文件中读取编码文件
        String data = readFile(mBWPath);
        // Returning here skips initData, so the digit, separator and prefix maps stay unset until
        // setCode is called.
        if (data == null) {
            Log.i("读编码文件异常...");
            return;
        }
        mJson = JSONObject.parseObject(data);
        // This is only logged. initData still runs, and getCode returns null while mJson is null.
        if (mJson == null) {
            Log.i("读编码文件转jso数据异常...");
        }
        initData();
    }

    @Override
    public void setCode(JSONObject code) {
        super.setCode(code);
        // setCode replaces the dictionary from outside, so the lookup maps are built here as well.
        // They do not depend on the dictionary contents.
        this.initData();
    }


    private HashMap<String, Integer> mDigitMap;
    private HashMap<String, Integer> mMiddleMap;
    private HashMap<String, Integer> mBeforeMap;

    /**
     * Builds three membership sets for getNumber: digit characters (Arabic digits, Chinese
     * numerals and magnitude characters), separators allowed between digits, and the prefix "第"
     * that may start a number. The value 1 only marks presence.
     */
    private void initData() {
        String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
                "百", "千", "万", "亿", "两"};
        String[] middles = new String[]{",", "，", "-", "、", "/"};
        String[] befores = new String[]{"第"};
        mDigitMap = new HashMap<String, Integer>();
        for (int i = 0; i < digits.length; i++) {
            mDigitMap.put(digits[i], 1);
        }
        mMiddleMap = new HashMap<String, Integer>();
        for (int i = 0; i < middles.length; i++) {
            mMiddleMap.put(middles[i], 1);
        }
        mBeforeMap = new HashMap<String, Integer>();
        for (int i = 0; i < befores.length; i++) {
            mBeforeMap.put(befores[i], 1);
        }

    }

    /**
     * Maps the index of each match in mOneSrcWord to its prefixed code. getCode sorts the keys to
     * order the final code.
     */
    private HashMap<Integer, String> mOneCodeMap;
    private String mOneSrcWord;
    /**
     * A copy of the input in which matched characters are overwritten one for one by '*', so its
     * length and indices stay equal to the original's.
     */
    private StringBuffer mUncodeSB = null;

    /**
     * 获取症状中所用到的编码
     *
     * @param word
     */
    @Override
    public JSONObject getCode(String word) {
        if (mJson == null) {
            return null;
        }
        // Per-call state lives in instance fields, so one instance must not run getCode on two
        // phrases at the same time.
        mOneSrcWord = word;
        mUncodeSB = new StringBuffer(word);
        mOneCodeMap = new HashMap<Integer, String>();
        StringBuffer wordSB = new StringBuffer(word);
        // code为记录中心词编码、定位词编码、数字编码集合
        JSONObject json = new JSONObject();
        StringBuffer codeSB = new StringBuffer();
        // The order matters: parts are matched first, so option keys and number runs only see text
        // no part has taken.
        findPartCode(wordSB, "part", "A", json);
        findCodeByType(wordSB, "option", "B", json);
        findNumberal(wordSB, "number", "D", json);
        Object[] keys = mOneCodeMap.keySet().toArray();
        // Integer positions sort numerically, which gives the order of appearance. For example, a
        // part code A01 at index 3 and a number D(2) at index 0 join as D(2)-A01.
        Arrays.sort(keys);
        for (Object obj : keys) {
            if (codeSB.length() > 0) {
                codeSB.append("-");
            }
            String code = this.mOneCodeMap.get(obj);
            codeSB.append(code);
        }
        json.put("code", codeSB.toString());
        json.put("uncode", this.mUncodeSB.toString());
        return json;
    }

    /**
     * 拿到已经找到的标准词的编码，前面已经拿到他的关键词
     *
     * @param key
     * @param json
     */
    private void setCode(String prefix, String key, JSONObject json) {
        // The index is the first occurrence of key in the original phrase. If the same key text is
        // matched twice, both matches land on that index and the later code overwrites the earlier
        // one.
        this.mOneCodeMap.put(this.mOneSrcWord.indexOf(key), prefix + json.getJSONObject(key).getString("code"));
    }


    /**
     * 寻找可对应的长key值，拼装后返回
     */
    private String findCodeByType(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        // src stays unmasked so that start is an index into the original text. word and wordsb
        // shrink, because each key of length n is replaced by a single "@", which shifts later
        // indices.
        String src = wordsb.toString();
        String word = wordsb.toString();
        JSONObject json = mJson.getJSONObject(type);
        HashMap<Integer, String> keyMap = new HashMap<Integer, String>();
        String oneKey = findKey(word, json);
        while (!"".equals(oneKey)) {
            setCode(prefix, oneKey, json);
            int start = src.indexOf(oneKey);
            keyMap.put(start, oneKey);
            int index = word.indexOf(oneKey);
            // A single "@" keeps the neighbours of a removed key from joining into a new match.
            // For example, in XYZ with Y masked, the pair XZ can no longer match.
            wordsb.replace(index, index + oneKey.length(), "@");
            // mUncodeSB is shared by all three matchers. Its first occurrence of the key is
            // starred one character at a time, so its indices keep lining up with the original
            // phrase.
            int st = this.mUncodeSB.indexOf(oneKey);
            int ed = st + oneKey.length();
            for (int i = st; i < ed; i++) {
                this.mUncodeSB.replace(i, i + 1, "*");
            }
            word = wordsb.toString();
            oneKey = findKey(word, json);
        }
        // keyMap holds start index to key. getData joins these in position order and reads, from
        // each entry, the standard-word field named here.
        JSONObject obj = getData(keyMap, json, "部位定位标准词");
        JSONObject object = new JSONObject();
        // The stored "code" is the &-joined list of non-empty codes, while the return value below
        // uses getData's plain concatenation.
        object.put("word", obj.get("key"));
        object.put("code", obj.get("codes"));
        object.put("HTCode", obj.get("HTCode"));
        object.put("部位定位标准词", obj.get("部位定位标准词"));
        result.put(type, object);

        String code = "";
        String cd = obj.getString("code");
        if (!"".equals(cd)) {
            code = prefix + cd;
        }
        return code;
    }

    /**
     * Walks the matches in position order and builds five strings. key and the standard words are
     * joined with '&'. code is a plain concatenation. codes and HTCode are joined with '&' and
     * skip empty values. For example, X at 0 with code 01 and Y at 2 with an empty code give key
     * X&Y, code 01 and codes 01. Each string passes through getWord before it is stored.
     */
    private JSONObject getData(HashMap<Integer, String> keyMap, JSONObject json, String bzcName) {
        String key = "";
        String code = "";
        String codes = "";
        String htCode = "";
        String biaozhunci = "";
        Object[] keys = keyMap.keySet().toArray();
        Arrays.sort(keys);
        for (Object obj : keys) {
            String onek = keyMap.get(obj);
            JSONObject object = json.getJSONObject(onek);
            String oneC = object.getString("code");
            String ht = object.getString("HTCode");
            if (!"".equals(key)) {
                key += "&";
            }
            key += onek;
            code += oneC;
            if (!HQTools.isEmpty(oneC)) {
                if (!"".equals(codes)) {
                    codes += "&";
                }
                codes += oneC;
            }
            if (!HQTools.isEmpty(ht)) {
                if (!"".equals(htCode)) {
                    htCode += "&";
                }
                htCode += ht;
            }
            if (!"".equals(biaozhunci)) {
                biaozhunci += "&";
            }
            biaozhunci += object.getString(bzcName);
        }
        JSONObject object = new JSONObject();
        object.put("key", getWord(key));
        object.put("code", getWord(code));
        object.put("codes", getWord(codes));
        object.put("HTCode", getWord(htCode));
        object.put(bzcName, getWord(biaozhunci));
        return object;
    }

    /**
     * 找到key
     */
    private String findKey(String word, JSONObject json) {
        // Returns the longest key that occurs anywhere in word, or "" when none does or json is
        // null. Only a strictly longer key replaces sKey, so among keys of equal length the first
        // in keySet iteration order wins.
        if (json == null) {
            return "";
        }
        String sKey = "";
        Iterator<String> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (word.indexOf(key) > -1) {
                if (key.length() > sKey.length()) {
                    sKey = key;
                }
            }
        }
        return sKey;
    }

    /**
     * 寻找可对应的长key值，拼装后返回
     */
    @SuppressWarnings("rawtypes")
    private String findPartCode(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        // Runs the same masking loop as findCodeByType, over the "part" section. The only
        // difference is the standard-word field that getData reads.
        String src = wordsb.toString();
        String word = wordsb.toString();
        HashMap<Integer, String> keyMap = new HashMap<Integer, String>();
        JSONObject json = mJson.getJSONObject(type);

        String oneKey = findKey(word, json);
        while (!"".equals(oneKey)) {
            setCode(prefix, oneKey, json);
            int start = src.indexOf(oneKey);
            keyMap.put(start, oneKey);
            int index = word.indexOf(oneKey);
            wordsb.replace(index, index + oneKey.length(), "@");
            int st = this.mUncodeSB.indexOf(oneKey);
            int ed = st + oneKey.length();
            for (int i = st; i < ed; i++) {
                this.mUncodeSB.replace(i, i + 1, "*");
            }
            word = wordsb.toString();
            oneKey = findKey(word, json);
        }
        JSONObject obj = getData(keyMap, json, "部位描述标准词");
        JSONObject object = new JSONObject();
        object.put("word", obj.get("key"));
        object.put("code", obj.get("codes"));
        object.put("HTCode", obj.get("HTCode"));
        object.put("部位描述标准词", obj.get("部位描述标准词"));
        result.put(type, object);
        String code = "";
        String cd = obj.getString("code");
        if (!"".equals(cd)) {
            code = prefix + cd;
        }
        return code;
    }

    /**
     * 查找和编码数字信息
     */
    private String findNumberal(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        // Repeatedly takes the first number run from the working text and records it in
        // mOneCodeMap as the prefix plus the run in parentheses. It then masks the run and, at the
        // end, normalises the collected strings with formatNumber. Only the "number" result and
        // the return value are normalised; mOneCodeMap keeps the raw run, for example D(第3).
        String code = "";
        String word = wordsb.toString();
        String oneKey = getNumber(word);
        String key = "";
        String codes = "";
        while (oneKey != null) {
            if (!"".equals(key)) {
                key += "&";
            }
            key += oneKey;
            if (!"".equals(codes)) {
                codes += "&";
            }
            codes += "(" + oneKey + ")";
            code += "(" + oneKey + ")";
            this.mOneCodeMap.put(this.mOneSrcWord.indexOf(oneKey), prefix + "(" + oneKey + ")");
            int start = wordsb.indexOf(oneKey);
            wordsb.replace(start, start + oneKey.length(), "@");
            // word is masked in step with wordsb, so the next getNumber call skips this run.
            // replaceFirst treats oneKey as a regex, and the digit and separator characters match
            // literally there.
            word = word.replaceFirst(oneKey, "@");
            int st = this.mUncodeSB.indexOf(oneKey);
            int ed = st + oneKey.length();
            for (int i = st; i < ed; i++) {
                this.mUncodeSB.replace(i, i + 1, "*");
            }
            oneKey = getNumber(word);
        }
        if (!"".equals(code)) {
            code = formatNumber(code);
            codes = formatNumber(codes);
        }
        JSONObject object = new JSONObject();
        object.put("word", key);
        object.put("code", codes);
        result.put(type, object);
        if (!"".equals(code)) {
            code = prefix + code;
        }
        return code;
    }

    private String getNumber(String word) {
        int start = -1;
        int end = -1;
        int len = word.length();
        for (int i = 0; i < len; i++) {
            String ch = word.substring(i, i + 1);
            // A run starts at a digit or at "第" directly followed by a digit. It continues through
            // digits and may contain separators, and any other character ends it. end moves only
            // on digits, so trailing separators are dropped: 第3、5次 gives 第3、5, and 3、次 gives 3.
            // The method returns null when no run exists.
            if (isDigit(ch) || (i + 1 < len && isBefore(ch) && isDigit(word.substring(i + 1, i + 2)))) {
                if (start == -1) {
                    start = i;
                }
                end = i + 1;
            } else if (start != -1) {
                if (!isMiddle(ch)) {
                    break;
                }
            }
        }
        String w = null;
        if (start != -1) {
            w = word.substring(start, end);
        }
        return w;
    }

    private boolean isDigit(String str) {
        return this.mDigitMap.get(str) != null;
    }

    private boolean isMiddle(String str) {
        return this.mMiddleMap.get(str) != null;
    }

    private boolean isBefore(String str) {
        return this.mBeforeMap.get(str) != null;
    }

    /**
     * 去掉"第"，将大写数字改为阿拉伯数字并将、改为，
     *
     * @param code
     */
    private String formatNumber(String code) {
        code = code.replace("第", "");
        code = code.replace("、", "，");
        code = code.replace("一", "1");
        code = code.replace("二", "2");
        code = code.replace("三", "3");
        code = code.replace("四", "4");
        code = code.replace("五", "5");
        code = code.replace("六", "6");
        code = code.replace("七", "7");
        code = code.replace("八", "8");
        code = code.replace("九", "9");
        // 十前后有数字时按位数处理: 十二为12, 二十为20, 二十三为23
        code = code.replaceAll("(?<=\\d)十(?=\\d)", "");
        code = code.replaceAll("(?<=\\d)十", "0");
        code = code.replaceAll("十(?=\\d)", "1");
        code = code.replace("十", "10");
        return code;
    }

    /**
     * 根据开头字查出所有字段,这里只返回部位本身的数据
     *
     * @param word
     */
    @Override
    public JSONObject getCodeByHeadWord(String word) {
        // Looks up an exact key in the "part" section. It returns that entry's object, or null
        // when no key matches or word is null.
        if (word == null) {
            return null;
        }
        JSONObject part = mJson.getJSONObject("part");
        Iterator<String> keys = part.keySet().iterator();
        while (keys.hasNext()) {
            String k = keys.next();
            if (word.equals(k)) {
                return part.getJSONObject(k);
            }
        }
        return null;
    }

    /**
     * 拼json
     *
     * @param docs
     */
    @Override
    public JSONObject getCodeJson(MongoCursor<Document> docs) {
        // Builds the dictionary shape that getCode reads. Type 中心词 goes into "part", keyed by its
        // 部位中心词 field; type 定位词 goes into "option", keyed by 部位定位词; any other or missing type is
        // skipped. The Document itself is stored after its key field, type and _id are removed, so
        // a repeated word keeps the last document.
        JSONObject json = new JSONObject();
        json.put("part", new JSONObject());
        json.put("option", new JSONObject());
        while (docs.hasNext()) {
            Document doc = docs.next();
            String type = doc.getString("type");
            if (type == null) {
                continue;
            }
            String title = null;
            if ("中心词".equals(type)) {
                type = "part";
                title = "部位中心词";
            } else if ("定位词".equals(type)) {
                type = "option";
                title = "部位定位词";
            } else {
                continue;
            }
            String word = doc.getString(title);
            if (word != null && !"".equals(word)) {
                doc.remove(title);
                doc.remove("type");
                doc.remove("_id");
                JSONObject obj = json.getJSONObject(type);
                obj.put(word, doc);
            }
        }
        return json;
    }

    /**
     * Builds a flat word-to-document map with no sections. Any type other than 定位词, null included,
     * is keyed by 部位中心词. Besides the key field, type and _id, the "word" field is also removed,
     * and a repeated word keeps the last document.
     */
    @Override
    public JSONObject getCodeWordJson(MongoCursor<Document> docs) {
        JSONObject json = new JSONObject();
        while (docs.hasNext()) {
            Document doc = docs.next();
            String type = doc.getString("type");
            String title = "部位中心词";
            if ("定位词".equals(type)) {
                title = "部位定位词";
            }
            String word = doc.getString(title);
            if (word != null && !"".equals(word)) {
                doc.remove(title);
                doc.remove("word");
                doc.remove("type");
                doc.remove("_id");
                json.put(word, doc);
            }
        }
        return json;
    }
}
