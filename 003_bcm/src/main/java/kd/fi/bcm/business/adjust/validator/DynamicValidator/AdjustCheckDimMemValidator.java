/*
 * Checks the dimension members of default-currency rows that needCheck accepts, adding a row error
 * for each rule broken. For each dimension it resolves the row's member and rejects label members.
 * It requires leaf members outside the Entity dimension, and forbids leaf entities in DADJ and
 * DEJE processes. In relation processes it also requires the entity to sit under the row's merge
 * node. For accounts it rejects calculated, text, date and enum types and a missing debit/credit
 * direction, then checks the other members against the account's validity settings. A variable is
 * rejected in the MyCompany dimension. Member lookups are cached per adjustment, and account
 * validity settings are cached under the validator key.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustCheckDimMemValidator extends AbstractValidator {

    @Override
    protected void beforeValidate() {
        // Do Nothing
    }

    /**
     * @description
     * 校验默认币分录的维度成员：
     * 1.不可为标签类成员
     * 2.除组织维度外不可存在非明细成员
     * 3.科目不可为计算类，借贷方向不可为空，且需符合科目有效性设置
     * 4.我的组织维度不可存在变量
     */
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

        String modelNum = getModelNum();
        List<Dimension> dimensions = getCtx().getSctx().getDimensions();

        String process = (String) DynUtils.getProperty(adjust, "process");
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);

        // Shared by all rows and dimensions of one adjustment, and also by merge-node lookups, so
        // a given member id is read from MemberReader only once per adjustment.
        Map<Long, IDNumberTreeNode> memberMap = new HashMap<>(adjustDataList.size() * dimensions.size() * 2);

        adjustDataList.forEach(rowData -> {
            if(rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
                for (Dimension dim : dimensions) {
                    Long memberId = AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped());
                    // If the lookup returns null, computeIfAbsent stores nothing and returns null.
                    // The null check below then skips that dimension.
                    IDNumberTreeNode dimTree = memberMap.computeIfAbsent(memberId,
                            k -> MemberReader.findMemberById(modelNum, dim.getMembermodel(), memberId)
                    );

                    if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                        continue;
                    }
                    // Each failing rule adds its message and moves on to the next dimension, so
                    // one dimension produces at most one error per row.
                    if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                        addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
                        continue;
                    }
                    //组织维度
                    if ("Entity".equals(dim.getNumber())) {
                        // Non-leaf entities are allowed here, unlike every other dimension. A leaf
                        // entity is refused only in DADJ and DEJE processes.
                        if (dimTree.isLeaf()) {//叶子节点
                            if ("DADJ".equals(process) || "DEJE".equals(process)) {
                                addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                                        "AdjustCheckDimMemValidator_5", "fi-bcm-business", new Object[0]));
                                continue;
                            }
                        }
                    } else if (!dimTree.isLeaf()) {
                        addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemValidator_6",
                                "fi-bcm-business", new Object[0]), dim.getName(), dimTree.getName()));
                        continue;
                    }
                    //组织维度
                    if ("Entity".equals(dim.getNumber())) {

                        if(relaProcess){
                            //若为关联流程，还需判断当前分录的明细组织是否位于合并节点组织之下
                            Long mergeId = DynUtils.getBaseId(rowData, "merge");
                            IDNumberTreeNode mergeTree = memberMap.computeIfAbsent(mergeId,
                                    k -> MemberReader.findEntityMemberById(modelNum, mergeId)
                            );
                            if (mergeTree != null
                                    && !IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)
                                    && !dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {

                                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。","AdjustCheckDimMemValidator_4", "fi-bcm-business", new Object[0]),
                                        rowData.getString("entity.longnumber") ,
                                        mergeTree.getLongNumber()));
                            }
                        }

                    }else if("Account".equals(dim.getNumber())){
                        // A missing iscaltype property converts to false, so the account is
                        // treated as not calculated.
                        if(Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false))) {
                            addRowErrorMsg(rowData, calAcctTextMessage());
                            continue;
                        }
                        // datatype is stored as an index string and mapped to DataTypeEnum before
                        // the type comparison.
                        DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                        if (DataTypeEnum.TXT == accountType
                                || DataTypeEnum.DATETP == accountType
                                || DataTypeEnum.ENUMTP == accountType) {
                            addRowErrorMsg(rowData,
                                    String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3",
                                            "fi-bcm-business", new Object[0]),
                                            dimTree.getNumber(),
                                            accountType.getName()));
                            continue;
                        }
                        // An account whose direction equals the NONE index has no debit/credit
                        // rule and is rejected.
                        if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                            addRowErrorMsg(rowData, acctDirectTextmessage());
                            continue;
                        }
                        if (!checkAccountDimVal(dimTree.getId(), rowData)){

                        }
                    }else if("MyCompany".equals(dim.getNumber())){
                        // MyCompany may not hold a system variable, because the variable would
                        // have to be resolved to a concrete member first.
                        if(SystemVarsEnum.isDimVars(dimTree.getNumber())){
                            addRowErrorMsg(rowData, String.format(varTestMessage(), dim.getName()));
                        }
                    }
                }
            }
        });
    }

    /**
     * 符合科目有效性设置规则,否则不符合规则提示
     */
    private boolean checkAccountDimVal(Long accId, DynamicObject rowData) {
        // The cache key combines the validator key and the account id, for example
        // "AdjustCheckDimMemValidator-1001". The map holds, for each dimension number, the member
        // numbers the account allows.
        Map<String, Set<String>> accountDimValMap = loadFromCache(getValidatorKey().concat("-").concat(accId.toString()), () -> {
            Map<String, Set<String>> accResult = new HashMap<>(16);
            // The utility returns member ids per dimension number. They are turned into numbers
            // here so they can be compared with the number of the row's member node.
            Map<String, Set<Long>>  acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
            if(acc != null && acc.size() > 0){
                acc.forEach((dimNum,ids)->{
                    accResult.put(dimNum,
                            ids.stream()
                                    .map(id-> MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum),id).getNumber())
                                    .collect(Collectors.toSet()));
                });
            }
            return accResult;
        });
        // An account with no validity settings yields an empty map and passes.
        if (accountDimValMap.size() > 0) {
            Set<String> noCheckDimSet = new HashSet<>(16);
            // Maps each dimension number to the member id stored in the row's mapped field, so
            // each restricted dimension can look up the row's member.
            Map<String, Long> dimMemMap = getSctx().getDimensions().stream()
                    .collect(Collectors.toMap(Dimension::getNumber,
                            dim -> DynUtils.getBaseId(rowData, dim.getFieldmapped())));
            for (Map.Entry<String, Set<String>> enrty : accountDimValMap.entrySet()) {
                String dimNum = enrty.getKey();
                Long memId = dimMemMap.get(dimNum);
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getModelNum(), dimNum, memId);
                // A member that cannot be found is not reported here. Only found members whose
                // number is outside the allowed set count as mismatches.
                if(memNode != IDNumberTreeNode.NotFoundTreeNode
                        && !enrty.getValue().contains(memNode.getNumber())){
                    // Dimension names are collected so a single message covers every mismatched
                    // dimension of the row.
                    noCheckDimSet.add(getSctx().getDimensionByNumber(dimNum).getName());
                }
            }
            if (!noCheckDimSet.isEmpty()) {
                addRowErrorMsg(rowData, String.format(
                        ResManager.loadKDString("%s下的维度成员不符合科目有效性设置,请检查。", "AdjustCheckDimMemValidator_0", "fi-bcm-business", new Object[0]),
                        noCheckDimSet)
                );
                noCheckDimSet.clear();
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemValidator";
    }


    /**
     * Public static so other code can show the same localized text. The callers here use it after
     * rejecting an account with no debit/credit direction.
     */
    public static String acctDirectTextmessage(){
        return ResManager.loadKDString("科目不存在借贷算法,请检查。",
                "AdjustCheckDimMemValidator_2", "fi-bcm-business", new Object[0]);
    }

    public static String calAcctTextMessage(){
        return ResManager.loadKDString("包含计算类科目,请检查。",
                "AdjustCheckDimMemValidator_1", "fi-bcm-business", new Object[0]);
    }

    /**
     * The %s placeholder takes the dimension name through String.format at the call site.
     */
    public static String labelTextMessage(){
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员,请检查。",
                "AdjustCheckDimMemValidator_3", "fi-bcm-business", new Object[0]);
    }
    /**
     * Also formatted with the dimension name. Used when a MyCompany member is a system variable.
     */
    public static String varTestMessage(){
        return ResManager.loadKDString("%s下的维度成员无法解析,请检查。",
                "AdjustCheckDimMemValidator_3", "fi-bcm-business", new Object[0]);
    }

}
