/*
 * Encodes a phrase by deleting dictionary matches one section at a time and concatenating the
 * prefixed codes in call order: part (A), option (B), organ (C) and number (D). The constructor
 * loads /encode/bw.json from the classpath into mJson, so an instance is ready once created. Each
 * matched key is cut out of the working buffer with nothing left in its place, and the remaining
 * text is returned as "uncode". Every section falls back to the code 000 when nothing matches.
 */
package com.cylatec.data.DaxHandler.libs.scode;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.Document;

public class EncodeBWO extends AbsEncode {
    private final String mBWPath = "/encode/bw.json";

    public EncodeBWO() {
        // If the resource cannot be read, initCode logs and returns, leaving mJson unchanged.
        this.initCode();
    }

    @Override
    public void initCode() {
        // 从文件中读取编码文件
        String data = readFile();
        if (data == null) {
            Log.i("读编码文件异常...");
            return;
        }
        mJson = JSONObject.parseObject(data);
        if (mJson == null) {
            Log.i("读编码文件转jso数据异常...");
        }
    }

    private String readFile() {
        try {
            // getResourceAsStream gives null for a missing resource. The exception that follows is
            // caught like any read error and becomes a null return. Line breaks are dropped when
            // the lines are joined.
            InputStream is = EncodeBWO.class.getResourceAsStream(mBWPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
        }
        return null;
    }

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
        StringBuffer wordSB = new StringBuffer(word);
        // code为记录中心词编码、定位词编码、数字编码集合
        JSONObject json = new JSONObject();
        StringBuffer codeSB = new StringBuffer();
        // The part, option and organ sections each return their code followed by "-", and number
        // returns its code with no dash. An example result is A01-B000-C000-D(3).
        codeSB.append(findPartCode(wordSB, "part", "A", json));
        codeSB.append(findCodeByType(wordSB, "option", "B", json));
        codeSB.append(findCodeByType(wordSB, "organ", "C", json));
        codeSB.append(findNumberal(wordSB, "number", "D", json));
        json.put("code", codeSB.toString());
        // The matched keys and the number run have been removed, so this is the unmatched
        // remainder of the phrase.
        json.put("uncode", wordSB.toString());
        return json;
    }

    /**
     * 寻找可对应的长key值，拼装后返回
     */
    private String findCodeByType(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        String src = wordsb.toString();
        String word = wordsb.toString();
        JSONObject json = mJson.getJSONObject(type);
        ArrayList<String> codes = new ArrayList<String>();
        HashMap<String, String> keyMap = new HashMap<String, String>();
        String oneKey = findKey(word, json);
        while (!"".equals(oneKey)) {
            // start is taken from src, the text before this section's removals, and is stored as a
            // string. keyMap is a HashMap, so getData joins the keys in its iteration order.
            String start = src.indexOf(oneKey) + "";
            keyMap.put(start, oneKey);
            // In these sections each key maps straight to its code string.
            String cd = json.getString(oneKey);
            codes.add(cd);
            // replace removes every occurrence of the key. With nothing left in its place, the
            // surrounding characters close up and can form a later match.
            word = word.replace(oneKey, "");
            wordsb.replace(0, wordsb.length(), word);
            oneKey = findKey(word, json);
        }
        JSONObject obj = getData(prefix, codes, keyMap);
        JSONObject object = new JSONObject();
        object.put("word", obj.getString("key"));
        object.put("code", obj.getString("npcode"));
        result.put(type, object);
        return obj.getString("code") + "-";
    }

    private String findKey(String word, JSONObject json) {
        if (json == null) {
            return "";
        }
        String sKey = "";
        Iterator<String> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key replaces sKey only when it is strictly longer, so the first longest key in
            // iteration order is kept. The result is "" for no match or a null json.
            if (word.indexOf(key) > -1) {
                if (sKey.length() < key.length()) {
                    sKey = key;
                }
            }
        }
        return sKey;
    }

    /**
     * An empty match list gives key "", code prefix plus 000, and npcode 000. Otherwise the codes
     * are sorted as strings and each one is prefixed: codes 12 and 03 with prefix B give code
     * B03B12 and npcode 0312. Keys are joined with ','.
     */
    private JSONObject getData(String prefix, ArrayList<String> codes, HashMap<String, String> keyMap) {
        JSONObject object = new JSONObject();
        if (codes.size() == 0) {
            object.put("key", "");
            object.put("code", prefix + "000");
            object.put("npcode", "000");
            return object;
        }
        if (codes.size() > 1) {
            Collections.sort(codes);
        }
        String cc = "";
        String code = "";
        for (String cd : codes) {
            code += prefix + cd;
            cc += cd;
        }
        String key = "";
        Iterator<Map.Entry<String, String>> it = keyMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (!"".equals(key)) {
                key += ",";
            }
            key += entry.getValue();
        }
        object.put("key", key);
        object.put("code", code);
        object.put("npcode", cc);
        return object;
    }

    /**
     * 寻找可对应的长key值，拼装后返回
     */
    private String findPartCode(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        String src = wordsb.toString();
        String word = wordsb.toString();
        ArrayList<String> codes = new ArrayList<String>();
        HashMap<String, String> keyMap = new HashMap<String, String>();
        JSONObject json = mJson.getJSONObject(type);
        JSONObject object = findPartKey(word, json);
        while (object != null) {
            String oneKey = object.getString("key");
            String oneCode = object.getString("code");
            String start = src.indexOf(oneKey) + "";
            codes.add(oneCode);
            keyMap.put(start, oneKey);
            // Removing every occurrence means a part that appears twice is recorded once.
            word = word.replace(oneKey, "");
            wordsb.replace(0, wordsb.length(), word);
            object = findPartKey(word, json);
        }
        JSONObject obj = getData(prefix, codes, keyMap);
        JSONObject part = new JSONObject();
        part.put("word", obj.getString("key"));
        part.put("code", obj.getString("npcode"));
        result.put(type, part);
        return obj.getString("code") + "-";
    }

    /**
     * 找到当前词中给出的部位key值
     *
     * @param word
     * @param json
     */
    private JSONObject findPartKey(String word, JSONObject json) {
        // Searches from levN down to lev1, where N comes from "level". At the highest level that
        // has a hit, it takes the first key found in word in iteration order, not the longest. A
        // lev0 key found in word then replaces that choice if it is longer. The result is {key,
        // code}, or null when no level matches.
        String keyString = null;
        String code = null;
        int level = json.getIntValue("level");
        for (int i = level; i > 0; i--) {
            JSONObject levelJson = json.getJSONObject("lev" + i);
            Iterator<String> keys = levelJson.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (word.indexOf(key) > -1) {
                    keyString = key;
                    code = levelJson.getString(key);
                    break;
                }
            }
            if (keyString != null) {
                break;
            }
        }

        JSONObject levelJson = json.getJSONObject("lev0");
        Iterator<String> keys = levelJson.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (word.indexOf(key) > -1) {
                if (keyString == null || keyString.length() < key.length()) {
                    keyString = key;
                    code = levelJson.getString(key);
                }
            }
        }
        if (keyString == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("key", keyString);
        object.put("code", code);
        return object;
    }

    /**
     * 查找和编码数字信息
     */
    private String findNumberal(StringBuffer wordsb, String type, String prefix, JSONObject result) {
        // Takes only the first run of Character.isDigit characters, so Chinese numerals are not
        // matched. For example, x12y3 gives word 12 and code (12), and that run is cut out of
        // wordsb. Without any digits the code is 000.
        String code = "000";
        String word = wordsb.toString();
        int start = -1;
        int end = -1;
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            if (Character.isDigit(ch)) {
                if (start == -1) {
                    start = i;
                }
                end = i + 1;
            } else if (start != -1) {
                break;
            }
        }
        String key = "";
        if (start != -1) {
            key = word.substring(start, end);
            code = "(" + key + ")";
            wordsb.replace(start, end, "");
        }
        JSONObject object = new JSONObject();
        object.put("word", key);
        object.put("code", code);
        result.put(type, object);
        return prefix + code;
    }

    /**
     * 根据开头字查出所有字段
     *
     * @param word
     */
    @Override
    public JSONObject getCodeByHeadWord(String word) {
        // 暂时不用
        return null;
    }

    /**
     * Always returns null without reading the cursor.
     */
    @Override
    public JSONObject getCodeJson(MongoCursor<Document> docs) {
        return null;
    }

}
