/*
 * Base for the readers in this package: it supplies a default for loading every document at once,
 * which throws, and keeps the log writer handed in through setLogDsWritter. A config-taking
 * constructor can also set up a DSMongoMapReduce step, with this reader passed in as its DoNext
 * callback. Subclasses call super(config) before their own loading, so the map-reduce step is
 * ready before any document is read.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;

public abstract class AbsDSReader implements DSReader, DSMongoMapReduce.DoNext {

    private DSLogWritterAdapter logDsWritter;

    @Override
    public JSONArray getAllDocument() {
        throw new RuntimeException(this.getClass().getSimpleName() + "未实现getAllDocument方法!");
    }

    /**
     * Callback from the map-reduce step; this base returns null.
     */
    @Override
    public JSONObject realDoNextDocument() {
        return null;// 此处不处理
    }

    /**
     * Stays null unless the config gives both a non-blank "emap" and a non-blank "ereduce".
     */
    protected DSMongoMapReduce eMapReduce;

    public AbsDSReader() {
    }
    /**
     * The config must be non-null. Each value is trimmed, and a blank value counts as absent, so
     * "emap":"  " leaves eMapReduce unset.
     */
    public AbsDSReader(JSONObject config) {
        // 此处处理MapReduce的相关配置
        String emap = null;
        String ereduce = null;
        if (config.containsKey("emap")) {
            emap = config.getString("emap").trim();
            emap = emap.isEmpty() ? null : emap;
        }
        if (config.containsKey("ereduce")) {
            ereduce = config.getString("ereduce").trim();
            ereduce = ereduce.isEmpty() ? null : ereduce;
        }
        if(emap != null && ereduce != null) {
            eMapReduce = new DSMongoMapReduce(emap, ereduce, this);
            // "efinal" is read only once both functions are present; on its own it does nothing.
            if(config.containsKey("efinal")) {
                eMapReduce.setFinalFunction(config.getString("efinal"));
            }
        }
    }

    @Override
    public void setLogDsWritter(DSLogWritterAdapter dsWritter) {
        this.logDsWritter = dsWritter;
    }
    public DSLogWritterAdapter getLogDsWritter()
    {
        return logDsWritter;
    }
}
