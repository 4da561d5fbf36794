/*
 * Static entry points for extended-analysis data. Queries, saves, deletes and overwrites are
 * handed to a new ExtDataQueryService, EDResultSet or ExtDataSaveService on each call, and no
 * state is kept between calls. The other methods are existence checks. They decide whether a
 * model, group, field member or dimension member has data in bcm_extenddata (group-grouped),
 * bcm_extenddata_bus or bcm_extenddata_inv, or is referenced by models and paper templates. The
 * class also builds per-organization exchange-rate maps for conversion, and has small helpers that
 * coerce values to BigDecimal and generate numbered column names.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 用途：拓展分析工具
 *
 */
public class ExtDataServiceHelper {

    /**
     * 用途：统一的分库入口,查询数据
     *
     * @param edCommandInfo
     * @return
     */
    public static DataSet queryDataset(EdQueryComInfo edCommandInfo) {
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        return extDataQueryService.queryDataset(edCommandInfo);
    }

    /**
     * 用途：结果集传进来，组装之后返回
     *
     * @param dynamicObjects
     * @param edCommandInfo
     * @return
     */
    public static EDResultSet fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        EDResultSet re = new EDResultSet();
        // populate is given rows that were already fetched, so no query runs here; queryData below
        // lets EDResultSet run the query itself.
        re.populate(dynamicObjects, edCommandInfo);
        return re;
    }

    /**
     * 用途：直接查询并组装返回
     *
     * @param edCommandInfo
     * @return
     */
    public static EDResultSet queryData(EdQueryComInfo edCommandInfo) {
        EDResultSet re = new EDResultSet();
        re.populate(edCommandInfo);
        return re;

    }

    /**
     * 用途：保存拓展分析数据
     *
     * @param saveComInfo
     * @return
     */
    public static long[] saveData(EDSaveComInfo saveComInfo) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        // The uniqueness check runs before the save service is called, so it is applied before
        // anything is written.
        ExtDataCheckHelper.uniquecheck(saveComInfo);
        return extDataSaveService.saveData(saveComInfo);
    }

    /**
     * 用途：根据保存样例（属性值都一样）删除数据
     *
     * @param saveComInfo
     * @return
     */
    public static int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
    }

    /**
     * Overload that passes the given primary keys along with the sample save info, so deletion can
     * be limited to those rows.
     */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(pkIds, saveComInfo);
    }

    /**
     * 用途：是否使用
     *
     * @param modelNum
     * @param extModelNums
     * @return
     */
    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums) {
        // The same model-number and data-model filter is used against both data tables, and the
        // result is true if either the group-grouped table or the business table has a matching
        // row.
        QFBuilder qb = new QFBuilder("modelnumber", "=", modelNum).add("datamodel", "in", extModelNums);
        return QueryServiceHelper.exists("bcm_extenddata", qb.toArray()) ||
                QueryServiceHelper.exists("bcm_extenddata_bus", qb.toArray());
    }

    /**
     * 用途：是否被模型引用或者纸任务模板引用（引用后面一定有数据）
     *
     * @param modelid
     * @param extModelIds
     * @return
     */
    public static Boolean isExtModelUsed(long modelid, List<Long> extModelIds) {
        QFBuilder qb = new QFBuilder("model", "=", modelid).add("extmodel", "in", extModelIds);
        // The paper-template filter matches only on extdimid, so any template referencing one of
        // these extended models counts, whatever business model it belongs to.
        QFBuilder qf = new QFBuilder("extdimid", "in", extModelIds);
        return QueryServiceHelper.exists("bcm_extmodelref", qb.toArray()) ||
                QueryServiceHelper.exists("bcm_papertemplate", qf.toArray());

    }

    /**
     * 用途：判断属性成员是否使用
     *
     * @param modelNum
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistDataOfExtMem(String modelNum, List<Long> extFieldMemIds) {
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        // Resolves in three steps: field member ids become extended-model ids through
        // bcm_extmodelfield, those ids become model numbers through bcm_extendsmodel, and the
        // numbers go to isExtModelExistData.
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        List<Long> fieldmapped = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", fieldmapped);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_extendsmodel", "number", new QFilter[]{qf});
        List<String> number = dys.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        return isExtModelExistData(modelNum, number);
    }

    /**
     * 用处：判定某个明细属性成员数据是否被使用
     *
     * @param modelNumber
     * @param extendsModelNumber
     * @param extFieldMemIds
     * @param grouptype
     * @return
     */
    public static Boolean isExistDataOfExtMemSpecific(String modelNumber, String extendsModelNumber, List<Long> extFieldMemIds, String grouptype) {
        // 属性成员id，grouptype
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel", "=", extendsModelNumber);
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped"); // textext
            QFilter qFilter = null;
            // The test for "has a value" depends on the column prefix. Text columns must be
            // non-empty, number columns non-zero and date columns non-null. For example, a field
            // mapped to "numext3" gives numext3 != 0.
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            }
            // Table choice comes from the grouptype parameter, not from the grouptype column read
            // above: "1" queries bcm_extenddata and any other value queries bcm_extenddata_bus.
            if ("1".equals(grouptype)) { //组分组
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            } else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            }
        }
        // Reached only when no field produced a hit, including when the id list matched no
        // structure rows.
        return false;
    }

    /**
     * 用处：判定某个明细维度成员数据是否被使用
     *
     * @param modelNumber
     * @param extendsModelNumber
     * @param oriDimFieldNums    原生维度的numbr，全大写
     * @param grouptype
     * @return
     */
    public static boolean isExistDataOfDimMemSpecific(String modelNumber, String extendsModelNumber, List<String> oriDimFieldNums, String grouptype) {
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("datamodel", "=", extendsModelNumber);
        for (String oriDimFieldNum : oriDimFieldNums) {
            QFilter qFilter;
            // For a custom dimension, the data column is the fieldmapped value stored on
            // bcm_dimension for this model and number. Otherwise the column name is the dimension
            // number lowercased.
            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(oriDimFieldNum))) { //自定义维度
                // The model is loaded again on each custom-dimension iteration, to get its id for
                // the bcm_dimension lookup.
                DynamicObject model = ModelUtil.getModel(modelNumber);
                QFilter modelQf = new QFilter("model", "=", model.getLong("id"));
                QFilter numberQf = new QFilter("number", "=", oriDimFieldNum);
                DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "fieldmapped",
                        new QFilter[]{modelQf, numberQf});
                qFilter = new QFilter(dim.getString("fieldmapped"), "!=", "");
            } else {
                qFilter = new QFilter(oriDimFieldNum.toLowerCase(), "!=", "");
            }
            if ("1".equals(grouptype)) { //组分组
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            } else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * 用途：明细属性成员被报表模型或者纸质任务模板使用之后，就不能删除或禁用
     *
     * @param modelId
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistReportQuoteOfExtMem(Long modelId, List<Long> extFieldMemIds) {
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        // With no extended model referencing these members, the method returns false without
        // running the reference checks.
        if (dynamicObject != null && dynamicObject.size() > 0) {
            List<Long> extmodelid = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
            return isExtModelUsed(modelId, extmodelid);
        } else {
            return false;
        }
    }

    /**
     * 用处：获取拓展分析多维维度字段列表
     *
     * @param param
     * @return
     */
    public static List<String> getExtMultiDimselects(ConvertExtParam param) {
        // p1 of the model pair is used as the model id; together with the extended-model number it
        // identifies one bcm_extendsmodel row.
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1)
                .and("number", "=", param.getExtModelNumber());
        DynamicObject extendsmodel = QueryServiceHelper.queryOne("bcm_extendsmodel",
                "id,number", qFilter.toArray());
        QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodel.getLong("id"));

        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim",
                "id,dimension.number", qb.toArray());

        // Returns the dimension numbers linked to that extended model, in query order.
        return extmodeldim.stream().map(s -> s.getString("dimension.number")).collect(Collectors.toList());
    }

    /**
     * 用处：获取拓展分析属性字段列表
     *
     * @param param
     * @return
     */
    public static List<String> getExtselects(ConvertExtParam param) {
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1)
                .and("number", "=", param.getExtModelNumber());
        DynamicObject extendsmodel = QueryServiceHelper.queryOne("bcm_extendsmodel",
                "id,number", qFilter.toArray());
        QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodel.getLong("id"));
        DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield",
                "id,extfield.number", qb.toArray());
        // Same lookup as getExtMultiDimselects, but it reads the field members linked through
        // bcm_extmodelfield.
        return extmodelfield.stream().map(s -> s.getString("extfield.number")).collect(Collectors.toList());
    }

    /**
     * 用处：获取所有币种的汇率表
     *
     * @param param
     * @return
     */

    public static Map<String, Map<String, BigDecimal>> getmemberRateMap(ConvertExtParam param) {
        // Keys are organization numbers and values are their source currency numbers.
        HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
        Map<String, Map<String, BigDecimal>> orgMemberRateMap = new HashMap<>(orgCurrencyMap.size());
        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, String> org : orgCurrencyMap.entrySet()) {
            String originCurrency = org.getValue();
            String orgNumber = org.getKey();
            try {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(param.getModel().p1), orgNumber);
                // Organizations that the member cache cannot find for this model are skipped and
                // get no entry in the result.
                if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                    continue;
                }
                long orgId = DimensionServiceHelper.getIdByNum("bcm_entitymembertree", param.getModel().p1, orgNumber);
                // Rates come for the parameter's scenario, year and period, converting the
                // organization's currency into the target currency.
                RateModel rate = ExchangeQueryService.queryExchange(param.getModel().p1, param.getScene().p1, param.getFy().p1, param.getPeriod().p1, orgId, originCurrency, param.getTargetCurrency());
                Map<String, String> numericcols = param.getNumericcols();
                Map<String, BigDecimal> memberRateMap = new HashMap<>(numericcols.size());
                // numericcols maps a column to its rate type. "1" means period-end rate and "2"
                // means average rate; empty or other values leave the column without a rate.
                Set<String> ratestr = Sets.newHashSet("1", "2");
                for (Map.Entry<String, String> member : numericcols.entrySet()) {
                    if (StringUtils.isEmpty(member.getValue())) {
                        continue;
                    }
                    if (!ratestr.contains(member.getValue())) {
                        continue;
                    }
                    switch (member.getValue()) {
                        case "1":
                            BigDecimal periodendRate = rate.getPeriodendRate();
                            // A zero rate is stored as zero, which also avoids dividing by zero.
                            // In multiply mode the rate is used as is; otherwise its reciprocal is
                            // taken with 15 decimals and rounding mode 4 (half up). For example, a
                            // rate of 8 in divide mode becomes 0.125000000000000.
                            BigDecimal myrate = BigDecimal.ZERO.compareTo(periodendRate) == 0 ? periodendRate : (rate.isMultiply() ? periodendRate : (BigDecimal.ONE.divide(periodendRate, 15, 4)));
                            memberRateMap.put(member.getKey(), myrate);
                            break;
                        case "2":
                            BigDecimal averageRate = rate.getAverageRate();
                            BigDecimal myrate2 = BigDecimal.ZERO.compareTo(averageRate) == 0 ? averageRate : (rate.isMultiply() ? averageRate : (BigDecimal.ONE.divide(averageRate, 15, 4)));
                            memberRateMap.put(member.getKey(), myrate2);
                            break;
                        default:
                            break;
                    }
                }
                // Each organization's entry maps column names to the rate to apply to that column.
                orgMemberRateMap.put(org.getKey(), memberRateMap);
            } catch (Exception e) {
                // A failure for one organization is recorded with its number and the exception
                // message.
                errorMsg.append(String.format(ResManager.loadKDString("组织 %1$s 拓展维折算： %2$s \n", "ExtDataServiceHelper_0", "fi-bcm-business", new Object[0]), orgNumber, e.getMessage()));
            }
            // This check is inside the loop, so the first failed organization throws at once and
            // later organizations are not processed.
            if (StringUtils.isNotEmpty(errorMsg.toString())) {
                throw new KDBizException(errorMsg.toString());
            }
        }
        return orgMemberRateMap;
    }

    /**
     * Converts a cell value to BigDecimal. BigDecimal is returned as is, String is parsed,
     * BigInteger is converted exactly, and other Numbers go through double, so 0.1f becomes
     * 0.10000000149011612. Null, unsupported types and unparseable strings give null.
     */
    public static BigDecimal getBigDecimal(Object value) {
        BigDecimal val = null;

        if (null != value) {
            try {
                if (value instanceof BigDecimal) {
                    val = (BigDecimal) value;
                } else if (value instanceof String) {
                    val = new BigDecimal((String) value);
                } else if (value instanceof BigInteger) {
                    val = new BigDecimal((BigInteger) value);
                } else if (value instanceof Number) {
                    val = BigDecimal.valueOf(((Number) value).doubleValue());
                } else {
                    return null;
                }
                return val;
            } catch (Exception e) {
                return null;
            }
        }
        return val;
    }

    /**
     * Builds the names prefix1 to prefixN, so ("numext", 3) gives [numext1, numext2, numext3].
     * Zero returns an empty list, and a negative count runs no iterations and also gives an empty
     * list.
     */
    public static List<String> getSQLFieldArray(String prefix, int num) {
        List<String> res = new ArrayList<>(32);
        if (0 == num) {
            return new ArrayList<>();
        }
        for (int i = 1; i <= num; i++) {
            res.add(prefix + "" + i);
        }
        return res;
    }

    /**
     * 用途：删除拓展分析组使用
     *
     * @param extGroupId
     * @return
     */

    public static Boolean isExistModelOfExtGroup(Long extGroupId) {
        // Deletion of a group is blocked while any extended model is still assigned to it.
        QFilter qf = new QFilter("extendsgroup", "in", extGroupId);
        if (QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{qf})) {
            return true;
        }
        return false;
    }

    /**
     * 用途：属性成员是否被拓展分析模型引用
     *
     * @return
     */
    public static boolean isExistQuoteOfExtModel(List<Long> extFieldMemIds) {
        QFilter qb = new QFilter("extfield", "in", extFieldMemIds);
        // True when any extended model lists one of these members among its fields.
        return QueryServiceHelper.exists("bcm_extmodelfield", new QFilter[]{qb});
    }

    /**
     * 判断组是否有数据说明
     */

    public static boolean isExistDataOfExt(String modelNumber, List<Long> extFieldMemIds, DynamicObject group) {
        QFBuilder qb = new QFBuilder("id", "in", extFieldMemIds);
        DynamicObjectCollection extFields = QueryServiceHelper.query("bcm_structofextend", "fieldmapped,grouptype", qb.toArray());
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        // Unlike the model-specific check, the data rows are filtered by the group's number
        // instead of by a data model.
        QFilter nQf = new QFilter("extendsgroup", "=", group.getString("number"));
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped"); // textext
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")) {
                qFilter = new QFilter(fieldmapped, "!=", "");
            } else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            } else if (fieldmapped.startsWith("dateext")) {
                qFilter = new QFilter(fieldmapped, "is not null", null);
            } else {
                // A column with an unknown prefix gets a filter that can never match, so it never
                // counts as having data.
                qFilter = new QFilter("1", "=", 2);
            }
            // The group's own grouptype picks the table: "1" checks bcm_extenddata, "2" checks
            // bcm_extenddata_bus, and any other value queries nothing.
            if ("1".equals(group.getString("grouptype"))) { //组分组
                if (QueryServiceHelper.exists("bcm_extenddata", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            } else if ("2".equals(group.getString("grouptype"))) {
                if (QueryServiceHelper.exists("bcm_extenddata_bus", new QFilter[]{mQf, nQf, qFilter})) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 用途：判断投资的某个明细属性维度成员数据是否被使用
     *
     * @param modelNumber
     * @param extModelNumber
     * @param extFieldNums
     * @return
     */
    public static boolean isExistDataOfInvestExtMem(String modelNumber, String extModelNumber, List<String> extFieldNums) {
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        // If the extended-model number is empty, every extended model of the business model is
        // checked. Fields are matched against the account column of the investment data.
        if (StringUtils.isNotEmpty(extModelNumber)) {
            qf.and("datamodel", "=", extModelNumber);
        }
        qf.and("account", "in", extFieldNums);
        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());

    }

    /**
     * 用途：判断投资的明细属性模型是否有数据
     *
     * @param modelNumber
     * @param extModelNumbers
     * @return
     */
    public static boolean isExistDataOfInvestExtModel(String modelNumber, List<String> extModelNumbers) {
        // A null or empty list returns false without querying.
        if (extModelNumbers == null || extModelNumbers.size() == 0) {
            return false;
        }
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("datamodel", "in", extModelNumbers);
        return QueryServiceHelper.exists("bcm_extenddata_inv", qf.toArray());
    }

    /**
     * 获取数据
     */
    public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject group, String newFieldMapped) {
        QFilter mQf = new QFilter("modelnumber", "=", modelNumber);
        QFilter nQf = new QFilter("extendsgroup", "=", group.getString("number"));
        QFilter qFilter = null;
        if (fieldmapped.startsWith("textext")) {
            qFilter = new QFilter(fieldmapped, "!=", "");
        } else if (fieldmapped.startsWith("numext")) {
            qFilter = new QFilter(fieldmapped, "!=", 0);

        } else if (fieldmapped.startsWith("dateext")) {
            qFilter = new QFilter(fieldmapped, "is not null", null);
        }
        // Loads full objects with the id, the current column and the new column, limited to rows
        // where the current column has a value.
        String selected = "id," + fieldmapped + "," + newFieldMapped;
        // Grouptype "1" loads from bcm_extenddata, and any other value loads from
        // bcm_extenddata_bus.
        if ("1".equals(group.getString("grouptype"))) { //组分组

            return BusinessDataServiceHelper.load("bcm_extenddata", selected, new QFilter[]{mQf, nQf, qFilter});

        } else {

            return BusinessDataServiceHelper.load("bcm_extenddata_bus", selected, new QFilter[]{mQf, nQf, qFilter});
        }
    }

    /**
     * 用途：统一的分库入口,覆盖拓展分析数据
     */
    public static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        // Deletion parameters and the save command are both passed to the save service, which
        // carries out the overwrite.
        extDataSaveService.overwrite(outline, delParms, saveCommand);
    }
}
