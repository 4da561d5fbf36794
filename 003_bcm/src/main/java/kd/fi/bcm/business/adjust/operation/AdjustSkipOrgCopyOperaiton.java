/*
 * Copies adjustment documents into the target organization, scene, year and period held in an
 * AdjustCopySetParam. The constructor loads the target organization and scene records once. The
 * added validator checks write permission on the target, drops entries whose organization has no
 * effective counterpart, and checks how the my-company dimension resolves. The overridden copy
 * hooks then rewrite the header, the dimension rows and the entries. Processes for which
 * OrgRelaProcessMembPool.isRelaProcess is true are keyed to the target node. All others go to the
 * default merge organization of the copy's consolidation scheme, and DC/EC currency variables are
 * resolved against the target node.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 面板内复制
 *
 */
public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {

    /**
     * Holds the target scene, year, period, organization, consolidation scheme, optional task
     * catalog and optional new input currency that the copy hooks read.
     */
    private final AdjustCopySetParam copySetting;

    /**
     * The target organization record, read by the permission check, the header and entry rewrites,
     * and the currency resolution in parseRealCurrency.
     */
    private final DynamicObject tarOrgNode;

    public AdjustSkipOrgCopyOperaiton(Long modelId, List<Long> pkids, AdjustCopySetParam copySetting) {
        // The target scene, year and period go to the parent constructor; tarYear and tarPeriod,
        // which later code reads, are inherited fields and are not assigned in this class.
        super(modelId, copySetting.getTarScene(), copySetting.getTarYear(), copySetting.getTarPeriod(), pkids, false);
        this.copySetting = copySetting;
        this.tarOrgNode = BusinessDataServiceHelper.loadSingle(copySetting.getTarOrg(), "bcm_entitymembertree");
        // Replaces the inherited tarScene with the full scene member record, whose id the
        // validator and the header and entry rewrites read.
        this.tarScene = BusinessDataServiceHelper.loadSingle(copySetting.getTarScene(), "bcm_scenemembertree");
    }


    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // The parent's validators stay in place; only their organization permission check is
        // switched off, and the target organization is checked by the validator added below.
        super.onAddValidators(e);
        // 复制校验组织单据权限时跳过组织校验
        e.getValidators().stream().filter(a -> a instanceof AdjustCheckPermValidator).forEach(a -> ((AdjustCheckPermValidator) a).setSkipOrg());
        e.addValidator(new AbstractValidator() {

            // Computed once in beforeValidate and then shared by every validateSingle call of the
            // same run.
            boolean isTarOrgNoPerm;

            @Override
            protected void beforeValidate() {
                // Permission is looked up on the Entity dimension for the target node's id, not on
                // each document's own organization.
                super.beforeValidate();
                // 校验是否有目标组织权限
                isTarOrgNoPerm = !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), tarOrgNode.getLong("id"));
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                // Without permission the document gets a single error, and the remaining checks
                // and entry removals are skipped for it.
                if (isTarOrgNoPerm) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%s无权或者只读，不可复制。", "AdjustSkipOrgCopyOperaiton_1", "fi-bcm-business"), tarOrgNode.getString("number")));
                    return;
                }
                // Collects one notice per removed default-currency row, so they are reported as a
                // single warning at the end.
                StringBuilder sb = new StringBuilder();
                String processNum = adjust.getString("process");
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    // Mutates the list this validator receives: a row is dropped when no effective
                    // organization with the row's entity number exists under the target node for
                    // the target scene, year and period.
                    adjustDataList.removeIf(adjustData -> {
                        // 删除掉不存在对应组织或者不参与合并的分录（默认币别时才提示）
                        if (CollectionUtil.isEmpty(InvestServiceHelper.queryEffectiveOrgList(getModelId(), tarScene.getLong("id"),
                            tarYear.getLong("id"), tarPeriod.getLong("id"), tarOrgNode.getLong("id"),
                            adjustData.getString("entity.number")))) {
                            // Rows in other currencies with the same missing organization are
                            // dropped without a notice.
                            if (adjustData.getBoolean("isdefaultcurrency")) {
                                sb.append(String.format(ResManager.loadKDString("分组号%1$s序号%2$s的分录已被剔除，原因为当前合并节点不包含有效的该行组织(%3$s)或者不参与合并。",
                                    "AdjustSkipOrgCopyOperaiton_2", "fi-bcm-business"), adjustData.getString("groupnum"), adjustData.getString("dseq"), adjustData.getString("entity.number")));
                            }
                            return true;
                        }
                        return false;
                    });
                }

                // Checked for every process: with a leaf target, any process other than ERAdj or
                // RAdj raises an error, and the other checks still run afterwards.
                if (tarOrgNode.getBoolean("isleaf") && !"ERAdj".equals(processNum) && !"RAdj".equals(processNum)) {
                    addErrorMessage(adjust, ResManager.loadKDString("明细组织不可复制抵销类的分录。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"));
                }

                // Runs the same my-company lookup that convertMyCompanyVar later applies, so a
                // relate-entity value that cannot be resolved, or that resolves to a label member,
                // is rejected before the copy.
                if (!OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    adjust.getDynamicObjectCollection("commembentry").forEach(e -> {
                        if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {
                            long commembid = e.getLong("commembid");
                            // A zero member id means the dimension row has no member, so no lookup
                            // is done.
                            if (commembid != 0) {
                                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree", commembid);
                                // 如果是关联实体
                                if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                                    // 则根据目标组织解析我方组织
                                    IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), tarOrgNode.getString("number"));
                                    if (mc == IDNumberTreeNode.NotFoundTreeNode) {
                                        addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织解析找不到指定成员%s。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"), tarOrgNode.getString("number")));
                                    } else if (StorageTypeEnum.LABEL == mc.getStorageType()) { // 我方组织为标签
                                        addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织编码%s 不能为标签类。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"), tarOrgNode.getString("number")));
                                    }
                                }
                            }
                        }
                    });
                }
                // The removed-entry warnings are reported whenever default-currency rows were
                // dropped.
                if (sb.length() > 0) {
                    // Reported as a warning rather than an error, so removing rows alone does not
                    // reject the document.
                    addWarningMessage(adjust, sb.toString());
                }
            }

            @Override
            protected String getValidatorKey() {
                return "CheckAdjustSkipOrgCopyOperaiton";
            }
        });
    }

    // 查询默认合并的数据
    private DynamicObject queryDefaultMergeDy() {
        // The value is cached under a fixed key, so repeated calls from dealAdjustDimension and
        // replaceSingleAdjustHead within the same cache reuse one lookup.
        return ThreadCache.get("defBelongOrgDy", () -> {
            // Selects the direct child of the Entity root whose consolidation scheme is the copy's
            // scheme, loading only its number and id.
            QFBuilder qf = new QFBuilder("parent.number", "=", "Entity");
            qf.and("cslscheme", "=", copySetting.getCsl());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "number,id", qf.toArray());
        });
    }

    /**
     * 处理维度信息
     *
     * @param oldElim
     * @param newElim
     */
    @Override
    protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
        // The parent's handling runs first; the rows it leaves on the new document are then
        // adjusted.
        super.dealAdjustDimension(oldElim, newElim);
        DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");
        for (DynamicObject commemb : commembentry) {
            // Clears the row id so the copied dimension rows do not keep the ids of the source
            // rows.
            commemb.set("id", null);
            if (DimTypesEnum.ENTITY.getNumber().equals(commemb.getString("comdimension.number"))) {
                // The entity dimension member follows the same split as the header: the target
                // node for related processes, the default merge organization otherwise.
                if (OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
                    commemb.set("commembid", tarOrgNode.getLong("id"));
                } else {
                    commemb.set("commembid", queryDefaultMergeDy().getLong("id"));
                }
            }
        }
    }

    /**
     * 处理其它属性信息，按流程替换单据头
     *
     * @param adjustDy 原数据行
     * @param newElim  新数据行
     */
    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        super.dealElimOtherProperities(adjustDy, newElim);
        String processNum = adjustDy.getString("process");
        // The branch is chosen from the source document's process, matching the split in
        // dealAdjustDimension and buildNewElimEntries.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            replaceMergeAdjustHead(newElim);
        } else {
            replaceSingleAdjustHead(newElim);
        }
    }

    /**
     * 替换合并数据头信息
     * 所属组织与组织都取目标组织，维度信息从原调整单克隆
     *
     * @param newElim
     */
    private void replaceMergeAdjustHead(DynamicObject newElim) {
        // Both the owning organization and the organization point at the target node, so the copy
        // is booked at the merge node.
        newElim.set("belongorg", tarOrgNode);
        newElim.set("entity", tarOrgNode);
        // 多币别可切换
        if (newElim.getBoolean("multiplecurrency") && copySetting.getNewInputCurrency() != null) {
            newElim.set("cvtbeforecurrency", parseRealCurrency(newElim.getString("process"), copySetting.getNewInputCurrency()));
        }
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        if (copySetting.getTarCalLog() != null) {
            // 任务目录，非必填
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(), "bcm_templatecatalog"));
        }
    }

    /*
     *
     * 合并下组织维指定默认合并组织，维度信息从原调整单克隆
     * @param newElim
     */
    private void replaceSingleAdjustHead(DynamicObject newElim) {
        // Both fields take the default merge organization, which is cached, so the second call
        // does not query again.
        newElim.set("belongorg", queryDefaultMergeDy());
        newElim.set("entity", queryDefaultMergeDy());
        // 指定默认合并组织后场景等维度信息如下
        newElim.set("scenario", tarScene);
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        if (copySetting.getTarCalLog() != null) {
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(), "bcm_templatecatalog"));
        }
    }


    /**
     * 构建新的数据体
     * 行组织取目标组织下的有效组织，非行组织都取目标组织节点
     *
     * @param oldElim        原调整单据
     * @param newElim        新调整单据
     * @param adjustDataList 原单据数据体
     * @return
     */
    @Override
    protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim, List<DynamicObject> adjustDataList) {
        // Capacity assumes one output row per input row, although multi-currency copies can add
        // more.
        List<DynamicObject> newEntries;
        newEntries = new ArrayList<>(adjustDataList.size());
        // 默认深复制
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject entryClone = null;
        // Computed once for the source document and reused for every row.
        boolean isLink = isLinkAdjust(oldElim);
        for (DynamicObject adjustData : adjustDataList) {
            // 只复制默认币别的行
            if (adjustData.getBoolean("isdefaultcurrency")) {
                entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
                // A fresh global id keeps the copied row from sharing the source row's key.
                entryClone.set("id", GlobalIdUtil.genGlobalLongId());
                // Links the copy to the new header instead of the source document.
                entryClone.set("adjust", newElim);
                // 场景年期用新单据的
                entryClone.set("scenario", tarScene);
                entryClone.set("year", tarYear);
                entryClone.set("period", tarPeriod);

                // 审计追踪，自动/联查都要用操作号
                if (manJourMem != null && (isAutoAdjust(oldElim) || isLink)) {
                    // The operation member replaces the source audit trail, and the check-record
                    // reference is reset to 0.
                    entryClone.set("audittrail", manJourMem);
                    entryClone.set("checkrecordentry", 0);
                }

                // 非联查时，原来源为联查类的分录来源置为4
                if (!isLink && EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
                    entryClone.set("entrysource", 4);
                } else {
                    entryClone.set("entrysource", 3);
                    // 标识新增了分录
                    newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
                }
                // 重置变更标识
                entryClone.set("ischanged", '0');
                // 合并抵销类时，目标组织作为合并方，行组织取目标组织下的有效组织
                if (OrgRelaProcessMembPool.isRelaProcess(newElim.getString("process"))) {
                    entryClone.set("merge", tarOrgNode);
                    // The row keeps its entity number but is re-pointed to the effective
                    // organization with that number under the target node, or to null when none
                    // exists.
                    entryClone.set("entity", queryTarOrgChildren(entryClone.getString("entity.number")));
                } else {
                    // 组织取目标组织，并转换我方组织
                    entryClone.set("entity", tarOrgNode);
                    // Reads the header's my-company dimension row, so the header must already have
                    // its dimension rows set.
                    convertMyCompanyVar(newElim, entryClone);
                }
                // 填充分录的Olap组织信息
                AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(getModelId()), newElim.getString("process"), entryClone);

                // 非辅助币别，要转货币为真实
                Long defaultCurr = newElim.getDynamicObjectCollection("commembentry").stream().filter(p -> DimTypesEnum.CURRENCY.getNumber().equals(p.getString("comdimension.number"))).findFirst()
                    .map(curr -> curr.getLong("commembid")).orElse(null);
                entryClone.set("currency", parseRealCurrency(newElim.getString("process"), defaultCurr));

                // Precision is handled only after the currency and carry-year changes, because it
                // depends on the converted row.
                changeCarryYearAdjustElim(entryClone);
                // 转换完后，处理精度信息
                dealEntryPrecision(entryClone);
                if (isNeedConvert(oldElim)) {
                    // Each extra currency for the target organization and business type gets a
                    // clone of the fully processed default row, with only its currency and default
                    // flag changed.
                    Set<Long> multipleCurrency = AdjustConvertUtil.getMultipleCurrency(getModelId(), tarOrgNode.getLong("id"), newElim.getString("bussnesstype"));
                    for (Long curr : multipleCurrency) {
                        DynamicObject otherCurrEntryClone = (DynamicObject) cloneUtils.clone(entryClone.getDataEntityType(), entryClone);
                        otherCurrEntryClone.set("currency", parseRealCurrency(newElim.getString("process"), curr));
                        otherCurrEntryClone.set("isdefaultcurrency", "0");
                        newEntries.add(otherCurrEntryClone);
                    }
                }
                // The default row is added after its currency copies; with two extra currencies A
                // and B the output gets A, B, then the default row.
                newEntries.add(entryClone);
            }
        }
        return newEntries;
    }

    /**
     * 查询目标组织有效子组织
     *
     * @param childNum
     * @return
     */
    private DynamicObject queryTarOrgChildren(String childNum) {
        Long orgId = InvestServiceHelper.queryEffectiveOrg(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
            tarPeriod.getLong("id"), tarOrgNode.getLong("id"), childNum);
        // A zero id means no effective organization was found, and the caller then stores null as
        // the row's entity.
        if (orgId == 0) {
            return null;
        } else {
            // Returns a new entity object with only its id set, not a loaded record.
            DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            orgDy.set("id", orgId);
            return orgDy;
        }
    }

    // 将我方组织维度的我方组织关联实体转换为目标组织所对应的我方组织
    private void convertMyCompanyVar(DynamicObject adjust, DynamicObject adjustData) {
        // Reads the member from the header's dimension rows but writes the result onto the entry
        // row passed in.
        adjust.getDynamicObjectCollection("commembentry").forEach(e -> {
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {
                long commembid = e.getLong("commembid");
                if (commembid != 0) {
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree", commembid);
                    // 如果是关联实体
                    if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                        // 则根据目标组织解析我方组织
                        IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), tarOrgNode.getString("number"));
                        // Builds an object carrying only the resolved member's id, name and
                        // number; the validator has already reported a member that cannot be found
                        // or is a label.
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_mycompanymembertree");
                        dy.set("id", mc.getId());
                        dy.set("name", mc.getName());
                        dy.set("number", mc.getNumber());
                        adjustData.set("mycompany", dy);
                    }
                }
            }
        });
    }

    /**
     * 判断原单据数据是否包含多币别
     *
     * @param adjustDy
     * @return
     */
    @Override
    protected boolean isNeedConvert(DynamicObject adjustDy) {
        // Either flag counts, so a document with a pre-conversion currency value is converted even
        // when its multi-currency flag is false.
        return adjustDy.getBoolean("multiplecurrency") || adjustDy.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    // 将DC、EC等币别变量解析为真实币别
    private DynamicObject parseRealCurrency(String processNum, Long currencyId) {
        // Stays null when the currency id does not match a currency member.
        DynamicObject currDy = null;
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(getModelNum(), currencyId);
        if (IDNumberTreeNode.NotFoundTreeNode != currencyNode) {
            // 取目标组织节点，按流程取其本身或父组织的币别
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNum(), tarOrgNode.getLong("id"));
            // DC resolves from the target node: a node directly under Entity, or any node under a
            // process that is neither related nor RAdj, uses its own currency, while a related or
            // RAdj process on a deeper node uses the parent's currency.
            if ("DC".equals(currencyNode.getNumber())) {
                if ("Entity".equals(orgNode.getParent().getNumber())) {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                } else if (!OrgRelaProcessMembPool.isRelaProcess(processNum) && !"RAdj".equals(processNum)) {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                } else {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getParent().getCurrency());
                }
            } else if ("EC".equals(currencyNode.getNumber())) {
                // EC always resolves to the target node's own currency; any other currency member
                // is kept as found.
                currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
            }
            currDy = BusinessDataServiceHelper.loadSingleFromCache(currencyNode.getId(), "bcm_currencymembertree");
        }
        return currDy;
    }


}
