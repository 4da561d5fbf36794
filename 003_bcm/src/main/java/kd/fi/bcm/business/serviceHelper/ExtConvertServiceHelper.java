/*
 * Converts extended-dimension data of organizations from their source currency into a target
 * currency and writes the converted rows back. A caller builds the page dimensions with
 * buildPageDims and passes them to getConvertExtParam. That method fills a ConvertExtParam with
 * the selected fields, field mappings, the organizations to convert, the per-member rates and the
 * target audit trail. convertByPathOfExtendModel then reads that param and, for each organization,
 * deletes the existing target rows and regenerates them through generateExtConvertData.
 * convertIntrMergeData separately converts internal-trade merge node rows with an exchange rate,
 * optionally rounding through formatData, and replaces the target rows inside one transaction.
 * getExtModelByTemplateIds and groupByNonNumFields are query and grouping helpers that share no
 * state with the conversion path.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @describe 自定义维度折算帮助类
 */
public class ExtConvertServiceHelper {

    /**
     * Shared by every static method here for error logging.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);

    /**
     * One parser instance serves every formatData call.
     */
    private static ExpressParser parser = new ExpressParser();
    /**
     * Dimension keys the filter loops act on; any other key in a param's dimension filter is
     * ignored when building delete filters, source filters and target rows.
     */
    static List<String> fixDims = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail");

    /**
     * 按指定折算路径的参数进行扩展数据折算
     * @param params
     */
    public static void convertByPathOfExtendModel(List<ConvertExtParam> params) {
        // 循环路径
        for (ConvertExtParam param : params) {
            // Null entries in the path list are skipped rather than failing the whole batch.
            if (param == null) {
                continue;
            }
            // A COMMON group type reads and writes bcm_extenddata; every other group type uses
            // bcm_extenddata_bus.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(param.getExtGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            // 获取需折算的组织及其币种
            HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
            String targetAuditTrail = param.getAudittrail();
            // getConvertExtParam sets the audit trail to "0" when the base formula has no convert
            // audit trail, which selects the flat-push mode below.
            boolean isFlatTurn = "0".equals(targetAuditTrail);
            for (Map.Entry<String, String> entry : orgCurrencyMap.entrySet()) {
                // A fresh filter is built per organization so that one organization's entity and
                // currency conditions never carry into the next.
                QFilter qFilter = new QFilter("modelnumber", "=", param.getModel().p2).and("datamodel", "=", param.getExtModelNumber());
                String orgNumber = entry.getKey();
                String orgSourceCurrency = entry.getValue();
                // 1.删除数据
                for (Map.Entry<String, String[]> dimFilter : param.getDimFilter().entrySet()) {
                    // The delete filter targets rows already converted for this organization:
                    // process IRpt, entity set to the organization, currency set to the target
                    // currency, and the first filter value for the remaining fixed dimensions.
                    if (fixDims.contains(dimFilter.getKey())) {
                        if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                            qFilter.and(dimFilter.getKey().toLowerCase(), "=", "IRpt");
                        } else if (dimFilter.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
                            qFilter.and(dimFilter.getKey().toLowerCase(), "=", orgNumber);
                        } else if (dimFilter.getKey().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                            //审计追踪过滤掉 ,但此时审计计量不一定是录入和调整
                        } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                            qFilter.and(dimFilter.getKey().toLowerCase(), "=", param.getTargetCurrency());
                        } else {
                            qFilter.and(dimFilter.getKey().toLowerCase(), "=", dimFilter.getValue()[0]);
                        }
                    }
                }
                // Deleting before generating lets a repeated run replace the earlier converted
                // rows instead of adding to them.
                DeleteServiceHelper.delete(extendEntity, qFilter.toArray());
                // 2.生成折算数据
                DynamicObjectCollection rows = generateExtConvertData(orgNumber, orgSourceCurrency, param.getTargetCurrency(), param, extendEntity, isFlatTurn);
                // Nothing is saved when the source query returned no rows; the delete above still
                // applies.
                if (rows.size() > 0) {
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                }

            }

        }
    }


    /**
     * 生成组织的扩展折算数据
     *
     * @param orgNumber          组织编码
     * @param orgSourceCurrency  源币
     * @param targetCurrency     目标币
     * @param cvtExtParam
     * @param extendEntity
     * @param isFlatTurn         是否平推
     * @return {@link DynamicObjectCollection}
     */
    private static DynamicObjectCollection generateExtConvertData(String orgNumber, String orgSourceCurrency, String targetCurrency, ConvertExtParam cvtExtParam, String extendEntity, boolean isFlatTurn) {
        // Collects one new row per source row; stays empty when the source query finds nothing.
        DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();
        // 取到组织折算与否的字段集合
        Map<String, Map<String, BigDecimal>> memberRateMap = cvtExtParam.getMemberRateMap();
        // Maps each organization to the field keys that have a rate; only those fields are
        // multiplied below, the rest are copied unchanged.
        Map<String, Set<String>> orgCvtFieldNumberMap = new HashMap<>(10);
        memberRateMap.forEach((key, value) -> orgCvtFieldNumberMap.put(key, value.keySet()));
        // 过滤源币

        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(cvtExtParam.getModel().p2, cvtExtParam.getExtGroup(), cvtExtParam.getExtModelNumber());
        // 设置源币维度过滤
        for (java.util.Map.Entry<String, String[]> dimFilter : cvtExtParam.getDimFilter().entrySet()) {
            // The source filter reads ERpt data in normal mode, but IRpt and RAdj data in
            // flat-push mode; entity is the organization and currency is its source currency.
            if (fixDims.contains(dimFilter.getKey())) {
                if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
                    if (isFlatTurn){
                        edQueryComInfo.addDimFilter(dimFilter.getKey(), "IRpt","RAdj");
                    } else {
                        edQueryComInfo.addDimFilter(dimFilter.getKey(), "ERpt");
                    }
                } else if (dimFilter.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
                    edQueryComInfo.addDimFilter(dimFilter.getKey(), orgNumber);
                } else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    edQueryComInfo.addDimFilter(dimFilter.getKey(), orgSourceCurrency);
                } else if (dimFilter.getKey().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                    // In flat-push mode no audit-trail filter is added, so rows of every audit
                    // trail are read and each keeps its own trail on the target side.
                    if (!isFlatTurn){
                        // 审计追踪可能有多个 也可能是0
                        edQueryComInfo.addDimFilter(dimFilter.getKey(), dimFilter.getValue());
                    }
                    // 重新设置审计追踪 如果需要平推就不用设置
                } else {
                    edQueryComInfo.addDimFilter(dimFilter.getKey(), dimFilter.getValue());
                }
            }
        }
        String[] dimSelectFiledArray = cvtExtParam.getDimselects();
        // Flat push adds AuditTrail to the selected dimensions so that each returned row carries
        // it for row.getString("AuditTrail") further down.
        if (isFlatTurn){
            // 平推数据取原数据审计追踪
            List<String> dimSelectList = new ArrayList<>(Arrays.asList(dimSelectFiledArray));
            if (!dimSelectList.contains(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase())){
                dimSelectList.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            dimSelectFiledArray = dimSelectList.toArray(new String[]{});
        }

        edQueryComInfo.setDimselects(dimSelectFiledArray);
        // 获取数值
        edQueryComInfo.setExtselects(cvtExtParam.getExtselects());
        // Asks the query to sum the values it returns.
        edQueryComInfo.setNeedSum(true);
        if (isFlatTurn){
            edQueryComInfo.setQueryOriData(true);
        }

        EDRow[] rows;
        // The result set is closed right after its rows are copied into the array.
        try (EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo)) {
            rows = sourceEDSet.getRows();
        }

        if (rows.length > 0) {
            // Both the field set and the rate map are looked up for this organization only; the
            // param builder fills them per organization.
            Set<String> cvtField = orgCvtFieldNumberMap.get(orgNumber);
            Map<String, BigDecimal> orgExtFiledRateMap = memberRateMap.get(orgNumber);
            // One global id is generated per row in a single batch; the same id also forms the sid
            // with the TRA_ prefix.
            long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject cvtData = BusinessDataServiceHelper.newDynamicObject(extendEntity);
                EDRow row = rows[i];
                cvtData.set("modelnumber", cvtExtParam.getModel().p2);
                cvtData.set("datamodel", cvtExtParam.getExtModelNumber());
                cvtData.set("extendsgroup", cvtExtParam.getExtGroup());
                cvtData.set("id", idArray[i]);
                cvtData.set("sid", "TRA_" + idArray[i]);
                // 维度填充
                cvtData.set("org", orgNumber);
                // Fills the target dimensions: entity is the organization, process IRpt, currency
                // the target currency, audit trail from the source row on flat push or from the
                // param otherwise, and the first filter value for the remaining fixed dimensions.
                for (java.util.Map.Entry<String, String[]> dimFilter : cvtExtParam.getDimFilter().entrySet()) {
                    if (fixDims.contains(dimFilter.getKey())) {
                        if (Objects.equals("Entity", dimFilter.getKey())) {
                            cvtData.set(dimFilter.getKey().toLowerCase(), orgNumber);
                        } else if (Objects.equals("Process", dimFilter.getKey())) {
                            cvtData.set(dimFilter.getKey().toLowerCase(), "IRpt");
                        } else if (Objects.equals("AuditTrail", dimFilter.getKey())) {
                            String targetAT;
                            //如果是平推操作 则目标审计维度为源数据的审计维度，因为查询时已加入审计追踪维度,所以记录一定有此字段
                            if (isFlatTurn){
                                targetAT = row.getString("AuditTrail");
                            } else {
                                targetAT = cvtExtParam.getAudittrail();
                            }
                            cvtData.set(dimFilter.getKey().toLowerCase(), targetAT);
                        } else if (Objects.equals("Currency", dimFilter.getKey())) {
                            cvtData.set(dimFilter.getKey().toLowerCase(), targetCurrency);
                        } else {
                            cvtData.set(dimFilter.getKey().toLowerCase(), dimFilter.getValue()[0]);
                        }
                    }
                }
                // 属性 数值赋值
                Map<String, String> fieldMappedForCols = cvtExtParam.getFieldMappedForCols();
                // For each column mapping, a field with a rate is multiplied by it, with a missing
                // rate taken as 1, so 100 at rate 0.5 becomes 50. A null value or a zero rate
                // leaves the field unset. Fields without a rate are copied from the source row
                // unchanged.
                fieldMappedForCols.forEach((key, value) -> {
                    if (cvtField.contains(key)) {
                        BigDecimal rate = orgExtFiledRateMap.get(key) == null ? new BigDecimal("1") : orgExtFiledRateMap.get(key);
                        if (Objects.nonNull(row.getBigDecimal(key)) && BigDecimal.ZERO.compareTo(rate) != 0) {
                            cvtData.set(value, row.getBigDecimal(key).multiply(rate));
                        }
                    } else {
                        cvtData.set(value, row.getOriginalValue(key));
                    }
                });

                Map<String, String> fieldMappedForDims = cvtExtParam.getFieldMappedForDims();
                // Dimension-type extended fields are always copied unchanged into their mapped
                // target fields.
                fieldMappedForDims.forEach((key, value) -> cvtData.set(value, row.getOriginalValue(key)));
                cvtDataResult.add(cvtData);
            }
        }

        return cvtDataResult;
    }


    /**
     * Keeps only organizations that take part in the merge and whose currency differs from the
     * target. For example, with target CNY, a USD child is kept with USD as its source currency,
     * while a CNY child or a child in noMergeOrg is skipped.
     */
    private static HashMap<String, String> getAllOrgNums(List<IDNumberTreeNode> allChildren, String targetCurrency, Set<String> noMergeOrg) {
        HashMap<String, String> orgCurrencyMap = new HashMap<>(16);
        // 过滤没有变化的币种
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            String number = idNumberTreeNode.getNumber();
            if (noMergeOrg.contains(number) || Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                continue;
            }
            orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
        }
        return orgCurrencyMap;
    }


    /**
     * Builds the full conversion parameter. The dimension map must hold an Entity entry, whose
     * first value selects the organization node; buildPageDims supplies it.
     */
    public static ConvertExtParam getConvertExtParam(Pair<String, String> cvtPath, Map<String, String[]> map, String extGroup, String extModelNumber, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        // 1.确认扩展维度组
        DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.p1, extGroup);
        // Decides below whether child organizations are converted as well as the selected one.
        boolean isBizGroupIfMerge = groupObj.getBoolean("isparticipmerge");
        DynamicObject modelobj = BusinessDataServiceHelper.loadSingle(model.p1, "bcm_model");
        // The model pair used from here on carries the model's shownumber as its number, and
        // queries and saved rows use that value.
        Pair<Long, String> mymodel = new Pair<>(model.p1, modelobj.getString("shownumber"));
        ConvertExtParam param = new ConvertExtParam(extGroup, extModelNumber, mymodel, entity, fy, period, scene);
        param.setDimFilter(map);
        // 2.通过维度组确认需要选择的度量
        List<String> extselects = ExtDataServiceHelper.getExtselects(param);
        param.setCols(extselects);
        // The dimension selections read from the param after the column list is set on it.
        List<String> dimselects = ExtDataServiceHelper.getExtMultiDimselects(param);
        String targetCurrency = cvtPath.p2;
        param.setTargetCurrency(targetCurrency);
        param.setDimselects(dimselects.toArray(new String[]{}));
        ExtFieldMappedService mapService = new ExtFieldMappedService(param.getModel().p1, param.getExtGroup());
        // Columns and dimensions are mapped to their stored field names. The select arrays are
        // then replaced by the mapping keys, so only mapped fields are queried and written.
        Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(param.getCols().toArray(new String[0]));
        Map<String, String> fieldMappedForDims = mapService.getDimsFieldMapped(param.getDimselects());
        param.setFieldMappedForCols(fieldMappedForCols);
        // 根据cols的字段别名 取到对应的别名
        param.setExtselects(fieldMappedForCols.keySet().toArray(new String[]{}));
        param.setFieldMappedForDims(fieldMappedForDims);
        param.setDimselects(fieldMappedForDims.keySet().toArray(new String[]{}));
        // 3.选择折算币数据
        // 3.1 需要根据是否参与合并来决定选取组织与否，只保留参与合并且非目标币的组织
        param.setBizGroupIfMerge(isBizGroupIfMerge);
        param.setExtGroupType(groupObj.getString("grouptype"));
        // Only the first Entity value is used to find the organization node.
        String[] orgValue = map.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode currentOrgNode = MemberReader.findMemberByNumber(model.p2, DimTypesEnum.ENTITY.getNumber(), orgValue[0]);
        HashMap<String, String> orgCurrencyMap = new HashMap<>(16);
        // A parent organization in a merge-participating group expands to all its descendants from
        // getAllChildren(2), minus no-merge organizations and those already in the target
        // currency. In every other case only the organization itself is added, and only if its
        // currency differs. An empty map makes the conversion loop do nothing for this path.
        if (!currentOrgNode.isLeaf()) {
            if (isBizGroupIfMerge) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById((Long) model.p1), entity.p1);
                Set<String> noMergeOrg = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(model.p1, scene.p1, fy.p1, period.p1, orgNode.getLongNumber());
                orgCurrencyMap = getAllOrgNums(currentOrgNode.getAllChildren(2), param.getTargetCurrency(), noMergeOrg);
            } else {
                if (!currentOrgNode.getCurrency().equals(param.getTargetCurrency())) {
                    orgCurrencyMap.put(currentOrgNode.getNumber(), currentOrgNode.getCurrency());
                }
            }
        } else {
            if (!currentOrgNode.getCurrency().equals(param.getTargetCurrency())) {
                orgCurrencyMap.put(currentOrgNode.getNumber(), currentOrgNode.getCurrency());
            }
        }
        param.setOrgCurrencyMap(orgCurrencyMap);
        // 4.获取现有方案涉及的组织、科目 期间 下的规则
        Map<String, String> numbericNumbers = ExtDimensionHelper.getExtMemberForNumberType(param.getModel().p1, param.getExtGroup(), param.getCols());
        param.setNumericcols(numbericNumbers);
        Map<String, Map<String, BigDecimal>> memberRateMap = ExtDataServiceHelper.getmemberRateMap(param);
        param.setMemberRateMap(memberRateMap);
        // 2.2使用转换后的预置模型重新设置维度组映射关系
        param.setModel(mymodel);
        // This value is replaced unconditionally by the base-formula audit trail set at the end of
        // the method.
        if(map.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())){
            param.setAudittrail(map.get(DimTypesEnum.AUDITTRIAL.getNumber())[0]);
        }
        //查询基础数据平推信息
        DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula", "id,model,convertaudittrial,convertaudittrial.id,convertaudittrial.number", new QFBuilder().add("model", "=", model.p1).add("scenario", "=", 0).toArray());
        String auditTrail = "";

        // With no base formula the target audit trail is EntityInput. A formula with an empty
        // convert audit trail (id 0) gives "0", which switches conversion to flat-push mode.
        // Otherwise the configured audit trail number is used.
        if(Objects.isNull(standard)){
            auditTrail = "EntityInput";
        } else if(standard.getLong("convertaudittrial.id") == 0L){
            auditTrail = "0";
        } else {
            auditTrail = standard.getString("convertaudittrial.number");
        }
        param.setAudittrail(auditTrail);
        return param;
    }

    /**
     * Builds the fixed page filter for one conversion path: the path's first currency as the
     * source currency, process ERpt and audit trail ATTotal. In normal mode that ATTotal value
     * becomes the audit-trail source filter, while the delete filter ignores the audit trail.
     */
    public static Map<String, String[]> buildPageDims(Pair<String, String> cvtPath, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        Map<String, String[]> map = new HashMap<>(8);
        map.put(DimTypesEnum.ENTITY.getNumber(), new String[]{entity.p2});
        map.put(DimTypesEnum.YEAR.getNumber(), new String[]{fy.p2});
        map.put(DimTypesEnum.PERIOD.getNumber(), new String[]{period.p2});
        map.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{scene.p2});
        // 源币
        map.put(DimTypesEnum.CURRENCY.getNumber(), new String[]{cvtPath.p1});
        map.put(DimTypesEnum.PROCESS.getNumber(), new String[]{"ERpt"});
        map.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"ATTotal"});
        return map;
    }


    /**
     * 通过体系id查询对应扩展模型引用
     *
     * @param templateIds 如果为空就是该体系下的所有
     * @param modelId
     * @return
     */
    public static List<Tuple<Long, String, String>> getExtModelByTemplateIds(Set<Long> templateIds, Long modelId) {
        // Returns one tuple per matching reference row: extended model id, its group number and
        // its model number.
        List<Tuple<Long, String, String>> result = new ArrayList<>(10);
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only extended models marked for conversion are returned.
        qFilter.and("extmodel.isconvert", "=", '1');
        // A null or empty template set leaves out the template condition, so every reference of
        // the model matches.
        if (Objects.nonNull(templateIds) && templateIds.size() > 0) {
            qFilter.and("template", "in", templateIds.toArray(new Long[]{}));
        }
        DynamicObjectCollection extModelList = QueryServiceHelper.query("bcm_extmodelref", "extmodel,extmodel.id,extmodel.number,extmodel.extendsgroup.number", new QFilter[]{qFilter});
        for (DynamicObject extModel : extModelList) {
            result.add(Tuple.create(extModel.getLong("extmodel.id"), extModel.getString("extmodel.extendsgroup.number"), extModel.getString("extmodel.number")));
        }
        return result;
    }


    /**
     * 对数据进行分组，按照非数字字段
     *
     * @return {@link LinkedHashMap}<{@link String}, {@link List}<{@link DynamicObject}>> map 分组
     */
    public static LinkedHashMap<String, List<DynamicObject>> groupByNonNumFields(DynamicObjectCollection querys, ConvertExtParam param) {
        // LinkedHashMap keeps groups in the order their keys first appear, and each group's list
        // keeps the query order.
        LinkedHashMap<String, List<DynamicObject>> groupByNonNumMap = querys.stream()
                .collect(Collectors.groupingBy(dynamicObject -> getNoNumFieldKeys(dynamicObject, param), LinkedHashMap::new, Collectors.toList()));
        return groupByNonNumMap;
    }


    /**
     * 获取非数字字段的Key
     *
     * @param dynamicObject 来源数据
     * @param param         参数
     * @return {@link String}
     */
    private static String getNoNumFieldKeys(DynamicObject dynamicObject, ConvertExtParam param) {
        // The key starts with the Entity value. It then appends each column-mapped value whose
        // mapped field name does not contain "numext", followed by every dimension-mapped value,
        // with no separator, so rows differing only in numeric fields share a key.
        StringBuilder keyBuilder = new StringBuilder();
        Map<String, String> fieldMappedForCols = param.getFieldMappedForCols();
        Map<String, String> fieldMappedForDims = param.getFieldMappedForDims();
        // 以组织开头
        String orgNumber = dynamicObject.getString("Entity");
        keyBuilder.append(orgNumber);
        fieldMappedForCols.forEach((dimNum, mapped) -> {
            // 如果是配置了数值的字段，则不处理
            if (!mapped.contains("numext")) {
                keyBuilder.append(dynamicObject.get(mapped));
            }
        });
        fieldMappedForDims.forEach((dimNum, mapped) -> {
            keyBuilder.append(dynamicObject.get(mapped));
        });
        return keyBuilder.toString();
    }


    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {
        // 保存内部交易合并节点的数据到扩展数据表中
        String mergeExtNum = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId()).getString("mergenode.number");

        // Reads the merge node rows in the source currency; with none found the method returns
        // before deleting anything in the target currency.
        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }
        // A missing exchange rate is logged with the scenario and model included, and the call
        // fails before any row is built.
        RateModel rateModel = ExchangeQueryService.queryExchange(param.getModel().p1, param.getScenario().p1, param.getYear().p1, param.getPeriod().p1, param.getEntity().p1, srcCurrency.p2, targetCurrency.p2);
        if (rateModel == null) {
            log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s", "ExtConvertServiceHelper_1", "fi-bcm-business", new Object[0]), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
        }

        // Indexes the template's merge fields by bound field name; Collectors.toMap throws if two
        // fields share a bound field.
        Map<String, IntrField> intrFieldMap = QueryIntrDataHelper.queryMergeFieldsForMerge(param.getTemplateId()).stream().collect(Collectors.toMap(item -> item.getBoundField(), item -> item));
        // 折算后保存到扩展数据表中。
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                IntrField intrField = intrFieldMap.get(field);
                // A field is copied unchanged, except for Currency, which gets the target
                // currency, when it has no merge field, is a NUM conversion type, or has a data
                // type other than currency or default.
                if (intrField == null || ExtRateTypeEnum.NUM.index.equals(intrField.getConverType())
                        || !DataTypeEnum.CURRENCY.index.equals(intrField.getDataType()) && !DataTypeEnum.DEFAULT.index.equals(intrField.getDataType())) {
                    if ("Currency".equalsIgnoreCase(field)) {
                        obj.set(field, targetCurrency.p2);
                    } else {
                        obj.set(field, srcDyn.get(field));
                    }
                    continue;
                }
                Object value = srcDyn.get(field);
                if (value == null || StringUtils.isBlank(value.toString())) {
                    // An empty value leaves this column unset. The rest of the row's columns
                    // are still filled.
                    continue;
                }
                // Value conversion goes through its string form, so the source value may be any
                // type whose text parses as a number.
                BigDecimal orginValue = NumberUtils.createBigDecimal(value.toString());
                BigDecimal rate = null;
                // CUR fields use the average rate and DEFAULT fields the period-end rate; any
                // other conversion type leaves the rate null and fails below.
                if (ExtRateTypeEnum.CUR.index.equals(intrField.getConverType())) {
                    rate = rateModel.getAverageRate();
                }
                if (ExtRateTypeEnum.DEFAULT.index.equals(intrField.getConverType())) {
                    rate = rateModel.getPeriodendRate();
                }
                if (rate == null) {
                    log.error(String.format("找不到对应的%s，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", intrField.getConverType(), param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的%1$s，请查询“汇率管理”配置，组织编码：%2$s，财年：%3$s，期间：%4$s，原币：%5$s，目标币：%6$s", "ExtConvertServiceHelper_2", "fi-bcm-business", new Object[0]), intrField.getConverType(), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
                }

                BigDecimal result = null;
                // The rate model decides whether to multiply or divide. Division keeps 15 decimals
                // with HALF_UP, so 100 divided by 7 gives 14.285714285714286 before formatData
                // applies any rounding.
                if (rateModel.isMultiply()) {
                    result = orginValue.multiply(rate);
                } else {
                    result = orginValue.divide(rate, 15, RoundingMode.HALF_UP);
                }
                // 小数位处理
                result = formatData(intrField, result);
                obj.set(field, result);
            }
            targetDyns.add(obj);
        }
        // Deleting the old target rows and saving the new ones share one transaction. On any
        // failure it is marked for rollback, and the error is logged and rethrown as a business
        // exception.
        try(TXHandle tx = TX.required()){
            try {
                IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, targetCurrency.p2, mergeExtNum);
                SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[0]));
            }catch (Throwable t){
                tx.markRollback();
                log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
    }

    /**
     * 解释公式保留小数位 解释错误返回原值
     * @param intrField
     * @param result
     * @return
     */
    private static BigDecimal formatData(IntrField intrField, BigDecimal result) {
        // 没有公式直接返回原值
        if(StringUtils.isBlank(intrField.getFormula())){
            // Fields without a formula keep the full precision from the conversion.
            return result;
        }
        EncoderService coder = new EncoderService();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(intrField.getFormula(), coder);
            // Only the last parsed formula counts, and rounding happens only when it is a ROUND
            // formula.
            IFormula formula = pair.p2.get(pair.p2.size() - 1);
            if (!(formula instanceof ROUNDFormula)) {
                return result;
            }
            ROUNDFormula roundFormula = (ROUNDFormula) formula;
            // 保留多少小数
            int round = Integer.parseInt(roundFormula.getParamList().get(1).getParam().toString());
            return result.setScale(round, RoundingMode.HALF_UP);
        } catch (Exception e) {
            // A parse or number error is logged and the unrounded value is returned instead of
            // failing the conversion.
            log.error("内部交易底稿折算，解释公式保留小数位数发生异常。intrField：" + intrField + " 计算数值："+result,e );
        }
        return result;
    }
}
