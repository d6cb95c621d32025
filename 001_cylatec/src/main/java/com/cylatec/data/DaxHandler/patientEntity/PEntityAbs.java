/*
 * Base for per-patient attribute extractors: it groups the reader's documents by PID, tallies each
 * candidate value of one attribute per patient, lets a subclass choose the final value and a rule
 * code, and queues the resulting entities. setPreHandler must run first, because it supplies the
 * reader, the params and the timestamp field that every later step uses. updatePatientEntity fills
 * the queue through getPatientEntity, which runs getEntityValue for the tally and then the
 * subclass's getEntity; setPatientInfo then copies PID and 中心 onto each entity. getNextPatient
 * drains the queue front first, and record times come from the document or from a lazily opened
 * Mongo lookup by RID that is cached per instance.
 */
package com.cylatec.data.DaxHandler.patientEntity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.cylatec.data.DaX.ds.mongo.MDBConnection;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaxHandler.prehandlers.check.PreCheckPatientEntityHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.JSONHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.Document;

/**
 * 病人实体抽象类
 *
 */
public abstract class PEntityAbs {

    /**
     * Parses record timestamps in getRecordTimeMill; a string in any other layout counts as time
     * 0.
     */
    protected SimpleDateFormat  mSDF         = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Filled by updatePatientEntity and consumed front first by getNextPatient; entities pile up
     * across calls until they are drained.
     */
    protected ArrayList<JSONObject> mArrayList  = new ArrayList<>();   // 一个ArrayList，存放以病人为单位
                                                                      // 的JSONObject对象
    protected JSONObject mParams;                                     // 规则参数
    protected AbsPreprocessHandler mPreHandler;                       // 获取reader
    protected String   mTimeTitle;                                    // 规则中用于判定时间的字段
    protected String[] mCodes;                                        // 常量数组

    /**
     * Opened lazily by getRecordTimeFormDB from the handler's query reader; it stays null when
     * that reader is absent.
     */
    protected MDBConnection mMGDBConnection;
    /**
     * Set on the first lookup attempt, so the query reader is fetched at most once even when it
     * yields no connection.
     */
    private boolean mIsInitQueryConnection;
    /**
     * Maps each RID to the timestamp string found in the database; RIDs whose lookup found nothing
     * are not cached and are queried again.
     */
    private JSONObject mRTimeTamp;

    /**
     * 设置规则预处理器
     *
     * @param handler
     */
    public void setPreHandler(AbsPreprocessHandler handler) {
        mPreHandler = handler;
        // The cast means only a PreCheckPatientEntityHandler may be passed; any other handler type
        // throws ClassCastException here.
        mParams = ((PreCheckPatientEntityHandler) mPreHandler).getParams();
        if (mParams == null) {
            mParams = new JSONObject();
        }
        // A missing timeTitle falls back to 记录时间戳, the field that getRecordTimeMill reads.
        mTimeTitle = mParams.getString("timeTitle");
        if (mTimeTitle == null) {
            mTimeTitle = "记录时间戳";
        }
    }

    /**
     * 获取ArrayList中的病人
     *
     * @return
     */
    public JSONObject getNextPatient() {
        // null signals that the queue is empty.
        if (mArrayList.size() == 0) {
            return null;
        }
        JSONObject patient = mArrayList.get(0);
        mArrayList.remove(0);
        return patient;
    }

    /**
     * Subclasses narrow this filter; getEntityValue skips any value it rejects, so such values
     * never become candidates.
     */
    protected boolean isVerify(String value) {
        return !HQTools.isNoSay(value);
    }

    /**
     * 根据病人数据抽取PID维度的数据
     *
     * @return
     */
    public JSONObject getPIDGroup() {
        // The result maps each PID to the array of that patient's documents; a null document list
        // yields an empty map, so updatePatientEntity then queues nothing.
        DSReader reader = mPreHandler.getReader();
        JSONArray all = reader.getAllDocument();
        if (all == null) {
            return new JSONObject();
        }
        return JSONHelper.getGroupByType(all, "PID");
    }

    /**
     * 病人实体更新
     */
    public void updatePatientEntity() {
        JSONObject group = getPIDGroup();
        Iterator<String> pids = group.keySet().iterator();
        while (pids.hasNext()) {
            String pid = pids.next();
            // Documents with an empty PID are not treated as a patient.
            if ("".equals(pid)) {
                continue;
            }
            JSONArray array = group.getJSONArray(pid);
            // An empty group is skipped because subclasses read array element 0 for the fallback
            // RID.
            if (array.size() == 0) {
                continue;
            }
            JSONObject entity = getPatientEntity(array);
            setPatientInfo(array, entity);
            mArrayList.add(entity);
        }
    }

    /**
     * Builds the entity for one patient's records without queuing it; null or empty input gives
     * null.
     */
    public JSONObject getDBPatientEntity(JSONArray array) {
        if (array == null || array.size() == 0) {
            return null;
        }
        JSONObject entity = getPatientEntity(array);
        setPatientInfo(array, entity);
        return entity;
    }

    /**
     * 病人实体属性抽取
     *
     * @param array
     * @return
     */
    public JSONObject getPatientEntity(JSONArray array) {
        // Default path: tally the final-title field per value, then let the subclass choose;
        // subclasses that need another field, or several fields, override this.
        JSONObject valueObj = getEntityValue(array, getEntityFinalTitle());
        return getEntity(valueObj, array);
    }

    /**
     * 属性统一模板方法
     *
     * @param json
     * @param array
     * @return
     */
    protected abstract JSONObject getEntity(JSONObject json, JSONArray array);

    protected abstract String getEntityTitle();

    protected abstract String getEntityFinalTitle();

    /**
     * Copies the first non-null PID and the first non-null 中心 in array order onto the entity; when
     * none is present, that key is left unset.
     */
    public void setPatientInfo(JSONArray array, JSONObject entity) {
        if (array == null || array.size() == 0 || entity == null) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String pid = object.getString("PID");
            if (pid != null) {
                entity.put("PID", pid);
                break;
            }
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String center = object.getString("中心");
            if (center != null) {
                entity.put("中心", center);
                break;
            }
        }
    }

    /**
     * 病人实体属性抽取
     *
     * @param array
     * @param title
     * @return
     */
    protected JSONObject getEntityValue(JSONArray array, String title) {
        return getEntityValue(array, title, null, null);
    }

    /**
     * 病人实体属性抽取
     *
     * @param array
     * @param title
     * @return
     */
    protected JSONObject getEntityValue(JSONArray array, String title, String type, String typeValue) {
        // Tallies the records by the value of field title into value → {count, RID, time}: count
        // is how many records carry the value, RID comes from the last such record in array order,
        // and time is the latest record time in milliseconds. For example, records 男@t1, 男@t2 and
        // 女@t1 give {男:{count:2, time:max(t1,t2)}, 女:{count:1, time:t1}}.
        if (title == null) {
            title = "";
        }
        JSONObject object = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);

            // When a type field is given, a record is skipped only if it has that field with a
            // different value; records lacking the field still count.
            if (type != null) {
                String _type = json.getString(type);
                if (_type != null) {
                    String v = json.getString(type);
                    if (v != null && !v.equals(typeValue)) {
                        continue;
                    }
                }
            }

            String value = json.getString(title);
            if (!isVerify(value)) {
                continue;
            }
            JSONObject obj = object.getJSONObject(value);
            if (obj == null) {
                obj = new JSONObject();
                object.put(value, obj);
            }
            int count = getCount(obj);
            count ++;
            obj.put("count", count);

            String rid = json.getString("RID");
            if (rid != null) {
                obj.put("RID", rid);
            }

            long mill = getRecordTimeMill(json);
            // A missing time reads as 0, so the key is written only once some record resolves to a
            // positive time.
            long time = obj.getLongValue("time");
            if (mill > time) {
                obj.put("time", mill);
            }
        }
        return object;
    }

    /**
     * Writes the value, its rule code and its source RID under the entity title and the derived
     * 取值代码 and 取值RID keys; the overload below does the same for an explicit title.
     */
    protected void setEntity(JSONObject entity, String value, String code, String rid) {
        if (entity == null) {
            return;
        }
        entity.put(getEntityTitle(), value);
        entity.put(getCodeTitle(), code);
        entity.put(getRIDTitle(), rid);
    }

    protected void setEntity(String title, JSONObject entity, String value, String code, String rid) {
        if (entity == null) {
            return;
        }
        entity.put(title, value);
        entity.put(getCodeTitle(title), code);
        entity.put(getRIDTitle(title), rid);
    }

    /**
     * Returns an empty string rather than null, so entities always carry a string RID.
     */
    protected String getRid(JSONObject object) {
        if (object == null) {
            return "";
        }
        String rid = object.getString("RID");
        if (rid == null) {
            rid = "";
        }
        return rid;
    }

    /**
     * Reads the date string from the configured time field and falls back to a database lookup by
     * RID. Missing, blank or unparsable dates give 0, and dates before the epoch are clamped to 0,
     * so 0 means no usable time in every tie-break.
     */
    protected long getRecordTimeMill(JSONObject object) {
        if (object == null) {
            return 0;
        }

        long time = 0;
        String date = object.getString(mTimeTitle);
        if (date == null) {
            date = getRecordTimeFormDB(object);
            if (HQTools.isEmpty(date)) {
                return 0;
            }
        }

        try {
            time = mSDF.parse(date).getTime();
        } catch (ParseException e) {
            // The parse failure is reported on stdout and the record is treated as having no time.
            System.out.println(getEntityTitle() + "-记录时间格式错误:" + date);
            return 0;
        }
        if (time < 0) {
            time = 0;
        }
        return time;
    }

    protected int getCount(JSONObject object) {
        if (object == null) {
            return 0;
        }
        return object.getIntValue("count");
    }

    protected long getTime(JSONObject object) {
        if (object == null) {
            return 0;
        }
        return object.getLongValue("time");
    }

    protected String getCodeTitle() {
        return getEntityTitle() + "取值代码";
    }

    protected String getCodeTitle(String title) {
        return title + "取值代码";
    }

    protected String getRIDTitle() {
        return getEntityTitle() + "取值RID";
    }

    protected String getRIDTitle(String title) {
        return title + "取值RID";
    }

    protected String getNoSay() {
        return "未提及";
    }

    /**
     * Looks up the record's timestamp by RID in the query collection, preferring 最终-记录时间戳 over
     * 记录时间戳. Any hit is written back into the record under mTimeTitle, so later reads of the same
     * object skip the lookup.
     */
    private String getRecordTimeFormDB(JSONObject object) {
        String rid = object.getString("RID");
        if (rid == null) {
            return null;
        }

        // Initialisation runs once; if the handler has no query reader, the cache is still
        // created, so later calls reach the null-connection check below instead of failing on the
        // cache.
        if (!mIsInitQueryConnection && mMGDBConnection == null) {
            mIsInitQueryConnection = true;
            mRTimeTamp = new JSONObject();
            Object pReader = mPreHandler.getQueryReader();
            if (pReader == null) {
                return null;
            }
            // The query reader must be a DSMongoReader.
            mMGDBConnection = ((DSMongoReader) pReader).getDbConnection();
        }

        String time = mRTimeTamp.getString(rid);
        if (time != null) {
            return time;
        }

        if (mMGDBConnection == null) {
            return null;
        }
        Document document = new Document();
        document.append("RID", rid);
        // Only the first document matching the RID is read.
        FindIterable<Document> find = mMGDBConnection.getDbCollection().find(document);
        MongoCursor<Document> iterator = find.iterator();
        if (iterator.hasNext()) {
            Document doc = iterator.next();
            String t = doc.getString("最终-记录时间戳");
            if (t == null) {
                t = doc.getString("记录时间戳");
            }
            if (t != null) {
                object.put(mTimeTitle, t);
                mRTimeTamp.put(rid, t);
                return t;
            }
        }
        return null;
    }

    /**
     * 以key对应的值及其RID设置实体属性
     *
     * @param json
     * @param key
     * @param object
     * @param code
     */
    protected void setEntityByKey(JSONObject json, String key, JSONObject object, String code) {
        // Takes the RID from the tallied entry for key; a missing entry gives an empty RID.
        JSONObject obj = json.getJSONObject(key);
        String rid = getRid(obj);
        setEntity(object, key, code, rid);
    }
}
