/*
 * Routes each incoming JSON document through a list of configured routers: it reads key values and
 * the data at each router's source path, hands them to the router's transdata, and then tells the
 * writers the document is finished. Routers come from loadRouters. The writer, log writer,
 * preloaded-data and query-reader setters push their object into every router loaded at that
 * moment, so loadRouters must run before them. dispatch is called once per document and
 * onAllDocumentComplete once at the end. getDataFromPaths is a static variant of the same path
 * walk that returns a value instead of dispatching it.
 */
package com.cylatec.data.DaX.dispatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.Condition;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaX.path.PathSection;
import com.cylatec.data.DaX.path.RouteLoader;
import com.cylatec.data.DaX.path.Router;
import com.cylatec.data.DaX.preprocess.PreloadedData;
import com.cylatec.data.DaX.reader.DSReader;
import com.cylatec.data.DaX.utils.script.JSScriptEngine;
import com.cylatec.data.DaX.writter.DSLogWritterAdapter;
import com.cylatec.data.DaX.writter.DSMongoQTypeWritter;
import com.cylatec.data.DaX.writter.DSWritter;

import java.util.ArrayList;
import java.util.Hashtable;

import org.bson.Document;

public class DataDispatcher {

    private ArrayList<Router> routers = new ArrayList<Router>();
    private DSWritter dsWritter;
    private DSLogWritterAdapter logDsWritter;
    private DSReader queryReader;
    /**
     * Named data sets read beforehand; a source path marked as preloaded reads its named entry
     * here instead of the current document.
     */
    protected Hashtable<String, PreloadedData> preLoadedDatas;
    /**
     * Each loaded router keyed by its source path; a later router with an equal path replaces an
     * earlier one.
     */
    private Hashtable<JsonPath, Router> fromPath2Routers = new Hashtable<>();
    //Q表自动匹配key: 每个文档都按它的Q表类型取路由
    private boolean qtypeAutoRouters = false;

    /**
     * Null documents are ignored. Each router's key values are read first, and a missing key
     * throws. A router whose source is the document root receives the whole document. For any
     * other router, dispatchData walks the path; if it delivers nothing, transdata is still called
     * once with null data.
     */
    public void dispatch(JSONObject document) {
        if(document == null) return;
        checkIfNeedAutoRouters(document);

        for(int i=0;i<routers.size();i++) {
            Router router = routers.get(i);
            Hashtable<String,Object> rootKeys = getKeys(router,document);
            if(router.getFromPath().isCurrentRootPath()) {
                router.transdata(rootKeys, document);
            }else {
                //@name.path: 从预装载的数据(pre_readers)里取
                Object fromDoc = router.getFromPath().isForPreloadedDS() ? new JSONArray(new ArrayList<Object>(preLoadedDatas.get(router.getFromPath().getPreloadedDSName()).getData())) : document;
                int dispatchCount = dispatchData(router,rootKeys,router.getFromPath().getSections(),fromDoc);
                if(dispatchCount == 0) {
                    router.transdata(rootKeys, null);
                }
            }
        }
        // Writers are signalled once per document, after every router has run, however many
        // records were produced.
        dsWritter.onOneDocTransComplete(null,null);
        if(logDsWritter!=null) logDsWritter.onOneDocTransComplete(null,null);
    }

    /**
     * Switches to per-document router selection when it is already enabled, or when the writer is
     * a DSMongoQTypeWritter and the only router has exactly one key equal to the special literal.
     * Once enabled the flag stays set, so every later document replaces the router list with the
     * one the writer returns for that document's type field.
     */
    private void checkIfNeedAutoRouters(JSONObject document) {
        if(qtypeAutoRouters || (dsWritter instanceof DSMongoQTypeWritter) && routers.size() == 1 && routers.get(0).getKeysOrg().length == 1 && routers.get(0).getKeysOrg()[0].equals("Q表自动匹配key")) {
            qtypeAutoRouters = true;
            DSMongoQTypeWritter qTypeWritter = (DSMongoQTypeWritter) dsWritter;
            String qtype = document.getString("Q表类型");
            routers = qTypeWritter.getRouterByQtype(qtype);
        }
    }

    /**
     * Builds a map from router.getMapKeys()[i] to the value read along router.getKeys()[i]; the
     * two arrays are matched by index. A null value aborts the whole document with a
     * RuntimeException that names the original key text.
     */
    private Hashtable<String,Object> getKeys(Router router, JSONObject document) {
        Hashtable<String,Object> keys = new Hashtable<>();
        String [] mapKeys = router.getMapKeys();
        String [][] keysPath = router.getKeys();
        for(int i=0;i<keysPath.length;i++) {
            String [] ks = keysPath[i];
            Object value = getValueByKs(router,ks,document);
            Object mapKey = mapKeys[i];
            if(value == null) throw  new RuntimeException("数据路由:["+router.toString()+"], 找不到key=["+router.getKeysOrg()[i]+"]对应的数据, 请检查输入数据源或路有配置!");
            keys.put(mapKey.toString(),value);
        }

        return keys;
    }

    /**
     * Follows ks through nested objects and returns the field named by the last element, e.g. ks
     * [a,b] on {a:{b:5}} gives 5. A missing intermediate object throws, while a missing last field
     * returns null. An empty ks returns the empty string, which getKeys accepts as a value.
     */
    private Object getValueByKs(Router router, String [] ks, JSONObject document) {
        JSONObject doc = document;
        for(int i=0;i<ks.length;i++) {
            if(doc==null) throw new RuntimeException("输入源文档里找不到数据, 路径:"+router.getFromPath().getPathText());
            if(i==ks.length-1) {
                return doc.get(ks[i]);
            }
            doc = doc.getJSONObject(ks[i]);
        }

        return "";
    }

    /**
     * Forwards the end of the run to the main writer and, if one is set, the log writer.
     */
    public void onAllDocumentComplete() {
        dsWritter.onAllComplete();
        if(logDsWritter!=null) logDsWritter.onAllComplete();
    }

    /**
     * Walks pathSections from document, calls transdata for each value found at the last section,
     * and returns how many calls were made. Objects are descended by section name. An array met
     * before the path ends is fanned out by recursing into each element with the sections not yet
     * applied. For example, path a.b on {a:[{b:1},{b:2}]} finds the array at a, recurses with [b]
     * into both elements and returns 2. A missing name or a scalar part way down stops the walk
     * with the count reached so far.
     */
    private int dispatchData(Router router, Hashtable<String,Object> rootKeys, ArrayList<PathSection> pathSections, Object document) {
        Object sectionData = document;
        int lastIndex = pathSections.size()-1;
        int transCounter = 0;
        for(int i=0;i<pathSections.size(); i++) {
            PathSection pathSection = pathSections.get(i);
            String name = pathSection.getName();
            if(sectionData instanceof JSONObject) {
                sectionData = ((JSONObject)sectionData).get(name);
                if(sectionData == null) {
                    break;
                }
                // Conditions apply only when the named value is an array. An element is kept only
                // if every condition holds: fuzzy conditions by substring match on the element's
                // field read as a string, others by equals against that string. A missing field
                // fails both kinds.
                if(pathSection.haveConditions() && (sectionData instanceof JSONArray)) {
                    JSONArray data = (JSONArray) sectionData;
                    JSONArray filteredData = new JSONArray();
                    for(int j=0; j<data.size(); j++) {
                        JSONObject oneData = data.getJSONObject(j);
                        boolean matched = true;
                        for(int k=0; k<pathSection.getConditions().length; k++) {
                            Condition condition = pathSection.getConditions()[k];
                            if(condition.isFuzzyMatching()) {
                                String search = oneData.getString(condition.getKey());
                                if(search==null) {
                                    matched = false;
                                    break;
                                }
                                if(search.indexOf(condition.getCompareValue().toString()) == -1) {
                                    matched = false;
                                    break;
                                }
                            } else if(!condition.getCompareValue().equals(oneData.getString(condition.getKey()))) {
                                matched = false;
                                break;
                            }
                        }
                        if(matched)filteredData.add(oneData);
                    }
                    sectionData = filteredData;
                }
                // At the last section the value, array or not, goes to transdata as one unit. If
                // the route config names a replace function, the script engine's result for the
                // value and the current input is sent instead.
                if(sectionData != null && i==lastIndex) {
                    if(router.routeConfig!=null) {
                        String replaceFunc = router.routeConfig.getString("replace");
                        if(replaceFunc!=null) {
                            sectionData = JSScriptEngine.getInstance().callFunction(replaceFunc, sectionData, document);
                        }
                    }
                    router.transdata(rootKeys,sectionData);
                    transCounter++;
                }
            } else if(sectionData instanceof JSONArray){

                // At i==0 the array is the input itself, so the full section list is reused.
                // Otherwise the sublist starts at section i, which has not yet been applied,
                // because the array was produced by the previous section's name.
                ArrayList<PathSection> subSections = i==0? pathSections : new ArrayList<>();
                if(i!=0) {
                    for(int j=i; j<=lastIndex; j++) {
                        subSections.add(pathSections.get(j));
                    }
                }
                JSONArray data = (JSONArray) sectionData;
                for(int j=0; j<data.size(); j++) {
                    transCounter += dispatchData(router, rootKeys, subSections, data.get(j));
                }
                // The recursion has consumed the rest of the path, so the loop ends here.
                break;
            } else {
                break;
            }
        }
        return transCounter;
    }

    /**
     * Same walk as dispatchData but without routers or scripts, and it also accepts BSON
     * Documents, converting them to JSONObject through their JSON text. It returns the value at
     * the last section and follows only the first element of any array met on the way. An empty
     * array, a missing name or a scalar part way down gives null.
     */
    public static Object getDataFromPaths(ArrayList<PathSection> pathSections, Object document) {
        Object sectionData = document;
        int lastIndex = pathSections.size()-1;
        for(int i=0;i<pathSections.size(); i++) {
            PathSection pathSection = pathSections.get(i);
            String name = pathSection.getName();
            if((sectionData instanceof JSONObject)||(sectionData instanceof Document)) {
                if(sectionData instanceof Document) sectionData=  JSONObject.parse(((Document)sectionData).toJson());
                sectionData = ((JSONObject)sectionData).get(name);
                if(sectionData == null) {
                    break;
                }
                if(pathSection.haveConditions() && (sectionData instanceof JSONArray)) {
                    JSONArray data = (JSONArray) sectionData;
                    JSONArray filteredData = new JSONArray();
                    for(int j=0; j<data.size(); j++) {
                        JSONObject oneData = data.getJSONObject(j);
                        boolean matched = true;
                        for(int k=0; k<pathSection.getConditions().length; k++) {
                            Condition condition = pathSection.getConditions()[k];
                            if(condition.isFuzzyMatching()) {
                                String search = oneData.getString(condition.getKey());
                                if(search==null) {
                                    matched = false;
                                    break;
                                }
                                if(search.indexOf(condition.getCompareValue().toString()) == -1) {
                                    matched = false;
                                    break;
                                }
                            } else if(!condition.getCompareValue().equals(oneData.getString(condition.getKey()))) {
                                matched = false;
                                break;
                            }
                        }
                        if(matched)filteredData.add(oneData);
                    }
                    sectionData = filteredData;
                }
                if(sectionData != null && i==lastIndex) {
                    return sectionData;
                }
            } else if(sectionData instanceof JSONArray){

                ArrayList<PathSection> subSections = i==0? pathSections : new ArrayList<>();
                if(i!=0) {
                    for(int j=i; j<=lastIndex; j++) {
                        subSections.add(pathSections.get(j));
                    }
                }
                JSONArray data = (JSONArray) sectionData;
                // only the first element of the array is followed
                for(int j=0; j<data.size(); j++) {
                    return getDataFromPaths(subSections, data.get(j));
                }
                break;
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * A null config keeps the current routers. Otherwise the list is replaced and the path index
     * is filled, while entries from an earlier load remain in the index.
     */
    public void loadRouters(JSONArray config)throws Exception {
        if(config != null) {
            routers = RouteLoader.loadRouters(config);
            for(int i=0;i<routers.size(); i++) {
                fromPath2Routers.put(routers.get(i).getFromPath(),routers.get(i));
            };
        }
    }

    /**
     * Only routers present at this moment receive the writer, so this call must follow
     * loadRouters. dispatch and onAllDocumentComplete call this writer without a null check, so it
     * must be set before they run.
     */
    public void setDsWritter(DSWritter dsWritter) {
        for(int i=0;i<routers.size(); i++) {
            routers.get(i).setDsWritter(dsWritter);
        };
        this.dsWritter = dsWritter;
    }

    /**
     * Optional; when it is null the dispatcher skips the log writer's completion calls, while the
     * routers still receive the same value.
     */
    public void setLogDsWritter(DSLogWritterAdapter dsWritter) {
        for(int i=0;i<routers.size(); i++) {
            routers.get(i).setLogDsWritter(dsWritter);
        };
        this.logDsWritter = dsWritter;
    }

    /**
     * dispatch also reads this table directly for sources marked as preloaded, looking each one up
     * by its name.
     */
    public void setPreLoadedDatas(Hashtable<String, PreloadedData> preLoadedDatas) {
        for(int i=0;i<routers.size(); i++) {
            routers.get(i).setPreLoadedDatas(preLoadedDatas);
        };
        this.preLoadedDatas = preLoadedDatas;
    }


    /**
     * Stored here and pushed to the routers loaded so far.
     */
    public void setQueryReader(DSReader queryReader) {
        for(int i=0;i<routers.size(); i++) {
            routers.get(i).setQueryReader(queryReader);
        };
        this.queryReader = queryReader;
    }
}
