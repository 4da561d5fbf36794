package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Status codes that afterCreateNewData shows as the audit status.
     */
    protected static final List<String> interseq = Arrays.asList("a","b","c","d","e","f","g","h","i");

    private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode orgAfterDimMemNode) {
        DimMemberNode curMemNode, cvtCurMemNode;
        // Clearing the entity also clears the row's currency.
        if (orgAfterDimMemNode == null) {
            handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
        } else {
            // "ec" is stored as id_number, e.g. id 12 with number CNY gives "12_CNY". "pc" below
            // uses the same form.
            curMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),
                    orgAfterDimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (curMemNode != null) {
                orgCell.setUserObject("ec",
                        curMemNode.getId() + "_" + curMemNode.getNumber());
                orgCell.setUserObject("orgCurrency",curMemNode.getId());
            }

            cvtCurMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),
                    orgAfterDimMemNode.getProperty("cvtcurrency"));
            if (cvtCurMemNode != null) {
                orgCell.setUserObject("pc",
                        cvtCurMemNode.getId() + "_" + cvtCurMemNode.getNumber());
            }
            // 合并节点
            if (getAdjustModel().isMergeinspread()) {
                //未选择时默认复制
                if (getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")) == null){
                    handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(),
                            orgAfterDimMemNode.getProperty("parentnumber"));
                }
            }
            if (isCurrInSpread()) {
                //数据来源为过程调整时,使用合并主体默认货币
                if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
                     DimMemberNode entityCurMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),getAdjustModel().getMergeId());
                     if (entityCurMemNode!=null){
                        handleUpdateDimensionValue("Currency", orgCell.getRow(),entityCurMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                     }
                }else {
                    handleUpdateDimensionValue("Currency", orgCell.getRow(),
                            orgAfterDimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                }
            }
        }
    }

    private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
        DimMemberNode node = null;
        // Returns the input unchanged unless it is the related-entity variable and the row's
        // entity cell holds a non-zero membid.
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
            Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
            Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
            Long orgId = (Long) cell.getUserObject("membid");
            if (orgId != null && orgId != 0) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
                String number = MemberReader.findModelNumberById(getModelId());
                IDNumberTreeNode t = MemberReader.findMemberByNumber(number, DimTypesEnum.MYCOMPANY.getNumber(),
                        orgNode.getNumber());
                // Copies the show-name and show-number flags so the replacement displays like the
                // variable it replaces.
                node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
                node.setLeaf(t.isLeaf());
                node.setStorageType(t.getStorageType());
                node.setShowName(dimMemberNode.isShowName());
                node.setShowNumber(dimMemberNode.isShowNumber());
                return node;
            }
        }
        return dimMemberNode;
    }

    private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {

        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);

        // 维度成员转换
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum))
                    .collect(Collectors.toSet());
        }
        // For MyCompany, the related-entity variable is swapped for the MyCompany member whose
        // number matches this row's entity. A variable still left (the row has no entity) is
        // dropped, and that can make the set empty.
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row))
                    .filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }

        if (dimMemSet.isEmpty()) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。","AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum, input));
            return null;
        }
        // Taken before any filtering, so the later error messages always name this first resolved
        // member, even when the set has several members.
        DimMemberNode tempNode = dimMemSet.iterator().next();

        if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getStorageType() != StorageTypeEnum.LABEL)) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。","AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
            return null;
        }

        // Entity may be a non-leaf member. Every other dimension must resolve to leaf members.
        if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
            getErrorCatcher().collectMsg(row,
                    String.format(ResManager.loadKDString("%s 维度请选择明细成员。","AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
            return null;
        }

        // In a related-elimination process the entity column skips the permission check entirely.
        // checkDimMemPerm's read-or-write rule for Entity then only applies when it is called
        // without the entity column sign.
        if (!("bcm_entitymembertree".equals(entitySign)
                && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess()))) {
            if (!validateInputValue(dimMemSet, dimMemberNode -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权限或者只读成员。","AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        }

        if ("Account".equals(dimNum)) {
            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
                getErrorCatcher().collectMsg(row,
                        String.format(ResManager.loadKDString("%s为计算类成员，不可录入。","AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
                                tempNode.getNumber()));
                return null;
            }

            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
                            && !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype"))
                            && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))) {
                getErrorCatcher().collectMsg(
                        row,
                        String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。","AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]), tempNode.getNumber(),
                                DataTypeEnum.getDataTypeEnumByIndex(tempNode.getProperty("datatype")).getName()));
                return null;
            }

            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))) {
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                return null;
            }
        } else if ("Entity".equals(dimNum)) {
            if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode
                    .getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && dimMemberNode.getProperty("cvtcurrency") != null)) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。","AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return null;
            }

            if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                String plongnumber = ((DynamicObject) this.getModel().getValue("entity")).getString("longnumber");
                // The '!' suffix keeps only descendants of the merge node: with parent "100!200",
                // "100!200!300" passes, while "100!200" itself and "100!2001" fail.
                if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty("longnumber").toString()
                        .startsWith(plongnumber + '!'))) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。","AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return null;
                }
            } else {
                // For the DADJ and DEJE processes the entity must be a non-leaf member.
                if (("DADJ".equals(this.getAdjustModel().getProcess()) || "DEJE".equals(this.getAdjustModel().getProcess()))
                        && !validateInputValue(dimMemSet, dim -> !dim.isLeaf())) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点","AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                    return null;
                }
                // Members whose quote is locked for this model, scenario, year and period are
                // rejected.
                if (!validateInputValue(dimMemSet, dimMemberNode -> !MergeControlHelper.isQuoteLocked(
                        this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(),
                        this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), dimMemberNode.getId()))) {
                    getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(
                                tempNode == null ? input : tempNode.getNumber(), this.getCtx().getFyNum(),
                                this.getCtx().getPeriodNum()));
                    return null;
                }
            }
        } else if ("AuditTrail".equals(dimNum)) {
            // Only audit-trail members whose datasource property is "3" are kept.
            if (!validateInputValue(dimMemSet, dimMemberNode -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。","AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
                return null;
            }

            if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。","AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        } else if ("Currency".equals(dimNum)) {
            // PC and EC are matched case-sensitively and DC ignoring case, so "pc" would pass this
            // check.
            if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.isLeaf() && !dimMemberNode.getNumber().equals("PC") && !dimMemberNode.getNumber().equals("EC") && !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC","AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
                return null;
            }
        } else {
            if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。","AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        }

        // When several members survive, which one is returned depends on the set's iteration
        // order.
        return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
    }

    private Boolean checkDimMemPerm(String dimNum, Long id) {
        // In a related-elimination process, Entity members need only read or write permission.
        // Every other case needs write permission.
        if ("Entity".equalsIgnoreCase(dimNum)
                && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(
                    MemberReader.getDimensionIdByNum(getModelId(), dimNum),
                    id);
        }else {
            return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(
                    MemberReader.getDimensionIdByNum(getModelId(), dimNum),
                    id);
        }
    }

    // Drops the members failing the check; true if any remain
    private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
        // Mutates the caller's set. Each later check only sees the members that passed the earlier
        // ones.
        dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
        return dimMemSet.size() > 0;
    }

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // A cancelled column-to-row event leaves amounts and the modified flag untouched.
        if (e.isCancel()) {
            return;
        }
        calMoney();
        setModifyStatus(true);
        destory();
    }
    
    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        for (int r : row) {
            // entrysource is filled only when blank: 4 on a link page, 3 otherwise. Existing
            // values are left as they are.
            if (getAdjustSheetHandler().getCellValue(r, (Integer) createOrGetIndexMap().get("entrysource"),
                    Integer.class) == null) {
                getAdjustSheetHandler().setCellValue(r, (Integer) createOrGetIndexMap().get("entrysource"),
                        Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        // Amounts are recalculated after every data change, and the page is marked modified.
        calMoney();
        setModifyStatus(true);
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        if (EventConstant.ActionName.UPDATE_VALUE == actionName){
            setModifyStatus(true);
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {

    }

    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        handleUpdateCellvalue(cell.getRow(), cell.getCol(), cell.getValue());
    }

    protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
        Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        // An empty set means the account places no restriction on this dimension.
        return dimValList.isEmpty() || dimValList.contains(memeberNum);
    }

    protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        Set<String> result = new HashSet<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
                getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            accountDimValMap.get(dimnumber).forEach(p -> {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(),
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
                // Member ids from the account's validity map are turned into numbers, because the
                // checks compare member numbers.
                result.add(memNode.getNumber());
            });
        }
        return result;
    }

    protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        // Row 0 and the Account dimension itself get an empty set, so they are never restricted.
        if (row == 0 || "Account".equalsIgnoreCase(dimnumber)) {
            return new HashSet<>(2);
        }
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // Unboxing here requires the index map to have an Account column.
        int accountIndex = indexMap.get("Account");
        Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
        // membid is read only when the account cell already holds a member. Otherwise the row is
        // treated as unrestricted.
        if (accountCell.getUserObject().getMemberFromUserObject() != null
                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
            Object membid = accountCell.getUserObject("membid");
            if (membid != null) {
                return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
            }
        }
        return new HashSet<>(2);
    }

    @Override
    public void spreadF7Click(int row, int col) {

    }

    public void spreadF7LookUpData(LookUpDataArgs args) {

    }

    protected void spreadF7LookUpDataFilter(QFilter filter,LookUpDataArgs args) {

    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
        destory();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both are cleared before the parent handler runs, and the spread model is cached only
        // after it.
        adjust = null;
        spread = null;
        super.afterCreateNewData(e);
        cacheSpreadModel();

        // A value already in the page cache wins over the form's custom parameter. A null result
        // is still written back.
        String maxgroup = this.getPageCache().get("maxgroup");
        if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
            maxgroup = this.getFormCustomParam("maxgroup").toString();
        }
        this.getPageCache().put("maxgroup", maxgroup);
        if(getAdjustModel() != null){
            // Statuses "a" through "i" all display the audit text. Any other status is mapped
            // through getStatusEnumBy.
            if(interseq.contains(getAdjustModel().getStatus())){
                setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
            }else {
                RptAdjustStatusEnum statusByVal = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus());
                setDisplayContent(statusByVal.text());
            }
        }

    }
}
