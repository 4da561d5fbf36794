package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScriptBuiltinExtHelper {

    /**
     * Logger used only by xRuns, for per-row read failures and for the count of rows the batch
     * update touched.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltinExtHelper.class);

    /**
     * Filter condition strings compared with XDMDimensionFilterItem conditions; "in" is also the
     * operator written into dimQcpMap for dimensions parsed from dimension strings, and into the
     * filters that copy builds.
     */
    private static final String IN = "in";
    private static final String NOTIN = "not in";
    private static final String NOTLIKE = "not like";
    private static final String LIKE = "like";

    /**
     * Decimal places for numeric filter values in changeValues, rounded HALF_UP; for example "2.5"
     * becomes 2.500000000000000, so it is compared against numext columns at a fixed scale.
     */
    private static final int scale = 15;
    /**
     * Regex character class of + - * / and =. checkExpression splits an assignment's left side on
     * it, so any of these characters there makes the split yield two or more parts and the
     * expression is rejected.
     */
    private static final String OPERATORSTR = "[+\\-*/=]";
    /**
     * Comparison operators whose filters addXdmScopeFilter combines with AND per field, giving a
     * range such as > 10 and <= 20, while other operators on the same field are combined with OR.
     */
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");


    /**
     * Threshold for "in" filters: getColSum takes filters with at least this many values out of
     * the query scope and applies them in memory against each returned row.
     */
    private static final int ALLOW_IN_MAX_AMOUNT = 500000;


    /**
     * Builds a queried ExtendResultSet for a non-equity extended model from script arguments in
     * one of two shapes. With a String first argument, that argument is the model number and an
     * optional second String holds "dim@member" pairs. With an XDMScopeInfo first argument, the
     * optional second and third arguments name a sort field and "A" or "D", and the sort type
     * defaults to "D" when only the field is given. For example, (scope, "amt") sorts descending
     * on amt, while (scope, "A") is rejected as a sort type with no field.
     */
    public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
        String dimStr = "";
        QFilter qf = null;
        String orderBy = "";
        String orderType = "";
        ExtendsModel extendsModel;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        if (argsNum < 1) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
        }
        if (args[0] instanceof String) {
            extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
            if (extendsModel == null) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business"));
            }
            // In the String form only a second argument is read, and it must be a String of
            // dimension members; without it the condition maps stay empty and the context alone
            // scopes the query.
            if (argsNum == 2) {
                if (!(args[1] instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
                }
                dimStr = (String) args[1];
            }
            createConditionMap(dimStr, dimNumMap, dimQcpMap, outline.getModelNum());
        } else if (args[0] instanceof XDMScopeInfo) {
            // The XDMScopeInfo form accepts at most three arguments: scope, sort field and sort
            // type.
            if (argsNum > 3) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
            }
            if (argsNum == 2) {
                // A lone second argument equal to "A" or "D" is read as a sort type with the field
                // missing, so it gets its own error instead of being used as a field name.
                if (args[1] instanceof String && ("A".equals(args[1]) || "D".equals(args[1]))) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet指定了排序方式，但未指定排序字段。", "ScriptBuiltinExtHelper_40", "fi-bcm-business"));
                } else if (!(args[1] instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
                }
                orderBy = (String) args[1];
                orderType = "D";
            } else if (argsNum == 3) {
                if (!(args[1] instanceof String) || !(args[2] instanceof String) || (!"A".equals(args[2]) && !"D".equals(args[2]))) {
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
                }

                orderBy = (String) args[1];
                orderType = (String) args[2];
            }
            XDMScopeInfo xdmScopeInfo = (XDMScopeInfo) args[0];
            extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),
                    outline.getModelNum());

            if (extendsModel == null) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。", "ScriptBuiltinExtHelper_2", "fi-bcm-business"));
            }
            // Fills dimNumMap and dimQcpMap with filters on context dimensions and AuditTrail and
            // returns the QFilter for everything else. It returns null when a filter value can't
            // be converted for its field, and that null goes on to getQueryCommand as the extra
            // filter.
            qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);

        } else {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。", "ScriptBuiltinExtHelper_3", "fi-bcm-business"));
        }
        // Models of the equity group type are rejected here; the invest methods of this class work
        // on them.
        if (ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptBuiltinExtHelper_48", "fi-bcm-computing"), "getXDMSet"));
        }
        // checkDim reports a dimension named in dimNumMap that the model doesn't have; an empty
        // result means every requested dimension exists.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s 拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4", "fi-bcm-business"),
                    extendsModel.getNumber(), dim));
        }
        // Runs after the caller's conditions are in place, so scope items only fill dimensions the
        // caller left open, and AuditTrail defaults to the leaves under ATTotal.
        getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            String finalOrderBy = orderBy;
            // The sort field is looked up by its trimmed number and must map to a numext column,
            // so text, date and other columns can't be sorted on.
            Optional<ExtFieldEntry> first = extFieldEntry.stream().filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(finalOrderBy.trim()) && fieldEntry.getExtField().getMapped().contains("numext")).findFirst();
            if (!first.isPresent()) {
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定数据类型是默认、货币、数值或比例作为排序字段。", "ScriptBuiltinExtHelper_41", "fi-bcm-business"));
            }
            EDSortInfo esi = new EDSortInfo();
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        // The query runs once here, and the rows are wrapped with the query command and model so
        // that code building save commands from the result, such as buildSaveCommand, can read the
        // original query settings.
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        ExtendResultSet extendResultSet = new ExtendResultSet(queryCommand, extendsModel, edResultSet);
        return extendResultSet;
    }

    /**
     * Maps each extended model number to the dimension columns its result set carries, in column
     * order and without Entity. When several result sets share a model, only the first one's
     * columns are read. addExpressions uses the list to fill target dimensions from row values.
     */
    private static Map<String, List<String>> getExtendModelDimNums(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers) {
        Map<String, List<String>> extendModelDimNumMap = new HashMap<>(16);
        for (ExtendResultSet extendResultSet : extendResultSetList) {
            String extendModel = extendResultSet.getExtendsModel().getNumber();
            if (!extendModelDimNumMap.containsKey(extendModel)) {
                List<String> extendModelDimNums = new ArrayList<>(10);
                List<EDColumn> colMetaData = extendResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                for (EDColumn edColumn : colMetaData) {
                    if (dimNumbers.contains(edColumn.getMdName()) && !DimTypesEnum.ENTITY.getNumber().equals(edColumn.getMdName())) {
                        extendModelDimNums.add(edColumn.getMdName());
                    }
                }
                extendModelDimNumMap.put(extendModel, extendModelDimNums);
            }
        }
        return extendModelDimNumMap;
    }

    /**
     * Parses a comma-separated list of "dim@member" or "dim.member" pairs into single-member
     * arrays with the operator "in". A dimension may be written by short number, which is
     * translated through the model's short-number map, or by full number; anything else throws.
     * For example, if X is a dimension number, "X@m1" stores X -> [m1] and X -> in, and a later
     * pair for the same dimension replaces the earlier one.
     */
    private static void createConditionMap(String dimStr, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String modelNum) {
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        if (StringUtils.isNotEmpty(dimStr)) {
            String[] splits = dimStr.split(",");
            for (String split : splits) {
                String comma = "";
                if (split.contains("@")) {
                    comma = "@";
                } else if (split.contains(".")) {
                    comma = "\\.";
                }
                if (StringUtils.isEmpty(comma)) {
                    throw new RuntimeException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltinExtHelper_9", "fi-bcm-business"));
                }
                // Only the first two pieces are used, so "X.a.b" gives member a.
                String[] dimAndMem = split.split(comma);
                String dim = dimAndMem[0];
                String mem = dimAndMem[1];
                if (shortNums.containsKey(dim)) {
                    dimNumMap.put(shortNums.get(dim), new String[]{mem});
                    dimQcpMap.put(shortNums.get(dim), IN);
                } else if (shortNums.containsValue(dim)) {
                    dimNumMap.put(dim, new String[]{mem});
                    dimQcpMap.put(dim, IN);
                } else {
                    throw new KDBizException(ResManager.loadKDString("维度不存在。", "ScriptBuiltinExtHelper_10", "fi-bcm-business"));
                }
            }
        }
    }

    /**
     * Turns each summed result set into one assignment string and one sync log record per summed
     * row, pairing result set i with target map i. For every summed row it starts from the
     * script's target dimensions, adds each model dimension value the row holds that the target
     * does not already fix, and writes "dim@member,...=sum". Expressions and the dimension strings
     * to replace are added to the caller's lists; the logs are returned.
     */
    private static List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers,
                                                      Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList,
                                                      List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        Object ruleId = args.get("ruleid");
        List<DynamicObject> logs = new LinkedList<>();
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            // Reset per result set, so the completeness check below runs only on the first row in
            // each set that gets past the id check.
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            List<Long> ids = new ArrayList<>(10);
            // All source ids of the set are gathered first, so the stored rows can be read in one
            // query instead of one per row.
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow) row).getPkIds());
            }
            // The common group type keeps its rows in bcm_extenddata and every other type in
            // bcm_extenddata_bus; xRuns picks its table the same way.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet
                    .getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            // Loads org plus the seven dimension fields that addSynLog resolves to member ids for
            // each source row.
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"), dyn);
            }

            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                List<Long> filterPkIds = pkIds.stream().filter(entityMap::containsKey).collect(Collectors.toList());
                // A summed row whose source ids are not all found in the stored data is left out
                // entirely: it gets no expression and no log.
                if (filterPkIds.size() != pkIds.size()) {
                    continue;
                }
                // A fresh copy per row, so values taken from one row can't carry over into the
                // next.
                Map<String, String> templateMap = new HashMap<>(dimNumMap);
                StringBuilder sb = new StringBuilder();
                List<Object> values = row.getValues();
                for (String dim : extendModelDimMap.get(extendModelNum)) {
                    // Dimensions fixed in the script's target string win over row values, and
                    // empty row values are not added.
                    if (!templateMap.containsKey(dim)) {
                        int colIndex = row.getMetaData().getColIndex(dim);
                        String colValue = (String) values.get(colIndex);
                        if (StringUtils.isNotEmpty(colValue)) {
                            templateMap.put(dim, colValue);
                        }
                    }
                }
                // When the size test fails on the first row, each model dimension outside the
                // context scope must appear in the target map; otherwise the rule is rejected for
                // a missing target dimension.
                if (dimNumbers.size() - 6 != templateMap.size() && count == 0) {
                    Set<String> targetNames = templateMap.keySet();
                    dimNumbers.forEach(dimNumber -> {
                        if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)) {
                            throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。", "ScriptBuiltinExtHelper_11", "fi-bcm-business"));
                        }
                    });
                }
                int i = 0;
                // Joins entries as "dim@member" separated by commas; the HashMap's iteration order
                // decides the order of the pairs.
                for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                    sb.append(entry.getKey()).append("@").append(entry.getValue());
                    if (i < templateMap.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }
                // Only getColSumSetResult sets the summed column number, so a result set that did
                // not come from getColSumSet is rejected here.
                if (StringUtils.isEmpty(extendResultSet.getColSumSetNumber())) {
                    throw new BizRuleException(ResManager.loadKDString("缺少合计字段。", "ScriptBuiltinExtHelper_12", "fi-bcm-business"));
                }
                int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                if (colIndex > -1) {
                    // With a sum of 1200 the expression ends in "=1200"; when the column isn't in
                    // the metadata, no value part is added.
                    sb.append("=").append(values.get(colIndex));
                }
                expressions.add(sb.toString());
                count++;
                addSynLog(templateMap, extendResultSet, (ExtendRow) row, ruleId, scopeItems, deleteDimStrList, logs, entityMap);
            }
        });
        return logs;
    }

    /**
     * Builds one bcm_extendsynlog record for a summed row. The header holds the model, rule,
     * extended model, full target dimension string, creator, time and summed field. Each source
     * row adds one entry with its org, seven dimension member ids, amount and sequence. Nothing is
     * logged when the summed column is not an ext field of the model. The dimension string also
     * goes into deleteDimStrList, so xSyn can delete older logs with the same string before
     * saving.
     */
    private static void addSynLog(Map<String, String> targetDimMap, ExtendResultSet extendResultSet, ExtendRow row,
                                  Object ruleId, Map<String, Pair<Long, String>> scopeItems, List<String> deleteDimStrList, List<DynamicObject> logs, Map<Long, DynamicObject> entityMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        long modelId = extendsModel.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long bizRuleId = LongUtil.toLong(ruleId);
        long extendModelId = extendsModel.getId();
        // The string covers every model dimension and takes context members where scope items
        // exist; see getTotalDimStr.
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        ExtFieldEntry extFieldEntry = optional.get();
        long extendFieldId = extFieldEntry.getId();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        String dimFields = "process,scenario,year,period,entity,currency,audittrail";
        String[] dims = dimFields.split(",");
        List<Long> pkIds = row.getPkIds();
        List<String> moneys = row.getMoneys();
        int index = 0;
        // pkIds and moneys are filled in the same loop in getColSumSetResult, so position index in
        // moneys is the amount of the source row with that id.
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            DynamicObject entity = entityMap.get(pkId);
            IDNumberTreeNode mem;
            for (String dim : dims) {
                if ("process".equals(dim)) {
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    // For a process member in PARENT_JOURNAL_BPS, or one whose parent is EJE, the
                    // stored org text is cut at the first "_" and the leading part is looked up as
                    // the Entity member; for other process members the org text is looked up as it
                    // is.
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber()) ||
                            (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(),
                                entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(),
                                entity.getString("org")).getId());
                    }
                } else {
                    // The other fields are lowercase dimension names, which DimEntityNumEnum turns
                    // back into dimension numbers before the member lookup.
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.
                            getNumberByLowercaseNumber(dim), entity.getString(dim));
                }
                object.set(dim, mem.getId());
            }
            object.set("money", moneys.get(index));
            object.set("seq", index);
            entryEntity.add(object);
            index ++;
        }
        dynamicObject.set("model", modelId);
        dynamicObject.set("bizrule", bizRuleId);
        dynamicObject.set("extendsmodel", extendModelId);
        dynamicObject.set("dimstr", targetDimsStr);
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("extendmember", extendFieldId);
        // Recorded so that the caller deletes earlier logs for this same target before the new
        // ones are saved.
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }

    /**
     * Builds "dim.member" pairs for every dimension of the model, joined by commas in the order
     * the model's dimension map returns them. A dimension in the context scope takes the context
     * member, and for the process dimension the members EIRpt and ERAdj are written as IRpt and
     * RAdj. Any other dimension takes its member from targetDimMap. For example, a context process
     * member ERAdj appears as the process dimension with member RAdj.
     */
    private static String getTotalDimStr(Map<String, String> targetDimMap, Long modelId, Map<String, Pair<Long, String>> scopeItems) {
        StringBuilder sb = new StringBuilder();
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        String memberNum;
        for (String dim : dims) {
            if (scopeItems.get(dim) != null) {
                memberNum = scopeItems.get(dim).p2;
                if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
                    memberNum = "IRpt";
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
                    memberNum = "RAdj";
                }
            } else {
                // A dimension that is neither in the scope nor in the target map is appended with
                // the text null.
                memberNum = targetDimMap.get(dim);
            }
            sb.append(dim).append(".").append(memberNum);
            if (i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }

        return sb.toString();
    }

    /**
     * Evaluates "target = expression" strings row by row with the shared FelEngine and records the
     * results as update values keyed by row id. Each row's column values are loaded into the
     * engine context first, and each result is written back into the context, so later expressions
     * in the same row see it: with a = 3, ["b = a*2", "c = b+1"] gives b = 6 and c = 7. An
     * infinite Double result is skipped for that target, and any evaluation error becomes a
     * BizRuleException.
     */
    private static void createSaveCommand(ExtendResultSet extendResultSet, String[] expressions) {
        FelEngine felEngine = FelEngine.instance;
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            List<EDColumn> metaDatas = row.getMetaData().getColMetaDatas();
            getNumToValueMap(felEngine, metaDatas, values);
            for (String str : expressions) {
                // Splits on every '=', so only the text between the first and second '=' is
                // evaluated.
                String[] strs = str.split("=");
                String targetNum = strs[0].trim();
                String expression = strs[1];
                Object value;
                try {
                    value = felEngine.eval(expression);
                    if (value instanceof Double) {
                        if (Double.isInfinite((Double) value)) {
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    throw new BizRuleException(ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-business"));
                }
                if (!updateValues.containsKey(row.getPkId())) {
                    Map<String, Object> fieldToValueMap = new HashMap<>(1);
                    fieldToValueMap.put(targetNum, value);
                    updateValues.put(row.getPkId(), fieldToValueMap);
                } else {
                    updateValues.get(row.getPkId()).put(targetNum, value);
                }
                // The same map object is handed to the result set each time, so it holds every
                // value computed so far.
                extendResultSet.setUpdateValues(updateValues);
                felEngine.getContext().set(targetNum, value);
            }
        }
    }

    /**
     * Script function that takes pairs of target dimension string and getColSumSet result, and
     * returns one "dims=value" assignment per summed row while replacing the sync logs for each
     * target dimension string. A target may be wrapped as v("..."): substring(3, length - 2)
     * strips the v, the parenthesis and the quotes, so v("X@m") becomes X@m. Empty or odd argument
     * counts and out-of-order types are rejected before anything is read.
     */
    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        if (params.length == 0 || params.length % 2 != 0) {
            throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business"));
        }
        List<String> dimStrList = new LinkedList<>();
        List<ExtendResultSet> resultSetList = new LinkedList<>();
        for (Object param : params) {
            // The number of items collected so far decides the expected type: an even count means
            // the next argument must be a String target, and an odd count means it must be an
            // ExtendResultSet.
            if ((((dimStrList.size() + resultSetList.size()) % 2 == 0) && !(param instanceof String)) ||
                    (((dimStrList.size() + resultSetList.size()) % 2 != 0) && !(param instanceof ExtendResultSet))) {
                throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business"));
            }
            if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
                dimStrList.add((String) param);
            } else {
                resultSetList.add((ExtendResultSet) param);
            }
        }
        // All full dimension numbers of the model; addExpressions uses them both to pick dimension
        // columns and to check that targets are complete.
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);
        dimStrList = dimStrList.stream().map(dimStr -> {
            if (dimStr.contains("v(")) {
                return dimStr.substring(3, dimStr.length() - 2);
            }
            return dimStr;
        }).collect(Collectors.toList());
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        // One map per target string, in the same order as resultSetList, which addExpressions
        // relies on for its index pairing.
        List<Map<String, String>> dimNumMap = getDimToMemberMapByStr(dimStrList, shortNums);
        List<String> expressions = new ArrayList<>();
        List<String> deleteDimStrList = new LinkedList<>();
        List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap, expressions, outline, args, deleteDimStrList);
        // Old logs for the same model and dimension strings are deleted before the new ones are
        // saved, so each target keeps only its latest sync; with no logs neither step runs.
        if (!logs.isEmpty()) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.and("dimstr", "in", deleteDimStrList);
            DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
        return expressions.toArray(new String[0]);
    }

    /**
     * Loads the field rows of an extended model by its id, ordered by sequence and then by field
     * number.
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
                "id,extmodelid,extfield,synsetting,sequence",
                new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");
        return Arrays.stream(extmodelfield).collect(Collectors.toList());
    }

    /**
     * Walks up the bcm_structofextend parents of dyo and returns true as soon as an ancestor's
     * number matches memberNumber, ignoring case; dyo's own number is not compared. The walk ends
     * with false when a parent can't be loaded.
     */
    public static Boolean isExtDescendantByNumber(DynamicObject dyo, String memberNumber) {
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(dyo.getLong("parent.id"), "bcm_structofextend");
        if (parent != null) {
            if (memberNumber.equalsIgnoreCase(parent.getString("number"))) {
                return true;
            } else {
                return isExtDescendantByNumber(parent, memberNumber);
            }
        } else {
            return false;
        }
    }


    /**
     * Splits a script scope into three parts. Filters on context dimensions and AuditTrail go into
     * dimNumMap and dimQcpMap for the query command; "is null" and "is not null" become equality
     * tests against a placeholder chosen by type. All other filters become QFilters, combined with
     * OR across items on the same field, except comparisons, which are combined with AND. Each
     * field's OR group is then ORed with its comparison group, and all fields are ANDed onto a 1 =
     * 1 seed. Returns null when any filter's values cannot be converted.
     */
    private static QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        Map<String, QFilter> filterMap = new HashMap<>(16);
        // The 1 = 1 seed lets every field filter be added with and(), and makes an empty scope
        // match all rows.
        QFilter qf = new QFilter("1", "=", 1);
        Map<String, String> memberToFieldMap = new HashMap<>(16);
        Map<String, QFilter> compareFilterMap = new HashMap<>(16);
        if (!xdmScopeInfo.getXdmFilters().isEmpty()) {
            // The dimension-to-column map is read from cache only when there is at least one
            // filter.
            memberToFieldMap = getMemberToFieldMap(outline.getModelNum());
        }
        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String number = item.getName();
            Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();
            // Converts values for ext fields to the column's type; dimension values pass through
            // unchanged.
            values = changeValues(values, optional, item.getCondition());
            if (!"is null".equals(item.getCondition()) && !"is not null".equals(item.getCondition())) {
                if (values != null) {
                    // These dimensions are filtered through the query command's member arrays
                    // instead of the QFilter; for AuditTrail, getQueryParams then expands the
                    // given members to their leaves.
                    if (contextDims.contains(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
                        dimNumMap.put(item.getName(), values.toArray(new String[0]));
                        dimQcpMap.put(number, item.getCondition());
                        continue;
                    }
                    QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);
                    if (compareConditions.contains(item.getCondition())) {
                        // A comparison filter is kept only for an ext field; one naming a
                        // dimension is dropped.
                        if (optional.isPresent()) {
                            if (compareFilterMap.containsKey(number)) {
                                compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
                            } else {
                                compareFilterMap.put(number, tempQf);
                            }
                        }
                        continue;
                    }
                    if (filterMap.containsKey(number)) {
                        filterMap.put(number, filterMap.get(number).or(tempQf));
                    } else {
                        filterMap.put(number, tempQf);
                    }
                } else {
                    // One unconvertible filter abandons the whole scope, and callers then get a
                    // null filter.
                    return null;
                }
            } else {
                // Placeholder values for null tests: text ext fields and dimension columns use a
                // single space, and other non-date ext types use 0. Enum fields use 0 or a space
                // according to their item's datatype. Dates, and enum items of any other datatype,
                // keep a null value. For example, "amt is null" on a numeric field becomes amt's
                // numext column = 0, and "is not null" becomes != 0.
                Object value = null;
                String mapKey;
                FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
                if (fieldEntry != null) {
                    if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        mapKey = fieldEntry.getExtField().getMapped();
                        String dataType = fieldEntry.getExtField().getDataType();
                        if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                            value = " ";
                        } else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                            long enumItemId = fieldEntry.getExtField().getEnumItemId();
                            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId, "bcm_enumitem");
                            String enumDataType = object.getString("datatype");
                            if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
                                value = 0;
                            } else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
                                value = " ";
                            }
                        } else if (!dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                            value = 0;
                        }
                    } else {
                        mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
                        value = " ";
                    }
                    if (value == null) {
                        // Without a placeholder, the original "is null" or "is not null" condition
                        // is passed through unchanged.
                        qf.and(mapKey, item.getCondition(), null);
                    } else {
                        qf.and(mapKey, item.getCondition().equals("is null") ? "=" : "!=", value);
                    }
                }
            }
        }
        // A field with both kinds of filter becomes (OR group) OR (comparison group), so "amt in
        // (5)" with "amt > 10" and "amt <= 20" gives amt in (5) OR (amt > 10 AND amt <= 20). The
        // field is then removed from compareFilterMap, so the loop below adds only fields that
        // have comparisons alone.
        for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            if (compareFilterMap.containsKey(entry.getKey())) {
                qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
                compareFilterMap.remove(entry.getKey());
            } else {
                qf.and(entry.getValue());
            }
        }
        for (Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
            qf.and(entry.getValue());
        }
        return qf;
    }

    /**
     * Collects "in" filters with at least ALLOW_IN_MAX_AMOUNT values as value sets keyed by filter
     * name; filters below the threshold are ignored.
     */
    private static Map<String, Set<Object>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
        Map<String, Set<Object>> res = new HashMap<>();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String name = item.getName();
            if (IN.equals(item.getCondition()) && values != null && values.size() >= ALLOW_IN_MAX_AMOUNT) {
                res.put(name, new HashSet<>(values));
            }
        }
        return res;
    }

    /**
     * Maps each dimension number of the model to the column it is stored in: the fieldmapped
     * setting, or the lowercase dimension number when that setting is empty.
     */
    private static Map<String, String> getMemberToFieldMap(String modelNum) {
        Map<String, String> resultMap = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,fieldmapped",
                new QFilter("model.number", "=", modelNum).toArray())
                .values().forEach(e -> resultMap.put(e.getString("number"), StringUtils.isNotEmpty(e.getString("fieldmapped")) ?
                        e.getString("fieldmapped") : e.getString("number").toLowerCase()));
        return resultMap;
    }

    /**
     * Builds the QFilter for one filter item on its storage column, which is the ext field's
     * mapped column or the dimension's column from memberToFieldMap. "in" and "not in" take the
     * whole value list in one filter. Any other condition gets one filter per value joined with
     * OR, so like with ["a%", "b%"] becomes col like a% OR col like b%. An unknown field throws,
     * and an empty list under another condition returns null.
     */
    private static QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item, List<Object> values, Map<String, String> memberToFieldMap) {
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
        if (fieldEntry == null) {
            throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business"));
        }
        String field;
        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
            field = fieldEntry.getExtField().getMapped();
        } else {
            if (!memberToFieldMap.containsKey(item.getName())) {
                throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business"));
            }
            field = memberToFieldMap.get(item.getName());
        }

        if (IN.equals(item.getCondition()) || NOTIN.equals(item.getCondition())) {
            return new QFilter(field, item.getCondition(), values);
        } else {
            QFilter likeQf = null;
            for (Object obj : values) {
                if (likeQf == null) {
                    likeQf = new QFilter(field, item.getCondition(), obj);
                } else {
                    likeQf.or(new QFilter(field, item.getCondition(), obj));
                }
            }
            return likeQf;
        }
    }

    /**
     * Prepares filter values for the column behind an ext field; values for anything that isn't an
     * ext field come back unchanged. like and not like are allowed only on textext columns, and <=
     * and > only on numext columns; otherwise null is returned. Values are then converted by
     * column kind: dateext to Date, textext to String and numext to BigDecimal at scale 15, and
     * any other column kind returns null.
     */
    private static List<Object> changeValues(List<Object> values, Optional<ExtFieldEntry> extend, String condition) {
        if (extend.isPresent()) {
            String fieldmapped = extend.get().getExtField().getMapped();
            if (!NOTLIKE.equals(condition) && !LIKE.equals(condition) || fieldmapped.contains("textext")) {
                if (!"<=".equals(condition) && !">".equals(condition) || fieldmapped.contains("numext")) {
                    if (fieldmapped.contains("dateext")) {
                        return values.stream().map(obj -> {
                            try {
                                if (obj instanceof Date) {
                                    return obj;
                                } else {
                                    // A value that fails DateTimeUtils parsing gets a second try
                                    // as yyyy/MM/dd; if that fails too, the element becomes null
                                    // while the rest of the list is kept.
                                    return DateTimeUtils.parseStrDate(obj.toString());
                                }
                            } catch (ParseException e1) {
                                try {
                                    SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
                                    return sp.parse(obj.toString());
                                } catch (Exception ex) {
                                    return null;
                                }
                            }
                        }).collect(Collectors.toList());
                    } else if (fieldmapped.contains("textext")) {
                        return values.stream().map(Object::toString).collect(Collectors.toList());
                    } else if (fieldmapped.contains("numext")) {
                        try {
                            // Unlike dates, one bad numeric value discards the whole list, so the
                            // scope filter is abandoned.
                            return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
                        } catch (Exception e) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return values;
        }
    }

    /**
     * Returns, from cache, the show number of the model with the given number; throws when no
     * model has that number.
     */
    public static String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                "shownumber", new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business"));
        }
        return doj.getString("shownumber");
    }

    /**
     * Checks each "target = expression" assignment and returns the first problem as a message, or
     * an empty string when all pass. The target is the trimmed text before the first '='. It must
     * be non-empty, contain no operator and name an ext field, and that field's column must be
     * numext. For example, "a+b = 1" splits into two parts on the operator class and is rejected.
     */
    private static String checkExpression(String[] expressions, Map<String, String> numToFieldMap) {
        String message = "";
        for (String expression : expressions) {
            String targetNum;
            if (!expression.contains("=")) {
                return ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing");
            }
            targetNum = expression.substring(0, expression.indexOf("=")).trim();
            if (StringUtils.isEmpty(targetNum) || targetNum.split(OPERATORSTR).length >= 2) {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing");
                break;
            } else {
                String field = numToFieldMap.get(targetNum);
                if (StringUtils.isEmpty(field)) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing"), targetNum);
                    break;
                } else if (!field.contains("numext")) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段数据类型无法执行相关计算", "ScriptBuiltinExtHelper_16", "fi-bcm-computing"), targetNum);
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Puts each column's value into the engine context under the column name. The engine is a
     * shared instance, so names set for one row stay until the next row overwrites them.
     */
    private static void getNumToValueMap(FelEngine felEngine, List<EDColumn> edColumns, List<Object> values) {
        int colIndex;
        for (EDColumn edColumn : edColumns) {
            colIndex = edColumn.getColIndex();
            felEngine.getContext().set(edColumn.getMdName(), values.get(colIndex));
        }
    }

    /**
     * Queries a model's rows for a script scope, using the leaf audit-trail members of
     * defaultAudit when the scope doesn't fix AuditTrail.
     */
    private static ExtendResultSet getExtendModel(String dataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo, String defaultAudit) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, defaultAudit);
    }


    /**
     * Completes the query parameters, then queries into an ExtendResultSet held in memory.
     */
    private static ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline
            , QFilter xRunsQfilter, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }

    /**
     * Takes the same parameters as getExtendDataModel but returns a DataSet, which the caller must
     * close; xRuns does so with try-with-resources.
     */
    private static DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter
            , Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }


    /**
     * Completes the query maps from the computing context: each scope item the caller has not set
     * becomes a one-member "in" condition. AuditTrail always ends up as leaf members. Every member
     * given is replaced by the union of its leaves, and the caller's operator is kept. When no
     * member is given, the leaves of defaultAudit are used with "in". The maps are changed in
     * place.
     */
    private static void getQueryParams(IOutline outline
            , Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
        outline.getComputingContext().getScopeItems().forEach((key, value) -> {
            if (!dimNumMap.containsKey(key)) {
                dimNumMap.put(key, new String[]{value.p2});
            }
            if (!dimQcpMap.containsKey(key)) {
                dimQcpMap.put(key, "in");
            }
        });
        if (dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            String[] audits = dimNumMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
            Set<String> allAudits = new HashSet<>();
            for (String audit : audits) {
                allAudits.addAll(ExtendService.getAllLeafAuditTrail(outline.getModelNum(), audit));
            }
            // A HashSet is used, so a leaf reached from two given members appears once and order
            // is not kept.
            dimNumMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudits.toArray(new String[0]));
        } else {
            dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), ExtendService.getAllLeafAuditTrail(outline.getModelNum(), defaultAudit).toArray(new String[0]));
            dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
        }
    }

    /**
     * Concatenates the row's values of the given dimensions in order, with no separator, to form
     * the key getColSumSetResult groups rows by; null values appear as the text null.
     */
    private static String getGroupKeyByDims(EDRow row, List<String> dimSets) {
        StringBuilder sb = new StringBuilder();
        int colIndex;
        List<Object> values;
        for (String dim : dimSets) {
            values = row.getValues();
            colIndex = row.getMetaData().getColIndex(dim);
            sb.append(values.get(colIndex));
        }
        return sb.toString();
    }

    /**
     * Parses each dimension string into a dimension -> member map, with the same pair syntax and
     * short-number handling as createConditionMap. An empty string gives an empty map, so the list
     * keeps one entry per input and stays aligned with the result sets in xSyn.
     */
    private static List<Map<String, String>> getDimToMemberMapByStr(List<String> dimStrList, Map<String, String> shortNums) {
        List<Map<String, String>> dimNumMaps = new ArrayList<>(10);
        for (String dimStr : dimStrList) {
            Map<String, String> dimNumMap = new HashMap<>(16);
            if (StringUtils.isNotEmpty(dimStr)) {
                String[] splits = dimStr.split(",");
                for (String split : splits) {
                    String comma = "";
                    if (split.contains("@")) {
                        comma = "@";
                    } else if (split.contains(".")) {
                        comma = "\\.";
                    }
                    if (StringUtils.isEmpty(comma)) {
                        throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltinExtHelper_9", "fi-bcm-business"));
                    }
                    String[] dimAndMem = split.split(comma);
                    String dim = dimAndMem[0];
                    String mem = dimAndMem[1];
                    if (shortNums.containsKey(dim)) {
                        dimNumMap.put(shortNums.get(dim), mem);
                    } else if (shortNums.containsValue(dim)) {
                        dimNumMap.put(dim, mem);
                    } else {
                        throw new BizRuleException(ResManager.loadKDString("维度不存在。", "ScriptBuiltinExtHelper_10", "fi-bcm-business"));
                    }
                }
            }
            dimNumMaps.add(dimNumMap);
        }
        return dimNumMaps;
    }

    /**
     * Script function that recomputes numeric ext fields for every stored row in a scope and
     * writes them back with one batch UPDATE. Field numbers in the expressions are replaced by
     * their storage columns, and the DataSet computes each target with updateFields. Enum targets
     * are checked against their enum values, and each row's results are written by id. The
     * expressions are edited in place, so the caller's array holds the column form afterwards.
     */
    public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {

        // A scope that names an extended model must name the same model as the node.
        if (StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) &&
                !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber())) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。", "ScriptBuiltinExtHelper_36", "fi-bcm-computing"));
        }
        ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
        Map<String, String> numToFieldMap = new HashMap<>(16), fieldToNumMap = new HashMap<>(16);
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            String col = extFieldEntry.getExtField().getNumber();
            String mapped = extFieldEntry.getExtField().getMapped();
            numToFieldMap.put(col, mapped);
            fieldToNumMap.put(mapped, col);
        }
        // Reverse order puts a number before any shorter number it starts with, such as amt2
        // before amt, so replacing amt can't break amt2 inside an expression.
        List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
        String message = checkExpression(expressions, numToFieldMap);
        if (!StringUtils.isEmpty(message)) {
            throw new BizRuleException(message);
        }
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        String[] keys, exps;
        try (DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal")) {
            Map<String, String> expMap = new LinkedHashMap<>(10);
            for (int i = 0; i < expressions.length; i++) {
                for (String key : fields) {
                    expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
                }
                int index = expressions[i].indexOf("=");
                // remove then put moves a repeated target to the end with its last expression, so
                // ["x=1", "y=2", "x=3"] gives y = 2 and then x = 3.
                expMap.remove(expressions[i].substring(0, index).trim());
                expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
            }
            // Expressions are still rewritten when the scope has no rows, but nothing is computed
            // or written.
            if (extendDataSet.isEmpty()) {
                return;
            }
            keys = new String[expMap.size()];
            exps = new String[expMap.size()];
            int index = 0;
            for (Map.Entry<String, String> entry : expMap.entrySet()) {
                keys[index] = entry.getKey();
                exps[index] = entry.getValue();
                index++;
            }
            DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
            Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
            // A key that can't be read as BigDecimal is logged and left out for that row, and a
            // row with no readable key is left out of the update.
            resultDataSet.forEachRemaining(row -> {
                Map<String, BigDecimal> map = new HashMap<>(16);
                for (String key : keys) {
                    try {
                        BigDecimal value = row.getBigDecimal(key);
                        map.put(key, value);
                    } catch (Exception e) {
                        logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e.getMessage());
                    }
                }
                if (!map.isEmpty()) {
                    valueMap.put(row.getLong("id"), map);
                }
            });
            if (valueMap.size() == 0) {
                return;
            }
            for (Map<String, BigDecimal> values : valueMap.values()) {
                for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
                    String key = fieldToNumMap.get(entry.getKey());
                    BigDecimal value = entry.getValue();
                    FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
                    if (fieldEntry != null) {
                        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                            ExtField extField = fieldEntry.getExtField();
                            if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
                                // The enum item and its values are cached per thread by item id
                                // and model number, so repeated checks in one request query them
                                // once.
                                DynamicObject object = ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                                QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                                idQf.and(new QFilter("model", "=", extendsModel.getModelId()));
                                DynamicObjectCollection dyos = ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(extendsModel.getModelId()) + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray()));
                                List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
                                // The computed value must equal one of the enum values
                                // numerically, so 1.0 matches an enum value of 1.
                                Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0).findFirst();
                                if (!first.isPresent()){
                                    throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。","ScriptBuiltinExtHelper_39","fi-bcm-business"),key));
                                }
                            }
                        }
                    }
                }
            }
            String groupType = extendsModel.getExtendsGroupType();
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata"
                    : "bcm_extenddata_bus";
            // The table is the entity name with a t_ prefix, and each column is f plus the mapped
            // field name; the row id is bound last, matching the fid parameter.
            String prefix = "UPDATE t_" + extendEntity + " SET ";
            StringBuilder sql = new StringBuilder(prefix);
            StringJoiner stringJoiner = new StringJoiner(",");
            for (String key : keys) {
                stringJoiner.add("f" + key + " = ?");
            }
            sql.append(stringJoiner);
            sql.append("where fid = ?");
            List<Object[]> paramsList = new LinkedList<>();
            // Parameter arrays follow the order of keys, so a key missing from a row's map is
            // written as null for that row.
            valueMap.forEach((id, values) -> {
                Object[] params = new Object[keys.length + 1];
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    params[i] = values.get(key);
                }
                params[keys.length] = id;
                paramsList.add(params);
            });
            // Runs on the bcm route; the per-statement counts are summed only for the log line.
            int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
            int sum = Arrays.stream(countArray).sum();
            logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
        }
    }


    //将同组数据合计，得到一条新的数据
    //按照模型的字段范围进行聚合
    public static ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        if (extendsModel != null) {
            FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
            if (fieldEntryByNumber == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business"), number, dataModelNum));
            }
            if (fieldEntryByNumber.getExtField().getMapped().contains("textext")
                    || fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
                throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取数据", "ScriptBuiltinExtHelper_17", "fi-bcm-business"), number));
            }
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business"), number, dataModelNum));
        }
        return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
    }

    /**
     * Queries the scope, then replaces the rows with one summed row per group of equal
     * model-dimension, AuditTrail and Entity values. Each new row holds the sum of the number
     * column. For xSyn's logs it also holds the source row ids and each source amount as a plain
     * string. specialFilter is added only when the scope produced a filter. The summed column
     * number is stored on the result, which xSyn requires.
     */
    public static ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo, ExtendsModel extendsModel, QFilter specialFilter) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        if (specialFilter != null && qf != null) {
            qf.and(specialFilter);
        }
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        List<String> dimSets = getDimSetsByXdmId(extendsModel);
        // Group order comes from a HashMap, so the output rows have no set order.
        Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows()).collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));
        int colIndex;
        List<Object> values;
        EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
        ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
        int count = 0;
        for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            List<Long> pkIds = new ArrayList<>(10);
            List<String> moneys = new ArrayList<>(10);
            for (EDRow extendRow : entry.getValue()) {
                values = extendRow.getValues();
                colIndex = extendRow.getMetaData().getColIndex(number);
                BigDecimal value = (BigDecimal) values.get(colIndex);
                sum = sum.add(value);
                pkIds.add(extendRow.getPkId());
                // stripTrailingZeros then toPlainString turns 100.50 into "100.5" and 200 into
                // "200"; with those two rows the group sum is 300.50.
                moneys.add(value.stripTrailingZeros().toPlainString());
            }
            ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
            newExtendRow.setPkIds(pkIds);
            newExtendRow.setMoneys(moneys);
            fillNewExtendRow(newExtendRow, sum, entry.getValue(), number, dimSets);
            rows[count] = newExtendRow;
            count++;
        }
        extendResultSet.getEdResultSet().setRows(rows);
        extendResultSet.setColSumSetNumber(number);
        return extendResultSet;
    }

    /**
     * The grouping dimensions are the model's dimensions, then AuditTrail and Entity.
     */
    private static List<String> getDimSetsByXdmId(ExtendsModel extendsModel) {
        List<String> list = new ArrayList<>(10);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            list.add(fieldEntry.getDimension().getNumber());
        }
        list.add(DimTypesEnum.AUDITTRIAL.getNumber());
        list.add(DimTypesEnum.ENTITY.getNumber());
        return list;
    }

    /**
     * Fills the summed row from the group's first row, column by column in metadata order,
     * skipping unnamed columns. The summed column gets sum and the grouping dimensions keep their
     * value. Other columns may differ inside the group, so they are blanked to zero, null or an
     * empty string by value type.
     */
    private static void fillNewExtendRow(ExtendRow newExtendRow, BigDecimal sum, List<EDRow> extendRowList, String number, List<String> dimSets) {
        if (!extendRowList.isEmpty()) {
            EDRow edRow = extendRowList.get(0);
            List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
            for (EDColumn colMetaData : colMetaDatas) {
                int colIndex = colMetaData.getColIndex();
                String col = colMetaData.getMdName();
                Object value = edRow.getValue(colIndex);
                if (StringUtils.isNotEmpty(col)) {
                    if (number.equals(col)) {
                        newExtendRow.addValue(sum);
                    } else if (dimSets.contains(col)) {
                        newExtendRow.addValue(value);
                    } else if (value instanceof BigDecimal) {
                        newExtendRow.addValue(BigDecimal.ZERO);
                    } else if (value instanceof Date) {
                        newExtendRow.addValue(null);
                    } else {
                        newExtendRow.addValue("");
                    }
                }
            }
        }
    }

    /**
     * Script function that sets one ext field to the same value on every row in a scope and saves.
     * Rows are read with EntityInput as the default audit trail, the model must be enabled, and
     * the value is checked and converted for the field's data type. A null value skips conversion
     * and is allowed only when the field isn't required.
     */
    public static void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
                                   String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colNumber));
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        checkEnable(extendResultSet);
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            if (extField.getId() != node.getId()) {
                continue;
            }
            if (value == null) {
                break;
            }
            String dataType = extField.getDataType();
            // Enum items whose datatype code is 1, 5 or 2 take numeric values matched by
            // compareTo, and code 4 takes dates matched by day. For other codes the value must be
            // one of the enum strings or blank. An enum field without an item id is not checked.
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                if (extField.getEnumItemId() != 0L) {
                    Object finalValue = value;
                    DynamicObject object = ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                    DynamicObjectCollection dyos = ThreadCache.get("enumvalue|" + outline.getModelNum() + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                    List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                        }
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                                // Once a date string matches an enum value, it is stored as the
                                // parsed Date.
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colNumber));
                        }
                    } else if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colNumber));
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields accept only String values, with no conversion.
                if (!(value instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                // A date string is converted through getDateByDateStr; a Date is kept as it is.
                if (value instanceof String) {
                    try {
                        value = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else {
                // Every other data type is numeric: the value must be a Number and is stored as a
                // BigDecimal built from its text.
                if (!(value instanceof Number)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
                value = new BigDecimal(value.toString());
            }
        }
        checkMustInputAndSame(extendResultSet, value, node.getId(), colNumber);
        // Each row id gets the one column set to value.
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colNumber, value);
            }
        }
        // save writes the update values kept on the result set.
        extendResultSet.setUpdateValues(updateValues);
        extendResultSet.save();
    }

    /**
     * Sets one field on the equity data of an investor, investee and ownership type. If the
     * queried data already has a row for the field, it is saved with that row's data type and id;
     * otherwise a new column is built from the field definition. When the field is neither in the
     * data nor in the model, nothing is saved.
     */
    public static void setInvestColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
                                         String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg,
                                         String ownType, boolean isCustomed) {
        ScriptMemberExtDimensionNode node = extDimensionNodeMap.get(colNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colNumber));
        }
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.EMPTY_MAP);
        DynamicObject accDy = null;
        // The result set is freshly queried here, so it is read from the start without a rewind.
        while (invEDResultSet.next()) {
            if (colNumber.equals(invEDResultSet.getExtendMember())){
                accDy = invEDResultSet.getRow();
                break;
            }
        }
        InvEDSaveComInfo edSaveComInfo = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed);
        if (accDy != null) {
            String accDataType = accDy.getString("datatype");
            String valueField = InvExtDataSaveService.getValueField(accDataType);
            value = getNewColValue(value, valueField);
            EDColumn edColumn = new EDColumn(colNumber, accDataType, value);
            edColumn.setId(accDy.getLong("id"));
            edSaveComInfo.setCols(new EDColumn[]{edColumn});
            InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
        } else {
            FieldEntry entry = extendsModel.getFieldEntryByNumber(colNumber);
            if (entry != null) {
                String type = entry.getExtField().getDataType();
                // Data type 6 is stored by its mapped column: dateext as 4, numext as 2 and
                // anything else as 3, the same mapping insertInvestRow uses.
                if (type.equals("6")) {
                    if (entry.getExtField().getMapped().contains("dateext")) {
                        type = "4";
                    } else if (entry.getExtField().getMapped().contains("numext")) {
                        type = "2";
                    } else {
                        type = "3";
                    }

                }
                String valueField = InvExtDataSaveService.getValueField(type);
                value = getNewColValue(value, valueField);
                EDColumn edColumn = new EDColumn(colNumber, type, value);
                edSaveComInfo.setCols(new EDColumn[]{edColumn});
                InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
            }
        }
    }

    /**
     * Checks a value against a storage column kind and converts it. numext needs a Number and
     * returns a BigDecimal, so Integer 5 becomes BigDecimal 5. dateext takes a Date or a string
     * parsed by getDateByDateStr. Any other kind needs a String.
     */
    private static Object getNewColValue(Object value, String valueField) {
        if (valueField.equals("numext")) {
            if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
            value = new BigDecimal(value.toString());
        } else if (valueField.equals("dateext")) {
            if (value instanceof String) {
                try {
                    value = getDateByDateStr((String) value, ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                } catch (ParseException e) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        } else {
            if (!(value instanceof String)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        }
        return value;
    }

    /**
     * Only a null new value is checked; it throws when the field with colId is required.
     */
    private static void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId) {
                    if (extField.getIsNecessary()) {
                        throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_26", "fi-bcm-business"), colNum));
                    }
                }
            }
        }
    }

    /**
     * Writes are allowed only when the model's enable flag is "1".
     */
    private static void checkEnable(ExtendResultSet extendResultSet) {
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

    private static void checkEnable(ExtendsModel extendsModel) {
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }


    /**
     * Checks and converts one insertRow value for an ext field, as setColValue does, but with
     * messages naming the model and the value. Numeric enum items also accept zero, and non-enum
     * numeric fields accept only Integer, Double or BigDecimal. Returns the converted value, or
     * the input when no conversion applies.
     */
    private static Object checkInsertRowDataType(String extModelNum, long modelId, ExtField extField, Object value) {
        Object newObj = value;
        String dataType = extField.getDataType();
        if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            if (extField.getEnumItemId() != 0L) {
                Object finalValue = value;
                DynamicObject object = ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                qf.and(new QFilter("model", "=", modelId));
                DynamicObjectCollection dyos = ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(modelId) + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());
                if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                    // The zero test sits inside the filter, so 0 passes only when the item has at
                    // least one enum value.
                    Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0
                            || new BigDecimal(finalValue.toString()).equals(BigDecimal.ZERO)).findFirst();
                    if (!first.isPresent()) {
                        throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                    }
                    newObj = new BigDecimal(value.toString());
                } else if (object.getString("datatype").equals("4")) {
                    try {
                        if (value instanceof Date) {
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                        } else if (value instanceof String) {
                            Date tempDate = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value));
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                            newObj = tempDate;
                        } else {
                            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                        }
                    } catch (ParseException e) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, extField.getNumber()));
                    }
                } else if (!enumValues.contains(value.toString())) {
                    // A value outside the enum list is rejected only when it isn't blank.
                    if (value.toString().trim().length() > 0) {
                        throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, extField.getNumber()));
                    }
                }
            }
        } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
            if (!(value instanceof String)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            if (value instanceof String) {
                try {
                    newObj = getDateByDateStr((String) value, getFieldTypeNotMatchExpStr(extModelNum, value));
                } catch (ParseException e) {
                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else {
            if (!(value instanceof Integer) && !(value instanceof Double) && !(value instanceof BigDecimal)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        }
        return newObj;
    }

    /**
     * Builds the type-mismatch message from the model number and the rejected value.
     */
    private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue) {
        return String.format(ResManager.loadKDString("%1$s模型的save方法，保存数据[%2$s]，与字段数据类型不匹配。", "ScriptBuiltinExtHelper_23", "fi-bcm-business"), extModelNum, fielValue);
    }

    /**
     * Parses a date string in one of three forms. With CJK characters it splits on them and needs
     * exactly three numeric parts for year, month and day, giving midnight local time. A trailing
     * character after the day leaves no extra part, because split drops trailing empty strings. A
     * string with "/" is read as yyyy/MM/dd; anything else goes to DateTimeUtils, after parseUTC
     * when it contains "T". description is the message thrown for a wrong part count.
     */
    public static Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            String[] split = value.split("[一-龥]");
            if (split.length != 3) {
                throw new BizRuleException(description);
            }
            int year = Integer.parseInt(split[0]);
            // Calendar months start at 0, hence the minus one.
            int month = Integer.parseInt(split[1]) - 1;
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            if (value.contains("T")) {
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * Lays out a new row in the result set's column order, taking each column's value from
     * valueMap by name. Missing columns become null, and numbers become BigDecimal through their
     * text, which the unique-key builder in buildSaveCommand relies on when it casts.
     */
    private static List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        List<Object> values = new LinkedList<>();
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            Object value = valueMap.get(colMetaData.getMdName());
            if (value instanceof Number) {
                values.add(new BigDecimal(value.toString()));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Adds one row to saveCommand, either as an update of an existing row or as a new row, and
     * returns true for an update. The unique-checked columns form a key such as "E1|10.5|" for
     * Entity E1 and a unique amount of 10.50, with null or empty values written as null. With no
     * unique columns the row is always added as new; otherwise it updates the existing row with
     * the same key.
     */
    private static boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet, List<Object> values, SaveCommand saveCommand) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        String[] extSelects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        saveCommand.setCols(extSelects);
        saveCommand.setDims(dimselects);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        StringBuilder tarRow = new StringBuilder();
        int colIndex;
        for (EDColumn colMetaData : colMetaDatas) {
            Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
            colIndex = colMetaData.getColIndex();
            Object tarValue = values.get(colIndex);
            if (isUnique) {
                if (tarValue == null) {
                    tarRow.append("null").append("|");
                } else if (tarValue instanceof Number) {
                    tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                } else {
                    tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                }
            }
        }
        boolean isUpdate = false;
        if (StringUtils.isEmpty(tarRow.toString())) {
            List<String> dimValues;
            List<Object> extValues;
            // values begin with the dimension columns, so the first dimselects.length entries are
            // the dimension members and the rest are ext values.
            dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
            extValues = values.subList(dimselects.length, values.size());
            saveCommand.addValue(extValues.toArray(new Object[0]), dimValues.toArray(new String[0]));
        } else {
            EDRow[] rows = extendResultSet.getEdResultSet().getRows();
            // Each stored row's key is built the same way as the new row's key, so equal keys mean
            // the same unique values.
            Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
            for (EDRow row : rows) {
                StringBuilder temp = new StringBuilder();
                List<Object> rowValues = row.getValues();
                for (EDColumn colMetaData : colMetaDatas) {
                    Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
                    colIndex = colMetaData.getColIndex();
                    Object tarValue = rowValues.get(colIndex);
                    if (isUnique) {
                        if (tarValue == null) {
                            temp.append("null").append("|");
                        } else if (tarValue instanceof Number) {
                            temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                        } else {
                            temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                        }
                    }
                }
                srcRows.put(temp, row);
            }
            Optional<StringBuilder> first = srcRows.keySet().stream().filter(row -> row.toString().contentEquals(tarRow)).findFirst();
            isUpdate = first.isPresent();
            if (isUpdate) {
                EDRow edRow = srcRows.get(first.get());
                List<Object> finalValues = new LinkedList<>();
                List<Object> oldValues = edRow.getValues();
                List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
                for (EDColumn col : cols) {
                    colIndex = col.getColIndex();
                    Object oldValue = oldValues.get(colIndex);
                    Object newValue = values.get(colIndex);
                    // For an update, null new values keep the stored value, so insertRow can
                    // change some fields and leave the rest.
                    if (newValue == null) {
                        finalValues.add(oldValue);
                    } else {
                        finalValues.add(newValue);
                    }
                }
                List<String> dimValues = finalValues.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
                saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(new Object[0]), dimValues.toArray(new String[0]));
            } else {
                List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = values.subList(dimselects.length, values.size());
                saveCommand.addValue(extValues.toArray(new Object[0]), dimValues.toArray(new String[0]));
            }
        }
        return isUpdate;
    }

    /**
     * Script function that adds one row, or several when values is an Object[][], to a SaveCommand
     * without saving. Each row goes through getSaveCommand and is merged into oldSaveCommand. The
     * first becomes oldSaveCommand when none was passed; later ones add their updates and new rows
     * to it. Passing the previous command lets each new row drop pending rows with the same unique
     * key. With null values nothing is added, but the column list and model are still validated.
     */
    public static SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
        if (values instanceof Object[][]) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, ((Object[][]) values)[0], extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                oldSaveCommand = saveCommand;
            } else {
                // putAll means a later update for the same stored row id replaces an earlier one.
                oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand.getValue());
            }
            // Row 0 was handled above, so the loop starts at 1.
            for (int i = 1; i < values.length; i++) {
                SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, ((Object[][]) values)[i], extendResultSet, false, oldSaveCommand);
                oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand1.getValue());
            }
        } else if (values != null) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                return saveCommand;
            }
            oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
            oldSaveCommand.getValue().addAll(saveCommand.getValue());
        }
        return oldSaveCommand;
    }

    /**
     * Copies rows of a model from a source dimension combination into the current context under a
     * target audit trail. tarATCode must contain "@", and the part after its first "@" must be an
     * AuditTrail member. ctxDimStr gives the source members, with AuditTrail defaulting to the
     * target. At least one source member must differ from the target combination. Existing target
     * rows are replaced: with no source rows they are deleted at once, otherwise overwrite
     * combines the deletion with the insert.
     */
    public static void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        if (!tarATCode.contains("@")) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business"));
        }
        String[] split = tarATCode.split("@", 2);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", split[1]);
        if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business"));
        }
        String tarATMembrNumber = split[1];
        Map<String, String> shortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        Map<String, String> srcDimMap = splitDimStr2Map(outline.getModelNum(), ctxDimStr, shortNum2NumMap);
        srcDimMap.forEach((k, v) -> {
            if (MemberReader.findMemberByNumber(outline.getModelNum(), k, v) == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数指定的维度成员不存在", "ScriptBuiltinExtHelper_49", "fi-bcm-business"));
            }
        });
        HashMap<String, String> ctxDimMap = new HashMap<>(16);
        outline.getComputingContext().getScopeItems().forEach((k, v) ->
                ctxDimMap.put(k, v.p2));
        // The target combination is the context with AuditTrail replaced by the target member.
        ctxDimMap.put("AuditTrail", tarATMembrNumber);
        srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
        if (isSameDimensions(srcDimMap, ctxDimMap)) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且必须至少有一个上下文维度成员与当前上下文维度成员不一致", "ScriptBuiltinExtHelper_48", "fi-bcm-business"));
        }
        Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
        srcDimMap.forEach((k, v) -> {
            ArrayList<Object> values = new ArrayList<>(1);
            values.add(v);
            XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, IN, values);
            xdmFilters.add(filter);
        });
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
        xdmScopeInfo.setExtendsmodelNumber(dataModelNum);
        Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
        ArrayList<Object> values = new ArrayList<>(1);
        values.add(tarATMembrNumber);
        xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", IN, values));
        XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
        delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);
        ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[]{xdmScopeInfo}, 1, outline);
        if (xdmSet.getEdResultSet().getRows().length < 1) {
            // With nothing to copy, the target rows are still cleared, immediately.
            delRows(outline, dataModelNum, delXdmScopeInfo, true);
            return;
        }
        String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
        Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(), tarATMembrNumber);
        // Deletion is only prepared here; overwrite applies it together with the inserts.
        Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
        SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
        overwrite(outline, delParms, saveCommand);
    }

    /**
     * Names of the source columns other than context dimensions, comma-joined in the same order
     * buildInsertRowParam uses for its values; empty when there are no rows.
     */
    private static String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        if (rows == null || rows.length < 1) {
            return "";
        }
        return rows[0].getMetaData().getColMetaDatas().stream().map(EDColumn::getMdName).filter(mdName -> !dimKeys.contains(mdName)).collect(Collectors.joining(","));
    }

    /**
     * Turns source rows into insertRow value arrays: context dimension columns are dropped and the
     * AuditTrail column gets the target member. For example, with columns [Entity, AuditTrail,
     * amt] and only Entity in the context, the row [E1, A1, 5] becomes [tarAT, 5]. The caller has
     * already checked that there is at least one row.
     */
    private static Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        ArrayList<Object[]> params = new ArrayList<>(rows.length);
        Set<Integer> indexSet = new HashSet<>(10);
        int ATIndex = -1;
        int index = 0;
        for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
            if (dimKeys.contains(c.getMdName())) {
                indexSet.add(index);
            }
            if (c.getMdName().equals("AuditTrail")) {
                ATIndex = index;
            }
            index++;
        }
        List<Object> values;
        List<Object> filterValues;
        for (EDRow row : rows) {
            values = row.getValues();
            filterValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                if (!indexSet.contains(i)) {
                    if (i == ATIndex) {
                        filterValues.add(tarAT);
                    } else {
                        filterValues.add(values.get(i));
                    }
                }
            }
            params.add(filterValues.toArray());
        }
        return params.toArray(new Object[][]{});
    }

    /**
     * Parses "dim@member" or "dim.member" pairs into a dimension -> member map, translating short
     * numbers as createConditionMap does.
     */
    private static Map<String, String> splitDimStr2Map(String modelNum, String dimStr, Map<String, String> shortNum2NumMap) {
        String[] splits = dimStr.split(",");
        HashMap<String, String> dimNumMap = new HashMap<>(splits.length);
        for (String split : splits) {
            String comma = "";
            if (split.contains("@")) {
                comma = "@";
            } else if (split.contains(".")) {
                comma = "\\.";
            }
            if (StringUtils.isEmpty(comma)) {
                throw new RuntimeException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltinExtHelper_9", "fi-bcm-business"));
            }
            String[] dimAndMem = split.split(comma);
            String dim = dimAndMem[0];
            String mem = dimAndMem[1];
            if (shortNum2NumMap.containsKey(dim)) {
                dimNumMap.put(shortNum2NumMap.get(dim), mem);
            } else if (shortNum2NumMap.containsValue(dim)) {
                dimNumMap.put(dim, mem);
            } else {
                throw new KDBizException(ResManager.loadKDString("维度不存在。", "ScriptBuiltinExtHelper_10", "fi-bcm-business"));
            }
        }
        return dimNumMap;
    }

    /**
     * True when every source dimension has the same member in the context; an empty source map
     * counts as the same.
     */
    private static boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
        for (Map.Entry<String, String> entry : srcDimMap.entrySet()) {
            if (!ctxDimMap.containsKey(entry.getKey()) || !ctxDimMap.get(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Script function that adds field values to the pending equity save command for an investor,
     * investee and ownership type, without saving. columns lists field numbers, and a null values
     * array sets every listed field to null. A command already in saveCommands is reused when its
     * model, invest org, shareholder, type and category match investedOrg, investOrg and the other
     * arguments; otherwise a new one is made and appended. Columns are merged by name over the
     * command's existing ones, and a column that matches stored data gets that row's id, so it
     * updates.
     */
    public static void insertInvestRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        if (columns == null) {
            throw new BizRuleException(ResManager.loadKDString("拓展字段必须指定", "ScriptBuiltinExtHelper_45", "fi-bcm-business"));
        }
        String[] colNums = columns.split(",");
        // Null values become an array of nulls of the same length, so the length check below
        // passes.
        values = values == null ? new Object[colNums.length] : values;
        if (colNums.length != values.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"), extendsModel.getNumber()));
        }
        Map<String, String> colTypeMap = new HashMap<>(16);
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            colTypeMap.put(extField.getNumber(), extField.getDataType());
            // Data type 6 is resolved by the mapped column: dateext to 4, numext to 2 and anything
            // else to 3.
            if (extField.getDataType().equals("6")) {
                if (extField.getMapped().contains("dateext")) {
                    colTypeMap.put(extField.getNumber(), "4");
                } else if (extField.getMapped().contains("numext")) {
                    colTypeMap.put(extField.getNumber(), "2");
                } else {
                    colTypeMap.put(extField.getNumber(), "3");
                }
            }
        }
        int index = 0;
        for (String colNum : colNums) {
            String type = colTypeMap.get(colNum);
            if (type == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"), colNum));
            }
            // Null values stay null; others are checked and converted for the column kind of their
            // type.
            values[index] = values[index] == null ? null :
                    getNewColValue(values[index], InvExtDataSaveService.getValueField(type));
            index++;
        }
        Object[] finalValues = values;
        InvEDSaveComInfo saveCommand = null;
        if (saveCommands.size() != 0) {
            for (InvEDSaveComInfo command : saveCommands) {
                if (command.getDatamodel().equals(extendsModel.getNumber())
                        && command.getInvestOrg().equals(investedOrg)
                        && command.getSharehold().equals(investOrg)
                        && command.getRelationType().equals(ownType)
                        && (isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode())
                        || !isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.relation.getCode()))) {
                    saveCommand = command;
                    break;
                }
            }
            if (saveCommand == null) {
                saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed);
            }
        } else {
            saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed);
        }
        // Equity data is cached per thread by model, both orgs, type and flag, so several
        // insertInvestRow calls in one request query it once.
        InvEDResultSet invEDResultSet = ThreadCache.get("queryInvestData|" + extendsModel.getNumber() + "|" + investOrg + "|" + investedOrg + "|" + ownType + "|" + isCustomed,
                () -> ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.EMPTY_MAP));
        Map<String, Long> oldDataMap = new HashMap<>(16);
        // An earlier call may have read through the cached result set, so it is rewound before
        // reading.
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            oldDataMap.put(invEDResultSet.getExtendMember(), invEDResultSet.getRow().getLong("id"));
        }
        Map<String, EDColumn> olds = new HashMap<>(16);
        if (!ArrayUtils.isEmpty(saveCommand.getCols())) {
            for (EDColumn col : saveCommand.getCols()) {
                olds.put(col.getMdName(), col);
            }
        }
        IntStream.range(0, colNums.length).forEach(index1 -> {
            EDColumn edColumn = new EDColumn(colNums[index1], colTypeMap.get(colNums[index1]), finalValues[index1]);
            if (oldDataMap.containsKey(colNums[index1])) {
                edColumn.setId(oldDataMap.get(colNums[index1]));
            }
            // A column given again replaces the earlier one of the same name in the command.
            olds.put(edColumn.getMdName(), edColumn);
        });
        saveCommand.setCols(olds.values().toArray(new EDColumn[0]));
        // Added only when newly made; a reused command is already in the list.
        if (!saveCommands.contains(saveCommand)) {
            saveCommands.add(saveCommand);
        }
    }

    /**
     * Delegates to ExtDataServiceHelper with the ids and clear command from delRows and the
     * command holding the new rows.
     */
    private static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
    }

    /**
     * Persists a SaveCommand built by insertRow.
     */
    public static void save(IOutline outline, SaveCommand saveCommand) {
        ExtDataServiceHelper.saveData(saveCommand);
    }

    /**
     * Persists the equity save commands gathered by insertInvestRow.
     */
    public static void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        InvExtDataServiceHelper.saveData(saveCommand);

    }

    /**
     * Builds one row from colNumbers and values, then appends that same row array count more times
     * before saving, so count 3 saves four rows. getSaveCommand with isBatch set rejects any
     * unique-checked field.
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId, String colNumbers, Object[] values, int count) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);
        SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);
        List<Object[]> value = saveCommand.getValue();
        // A dimension member with label or dynamic storage gives an empty command, and then
        // nothing is copied or saved.
        if (!value.isEmpty()) {
            Object[] one = value.get(0);
            for (int i = 0; i < count; i++) {
                value.add(one);
            }
        }
        ExtDataServiceHelper.saveData(saveCommand);
    }

    /**
     * Builds the SaveCommand for one insertRow row. Column numbers may be dimensions, by short or
     * full number, or ext fields. Dimension values must be existing member numbers, and a member
     * with label or dynamic storage skips the row through an empty command. Context dimensions
     * can't be set, every required field needs a value, and ext values are checked by type.
     * AuditTrail and Entity default to EntityInput and the context entity.
     */
    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values, ExtendResultSet extendResultSet, boolean isBatch, SaveCommand oldSaveCommand) {
        Map<String, Object> valueMap = new HashMap<>(8);
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        String[] split = colNumbers.split(",");
        if (split.length != values.length) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"), extendResultSet.getExtendsModel().getNumber()));
        }
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        for (int i = 0; i < split.length; i++) {
            String dimNumber = split[i];
            Object dimValue = values[i];
            if (shortNums.containsKey(dimNumber)) {
                dimNumber = shortNums.get(dimNumber);
            }
            // After translation a dimension number is one of the map's values; anything else is
            // treated as a field number.
            if (shortNums.containsValue(dimNumber)) {
                valueMap.put(dimNumber, dimValue);
                if (dimValue != null) {
                    if (!(dimValue instanceof String)) {
                        throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。", "ScriptBuiltinExtHelper_26", "fi-bcm-business"));
                    }
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimValue.toString());
                    if (member == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new BizRuleException(ResManager.loadKDString("维度成员不存在。", "ScriptBuiltinExtHelper_27", "fi-bcm-business"));
                    }
                    if (member.getStorageType() == StorageTypeEnum.LABEL || member.getStorageType() == StorageTypeEnum.DYNAMIC) {
                        return new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
                    }
                }
            } else {
                valueMap.put(dimNumber, dimValue);
            }
        }
        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (String dimKey : valueMap.keySet()) {
            // Context dimensions are fixed by the computing context and may not be set by a row.
            if (contextDims.contains(dimKey)) {
                throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。", "ScriptBuiltinExtHelper_28", "fi-bcm-business"));
            }
        }
        Map<String, Boolean> uniqueMap = new HashMap<>(16);
        List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
        valueMap.forEach((field, value) -> {
            Optional<FieldEntry> optional = fieldEntry.stream().filter(entry -> entry.getNumber().equals(field)).findFirst();
            if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"), field));
            }
        });
        for (FieldEntry entry : fieldEntry) {
            if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("%s模型的insertRow方法中指定的字段缺失必录字段。", "ScriptBuiltinExtHelper_29", "fi-bcm-business"), extendResultSet.getExtendsModel().getNumber()));
            }
            if (valueMap.containsKey(entry.getNumber())) {
                Object value = valueMap.get(entry.getNumber());
                if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
                    if (value != null) {
                        Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(), entry.getExtField(), value);
                        valueMap.put(entry.getNumber(), newValue);
                    }
                }
            }
            // Each field's unique-check flag becomes part of the key buildSaveCommand matches rows
            // on.
            uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
        }
        // When any field is unique-checked, AuditTrail and Entity join the key, so the same values
        // under another audit trail or entity count as a different row.
        boolean think = uniqueMap.containsValue(Boolean.TRUE);
        uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
        uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);
        valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        String entity = outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p2;
        valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(),  entity);
        if (isBatch) {
            for (Boolean isUnique : uniqueMap.values()) {
                if (isUnique) {
                    throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。", "ScriptBuiltinExtHelper_30", "fi-bcm-computing"));
                }
            }
        }
        SaveCommand saveCommand = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
        boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand);
        // Only new rows are checked against earlier pending rows; an update targets a stored row
        // by id.
        if (oldSaveCommand != null && !isUpdate) {
            doubleCheckUnique(oldSaveCommand, uniqueMap, saveCommand);
        }
        return saveCommand;
    }

    /**
     * 第二次批量插入数据---- 要校验第一次跟第二次是否有重复的数据
     *
     * @param oldSaveCommand 第一次 批量插入的数据
     * @param uniqueMap      字段是否做唯一性校验
     * @param saveCommand    新增的数据
     */
    private static void doubleCheckUnique(SaveCommand oldSaveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand) {
        String[] commandCols = oldSaveCommand.getCols();
        String[] commandDims = oldSaveCommand.getDims();
        // Positions of unique columns in a pending row, counted as columns first and then
        // dimensions. For example, cols [a, b] and dims [Entity, AuditTrail] with b and Entity
        // unique give positions 1 and 2.
        List<Integer> uniqueIndex = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < commandCols.length; i++) {
            String commandCol = commandCols[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandCol))) {
                uniqueIndex.add(index + i);
            }
        }
        index = commandCols.length;
        for (int i = 0; i < commandDims.length; i++) {
            String commandDim = commandDims[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandDim))) {
                uniqueIndex.add(index + i);
            }
        }
        if (CollectionUtils.isEmpty(uniqueIndex)) {
            return;
        }
        Set<String> uniqueRowValue = new HashSet<>();
        // Keys of the new rows, such as "7|E1" for a row [x, 7, E1, AT]; rows shorter than the
        // column and dimension count are skipped.
        saveCommand.getValue().forEach(row -> {
            if (row.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index1 -> stringJoiner.add(String.valueOf(row[index1])));
                uniqueRowValue.add(stringJoiner.toString());
            }
        });

        // Earlier pending rows with the same key are removed, so the newer row replaces them.
        Iterator<Object[]> iterator = oldSaveCommand.getValue().iterator();
        while (iterator.hasNext()) {
            Object[] cols = iterator.next();
            if (cols.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index1 -> stringJoiner.add(String.valueOf(cols[index1])));
                if (uniqueRowValue.contains(stringJoiner.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Variant with no earlier pending rows, so no cross-call duplicate check runs.
     */
    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values, ExtendResultSet extendResultSet, boolean isBatch) {
        return getSaveCommand(outline, colNumbers, values, extendResultSet, isBatch, null);
    }

    /**
     * Validates the column list, which must be non-empty and free of Chinese characters. It then
     * reads the model's rows for the current context with an empty scope and EntityInput as audit
     * trail; new rows are matched against these for updates. The model must be enabled.
     */
    private static ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
        if (StringUtils.isEmpty(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("字段编码不能为空。", "ScriptBuiltinExtHelper_31", "fi-bcm-business"));
        }
        if (ExpCommonValidateUtil.isContainChinese(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("表达式中包含中文字符。", "ScriptBuiltinExtHelper_24", "fi-bcm-business"));
        }
        ExtendResultSet extendResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "EntityInput");
        checkEnable(extendResultSet);
        return extendResultSet;
    }

    /**
     * Script function that deletes the rows in scope right away.
     */
    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        delRows(outline, datamodelNum, xdmScopeInfo, true);
    }

    /**
     * Finds the stored rows in scope and returns their ids with a clear command copied from the
     * query command; the command is null when nothing matched. The scope may not name context
     * dimensions, since the context fixes them. With isRealTime the rows are deleted here;
     * otherwise the caller passes the pair to overwrite.
     */
    private static Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean isRealTime) {
        if (xdmScopeInfo == null) {
            throw new BizRuleException(ResManager.loadKDString("模型范围不能为空。", "ScriptBuiltinExtHelper_32", "fi-bcm-business"));
        }
        Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
            if (outLineDims.contains(xdmFilter.getName())) {
                throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。", "ScriptBuiltinExtHelper_33", "fi-bcm-business"));
            }
        }
        // The leaves of ATTotal are the default audit trail, so rows under any leaf are included
        // unless the scope narrows AuditTrail.
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
        checkEnable(extendResultSet);
        List<Long> deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows()).map(EDRow::getPkId).collect(Collectors.toList());
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        SaveCommand clearCommand = null;
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            clearCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(), queryCommand.getDatamodel());
            clearCommand.setFixDim(queryCommand.getFixDims());
            clearCommand.setParentOrg(queryCommand.getParentOrg());
            clearCommand.setDims(queryCommand.getDimselects());
            clearCommand.setCols(queryCommand.getExtselects());
        }
        if (isRealTime && clearCommand != null) {
            ExtendService.deleteDataBySaveInfo(deleteIds, clearCommand);
        }
        return Pair.onePair(deleteIds, clearCommand);
    }

    /**
     * Script function that deletes every stored equity row of the investor, investee and ownership
     * type right away.
     */
    public static void delInvestRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.EMPTY_MAP);
        List<Long> ids = new ArrayList<>(10);
        while (invEDResultSet.next()) {
            ids.add(invEDResultSet.getId());
        }
        if (!ids.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(ids);
        }
    }


    /**
     * Sums a numext field over the rows in scope. Query results are cached per thread under a key
     * made of the model, the data model, the entity's parent and number, and the scenario, year,
     * period, currency and process members, then looked up by equivalent scope. "in" filters with
     * ALLOW_IN_MAX_AMOUNT or more values are taken out of the scope before the lookup and applied
     * to each row in memory, so calls that differ only in those filters share cached rows.
     */
    public static BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        ExtField extField = extendsModel.getFieldEntryByNumber(number).getExtField();
        if (!extField.getMapped().contains("numext")) {
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取合计数", "ScriptBuiltinExtHelper_34", "fi-bcm-business"), number));
        }
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);
        String cacheKey = new StringJoiner("|")
                .add(outline.getModelNum())
                .add(dataModelNum)
                .add(entityNode.getParent().getNumber())
                .add(entityNode.getNumber())
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Currency.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2)
                .toString();
        Map<XDMScopeInfo, ExtendResultSet> cacheMap = ThreadCache.get(cacheKey, HashMap::new);
        Map<String, Set<Object>> bigMembersInData = getBigMembersInData(xdmScopeInfo);
        if (!bigMembersInData.isEmpty()) {
            // This edits the caller's scope object and removes those filters from it.
            xdmScopeInfo.getXdmFilters().removeIf(filter -> bigMembersInData.containsKey(filter.getName()));
        }
        ExtendResultSet extendResultSet = getSameScopeResult(cacheMap, xdmScopeInfo);
        if (extendResultSet == null) {
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            cacheMap.put(xdmScopeInfo, extendResultSet);
        }
        BigDecimal sum = BigDecimal.ZERO;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        Map<String, String> memberToFieldMap = getMemberToFieldMap(outline.getModelNum());
        out:
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            for (Map.Entry<String, Set<Object>> entry : bigMembersInData.entrySet()) {
                String key = entry.getKey();
                Set<Object> valueSet = entry.getValue();
                // A large filter is applied only when the column named by its dimension's storage
                // field is found in the result metadata; a row that fails any applied filter is
                // skipped.
                if (metaData.getColIndex(memberToFieldMap.get(key)) >= 0) {
                    if (!valueSet.contains(values.get(metaData.getColIndex(memberToFieldMap.get(key))))) {
                        continue out;
                    }
                }
            }
            sum = sum.add((BigDecimal) values.get(metaData.getColIndex(number)));
        }
        return sum;
    }

    /**
     * 判断作用域一致的缓存
     *
     * @param resultSetMap  缓存
     * @param xdmScopeInfo  其他作用域
     * @return ExtendResultSet
     */
    private static ExtendResultSet getSameScopeResult(Map<XDMScopeInfo, ExtendResultSet> resultSetMap, XDMScopeInfo xdmScopeInfo) {
        // Scans the cache linearly for a scope with the same filters.
        for (Map.Entry<XDMScopeInfo, ExtendResultSet> entry : resultSetMap.entrySet()) {
            XDMScopeInfo src = entry.getKey();
            if (isSameXDMScope(src, xdmScopeInfo)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Two scopes match when they have the same number of filters and each filter of src has a
     * filter in the other scope with the same name, condition and value set; order doesn't matter.
     */
    private static boolean isSameXDMScope(XDMScopeInfo src, XDMScopeInfo xdmScopeInfo) {
        if (src.getXdmFilters().size() == xdmScopeInfo.getXdmFilters().size()) {
            for (XDMDimensionFilterItem filter : src.getXdmFilters()) {
                Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(item -> item.getName().equals(filter.getName()) &&
                        item.getCondition().equals(filter.getCondition()) && isSaveValue(filter.getValues(), item.getValues())).findFirst();
                if (!first.isPresent()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares value lists as sets, with null counting as empty, so [a, a, b] matches [b, a].
     */
    private static boolean isSaveValue(List<Object> src, List<Object> tar) {
        boolean res = false;
        Set<Object> srcSet = src == null ? new HashSet<>() : new HashSet<>(src);
        Set<Object> tarSet = tar == null ? new HashSet<>() : new HashSet<>(tar);
        if (srcSet.size() == tarSet.size() && srcSet.containsAll(tarSet)) {
            return true;
        }
        return res;
    }

    /**
     * Returns the field's value for each row in scope, in row order, with dates formatted as
     * yyyy/MM/dd text.
     */
    public static Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
        Object[] results = new Object[extendResultSet.getEdResultSet().getRows().length];
        int count = 0;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            results[count] = values.get(metaData.getColIndex(number));
            if (values.get(metaData.getColIndex(number)) instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                results[count] = dateFormat.format((Date) results[count]);
            }
            count++;
        }
        return results;
    }

    /**
     * Reads one field from the equity data of an investor, investee and ownership type. The type
     * must be given. Without isCustomed it must be a key of OWNER_TYPE_MAP; with it, it must be a
     * change-type number of the model. The first row for the field gives the value. A null value
     * becomes zero unless the row's type is text, date or enum, and null is returned when no row
     * matches.
     */
    public static Object getInvestColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
        investMethodParamValidate("getColValue", outline, investOrg, investedOrg, ownType);
        if (ownType == null || (!isCustomed && !ScriptBuiltinInvokeHelper.OWNER_TYPE_MAP.containsKey(ownType))) {
            throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                    "ScriptBuiltinExtHelper_50", "fi-bcm-business"));
        }
        if (isCustomed) {
            Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(MemberReader.findModelIdByNum(outline.getModelNum()));
            if (!invChangetypeModel.containsKey(ownType)) {
                throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                        "ScriptBuiltinExtHelper_50", "fi-bcm-business"));
            }
        }
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, dimMap);
        Object res = null;
        // Rewinds so that reading starts from the first row.
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            if (!invEDResultSet.getExtendMember().equals(number)) {
                continue;
            }
            res = invEDResultSet.getValue();
            DataTypeEnum typeEnum = DataTypeEnum.valueOfBy(invEDResultSet.getRow().getString("datatype"));
            if (res == null) {
                if (typeEnum != DataTypeEnum.TXT && typeEnum != DataTypeEnum.DATETP && typeEnum != DataTypeEnum.ENUMTP) {
                    res = BigDecimal.ZERO;
                }
            }
            break;
        }
        return res;
    }

    /**
     * Field numbers of an extended model in field entry order, cached per thread by model id.
     */
    public static List<String> getExtModelAllFieldNums(long extModelId) {
        return ThreadCache.get("getExtModelAllFieldNums" + extModelId, () -> {
            return new ExtendsModel(extModelId).getFieldEntry().stream().map(f -> f.get("number").toString()).collect(Collectors.toList());
        });
    }

    public static String getExtModelAllFieldNumStr(long extModelId) {
        return String.join(",", getExtModelAllFieldNums(extModelId));
    }

    /**
     * Checks that investOrg and investedOrg are existing leaf entities and that the context entity
     * is an existing non-leaf entity; methodName only fills the error messages.
     */
    private static void investMethodParamValidate(String methodName, IOutline outline, String investOrg, String investedOrg, String ownType) {
        String cube = outline.getModelNum();
        IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(cube, investOrg);
        if (invest == IDNumberTreeNode.NotFoundTreeNode || !invest.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business"), methodName));
        }
        IDNumberTreeNode invested = MemberReader.findEntityMemberByNum(cube, investedOrg);
        if (invested == IDNumberTreeNode.NotFoundTreeNode || !invested.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business"), methodName));
        }
        Long org = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        IDNumberTreeNode mergeOrg = MemberReader.findEntityMemberById(cube, org);
        if (mergeOrg == IDNumberTreeNode.NotFoundTreeNode || mergeOrg.isLeaf()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的所属组织必须为合并组织", "ScriptBuiltinExtHelper_46", "fi-bcm-business"), methodName));
        }
    }

}
