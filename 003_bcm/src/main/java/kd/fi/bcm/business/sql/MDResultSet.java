/*
 * Holds query results in memory as an array of rows with a one-based cursor. The rows are filled
 * either by populate, which reads a CellSetResultSet's OLAP reader, or by makeup, which builds the
 * Cartesian product of dimension members. Each row holds dimension column values plus one measure
 * value, and every row shares the metadata and member pool kept here. Callers call beforeFirst,
 * then next, then the getters, which read rows[cursorPos - 1]. The map and collection helpers scan
 * from the start and reset the cursor when they finish, and merger and mergerReduce append rows
 * taken from another set.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

public class MDResultSet implements IMDResultSet {
    /**
     * Position 0 is before the first row, 1 to numRows points at rows[cursorPos - 1], and numRows
     * + 1 is after the last row.
     */
    private int cursorPos = 0;
    private int numRows = 0;
    private Row[] rows;
    private MDResultSetMetaData metaData;
    /**
     * Used to tell the measure column apart from the dimension columns in asMap, getValidDim and
     * the other key builders.
     */
    private String measure;// 度量字段
    // pool for member
    private Map<MemberMeta, MemberMeta> memberMetaDic = new HashMap<>();

    @Override
    public boolean next() {
        // Valid positions run from 0 to numRows + 1; any other value means the cursor was set
        // outside its range.
        if (cursorPos < 0 || cursorPos > numRows + 1) {
            throw new MDQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    /**
     * For numRows = 2 the calls go 0→1 true, 1→2 true, 2→3 false; once at numRows + 1 neither
     * branch runs, so the cursor stays put and the result stays false.
     */
    protected boolean internalNext() {
        boolean flag = false;
        if (cursorPos < numRows) {
            cursorPos++;
            flag = true;
        } else if (cursorPos == numRows) {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst() {
        cursorPos = 0;
    }

    @Override
    public void populate(CellSetResultSet rs) {
        List<String> list = rs.getMetaData();
        metaData = new MDResultSetMetaData();
        list.forEach(c -> metaData.addColumnMeta(c));
        measure = rs.getMeasure();
        List<Row> rows2 = new ArrayList<>(10);
        // One array is reused for every record; index 0 holds the measure and indexes 1 and up
        // hold the dimension members in metadata order.
        Object[] values = new Object[rs.getMetaData().size()];
        boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();
        while (rs.getOlapDataReader().next()) {
            rs.getOlapDataReader().getValues(values);
            // A null measure drops the record unless the result set asked to include nulls.
            if (values[0] == null && !rs.isIncludeNull()) {
                continue;
            }
            Object v = values[0];
            // With onlyNumber set, any non-null measure that is not a Number instance is skipped,
            // including numeric text.
            if (v != null && rs.isOnlyNumber() && !isNumber(v)) {
                continue;
            }
            Row row = new Row(metaData, memberMetaDic);
            int size = values.length;
            for (int i = 1; i < size; i++) {
                row.addColumnValue(values[i]);
            }
            Object value = values[0];
            // Measures given as "/OADate" strings are converted by DateTimeUtils.formatDateToUTC
            // before they are stored.
            if (value instanceof String && String.valueOf(value).startsWith("/OADate")) {
                value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
            }
            row.addMeasureValue(value);
            // 增加底层规则数据校验
            if (!isValidated(rs.getModelNum(), row, rs.getDataChecker())) {
                continue;
            }
            // With no lazy filters, every record that passed the checks above is kept.
            if (!isNotEmptyLazyFilter) {
                rows2.add(row);
                continue;
            }
            Row row2 = row;
            // Every filtered column must be accepted by at least one of its filters. For example,
            // {Entity:[f1,f2], Account:[f3]} keeps a row only when f1 or f2 accepts its Entity
            // value and f3 accepts its Account value.
            if (rs.getLazyFilters().entrySet().stream().allMatch(
                    entry -> entry.getValue().stream().anyMatch(f -> f.filter(row2.getString(entry.getKey()))))) {
                rows2.add(row);
            }
        }
        // numRows comes from the kept rows, so the cursor range matches the array.
        rows = rows2.toArray(new Row[0]);
        numRows = rows2.size();
    }

    /**
     * Builds placeholder rows without reading any data: one row per combination of members of the
     * selected dimensions, each with an empty measure.
     */
    public void makeup(SQLBuilder sql) {
        List<String> list = new ArrayList<>();
        List<String> dims = Arrays.asList(sql.getSelectField());
        list.addAll(dims);
        list.addAll(Arrays.asList(sql.getMeasures()));
        metaData = new MDResultSetMetaData();
        list.forEach(c -> metaData.addColumnMeta(c));
        // Only the first measure becomes the measure column, and each row gets a single measure
        // value.
        measure = sql.getMeasures()[0];
        List<Row> makerows = new ArrayList<>(10);
        // 维度集合,去重
        HashMap<String, String[]> map = new HashMap<>();
        // Maps each filtered dimension to its members; a later filter on the same dimension
        // replaces an earlier one.
        sql.getFilters().forEach(f -> map.put(f.p1, f.p2));
        for (String dim : dims) {
            if (!map.containsKey(dim)) {
                // A selected dimension with no filter takes every member number cached for it
                // under the cube catalog.
                Map<String, IDNumberTreeNode> number2Node =
                        (Map) MemberReader.getAllNodeByNumberFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim),
                                sql.getCubecatalog()).get(dim);
                map.put(dim, number2Node.keySet().toArray(new String[0]));
            }
        }
        List<String[]> mems = new ArrayList<>(dims.size());
        for (String dim : dims) {
            mems.add(map.get(dim));
        }
        // For Entity filtered to [E1, E2] and Account unfiltered with members [A1, A2, A3], this
        // yields 2 × 3 = 6 rows.
        List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));
        for (List<String> r : result) {
            Row row = new Row(metaData, memberMetaDic);
            r.forEach(row::addColumnValue);
            row.addMeasureValue("");
            makerows.add(row);
        }
        rows = makerows.toArray(new Row[0]);
        numRows = makerows.size();
    }

    /**
     * 判断当前记录是否符合， 主体分录 对应 组织关系意义 分录-主体组织关系-分录 对应主体分录组织关系
     */
    private boolean isValidated(Row row, int entityIndex, int processIndex) {
        if (entityIndex == -1 || processIndex == -1) {
            return true;
        }
        String entity = row.getString(PresetConstant.ENTITY_DIM);
        String process = row.getString(PresetConstant.PROCESS_DIM);
        return (OrgRelaProcessMembPool.isRelaProcess(process) && entity.contains("_"))
                || (!OrgRelaProcessMembPool.isRelaProcess(process) && !entity.contains("_"));
    }

    /**
     * Only Number instances count, so a measure such as the string "12" is not a number here.
     */
    private boolean isNumber(Object v) {
        return v == null ? false : v instanceof Number;
    }

    @Override
    public void merger(IMDResultSet rs) {
        if (rs == null) {
            return;
        }
        if (rs.isEmpty()) {
            return;
        }
        int rsSize = rs.getFetchSize();
        if (rows == null) {
            rows = new Row[0];
        }
        int size = rows.length + rsSize;
        Row[] mergerRows = new Row[size];
        System.arraycopy(rows, 0, mergerRows, 0, rows.length);
        int from = rows.length;
        rs.beforeFirst();
        while (rs.next()) {
            mergerRows[from++] = rs.getRow();
        }
        rows = mergerRows;
        numRows = rows.length;
    }

    /**
     * appends the rows of the other set whose "|"-joined dimension key is not present in this set
     * 
     * @see IMDResultSet#asMap()
     */
    @Override
    public void mergerReduce(IMDResultSet rs) {
        Map<String, Object> selfMap = asMap();
        Map<String, Object> otherMap = rs.asMap();
        otherMap.keySet().removeAll(selfMap.keySet());
        if (otherMap.isEmpty()) {
            return;
        }
        int size = rows.length + otherMap.size();
        Row[] mergerRows = new Row[size];
        System.arraycopy(rows, 0, mergerRows, 0, rows.length);
        int from = rows.length;
        for (Map.Entry<String, Object> entry : otherMap.entrySet()) {
            Row row = new Row(metaData, memberMetaDic);
            // The pipe is escaped because split takes a regex, where "|" alone means alternation.
            for (String memb : entry.getKey().split("\\|")) {
                row.addColumnValue(memb);
            }
            row.addMeasureValue(entry.getValue());
            mergerRows[from++] = row;
        }
        rows = mergerRows;
        numRows = rows.length;
        rs.beforeFirst();
    }

    /**
     * 获取维度集合
     */
    public Map<String, Set<String>> getValidDim() {
        Map<String, Set<String>> kvMap = new HashMap<>(16);
        beforeFirst();
        while (next()) {
            metaData.getMetaDatas().forEach(m -> {
                if (!m.getMdName().equals(measure)) {
                    if (!kvMap.containsKey(m.getMdName())) {
                        kvMap.put(m.getMdName(), new HashSet<>());
                    }
                    kvMap.get(m.getMdName()).add(String.valueOf(getCurrRow().getOriginalValue(m.getMdName())));
                }
            });
        }
        beforeFirst();
        return kvMap;
    }

    /**
     * 获取组合维度(一组)
     * 
     * @return [{"Entity.categorySeriesX1"},{"Entity.categorySeriesX2","Scenario.scX2"}]
     */
    public Set<List<String>> getValidDimensionComposition(Set<String> dimensionNubmers,
                                                          Map<String, String> shortNumber2Number) {
        Set<List<String>> dimensionCompositions = new HashSet<>(16);
        beforeFirst();
        while (next()) {
            List<String> singleDimensionComposition = new ArrayList<>();
            metaData.getMetaDatas().forEach(m -> {
                for (String dim : dimensionNubmers) {
                    if (m.getMdName().equals(shortNumber2Number.get(dim))) {
                        singleDimensionComposition.add(String.format("%s.%s", dim, getCurrRow().getString(m.getMdName())));
                        break;
                    }
                }
            });
            dimensionCompositions.add(singleDimensionComposition);
        }
        beforeFirst();
        return dimensionCompositions;
    }

    /**
     * dim1|dim2|...:measure
     */
    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> kvMap = new HashMap<>(16);
        beforeFirst();
        List<String> keys = new ArrayList<>(metaData.getMetaDatas().size());
        while (next()) {
            keys.clear();
            metaData.getMetaDatas().forEach(m -> {
                if (!m.getMdName().equals(measure)) {
                    keys.add(getCurrRow().getString(m.getMdName()));
                }
            });
            kvMap.put(String.join("|", keys), getCurrRow().getOriginalValue(measure));
        }
        beforeFirst();
        return kvMap;
    }

    @Override
    public Map<String, Object> asMap(String joinSign, List<String> selectDims) {
        Map<String, Object> kvMap = new HashMap<>(16);
        beforeFirst();
        List<String> keys = new ArrayList<>(selectDims.size());
        while (next()) {
            keys.clear();
            selectDims.forEach(s -> keys.add(getCurrRow().getString(s)));
            kvMap.put(String.join(joinSign, keys), getCurrRow().getOriginalValue(measure));
        }
        beforeFirst();
        return kvMap;
    }

    /**
     * Rewrites entity values in place, keeping the text after the first "_": "E1_E2" becomes "E2"
     * and "A_B_C" becomes "B". Values without "_" and the metadata are left unchanged, and nothing
     * is done when there is no entity column.
     */
    public void transVirtrual2RealEntity() {
        int index = metaData.getColIndex(PresetConstant.ENTITY_DIM);
        if (index == -1) {
            return;
        }
        MDColumn colum = metaData.getColumnMeta(PresetConstant.ENTITY_DIM);
        String entity = null;
        for (Row row : rows) {
            entity = row.getString(colum.getMdName());
            if (entity.contains("_")) {
                row.replaceColumnValue(colum.getColIndex(), entity.split("_")[1]);
            }
        }
    }

    /**
     * get exit data dimension
     *
     * @return {"EntityL1":[11111,22222],"EntityL2":[11112,22223]}
     */
    public Map<String, List<String>> getRCDimMemberMap(List<String> selectDims) {
        Map<String, List<String>> exitDataMap = new HashMap<>(16);
        beforeFirst();
        while (next()) {
            selectDims.forEach(s -> {
                if (exitDataMap.get(s) == null) {
                    exitDataMap.put(s, new ArrayList<>(16));
                }
                String memNum = getCurrRow().getString(s);
                if (!exitDataMap.get(s).contains(memNum)) {
                    exitDataMap.get(s).add(memNum);
                }
            });
        }
        beforeFirst();
        return exitDataMap;
    }

    /**
     * 获取数据行数
     */
    @Override
    public int getFetchSize() {
        return rows == null ? 0 : rows.length;
    }

    @Override
    public String getString(String colName) {
        // Like the other typed getters, this requires the cursor to sit on a row, that is, a call
        // to next that returned true.
        checkCursor();
        return getCurrRow().getString(colName);
    }


    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return getCurrRow().getOriginalValue(colName);
    }

    @Override
    public Date getDate(String colName) {
        checkCursor();
        return getCurrRow().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return getCurrRow().getBigDecimal(colName);
    }

    @Override
    public int getInt(String colName) {
        checkCursor();
        return getCurrRow().getInt(colName);
    }

    /**
     * @throws MDQueryException
     */
    protected void checkCursor() {
        if (isAfterLast() || isBeforeFirst()) {
            throw new MDQueryException("Invalid cursor position");
        }
    }

    /**
     * The cursor is one-based, so position 1 maps to rows[0].
     */
    private Row getCurrRow() {
        return rows[cursorPos - 1];
    }

    private boolean isAfterLast() {
        return cursorPos == numRows + 1 && numRows > 0;
    }

    private boolean isBeforeFirst() {
        return cursorPos == 0 && numRows > 0;
    }

    @Override
    public Row getRow() {
        return getCurrRow();
    }

    public int getCount() {
        return numRows;
    }

    @Override
    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public void close() {
        // After this, isEmpty and getFetchSize report no rows.
        rows = null;
    }

    @Override
    public boolean isEmpty() {
        return rows == null || rows.length == 0;
    }

    /**
     * Wraps a member value for the shared pool. Equality and hash both use toString, so null
     * equals "", and Integer 1 equals "1".
     */
    public static class MemberMeta {

        private Object val;

        MemberMeta(Object v) {
            val = v;
        }

        Object get() {
            return val;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MemberMeta) {
                MemberMeta oth = (MemberMeta) obj;
                return oth.toString().equals(toString());
            }
            // For any object that is not a MemberMeta, this falls back to identity, which is false
            // for a different type.
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return val == null ? "" : val.toString();
        }
    }

    /**
     * Returns the internal array itself, so writes to it change this result set.
     */
    public Row[] getRows() {
        return rows;
    }
}
