/*
 * Defines the string keywords and punctuation of a condition language as shared constants. Several
 * keywords, such as eq, ne, in, nin, all, notall, allnot, distinct, belongTo, re, dgt, dlt,
 * aalleq, ane and aallne, are spelled the same as HQTools method names.
 */
package com.cylatec.data.DaxHandler.tools;

public class HqlConstans {

    /**
     * Most values are lower-case; belongTo, isNotNum, isNum, neInDB, notInDB and eqInDB are
     * mixed-case, so any case-sensitive comparison against them needs these exact spellings.
     */
    public static final String HQL_OR="or";
    public static final String HQL_AND="and";
    public static final String HQL_AEQ="aeq";
    public static final String HQL_ANE="ane";
    public static final String HQL_AALLEQ="aalleq";
    public static final String HQL_AALLNE="aallne";
    public static final String HQL_NE="ne";
    public static final String HQL_EQ="eq";
    public static final String HQL_VNE="vne";
    public static final String HQL_VEQ="veq";
    public static final String HQL_IN="in";
    public static final String HQL_NIN="nin";
    public static final String HQL_ALL="all";
    public static final String HQL_NOTALL="notall";
    public static final String HQL_ALLNOT="allnot";
    public static final String HQL_GT="gt";
    public static final String HQL_LT="lt";
    public static final String HQL_SIZE="size";
    public static final String HQL_DISTINCT="distinct";
    public static final String HQL_BELONGTO="belongTo";
    public static final String HQL_RE="re";
    public static final String HQL_DFORMAT="dformat";
    public static final String HQL_ISNOTNUM="isNotNum";
    public static final String HQL_ISNUM="isNum";
    public static final String HQL_DGT="dgt";
    public static final String HQL_DLT="dlt";
    public static final String HQL_NEINDB="neInDB";
    public static final String HQL_NOTINDB="notInDB";
    public static final String HQL_EQINDB="eqInDB";

    /**
     * Five punctuation tokens, of which "[]" is the only one with two characters.
     */
    public static final String[] CONDITION_PUNCS={"@",">","$","[]","="};

    public static final String COUNT_RID="COUNT_RID";
}
