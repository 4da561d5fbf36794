/*
 * Collects the rows to save into an extension model. Each row given to addValue or putUpdateValues
 * is first checked against cols and dims for length. Its extension values are then converted in
 * place to the type of the field each column maps to. The row is stored as the extension values
 * followed by the dimension values. New rows go to values, updated rows go to updateValues keyed
 * by id, and both kinds go to allValues. cols must be set before any row is added, and dims too
 * when dimension values are given.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 保存数据参数<br>
 * cols:保存列名 <br>
 * dims:保存维度，<br>
 * fixDim:固定维度<br>
 * values:保存值信息<br>
 */
public class EDSaveComInfo extends EdComInfo {

    /**
     * Stored in place of a date value that could not be parsed, so the row keeps an Integer -1 in
     * that column.
     */
    public static int dateError = -1;
    /**
     * Number of decimal places applied to numeric extension values in checkValue.
     */
    private int scale = 15;

    public static final String NUM_PREX = "num";
    private String[] cols;
    private String[] dims;
    private List<Object[]> values = new ArrayList<>();
    private Map<Long, Object[]> updateValues= new HashMap<>(16); // 更新数据时将修改的数据放到update中
    private List<Object[]> allValues = new ArrayList<>();
    private Map<String, String> fixDim = new HashMap<>();
    // 是否校验唯一性，默认不校验
    private boolean uniquecheck;
    //是否过滤重复行
    private boolean ignoreuniquevalue;
    //保存唯一值重复数据
    private List<Object[]> errorvalues=new ArrayList<>();

    public EDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public void addfixedDimension(String dim, String value) {
        this.fixDim.put(dim, value);
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public Map<String, String> getfixedDimension() {
        return this.fixDim;
    }

    public Object[] addValue(Object[] value, String[] dimValues) {
        if (this.checkSize(value, dimValues) && this.checkValue(value)) {
            // For example, 3 extension values and 2 dimension values give a 5-element array with
            // the dimension values at indexes 3 and 4.
            int valueLength = dimValues == null ? value.length : (value.length + dimValues.length);
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            // ArrayList.add always returns true, so each accepted row lands in both values and
            // allValues.
            if (this.values.add(allva)) {
                allValues.add(allva);
                return allva;
            }
        }

        return null;
    }

    /**
     * Builds the same combined array as addValue but stores it nowhere.
     */
    public Object[] getRowValue(Object[] value, String[] dimValues) {
        if (this.checkSize(value, dimValues) && this.checkValue(value)) {
            int valueLength = dimValues == null ? value.length : (value.length + dimValues.length);
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            return allva;
        }

        return null;
    }

    public List<Object[]> getValue() {
        return this.values;
    }

    /**
     * 检查传入值长度跟filed长度
     *
     * @param value
     * @param dimValues
     * @return
     */
    protected boolean checkSize(Object[] value, String[] dimValues) {
        // value must match cols in length; dimValues may be null, but when given it must match
        // dims in length, otherwise an EDSaveException with a localized message is thrown.
        if (value != null && value.length == this.cols.length) {
            if (dimValues != null && dimValues.length != this.dims.length) {
                throw new EDSaveException(ResManager.loadKDString("缺少多维参数",
                        "EDSaveComInfo_1", "fi-bcm-business", new Object[0]));
            } else {
                return true;
            }
        } else {
            throw new EDSaveException(ResManager.loadKDString("缺少拓展维参数",
                    "EDSaveComInfo_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 检查并转换传入值的数据类型
     */
    protected boolean checkValue(Object[] values) {
        if (this.cols == null) {
            throw new EDSaveException(" extend cols is null");
        }
        // The mapping comes from EdComInfo, which caches it per column array.
        Map<String, String> fieldMappedForCols = this.getFieldMappedForCols(this.cols);
        Object[] mappeds = fieldMappedForCols.values().toArray();
        Object[] mappedKey = fieldMappedForCols.keySet().toArray();
        // The i-th value is paired with the i-th entry of the mapping in its iteration order, so
        // the mapping must list fields in the same order as cols.
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            String mapped = (String)mappeds[i];
            // Nulls are left as they are, as are Date objects that already go to a date field;
            // every other value is rewritten in the caller's array.
            if (value !=null &&  !(mapped.contains("dateext") && (value instanceof Date))) {
                if (mapped.contains("dateext")) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(value.toString());
                        values[i] = date;
                    } catch (Exception e) {
                        values[i] = dateError;
                    }
                } else if (mapped.contains("textext")) {
                    values[i] = value.toString();
                } else {
                    if (mapped.contains("numext")) {
                        try {
                            // The rounding mode 4 is BigDecimal's half-up mode; for example, "1.5"
                            // becomes 1.500000000000000 with 15 places.
                            values[i] = (new BigDecimal(value.toString())).setScale(this.scale, 4);
                        } catch (Exception e) {
                            // A value that is not a number stops the whole row with a
                            // KDBizException that names the column and the value.
                            values[i] = null;
                            try {
                                value = DateTimeUtils.parseUTC(value.toString());
                            } catch (Exception excep) {
                            }
                            throw new KDBizException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。",
                                    "EDSaveComInfo_2", "fi-bcm-formplugin", new Object[0]), mappedKey[i], value));
                        }
                    } else {
                        // A mapped field that is neither date, text nor numeric rejects any
                        // non-null value.
                        throw new EDSaveException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。",
                                "EDSaveComInfo_2", "fi-bcm-formplugin", new Object[0]), mappedKey[i], value));
                    }
                }
            }
        }
        return true;
    }

    /**
     * 更新时将需要更新行的id，与新值进行绑定
     */
    public void putUpdateValues(long id, Object[] value, String[] dimValues){
        // Unlike addValue, the row does not go into values, only into allValues and the id-keyed
        // map; a repeated id replaces the earlier row in the map while allValues keeps both.
        Object[] row = this.getRowValue(value, dimValues);
        this.allValues.add(row);
        this.updateValues.put(id, row);
    }

    /**
     * 获取更新数据，用于更新时对子表中部分数据进行的更新
     */
    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    public void setUpdateValues(Map<Long, Object[]> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * 获取新增与更新的全部数据
     */
    public List<Object[]> getAllValues() {
        return allValues;
    }

    public boolean isUniquecheck() {
        // Returns true when either flag is set, so ignoring duplicate rows also turns the
        // uniqueness check on.
        return uniquecheck || ignoreuniquevalue;
    }

    public void setUniquecheck(boolean uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    public boolean isIgnoreuniquevalue() {
        return ignoreuniquevalue;
    }

    public List<Object[]> getErrorvalues() {
        return errorvalues;
    }

    public void addErrorvalues(Object[] error) {
        this.errorvalues.add(error);
    }

}
