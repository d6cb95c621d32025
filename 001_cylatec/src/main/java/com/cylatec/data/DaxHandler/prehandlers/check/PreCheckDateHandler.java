/*
 * Checks a date field. After the no-say rule, the value is parsed with the configured 'format' and
 * marked Abnormal if it cannot be parsed or falls outside the allowed range. The range comes
 * either from integer 'ago'/'later' year offsets around the current time or, when either is an
 * array, from a list of reference points. Each reference point is either the current time or
 * another date field of the same record. A reference field is used only if it is present, parsable
 * and not already marked non-Normal by an earlier check, so the order of checks matters.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PreCheckDateHandler extends PreAbsCheckNoSayHandler {

    private String mFormat;
    protected SimpleDateFormat mSDF;
    protected int mAgo;
    protected int mLater;
    private JSONArray mAgoArray;
    private JSONArray mLaterArray;
    @Override
    public void setParams(JSONObject params) throws Exception {
        super.setParams(params);
        mFormat = params.getString("format");
        if (mFormat == null) {
            throw new Exception("日期格式不能为空");
        }
        mSDF = new SimpleDateFormat(mFormat);

        // Each bound is either an Integer number of years or a JSONArray of reference objects;
        // other types such as strings or decimals are ignored and leave the year offset at 0.
        Object ago = params.get("ago");
        Object later = params.get("later");

        if (ago != null) {
            if (ago instanceof JSONArray) {
                mAgoArray = (JSONArray) ago;
            } else if (ago instanceof Integer) {
                mAgo = (Integer) ago;
            }
        }

        if (later != null) {
            if (later instanceof JSONArray) {
                mLaterArray = (JSONArray) later;
            } else if (later instanceof Integer) {
                mLater = (Integer) later;
            }
        }

        // Validation only requires 'type', plus 'title' and 'format' for 'data' entries; other
        // type values pass here and give no bound at check time unless they equal '当前时间'.
        if (mAgoArray != null) {
            for (int i = 0; i < mAgoArray.size(); i++) {
                JSONObject json = mAgoArray.getJSONObject(i);
                String type = json.getString("type");
                if (type == null) {
                    throw new Exception("'ago'参数如果比较对象为指定数据，则必须设置指定类型type参数");
                }
                if (type.equals("data")) {
                    if (json.getString("title") == null) {
                        throw new Exception("'ago'参数如果比较对象为指定数据，type为data时，必须设置指定其title参数");
                    }
                    if (json.getString("format") == null) {
                        throw new Exception("'ago'参数如果比较对象为指定路径数据，type为data时，必须设置指定其格式format参数");
                    }
                }
            }
        }
        if (mLaterArray != null) {
            for (int i = 0; i < mLaterArray.size(); i++) {
                JSONObject json = mLaterArray.getJSONObject(i);
                String type = json.getString("type");
                if (type == null) {
                    throw new Exception("'later'参数如果比较对象为指定数据，则必须设置指定类型type参数");
                }
                if (type.equals("data")) {
                    if (json.getString("title") == null) {
                        throw new Exception("'later'参数如果比较对象为指定数据，type为data时，必须设置指定其title参数");
                    }
                    if (json.getString("format") == null) {
                        throw new Exception("'later'参数如果比较对象为指定路径数据，type为data时，必须设置指定其格式format参数");
                    }
                }
            }
        }
    }

    @Override
    protected int getSayStatus(String target, JSONObject object) {
        int state = TYPEN;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing the parse.
            long millis = mSDF.parse(target).getTime();
            // Array mode replaces integer mode entirely: if either array is set, neither integer
            // offset is consulted, not even for the other side.
            if (mAgoArray == null && mLaterArray == null) {
                state = getStateByNum(millis);
            } else {
                state = getStateByObject(millis, object);
            }
        } catch (Exception e) {
            // Any failure while parsing or comparing counts as Abnormal.
            state = TYPEA;
        }
        return state;
    }

    private int getStateByNum(long millis) {
        int state = TYPEN;

        // An ago of 0 disables the lower bound. Example: ago 2 sets the earliest accepted instant
        // to exactly two years before now, including the time of day.
        if (mAgo != 0) {
            Calendar ago = Calendar.getInstance();
            ago.add(Calendar.YEAR, -mAgo);
            if (millis < ago.getTimeInMillis()) {
                return TYPEA;
            }
        }

        // The upper bound has no such switch: with later 0, any instant after now, such as a date
        // of tomorrow, is Abnormal.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, mLater);
        if (millis > later.getTimeInMillis()) {
            state = TYPEA;
        }
        return state;
    }

    private int getStateByObject(long millis, JSONObject object) {
        int state = TYPEN;
        if (mAgoArray != null) {
            for (int i = 0; i < mAgoArray.size(); i++) {
                JSONObject json = mAgoArray.getJSONObject(i);
                long mill = getTimeMillisByObject(json, object);
                // -1 means the reference is unavailable and is skipped; the first violated bound
                // stops the loop.
                if (mill != -1 && millis < mill) {
                    state = TYPEA;
                    break;
                }
            }
        }

        // Upper bounds are checked only when no lower bound has already failed.
        if (state == TYPEN && mLaterArray != null) {
            for (int i = 0; i < mLaterArray.size(); i++) {
                JSONObject json = mLaterArray.getJSONObject(i);
                long mill = getTimeMillisByObject(json, object);
                if (mill != -1 && millis > mill) {
                    state = TYPEA;
                    break;
                }
            }
        }
        return state;
    }

    private long getTimeMillisByObject(JSONObject comperTime, JSONObject object) {
        String type = comperTime.getString("type");
        if ("data".equals(type)) {
            String title = comperTime.getString("title");
            String time = object.getString(title);

            // Reads the status an earlier check wrote for the reference field; a missing status
            // counts as Normal, so an unchecked reference is still used.
            String status = object.getString(getCheckHead(title));
            boolean isStatusNormal = status == null ? true : getStatusByType(TYPEN).equals(status);
            if (!isNoSay(time) && isStatusNormal) {
                String format = comperTime.getString("format");
                // separate formatter so mSDF keeps the target's format
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                try {
                    Date d = sdf.parse(time);
                    return d.getTime();
                } catch (ParseException e) {
                    // A reference that fails to parse is printed and treated as unavailable (-1)
                    // instead of failing the check.
                    e.printStackTrace();
                }
            }
        } else if (type.equals("当前时间")) {
            return System.currentTimeMillis();
        }
        return -1;
    }
}
