/*
 * Script-visible row of an extended-model result set. Scripts read a column by name, either as a
 * property or with index syntax; the name is looked up in the metadata, and decimals and dates are
 * normalised on the way out. set, add and delete forward to the owning ExtendResultSet with this
 * row put first, so setExtendResultSet must be called before them. toString and
 * toOnlyColSumSetNumber render the row as brace-wrapped name:value text; the latter keeps only the
 * dimension columns and one summed column.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;

import org.apache.commons.lang.ArrayUtils;

/**
 * ExtendRow extends EDRow
 */
@KSObject
public class ExtendRow extends EDRow implements ScriptObject {

    private List<Long> pkIds;

    private List<String> moneys;

    private ExtendResultSet extendResultSet;

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }

    public ExtendResultSet getExtendResultSet() {
        return extendResultSet;
    }

    public void setExtendResultSet(ExtendResultSet extendResultSet) {
        this.extendResultSet = extendResultSet;
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // 列下标
        int index = metaData.getColIndex(propertyName);
        // getColIndex returns -1 for an unknown column name, which is reported as an unsupported
        // property before values is indexed.
        if (index == -1) {
            throw new BizRuleException(String.format("%s not supported property [%s] operate", "ExtendRow", propertyName));
        }
        Object value = values.get(index);
        // Decimals lose trailing zeros and are rebuilt from plain text, e.g. 12.500 gives 12.5 and
        // 100 stays 100 rather than 1E+2; dates are returned as yyyy/MM/dd text.
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        } else if (value instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            value = dateFormat.format(value);
        }
        return value;
    }

    @Override
    public Object __getUndefinedElement(Object element) {
        if (element instanceof String) {
            return __getUndefinedProperty((String) element);
        } else if (element != null && element.getClass().getName().contains("String")) {
            return __getUndefinedProperty(element.toString());
        }
        throw new BizRuleException(String.format("row not supported property [%s] operate", element));
    }

    @KSMethod
    public void set(Object... objects) {
        // This row is inserted at index 0, so ExtendResultSet.set receives the row followed by the
        // script's own arguments.
        getExtendResultSet().set(ArrayUtils.add(objects, 0, this));
    }

    // 暂不对外使用
    public void add(Object... objects) {
        getExtendResultSet().add(ArrayUtils.add(objects, 0, this));
    }

    @KSMethod
    public void delete() {
        // Needs extendResultSet to be set first; with a null result set this throws
        // NullPointerException.
        getExtendResultSet().delete(this);
    }

    @Override
    public long getPkId() {
        return pkId;
    }

    @Override
    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public List<Long> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public List<String> getMoneys() {
        return moneys;
    }

    public void setMoneys(List<String> moneys) {
        this.moneys = moneys;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        int count = 0;
        List<EDColumn> columns = getMetaData().getColMetaDatas();
        for (EDColumn column : columns) {
            String colName = column.getMdName();
            int colIndex = column.getColIndex();
            Object value = values.get(colIndex);
            // Null and empty-string columns are skipped but still counted, so the comma test below
            // depends on column position.
            if (value == null || (value instanceof String && ((String) value).length() == 0)) {
                count++;
                continue;
            }
            if (value instanceof BigDecimal) {
                value = new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
            } else if (value instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                value = dateFormat.format(value);
            }
            sb.append(colName).append(":").append(value);
            // A comma follows unless this column's position is the last in the metadata.
            if (count < metaData.getColumCount() - 1) {
                sb.append(",");
            }
            count++;
        }
        sb.append("}");

        return sb.toString();
    }

    public String toOnlyColSumSetNumber(String colSumSetNumber, String modelNum) {
        // The full dimension numbers of the model, taken from the values of the short-number map,
        // decide which columns are kept.
        Set<String> dims = new HashSet<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).values());
        StringBuilder sb = new StringBuilder("{");
        int count = 0;
        List<EDColumn> columns = getMetaData().getColMetaDatas();
        for (EDColumn column : columns) {
            String colName = column.getMdName();
            int colIndex = column.getColIndex();
            Object value = values.get(colIndex);
            // 过滤空值 维度成员保留
            if (value == null || (value instanceof String && ((String) value).length() == 0 && !dims.contains(colName))) {
                count++;
                continue;
            }
            // Columns that are neither dimensions nor colSumSetNumber are dropped. E.g. with dims
            // {Entity}, colSumSetNumber amount and a row Entity=A, amount=1.50, memo=x, the result
            // is {Entity:A,amount:1.5}.
            if (!dims.contains(colName) && !colSumSetNumber.equals(colName)) {
                count++;
                continue;
            }
            if (value instanceof BigDecimal) {
                value = new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
            }
            sb.append(colName).append(":").append(value).append(",");
            count++;
        }
        // Every kept column appends a comma, so the final one is cut before the closing brace.
        if (sb.toString().endsWith(",")) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        sb.append("}");
        return sb.toString();
    }
}
