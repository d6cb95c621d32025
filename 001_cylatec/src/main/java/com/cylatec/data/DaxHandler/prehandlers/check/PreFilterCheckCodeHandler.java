/*
 * Splits incoming records into Excel exports according to code rules. setParams reads the export
 * paths, then loads one hospital's code lists for each check name from a rule workbook and
 * registers each code's letter prefix. On the first record, preprocess writes the header rows and
 * maps each prefix to the field whose value carries it. Each record is then tested against the
 * rules of every check name in order; the first match appends a row to that name's workbook (and
 * to the ALL workbook when one is configured) and takes the record out of the stream. Unmatched
 * records pass on unchanged, and all workbooks are written to disk only when
 * onAllDocumentReadComplete runs.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class PreFilterCheckCodeHandler extends AbsPreprocessHandler {

    private JSONObject mFilter; // 拆分规则json对象
    private JSONObject mExportPath; // 记录导出文件本地路径

    /**
     * One streaming workbook per export name, created in setParams with a window of 1500 rows kept
     * in memory; older rows are flushed out, which suits the append-only writes in setRowValue.
     */
    private HashMap<String, SXSSFWorkbook> mExportWorkbook = new HashMap<String, SXSSFWorkbook>(); // 导出文件工作区
    /**
     * Centered cell style per export name, filled by initSheet and applied to every cell that
     * setRowValue writes for that name.
     */
    private HashMap<String, XSSFCellStyle> styles = new HashMap<String, XSSFCellStyle>();
    /**
     * Keys are code prefixes collected from the rule file, first stored with the placeholder value
     * 1; findCodeTitle replaces each value with the record field name whose value carries that
     * prefix, and checkFilter reads it from there.
     */
    private JSONObject mCodeTitle = new JSONObject(); // 记录编码字段的字段名称
    private boolean mIsFindCodeTitle; // 已经查找过编码字段
    /**
     * The order here is the priority in preprocess: a record that matches several names is
     * exported only under the first one. ALL is removed from this list in setParams.
     */
    private ArrayList<String> mCheckNames = new ArrayList<String>(); // 导出名称[PASS，TQC，DQC]
    private ArrayList<String> mExportNames = new ArrayList<String>(); // 导出名称，包含ALL的全导出
    private String TYEP_ALL = "ALL"; // 创建整合文档类型

    // 整合数据做表头处理时使用
    private boolean mIsInitSheet; // 初始化表头标记
    /**
     * Filled from the first record's keys by the first workbook that has no configured heading; it
     * stays empty if every export name has a heading.
     */
    private ArrayList<String> mTitles; // 表头名称，主要用于导出所有中的title参数

    private JSONObject mHeading;
    private boolean mIsExportAll;

    @Override
    public void setParams(JSONObject pParams) throws Exception {
        super.setParams(pParams);

        mExportPath = new JSONObject();
        JSONObject path = pParams.getJSONObject("exportPath");
        if (path == null || path.isEmpty()) {
            throw new Exception("参数exportPath不能为空");
        } else {
            // Each entry with a non-blank path becomes an export name; blank entries are skipped,
            // so no workbook or file is made for them.
            Iterator<String> its = path.keySet().iterator();
            while (its.hasNext()) {
                String name = its.next();

                String filePath = path.getString(name);
                if (filePath == null || "".equals(filePath)) {
                    continue;
                } else {
                    mExportPath.put(name, filePath);
                    mCheckNames.add(name);
                    mExportNames.add(name);
                }
            }
            // ALL gets its own workbook but is never matched against rules, because it collects
            // rows matched under the other names.
            mCheckNames.remove(TYEP_ALL);

            if (mExportPath.isEmpty()) {
                throw new Exception("参数exportPath内找不到PASS，TQC，DQC的导出路径");
            }
            mIsExportAll = !HQTools.isEmpty(mExportPath.getString(TYEP_ALL));
            // With only an ALL path, the three default names are still tested so that matches land
            // in the summary file; their own workbooks stay absent, and setRowValue skips them.
            if (mIsExportAll && mCheckNames.size() == 0) {
                mCheckNames.add("PASS");
                mCheckNames.add("TQC");
                mCheckNames.add("DQC");
            }

            String filterPath = pParams.getString("filterPath");
            if (filterPath == null) {
                throw new Exception("拆分规则文件参数filterPath不能为空");
            }
            String type = pParams.getString("type");
            if (type == null) {
                throw new Exception("参数type不能为空");
            }
            String hospital = pParams.getString("hospital");
            if (hospital == null) {
                throw new Exception("参数hospital不能为空");
            }
            mFilter = loadFilterData(filterPath, type, hospital);
            if (mFilter == null) {
                throw new Exception("检出拆分规则表出现异常");
            }

            mHeading = pParams.getJSONObject("heading");
            if (mHeading == null) {
                mHeading = new JSONObject();
            }

            for (int i = 0; i < mExportNames.size(); i++) {
                String name = mExportNames.get(i);
                // 1500 is the number of rows each streaming workbook keeps in memory.
                mExportWorkbook.put(name, new SXSSFWorkbook(1500));
            }
        }
    }

    public void initialize() {
    }

    // sheet处理，添加表头
    private void initSheet(JSONObject pData) {
        // Set first so that the header is built only once, from the first non-empty record.
        mIsInitSheet = true;
        mTitles = new ArrayList<String>();
        // 表头名称只在第一次按数据字段生成时记录
        boolean isAddTitles = true;

        for (int i = 0; i < mExportNames.size(); i++) {

            String name = mExportNames.get(i);

            SXSSFWorkbook wbs = mExportWorkbook.get(name);
            if (wbs != null) {
                SXSSFSheet sheet = wbs.createSheet("工作表一");

                SXSSFRow row = sheet.createRow(0);
                XSSFCellStyle style = (XSSFCellStyle) wbs.createCellStyle();
                style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
                styles.put(name, style);
                // A configured heading for this name wins; otherwise the record's key order
                // becomes the column order, and later rows are read by those same key names.
                JSONArray titles = mHeading.getJSONArray(name);
                if (titles != null && titles.size() > 0) {
                    for (int t = 0; t < titles.size(); t++) {
                        SXSSFCell cell = row.createCell(t);
                        cell.setCellStyle(style);
                        cell.setCellValue(titles.getString(t));
                    }
                } else {
                    Set<String> keySet = pData.keySet();
                    Iterator<String> keys = keySet.iterator();
                    int index = -1;
                    while (keys.hasNext()) {
                        index++;
                        String title = keys.next();

                        SXSSFCell cell = row.createCell(index);
                        cell.setCellStyle(style);
                        cell.setCellValue(title);

                        // mTitles takes the keys only from the first workbook that falls back to
                        // the record, since every fallback uses the same key order.
                        if (isAddTitles) {
                            mTitles.add(title);
                        }
                    }
                    isAddTitles = false;
                }
            }
        }
    }

    // 表数据添加
    private void setRowValue(String fileType, SXSSFWorkbook wbs, JSONObject pData, String name) {

        if (wbs == null) {
            return;
        }
        SXSSFSheet sheet = wbs.getSheetAt(0);
        // The new row goes after the last one; the header is row 0, so the first data row is row
        // 1.
        int lastNum = sheet.getLastRowNum();
        SXSSFRow row = sheet.createRow(lastNum + 1);

        String[] titles = new String[0];
        // Columns follow the heading for fileType if one is configured, else mTitles, matching the
        // header that initSheet wrote for this workbook.
        JSONArray ts = mHeading.getJSONArray(fileType);
        if (ts != null && ts.size() > 0) {
            titles = ts.toArray(titles);
        } else {
            titles = mTitles.toArray(titles);
        }
        for (int i = 0; i < titles.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.get(name));

            String v = pData.getString(titles[i]);
            cell.setCellValue(v);
        }
    }

    // Excel保存到本地
    private void saveExcelFile(String type, SXSSFWorkbook wbs) {
        String path = mExportPath.getString(type);
        if (path == null || "".equals(path)) {
            return;
        }
        // The parent folder is created first so that the output stream can open a path in a new
        // directory.
        checkFolder(path);
        try {
            FileOutputStream fout = new FileOutputStream(path);
            wbs.write(fout);
            wbs.close();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 检测文件夹是否存存在
    private void checkFolder(String path) {
        String folderName = new File(path).getAbsoluteFile().getParent();
        File file = new File(folderName);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public JSONObject preprocess(JSONObject pData) {
        // Empty records are dropped rather than passed on.
        if (pData == null || pData.isEmpty()) {
            return null;
        }
        if (!mIsInitSheet) {
            initSheet(pData);
        }
        // Retried on each record until every collected prefix has a field name, since one record
        // may lack some code fields.
        if (!mIsFindCodeTitle) {
            findCodeTitle(pData);
        }

        boolean isFilter = false;

        String name;
        SXSSFWorkbook wbs;
        for (int i = 0; i < mCheckNames.size(); i++) {
            name = mCheckNames.get(i);

            wbs = mExportWorkbook.get(name);
            if (wbs == null && mIsExportAll == false) { // 没有导出全部参数，且当前类型没有工作区时不进行任何处理
                continue;
            }
            // Rules for this name come from the rule-sheet column whose header equals the name; a
            // name with no rules never matches.
            JSONArray filters = mFilter.getJSONArray(name);
            if (filters == null || filters.size() == 0) {
                continue;
            }

            // Only the first matching rule writes a row, so a record appears at most once in each
            // file.
            for (int f = 0; f < filters.size(); f++) {
                String filter = filters.getString(f);
                if (checkFilter(pData, filter) == false) {
                    continue;
                }
                // 保存本地
                setRowValue(name, wbs, pData, name);

                if (mIsExportAll) {// 导出汇总文件
                    SXSSFWorkbook allWbs = mExportWorkbook.get(TYEP_ALL);
                    setRowValue(TYEP_ALL, allWbs, pData, TYEP_ALL);
                }

                isFilter = true;
                break;
            }
            if (isFilter) { // 如果已经过滤出来了，那么就退出当前循环了
                break;
            }
        }
        // 匹配到的数据不再向后传递
        return isFilter ? null : pData;
    }

    @Override
    public void onAllDocumentReadComplete() {
        // Workbooks stay in memory until every record has been read, so the files appear only
        // after this call.
        saveFiles();
    }

    // 检测编码拆分形式编码是否匹配，
    // pFilter :0101+02+03
    private boolean checkFilter(JSONObject pData, String pFilter) {
        // For a rule such as A01+B02, each part's prefix (A, then B) selects a field, and the
        // field values are joined with + and checked as a prefix of the rule after each step. With
        // fields holding A01 and B02, the built code grows from A01 to A01+B02, both prefixes of
        // the rule, so it matches; a first value of A03 fails at once.
        if (pFilter.contains("+")) {
            String code = ""; // 组合方式编码
            String fl;
            String title;
            String prefix; // 编码前缀
            String partCode;
            String[] fls = pFilter.split("\\+");
            for (int i = 0; i < fls.length; i++) {
                fl = fls[i];

                prefix = findCodePrefix(fl);
                title = mCodeTitle.getString(prefix);

                if (!"".equals(code)) {
                    code = code + "+";
                }
                partCode = pData.getString(title); // 得到编码
                code = code + partCode; // 匹配编码
                if (!pFilter.startsWith(code)) { // 判断是否有拆分特性前缀
                    return false;
                }
            }
            return true;
        } else { // 只是普通的编码
            // A single code matches when the field chosen by its prefix contains it; for example,
            // rule A01 matches the value A0123.
            String prefix = findCodePrefix(pFilter); // 得到编码前缀
            String title = mCodeTitle.getString(prefix); // 根据编码前缀在编码标题中找到其标题
            String code = pData.getString(title); // 得到具体编码
            if (code != null && code.contains(pFilter)) {
                return true;
            }
        }
        return false;
    }

    // 分别进行保存
    private void saveFiles() {
        System.out.println("开始保存...");
        String name;
        SXSSFWorkbook wbs;
        for (int i = 0; i < mExportNames.size(); i++) {
            name = mExportNames.get(i);
            wbs = mExportWorkbook.get(name);
            if (wbs != null) {
                saveExcelFile(name, wbs);
            }
        }
    }

    // 加载拆分规则文件
    private JSONObject loadFilterData(String filePath, String type, String hospital) throws Exception {
        // Reads the sheet named by type and takes the first row whose first column equals
        // hospital. It returns that row's code columns keyed by their header titles and registers
        // every code prefix along the way. It returns null when no row matches or when all the
        // row's code cells are blank.
        Workbook wbs = Tools.loadExcelFile(filePath);
        if (wbs == null) {
            throw new Exception("没有找到文件: " + filePath);
        }
        Sheet sheet = wbs.getSheet(type);
        if (sheet == null) {
            throw new Exception("没有找到类型为 " + type + " 的sheet。");
        }
        int rowCount = sheet.getLastRowNum() + 1;
        if (rowCount < 2) {
            throw new Exception("sheet " + type + " 内文件格式错误。");
        }

        Row titleRow = sheet.getRow(0);
        int cloumnStart = titleRow.getFirstCellNum();
        // The header titles of the three code columns must equal the export names, because
        // preprocess looks rules up by name.
        int cloumnEnd = cloumnStart + 4; // 读取第一列起的四列
        ArrayList<String> titles = new ArrayList<String>(); // 表头标题
        Cell cell;
        String title;
        for (int i = cloumnStart; i < cloumnEnd; i++) {
            cell = titleRow.getCell(i);
            title = (String) Tools.getCellValue(cell);
            if (!"".equals(title)) {
                titles.add(title);
            }
        }

        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);

            Cell firCell = row.getCell(cloumnStart); // 得到指定单元格
            String hospt = (String) Tools.getCellValue(firCell); // 得到单元格的值
            if (hospital.equals(hospt)) {
                JSONObject filter = new JSONObject();
                for (int j = cloumnStart + 1; j < cloumnEnd; j++) { // 第一列是医院，从下一列开始
                    cell = row.getCell(j);
                    String code = (String) Tools.getCellValue(cell);
                    if ("".equals(code)) {
                        continue;
                    }
                    String[] cs = code.split("、"); // 多个编码以顿号分隔
                    JSONArray codes = new JSONArray();
                    for (int k = 0; k < cs.length; k++) {
                        String cd = cs[k];
                        codes.add(cd);
                        if (cd.contains("+")) { // 表示采用组合编码方式过滤
                            String[] cds = cd.split("\\+");
                            for (int m = 0; m < cds.length; m++) {
                                CollectCode(cds[m]);
                            }
                        } else {
                            CollectCode(cd);
                        }
                    }
                    // The title index is offset from the first column: index 0 is the hospital
                    // header, and the code columns map to indexes 1 to 3.
                    filter.put(titles.get(j - cloumnStart), codes);
                }
                if (filter.isEmpty()) {
                    filter = null;
                }
                return filter; // 只使用第一条匹配医院的规则
            }
        }

        return null;
    }

    // 加入编码标识符
    private void CollectCode(String code) {
        // Parts shorter than two characters are skipped and register no prefix.
        if (code == null || code.length() < 2) { // 编码没有拆分出来
            return;
        }
        String prefix = findCodePrefix(code);
        int index = mCodeTitle.getIntValue(prefix);
        // getIntValue gives 0 for an absent key, so a new prefix is added with the placeholder 1
        // until findCodeTitle assigns its field.
        if (index != 1) {
            mCodeTitle.put(prefix, 1);
        }
    }

    /*
     * 查找编码前缀
     */
    private String findCodePrefix(String pCode) {
        // The prefix is every character before the first ASCII digit: AB12 gives AB, 12 gives an
        // empty prefix, and a code with no digit is returned whole.
        String prefix = ""; // 前缀
        for (int i = 0; i < pCode.length(); i++) {
            char ch = pCode.charAt(i);
            if ("0123456789".indexOf(ch) > -1) {
                break;
            } else {
                prefix += ch;
            }
        }
        return prefix;
    }

    // 选择编码标题：根据字段值的编码前缀找到对应的字段名
    private void findCodeTitle(JSONObject pData) {

        int count = 0; // 已找到的编码字段数量
        String value;
        Iterator<String> keys = pData.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();

            // A field whose value prefix equals a collected prefix becomes that prefix's column
            // for checkFilter.
            value = pData.getString(key);

            String prefix = findCodePrefix(value);

            if ("".equals(prefix) ) {// 没有前缀的值不是编码字段
                continue;
            }else if(key.contains("记录时间戳") || key.contains("出生年") ) { // 剔除时间戳和出生年字段
                continue;
            }

            Iterator<String> codeKeys = mCodeTitle.keySet().iterator();
            while (codeKeys.hasNext()) {
                String codeKey = codeKeys.next();

                if (prefix.equals(codeKey)) {
                    mCodeTitle.put(codeKey, key); // 存入前缀对应的key

                    count++;
                    break;
                }
            }
            // The scan stops early once the number of matches reaches the number of collected
            // prefixes.
            if (count == mCodeTitle.size()) { // 表示找到了所有的key
                break;
            }
        }

        // count restarts at zero on each call, so the search counts as complete only when a single
        // record supplies every prefix.
        mIsFindCodeTitle = count == mCodeTitle.size(); // 没找全时下一行继续找
    }

}
