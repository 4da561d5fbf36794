package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;

/**
 * Form plugin for the investment relation search page. Unsaved edits are tracked by the
 * "dataChange" page-cache flag. Switching node or dimension while the flag is set goes through a
 * confirm dialog resolved in confirmCallBack.
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * Dimensions whose user selection is saved whenever they change or are restored.
     */
    private static final List<String> dimKeys=Lists.newArrayList("scenario","year","period");

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId=messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        if ("treeNodeClickTip".equals(callBackId)){
            // On cancel the tree focus goes back to the last entry of "selectorgs", and that entry
            // is restored as the selected node. Cached edits are kept.
            if (messageBoxClosedEvent.getResult()!=MessageBoxResult.Yes){
                //若选择取消操作 则树不变动至原来的节点
                TreeView tree=(TreeView)getControl("tree_org");
                String selectnode=null;
                if (getPageCache().get("selectorgs") != null) {
                    List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
                    selectnode = selects.get(selects.size() - 1);
                }
                AbstractTreeNode root = new OrgTreeNode(selectnode,"");
                TreeNode focusRoot = findCacheNode(root);
                tree.focusNode(focusRoot);
                getPageCache().put("nodeSelected",selectnode);
                return;
            }
            // On confirm, cached edits are discarded and the changed flag is cleared before
            // navigating, so gotoNode does not prompt again.
            getPageCache().put("valueCacheMap",null);
            getPageCache().put("usedInvRuleCacheMap",null);
            this.setDataChanged(false);
            gotoNode();
        }else if ("propertyChangedTip".equals(callBackId)){
            if (messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
                // ischangeModel is only set when the pending change was to the model. The config
                // is reloaded for the new model before the rebuild.
                if (getPageCache().get("ischangeModel")!= null){
                    initConfig(getModelIdCache());
                }
                getPageCache().put("valueCacheMap",null);
                getPageCache().put("usedInvRuleCacheMap",null);
                getPageCache().put("ischangeModel",null);
                this.setDataChanged(false);
                doDimChange(getPageCache().get("doDimChangeKey"));
            }else {
                String json=getPageCache().get("doDimChangeOldValue");
                String key=getPageCache().get("doDimChangeKey");
                DynamicObject dy= (DynamicObject) deSerializedBytes(json);
                // Flag the write-back so the propertyChanged it triggers returns early instead of
                // prompting again or rebuilding the list.
                getPageCache().put("refillData","1");
                getModel().setValue(key,dy.get("id"));
                if (dimKeys.contains(key)){
                    savetUserSelectWhenOtherChange(key,new UserSelectModel());
                }
                // Cancelling a scenario change also restores the period captured in
                // propertyChanged, then drops that cache entry.
                if ("scenario".equals(key)){
                    String periodCache = getPageCache().get("oldPeriodCache");
                    DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
                    // The flag is set again because the handler for the previous setValue has
                    // already cleared it.
                    getPageCache().put("refillData","1");
                    getModel().setValue("period",period.get("id"));
                    getPageCache().put("oldPeriodCache",null);
                    savetUserSelectWhenOtherChange("period",new UserSelectModel());
                }
                if ("cslscheme".equals(key)){
                    saveUserChangedCslscheme(dy);
                }
                if ("model".equals(key)){
                    propertyChangedModelUse(dimKeys);
                }
            }

        }else if ("exitTip".equals(callBackId)){
            if (messageBoxClosedEvent.getResult()!=MessageBoxResult.Yes) {
                return;
            }
            getView().close();
        }else if("refreshPage".equals(callBackId) && resultObj == MessageBoxResult.Yes){
            getPageCache().put("valueCacheMap",null);
            getPageCache().put("usedInvRuleCacheMap",null);
            this.setDataChanged(false);
            refreshPage();
        }else if ("validateTemplationRef".equals(callBackId)){
            if (resultObj == MessageBoxResult.Yes) {
                //清除不可引用的模板结果
                clearNotRefTemplation();
            }
            // Saving runs for either answer. Yes first drops the template results that cannot be
            // referenced.
            saveOp();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName=e.getProperty().getName();
        // Capture the period before the super handler runs, but only when edits are unsaved. In
        // that case a prompt follows, and cancelling puts this period back.
        if ("scenario".equals(propertyName) && this.getDataChanged()){//修改前缓存历史期间
            Object oldValue = getValue("period");
            if (oldValue != null){
                String json = toByteSerialized(oldValue);
                getPageCache().put("oldPeriodCache",json);
            }
        }
        super.propertyChanged(e);
        // The refillData flag is consumed once here. It is only set when the cancel branch of
        // confirmCallBack restores an old value, and that restore must not count as a new change.
        if (getPageCache().get("refillData") != null){
            getPageCache().put("refillData",null);
            return;
        }
        if ("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName) ||"cslscheme".equals(propertyName)) {
            ChangeData []data =e.getChangeSet();
            DynamicObject oldValue=(DynamicObject)data[0].getOldValue();
            DynamicObject newValue=(DynamicObject)data[0].getNewValue();
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            if(dimKeys.contains(propertyName)){
                savetUserSelectWhenOtherChange(propertyName,new UserSelectModel());
            }
            if ("cslscheme".equals(propertyName)){
                saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }
            // With no unsaved edits the change applies at once. A model change reloads the config
            // first, so the rebuild sees the new model.
            if(!getDataChanged()){
                if ("model".equals(propertyName) && newValue!= null){
                    initConfig(String.valueOf(newValue.getLong("id")));
                    propertyChangedModelUse(dimKeys);
                }
                doDimChange(propertyName);
            }else{
                // With no old value there is nothing to restore. No prompt is shown and the list
                // is not rebuilt. Otherwise the key and old value are parked in the page cache for
                // confirmCallBack.
                if (oldValue != null){
                    String json = toByteSerialized(oldValue);
                    getPageCache().put("doDimChangeKey", propertyName);
                    getPageCache().put("doDimChangeOldValue", json);
                    if ("model".equals(propertyName)){
                        getPageCache().put("ischangeModel","1");
                    }
                    this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作","InvRelationSearchPlugin_6","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
                }
            }

        } else if ("showorgtype".equals(propertyName)) {
            String showType = (String) getModel().getValue("showorgtype");
            getPageCache().put("showorgtype", showType);
            String modelId = getPageCache().get("KEY_MODEL_ID");
            refreshTree(modelId);
        } else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))){
            changeScale(propertyName);
            this.setDataChanged(true);
        } else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") ||propertyName.startsWith("equvscale") )){
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("shareholder")){
            // The numeric suffix pairs the shareholder with the investee column of the same entry,
            // e.g. "shareholder3" with "investeecompany3". The same number, ignoring case, is
            // rejected.
            int index=Integer.parseInt(propertyName.substring("shareholder".length()));
            DynamicObject shareholder=(DynamicObject)this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
            DynamicObject investeecompany=(DynamicObject)this.getModel().getValue("investeecompany"+index,e.getChangeSet()[0].getRowIndex());
            if(null != shareholder && null != investeecompany && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。","InvRelationSearchPlugin_8","fi-bcm-formplugin",new Object[]{}));
            }
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("investeecompany")) {
            int index=Integer.parseInt(propertyName.substring("investeecompany".length()));
            DynamicObject investeecompany=(DynamicObject)this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
            DynamicObject shareholder=(DynamicObject)this.getModel().getValue("shareholder"+index,e.getChangeSet()[0].getRowIndex());
            if(null != shareholder && null != investeecompany && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。","InvRelationSearchPlugin_8","fi-bcm-formplugin",new Object[]{}));
            }
            this.setDataChanged(true);
        } else if (propertyName != null && propertyName.startsWith("linktemptxt")){
            this.getModel().setDataChanged(true);
        } else if ("mergedatasource".equals(propertyName)){
            Object newMergeSource = e.getChangeSet()[0].getNewValue();
            // The org id is always read from the first row of mergeentry.
            DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry",0);
            String orgid = mergeEntryData.getString("orgid");
            cacheOrgMerge(orgid,newMergeSource == null? null : newMergeSource.toString());
            this.setDataChanged(true);
        } else if ("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) || "userdefined1".equals(propertyName) || "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)){
            this.setDataChanged(true);
        } else if ("mergeorg".equals(propertyName)) {
            DynamicObject period=(DynamicObject)this.getModel().getValue("period");
            DynamicObject year=(DynamicObject)this.getModel().getValue("year");
            DynamicObject scenario=(DynamicObject)this.getModel().getValue("scenario");
            // Without scenario, year and period the derived org columns are left unchanged.
            if(null==period||null==year||null==scenario) {
                return;
            }
            ChangeData[] data=e.getChangeSet();
            DynamicObject newValue=(DynamicObject)data[0].getNewValue();
            int rowIndex=data[0].getRowIndex();
            // A cleared org writes the values of an empty OrgToStruct into the row.
            OrgToStruct orgToStruct = new OrgToStruct();
            if (Objects.nonNull(newValue)) {
                orgToStruct=buildOrgToStruct(period, year, scenario, newValue);
            }
            IDataModel rowObj = this.getModel();
            rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
            rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
            rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
            rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
            this.setDataChanged(true);
        } else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
            Object start = getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
            Object end = getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
            if (start != null && end != null) {
                // The change scale is share scale minus opening scale, e.g. 60 − 45 = 15. It is
                // computed only when both are present.
                getModel().setValue("confirmchangescale", ((BigDecimal) end).subtract((BigDecimal) start), e.getChangeSet()[0].getRowIndex());
            }
        }
    }


    /**
     * Derives the display fields for a merge org as of the selected period. If the period's first
     * or last day cannot be resolved, an empty OrgToStruct is returned.
     */
    private OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
        //获取组织
        long id=newValue.getLong("id");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
        //周期
        String periodNum=period.getString("number");
        //年
        String yearNum=year.getString("number");
        DynamicObject modelDo= EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
        DynamicObject periodDo=EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
        Date firstDate=EntityVersioningUtil.getFilterDay(true,modelDo,yearNum,periodDo);
        Date lastDate=EntityVersioningUtil.getFilterDay(false,modelDo,yearNum,periodDo);
        if(Objects.isNull(firstDate)||Objects.isNull(lastDate)) {
            return new OrgToStruct();
        }
        //取orgName
        long scenarioId = scenario.getLong("id");
        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        // The org name is versioned by year, period and scenario, so it can differ from the
        // member's current name.
        Map<Long, String> orgNameByFYAndPeriodById = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum, periodNum, scenarioId);
        String orgName = orgNameByFYAndPeriodById.get(org.getLong("id"));
        OrgToStruct orgToStruct=getOrgToStruct(yearNum,firstDate,lastDate,orgName,org);
        return orgToStruct;
    }



    /**
     * 缓存组织的合并数据来源，解析失败时返回null
     */
    private Map<String,String> cacheOrgMerge(String orgid,String val) {
        String mergeStr = getPageCache().get("changedOrgMerge");
        try{
            if (mergeStr == null){
                mergeStr = "{}";
            }
            Map<String,String> mergeMap = (Map<String,String>) JSONUtils.cast(mergeStr,Map.class);
            // Both values must be present to write. The cache is then replaced by a map holding
            // only this org. Earlier entries are dropped, so it always reflects the latest change.
            // Otherwise the parsed map is returned without writing.
            if (orgid !=null && val != null){
                mergeMap = new HashMap<>();
                mergeMap.put(orgid,val);
                getPageCache().put("changedOrgMerge",JSONUtils.toString(mergeMap));
            }
            return mergeMap;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 设置数据变更标识
     */
    private void setDataChanged(boolean flag){
        // A null value removes the flag, so a missing entry means "no unsaved data".
        getPageCache().put("dataChange",flag?"1":null);
    }

    /**
     * 获得数据变更标识
     */
    private boolean getDataChanged(){
        return getPageCache().get("dataChange") != null;
    }


    /**
     * A model change updates KEY_MODEL_ID and the scheme before rebuildList, which then reads the
     * new model. Clearing the model clears the cached id.
     */
    private void doDimChange(String propertyName){
        String modelId = null;
        if ("model".equals(propertyName)){
            Object value = getModel().getValue("model");
            if (value != null) {
                modelId = ((DynamicObject) value).getString("id");
                getPageCache().put("KEY_MODEL_ID", modelId);
                initCslschemeValue(modelId, false);
            }  else if (value == null){
                getPageCache().put("KEY_MODEL_ID",null);
            }
        }
        rebuildList();
    }

    /**
     * confirmscale4 and confirmscale5 are never mirrored.
     */
    private void changeScale(String propertyName) {
        if ("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)){
            return;
        }
        String [] split = null;
        if (propertyName.startsWith("confirmscale")){
            split = propertyName.split("confirmscale");
        }else if (propertyName.startsWith("minconfirmscale")){
            split = propertyName.split("minconfirmscale");
        }else if ("equvscale2".equals(propertyName)){
            split = propertyName.split("equvscale");
        }else {
            return;
        }
        // Splitting on the prefix leaves the suffix in split[1], e.g. "confirmscale3" gives "3",
        // which selects grid "entryentity3".
        String key = split[1];
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity"+key);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected row nothing is written and the changed flag is not set.
        if (selectRows.length == 0){
            return;
        }
        this.setDataChanged(true);
        BigDecimal value = BigDecimal.ZERO;
        // These grids are only flagged as changed. Their value is not recomputed.
        if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)){
            return;
        }
        if (propertyName.startsWith("confirmscale")){
            value = (BigDecimal)getModel().getValue("confirmscale"+key,selectRows[0]);
            // The complement fills the min scale on the first selected row only, e.g. 70 gives 30.
            BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
            getModel().setValue("minconfirmscale"+key,subtract,selectRows[0]);
        } else if (propertyName.equalsIgnoreCase("equvscale2")) {
            value = (BigDecimal) getModel().getValue("equvscale2", selectRows[0]);
            BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
            getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
        }
    }


    /**
     * 计算股权关系数据表
     * @param isCalcStaticStock 是否重算静态股权结构数据
     * @param isCalcDynamicStock 是否重算动态股权结构数据
     * @param calcType 试算类型
     * @param calcRange 试算范围：本组织，本组织及下级
     * @param checkCtrlOrgSetting 是否检查控股公司设置
     * @return 试算是否成功：成功true
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock,
                                       int calcType, int calcRange,
                                       boolean checkCtrlOrgSetting) {
        // 参数处理
        String model = getPageCache().get("KEY_MODEL_ID");
        Long scenario = (Long) getModel().getValue("scenario_id");
        Long year = (Long) getModel().getValue("year_id");
        Long period = (Long) getModel().getValue("period_id");
        String selectedNodeId = getPageCache().get("nodeSelected");
        // 检查控股公司设置
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) &&
                QueryServiceHelper.exists("bcm_entitymembertree",
                        QFilter.of("id = ?", Long.valueOf(selectedNodeId)).and("ctrlorg", "=", 0L).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。",
                    "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        // 被计算的组织范围组装
        Set<Long> orgNodes = new HashSet<>(16);
        // The selected node is always in the set. includeSub adds every descendant with a
        // non-empty id.
        orgNodes.add(LongUtil.toLong(selectedNodeId));
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            orgNodes.addAll(treeModel.seekAllChildren(selectedNodeId,
                            p -> StringUtils.isNotEmpty(p.getId())).stream()
                    .map(t -> LongUtil.toLong(t.getId()))
                    .collect(Collectors.toSet()));
        }
        Long modelId = LongUtil.toLong(model);
        // 过滤掉无权限范围
        InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
        // 过滤掉当前期间未开启期间的组织
        InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
        // 调用投资算法试算
        InvRelationSearchConfig config = new InvRelationSearchConfig(LongUtil.toLong(model),
                scenario, year, period, LongUtil.toLong(selectedNodeId));
        InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config,
                isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
        // Any check message aborts before calculation, so no log is written.
        List<String> checkRs = reCalService.doCheck();
        if (!checkRs.isEmpty()) {
            getView().showTipNotification(String.join("\n", checkRs));
            return false;
        }
        List<String> calculateRs = reCalService.doCalculate();
        Long mergeOrgId = LongUtil.toLong(selectedNodeId);
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period,
                MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        // 记录日志
        invRelationLogService.logReCalculate(isCalcStaticStock,
                isCalcDynamicStock, calcType, calcRange,
                reCalService.isSupportRuleExc());
        // 保存日志
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
        getView().showSuccessNotification(String.join("\n", calculateRs));
        return true;
    }


}
