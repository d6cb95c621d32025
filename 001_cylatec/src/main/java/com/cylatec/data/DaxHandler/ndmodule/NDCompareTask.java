/*
 * Scores the gold-standard rows on the first sheet of the workbook at excelPath against structured
 * entities read by record id from the MongoDB collection "msdata", for one of four entity types,
 * and saves the results into a renamed copy of that workbook. doNoDataTask checks the config,
 * initFile loads the workbook and column mapping, initDataByType picks the entity arrays and
 * center column, then doCompare runs two passes. The first aligns each group of adjacent rows with
 * the same RID and source text to entities on the "对比结果" sheet. The second matches, scores and
 * totals single rows, removing matched entities from the shared mStructCache; saveOtherData lists
 * what remains.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.tools.HQTools;
import com.cylatec.data.DaxHandler.tools.Tools;
import com.cylatec.data.DaxHandler.tools.excel.ExcelTools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.bson.Document;

/**
 * Work starts at the doNoDataTask override and runs on instance fields; mStructCache is created
 * once in the constructor and never cleared, so a second run on the same instance reuses the
 * entities left from the first.
 */
public class NDCompareTask extends INoDataModule {
    /**
     * Both neighbouring lines of a diagonal run must score at least this for compare to put them
     * in one group.
     */
    private static float PXX_MIN_SCORE = 85;
    /**
     * Lowest single-line score for a candidate to be reconsidered inside a region that the kept
     * lines skipped over.
     */
    private static float PART_MIN_SCORE = 70;

    private static final int EMPTY_ROW_NO_COMPARE = 0;

    /**
     * When similar's per-column average falls below this, whole-value character overlap is blended
     * in.
     */
    private float SAME_ROW_SIMILAR_VALUE = 60;

    /**
     * One entity item of a record: pos is its parsed 位置 value or -1 when that is empty, etype is
     * the mTypeKeys entry whose array it came from, and entity is the raw JSON item.
     */
    private static class OneEntity {
        public int pos = -1;
        public String etype = "";
        public JSONObject entity = null;
    }

    private String mType;

    /**
     * Allowed values of the 'type' parameter; doNoDataTask rejects anything else.
     */
    private ArrayList<String> mTypes;
    /**
     * Names of the record arrays that entities are read from; the 症状 type reads two arrays.
     */
    private String[] mTypeKeys;
    private String mCenterKey;
    /**
     * Set to the first mapping key whose array for the current type lists mCenterKey; it stays
     * null when none does, and the row pass then skips its containment filter.
     */
    private String mCenterTitle;

    private Workbook mWorkbook;
    /**
     * Keyed by sheet column letters; each value holds per-type arrays of attribute names and an
     * optional 对比列 array naming the gold columns compared for that key.
     */
    private JSONObject mMapping;
    /**
     * Zero-based POI index of the source-text column.
     */
    private int mSRCIndex;
    /**
     * Column letter of the RID column, not an index.
     */
    private String mRIDTitle;
    private String mExcelPath;
    private String mongoURL;
    private JSONObject mDBQuery;
    private MongoCollection<Document> mCollection;
    /**
     * Keyed by "rid-*-normalized source"; the lists are handed out by reference, so removals made
     * by callers persist here.
     */
    private HashMap<String, ArrayList<OneEntity>> mStructCache;

    /**
     * Index of the score column on the source sheet; the summary columns follow it.
     */
    private int mScoreCellIndex;
    // 单元格按显示的文本取值(数字的RID不带.0)
    private DataFormatter mFormatter = new DataFormatter();

    //金标行数与完全匹配数
    private int mRowCount;
    /**
     * compare also increments this, but doCompare resets it before its row pass, so only the row
     * pass reaches the summary.
     */
    private int mPrefectCount;

    /**
     * The type list matches the four branches of initDataByType.
     */
    public NDCompareTask() {
        mTypes = new ArrayList<String>();
        mTypes.add("化验");
        mTypes.add("用药");
        mTypes.add("诊断");
        mTypes.add("症状");
        mStructCache = new HashMap<>();
    }

    /**
     * Must run after initFile because it reads mMapping. The type was validated before, so one
     * branch always sets mTypeKeys and mCenterKey; the search then takes the first mapping key, in
     * the mapping's iteration order, whose array for the type contains mCenterKey.
     */
    private void initDataByType() {
        if ("用药".equals(this.mType)) {
            this.mTypeKeys = new String[] {"用药"};
            this.mCenterKey = "用药";
        } else if ("症状".equals(this.mType)) {
            this.mTypeKeys = new String[] {"症状", "功能描述"};
            this.mCenterKey = "症状";
        } else if ("诊断".equals(this.mType)) {
            this.mTypeKeys = new String[] {"诊断"};
            this.mCenterKey = "诊断";
        } else if ("化验".equals(this.mType)) {
            this.mTypeKeys = new String[] {"化验"};
            this.mCenterKey = "化验";
        }

        Set<String> keys = mMapping.keySet();
        for (String key : keys) {
            JSONObject obj = mMapping.getJSONObject(key);
            JSONArray array = obj.getJSONArray(this.mType);
            for (int j = 0; j < array.size(); j++) {
                if (this.mCenterKey.equals(array.getString(j))) {
                    this.mCenterTitle = key;
                    break;
                }
            }
            // The inner break only leaves the array loop; this stops the key loop once a title is
            // found.
            if (this.mCenterTitle != null) {
                break;
            }
        }
    }

    /**
     * Parameters sit under a nested 'config' object. Order matters: initFile loads the mapping
     * that initDataByType scans, and both must finish before doCompare uses mTypeKeys and
     * mCenterTitle.
     */
    @Override
    protected void doNoDataTask(JSONObject config) throws Exception {
        JSONObject params = config.getJSONObject("config");
        if (HQTools.isJsonObjectEmpty(params)) {
            throw new Exception("金标比对任务参数‘config’不能为空");
        }
        this.mType = params.getString("type");
        if (this.mType == null) {
            throw new Exception("参数‘type’不能为空");
        }
        if (!this.mTypes.contains(this.mType)) {
            throw new Exception("参数‘type’没在实体类型范围内");
        }

        initFile(params);

        this.initDataByType();

        doCompare();
    }

    /**
     * Only excelPath, mongoUrl and compareConfigPath are required; without DBQuery only recordid
     * filters the lookup, RID defaults to column C and 原文 to column D.
     */
    private void initFile(JSONObject params) throws Exception {
        this.mExcelPath = params.getString("excelPath");
        if (HQTools.isEmpty(this.mExcelPath)) {
            throw new Exception("参数‘excelPath’不能为空");
        }

        this.mongoURL = params.getString("mongoUrl");
        if (this.mongoURL == null) {
            throw new Exception("参数‘mongoUrl’不能为空");
        }

        this.mDBQuery = params.getJSONObject("DBQuery");

        this.mRIDTitle = params.getString("RID");
        if (this.mRIDTitle == null) {
            this.mRIDTitle = "C";
        }

        String srcTitle = params.getString("原文");
        if (srcTitle == null) {
            srcTitle = "D";
        }
        // The helper's numbers are used as one-based throughout the class, with
        // getExcelColumnName(j + 1) as the inverse, so one is subtracted to get a POI cell index.
        this.mSRCIndex = ExcelTools.getExcelColumnNumber(srcTitle) - 1;

        String compareConfigPath = params.getString("compareConfigPath");
        if (HQTools.isEmpty(compareConfigPath)) {
            throw new Exception("参数‘compareConfigPath’不能为空");
        }

        String words = FileHelper.ReadStringFromPath(compareConfigPath);
        JSONObject object = JSONObject.parseObject(words);
        // Only the 'mapping' object of the compare config is used.
        this.mMapping = object.getJSONObject("mapping");

        System.out.println("正在读取金标准:" + this.mExcelPath);

        // doCompare casts sheets to XSSFSheet, so the file must open as an .xlsx workbook.
        this.mWorkbook = WorkbookFactory.create(new File(this.mExcelPath));
        System.out.println("读取金标准成功与否: " + (this.mWorkbook != null));
    }

    /**
     * Runs the group pass, then the single-row pass, writes the summary, and saves. The row pass
     * depends on the group pass having filled mStructCache under the same normalized keys.
     */
    private void doCompare() throws Exception {
        XSSFSheet sheet = (XSSFSheet)this.mWorkbook.getSheetAt(0);

        int firstRowNum = sheet.getFirstRowNum();
        int endRowNum = sheet.getLastRowNum();
        // getLastCellNum is one past the last cell index, so adding one more leaves a blank column
        // between the data and the score column.
        this.mScoreCellIndex = sheet.getRow(0).getLastCellNum() + 1;

        int emptyCount = 0;
        String oldKey = "";
        ArrayList<Row> rowList = new ArrayList<>();
        // 按RID和原文把相邻的金标行分组，逐组与结构化实体比对，结果写入“对比结果”表
        this.initCompareSheet(sheet);
        for (int rowIdx = firstRowNum + 1; rowIdx <= endRowNum + 1; rowIdx++) {// 多读一行，以比对最后一组
            Row row = sheet.getRow(rowIdx);
            // A missing row gives an empty RID and source, so the extra row after the last one has
            // key "-*-" and flushes the final group.
            String rid = row == null ? "" : mFormatter.formatCellValue(row.getCell(ExcelTools.getExcelColumnNumber(this.mRIDTitle) - 1));
            String src = row == null ? "" : mFormatter.formatCellValue(row.getCell(this.mSRCIndex));
            // Line breaks and spaces are dropped and punctuation is converted, the same
            // normalization the row pass applies, so both passes hit the same mStructCache entry.
            String key = rid + "-*-" + Tools.allPuncToChinese(src.replace("\n", "").replace(" ", ""));
            if (rowList.size() > 0 && !key.equals(oldKey)) {
                // The limit of 2 keeps a source text that itself contains "-*-" whole.
                String[] ridAndSrc = oldKey.split("-\\*-", 2);
                this.compare(rowList, ridAndSrc[0], ridAndSrc[1]);
                rowList.clear();
            }
            // oldKey advances even for rows without a RID, so such a row closes the current group
            // when its key differs, yet is never compared itself.
            oldKey = key;
            if (!HQTools.isEmpty(rid)) {
                rowList.add(row);
            }
        }
        // Counts made in compare's output loop are discarded here; the summary reflects only this
        // row pass.
        this.mRowCount = 0;
        this.mPrefectCount = 0;
        for (int rowIdx = firstRowNum + 1; rowIdx <= endRowNum; rowIdx++) {
            System.out.println("read row index: " + rowIdx);
            Row row = sheet.getRow(rowIdx);
            if (row == null) {
                emptyCount++;
                // Five null or RID-less rows in a row end the scan; emptyCount resets at each row
                // with a RID, so scattered blanks do not stop it.
                if (emptyCount == 5) {
                    break;
                }
                continue;
            }

            Cell ridCell = row.getCell(ExcelTools.getExcelColumnNumber(this.mRIDTitle) - 1);
            String rid = mFormatter.formatCellValue(ridCell);
            if (HQTools.isEmpty(rid)) {
                emptyCount++;
                if (emptyCount == 5) {
                    break;
                }
                continue;
            }
            emptyCount = 0;

            // Rows with a RID count toward the total even when no entities are found for them.
            this.mRowCount++;

            Cell srcCell = row.getCell(this.mSRCIndex);
            String src = mFormatter.formatCellValue(srcCell);
            if (src == null) {
                src = "";
            } else {
                src = src.replace("\n", "");
                src = src.replace(" ", "");
                src = Tools.allPuncToChinese(src);
            }
            // This is the cached list itself, so the remove below hides the entity from later rows
            // of the same group and from the leftovers sheet.
            ArrayList<OneEntity> entitise = getStructEntities(rid, src);
            // With no record or no entities near the source, the row gets no score cell at all.
            if (entitise.size() == 0) {
                continue;
            }

            // Keys of rowData are mapping keys, each holding the first non-empty value of its
            // compare columns.
            HashMap<String, Object> rowData = getRowData2Compare(row, this.mMapping);

            String word = null;
            if (this.mCenterTitle != null) {
                Object obj = rowData.get(this.mCenterTitle);
                if (obj != null) {
                    word = (String)obj;
                }
            }
            // The normalized center value replaces the raw one, so both the containment filter and
            // similar use it.
            if (!HQTools.isEmpty(word)) {
                word = word.replace("\n", "");
                word = word.replace(" ", "");// 去除空格
                //转中文标点符号
                word = Tools.allPuncToChinese(word);
                rowData.put(this.mCenterTitle, word);
            }

            float maxScore = 0;
            int maxIndex = 0;
            HashMap<String, String> maxData = null;
            for (int j = 0; j < entitise.size(); j++) {
                OneEntity entity = entitise.get(j);
                HashMap<String, String> entityMapData = getOneEntityDataMapping(this.mMapping, entity);
                String value;
                // An entity is a candidate when no center comparison is possible or one center
                // value contains the other, e.g. word "abc" keeps an entity whose value is "ab"
                // but skips one whose value is "xy".
                if (this.mCenterTitle == null || word == null || (value = entityMapData.get(this.mCenterTitle)) == null || word.contains(value) || value.contains(word)) {
                    HashMap<String, String> compareData = getEntityCompareData(entityMapData, this.mMapping);
                    float score = similar(rowData, compareData);
                    // Strict greater-than keeps the first entity on ties; when every score is 0,
                    // maxData stays null and nothing is removed or written back.
                    if (score > maxScore) {
                        maxIndex = j;
                        maxScore = score;
                        maxData = entityMapData;
                    }
                }
            }

            if (maxScore > 0) {
                entitise.remove(maxIndex);
                // Writes the matched entity's values over the gold row's mapped cells on the
                // source sheet.
                saveRowData(maxData, row);
            }

            if (maxScore == 100) {
                this.mPrefectCount++;
            }
            // Written for every row that had entities, including a score of 0.
            Cell scoreCell = row.createCell(this.mScoreCellIndex);
            scoreCell.setCellValue(maxScore);
        }

        Row titleRow = sheet.getRow(0);
        Cell titleCell = titleRow.createCell(this.mScoreCellIndex);
        titleCell.setCellValue("评分");
        titleCell = titleRow.createCell(this.mScoreCellIndex+1);
        titleCell.setCellValue("金标总数");
        titleCell = titleRow.createCell(this.mScoreCellIndex+2);
        titleCell.setCellValue("100分实体数");
        titleCell = titleRow.createCell(this.mScoreCellIndex+3);
        titleCell.setCellValue("实体提取准确率");
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // Totals go in row 1, under the titles placed in row 0.
        Row valueRow = sheet.getRow(1);
        Cell valueCell = valueRow.createCell(this.mScoreCellIndex+1);
        valueCell.setCellValue(this.mRowCount+"");
        valueCell = valueRow.createCell(this.mScoreCellIndex+2);
        valueCell.setCellValue(this.mPrefectCount+"");
        valueCell = valueRow.createCell(this.mScoreCellIndex+3);
        // Share of rows scoring exactly 100, e.g. 37 of 50 rows gives 74%; float division means
        // zero rows gives NaN rather than an exception.
        valueCell.setCellValue(decimalFormat.format(((float)this.mPrefectCount/this.mRowCount)*100)+"%");

        // saveOtherData runs after the row pass so it lists only entities that no row took.
        this.saveOtherData();
        this.saveExcelResult();
    }

    /**
     * Aligns one group's gold rows (left side) with the record's entities (right side) as weighted
     * lines that may neither cross nor share an end, so both orders are kept. Every row, paired or
     * left over, is then appended to the result sheet with a score and a fill. Each line is a
     * float[6]: left index, right index, similarity, group weight, a flag read only at output, and
     * a line id keyed into compareDetails.
     */
    protected void compare(ArrayList<Row> rowList, String rid, String src) throws Exception {
        // doCompare always passes rid and src; a null rid makes the method read both from the
        // group's first row instead.
        if (rid == null) {
            Row row = rowList.get(0);

            Cell cell = row.getCell(ExcelTools.getExcelColumnNumber(this.mRIDTitle) - 1);
            rid = (String)ExcelTools.getCellValue(cell);

            cell = row.getCell(this.mSRCIndex);
            src = (String) ExcelTools.getCellValue(cell);
            if (src == null) {
                src = "";
            }
        }

        ArrayList<OneEntity> entities = getStructEntities(rid, src);
        // With no entities the group writes nothing to the result sheet.
        if (entities.size() == 0) {
            return;
        }
        ArrayList<HashMap<String, String>> mapDatas = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            mapDatas.add(getOneEntityDataMapping(this.mMapping, entities.get(i)));
        }

        // jbRowData keeps raw cells by column letter plus row_index, the position inside the
        // group; jbData holds, in the same order, the per-mapping-key values that are actually
        // compared.
        ArrayList<HashMap<String, Object>> jbRowData = this.readJinBiaoData(rowList);
        ArrayList<HashMap<String, Object>> jbData = new ArrayList<>();
        for (int i = 0; i < jbRowData.size(); i++) {
            jbData.add(this.jbRowData2JbData(jbRowData.get(i)));
        }


        float[][][] connects = new float[jbData.size()][][];
        HashMap<Float, HashMap<String, Boolean>> compareDetails = new HashMap<>();
        int linesCounter = 0;
        for (int i = 0; i < jbData.size(); i++) {
            ArrayList<float[]> lines = new ArrayList<>();
            for (int j = 0; j < mapDatas.size(); j++) {
                // Built anew for each pair, because similar adds missing keys to this map.
                HashMap<String, String> compareData = getEntityCompareData(mapDatas.get(j), this.mMapping);
                float score = similar(jbData.get(i), compareData);
                // Only positive scores become lines, so unrelated pairs never compete.
                if (score > 0) {
                    // 记录每列是否不同，输出时用于设置字体
                    HashMap<String, Boolean> details = new HashMap<>();
                    for (String key : compareData.keySet()) {
                        // True marks a column whose entity value differs from the gold value;
                        // similar has already added empty strings for gold keys that the entity
                        // lacked.
                        details.put(key, !compareData.get(key).equals(String.valueOf(jbData.get(i).get(key))));
                    }
                    linesCounter++;
                    // Ids start at 1 so that 0 can mean "no line" in the output loop.
                    compareDetails.put((float) linesCounter, details);
                    lines.add(new float[] {i, j, score, score, 0, linesCounter});
                }
            }
            connects[i] = lines.toArray(new float[lines.size()][]);
        }

        float[][] allLines = new float[linesCounter][];
        int lineOffset = 0;
        for (int i = 0; i < connects.length; i++) {
            if (connects[i] != null) {
                for (int j = 0; j < connects[i].length; j++) {
                    // Flattened in gold-then-entity order; the grouping loop below relies on this
                    // ascending left order.
                    allLines[lineOffset++] = connects[i][j];
                }
            }
        }


        // 把首尾编号依次相邻且相似度都不低于PXX_MIN_SCORE的线，编上同一组号
        int[] allLinesPXZNo = new int[allLines.length];
        int pxzNoGen = 0;
        // Example: lines (0,2,90), (1,3,88) and (2,4,95) form one group; if the middle one scored
        // 80, the chain from (0,2) stops and that line keeps group number 0.
        for (int i = 0; i < allLines.length; i++) {
            if (allLinesPXZNo[i] > 0) {
                continue;
            }
            int groupStart = i;
            int preLineIdx = groupStart;

            for (int line2find = groupStart + 1; line2find < allLines.length; line2find++) {
                if (allLines[preLineIdx][0] == allLines[line2find][0] - 1) {//左侧编号相邻
                    if (allLines[preLineIdx][1] == allLines[line2find][1] - 1) {//右侧编号相邻
                        float minScore = PXX_MIN_SCORE;
                        if (allLines[preLineIdx][2] >= minScore && allLines[line2find][2] >= minScore) {//两条线的相似度都不低于最小分数
                            preLineIdx = line2find;
                            if (allLinesPXZNo[groupStart] == 0) {
                                pxzNoGen++;
                                allLinesPXZNo[groupStart] = pxzNoGen;
                                System.out.println(String.format("group %d, score %f,  %f - %f", pxzNoGen, allLines[groupStart][2], allLines[groupStart][0], allLines[groupStart][1]) + " text: " + jbData.get((int) allLines[groupStart][0]) + " like? " + mapDatas.get((int) allLines[groupStart][1]));
                            }
                            allLinesPXZNo[line2find] = pxzNoGen;
                            System.out.println(String.format("group %d, score %f,  %f - %f", pxzNoGen, allLines[line2find][2], allLines[line2find][0], allLines[line2find][1]) + " text: " + jbData.get((int) allLines[line2find][0]) + " like? " + mapDatas.get((int) allLines[line2find][1]));
                        }
                    }
                } else if (allLines[preLineIdx][0] < allLines[line2find][0] - 1) {
                    break;
                }
            }
        }

        //重新计算组的总得分
        for (int i = 1; i <= pxzNoGen; i++) {
            float weight = 0;
            for (int j = 0; j < allLinesPXZNo.length; j++) {
                if (allLinesPXZNo[j] == i) {
                    weight += allLines[j][2];
                }
            }
            for (int j = 0; j < allLinesPXZNo.length; j++) {
                if (allLinesPXZNo[j] == i) {
                    allLines[j][3] = weight;
                }
            }
        }

        ArrayList<float[]> aLines = new ArrayList<>();
        for (int i = 0; i < allLines.length; i++) {
            aLines.add(allLines[i]);
        }

        aLines.sort(new Comparator<float[]>() {
            @Override
            public int compare(float[] o1, float[] o2) {
                return o2[3] > o1[3] ? 1 : (o2[3] == o1[3] ? 0 : -1);
            }
        });
        // The list has exactly allLines.length entries, so toArray refills allLines in place,
        // heaviest first.
        aLines.toArray(allLines);

        // cutCrossLines keeps the earlier of two lines with equal weight, so this descending order
        // decides ties.
        boolean[] cutted = cutCrossLines(allLines);
        aLines.clear();
        for (int i = 0; i < cutted.length; i++) {
            if (!cutted[i]) {
                aLines.add(allLines[i]);
            }
        }

        //按左侧编号升序排序
        aLines.sort(new Comparator<float[]>() {
            @Override
            public int compare(float[] o1, float[] o2) {
                return o2[0] > o1[0] ? -1 : (o2[0] == o1[0] ? 0 : 1);
            }
        });


        // These mark the gold rows and entities already passed while the kept lines are walked in
        // left order.
        boolean[] leftOuts = new boolean[jbData.size()];
        boolean[] rightOuts = new boolean[mapDatas.size()];

        ArrayList<float[]> partBests = new ArrayList<>();
        for (int i = 0; i < aLines.size(); i++) {
            float[] outline = aLines.get(i);

            int leftOffset = (int)outline[0];
            int rightOffset = (int)outline[1];

            // Both end as the first unvisited index before this line, or MAX_VALUE when nothing
            // was skipped on that side.
            int leftStart = Integer.MAX_VALUE;
            int rightStart = Integer.MAX_VALUE;
            for (int j = 0; j < leftOffset; j++) {  // 记录当前线左侧跳过的第一个位置
                if (!leftOuts[j]) {
                    leftOuts[j] = true;
                    if (leftStart == Integer.MAX_VALUE) {
                        leftStart = j;
                    }
                }
            }
            for (int j = 0; j < rightOffset; j++) { // 记录当前线右侧跳过的第一个位置
                if (!rightOuts[j]) {
                    rightOuts[j] = true;
                    if (rightStart == Integer.MAX_VALUE) {
                        rightStart = j;
                    }
                }
            }
            leftOuts[leftOffset] = true;
            rightOuts[rightOffset] = true;

            // Only when both sides skipped something can a pair inside the gap have been cut.
            // Example: after a kept line (0,0), the next kept line (3,5) leaves left 1 to 2 and
            // right 1 to 4 open.
            if (leftStart < leftOffset && rightStart < rightOffset) {   // 有跳读
                ArrayList<float[]> partLines = new ArrayList<>();
                float[] rline;
                // Candidates come from allLines, which still holds the lines cut earlier, limited
                // to PART_MIN_SCORE and to the open rectangle.
                for (int ridx = 0; ridx < allLines.length; ridx++) {
                    rline = allLines[ridx];
                    if (rline[2] >= PART_MIN_SCORE && rline[0] < leftOffset && rline[0] >= leftStart && rline[1] < rightOffset && rline[1] >= rightStart) {
                        partLines.add(rline);
                    }
                }
                if (partLines.size() > 0) { // 有局部候选线
                    partLines.sort(new Comparator<float[]>() {
                        @Override
                        public int compare(float[] o1, float[] o2) {
                            return o2[3] > o1[3] ? 1 : (o2[3] == o1[3] ? 0 : -1);
                        }
                    });

                    float[][] reCheckLines = new float[partLines.size()][];
                    partLines.toArray(reCheckLines);

                    // The local cut ranks by single similarity instead of group weight.
                    boolean[] cuttedLines = cutCrossLines(reCheckLines, true);
                    for (int j = 0; j < cuttedLines.length; j++) {
                        if (!cuttedLines[j]) {
                            partBests.add(reCheckLines[j]);
                        }
                    }
                }
            }
        }
        // Recovered lines fill the gaps between kept lines; re-sorting by left index gives the
        // walk below its order.
        aLines.addAll(partBests);
        aLines.sort(new Comparator<float[]>() {
            @Override
            public int compare(float[] o1, float[] o2) {
                return o2[0] > o1[0] ? -1 : (o2[0] == o1[0] ? 0 : 1);
            }
        });

        float[][] finalLines = new float[aLines.size()][];
        aLines.toArray(finalLines);

        System.out.println("============START OUTPUT==============");
        leftOuts = new boolean[jbData.size()];
        rightOuts = new boolean[mapDatas.size()];

        ArrayList<String> texts = new ArrayList<>();
        ArrayList<HashMap[]> results = new ArrayList<>();

        // Fixed capacity: a group producing more than 10240 output rows would overflow this array.
        float[][] finalScores = new float[10240][];
        // 插入无匹配项，得到最终匹配结果
        for (int i = 0; i < finalLines.length; i++) {
            float[] outline = finalLines[i];
            int leftOffset = (int)outline[0];
            int rightOffset = (int)outline[1];
            for (int j = 0; j < leftOffset; j++) {
                if (!leftOuts[j]) {
                    texts.add(jbData.get(j).toString() + " <==> " + "\t\t\t");
                    leftOuts[j] = true;
                    // Zero-filled entries give one-sided rows similarity 0 and line id 0, so they
                    // get no per-column fonts.
                    finalScores[results.size()] = new float[6];
                    results.add(new HashMap[] {jbRowData.get(j), null});
                }
            }

            for (int j = 0; j < rightOffset; j++) {
                if (!rightOuts[j]) {
                    texts.add("\t\t\t <==> " + mapDatas.get(j).toString());
                    rightOuts[j] = true;
                    finalScores[results.size()] = new float[6];
                    results.add(new HashMap[] {null, mapDatas.get(j)});
                }
            }

            texts.add(jbData.get(leftOffset).toString() + " " + "\t<=" + outline[2] + "=>" + "\t " + mapDatas.get(rightOffset).toString() );
            leftOuts[leftOffset] = true;
            rightOuts[rightOffset] = true;

            finalScores[results.size()] = outline;
            results.add(new HashMap[] {jbRowData.get(leftOffset), mapDatas.get(rightOffset)});
        }


        // Gold rows and entities that no line passed are appended at the end.
        for (int j = 0; j < leftOuts.length; j++) {
            if (!leftOuts[j]) {
                texts.add(jbData.get(j).toString() + " <==> " + "\t\t\t");
                leftOuts[j] = true;
                finalScores[results.size()] = new float[6];
                results.add(new HashMap[] {jbRowData.get(j), null});
            }
        }
        for (int j = 0; j < rightOuts.length; j++) {
            if (!rightOuts[j]) {
                texts.add("\t\t\t <==> " + mapDatas.get(j).toString());
                rightOuts[j] = true;
                finalScores[results.size()] = new float[6];
                results.add(new HashMap[] {null, mapDatas.get(j)});
            }
        }

        for (int i = 0; i < texts.size(); i++) {
            System.out.println(texts.get(i));
        }

        // Holds the copied header in row 0 from initCompareSheet.
        XSSFSheet resultSheet = (XSSFSheet)this.mWorkbook.getSheet("对比结果");

        // Create style
        CellStyle defaultStyle = this.mWorkbook.createCellStyle();
        CellStyle errorStyle1 = this.mWorkbook.createCellStyle();
        errorStyle1.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        errorStyle1.setFillPattern(CellStyle.SOLID_FOREGROUND);
        CellStyle errorStyle2 = this.mWorkbook.createCellStyle();
        errorStyle2.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        errorStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //可能存在问题的行
        CellStyle maybeErrorStyle3 = this.mWorkbook.createCellStyle();
        maybeErrorStyle3.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        maybeErrorStyle3.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFFont fontRed = (XSSFFont)this.mWorkbook.createFont();
        fontRed.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

        XSSFFont fontGreen = (XSSFFont)this.mWorkbook.createFont();
        fontGreen.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

        // 根据不同的评分生成不同样式的比对结果
        for (int i = 0; i < results.size(); i++) {
            // Appends after the last row, so the first group starts at row 1 under the header.
            Row row = resultSheet.createRow(resultSheet.getLastRowNum() + 1);

            CellStyle style = null;
            // Reset in doCompare before its row pass, so this count does not reach the summary.
            if (finalScores[i][2] == 100)
                this.mPrefectCount++;
            if (finalScores[i][2] < 100) {
                HashMap<String, Object> left = results.get(i)[0];
                boolean isEmptyLine = false;
                // A gold row without a partner stays unfilled when all its cells are empty or the
                // mapping defines no compare columns; row_index is taken out during the check so
                // its number is not counted as content, then put back.
                if (results.get(i)[1] == null && left != null) {
                    Object rowIndex = left.remove("row_index");
                    Collection<Object> values = left.values();
                    boolean allEmpty = true;
                    for(Object v: values){
                        if(!v.equals("")){
                            allEmpty = false;
                            break;
                        }
                    }
                    if(allEmpty || jbData.get(jbRowData.indexOf(left)).size() == 0){
                        isEmptyLine = true;
                    }
                    left.put("row_index",rowIndex) ;
                }
                if(!isEmptyLine){
                    // Below 60 is yellow, otherwise sea green, e.g. 45 gives yellow and 80 gives
                    // sea green.
                    style = finalScores[i][2] < 60 ? errorStyle1 : errorStyle2;
                    row.setRowStyle(style);
                }
            }else if(finalScores[i][4] == 1){
                style = maybeErrorStyle3;
                row.setRowStyle(style);
            }

            // A clone per row keeps font changes on cells from altering the shared base style.
            if (style != null) {
                CellStyle cStyle = this.mWorkbook.createCellStyle();
                cStyle.cloneStyleFrom(style);
                style = cStyle;
            } else {
                style = defaultStyle;
            }

            HashMap[] oneRowRes = results.get(i);

            // 写入文本数据，不包括分数列
            HashMap<String, Object> left = oneRowRes[0];
            // Gold cells return to their own columns; row_index is a position, not a column.
            if (left != null) {
                Set<String> keys = left.keySet();
                for (String key : keys) {
                    if(key.equals("row_index"))
                        continue;
                    Cell cell = row.createCell(ExcelTools.getExcelColumnNumber(key) - 1);
                    cell.setCellValue(left.get(key).toString());
                    cell.setCellStyle(style);
                }
            }
            HashMap<String, String> right = oneRowRes[1];
            // Entity cells are written after the gold ones, so where a mapping key names a column
            // already filled, the row ends up holding the entity value.
            if (right != null) {
                Set<String> keys = right.keySet();
                for (String key : keys) {
                    if(key.equals("row_index"))
                        continue;
                    // 若有比对明细，根据明细设置单元格字体
                    CellStyle colorStyle = this.mWorkbook.createCellStyle();
                    colorStyle.cloneStyleFrom(style);
                    // Line id 0 marks a one-sided row, which has no comparison details.
                    if (finalScores[i][5] != 0) {
                        HashMap<String, Boolean> onelineScore = compareDetails.get(finalScores[i][5]);
                        if (onelineScore != null && onelineScore.containsKey(key)) {
                            // The font is chosen by whether that column's entity value differed
                            // from the gold value.
                            colorStyle.setFont(onelineScore.get(key) ? fontRed : fontGreen);
                        }
                    }
                    Cell cell = row.createCell(ExcelTools.getExcelColumnNumber(key) - 1);
                    cell.setCellValue(right.get(key).toString());
                    cell.setCellStyle(colorStyle);
                }
            }

            // 写入分数列
            Cell cell = row.createCell(this.mScoreCellIndex + 1);
            cell.setCellValue(finalScores[i][2]);
            cell.setCellStyle(style);
        }

        System.out.println("============END OUTPUT==============");
    }

    /**
     * Turns each row into a map from column letter to cell text plus row_index, which is the row's
     * position in the list rather than its sheet number. getLastCellNum is one past the last cell,
     * so the final j finds no cell and is skipped. A null row still gets an entry, so positions
     * stay aligned with rowList.
     */
    protected ArrayList<HashMap<String, Object>> readJinBiaoData(ArrayList<Row> rowList) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        int i = -1;
        for (Row row : rowList) {
            i++;   // 行位置索引
            if (row != null) {
                HashMap<String, Object> oneLine = new HashMap<String, Object>();
                oneLine.put("row_index",i);
                int startAt = row.getFirstCellNum();
                int endAt = row.getLastCellNum();
                for (int j = startAt; j <= endAt; j++) {
                    if (row.getCell(j) != null) {
                        String value = ExcelTools.getCellValue(row.getCell(j)).toString();
                        oneLine.put(ExcelTools.getExcelColumnName(j + 1), value);
                    }
                }
                result.add(oneLine);
            } else {    //  for empty row, put row_index is OK
                HashMap<String, Object> oneLine = new HashMap<String, Object>();
                oneLine.put("row_index",i);
                result.add(oneLine);
            }

        }

        return result;
    }

    /**
     * For each mapping key with a 对比列 list, takes the first non-empty value among those gold
     * columns, e.g. list [F, G] with F empty and G "5mg" gives "5mg". A key with no value gets "",
     * unlike getRowData2Compare, which leaves it out, so similar still compares it. An empty list
     * throws.
     */
    protected HashMap<String, Object> jbRowData2JbData(HashMap<String, Object> jbRowData) {
        HashMap<String, Object> rowData2Compare = new HashMap<String, Object>();

        Set<String> keys = this.mMapping.keySet();
        for (String key : keys) {
            JSONObject oneCol = this.mMapping.getJSONObject(key);

            if (oneCol.getJSONArray("对比列") != null) {
                JSONArray cItems = oneCol.getJSONArray("对比列");
                if (cItems.size() == 0) {
                    throw new RuntimeException("必须设置对比列信息: " + key);
                }

                String compareValue = "";
                for (int i = 0; i < cItems.size(); i++) {
                    if (jbRowData.get(cItems.get(i)) != null) {
                        String cellData = jbRowData.get(cItems.get(i)).toString();
                        if (cellData != null && cellData.length() > 0) {
                            compareValue = cellData;
                            break;
                        }
                    }
                }

                rowData2Compare.put(key, compareValue);
            }
        }
         return rowData2Compare;
    }

    /*
        返回每条线是否被切掉
     */
    protected boolean[] cutCrossLines(float[][] allLines) {
        // Ranks lines by group weight, slot 3.
        return cutCrossLines(allLines, false);
    }

    /*
        isLocalCut 为 true 时按单线相似度比较，否则按组得分比较
     */
    private boolean[] cutCrossLines(float[][] allLines, boolean isLocalCut) {
        // Returns one flag per line; lines must arrive best first, because on equal scores the
        // later line is cut. Pass one removes crossings, and pass two removes lines sharing a gold
        // row or an entity, so the survivors pair each side at most once and keep both orders.
        int refScoreIdx = isLocalCut ? 2 : 3;
        boolean[] cutted = new boolean[allLines.length];
        for (int i = 0; i < allLines.length; i++) {
            if (cutted[i]) {
                continue;
            }
            float[] thisLine = allLines[i];

            //检查相交
            for (int j = i + 1; j < allLines.length; j++) {
                if (cutted[j]) {
                    continue;
                }
                float[] comLine = allLines[j];

                // Only the signs matter; a product of -1 means one line is earlier on the left but
                // later on the right, e.g. (1,4) against (2,3).
                int xDif = (int)(thisLine[0] - comLine[0]);
                int yDif = (int)(thisLine[1] - comLine[1]);
                xDif = xDif > 0 ? 1 : (xDif < 0 ? -1 : 0);
                yDif = yDif > 0 ? 1 : (yDif < 0 ? -1 : 0);
                if (xDif * yDif == -1) {
                    if (thisLine[refScoreIdx] < comLine[refScoreIdx]) {
                        cutted[i] = true;
                    } else {
                        cutted[j] = true;
                    }
                }
            }
        }

        for (int i = 0; i < allLines.length; i++) {
            if (cutted[i]) {
                continue;
            }
            float[] thisLine = allLines[i];

            //检查重合, 重合就切一根
            for (int j = i + 1; j < allLines.length; j++) {
                if (cutted[j]) {
                    continue;
                }
                float[] comLine = allLines[j];

                // Same gold row or same entity; the lower-ranked line goes.
                if (thisLine[0] == comLine[0] || thisLine[1] == comLine[1]) {
                    if (thisLine[refScoreIdx] < comLine[refScoreIdx]) {
                        cutted[i] = true;
                    } else {
                        cutted[j] = true;
                    }
                }
            }
        }
        return cutted;
    }

    /**
     * Lists the entities still in mStructCache on a new sheet; nothing is written for the 症状 type.
     * The header holds RID, source, then, for each mapping key, the first attribute name of its
     * array for the current type. Cache keys that do not split into exactly two parts, such as a
     * source containing "-*-", are skipped, and rows follow the cache's hash order.
     */
    protected void saveOtherData() {
        if ("症状".equals(this.mType)) {
            return;
        }

        XSSFSheet sheet = (XSSFSheet)this.mWorkbook.createSheet("剩余结构化数据");
        Row row = sheet.createRow(0);
        Cell xCell = row.createCell(0);
        xCell.setCellValue("RID");
        xCell = row.createCell(1);
        xCell.setCellValue("原文");
        int i = 1;
        Set<String> ks = this.mMapping.keySet();
        ArrayList<String> titles = new ArrayList<>();
        for (String key : ks) {
            i++;
            JSONObject obj = this.mMapping.getJSONObject(key);
            xCell = row.createCell(i);
            xCell.setCellValue(obj.getJSONArray(this.mType).getString(0));
            titles.add(key);
        }

        int rowIndex = 0;
        Set<String> keys = this.mStructCache.keySet();
        for (String key : keys) {
            ArrayList<OneEntity> entities = this.mStructCache.get(key);
            if (entities.size() == 0) {
                continue;
            }

            String[] ridAndSrc = key.split("-\\*-");
            if (ridAndSrc.length != 2) {
                continue;
            }
            for (OneEntity eneity : entities) {
                rowIndex++;
                row = sheet.createRow(rowIndex);
                xCell = row.createCell(0);
                xCell.setCellValue(ridAndSrc[0]);
                xCell = row.createCell(1);
                xCell.setCellValue(ridAndSrc[1]);

                i = 1;
                HashMap<String, String> map = this.getOneEntityDataMapping(this.mMapping, eneity);
                // i restarts at 1 so value columns line up with the header's key order; keys with
                // no value leave blank cells.
                for (String title : titles) {
                    i++;
                    String value = map.get(title);
                    if (value == null) {
                        continue;
                    }

                    xCell = row.createCell(i);
                    xCell.setCellValue(value);
                }
            }
        }
    }

    /**
     * Writes only non-empty values; the cell at the key's column is fetched or created as blank,
     * then overwritten.
     */
    private void saveRowData(HashMap<String, String> dataMap, Row row) {
        Set<String> keys = dataMap.keySet();
        for (String key : keys) {
            String oneCellValue = dataMap.get(key);
            if (oneCellValue != null && oneCellValue.length() > 0) {
                Cell cell = row.getCell(ExcelTools.getExcelColumnNumber(key) - 1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                cell.setCellValue(oneCellValue);
            }
        }
    }

    /**
     * Saves beside the input as "_比对结果_<type>_<name>". Only '/' counts as a separator: with none,
     * lastIndexOf gives -1, the folder is empty and the file lands in the working directory. A
     * write failure is printed, not thrown, and the path message still prints.
     */
    private void saveExcelResult() {
        String rfname = this.mExcelPath.substring(this.mExcelPath.lastIndexOf('/') + 1);
        String folderPath = this.mExcelPath.substring(0, this.mExcelPath.lastIndexOf("/") + 1);
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String resultPath = folderPath + "_比对结果_" + this.mType + "_" + rfname;
        try {
            this.mWorkbook.write(new FileOutputStream(resultPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("结果保存位置:" + resultPath);
    }

    /**
     * Reads the gold row across the span from the first to the last compare column, then for each
     * mapping key keeps the first non-empty listed value as text; keys with no value are left out.
     * A mapping with no compare columns at all leaves clos empty, and get(0) throws.
     */
    public HashMap<String, Object> getRowData2Compare(Row row, JSONObject mapping) {
        Set<String> keys = mapping.keySet();
        ArrayList<String> clos = getCompareKeysList(mapping);

        // keyCompare order makes the span follow sheet order, e.g. columns C, F and AB read C
        // through AB.
        HashMap<String, Object> rowData = getOneRowData(row, clos.get(0), clos.get(clos.size() - 1));
        HashMap<String, Object> rowData2Compare = new HashMap<String, Object>();

        for (String key : keys) {
            JSONObject oneCol = mapping.getJSONObject(key);

            if (oneCol.getJSONArray("对比列") != null) {
                JSONArray cItems = oneCol.getJSONArray("对比列");
                if (cItems.size() == 0) {
                    throw new RuntimeException("必须设置对比列信息: " + key);
                }

                for (int i = 0; i < cItems.size(); i++) {
                    if (rowData.get(cItems.get(i)) != null) {
                            String cellData = rowData.get(cItems.get(i)).toString();
                            if (cellData != null && cellData.length() > 0) {
                                rowData2Compare.put(key, cellData);
                                break;
                            }
                    }
                }
            }
        }

        return rowData2Compare;
    }

    /**
     * Collects every 对比列 entry, duplicates included, and sorts them in sheet-column order.
     */
    public ArrayList<String> getCompareKeysList(JSONObject mapping){
        Set<String> keys = mapping.keySet();
        ArrayList<String> clos = new ArrayList<String>();
        for (String key : keys) {
            JSONObject oneCol = mapping.getJSONObject(key);

            if (oneCol.getJSONArray("对比列") != null) {
                JSONArray cItems = oneCol.getJSONArray("对比列");

                if (cItems.size() == 0) {
                    throw new RuntimeException("必须设置对比列信息: " + key);
                }

                for (int k = 0; k < cItems.size(); k++) {
                    clos.add(cItems.getString(k));
                }
            }
        }
        clos.sort(keyCompare);
        return clos;
    }

    /**
     * Shorter names come first, then alphabetical order, which matches column order: "Z" and "B"
     * both sort before "AA".
     */
    private Comparator<String> keyCompare = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            if (o1.length() < o2.length()) {
                return -1;
            } else if (o1.length() > o2.length()) {
                return 1;
            }
            return o1.compareTo(o2);
        }
    };

    /**
     * row_index here is the sheet row number, unlike readJinBiaoData's position; values stay as
     * cell objects, and a null row gives an empty map.
     */
    private HashMap<String, Object> getOneRowData(Row row, String startKey, String endKey) {
        HashMap<String, Object> oneLine = new HashMap<>();
        if (row != null) {
            oneLine.put("row_index",row.getRowNum());
            int startAt = ExcelTools.getExcelColumnNumber(startKey) - 1;
            int endAt = ExcelTools.getExcelColumnNumber(endKey) - 1;
            for (int j = startAt; j <= endAt; j++) {
                if (row.getCell(j) != null) {
                    oneLine.put(ExcelTools.getExcelColumnName(j + 1), ExcelTools.getCellValue(row.getCell(j)));
                }
            }
            System.out.println("read jb row one by one: " + row.getRowNum() + ": " + oneLine.toString());
        }
        return oneLine;
    }

    /*
        对每一個提取出来的實體的結果進行整合成一個HashMap
     */
    private HashMap<String, String> getOneEntityDataMapping(JSONObject mapping, OneEntity oneEntity) {
        // For each mapping key, looks up the attribute names listed for the entity's own etype and
        // joins the entity's non-empty values for them with '/', e.g. names [a, b] with values "x"
        // and "y" give "x/y". Keys that end with no value are left out, and an etype outside
        // mTypeKeys gives an empty map.
        HashMap<String, String> result = new HashMap<>();
        Set<String> keys = mapping.keySet();
        for (String key : keys) {
            String oneCellValue = "";
            JSONObject oneCol = mapping.getJSONObject(key);
            JSONArray attrs = null;
            for (int k = 0; k < this.mTypeKeys.length; k++) {
                String type = this.mTypeKeys[k];
                if (!oneEntity.etype.equals(type)) {
                    continue;
                }

                if (oneCol.getJSONArray(type) != null) {
                    attrs = oneCol.getJSONArray(type);
                }
                break;
            }
            if (attrs != null && attrs.size() > 0) {
                for (int j = 0; j < attrs.size(); j++) {
                    String attr = attrs.getString(j);
                    String value = oneEntity.entity.getString(attr);
                    if (value == null || value.equals("")) {
                        continue;
                    }

                    if (oneCellValue.length() > 0) {
                        oneCellValue += '/' + value;
                    } else {
                        oneCellValue = value;
                    }
                }
            }

            if (oneCellValue != null && oneCellValue.length() > 0) {
                result.put(key, oneCellValue);
            }
        }

        return result;
    }

    /**
     * Keeps only keys whose mapping entry has a non-empty 对比列, so similar compares just the
     * columns the gold side reads; keys with no mapping entry are dropped.
     */
    private HashMap<String, String> getEntityCompareData(HashMap<String, String> entityMapData, JSONObject mapping) {
        HashMap<String, String> compareData = new HashMap<>();

        Set<String> keys = entityMapData.keySet();
        for (String key : keys) {
            JSONObject obj = mapping.getJSONObject(key);
            if (obj == null) {
                continue;
            }

            JSONArray comps = obj.getJSONArray("对比列");
            if (comps == null || comps.size() == 0) {
                continue;
            }
            compareData.put(key, entityMapData.get(key));
        }

        return compareData;
    }


    /*
        实体与金标行的相似度计算
        rowData: 金标行的比对数据
        entityMapData: 实体整理后的键值对
     */
    private float similar(HashMap<String, Object> rowData, HashMap<String, String> entityMapData) {
        // Mutates both maps: row_index is removed from rowData, and entityMapData gets "" for each
        // gold key it lacks, so every gold column counts. Each entity key is scored 0 to 100 and
        // all are averaged with equal weight; an entity key missing on the gold side scores 0 yet
        // still counts in the divisor. No gold data gives 0.
        if(rowData.containsKey("row_index"))
            rowData.remove("row_index");
        if (rowData.size() == 0) {
            return 0;
        }
        Set<String> rowKeys = rowData.keySet();
        for(String key:rowKeys){
            if (!entityMapData.containsKey(key)) {
                entityMapData.put(key, "");
            }
        }

        Set<String> keysEn = entityMapData.keySet();

        float[] sims = new float[keysEn.size()];
        boolean[] shouldCheckAnyway = new boolean[ keysEn.size()];
        int idx = 0;
        for (String keyEn:keysEn) {
            String eAttr = entityMapData.get(keyEn).trim();
            if(rowData.get(keyEn) == null){
                idx++;
                continue;
            }
            String jbAttr = rowData.get(keyEn).toString().trim();
            // Identical trimmed text scores 100 without the character analysis.
            if (jbAttr.equals(eAttr)) {
                sims[idx] = 100;
            } else {
                ArrayList<Character> eAttrArr = new ArrayList<>();
                ArrayList<Character> jbAttrArr = new ArrayList<>();
                for (int i = 0; i < eAttr.length(); i++) {
                    char c = eAttr.charAt(i);
                    // These characters, and repeats of any character, are ignored; each value is
                    // reduced to its set of distinct characters.
                    char[] noCountChars = "/()（）&".toCharArray();
                    boolean notNoCountChar = true;
                    for (int j = 0; j < noCountChars.length; j++) {
                        if (c == noCountChars[j]) {
                            notNoCountChar = false;
                            break;
                        }
                    }

                    if (notNoCountChar) {
                        if (!eAttrArr.contains(c)) {    //只允许0和1，不考虑出现次数
                            eAttrArr.add(c);
                        }
                    }
                }

                for (int i = 0; i < jbAttr.length(); i++) {
                    char c = jbAttr.charAt(i);

                    char[] noCountChars = "/()（）&".toCharArray();
                    boolean notNoCountChar = true;
                    for (int j = 0; j < noCountChars.length; j++) {
                        if (c == noCountChars[j]) {
                            notNoCountChar = false;
                            break;
                        }
                    }

                    if (notNoCountChar) {
                        if (!jbAttrArr.contains(c)) {    //只允许0和1，不考虑出现次数
                            jbAttrArr.add(c);
                        }
                    }
                }

                // The same character set in any order, or values equal as numbers such as "1.0"
                // and "1", count as full. Two empty sets also land here, so the ratio below never
                // divides by zero.
                if((jbAttrArr.containsAll(eAttrArr)==true&& eAttrArr.containsAll(jbAttrArr)==true) || isFloatEqual(eAttr,jbAttr) == true){
                    sims[idx] = 100;
                    shouldCheckAnyway[idx] = true;
                }else{
                    int sameCnt = 0;
                    for (int i = 0; i < jbAttrArr.size(); i++) {
                        for (int j = 0; j < eAttrArr.size(); j++) {
                            if (jbAttrArr.get(i).equals(eAttrArr.get(j))) {
                                sameCnt++;
                            }
                        }
                    }
                    // Jaccard ratio: "abc" against "abd" share 2 of 4 distinct characters, giving
                    // 50.
                    float simPer = ((float)sameCnt / (jbAttrArr.size() + eAttrArr.size() - sameCnt)) * 100;
                    sims[idx] = simPer;
                }
            }
            idx++;
        }


        int toCompareSize = keysEn.size();
        // Example: two keys scoring 100 and 50 give 75.
        float perCellWeight = 1.0f / toCompareSize;
        float totalScore = 0;
        for (int i = 0; i < sims.length; i++) {
            totalScore += sims[i] * perCellWeight;
        }

        // Absorbs float rounding, so an all-match sum such as three thirds of 100 counts as
        // exactly 100, which callers test with ==.
        if(Math.abs(totalScore - 100) < 0.001f){
            totalScore = 100;
        }
        //低于SAME_ROW_SIMILAR_VALUE时，与整行字符相似度各按一半权重重新计算
        if(totalScore < SAME_ROW_SIMILAR_VALUE){
            // Example: an attribute average of 40 and a character overlap of 80 give 60.
            float charSimilar = charArraySimilar(rowData,entityMapData);
            float WAY_WEIGTH_ATTR = 0.5f;
            float WAY_WEIGTH_CHARS = 0.5f;

            totalScore =totalScore* WAY_WEIGTH_ATTR
                + charSimilar* WAY_WEIGTH_CHARS;
        }

        // Any result above 100 is reported as 99, keeping 100 for the cases above.
        if(totalScore >100)
            totalScore =99;
        return totalScore;

    }



    /**
     * Jaccard ratio over the distinct characters of all values on each side, pooled together with
     * no characters excluded; both sides empty count as 100, one side empty as 0. Example: pooled
     * {a,b,c} against {b,c,d} share 2 of 4, giving 50.
     */
    private float charArraySimilar(HashMap<String, Object> rowData,  HashMap<String, String> entityMapData){
        Object[] jbValues = rowData.values().toArray();
        Object[] eValues =  entityMapData.values().toArray();

        ArrayList<Character> jbCharacters = new ArrayList<>();
        ArrayList<Character> eCharacters  = new ArrayList<>();

        for(int i=0;i<eValues.length;i++){
            for(int j=0;j<eValues[i].toString().length(); j++){
                if(!eCharacters.contains(eValues[i].toString().charAt(j)))
                    eCharacters.add(eValues[i].toString().charAt(j));
            }
        }
        for(int i=0;i<jbValues.length;i++){
            for(int j=0;j<jbValues[i].toString().length(); j++){
                if(!jbCharacters.contains(jbValues[i].toString().charAt(j)))
                    jbCharacters.add(jbValues[i].toString().charAt(j));
            }
        }

        float charSimilar = 0;
        if(jbCharacters.size() == 0 && eCharacters.size() == 0){
            charSimilar = 100;
        }else{
            float sameCnt = 0;
            for (int i = 0; i < jbCharacters.size(); i++) {
                for (int j = 0; j < eCharacters.size(); j++) {
                    if (jbCharacters.get(i).equals(eCharacters.get(j))) {
                        sameCnt++;
                        break;
                    }
                }
            }
            charSimilar = (sameCnt / (jbCharacters.size() + eCharacters.size() - sameCnt)) * 100;

        }
        return charSimilar;
    }


    /**
     * Unparsable input on either side yields false.
     */
    public boolean isFloatEqual(String data1, String data2) {
        boolean ret = false;
        try {
            ret = (Float.parseFloat(data1) == Float.parseFloat(data2));
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * Picks the record's entities that lie around the source sentence. The record text is rebuilt
     * from its 原文位置 tokens and searched for src; if the sentence is absent, getStructPostion
     * matches it token by token and supplies character offsets. An empty list comes back when the
     * record has no msdata part or the sentence is not found.
     */
    private ArrayList<OneEntity> readRecord(JSONObject object, String src) throws Exception {
        ArrayList<OneEntity> results = new ArrayList<>();
        JSONObject rec = object.getJSONObject("msdata");
        if (rec == null || rec.isEmpty()) {
            return results;
        }

        JSONArray posArray = rec.getJSONArray("原文位置");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < posArray.size(); i++) {
            sb.append(posArray.getJSONObject(i).getString("word"));
        }
        src = src.trim();
        int endIndex = -1;
        // An empty src is found at 0 here, so the token fallback never receives an empty string.
        int startIndex = sb.indexOf(src);

        //通过临近的位置，获取到原文实际的位置(从结构体里面查询)
        if (startIndex == -1) {
            int[] poss = getStructPostion(posArray, src);
            if (poss != null) {
                startIndex = poss[0];
                endIndex = poss[1];

                System.out.println(sb.substring(startIndex, endIndex));
            }
        }

        if (startIndex == -1) {
            //没有找到原文时返回空结果
            return results;
        }
        // After a direct hit, the end is the start plus the sentence length.
        if (endIndex == -1) {
            endIndex = startIndex == -1 ? sb.length() : startIndex + src.length();
        }

        for (int m = 0; m < mTypeKeys.length; m++) {
            String type = mTypeKeys[m];
            /*
                isIn 当前词的上下文结束位置到达原文开始位置后置为true，之后的实体都收集，直到超过原文结束位置
             */
            boolean isIn = false;
            for (int i = 0; i < rec.getJSONArray(type).size(); i++) {
                OneEntity entity = new OneEntity();
                JSONObject item = rec.getJSONArray(type).getJSONObject(i);
                if (HQTools.isEmpty(item)) {
                    continue;
                }
                Integer pos = item.getInteger("上下文开始位置");
                if (pos == null || pos < 0) {
                    continue;
                }
                if (!isIn) {
                    // Example: with the sentence at 10 to 20, a context starting at 5 with length
                    // 3 ends at 8 and is skipped, while one starting at 8 with length 4 reaches 12
                    // and starts collection; from then on no start check is made.
                    if (pos.intValue() + item.getString("上下文").length() < startIndex) {
                        continue;
                    }
                    isIn = true;
                }

                // An empty 位置 gives -1, which sorts the entity first.
                entity.pos = item.getString("位置").equals("")? -1: Integer.parseInt(item.getString("位置"));
                entity.etype = type;
                entity.entity = item;
                results.add(entity);
                // The entry starting at or past the end is still added before the loop stops.
                if (pos >= endIndex) {
                    break;
                }
            }
        }

        if (results.size() > 1) {
            // Ascending by 位置; equal positions fall back to jcompare.
            results.sort(new Comparator<OneEntity>() {
                @Override
                public int compare(OneEntity o1, OneEntity o2) {
                    return (o2.pos - o1.pos) > 0 ? -1 : ((o2.pos - o1.pos) < 0 ? 1 : jcompare(o1.entity, o2.entity));
                }
            });
        }


        return results;
    }

    /**
     * Orders two entities by their smallest 开始位置-style value. On a tie it retries up to three
     * times with a growing exclusion list, where each new slot starts at 0 and is then set to the
     * tied minimum, stopping once the minima differ. If either side runs out of positions, the
     * entities count as equal.
     */
    private int jcompare(JSONObject o1, JSONObject o2) {
        int[] forbiddenPoses = new int[0];
        int pos1 = minPos(o1, forbiddenPoses);
        int pos2 = minPos(o2, forbiddenPoses);
        if (pos1 == pos2) {
            for (int i = 0; i < 3; i++) {
                int[] fos = forbiddenPoses;
                forbiddenPoses = new int[forbiddenPoses.length + 1];
                System.arraycopy(fos, 0, forbiddenPoses, 0, fos.length);
                pos1 = minPos(o1, forbiddenPoses);
                pos2 = minPos(o2, forbiddenPoses);
                if (pos1 != pos2) {
                    break;
                }
                forbiddenPoses[fos.length] = pos1;
            }
        }
        return ((pos1 == Integer.MAX_VALUE || pos2 == Integer.MAX_VALUE) ? 0 : ((pos2 - pos1) > 0 ? -1 : ((pos2 - pos1) < 0 ? 1 : 0)));
    }

    /**
     * Smallest parsed value among keys ending in 开始位置 with non-empty values, skipping any listed
     * in fos; Integer.MAX_VALUE when none qualify.
     */
    private int minPos(JSONObject item, int[] fos) {
        Set<String> keys = item.keySet();
        int minPos = Integer.MAX_VALUE;
        for (String key : keys) {
            if (key.endsWith("开始位置") && !item.getString(key).equals("")) {
                int pos = Integer.parseInt(item.getString(key));
                boolean validPos = true;
                for (int i = 0; i < fos.length; i++) {
                    if (pos == fos[i]) {
                        validPos = false;
                        break;
                    }
                }

                if (validPos) {
                    minPos = Math.min(minPos, pos);
                }
            }
        }
        return minPos;
    }

    /**
     * Caches the entity list per RID and source only when a record exists; a missing record is
     * looked up again on every call and yields a new empty list. The cached list itself is
     * returned, so removals by callers change the cache.
     */
    private ArrayList<OneEntity> getStructEntities(String rid, String src) throws Exception {
        String key = rid + "-*-" + src;
        ArrayList<OneEntity> entities = this.mStructCache.get(key);
        if (entities == null) {
            entities = new ArrayList<>();

            JSONObject record = this.findStructDataByRID(rid);
            if (record != null) {
                entities = readRecord(record, src);
                this.mStructCache.put(key, entities);
            }
        }
        return entities;
    }

    /**
     * Opens the collection on first use, copies the optional DBQuery filter and adds recordid,
     * replacing any recordid the query held. The loop returns on its first pass, so at most one
     * document is read; null when none matches.
     */
    private JSONObject findStructDataByRID(String rid) {
        if (this.mCollection == null) {
            initDB();
        }

        Document filter = null;
        if (this.mDBQuery != null) {
            filter = new Document(this.mDBQuery);
        } else {
            filter = new Document();
        }
        filter.append("recordid", rid);
        Iterator<Document> docs = this.mCollection.find(filter).limit(1).iterator();
        while (docs.hasNext()) {
            return new JSONObject(docs.next());
        }
        return null;
    }

    /**
     * The database name comes from the connection string; the collection name is fixed.
     */
    private void initDB() {
        MongoClientURI uri = new MongoClientURI(this.mongoURL);
        String dbName = uri.getDatabase();
        MongoClient mongoClient = new MongoClient(uri);
        MongoDatabase database = mongoClient.getDatabase(dbName);
        this.mCollection = database.getCollection("msdata");
    }

    /**
     * Creates the result sheet and gives it the source header. The header is copied into temporary
     * row 10000, then from there into row 0, and the temporary row is removed; this matters
     * because compare appends at getLastRowNum() + 1, which would otherwise start after row 10000.
     */
    protected void initCompareSheet(XSSFSheet sourceSheet) {
        XSSFSheet resultSheet = (XSSFSheet)this.mWorkbook.createSheet("对比结果");
        // Create style
        CellStyle errorStyle1 = this.mWorkbook.createCellStyle();
        errorStyle1.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        errorStyle1.setFillPattern(CellStyle.SOLID_FOREGROUND);
        CellStyle errorStyle2 = this.mWorkbook.createCellStyle();
        errorStyle2.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        errorStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);
        //可能存在问题的行
        CellStyle maybeErrorStyle3 = this.mWorkbook.createCellStyle();
        maybeErrorStyle3.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        maybeErrorStyle3.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFFont fontRed = (XSSFFont)this.mWorkbook.createFont();
        fontRed.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

        XSSFFont fontGreen = (XSSFFont)this.mWorkbook.createFont();
        fontGreen.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

        //经临时行把表头复制到结果表第一行
        int TMP_ROW_IDX = 10000;
        XSSFRow rowHeading = sourceSheet.getRow(0);
        XSSFRow row2Heading = resultSheet.createRow(TMP_ROW_IDX);
        row2Heading.copyRowFrom(rowHeading, new CellCopyPolicy.Builder()
                .condenseRows(true).rowHeight(true).cellStyle(true).build());
        rowHeading = resultSheet.getRow(TMP_ROW_IDX);
        row2Heading = resultSheet.createRow(0);
        row2Heading.copyRowFrom(rowHeading, new CellCopyPolicy.Builder()
                .condenseRows(true).rowHeight(true).cellStyle(true).build());

        resultSheet.removeRow(rowHeading);
    }


    /**
     * Fallback for when the sentence is not a plain substring of the record text: finds the token
     * span and returns the 开始位置 offsets of its first and last token, so the end is where the last
     * token starts, not where it ends. Both indexes at 0 mean nothing was found; a match lying
     * wholly in token 0 looks the same and also returns null.
     */
    public int[] getStructPostion(JSONArray array, String words) {
        List<Integer> beginlist = new ArrayList<>();
        //获取到结束位置索引
        int endIndex = getEndIndex(array, words, beginlist);
        //保证数据第一个词语相同时，获取到正确的开始结构
        int beginIndex = getBeginIndex(array, words, beginlist, endIndex);
        int[] strPostion = {beginIndex, endIndex};
        int[] structPostion = new int[2];
        for (int i = 0; i < strPostion.length; i++) {
            structPostion[i] = Integer.valueOf(array.getJSONObject(strPostion[i]).getString("开始位置"));
        }
        if (endIndex == 0 && beginIndex == 0) {
            System.out.println("没有查询到此句子");
            return null;
        }
        System.out.println("开始位置:" + structPostion[0] + " 结束位置:" + structPostion[1]);
        return structPostion;
    }

    /**
     * 获取结尾索引
     */
    private int getEndIndex(JSONArray array, String words, List<Integer> beginlist) {
        // Concatenates tokens, leaving out "。" tokens, and stops at the first token that contains
        // the sentence's last character once the text so far contains the sentence; 0 when this
        // never happens. On the way, tokens starting with the sentence's first character are
        // recorded in beginlist as start candidates. Example: sentence "abc" with tokens x, ab, c
        // makes token 1 a candidate, and token 2 ends the search.
        int i;
        int endIndex = 0;
        StringBuffer stringbuffer = new StringBuffer();
        for (i = 0; i < array.size(); i++) {
            String oneword = array.getJSONObject(i).getString("word");
            if (!oneword.equals("。")) {
                stringbuffer.append(oneword);
            }
            if (oneword.indexOf(words.substring(0, 1)) == 0) {
                beginlist.add(i);
            }
            if (oneword.indexOf(words.substring(words.length() - 1)) >= 0) {
                boolean haswords = stringbuffer.toString().contains(words);
                if (haswords) {
                    endIndex = i;
                    break;
                }
            }
        }
        return endIndex;
    }

    /**
     * 获取开始索引
     */
    public int getBeginIndex(JSONArray array, String words, List<Integer> beginlist, int endIndex) {
        // Tries the candidate starts in order and takes the first whose tokens through endIndex,
        // again without "。", equal the sentence exactly. Candidates more tokens back than the
        // sentence has characters are skipped. Continuing the example, token 1 gives "ab" + "c" =
        // "abc", so the span is tokens 1 to 2; 0 when no candidate matches.
        int i;
        int j;
        int beginIndex = 0;
        int wordslength = words.length();
        Map<Integer, String> startmap = new HashMap<>();
        StringBuffer stringbuffer = new StringBuffer();
        for (i = 0; i < beginlist.size(); i++) {
            j = beginlist.get(i);
            if ((endIndex - j) <= wordslength) {
                //获取到原文
                for (int m = j; m <= endIndex; m++) {
                    String content = array.getJSONObject(m).getString("word");
                    if (!content.equals("。")) {
                        stringbuffer.append(content);
                    }
                }
                startmap.put(j, stringbuffer.toString());
                stringbuffer.setLength(0);
                if (startmap.get(j).equals(words)) {
                    beginIndex = j;
                    break;
                }
            }
        }
        return beginIndex;
    }




}
