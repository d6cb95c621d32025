/*
 * Maps a type name or constant to a reflective coding tool: "诊断" or TYPE_ZD gives SDITool, and
 * "用药" or TYPE_YY gives SDRTool.
 */
package com.cylatec.data.DaxHandler.libs.scode;

public class SCodeFactory {
    public static final int TYPE_ZD = 0;
    public static final int TYPE_YY = 1;

    public static SCodeTool getInstanceByType(String type) throws Exception {
        // Null, empty and unknown names all become -1, which the int overload rejects with an
        // exception.
        if (type == null || "".equals(type)) return getInstanceByType(-1);
        int iType = -1;
        if ("诊断".equals(type)) iType = TYPE_ZD;
        else if ("用药".equals(type)) iType = TYPE_YY;
        return getInstanceByType(iType);
    }

    public static SCodeTool getInstanceByType(int type) throws Exception {
        switch (type) {
            case TYPE_ZD:
                return new SDITool();
            case TYPE_YY:
                return new SDRTool();
            default:
                throw new Exception("没有找到对应类型的编码");
        }
    }
}
