/*
 * Base class and registry for versioned OID builders. The static block registers a "2.12" builder
 * and a "2.15" builder, marks 2.15 as the newest, and loads two shared lookup tables. Those tables
 * are anchor codes, read from a classpath resource or a fallback file, and record-type codes.
 * Subclasses implement generate, using the path index constants to pick which value becomes which
 * OID part and PARTPRE for each part's prefix.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.path.JsonPath;
import com.cylatec.data.DaxHandler.prehandlers.PreGenOIDHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class OIDGenerator {

    /**
     * Maps version strings to builder instances.
     */
    private static HashMap<String, OIDGenerator> generators = null;

    /**
     * Maps paragraph-title text to the codes builders use for the anchor part.
     */
    protected static JSONObject anchorCodes = null;

    private static OIDGenerator lastOIDGenerator;

    /**
     * Maps record-type names to one-digit codes. Unknown names are used as they are.
     */
    protected static HashMap<String, String> rtypes = new HashMap<String, String>();

    /**
     * Part prefixes, indexed by the path constants below. For example, index 0 (RTYPEPATH) gets
     * "T" and index 5 (RIDPATH) gets "R".
     */
    protected static final String[] PARTPRE = { "T", "D", "P", "O1", "O2", "R" };

    static {
        generators = new HashMap<String, OIDGenerator>();
        lastOIDGenerator = new OIDGenerator215();
        
        generators.put("2.12", new OIDGenerator212());
        generators.put("2.15", OIDGenerator.lastOIDGenerator);
        init();
    }

    /**
     * Tries the classpath resource first, then "./anchor_codes.json". If both fail, the thrown
     * exception escapes the static block, so the class cannot be loaded. A missing resource gives
     * a null stream, and the failed close in finally is ignored.
     */
    private static void init() {
        InputStream inputStream = null;
        try {
            inputStream = PreGenOIDHandler.class.getResourceAsStream("/anchor_codes/anchor_codes.json");
            String content = IOUtils.toString(inputStream);
            OIDGenerator.anchorCodes = JSONObject.parseObject(content);
        } catch (Exception e) {
            try {
                OIDGenerator.anchorCodes = JSONObject.parseObject(FileUtils.readFileToString(new File("./anchor_codes.json")));
            } catch (Exception ee) {
                throw new RuntimeException("装载段落标题编码失败!", e);
            }
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        rtypes.put("入院记录", "1");
        rtypes.put("出院记录", "2");
        rtypes.put("化验记录", "3");
        rtypes.put("体格检查", "4");
    }

    public static OIDGenerator getLastGenerator() {
        return lastOIDGenerator;
    }

    /**
     * Sorts by plain string comparison. With keys "2.12" and "2.15" the result is "2.15", but a
     * key like "2.9" would sort after both.
     */
    public static String getLastVersion() {
        Iterator<String> iterator = generators.keySet().iterator();
        ArrayList<String> keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            keys.add(key);
        }
        keys.sort(new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                if (arg0 != null) {
                    return arg0.compareTo(arg1);
                }
                return -1;
            }
        });

        return keys.get(keys.size() - 1);
    }

    /**
     * Uses the same string ordering as getLastVersion. A null version throws.
     */
    public static OIDGenerator getGenerator(String version) {
        Iterator<String> iterator = generators.keySet().iterator();
        ArrayList<String> keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            keys.add(key);
        }
        keys.sort(new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                if (arg0 != null) {
                    return arg0.compareTo(arg1);
                }
                return -1;
            }
        });

        // picks the lowest version that is not below the requested one, else the newest
        String key = keys.get(generators.size() - 1);
        for (int i = generators.size() - 1; i >= 0; i--) {
            String current = keys.get(i);
            if (version.compareTo(current) <= 0) {
                key = current;
            }

        }
        return generators.get(key);
    }

    /**
     * These indices give the positions in the paths array passed to generate and in PARTPRE.
     */
    public static final int RTYPEPATH = 0;

    public static final int ANCHORPATH = 1;

    public static final int CSPOSPATH = 2;

    public static final int OTYPE1PATH = 3;

    public static final int OTYPE2PATH = 4;

    public static final int RIDPATH = 5;

    public static final String OID_KEY = "OID";

    public abstract void generate(JSONObject obj, JsonPath[] paths);

}
