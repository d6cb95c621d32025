/*
 * Builds an OID from up to six values read from the object through the given paths. Each value
 * becomes a part code, and the parts are joined with "_" as prefix plus code. It also builds an
 * NPOID that leaves out the position part. Both results are written back into the object.
 */
package com.cylatec.data.DaxHandler.prehandlers.oid;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.dispatch.DataDispatcher;
import com.cylatec.data.DaX.path.JsonPath;

import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class OIDGenerator212 extends OIDGenerator {

    public OIDGenerator212() {
    }

    @Override
    public void generate(JSONObject obj, JsonPath[] paths) {
        String oid = "";
        String npoid = "";
        // paths must have no more entries than PARTPRE. A null path counts as a missing value.
        for (int i = 0; i < paths.length; i++) {
            Object o = null;
            if (paths[i] != null) {
                o = DataDispatcher.getDataFromPaths(paths[i].getSections(), obj);
            }

            // A position object becomes its md5hex value if it has one. Otherwise it becomes an
            // MD5 of the values of every key not starting with "上下文" and not equal to "模糊时间类型",
            // joined with "_" in key order. A non-object position is used as read.
            if (i == CSPOSPATH && o instanceof JSONObject) {
                JSONObject jposObj = (JSONObject) o;
                Object oidPosMd5 = 0;
                if (jposObj.containsKey("md5hex")) {
                    oidPosMd5 = jposObj.getString("md5hex");
                } else {
                    Set<String> keys = jposObj.keySet();
                    String toHash = "";
                    for (String key : keys) {
                        if (!key.startsWith("上下文") && !key.equals("模糊时间类型")) {
                            if (toHash == "") {
                                toHash = jposObj.getString(key);
                            } else {
                                toHash += "_" + jposObj.getString(key);
                            }
                        }
                    }
                    oidPosMd5 = DigestUtils.md5Hex(toHash);
                }
                o = oidPosMd5 + "";
            }
            // Missing or empty values become "na". Anchors are replaced by their code, or "na" if
            // unknown. Record types are replaced only when known, so "入院记录" gives part "T1".
            if (o == null || o.equals("")) {
                o = "na";
            } else {
                if (i == ANCHORPATH) {
                    o = OIDGenerator.anchorCodes.get(o);
                    if (o == null) {
                        o = "na";
                    }
                } else if (i == RTYPEPATH) {
                    Object rtypeCode = OIDGenerator.rtypes.get(o);
                    if (rtypeCode != null) {
                        o = rtypeCode;
                    }
                }

            }
            String partCode = o.toString();

            if (i > 0)
                oid += "_";
            oid += OIDGenerator.PARTPRE[i] + partCode;

            if (i != CSPOSPATH) {
                if (i > 0)
                    npoid += "_";
                npoid += OIDGenerator.PARTPRE[i] + partCode;
            }
        }

        // Spaces and colons are removed from both ids, so a part "a b:c" ends up as "abc".
        oid = oid.replace(" ", "");
        npoid = npoid.replace(" ", "");

        oid = oid.replace(":", "");
        npoid = npoid.replace(":", "");

        // Existing OID and NPOID values in the object are overwritten.
        obj.put(OIDGenerator.OID_KEY, oid);
        obj.put("NPOID", npoid);
    }

}
