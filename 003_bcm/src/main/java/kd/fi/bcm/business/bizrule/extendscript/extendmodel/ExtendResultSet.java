/*
 * Wraps an extended-data query result so scripts can read rows and queue edits against them.
 * Scripts iterate with forEach or read length, then call set, add or delete, which validate and
 * stage changes in updateValues and deletePkIds. Nothing is written until save, which merges the
 * staged values into the matching rows, sends them through one SaveCommand, and then deletes the
 * queued ids. getColSumSet validates a numeric column and a scope, then builds a column-sum result
 * limited to the ids of the current rows. toString prints each row on its own line, or only the
 * sum column when ColSumSetNumber is set.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Script-visible result set; it iterates the rows of the wrapped EDResultSet, so edResultSet must
 * be set before any row access.
 */
@KSObject
public class ExtendResultSet implements ScriptObject, Iterable<EDRow> {
    /**
     * When non-empty, toString prints each row through toOnlyColSumSetNumber with this number
     * instead of the full row text.
     */
    private String ColSumSetNumber;

    // 主键id -> (字段编码 -> 新值)
    private Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);


    /**
     * Primary keys staged by delete; duplicates are not filtered, and save passes the list as it
     * stands.
     */
    private List<Long> deletePkIds = new ArrayList<>();
    private ExtendsModel extendsModel;

    /**
     * Supplies the selected dimension and ext columns, fixed dims, parent org, outline and model
     * number that save, getColSumSet and the enum cache keys depend on.
     */
    private QueryCommand queryCommand;



    public String getColSumSetNumber() {
        return ColSumSetNumber;
    }

    public void setColSumSetNumber(String colSumSetNumber) {
        ColSumSetNumber = colSumSetNumber;
    }

    public Map<Long, Map<String, Object>> getUpdateValues() {
        return updateValues;
    }

    public void setUpdateValues(Map<Long, Map<String, Object>> updateValues) {
        this.updateValues = updateValues;
    }

    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    public void setExtendsModel(ExtendsModel extendsModel) {
        this.extendsModel = extendsModel;
    }

    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    public void setQueryCommand(QueryCommand queryCommand) {
        this.queryCommand = queryCommand;
    }

    public ExtendResultSet() {

    }
    /**
     * Takes the command that produced the rows, their model and the raw rows; the no-arg
     * constructor leaves all three null.
     */
    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        this.queryCommand=queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;
    }

    private EDResultSet edResultSet;

    public EDResultSet getEdResultSet() {
        return edResultSet;
    }

    @Override
    public Iterator<EDRow> iterator() {
        // Streams straight over the backing row array, so rows reflect any values that add or save
        // have already written into them.
        return Arrays.stream(edResultSet.getRows()).iterator();
    }

    /**
     * Every row is cast to ExtendRow and linked back to this set before the first callback, so
     * rows must be ExtendRow instances.
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        Iterator<EDRow> iter = iterator();
        List<EDRow> rows = new ArrayList<>(10);
        while (iter.hasNext()) {
            ExtendRow next = (ExtendRow)iter.next();
            next.setExtendResultSet(this);
            rows.add(next);
        }
        int i = 0;
        Object returnV = null;
        for (EDRow row : rows) {
            // 回调返回true时终止遍历
            returnV = func.call(row, i++);
            // Only a Boolean true stops the loop; any other return value, including null or a
            // truthy non-Boolean, continues to the next row.
            if (returnV instanceof Boolean && (Boolean) returnV) {
                break;
            }
        }

    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        String length = "length";
        if(length.equals(propertyName)) {
            return edResultSet.getRows().length;
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }

    @Override
    public Object __getUndefinedElement(Object element) {

        return ScriptObject.super.__getUndefinedElement(element);
    }

    /**
     * Stages a replacement value without touching the row itself; the row's value list only
     * changes when save applies updateValues.
     */
    public void set(Object... objects) {
        // set(row, colNum, colValue)
        checkParams(objects);
        checkModelEnable();

        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];

        // Throws unless the trimmed name is both a result-set column and a field of the model.
        FieldEntry entry = getFieldEntryByNum(col);

        if (entry.getIsNecessary() && value == null) {// value不能为空
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business", new Object[0]), col));
        }

        if (value != null) {
            value = checkAndDealValue(entry, col, value);
        }


        // A later set on the same row and column overwrites the earlier staged value, so the last
        // call wins.
        if (!updateValues.containsKey(row.getPkId())) {
            Map<String, Object> fieldToValueMap = new HashMap<>(1);
            fieldToValueMap.put(col, value);
            updateValues.put(row.getPkId(), fieldToValueMap);
        } else {
            updateValues.get(row.getPkId()).put(col, value);
        }


    }

    /**
     * Accumulates into a numeric ext column, writing the running total both to updateValues and
     * straight into the row.
     */
    public void add(Object... objects) {
        // add(row, colNum, colValue)
        checkParams(objects);
        checkModelEnable();

        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];

        // 字段项

        FieldEntry entry = getFieldEntryByNum(col);

        if (entry.getIsNecessary() && value == null) {// value不能为空
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business", new Object[0]), col));
        }


        // add 只支持映射到 numext 的非枚举拓展字段
        if ((entry.getFieldType() != FieldTypeEnum.EXT_FIELD.getType()) || !entry.getExtField().getMapped().contains("numext") || DataTypeEnum.ENUMTP.getOIndex().equals(entry.getExtField().getDataType())) {

            throw new BizRuleException(ResManager.loadKDString("累加计算，仅支持数据类型的字段，包括默认、货币、数值和比例", "ExtendResultSet_9", "fi-bcm-business", new Object[0]));

        } else {

            if (value != null) {
                value = checkAndDealValue(entry, col, value);
            }

            // Starts from the row's current value, but a value already staged for this column
            // replaces it, so repeated adds chain: row value 10, add 5 stages 15, a second add 3
            // stages 18.
            Object src = row.getValue(row.getMetaData().getColIndex(col.trim()));

            Map<String, Object> fieldToValueMap;
            if (!updateValues.containsKey(row.getPkId())) {
                fieldToValueMap = new HashMap<>(1);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                fieldToValueMap = updateValues.get(row.getPkId());
                if (fieldToValueMap.containsKey(col)) {
                    src = fieldToValueMap.get(col);
                }
            }

            // With no starting value the result is just the new value as a BigDecimal (or null);
            // with a start and a null value the start is kept unchanged.
            if (src == null) {
                Object res = value == null ? null : new BigDecimal(value.toString());
                fieldToValueMap.put(col, res);
                row.getValues().set(row.getMetaData().getColIndex(col.trim()), res);
            } else {
                Object res = value == null ? src : new BigDecimal(src.toString()).add(new BigDecimal(value.toString()));
                fieldToValueMap.put(col, res);
                row.getValues().set(row.getMetaData().getColIndex(col.trim()), res);
            }

        }
    }

    /**
     * Needs exactly one EDRow argument; only its primary key is queued, and nothing is removed
     * until save.
     */
    public void delete(Object... objects) {
        if (objects.length != 1 || !(objects[0] instanceof EDRow)) {
            throw new BizRuleException("params missing");
        }

        checkModelEnable();

        EDRow row = (EDRow) objects[0];
        deletePkIds.add(row.getPkId());

    }

    /**
     * Applies staged updates first, then staged deletes, both built from the same SaveCommand
     * carrying the query's columns and fixed dimensions.
     */
    @KSMethod
    public void save() {
        SaveCommand edSaveComInfo = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        String[] extSelects = queryCommand.getExtselects();
        String[] dimSelects = queryCommand.getDimselects();
        edSaveComInfo.setCols(extSelects);
        edSaveComInfo.setDims(dimSelects);
        edSaveComInfo.setFixDim(queryCommand.getFixDims());
        edSaveComInfo.setParentOrg(queryCommand.getParentOrg());

        if (updateValues.size() > 0) {

            for (Map.Entry<Long, Map<String, Object>> entry : updateValues.entrySet()) {
                Long pkId = entry.getKey();
                Map<String, Object> updateMap = entry.getValue();

                // 查找对应的EDRow
                for (EDRow row : edResultSet.getRows()) {
                    // Looks through every row for the staged primary key; a staged key with no
                    // matching row adds nothing to the save.
                    if (row.getPkId() == pkId) {
                        List<Object> values = row.getValues();


                        for (Map.Entry<String, Object> updateEntry : updateMap.entrySet()) {
                            String colName = updateEntry.getKey();
                            Object newValue = updateEntry.getValue();

                            // Column positions come from the result-set metadata, the same index
                            // space that set and add validated against.
                            int colIndex = edResultSet.getMetaData().getColIndex(colName);
                            values.set(colIndex, newValue);
                        }

                        // Row values are laid out with the dimension columns first, so the first
                        // dimSelects.length values go out as dimension members and the rest as ext
                        // values.
                        List<Object> dimValues = values.subList(0, dimSelects.length);
                        List<Object> extValues = values.subList(dimSelects.length, values.size());

                        edSaveComInfo.putUpdateValues(pkId, extValues.toArray(), dimValues.toArray(new String[0]));

                    }
                }

            }

            // One save call covers every staged row, and it is skipped when nothing was staged.
            ExtDataServiceHelper.saveData(edSaveComInfo);


        }

        // Deletes run even when there were no updates, reusing the SaveCommand for model and
        // dimension context.
        if (!deletePkIds.isEmpty()) {
            ExtendService.deleteDataBySaveInfo(deletePkIds, edSaveComInfo);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        EDRow[] rows = getEdResultSet().getRows();
        if (rows.length > 0) {

            for (EDRow extendRow : rows) {
                // Rows are joined with newlines and no trailing newline; an empty set prints "[]".
                if(StringUtils.isNotEmpty(ColSumSetNumber)) {
                    sb.append(((ExtendRow)extendRow).toOnlyColSumSetNumber(ColSumSetNumber, MemberReader.findModelNumberById(extendsModel.getModelId())));
                }else {
                    sb.append(extendRow.toString());
                }
                count++;
                if (count < rows.length) {
                    sb.append("\n");
                }
            }
        } else {
            sb.append("[]");
        }
        return sb.toString();
    }

    /**
     * Both checks run before any query; a null scope passes the scope check.
     */
    @KSMethod
    public ExtendResultSet getColSumSet(String colCode, XDMScopeInfo xdmScope) {
        String msg1 = checkColCode(colCode);
        if (StringUtils.isNotEmpty(msg1)) {
            throw new BizRuleException(msg1);
        }
        String msg2 = checkScope(xdmScope);
        if (StringUtils.isNotEmpty(msg2)) {
            throw new BizRuleException(msg2);
        }
        QFilter qFilter = null;
        // Limits the sum to the primary keys of this set's rows; with no rows the filter stays
        // null and is passed on as null.
        List<Long> ids = Stream.of(getEdResultSet().getRows()).map(r -> r.getPkId()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(ids)) {
            qFilter = new QFilter("id", "in", ids);
        }
        return ScriptBuiltinExtHelper.getColSumSetResult(queryCommand.getOutline(), colCode, xdmScope,
                getExtendsModel(), qFilter);
    }

    /**
     * This overload lacks the sum column, so it always throws instead of summing.
     */
    @KSMethod
    public ExtendResultSet getColSumSet(XDMScopeInfo xdmScope) {
        throw new BizRuleException(ResManager.loadKDString("getColSumSet缺失求和字段参数", "ExtendResultSet_7", "fi-bcm-business", new Object[0]));
    }

    /**
     * Returns an empty string when the scope is null or names this set's model number; otherwise
     * it returns the error text.
     */
    private String checkScope(XDMScopeInfo xdmScope) {
        String msg = "";
        if (xdmScope != null) {
            if (!getExtendsModel().getNumber().equals(xdmScope.getExtendsmodelNumber())) {
                msg = String.format(ResManager.loadKDString("getColSumSet中范围条件参数与拓展数据集%s的来源数据模型不一致", "ExtendResultSet_6", "fi-bcm-business", new Object[0]), getExtendsModel().getNumber());
            }
        }
        return msg;
    }

    /**
     * Returns an error text when the code is empty, is not one of the model's ext fields, or that
     * field is not mapped to a numext column; an empty string means valid.
     */
    private String checkColCode(String colCode) {
        String msg = "";
        if (StringUtils.isEmpty(colCode)) {
            msg = ResManager.loadKDString("getColSumSet方法必须指定空字段编码", "ExtendResultSet_3", "fi-bcm-business", new Object[0]);
        } else {
            List<ExtFieldEntry> extFieldEntry = getExtendsModel().getExtFieldEntry();
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(colCode.trim())).findFirst();
            if (!first.isPresent()) {
                msg = String.format(ResManager.loadKDString("%1$s拓展数据集不包含%2$s字段", "ExtendResultSet_4", "fi-bcm-business", new Object[0]), getExtendsModel().getNumber(), colCode);
            } else {
                // Ext fields mapped to numext are the numeric kinds that summing accepts, the same
                // rule add applies.
                Optional<ExtFieldEntry> second = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(colCode.trim()) && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
                if (!second.isPresent()) {
                    msg = ResManager.loadKDString("getColSumSet求和字段的数据类型必须是默认、货币、数值或比例", "ExtendResultSet_5", "fi-bcm-business", new Object[0]);
                }
            }
        }
        return msg;
    }

    /**
     * Only the row and column are type-checked; the value at index 2 may be anything, including
     * null.
     */
    private void checkParams(Object... objects) {
        if (objects.length < 3) {
            throw new BizRuleException("params missing");
        }

        final Object row = objects[0];
        final Object col = objects[1];
        if (!(row instanceof EDRow && col instanceof String)) {
            throw new BizRuleException("param error");
        }

    }


    /**
     * Names are trimmed on both lookups, so " amount " and "amount" resolve to the same column.
     */
    private FieldEntry getFieldEntryByNum(String colNum) {

        if (edResultSet.getMetaData().getColIndex(colNum.trim()) == -1) {
            throw new BizRuleException("colName is not existed");
        }

        FieldEntry entry = extendsModel.getFieldEntryByNumber(colNum.trim());
        if (entry == null) {
            throw new BizRuleException("colName is not existed");
        }
        return entry;

    }


    /**
     * Returns the value to store, converted where needed: BigDecimal for numeric enums, Date for
     * date strings, otherwise the input as given.
     */
    private Object checkAndDealValue(FieldEntry entry, String col, Object value) {
        if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {


            ExtField extField = entry.getExtField();
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {// 枚举字段
                // Enum fields with item id 0 skip all checks and store the value unchanged.
                if (extField.getEnumItemId() != 0) { // 引用已维护的枚举项
                    // 查询 枚举对象
                    Object finalValue = value;
                    // Both the enum item and its value list are cached per thread, so one script
                    // run queries each enum item at most once.
                    DynamicObject object = ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () ->
                            QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendsModel.getModelId()));
                    // 枚举值
                    DynamicObjectCollection dyos = ThreadCache.get(
                            "enumvalue|" + queryCommand.getModelNum() + "|" + extField.getEnumItemId(), () ->
                            QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));

                    // The enum values arrive as strings whatever the item's type, so each branch
                    // below parses them before comparing.
                    List<String> enumValues = dyos.stream().map(enumValueDyo -> enumValueDyo.getString("enumvalue")).collect(Collectors.toList());

                    // These item data types are compared as numbers rather than as text.
                    if (object.getString("datatype").equals("1")
                            || object.getString("datatype").equals("5")
                            || object.getString("datatype").equals("2")
                    ) {
                        // A value matches when it is numerically equal to any entry, e.g. 2
                        // matches "2.0"; zero passes whenever the list has at least one entry.
                        Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0 // 数值型的枚举值 是字符串
                                || new BigDecimal(finalValue.toString()).equals(BigDecimal.ZERO)).findFirst();
                        if (!first.isPresent()) {// 值不在枚举表中
                            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), value, col));
                        }
                        // After a match the stored value is normalised to a BigDecimal, so 2 and
                        // "2" are saved the same way.
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {

                        try {
                            // Date entries match by calendar day only, so a time of day on either
                            // side is ignored.
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {// value 为Date 类型
                                    try {
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(String.format(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate((Date) finalValue), col));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {// 值不在枚举表中
                                    throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate((Date) finalValue), col));
                                }
                            } else if (value instanceof String) {// value 为String 类型
                                // 尝试转换为 Date 类型
                                Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String) value, String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), finalValue, col));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {// 值不在枚举表中
                                    throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), DateTimeUtils.formatDate(tempDate), col));
                                }
                                // A String value that matched is stored as the parsed Date, not as
                                // the original text.
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                            }
                        } catch (ParseException e) {
                            throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                        }


                    } else {
                        // Other item types compare by exact string; a blank value is accepted even
                        // if it is not listed.
                        if (!enumValues.contains(value.toString()) && value.toString().trim().length()>0) {// 值不在枚举表中
                            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business", new Object[0]), value, col));
                        }
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields accept only String values; numbers are rejected, not converted.
                if (!(value instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                }
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                // Date fields accept a Date as is, or a String that parses to one, which replaces
                // the text.
                if (value instanceof String) {
                    try {
                        Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String) value, ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                        value = tempDate;
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                }

            } else {
                // Any other ext type must be a Number or a value NumberUtil reports as numeric; it
                // is stored without conversion.
                if (!(value instanceof Number) && !NumberUtil.isNumberable(value)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business", new Object[0]));
                }
            }

        } else {// 维度成员的值为 String 类型
            // Dimension columns take member numbers, which must exist in the model's dimension
            // tree.
            if (!(value instanceof String)) { // 字段不是字符串 抛异常
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_4", "fi-bcm-business", new Object[0]));
            }
            // 校验成员编码 是否有效
            Dimension dimension = entry.getDimension();
            IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(extendsModel.getModelId()), dimension.getNumber(), value.toString());
            if (treeNode == IDNumberTreeNode.NotFoundTreeNode) {// 无效的成员
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_4", "fi-bcm-business", new Object[0]));
            }
        }

        return value;
    }

    /**
     * Guards every write path (set, add, delete); a model whose enable flag is not "1" rejects the
     * change before any staging.
     */
    private void checkModelEnable() {
        if (!extendsModel.getEnable().equals("1")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s拓展数据模型已禁用，无法写入数据。", "ExtendResultSet_0", "fi-bcm-business", new Object[0]), extendsModel.getNumber()));
        }
    }
}
