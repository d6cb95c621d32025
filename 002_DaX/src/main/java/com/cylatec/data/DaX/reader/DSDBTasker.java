/*
 * Contract for a task that runs against a database from a config and exposes its collected error
 * and normal output lines.
 */
package com.cylatec.data.DaX.reader;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public interface DSDBTasker {
    public void doDBTask(JSONObject config) throws Exception;
    public CopyOnWriteArrayList<String> getDBTaskErrorLines();
    public CopyOnWriteArrayList<String> getDBTaskNormalOutputLines();
}
