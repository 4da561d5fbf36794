/*
 * Computes the rows or values behind a disclosure data set by turning it into a formula,
 * evaluating that formula with a CalculateService, and reshaping the result. getDataByDataSet
 * picks a path from the data set's type. Type "3" goes through calCulateDZ, which evaluates all
 * related data sets in one batch and then passes their values to a helper. Type "2" evaluates one
 * formula, may attach member names, filters rows by a component's selected cells, and turns one
 * dimension's members into columns. Any other type evaluates a single formula. getDefaultMember
 * separately builds a map from dimension short number to a default member, taken from a report and
 * its template.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

public class DataSetService {

    private static final Log log = LogFactory.getLog(DataSetService.class);

    public static final String KEY_MODEL_ID = "modelId";


    /**
     * Same as the six-argument overload with a null chapter id.
     */
    public Object getDataByDataSet(Long dataSetIds, Map<String, Object> params, boolean isWithName, Map<String, String> dimDefaultMembers, boolean isShowNumber) {
        return getDataByDataSet(dataSetIds, params, isWithName, dimDefaultMembers, isShowNumber,null);
    }

    /**
     * 获取数据集的返回数据
     *
     * @param dataSetId        数据集id
     * @param params          参数集合，用来获取参数
     * @param isWithName      是否返回name
     * @param dimDefaultMembers   dim默认成员
     * @param chapterId  章节id
     */
    public Object getDataByDataSet(Long dataSetId, Map<String, Object> params, boolean isWithName, Map<String, String> dimDefaultMembers, boolean isShowNumber,Long chapterId) {

        log.info(String.format("into getDataByDataSet dataSetIds=%s params=%s isWithName=%s dimDefaultMembers=%s",
                dataSetId, params, isWithName, dimDefaultMembers));

        // Each call builds its own context and service, so expressions added in one call are never
        // evaluated together with those of another call.
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        // 构造Calcservice
        CalculateService service = new CalculateService(ctx);
        DynamicObject dyn = DMDataReader.getDataSet(dataSetId);
        String type = dyn.getString("type");
        // The type is compared ignoring case; any value other than "3" or "2" falls to the
        // single-formula path.
        if (type.equalsIgnoreCase("3")) {
            return calCulateDZ(dataSetId, service, params, dimDefaultMembers, isWithName,chapterId);
        } else if (type.equalsIgnoreCase("2")) {
            // Component filtering runs before rowTransferHandler, because it reads the dimension
            // column that rowTransferHandler later removes from each row.
            Object result = calMutilDz(dataSetId, service, params, dimDefaultMembers, isWithName, chapterId);
            //筛选指定范围的数据
            result = filterBySrcType(result,dataSetId);
            return rowTransferHandler(dataSetId, result, isShowNumber);
        } else {
            return calSingleDz(dataSetId, service, params, dimDefaultMembers, isWithName,chapterId);
        }
    }

    /**
     * 当数据集数据来源为组件时使用
     * 筛选组件框选的维度成员对应的数据
     */
    private  Object filterBySrcType(Object result,Long dataSetId){
        // A null result, or a data set whose source is not a component, passes through unchanged.
        if(Objects.isNull(result)){
            return result;
        }
        DynamicObject dataset = DMDataReader.getSingleDS(dataSetId);
        if(!DataSrcTypeEnum.COMPONENT.getType().equals(dataset.getString("datasrctype"))){
            return result;
        }
        //data -> 根据成员number过滤
        DynamicObject component = BusinessDataServiceHelper.loadSingleFromCache("bcm_component_info", "selectedarea,rptdata", new QFilter[]{new QFilter("id", "=", dataset.getLong("component.id"))});
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(component.getString("rptdata"));
        String area = component.getString("selectedarea");
        //获取选中区域
        String[] split = area.split(":");
        Point pointX = ExcelUtils.pos2Point(split[0]);
        Point pointY = ExcelUtils.pos2Point(split[1]);
        //获取维度key
        LinkedHashSet<String> dimKeys = Sets.newLinkedHashSetWithExpectedSize(16);
        //获取维度值
        List<String> dimValues = Lists.newArrayListWithCapacity(16);
        // Each selected cell that carries a list of DimMember under "KEY_DIM_FLAG" adds one
        // signature of its member numbers, each followed by "#". Its dimension numbers are added
        // to dimKeys in first-seen order, without duplicates.
        spread.getBook().getSheet(0).iteratorRangeCells(pointX.y,pointY.y,pointX.x,pointY.x,c->{
            Object userObject = c.getUserObject("KEY_DIM_FLAG");
            if(userObject instanceof List){
                List<DimMember> dimMemberList = (List<DimMember>)userObject;
                StringBuilder sb = new StringBuilder();
                for(DimMember dimMember : dimMemberList){
                    dimKeys.add(dimMember.getDimension().getNumber());
                    sb.append(dimMember.getNumber()).append("#");
                }
                dimValues.add(sb.toString());
            }
        });
        List<LinkedHashMap<String, Object>> resultList = (List<LinkedHashMap<String, Object>>)result;
        // Each row is rebuilt into a signature in dimKeys order, using the part of each value
        // before the first ";", and a missing key counts as "". For example, dimKeys [Entity,
        // Account] and a cell signature "E1#A1#" keep the row {Entity:"E1;Head",
        // Account:"A1;Cash"}. The output is a new list; the rows themselves are not copied.
        return resultList.stream().filter(t->{
            StringBuilder sb = new StringBuilder();
            for(String dimKey : dimKeys){
                String s = (String) t.getOrDefault(dimKey, "");
                sb.append(s.split(";")[0]).append("#");
            }
            return dimValues.contains(sb.toString());
        }).collect(Collectors.toList());
    }


    /**
     * 行带列处理
     */
    private Object rowTransferHandler(Long datasetId, Object result, boolean isShowNumber) {
        // No data set record, or an empty dimnum, leaves the result unpivoted.
        DynamicObject dy = DMDataReader.getSingleDS(datasetId, false);
        if(Objects.isNull(dy)){
            return result;
        }
        String dimNum = dy.getString("dimnum");
        if(StringUtils.isEmpty(dimNum)){
            return result;
        }
        String memberNum = dy.getString("membernum");
        // membernum is a JSON list of member numbers. When it is non-empty, it limits which
        // members of the dimnum dimension become columns.
        List<String> memberList = (List<String>) SerializationUtils.fromJsonString(memberNum, List.class);
        List<LinkedHashMap<String, Object>> resultList = (List<LinkedHashMap<String, Object>>)result;
        //防止返回数据为空的情况
        if(CollectionUtils.isEmpty(resultList)){
            return result;
        }
        // The grouping columns are the first row's keys except the pivot dimension and FMONEY.
        // Later rows are grouped only by the keys that also appear here.
        Set<String> allColumns = Sets.newHashSet();
        allColumns.addAll(resultList.get(0).keySet());
        allColumns.remove(dimNum);
        allColumns.remove("FMONEY");
        Map<String,LinkedHashMap<String, Object>> returnMap = Maps.newLinkedHashMap();
        // Column names are the distinct raw dimension values, in first-seen order. With
        // isShowNumber they become the form dim='number' instead, for example "Account" with
        // "A1;Cash" gives "Account='A1'".
        List<String> addColumns = resultList.stream().filter(s-> Objects.nonNull(s.get(dimNum))).map(s->(String)s.get(dimNum)).distinct().collect(Collectors.toList());
        if(isShowNumber) {
            addColumns = resultList.stream().filter(s -> Objects.nonNull(s.get(dimNum))).map(s -> {
                String memberNumber1 = (String) s.get(dimNum);
                if (memberNumber1.split(";").length > 0) {
                    memberNumber1 = memberNumber1.split(";")[0];
                }
                return dimNum + "='" + memberNumber1+"'";
            }).distinct().collect(Collectors.toList());
        }
        // When memberList is empty or null, no column is dropped here and no row is dropped in
        // the loop below.
        addColumns = filterAddColumns(addColumns,memberList);
        // Rows with no dimension value or a null FMONEY add nothing to the output.
        for(LinkedHashMap<String, Object> data : resultList){
            String column = (String)data.get(dimNum);
            Object value = data.get("FMONEY");
            if(StringUtils.isEmpty(column) || Objects.isNull(value)) {
                continue;
            }
            String[] split = column.split(";");
            if (CollectionUtils.isNotEmpty(memberList) && !memberList.contains(split[0])) {
                continue;
            }
            // Rows sharing the same values in the grouping columns merge into one output row;
            // each value is prefixed with its length, so "1"+"23" and "12"+"3" give different keys.
            StringBuilder keyBuilder = new StringBuilder();
            // The pivot column and FMONEY are removed from the input row map itself, and the first
            // row of each group is reused as that group's output row.
            data.remove(dimNum);
            data.remove("FMONEY");
            for(Map.Entry<String, Object> entry : data.entrySet()){
                if(allColumns.contains(entry.getKey())){
                    keyBuilder.append(String.valueOf(entry.getValue()).length()).append(':').append(entry.getValue());
                }
            }
            LinkedHashMap<String, Object> map = returnMap.get(keyBuilder.toString());
            // The column name is converted the same way as addColumns, so the value lands on the
            // placeholder key created for it.
            if(isShowNumber) {
                String memberNumber = column;
                if (column.split(";").length > 0) {
                    memberNumber = column.split(";")[0];
                }
                column = dimNum + "='" + memberNumber + "'";
            }
            // The first row of a group gets every kept column as a null placeholder, then its own
            // value. Later rows only set their column, and a repeated column overwrites the
            // earlier value. For example, {Entity:E1, Account:A1, FMONEY:5} and {Entity:E1,
            // Account:A2, FMONEY:7} with dimnum Account give {Entity:E1, A1:5, A2:7}.
            if(map == null){
                for(String addColumn : addColumns){
                    data.put(addColumn,null);
                }
                data.put(column,value);
                returnMap.put(keyBuilder.toString(),data);
            }else{
                map.put(column,value);
            }
        }
        // Output rows keep the order in which their groups first appeared.
        return new ArrayList<>(returnMap.values());
    }

    /**
     * An empty column list or an empty member list returns the columns as given.
     */
    private List<String> filterAddColumns(List<String> addColumns, List<String> memberList) {
        if(CollectionUtils.isEmpty(addColumns) || CollectionUtils.isEmpty(memberList)){
            return addColumns;
        }
        return addColumns.stream().filter(t-> needTransfer(t,memberList)).collect(Collectors.toList());
    }

    /**
     * For the dim='number' form, the text after "=" has its first and last character (the quotes)
     * removed, so "Account='A1'" checks "A1". Otherwise the part before the first ";" is checked.
     */
    private boolean needTransfer(String t, List<String> memberList) {
        if(t.contains("=")){
            String[] split = t.split("=");
            return memberList.contains(split[1].substring(1,split[1].length() -1));
        }
        String[] split = t.split(";");
        return memberList.contains(split[0]);
    }

    /**
     * The formula is bound to cell "A1" and must be batch-calculated before evalExpress can read
     * it. Evaluation errors come back as a KDException value and are rethrown here.
     */
    private Object calSingleDz(Long dataSetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers, boolean isWithName, Long chapterId) {
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        Map<Long, String> formulaMap = util.getFormulaMapByDataSet(Collections.singletonList(dataSetId), params, dimDefaultMembers, isWithName,chapterId);
        ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
        service.batchCalculate();
        Object v = service.evalExpress(addCalculateExpress4Book);
        if (v instanceof KDException) {
            throw (KDException) v;
        }
        return v;
    }

    /**
     * The data set is evaluated once, and the formula prefix and isWithName choose the
     * post-processing. With no names and a "VS_DS_EX" or "V_DS_EX" prefix, the list goes to
     * menberWithoutName. With names and no "VS_DS" prefix, it goes to menberWithName together with
     * this data set's datasrcid and extendsmodelid. Otherwise the raw value is returned.
     */
    private Object calMutilDz(Long datasetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers, boolean isWithName, Long chapterId) {
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        Map<Long, String> formulaMap = util.getFormulaMapByDataSet(Collections.singletonList(datasetId), params, dimDefaultMembers, isWithName, chapterId);
        ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(datasetId), "A1");
        service.batchCalculate();
        if (!isWithName && (formulaMap.get(datasetId).startsWith("VS_DS_EX") || formulaMap.get(datasetId).startsWith("V_DS_EX"))) {
            Object evalExpress = service.evalExpress(addCalculateExpress4Book);
            if (evalExpress instanceof KDException) {
                throw (KDException) evalExpress;
            }
            return DatasetServiceHelper.menberWithoutName((List) evalExpress);
        } else if (isWithName && !formulaMap.get(datasetId).startsWith("VS_DS")) {
            DynamicObject multiLineDyn = DMDataReader.getSingleDS(datasetId);
            Object evalExpress = service.evalExpress(addCalculateExpress4Book);
            if (evalExpress instanceof KDException) {
                throw (KDException) evalExpress;
            }
            return DatasetServiceHelper.menberWithName((List) evalExpress, multiLineDyn.getLong("datasrcid"), true, multiLineDyn.getLong("extendsmodelid"));
        } else {
            Object v = service.evalExpress(addCalculateExpress4Book);
            if (v instanceof KDException) {
                throw (KDException) v;
            }
            return v;
        }
    }

    /**
     * Every related data set is added to the service before a single batchCalculate, so all are
     * computed together. Their results go into valueMap keyed by data set number, and only then
     * are the constant data sets computed from them.
     */
    public Map<String, Object> calCulateDZ(Long datasetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers, boolean isWithName, Long chapterId) {
        DataSetCalculateHelper helper = new DataSetCalculateHelper();
        Map<String, Object> valueMap = new HashMap<>(16);
        Map<String, Object> returnMap = new HashMap<String, Object>(16);

        DataSetTurnFormulaUtil dataSetTurnFormulaUtil = new DataSetTurnFormulaUtil();
        // 常数计算数集
        Map<String, String> cals = dataSetTurnFormulaUtil.getCalDataSetFromId(datasetId);
        // 返回的数集
        Map<String, String> returnedNumbers = dataSetTurnFormulaUtil.getDataSetNumbers(datasetId);
        // 1. 获取所有单数集
        Map<Long, String> mulForSingleId = dataSetTurnFormulaUtil.getRelatedSingleDataSetIdFromId(datasetId, service, helper);
        Map<String, ExpressStatus> es = new HashMap<String, ExpressStatus>(16);

        // 2. 取得单数集中的所有多数集，并计算之
        List<Long> mulList = new ArrayList<Long>(mulForSingleId.keySet());
        Map<Long, String> formulaMap = dataSetTurnFormulaUtil.getFormulaMapByDataSet(mulList, params, dimDefaultMembers, isWithName, chapterId);
        for(Long dataSetId : mulForSingleId.keySet()){
            // Each expression is stored under its data set id as a string, and step 3 reads it
            // back under the same key.
            ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
            es.put(dataSetId.toString(), addCalculateExpress4Book);
        }
        service.batchCalculate();

        // 3. 取出多数集的计算结果
        for (Long dataSetId : mulList) {
            Object v = service.evalExpress(es.get(dataSetId.toString()));
            if (v instanceof KDException) {
                throw (KDException) v;
            }
            // Values are stored by the related data set's number, not its id, because the helper
            // and returnedNumbers refer to data sets by number.
            valueMap.put(mulForSingleId.get(dataSetId), v);
        }

        // 计算常数数集
        helper.initDataSet(params, this,dimDefaultMembers,chapterId);
        helper.addWaitCals(cals);
        helper.addValue(valueMap);
        Map<String, Object> caled = helper.calMultiDataSet();
        valueMap.putAll(caled);

        // 返回正常数集的值
        for (Map.Entry<String, String> s : returnedNumbers.entrySet()) {
            if (valueMap.containsKey(s.getValue())) {
                returnMap.put(s.getKey(), valueMap.get(s.getValue()));
            } else {
                returnMap.put(s.getKey(), valueMap.get(s.getKey()));
            }
        }

        return returnMap;
    }

    /**
     * Loads the report's model; an EB-type model throws KDBizException. Any other type resolves
     * defaults against the model id stored on the disclosure model.
     */
    public Map<String, String> getDefaultMember(Long reportId, boolean isNumber) {
        Map<String, String> dimDefaultMembers = new HashMap<String, String>(2);
        QFilter reportQF = new QFilter("id", "in", reportId);
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report",
                "id,model.id,template_id,bcmentity_id,year_id,period_id,scenario_id,epmentity_id,version_id,budgetperiod_id",
                new QFilter[]{reportQF});
        Long dmModelId = report.getLong("model.id");
        DynamicObject dmModel = DMDataReader.getModel(dmModelId);

        String modelType = dmModel.getString("modeltype");
        if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)){
            throw new KDBizException("EB MODEL NOT IMPLEMENTS");
        }
        dimDefaultMembers = getCMDefaultMember(report,dmModel.getLong("model.id"),isNumber);

        return dimDefaultMembers;
    }

    /**
     * Sources are applied in order of precedence, and each later source fills only dimensions not
     * already present. The report's own entity, year, period and scenario come first (a zero id is
     * skipped), then the report's dimension rows, then the template's default dimension entries
     * when template_id is positive. isNumber selects the member number or the member name as the
     * value.
     */
    private Map<String, String> getCMDefaultMember(DynamicObject report, Long bcmModelID,boolean isNumber) {
        Map<String, String> dimDefaultMembers = new HashMap<String, String>(4);
        // 主体
        if (report.getLong("bcmentity_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_entitymembertree", report.getLong("bcmentity_id"));
            dimDefaultMembers.put(SysDimensionEnum.Entity.getShortnumber(), isNumber?memberNumber.getNumber():memberNumber.getName());
        }
        //年
        if (report.getLong("year_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_fymembertree", report.getLong("year_id"));
            dimDefaultMembers.put(SysDimensionEnum.Year.getShortnumber(), isNumber?memberNumber.getNumber():memberNumber.getName());
        }
        //期间
        if (report.getLong("period_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_periodmembertree", report.getLong("period_id"));
            dimDefaultMembers.put(SysDimensionEnum.Period.getShortnumber(), isNumber?memberNumber.getNumber():memberNumber.getName());
        }
        //场景
        if (report.getLong("scenario_id") != 0) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_scenemembertree", report.getLong("scenario_id"));
            dimDefaultMembers.put(SysDimensionEnum.Scenario.getShortnumber(), isNumber?memberNumber.getNumber():memberNumber.getName());
        }

        // 获取dim
        QFilter reportFilter = new QFilter("report", "in", report.getLong("id"));
        DynamicObjectCollection reportDims = QueryServiceHelper.query("fidm_report_dim", "dimid_id,dimmemberid", new QFilter[]{reportFilter});
        Iterator<DynamicObject> itor = reportDims.iterator();

        while (itor.hasNext()) {
            DynamicObject dim = itor.next();
            String dimensionShortNumber = getDimensionShortNumById(dim.getLong("dimid_id"));
            // The member tree used for each row is the dimension's membermodel, read from the
            // cached dimension record.
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, getDimensionModelById(dim.getLong("dimid_id")), dim.getLong("dimmemberid"));
            if(dimDefaultMembers.containsKey(dimensionShortNumber)){
                continue;
            }
            dimDefaultMembers.put(dimensionShortNumber, isNumber?memberNumber.getNumber():memberNumber.getName());
        }

        // Template defaults are used only when the report has a positive template id.
        if (report.getLong("template_id") > 0) {
            DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(report.getLong("template_id"));
            for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
                if(dimDefaultMembers.containsKey(getDimensionShortNumById(d.getDimension().getId())))
                    continue;
                String dimensionShortNumber = getDimensionShortNumById(d.getDimension().getId());
                dimDefaultMembers.put(dimensionShortNumber, isNumber?d.getMember().getNumber():d.getMember().getName());
            }
        }

        return dimDefaultMembers;
    }

    /**
     * Reads from the cached dimension record; an unknown id gives "", so every such dimension maps
     * under the same empty key and only the first one is kept.
     */
    public String getDimensionShortNumById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension","shortnumber");
        return dy != null ? dy.getString("shortnumber"):"";
    }
    /**
     * Returns the dimension's member tree name, or "" when the dimension is not found.
     */
    public String getDimensionModelById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension","membermodel");
        return dy != null ? dy.getString("membermodel"):"";
    }
}
