/*
 * Runs an embedded NanoHTTPD server that accepts JSON task requests by POST and passes them to
 * WebService.onPost, and serves a small greeting page for every other method. main reads the port
 * and run mode from the arguments and stores the mode in Dax. It then constructs the server, whose
 * constructor starts listening at once. A failure while handling a POST is returned as a JSON body
 * with code "1" and the stack trace, not as an HTTP error status.
 */
package com.cylatec.data.DaX;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.cylatec.data.DaX.tools.ITask;
import com.cylatec.data.DaX.webapi.WebService;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.util.IOUtils;

public class WebApp extends NanoHTTPD {

    public WebApp(int port) throws IOException {
        super(port);
        // Listening starts inside the constructor, so creating the object is enough to serve
        // requests. The false argument is NanoHTTPD's daemon flag, so the listener thread keeps
        // the JVM alive after main returns.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("\nRunning! Point your browsers to http://localhost:" + port + "/ \n");
        System.out.println("\n1. start task: http://localhost:"+port+"/start_trans_data \n");
        System.out.println("\n2. query progress: http://localhost:"+port+"/query_progress \n");
    }

    public static void main(String[] args) {
        try {
            int port = 8090;
            boolean runningForever = true;
            for(int i=0;i<args.length;i++) {
                // Arguments take the form name=value, e.g. -port=9000. An argument without both a
                // non-empty name and a non-empty value is skipped, and any text after a second =
                // is ignored.
                String [] tokens = args[i].split("=");
                if(tokens.length>1 && tokens[0].length()>0 && tokens[1].length()>0)
                {
                    if(tokens[0].equals("-port")) {
                        try {
                            port = Integer.parseInt(tokens[1]);
                        } catch (Exception e) {
                            // A non-numeric port is reported and the value held so far is kept,
                            // which is 8090 by default.
                            e.printStackTrace();
                        }
                    } else if(tokens[0].equals("-forever")) {
                        try {
                            // Boolean.parseBoolean does not throw; any value other than a
                            // case-insensitive true sets the mode to false.
                            runningForever = Boolean.parseBoolean(tokens[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Dax.setRunningForever(runningForever);

            new WebApp(port);
            // The task launcher runs only when the port is 8094, and only after the server has
            // started.
            if(port == 8094) ITask.launchTask();
        } catch (IOException ioe) {
            System.err.println("Couldn't start server:\n" + ioe);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if(method == Method.POST){
            InputStream inputStream = session.getInputStream();
            try {
                // The body length comes from the concrete session's body size, and the whole body
                // is read into one array before parsing. OrderedField keeps the JSON keys in the
                // order they were received for onPost.
                int size = (int) ((HTTPSession)session).getBodySize();
                byte[] buf = new byte[size];
                IOUtils.readFully(inputStream, buf);
                // The bytes are decoded with the platform default charset.
                JSONObject postParams = JSONObject.parseObject(new String(buf,0,buf.length), Feature.OrderedField);
                return WebService.onPost(session, postParams, this);
            } catch (Exception e) {
                // Any failure in reading, parsing or onPost is returned with status 200 and code
                // "1". The message holds the exception text followed by one stack frame per line,
                // so callers must check code rather than the HTTP status.
                StringBuffer sBuffer = new StringBuffer();
                StackTraceElement[] stackTrace = e.getStackTrace();
                sBuffer.append(e.toString()).append("\n");
                for(int i=0; i<stackTrace.length;i++){
                    sBuffer.append(stackTrace[i].toString()).append("\n");
                }
                JSONObject result = new JSONObject();
                result.put("code","1");
                result.put("message",sBuffer.toString());
                return newFixedLengthResponse(Response.Status.OK,"application/json", result.toJSONString());
            }
        }else{
            String msg = "<html><body><h1>Hello server</h1>\n";
            Map<String, List<String>> params = session.getParameters();
            // Without a non-empty username query parameter, the page shows a form that submits
            // back to the same path by GET. Otherwise only the first username value is echoed.
            if (params == null || params.get("username") == null || params.get("username").size() == 0) {
                msg += "<form action='?' method='get'>\n" + "  <p>Your name: <input type='text' name='username'></p>\n" + "</form>\n";
            } else {
                msg += "<p>Hello, " + escapeHtml(params.get("username").get(0)) + "!</p>";
            }

            return newFixedLengthResponse( msg + "</body></html>\n" );
        }
    }

    // Escapes user input before it is embedded in the HTML page
    private static String escapeHtml(String text) {
        // Null input yields null. Each of the five HTML-special characters becomes its entity,
        // e.g. a<b becomes a&lt;b, and every other character passes through unchanged.
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
