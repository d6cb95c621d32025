/*
 * Answers POST requests for three URIs, matched ignoring case, that start a transfer run on the
 * Dax singleton, report its progress, or show the last document it handled; any other URI gets
 * code 4. Every reply is an HTTP 200 JSON body whose "code" field carries the outcome. A start
 * request launches the run on its own thread and waits 200 ms, so failures raised early go back in
 * the same reply. Failures after that wait are kept in the shared static lastErrorInfo. Progress
 * queries and refused start requests report it, and an accepted start clears it.
 */
package com.cylatec.data.DaX.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cylatec.data.DaX.Dax;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class WebService {
    /**
     * Values of the "code" field; since every reply uses HTTP status 200, clients must read this
     * field to tell success from failure.
     */
    public static final class ErrorCode
    {
        public static final String OK="0";//表示正常，已经启动任务
        public static final String SERVER_ERROR="1";//服务器错误
        public static final String ALREADY_RUNNING_ERROR="2";//有任务再跑
        /**
         * Sent by the progress query when Dax reports no task name.
         */
        public static final String NO_TASK_RUN_ERROR="3";
        /**
         * Sent for any URI other than the three below.
         */
        public static final String NO_SERVICE_ERROR="4";
    }

    public static final String URI_START_TRANS_DATA="/start_trans_data";
    public static final String URI_QUERY_PROGRESS="/query_progress";
    public static final String URI_QUERY_LASTDOC="/query_lastdoc";


    /**
     * Error report from a run that failed after its start request was already answered. A newly
     * accepted start clears it; progress queries and start requests refused while running show it.
     */
    private static JSONObject lastErrorInfo=null;
    /**
     * URIs match ignoring case, so /Query_Progress still reaches the progress handler.
     */
    public static Response onPost(IHTTPSession session, JSONObject params, NanoHTTPD nanoHTTPD) {
        String uri = session.getUri();
        if (uri.equalsIgnoreCase(URI_START_TRANS_DATA)) {
            return onStartTransData(session, params, nanoHTTPD);
        }
        else if (uri.equalsIgnoreCase(URI_QUERY_PROGRESS)) {
            return onQueryProgress(session, params, nanoHTTPD);
        }
        else if(uri.equalsIgnoreCase(URI_QUERY_LASTDOC)){
            return onQueryLastDoc(session,params,nanoHTTPD);
        }
        else {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":\""+ErrorCode.NO_SERVICE_ERROR+"\", \"message\":\"not service available for the uri!\"}");

        }
    }

    private static Response onStartTransData(IHTTPSession session, JSONObject params, NanoHTTPD nanoHTTPD) {
        Dax dax=Dax.getInstance();

        // Only one run at a time: while Dax is running, the request is refused with code 2, plus
        // lastErrorInfo when one is stored.
        if(dax.isRunning()){
            JSONObject result=new JSONObject();
            result.put("code",ErrorCode.ALREADY_RUNNING_ERROR);
            result.put("message","Task is running already, can not add more!");
            if(lastErrorInfo!=null){
                result.put("lastErrorInfo",lastErrorInfo);
            }


            return  NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", result.toJSONString());
        }
        else{
            lastErrorInfo=null;
        }

        // One-element arrays let the anonymous Runnable write values that this request thread
        // reads after its wait; the worker checks and stores under the lock on responseSent.
        final Response[] threadResponse=new Response[1];
        final boolean[] responseSent=new boolean[1];

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sets debug=true only when the key is absent, so an explicit "debug":false
                    // from the client is kept; the caller's params object itself is changed.
                    if(params.containsKey("debug")==false){
                        params.put("debug",true);
                    }
                    dax.runTrans(params,nanoHTTPD);

                    System.gc();
                }
                catch (Exception e){
                    e.printStackTrace();
                    synchronized (responseSent) {
                        JSONArray errorLines = new JSONArray();
                        StackTraceElement[] stackTrace = e.getStackTrace();


                        String msg = e.toString();
                        // If the exception text parses as a JSON object with an "error" array, its
                        // entries become the first lines; otherwise the whole exception text is
                        // the single first line.
                        try {
                            //返回的错误信息是格式化过的json字符串，尝试按照json解析
                            JSONObject obj = JSONObject.parseObject(msg);
                            errorLines.addAll(obj.getJSONArray("error"));
                        } catch (Exception e2) {
                            errorLines.add(e.toString());
                        }


                        // Each stack frame follows as one string, giving
                        // {"code":"1","message":{"error":[first lines..., frames...]}}.
                        for (int i = 0; i < stackTrace.length; i++) {
                            errorLines.add(stackTrace[i].toString());
                        }

                        JSONObject result = new JSONObject();
                        result.put("code", ErrorCode.SERVER_ERROR);
                        JSONObject errorInfo = new JSONObject();
                        errorInfo.put("error", errorLines);
                        result.put("message", errorInfo);
                        // Before the request thread stops waiting, the error becomes the start
                        // request's own reply; after that it is parked in lastErrorInfo for later
                        // queries.
                        if (responseSent[0] == false) {
                            threadResponse[0] = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", result.toJSONString());
                        } else {
                            lastErrorInfo = result;
                        }
                    }

                }

            }
        }).start();
        //延迟等待任务启动，以便返回启动时的错误
        try {
            // Failures within these 200 ms are returned directly, later ones only through
            // lastErrorInfo; an interrupted sleep just ends the wait early.
            Thread.sleep(200);
        }
        catch (Exception e){

        }
        // From here on the worker stores errors in lastErrorInfo instead of handing back a reply.
        responseSent[0]=true;

        // A reply the worker already built replaces the "task started!" message.
        if(threadResponse[0]!=null){
            return threadResponse[0];
        }

        JSONObject result=new JSONObject();
        result.put("code",ErrorCode.OK);
        result.put("message","task started!");
        return  NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", result.toJSONString());

    }

    private static Response onQueryProgress(IHTTPSession session, JSONObject params, NanoHTTPD nanoHTTPD) {
        Dax dax=Dax.getInstance();
        String taskName= dax.getTaskName();

        JSONObject result=new JSONObject();
        // With no task name the code is 3, but the counters and memory figures below are still
        // added.
        if(taskName==null){
            result.put("code",ErrorCode.NO_TASK_RUN_ERROR);
            result.put("message","No tasks!");
        }
        else {
            result.put("code", ErrorCode.OK);
            result.put("message", "");
            result.put("isLastTaskComplete", dax.isLastTaskComplete());
            result.put("taskName", taskName);

        }

        // DB task output and error lines are attached whenever the last task was a DB task,
        // regardless of the task-name check above.
        if(dax.isLastBeDBTask()){
            result.put("dbtaskOutputLastLine",dax.getDBTaskLastOutputLine());
            JSONArray dbErrorLines=dax.getDbTaskErrorLines();
            if(dbErrorLines!=null){
                result.put("dbTaskErrorLines",dbErrorLines);
            }
        }


        result.put("currentTaskTotalCount",dax.getCurrentTaskTotalCount());
        result.put("currentTaskReadCount",dax.getCurrentTaskReadCount());
        result.put("currentTaskWriteCount",dax.getCurrentTaskWriteCount());
        // Memory figures are whole mebibytes as strings, e.g. 268435456 bytes becomes "256m".
        result.put("totalMemory",String.format("%dm",Runtime.getRuntime().totalMemory()/(1024L*1024L)) );
        result.put("freeMemory",String.format("%dm",Runtime.getRuntime().freeMemory()/(1024L*1024L)) );
        result.put("maxMemory",String.format("%dm",Runtime.getRuntime().maxMemory()/(1024L*1024L)));
        result.put("isRuning",dax.isRunning());

        // Guarded so a zero total never divides; 250 written of 1000 gives 25.
        if(dax.getCurrentTaskTotalCount()>0){
            result.put("completePercent",dax.getCurrentTaskWriteCount()*100/dax.getCurrentTaskTotalCount());
        }

        // The last document is reported only alongside a stored error, as an empty string when Dax
        // has none.
        if(lastErrorInfo!=null){
            result.put("lastErrorInfo",lastErrorInfo);
            result.put("lastDocument",dax.getLastDocument()==null?"":dax.getLastDocument());
        }
        return  NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", result.toJSONString());


    }

    private static Response onQueryLastDoc(IHTTPSession session, JSONObject params, NanoHTTPD nanoHTTPD){
        Dax dax=Dax.getInstance();
        String taskName= dax.getTaskName();

        JSONObject result=new JSONObject();

        result.put("code",ErrorCode.OK);

        JSONObject msg=new JSONObject();
        msg.put("taskName",taskName==null?"":taskName);

        // Outside debug mode only the document after preprocessing is available; in debug mode the
        // before and after versions come from indexes 0 and 1 of Dax's pair.
        if(!dax.isLastBeDebugMode()){
            msg.put("info","非debug模式，只能查看预处理后的文档!");
            msg.put("lastdoc预处理后",dax.getLastDocument());
        }
        else {
            msg.put("lastdoc预处理前", dax.getLastDocPreAndAfterPre()[0]);
            msg.put("lastdoc预处理后", dax.getLastDocPreAndAfterPre()[1]);
        }

        result.put("message",msg);


        // WriteMapNullValue keeps keys whose document is null instead of dropping them, and
        // DisableCircularReferenceDetect writes repeated objects in full rather than as fastjson
        // $ref references.
        return  NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));

    }
}
