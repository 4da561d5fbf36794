/*
 * Static helpers that let extended-model rule scripts find a model, build query and save
 * instructions and run them. existExtendModel caches the model lookup per thread. getQueryCommand
 * turns dimension filters, the outline's scope items and the model's field entries into a
 * QueryCommand, which queryData and queryDataSet execute. The investment helpers build their own
 * commands with fixed scenario, year and period and a relation filter, and queryInvestData caches
 * its results per thread under a key made from those values. Entity numbers of the form
 * parent_child are split throughout, and the part after the underscore is used as the member.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 扩展脚本公共方法类
 */
public class ExtendService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtendService.class);
    // 调整类过程成员
    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");
    // 报表类过程成员
    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * 判断是否存在扩展模型
     *
     * @param dmCode    扩展模型编码
     * @param modelNum  模型编码
     * @return kd.fi.bcm.business.extdata.model.ExtendsModel
     */
    public static ExtendsModel existExtendModel(String dmCode, String modelNum) {
        // The thread-cache key is modelNum followed by dmCode. The loader returns null when no
        // bcm_extendsmodel row matches both numbers; otherwise it builds the model from the first
        // row's id.
        return ThreadCache.get(modelNum + dmCode, () -> {
            String selectFields = "id,number,extendsgroup.number,extendsgroup.id,enable";
            QFBuilder qfBuilder = new QFBuilder("number", "=", dmCode).add("model.number", "=", modelNum);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
            return query.isEmpty() ? null : new ExtendsModel(query.get(0).getLong("id"));
        });
    }

    /**
     * Returns the first dimension in dims, in set iteration order, that is neither one of the
     * seven default dimensions nor configured on the model. It returns an empty string when all
     * dimensions are covered or the model has no dimension entries. E.g. dims {Year, Product,
     * Customer} with model dims {Product} returns Customer.
     */
    public static String checkDim(ExtendsModel extendsModel, Set<String> dims) {
        String dim = "";
        List<DimFieldEntry> dimFieldEntries = extendsModel.getDimFieldEntry();
        if (CollectionUtils.isEmpty(dimFieldEntries)) {
            return dim;
        }
        Set<String> inDims = new HashSet<>(dimFieldEntries.size());
        for (DimFieldEntry modelDim : dimFieldEntries) {
            inDims.add(modelDim.getDimension().getNumber());
        }
        // 默认维度：情景 年 期间 组织 币种 过程 审计追溯
        for (String di : dims) {
            List<String> defaultDims = Lists.newArrayList(
                    DimTypesEnum.SCENARIO.getNumber(),
                    DimTypesEnum.YEAR.getNumber(),
                    DimTypesEnum.PERIOD.getNumber(),
                    DimTypesEnum.ENTITY.getNumber(),
                    DimTypesEnum.CURRENCY.getNumber(),
                    DimTypesEnum.PROCESS.getNumber(),
                    DimTypesEnum.AUDITTRIAL.getNumber());
            if (defaultDims.contains(di)) {
                continue;
            }
            if (inDims.contains(di)) {
                continue;
            }
            dim = di;
            break;
        }
        return dim;
    }


    /**
     * 查询扩展模型数据
     *
     * @param extendsModel 扩展模型
     * @param dimNumMap  gl维度成员编码
     * @param dimQcpMap  合计维度列
     * @param outline    环境对象
     * @param xRunsQfilter 返回数据行过滤条件
     */
    public static ExtendResultSet queryData(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        // Builds the command, runs it through ExtDataServiceHelper, and wraps the raw result
        // together with the command and model in the ExtendResultSet that script rows forward
        // their edits to.
        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    /**
     * 查询扩展模型数据
     *
     * @param extendsModel 扩展模型
     * @param dimNumMap    gl维度成员编码
     * @param dimQcpMap    合计维度列
     * @param xRunsQfilter 返回数据行过滤条件
     */
    public static DataSet queryDataSet(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        // Uses the same command as queryData but returns an unwrapped DataSet from
        // ExtDataQueryService.
        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        return extDataQueryService.queryDataset(queryCommand);
    }

    /**
     * 构造查询命令
     *
     * @param extendsModel 扩展模型
     * @param dimNumMap    gl维度成员编码
     * @param dimQcpMap    合计维度列
     * @param outline      环境对象
     */
    public static QueryCommand getQueryCommand(ExtendsModel extendsModel, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter xRunsQfilter) {
        QueryCommand queryCommand;
        // 1.查询指令
        queryCommand = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // Entity members written as parent_child are filtered by the child part, e.g. Group_A1
        // becomes A1; every other dimension passes its member array through unchanged.
        dimNumMap.forEach((dim, val) -> {
            // 组织成员编码带"_"时取后半段
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                List<String> collect = Stream.of(val).map(v -> v.contains("_") ? v.split("_")[1] : v).collect(Collectors.toList());
                queryCommand.addDimFilter(dim, collect.toArray(new String[0]));
            } else {
                queryCommand.addDimFilter(dim, val);
            }
        });
        Map<String, String> fixDims = new HashMap<>(8);
        // Scope items become the fixed-dimension map, using each item's p2 value with the same
        // entity splitting.
        outline.getComputingContext().getScopeItems().forEach((k, v) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                fixDims.put(k, v.p2.contains("_") ? v.p2.split("_")[1] : v.p2);
            } else {
                fixDims.put(k, v.p2);
            }
        });
        queryCommand.setFixDims(fixDims);
        queryCommand.setDimQcpMap(dimQcpMap);
        queryCommand.setOutline(outline);
        //设置自定义过滤条件
        if (xRunsQfilter != null) {
            queryCommand.setCustomFilter(xRunsQfilter);
        }
        // 下钻合并组织关联查询取数 输出组织_公司
        if (dimNumMap.get(DimTypesEnum.ENTITY.getNumber()) != null) {
            String entityNum = dimNumMap.get(DimTypesEnum.ENTITY.getNumber())[0];
            if (entityNum.contains("_")) {
                queryCommand.setParentOrg(entityNum.split("_")[0]);
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), entityNum.split("_")[1]);
                queryCommand.setMainOrgId(treeNode.getId());
            } else {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), entityNum);
                queryCommand.setParentOrg(treeNode.getParent().getNumber());
                queryCommand.setMainOrgId(treeNode.getId());
            }
        }

        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        // 2.返回扩展字段
        List<String> extSelects = extFieldEntry.stream().map(extField -> extField.getExtField().getNumber()).collect(Collectors.toList());
        queryCommand.setExtselects(extSelects.toArray(new String[0]));
        // 3.返回维度字段
        List<String> dimSelects = dimFieldEntry.stream().map(dimEntry -> dimEntry.getDimension().getNumber()).collect(Collectors.toList());
        dimSelects.add(DimTypesEnum.ENTITY.getNumber());
        dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        queryCommand.setDimselects(dimSelects.toArray(new String[0]));
        return queryCommand;
    }

    /**
     * Delegates to ExtDataServiceHelper and returns the count it reports.
     */
    public static int deleteDataBySaveInfo(Collection<Long> pkIds, SaveCommand saveComInfo) {
        return ExtDataServiceHelper.deleteDataBySaveInfo(pkIds, saveComInfo);
    }

    /**
     * 判断当前组织为合并组织时是否允许参与合并
     */
    public static boolean checkMergeOrgSave(String extGroupNumber, long mainOrgId, long modelId) {
        // Leaf organisations may always save. For a non-leaf org, the bcm_structofextend row for
        // this model and group number must have isparticipmerge set; otherwise false is returned.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, mainOrgId);
        boolean isLeaf = treeNode.isLeaf();
        if (!isLeaf) {
            QFilter modelQF = new QFilter("model", "=", modelId);
            QFilter numQF = new QFilter("number", "=", extGroupNumber);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF, numQF});
            if (!dy.getBoolean("isparticipmerge")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 取出审计追溯维度的所有叶子结点
     *
     * @return 审计追溯维度编码集合
     */
    public static Set<String> getAllLeafAuditTrail(String modelNumber, String auditTrail) {
        Set<String> numbers = new HashSet<>();

        // Returns an empty set when the member is not found. A leaf member is returned on its own;
        // otherwise its leaves are collected recursively.
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(modelNumber, PresetConstant.AUDITTRIAL_DIM, auditTrail);
        if (auditNode != IDNumberTreeNode.NotFoundTreeNode) {
            if (auditNode.isLeaf()) {
                numbers.add(auditNode.getNumber());
            } else {
                getAllLeaf(modelNumber, auditNode, numbers);
            }
        }

        return numbers;
    }

    public static void getAllLeaf(String modelNumber, IDNumberTreeNode node, Set<String> numbers) {
        // A leaf counts only when its aggregation operator is ADD. A leaf with another operator
        // goes to the else branch and adds nothing itself.
        if (node.isLeaf() && AggOprtEnum.ADD.name.equals(node.getAggOprt())) {
            numbers.add(node.getNumber());
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getAllLeaf(modelNumber, child, numbers);
            }
        }
    }

    /**
     *  获取投资信息表扩展模型数据(带缓存)
     */
    public static InvEDResultSet queryInvestData(ExtendsModel extendsModel, IOutline outline,
                                                 String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {

        QueryCommand edQueryComInfo =  new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // 投资关系扩展表查询字段
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        // Scenario, year, period and entity each come from dimMap when the key is present, else
        // from the p2 value of the outline's scope item. A scope item missing from both makes the
        // p2 access throw.
        String scenario = dimMap.containsKey(PresetConstant.SCENE_DIM) ? dimMap.get(PresetConstant.SCENE_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = dimMap.containsKey(PresetConstant.FY_DIM) ? dimMap.get(PresetConstant.FY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = dimMap.containsKey(PresetConstant.PERIOD_DIM)?dimMap.get(PresetConstant.PERIOD_DIM):outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        // 组织维度值
        String org = dimMap.containsKey(PresetConstant.ENTITY_DIM) ? dimMap.get(PresetConstant.ENTITY_DIM) : outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        // 情景 年 期间维度添加过滤条件
        edQueryComInfo.addDimFilter("Scenario", scenario);
        edQueryComInfo.addDimFilter("Year", year);
        edQueryComInfo.addDimFilter("Period", period);
        // Matches rows whose internal company is the investing org, whose org is the entity member
        // after any underscore, and whose entity is the invested org.
        QFilter customFilter = new QFilter("internalcompany", QCP.equals, investOrg)
                .and(new QFilter("org", QCP.equals, org.split("_").length > 1 ? org.split("_")[1]:org ))
                .and("entity", QCP.equals, investedOrg);
        // Customised relations filter on the change-type category and on ownType directly.
        // Otherwise ownType is mapped to an InvRelaTypeEnum, and the relation-type filter is added
        // only when that mapping exists.
        if (isCustomed) {
            customFilter.and("categorized", QCP.equals, InvRelationTypeConstant.CatalogEnum.change_type.getCode())
                    .and("relationtype", QCP.equals, ownType);

        } else {
            customFilter.and("categorized", QCP.equals, InvRelationTypeConstant.CatalogEnum.relation.getCode());
            InvRelaTypeEnum invRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(ownType);
            if (invRelaTypeEnum != null) {
                customFilter.and("relationtype", QCP.equals, invRelaTypeEnum.getType());
            }
        }
        // 关联关系过滤
        edQueryComInfo.setCustomFilter(customFilter);
        // 按线程缓存查询结果
        String key = new StringJoiner("|")
                .add(outline.getModelNum())
                .add(scenario)
                .add(year)
                .add(period)
                .add(org)
                .add(investOrg)
                .add(investedOrg)
                .add(ownType)
                .toString();
        return ThreadCache.get(key, () -> InvExtDataServiceHelper.queryData(edQueryComInfo));
    }

    /**
     * 获取保存命令
     */
    public static InvEDSaveComInfo getInvestSaveCommand(ExtendsModel extendsModel, IOutline outline,
                                                        String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        InvEDSaveComInfo edSaveComInfo = new InvEDSaveComInfo(extendsModel.getModelShowNumber(),
                extendsModel.getExtendsGroupNumber(),
                extendsModel.getNumber());
        // 设置情景 年 期间维度的固定值 其他维度写在数据行上
        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String org = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        edSaveComInfo.addfixedDimension("Scenario", scenario);
        edSaveComInfo.addfixedDimension("Year", year);
        edSaveComInfo.addfixedDimension("Period", period);
        // 持股比例直接传项目编码
        edSaveComInfo.setRelationType(ownType);
        // 对合并组织下钻
        org.split("_");
        // The unit org is the part after the underscore when the split yields more than one part,
        // e.g. Group_A1 gives A1.
        edSaveComInfo.setUnitOrg(org.split("_").length > 1 ? org.split("_")[1] : org);
        edSaveComInfo.setSharehold(investOrg);
        edSaveComInfo.setInvestOrg(investedOrg);
        // 传入报表编码
        Object paperTemplate = outline.getBuiltin().getArgs().get("paperTemplateNumber");
        edSaveComInfo.setTemplateNumber(paperTemplate == null ? "" : paperTemplate.toString());
        if (isCustomed) {
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        } else {
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            // A non-customised ownType must be a known relation-type code, otherwise a
            // BizRuleException naming it is thrown; customised types skip this check.
            if (!code2InvRelaTypeEnum.containsKey(ownType)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business", new Object[0]), ownType));
            }
            edSaveComInfo.setCategorized(InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
        return edSaveComInfo;
    }
}
