/*
 * Provides static predicates and transforms over plain values, fastjson JSONArrays and date
 * strings. The single-value comparators (ne, eq, in, nin, all, notall, allnot) compare two Strings
 * after full2Half with equalsIgnoreCase, so width and case are ignored; the other list helpers use
 * plain equals. List helpers take Object and throw a RuntimeException when given something that is
 * not a JSONArray. dlt, dgt and dateFormatStr rethrow parse failures as RuntimeException,
 * dateFormat turns them into false, and addTime and subTime print them and return an empty string.
 * isInTimeRange chains isNoSay, addTime and date parsing to check one field of a record against
 * others.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class HQTools {
    /**两个对象不相等
     * @param soureO      原值对象
     * @param compareO   比较值对象
     * @return
     */
    public static boolean ne(Object soureO,Object compareO){
        // Width and case are folded only when both arguments are Strings, e.g. "ＡＢ" against "ab"
        // folds to equal, so ne gives false; "1" against the number 1 falls to equals and counts
        // as unequal.
        if(soureO instanceof String && compareO instanceof String){
            //可能有全角半角区分
            return !full2Half((String)soureO).equalsIgnoreCase(full2Half((String)compareO));
        }else{
            // soureO is the receiver of equals, so it must be non-null here; a null compareO
            // simply counts as unequal.
            return !soureO.equals(compareO);
        }
    }

    /**两个对象相等
     * @param soureO
     * @param compareO
     * @return
     */
    public static boolean eq(Object soureO,Object compareO){
        // Gives exactly the negation of ne for the same inputs.
        if(soureO instanceof String && compareO instanceof String){
            return full2Half((String)soureO).equalsIgnoreCase(full2Half((String)compareO));
        }else{
            return soureO.equals(compareO);
        }
    }

    /**jsonArray集合中包含原值
     * @param soureO
     * @param tmplist
     * @return
     */
    public static boolean in(Object soureO,Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            // An empty list contains nothing, so in gives false, while nin gives true for the same
            // case.
            if(list.size() == 0){
                return false;
            }
            for (int i = 0; i < list.size(); i++) {
                Object one = list.get(i);
                // Each element uses the same String-folding rule as eq, and the first match
                // returns at once.
                if(soureO instanceof String && one instanceof String){
                    if(full2Half((String)soureO).equalsIgnoreCase(full2Half((String)one))){
                        return true;
                    }
                }else{
                    if(soureO.equals(one)){
                        return true;
                    }
                }
            }
            return false;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**jsonArray集合中不包含原值
     * @param soureO
     * @param tmplist
     * @return
     */
    public static boolean nin(Object soureO,Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            if(list.size() == 0){
                return true;
            }
            for (int i = 0; i < list.size(); i++) {
                Object one = list.get(i);
                if(soureO instanceof String && one instanceof String){
                    if(full2Half((String)soureO).equalsIgnoreCase(full2Half((String)one))){
                        return false;
                    }
                }else{
                    if(soureO.equals(one)){
                        return false;
                    }
                }
            }
            return true;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**jsonArray集合中全部等于原值
     * @param soureO
     * @param tmplist
     * @return
     */
    public static boolean all(Object soureO,Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            // An empty list gives false rather than a vacuous true, so all and allnot are not
            // complements: allnot returns true on an empty list.
            if(list.size() == 0){
                return false;
            }
            for (int i = 0; i < list.size(); i++) {
                Object one = list.get(i);
                if(soureO instanceof String && one instanceof String){
                    if(!full2Half((String)soureO).equalsIgnoreCase(full2Half((String)one))){
                        return false;
                    }
                }else{
                    if(!soureO.equals(one)){
                        return false;
                    }
                }
            }
            return true;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**jsonArray集合中既有等于原值的元素,也有不等于原值的元素
     * @param soureO
     * @param tmplist
     * @return
     */
    public static boolean notall(Object soureO,Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            if(list.size() == 0){
                return false;
            }
            // Only whether a match and a non-match were both seen matters; e.g. source "a" over
            // ["A","b"] sets both and gives true, while over ["a","a"] only oneOk is set and the
            // result is false.
            Object oneOk = null;
            Object oneNotOk = null;
            for (int i = 0; i < list.size(); i++) {
                Object one = list.get(i);
                if(soureO instanceof String && one instanceof String){
                    if(full2Half((String)soureO).equalsIgnoreCase(full2Half((String)one))){
                        oneOk = one;
                    }else{
                        oneNotOk = one;
                    }
                }else{
                    if(soureO.equals(one)){
                        oneOk = one;
                    }else{
                        oneNotOk = one;
                    }
                }
            }
            return oneOk != null && oneNotOk != null;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**jsonArray集合中全部不等于原值
     * @param soureO
     * @param tmplist
     * @return
     */
    public static boolean allnot(Object soureO,Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            if(list.size() == 0){
                return true;
            }
            for (Object object : list) {
                if(soureO instanceof String && object instanceof String){
                    if(full2Half((String)soureO).equalsIgnoreCase(full2Half((String)object))){
                        return false;
                    }
                }else{
                    // Unlike nin, equals is called on the list element rather than on the source.
                    if(object.equals(soureO)){
                        return false;
                    }
                }
            }
            return true;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**集合去重
     * @param tmplist
     * @return
     */
    public static JSONArray distinct(Object tmplist){
        if(tmplist instanceof JSONArray){
            JSONArray list = (JSONArray)tmplist;
            // Duplicates are found by equals and hashCode through a HashMap, so the result's order
            // follows hash iteration, not input order, and Strings that differ only in case or
            // width are kept apart; e.g. [3,1,3] yields one 3 and one 1 in unspecified order.
            HashMap<Object, Object> map = new HashMap<>();
            JSONArray lists = new JSONArray();
            for (Object object : list) {
                if(map.get(object) == null){
                    map.put(object, object);
                }
            }
            Iterator<Object> iterable = map.keySet().iterator();
            while (iterable.hasNext()) {
                Object key = iterable.next();
                lists.add(key);
            }
            return lists;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+tmplist.toString());
        }
    }

    /**返回小集合中属于大集合的元素
     * @param smallList
     * @param bigList
     * @return
     */
    public static JSONArray belongTo(Object smallList,Object bigList){
        if(smallList instanceof JSONArray && bigList instanceof JSONArray){
            JSONArray small = (JSONArray) smallList;
            JSONArray big = (JSONArray) bigList;
            JSONArray returnList = new JSONArray();
            // sO is added once for each equal element of big, so duplicates in big repeat it:
            // small [1,2] with big [2,2,3] gives [2,2]. The cost is size(small) times size(big).
            for (Object sO : small) {
                for (Object bO : big) {
                    if(sO.equals(bO)){
                        returnList.add(sO);
                    }
                }
            }
            return returnList;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+smallList.toString()+bigList.toString());
        }
    }

    /**两个对象数字相等
     * @param tmpone
     * @param tmptwo
     * @return
     */
    public static boolean veq(Object tmpone,Object tmptwo){
        // Both values go through toString and Float.parseFloat, so "1", "1.0" and the number 1 are
        // all equal; a parse failure is rethrown as a RuntimeException carrying the original
        // message.
        try{
            String one = tmpone.toString();
            String two = tmptwo.toString();
            float newOne = Float.parseFloat(one);
            float newTwo = Float.parseFloat(two);
            return newOne==newTwo;
        }catch(Exception e){
            throw new RuntimeException(e.getMessage().toString());
        }
    }
    /**两个对象数字不相等
     * @param tmpone
     * @param tmptwo
     * @return
     */
    public static boolean vneq(Object tmpone,Object tmptwo){
        // Parses the same way as veq and negates the result.
        try{
            String one = tmpone.toString();
            String two = tmptwo.toString();
            float newOne = Float.parseFloat(one);
            float newTwo = Float.parseFloat(two);
            return newOne!=newTwo;
        }catch(Exception e){
            throw new RuntimeException(e.getMessage().toString());
        }
    }

    public static boolean isNull(Object obj){
        return obj == null;
    }

    public static boolean isEmpty(String str){
        return str == null || "".equals(str);
    }
    public static boolean isEmpty(JSONObject json){
        return json == null || json.isEmpty();
    }
    public static boolean isEmpty(JSONArray array){
        return array == null || array.isEmpty();
    }
    /**
     * The literal marker 未提及 (not mentioned) is treated like a missing value; isInTimeRange and
     * judgeTime rely on this to handle absent fields.
     */
    public static boolean isNoSay(String str){
        return str == null || "".equals(str) || "未提及".equals(str);
    }

    /**判断数组对象是否为空
     * @param array
     * @return
     */
    public static boolean isJsonArrayEmpty(JSONArray array){
        return (array == null || array.size() == 0);
    }
    /**判断JSON对象是否为空
     * @param object
     * @return
     */
    public static boolean isJsonObjectEmpty(JSONObject object){
        return (object == null || object.isEmpty());
    }
    /**两个集合中的元素是否完全相等
     * @param listone 集合一
     * @param listtwo 集合二
     * @return
     */
    public static boolean aalleq(Object listone,Object listtwo){
        if(listone instanceof JSONArray && listtwo instanceof JSONArray){
            JSONArray one = (JSONArray)listone;
            JSONArray two = (JSONArray)listtwo;
            // Two empty arrays give false, not true.
            if(one.size() == 0 && two.size() ==0){
                return false;
            }
            // Counts one-to-one pairings under plain equals, treating both arrays as multisets,
            // and is true only when every element on both sides is paired. E.g. [a,a,b] against
            // [a,b,b]: the second a finds no unused partner, count ends at 2, and the result is
            // false; [a,b] against [b,a] gives true.
            int count = 0;
            // 集合二的每个元素只配对一次
            boolean[] used = new boolean[two.size()];
            for(int i=0;i<one.size();i++){
                Object f = one.get(i);
                for(int j=0;j<two.size();j++){
                    Object s = two.get(j);
                    if(!used[j] && f.equals(s)){
                        used[j] = true;
                        count++;
                        break;
                    }
                }
            }
            return count == one.size() && count == two.size();
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+listone.toString() +listtwo.toString());
        }
    }

    /**两个集合中的元素是否不完全相等
     * @param listone 集合一
     * @param listtwo 集合二
     * @return
     */
    public static boolean ane(Object listone,Object listtwo){
        if(listone instanceof JSONArray && listtwo instanceof JSONArray){
            JSONArray one = (JSONArray)listone;
            JSONArray two = (JSONArray)listtwo;
            if(one.size() == 0 && two.size() ==0){
                return false;
            }
            // Arrays of different sizes are unequal at once, so the pairing loop below only runs
            // when the sizes match.
            if(one.size()!=two.size()){
                return true;
            }
            int count = 0;
            // 集合二的每个元素只配对一次
            boolean[] used = new boolean[two.size()];
            for(int i=0;i<one.size();i++){
                Object f = one.get(i);
                for(int j=0;j<two.size();j++){
                    Object s = two.get(j);
                    if(!used[j] && f.equals(s)){
                        used[j] = true;
                        count++;
                        break;
                    }
                }
            }
            // With equal sizes, fewer pairings than elements means some element has no partner;
            // e.g. [1,2] against [2,3] pairs only 2, so count is 1 < 2 and the result is true.
            if(count < two.size()){
                return true;
            }else if(count == two.size()){
                return false;
            }else{
                return false;
            }
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+listone.toString() +listtwo.toString());
        }
    }

    /**两个集合中的元素是否都不相等
     * @param listone 集合一
     * @param listtwo 集合二
     * @return
     */
    public static boolean aallne(Object listone,Object listtwo){
        if(listone instanceof JSONArray && listtwo instanceof JSONArray){
            JSONArray one = (JSONArray)listone;
            JSONArray two = (JSONArray)listtwo;
            if(one.size() == 0 && two.size() ==0){
                return false;
            }
            // Counts every equal pair without used flags, since only whether any pair exists
            // matters; one empty and one non-empty array give true, while two empty arrays give
            // false above.
            int count = 0;
            for(int i=0;i<one.size();i++){
                Object f = one.get(i);
                for(int j=0;j<two.size();j++){
                    Object s = two.get(j);
                    if(f.equals(s)){
                        count++;
                    }
                }
            }
            return count == 0;
        }else{
            throw new RuntimeException("传入的参数不是JSONArray"+listone.toString() +listtwo.toString());
        }
    }

    /**判断时间值2大于时间值1
     * @param object1 时间值1
     * @param object2 时间值2
     * @param format 时间格式
     * @return 是否生效
     */
    public static boolean dlt(Object object1,Object object2,String format){
        // Both values are parsed with the same pattern, and only the second may be the literal
        // "now", which takes the current time; e.g. dlt("2020-01-01","now","yyyy-MM-dd") is true
        // whenever it runs after that date.
        String timeOne = object1.toString();
        String timeTwo = object2.toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        try{
            Date date1 = simpleDateFormat.parse(timeOne);
            Date date2 = null;
            if("now".equals(timeTwo)){
                date2 = new Date();
            }else{
                date2 = simpleDateFormat.parse(timeTwo);
            }
            long time1 = date1.getTime();
            long time2 = date2.getTime();
            return time1 < time2;
        }catch(ParseException e){
            throw new RuntimeException(e.getMessage().toString());
        }
    }
    /**判断时间值2小于时间值1
     * @param object1 时间值1
     * @param object2 时间值2
     * @param format 时间格式
     * @return 是否生效
     */
    public static boolean dgt(Object object1,Object object2,String format){
        // Mirror of dlt: true only when the first time is strictly later than the second, so equal
        // times give false in both methods.
        String timeOne = object1.toString();
        String timeTwo = object2.toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        try{
            Date date1 = simpleDateFormat.parse(timeOne);
            Date date2 = null;
            if("now".equals(timeTwo)){
                date2 = new Date();
            }else{
                date2 = simpleDateFormat.parse(timeTwo);
            }
            long time1 = date1.getTime();
            long time2 = date2.getTime();
            return time1 > time2;
        }catch(ParseException e){
            throw new RuntimeException(e.getMessage().toString());
        }
    }

    /**从数组中移除指定的值
     * @param object1 要移除的值或值数组
     * @param tmparray 数组
     * @return 移除后的数组
     */
    public static JSONArray re(Object object1,Object tmparray){
        // A null array yields a new empty array instead of throwing.
        if(tmparray == null){
            return new JSONArray();
        }
        if(tmparray instanceof JSONArray){
            JSONArray array = (JSONArray)tmparray;
            // With an array of values to remove, matching is by toString, and removal happens in
            // place on the caller's array, which is then returned.
            if(object1 instanceof JSONArray){
                JSONArray mArray  = (JSONArray) object1;
                for (int i = 0; i < mArray.size(); i++) {
                    Object reO = mArray.get(i).toString();
                    for (int j = 0; j < array.size(); j++) {
                        Object sObject = array.get(j).toString();
                        if(reO.equals(sObject)){
                            // j-- offsets the index shift caused by remove, so neighbouring
                            // duplicates are all checked; e.g. removing "a" from [a,a,b] leaves
                            // [b].
                            array.remove(j--);
                        }
                    }
                }
                return array;
            }else{
                // With a single value, a new array is built instead: null elements are dropped,
                // kept elements become their toString form, and the input array is left unchanged.
                JSONArray results = new JSONArray();
                for (int j = 0; j < array.size(); j++) {
                    if(array.get(j)!=null ){
                        Object sObject = array.get(j).toString();
                        if( !object1.equals(sObject)){
                            results.add(sObject);
                        }
                    }
                }
                return results;
            }
        }else{
            throw new RuntimeException("remove的参数错误" + tmparray.toString());
        }
    }

    /**判断是数字
     * @param object 数据
     * @return 是否生效
     */
    public static boolean isNumber(Object object){
        // Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
        // "Infinity", so those count as numbers; a null object throws at toString rather than
        // giving false.
        String o1 = object.toString();
        try{
            Float.parseFloat(o1);
            return true;
        }catch(Exception e){
            return false;
        }
    }
    /**判断不是数字
     * @param object 数据
     * @return 是否生效
     */
    public static boolean isNotNumber(Object object){
        String o1 = object.toString();
        try{
            Float.parseFloat(o1);
            return false;
        }catch(Exception e){
            return true;
        }
    }
    /**判断是否是指定格式的日期时间
     * @param object 数据
     * @param formatStr 时间格式
     * @return 是否生效
     */
    public static boolean dateFormat(Object object,String formatStr){
        // SimpleDateFormat is lenient by default and parse(String) need not consume the whole
        // text, so "2020-13-01" passes "yyyy-MM-dd" by rolling into the next year, and trailing
        // characters are accepted; an invalid pattern also ends in false.
        String o1 = object.toString();
        try{
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            format.parse(o1);
            return true;
        }catch(Exception e){
            return false;
        }
    }
    /**将指定字符串转化为时间字符串
     * @param object 数据
     * @param formatStr 时间格式
     * @return yyyy-MM-dd HH:mm:ss格式的时间字符串
     */
    public static String dateFormatStr(Object object,String formatStr){
        // E.g. "20200105" with "yyyyMMdd" becomes "2020-01-05 00:00:00"; any failure, including an
        // invalid pattern, is rethrown as a RuntimeException.
        String o1 = object.toString();
        try{
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            Date date = format.parse(o1);
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format2.format(date);
        }catch(Exception e){
            throw new RuntimeException(e.getMessage().toString());
        }
    }

    /**
     * The result is formatted with the same pattern used to parse soureTime, so the output keeps
     * the input layout.
     */
    public static String addTime(String soureTime,String addtime,String formatStr){
        if(formatStr==null || formatStr.equals("")){
            formatStr = "yyyy-MM-dd HH:mm:ss";
        }
        try{
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            Date date = format.parse(soureTime);
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTime(date);
            // addtime is a count followed by one unit character, 天 (day), 月 (month) or 年 (year),
            // so "3天" gives count "3"; at most one branch below fires, an unknown unit leaves the
            // time unchanged, and a non-integer count throws NumberFormatException.
            String addCount = addtime.substring(0, addtime.length()-1);
            if(addtime.endsWith("天")){
                // Calendar is lenient, so overflow rolls over: "2020-01-30 00:00:00" plus "3天"
                // sets DATE to 33 and yields "2020-02-02 00:00:00".
                mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + Integer.parseInt(addCount));
            }
            if(addtime.endsWith("月")){
                mCalendar.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH) + Integer.parseInt(addCount));
            }
            if(addtime.endsWith("年")){
                mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR) + Integer.parseInt(addCount));
            }
            return format.format(mCalendar.getTime());
        }catch(ParseException e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Parses the same way as addTime but subtracts: "2020-03-01 00:00:00" minus "1月" gives
     * "2020-02-01 00:00:00".
     */
    public static String subTime(String soureTime,String addtime,String formatStr){
        if(formatStr==null || formatStr.equals("")){
            formatStr = "yyyy-MM-dd HH:mm:ss";
        }
        try{
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            Date date = format.parse(soureTime);
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTime(date);
            String addCount = addtime.substring(0, addtime.length()-1);
            if(addtime.endsWith("天")){
                mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) - Integer.parseInt(addCount));
            }
            if(addtime.endsWith("月")){
                mCalendar.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH) - Integer.parseInt(addCount));
            }
            if(addtime.endsWith("年")){
                mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR) - Integer.parseInt(addCount));
            }
            return format.format(mCalendar.getTime());
        }catch(ParseException e){
            e.printStackTrace();
        }
        return "";
    }


    /**判断字符串是否包含两个指定字符串按任意顺序的连接
     * @param string 需要判断的字符串
     * @param chartStr1 指定字符串一
     * @param chartStr2 指定字符串二
     * @return
     */
    public static boolean isContinueStr(String string,String chartStr1,String chartStr2){
        if(string == null){
            return false;
        }
        // E.g. chartStr1 "ab" and chartStr2 "cd" match a string containing "abcd" or "cdab", but
        // not "abxcd".
        String string2 = chartStr1 + chartStr2;
        String string3 = chartStr2 + chartStr1;
        return string.contains(string2)||string.contains(string3);
    }


    public static boolean isInTimeRange(JSONObject object,String timeTitle,String format,
                                        String brithTitle,String brithCodeTitle,String brithQCCodeTitle,
                                        String stampTitle,String stampCodeTitle,String stampQCCodeTitle,
                                        String addTime){
        // Without a record or a key nothing can be checked, so the result is false.
        if(object == null || timeTitle==null){
            return false;
        }
        if(format == null){
            format = "yyyy-MM-dd HH:mm:ss";
        }
        String date = object.getString(timeTitle);
        // An absent target date passes the check, while an unparsable one fails it just below.
        if(HQTools.isNoSay(date)){
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long time = 0;
        try {
            time = sdf.parse(date).getTime();
        }catch(ParseException e){
            return false;
        }
        String brith = null;
        String bCode = null;
        try {
            // The birth rule applies only when the birth value is present and flagged valid, with
            // Q0 in the QC field checked before S0 in the code field; otherwise the rule is
            // skipped, not failed.
            if(brithTitle!=null){
                boolean isValid = false;
                 brith = object.getString(brithTitle);
                if(!HQTools.isNoSay(brith)){
                    if(brithQCCodeTitle!=null){
                        String QCCode = object.getString(brithQCCodeTitle);
                        if(QCCode!=null && "Q0".equals(QCCode)){
                            isValid = true;
                        }
                    }
                    if(!isValid && brithCodeTitle != null){
                        bCode = object.getString(brithCodeTitle);
                        if(bCode!=null && "S0".equals(bCode)){
                            isValid = true;
                        }
                    }
                }
                if(isValid){
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(time);
                    // The birth value is read as a year: with a target date of 2010-05-01 and
                    // birth "2012" or "2010", bth >= 2010 and the record fails, while birth "2009"
                    // goes on to the stamp check.
                    int year = cal.get(Calendar.YEAR);
                    //出生年份
                    float bth = Float.parseFloat(brith);
                    if(bth>=year){
                        //日期不晚于出生年份
                        return false;
                    }
                }
            }
        }catch(Exception e){
            // A non-numeric birth value or any other error in this block is only logged, and the
            // stamp check still runs.
            System.out.println("格式错误," + brithTitle +":"+brith+ " ,"+brithCodeTitle+":" + bCode + " ,format:" + format);
        }
        String stamp = null;
        String Code = null;
        try{
            // The stamp rule needs both stampTitle and stampCodeTitle; without either, or with an
            // absent stamp value, the record passes.
            if(stampTitle!=null && stampCodeTitle!=null){

                boolean isValid = false;
                stamp = object.getString(stampTitle);
                if(HQTools.isNoSay(stamp)){
                    return true;
                }
                if(stampQCCodeTitle!=null){
                    String QCCode = object.getString(stampQCCodeTitle);
                    if(QCCode!=null && "Q0".equals(QCCode)){
                        isValid = true;
                    }
                }
                if(!isValid && stampCodeTitle != null){
                    Code = object.getString(stampCodeTitle);
                    if(Code!=null && "S0".equals(Code)){
                        isValid = true;
                    }
                }
                // Only a validated stamp constrains the target date; a stamp without a Q0 or S0
                // flag passes.
                if(isValid){
                    // addTime shifts the stamp using the same format, e.g. stamp "2020-01-01
                    // 00:00:00" with "1年" becomes "2021-01-01 00:00:00"; if addTime returns an
                    // empty string, the parse below throws and the catch treats the record as
                    // passing.
                    if(!HQTools.isNull(addTime)){
                        stamp = HQTools.addTime(stamp, addTime, format);
                    }
                    long sTime = 0;
                    sTime = sdf.parse(stamp).getTime();
                    // Passes only when the target date is strictly earlier than the possibly
                    // shifted stamp; equal times fail.
                    if(sTime>time){
                        //日期早于stamp时间
                        return true;
                    }
                    return false;
                }else{
                    return true;
                }
            }else{
                return true;
            }
        }catch(Exception e){
            // Any error in the stamp block is logged and treated as passing, unlike the unparsable
            // target date above, which fails.
            System.out.println("格式错误," + stampTitle +":"+stamp+ " ,format:" + format+ " ," + stampCodeTitle +":" + Code+ " ,addTime:" + addTime);
            return true;
        }
    }



    /**
     * json must be non-null. The result is true only for a parsable date that is not in the future
     * and not before the fixed lower bound in epoch milliseconds; absent, marked or unparsable
     * values give false.
     */
    public static boolean judgeTime(JSONObject json,String title){
        String date = json.getString(title);
        if(HQTools.isNoSay(date)){
            return false;
        }
        long time = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            time = sdf.parse(date).getTime();
        } catch (ParseException e) {
            return false;
        }
        return time<=System.currentTimeMillis() && time>=-2209017600000l;
    }
    /**
     * Null or empty input is returned as is. Characters from 65281 to 65374 are shifted down by
     * 65248, so 65281 becomes 33 ('!') and 65313 becomes 65 ('A'), and 12288 becomes a plain
     * space; everything else is unchanged, which lets the comparators match mixed-width text.
     */
    public static String full2Half(String string){
        if(isEmpty(string)){
            return string;
        }
        char[] charArray = string.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int charIntValue = charArray[i];
            if (charIntValue >= 65281 && charIntValue <= 65374) {
                charArray[i] = (char) (charIntValue - 65248);
            } else if (charIntValue == 12288) {
                charArray[i] = (char) 32;
            }
        }
        return new String(charArray);
    }
    /**
     * Reverses full2Half, but null or empty input gives "" rather than itself. A space becomes
     * 12288 and every other char below 127 is shifted up by 65248, e.g. 'A' (65) becomes 65313.
     */
    public static String half2Full(String value) {
        if(isEmpty(value)){
            return "";
        }
        char[] cha = value.toCharArray();
        for (int i = 0; i < cha.length; i++) {
            if (cha[i] == ' ') {
                cha[i] = (char) 12288;
            } else if (cha[i] < 127) {
                cha[i] += 65248;
            }
        }
        return new String(cha);
    }
}
