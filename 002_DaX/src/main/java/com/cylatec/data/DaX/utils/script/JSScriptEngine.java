/*
 * Hosts one shared JavaScript engine, preferring Nashorn and falling back to Rhino, and converts
 * values between fastjson, BSON Documents and script objects. The singleton's constructor first
 * runs a bootstrap script. That script lets any script object turn itself into a Document,
 * JSONObject or JSONArray by stringifying itself and calling the static parsers here. The
 * constructor then runs ./script/init.js. Java callers pass script source to eval or callFunction.
 * Script objects that come back become fastjson values by a round trip through the engine's own
 * JSON.stringify and fastjson's parser. fromatJSON and callFunction are synchronized on the
 * instance because they read or reuse engine globals.
 */
package com.cylatec.data.DaX.utils.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class JSScriptEngine {
    /**
     * Built during class initialization, so the bootstrap script and init.js have already run by
     * the time getInstance or the static toJS hands out the engine.
     */
    private static  JSScriptEngine instance = new JSScriptEngine();
    /**
     * Pattern that toSqlDate parses with; text in any other form makes toSqlDate return null.
     */
    public static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static JSScriptEngine getInstance()
    {
        return instance;
    }

    public ScriptEngine engine;


    public static Document toDocument(String json){
        try {
            return Document.parse(json);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }


    }

    public static JSONObject toJSONObject(String json){
        try {
            return JSONObject.parseObject(json);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * Same null-on-failure rule, for JSON array text.
     */
    public static JSONArray toJSONArray(String json){
        try {
            return JSONArray.parseArray(json);
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * Keeps the parsed millisecond instant as a java.sql.Date; unparseable text gives null.
     */
    public static Date toSqlDate(String date)
    {
        try {
            return new Date(dateFormat.parse(date).getTime());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public static  String checkPatientId(String sql)
    {
        return "select pid,userId from Patient where pid = "+String.valueOf((int)Math.ceil(Math.random() * 7000));
    }





    public  JSScriptEngine(){
        ScriptEngineManager manager = new ScriptEngineManager();
        // Lookup by name gives null when no such engine is installed, which is what triggers the
        // Rhino fallback.
        engine = manager.getEngineByName("nashorn");
        if (engine == null){
            engine = manager.getEngineByName("rhino");
        }

        eval("var JSScriptEngine = Java.type('com.cylatec.data.DaX.utils.script.JSScriptEngine');" +
                "Object.prototype.toDocument = function(){return JSScriptEngine.toDocument(JSON.stringify(this))};" +
                "Object.prototype.toJSONObject = function(){return JSScriptEngine.toJSONObject(JSON.stringify(this))};" +
                "Object.prototype.toJSONArray = function(){return JSScriptEngine.toJSONArray(JSON.stringify(this))};" +
                "var Block = Java.type('com.cylatec.data.DaX.utils.script.DocumentBlock');" +
                "var ClassType = JSScriptEngine.ClassType;var toSqlDate = JSScriptEngine.toSqlDate;var checkPatientId = JSScriptEngine.checkPatientId;");
        // The path is relative to the working directory; a missing file is only reported on
        // stderr.
        eval(new File("./script/init.js"));
    }

    /**
     * Creates a bare engine without the bootstrap helpers or init.js, whatever the flag's value.
     */
    public  JSScriptEngine(boolean init){
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("nashorn");
        if (engine == null){
            engine = manager.getEngineByName("rhino");
        }
    }

    /**
     * Script errors are printed and rethrown unchecked, so callers need no ScriptException
     * handling.
     */
    public Object eval(String script){
        try {
            return engine.eval(script);
        }
        catch (ScriptException e)
        {
            e.printStackTrace();
            throw  new RuntimeException(e);
        }
    }

    /**
     * Evaluates the whole file as one script; a missing file returns null instead of throwing,
     * while read or script errors still throw unchecked.
     */
    public Object eval(File scriptFile)
    {
        if (scriptFile.exists()){
            try {
                return engine.eval(FileUtils.readFileToString(scriptFile));
            }catch (ScriptException | IOException e)
            {
                e.printStackTrace();
                throw  new RuntimeException(e);
            }
        }
        else
        {
            System.err.println("file nod exist:"+scriptFile.getAbsolutePath());
            return  null;
        }
    }

    /**
     * Pretty-prints fastjson data by passing its text through the engine's JSON.parse. The result
     * then goes to JSON.stringify with a null replacer and an indent of 2, so {"a":1} comes back
     * with the key on its own two-space indented line.
     */
    public synchronized String fromatJSON(JSON in){
        JSObject json=(JSObject)engine.get("JSON");
        ScriptObjectMirror stringify=(ScriptObjectMirror)(json.getMember("stringify"));
        ScriptObjectMirror parse=((ScriptObjectMirror)json.getMember("parse"));

        return stringify.call(stringify, parse.call(parse,in.toJSONString()), null, 2).toString();
    }

    /**
     * Assigns the function source to one global variable on every call, so the lock keeps
     * concurrent callers from replacing each other's function before it is invoked. Script
     * functions come back as they are. Other script objects are stringified and reparsed by
     * fastjson. Anything else is returned unchanged, and any failure is printed and yields null.
     */
    public synchronized Object callFunction(String jsFunction,Object ...args)
    {
        String functionName="__inline__tmpFunction__";
        try
        {

            engine.eval("var "+functionName + " = " + jsFunction);

            Invocable invocable = (Invocable) engine;
            Object result = invocable.invokeFunction(functionName,args);
            if(result instanceof JSObject){
                JSObject jsObject=(JSObject)result;
                    if(jsObject.isFunction()){
                        return  result;
                    }
                JSObject json=(JSObject)engine.get("JSON");
                ScriptObjectMirror stringify=(ScriptObjectMirror)(json.getMember("stringify"));
                return JSON.parse(stringify.call(stringify,result).toString());
            }
            return result;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same conversion as the tail of callFunction, without its lock: non-function script objects
     * become fastjson values, everything else passes through.
     */
    public Object toJSON(Object result){
        if(result instanceof JSObject){
            JSObject jsObject=(JSObject)result;
            if(jsObject.isFunction()==false) {
                JSObject json = (JSObject) engine.get("JSON");
                ScriptObjectMirror stringify = (ScriptObjectMirror) (json.getMember("stringify"));
                return JSON.parse(stringify.call(stringify, result).toString());
            }
        }
        return result;
    }

    /**
     * A null argument fails the instanceof test and comes back as null; a parse failure returns
     * the fastjson input unchanged.
     */
    public Object toJS(JSON o)
    {
        if(o instanceof JSON)
        {
            try {
                JSObject json = (JSObject) engine.get("JSON");
                ScriptObjectMirror parse = (ScriptObjectMirror) (json.getMember("parse"));

                return parse.call(parse,o.toJSONString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return o;
            }
        }

        return o;
    }
    public Object get(String key)
    {
        return engine.get(key);
    }

    /**
     * Uses the singleton engine and evaluates the JSON text as a JavaScript expression rather than
     * through JSON.parse; non-JSON values and failures pass through unchanged.
     */
    public static Object toJS(Object o){

        if(o instanceof JSON)
        {
            JSON jsonObject=(JSON)o;
            try {
                return JSScriptEngine.getInstance().engine.eval("eval(" + jsonObject.toJSONString() + ")");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return o;
            }
        }
        return o;
    }

    /**
     * Scripts reach this as the global ClassType set up by the bootstrap string; a null argument
     * throws NullPointerException.
     */
    public static Class ClassType(Object o){

        return o.getClass();
    }
}
