package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * 获取当前用户选择模型的输入方式
     */
    private String getInputMode() {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(this.getView()));
        // When the user has no saved selection, the mode is "summoney". Otherwise it is "summoney"
        // for summary entry and "debit" otherwise.
        return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";
    }

    /**
     * 设置当前用户选择模型的输入方式
     */
    private void setInputMode(boolean isSummury) {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(this.getView()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /**
     * 缓存分录组织信息并设置表头显示字段
     *
     */
    private void buildOrgCache() {

        // Both KEY_MODEL_ID and entryOrgId must be cached as numeric strings, or parseLong throws.
        Long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        Long orgId = Long.parseLong(this.getPageCache().get("entryOrgId"));
        AdjustModel am = getAdjustModel();
        DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
        this.getPageCache().put("entryOrgName", mem.getString("name"));
        this.getPageCache().put("entryOrgNumber", mem.getString("number"));
        //用编码+模型获取币种
        QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", modelId);
        // The currency is looked up by the organisation's currency number within this model. If
        // nothing is found, the cached currency keys are left as they were.
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{filter1, filter2});
        //币种存在时缓存币种信息
        if(currency != null){
            this.getPageCache().put("entryOrgCurrency", currency.getString("id"));
            this.getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
        }
        //业务类型
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        this.getModel().setValue("businesstypetext", bizTypeShow.get(this.getModel().getValue("bussnesstype")));
        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin");
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin");
        // 多货币
        this.getModel().setValue("multiplecurrencytext",
                "1".equals(this.getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
        //折算前币种
        String foreigncurrencytext = "";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // A before-conversion currency id of 0 means none is set. In that case the
        // foreigncurrencyName page parameter is shown, or an empty text if it is blank.
        if (cvtBeforeCurrencyId == 0) {
            foreigncurrencytext = !StringUtils.isBlank(
                    (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
                    ? (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName") : "";
        } else {
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
                    new QFilter[]{filter});
            if (currencyObj != null) {
                foreigncurrencytext = currencyObj.getString("name");
            }
        }
        this.getModel().setValue("foreigncurrencytext", foreigncurrencytext);
    }

    /**
     * 设置分录列的显隐及锁定
     */
    private void setColumnVisble() {
        // inputmode must already have a value, because toString is called on it.
        String inputMode = this.getModel().getValue("inputmode").toString();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // The entry source, link source and changed-flag columns are always hidden.
        getAdjustSheetHandler().setColumnVisible(new int[] { indexmap.get("entrysource"), indexmap.get("linksource"),
                indexmap.get("ischanged") }, false);
        boolean isShow = false;
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (isMultipleCurrency()) {
            String showValue = getPageCache().get("showMoreCurrencyValue");
            // Extra currency columns are shown only when the cached flag is exactly "1".
            isShow = "1".equals(showValue);
            muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        }
        AdjustOffsetHelper.setColumnVisble(inputMode, indexmap, "adjustreport", getClientViewProxy(), this.isConvert(),
                isShow, muitlCurrencyIndexMap);
        Integer calculatecontentIndex = indexmap.get("calculatecontent");
        if (calculatecontentIndex != null) {
            // The calculate-content and Currency columns are locked whenever they exist in the
            // index map.
            getAdjustSheetHandler().setColumnLock(calculatecontentIndex, 1);
            getAdjustSheetHandler().setColumnVisible(new int[]{calculatecontentIndex}, this.isShowCalculateContent());
        }
        Integer curIndex = indexmap.get("Currency");
        if (curIndex != null) {
            getAdjustSheetHandler().setColumnLock(curIndex, 1);
        }
    }

    /**
     * 按单据状态和权限设置界面控件可见性
     */
    @Override
    public void setVisible() {
        AdjustShowStyleController.refreshSpreadShowStyle(getView(), getOperationPerm(), isLinkPage(), getAdjustModel());
        // The report panel is hidden once the adjustment is ratified, committed or audited, and
        // also when the user has no operation permission.
        boolean isHiden = Arrays
                .asList(RptAdjustStatusEnum.RATIFY.status(),
                        RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status())
                .contains(getAdjustModel().getStatus());
        setReportPanel(isHiden || !getOperationPerm());
        // The linkage buttons are hidden when the CMLink feature is blacklisted.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            getView().setVisible(false,
                    new String[]{"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
        }

    }

    /**
     * 数据实体属性值变化监听
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every property change marks the data as changed, including inputmode, which returns
        // right after this.
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if (("inputmode").equalsIgnoreCase(changesign)) {
            return;
        }
        if (changesign.startsWith("bcm_")) {//公共维度
            // The dimension number is the text after the last underscore, and it is matched
            // case-insensitively. For example, "bcm_currencymembertree_currency" gives "currency".
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);//维度编码
            for (CommDimensionEntry com1 : this.getAdjustModel().getCommDimensionEntries()) {
                if (!com1.getDimension().getNumber().equalsIgnoreCase(number)) {
                    continue;
                }
                DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
                Member member = null;
                if (temp != null) {
                    IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(this.getModelId(),
                            com1.getNumber(), temp);
                    // A member that is not found, or is not a leaf, is cleared. member stays null
                    // here, so the common dimension entry's member is also reset to null below.
                    if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin"));
                        this.getModel().setValue(changesign, null);
                    }
                    //我司主体不允许选择关联主体以外的系统变量
                    else if (DimTypesEnum.MYCOMPANY.getNumber().equals(com1.getDimension().getNumber()) //我司主体
                            && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
                            && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())
                    ) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48",
                                        "fi-bcm-formplugin"));
                        //清空，然后往下执行
                        this.getModel().setValue(changesign, null);
                    } else  {
                        member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper
                                .getDimMembEntityNumByDimNum(node.getDimNumber()));
                        member.setDimension(com1.getDimension());
                        // When a parent member was redirected to one of its child members, the
                        // child id is written back so the field shows the member that is actually
                        // used.
                        if (node.getId() != temp.getLong("id")) {// 父成员重定向到子成员时回写所选值
                            this.getModel().setValue(e.getProperty().getName(), node.getId());
                        }
                        // 处理分录行转换
                        if ("ChangeType".equalsIgnoreCase(com1.getDimension().getNumber())) {
                            convertRowData(getRealEffectRows());
                        }
                    }
                }
                com1.setMember(member);
                this.cacheAdjustModel(adjust);
                break;
            }
            if ("bcm_scenemembertree_scenario".equals(changesign)) {
                DimensionServiceHelper.checkSPConfig(false, (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"), this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
            }
            //币种维度变化时按场景中的币种精度设置金额格式
            if (("bcm_currencymembertree_currency").equals(changesign)) {
                String dimSetting = this.getPageCache().get("DIM_SETTING");
                // When DIM_SETTING is in the page cache, this returns before the amount format is
                // applied and also skips setTitle and setModifyStatus further down.
                if (dimSetting != null) {
                    return;
                }
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj == null) {
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    // The cleared currency is put back between beginInit and endInit so the
                    // restore is not treated as an edit. The return also leaves the modify status
                    // unchanged.
                    this.getModel().beginInit();
                    this.getModel().setValue(changesign, oldValue);
                    this.getModel().endInit();
                    return;
                }
                this.getPageCache().put("currencyId", obj.getString("id"));
                CommandParam com1 = new CommandParam("bcm_adjustoffset_entry",
                        "bcm_adjustoffset_bottom", "changeCurrency");
                sendMsg(this.getView(), com1);
                Object scenarioId = getView().getFormShowParameter().getCustomParam("scenarioId");
                String selectFields = "scaleentry.currency.id as id," + "scaleentry.currency.name as name,"//货币名
                        + "scaleentry.currency.number as number," + "scaleentry.scale as scale";
                DynamicObjectCollection scenarioColl = QueryServiceHelper.query("bcm_scenemembertree", selectFields,
                        new QFilter("id", "=", scenarioId).toArray());
                // Scale 2 is used when the scenario has no scale entry for the chosen currency.
                // With scale 2 the format built below is "#,##0.00".
                int scale = 2;
                for (DynamicObject dy: scenarioColl) {
                    if (dy.getLong("id") == obj.getLong("id")) {
                        scale = dy.getInt("scale");
                        break;
                    }
                }
                StringBuilder sb = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
                Map<String, Object> features = new HashMap<>(16);
                List<Map<String, Object>> rangeList = new ArrayList<>(10);
                Map<String, Object> rangeMap = new HashMap<>(16);
                Map<String, Object> styleMap = new HashMap<>(16);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
                Map<String, Integer> indexmap = this.createOrGetIndexMap();
                int size = indexmap.size();
                // The style range starts at row 0 and column size - 3, and spans 2000 rows by 3
                // columns, so it covers the last three indexed columns. With 20 indexed columns,
                // that is columns 17 to 19.
                rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), size - 3);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 2000);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 3);
                rangeList.add(rangeMap);
                styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
                features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
                features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
                SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),
                        "adjustreport", Lists.newArrayList(features));
                //更新列显示
                AdjustModelUtil.setCvtBeforeColText(getEffectiveSheet(), this.createOrGetIndexMap(), null, null, this.getClientViewProxy(), "adjustreport");
                // Resetting the before-conversion currency id to 0 matches the text cleared just
                // above.
                this.getAdjustModel().setCvtBeforeCurrencyId(0L);
                this.setColumnVisble();
                this.cacheSpreadModel();
            }
            this.setTitle();
        } else if (changesign.equals("entity")) {// 主体值改变,更新分录币种
            updateEntityCellCurrency();
            this.cacheAdjustModel(this.getAdjustModel());
            this.cacheSpreadModel();
        } else if (changesign.equals("bussnesstype")) {
            // Clearing the business type is not allowed. The old value is restored and the rest of
            // the handling is skipped.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
                return;
            }
            String processNumber = null;
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            // Only these two business types map to a process member: ADJUSTLAYERLEVEL maps to CADJ
            // and ADJUSTSUBLEVEL maps to ADJ. For any other value, bussnesstype is set back to its
            // old value and processNumber stays null.
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                this.getAdjustModel().setProcess(processNumber);// 切换业务类型也要切换流程成员
            }
            else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                this.getAdjustModel().setProcess(processNumber);// 切换业务类型也要切换流程成员
            }
            else {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                this.getModel().setValue("businesstypetext", newValue.getText());
                this.getAdjustModel().setBussnesstype(newValue.getName());
            }
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number",
                    new QFilter[] {new QFilter("model", "=", this.getAdjustModel().getModelId()),
                            new QFilter("number", "=", processNumber) });
            if (process != null) {
                //更新缓存中调整模型的流程成员
                for (CommDimensionEntry temp : this.getAdjustModel().getCommDimensionEntries()) {
                    if (temp.getDimension().getNumber().equals("Process")) {
                        temp.getMember().setId(process.getLong("id"));
                        temp.getMember().setNumber(process.getString("number"));
                        temp.getMember().setName(process.getString("name"));
                    }
                }
                this.cacheAdjustModel(this.getAdjustModel());
                this.adjust = null;
                // The data-changed flag is cleared both before and after the process F7 is set, so
                // switching the process member raises no unsaved-change prompt.
                this.getModel().setDataChanged(false);//不需要弹框提示
                this.getModel().setValue(this.sugarF7Key("bcm_processmembertree", "Process"), process);
                this.getModel().setDataChanged(false);//清除脏数据
            }
        }
        else if ("number".equals(changesign)) {
            this.getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            this.cacheAdjustModel(this.getAdjustModel());
        }
        else if ("name".equals(changesign)) {
            this.getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            this.cacheAdjustModel(this.getAdjustModel());
        }
        else if ("balancetype".equals(changesign)) {
            // balancetype must hold an integer string.
            this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            this.cacheAdjustModel(this.getAdjustModel());
        }

        // Changes to the linkage name, linkage number and multi-currency text do not mark the
        // adjustment as modified.
        if ("linkagename".equals(changesign) || "linkagenumber".equals(changesign)
                || ("multiplecurrencytext").equals(changesign)) {
            return;
        }
        setModifyStatus(true);
    }

    private void convertRowData(List<Integer> effectRows) {
        // 处理分录行转换
        Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create(); // 分录表格行转换需要处理的数据
        effectRows.forEach(row -> {
            // Each effective row gets one placeholder cell at column 0, so the summary update
            // below covers exactly those rows.
            groupDataTable.put(row, 0, "");
        });
        // 更新汇总数据
        handleMutiUpdateSummuryValue(groupDataTable);
        //处理动作事件
        doAfterSpreadEventHandle();
    }

    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // 属性不存在时才新增F7字段
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"),
                        mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * 从F7字段标识中截取最后一个下划线之前的实体编码
     */
    private String unpackEntityNumber(String f7Key) {
        // The key must contain an underscore; otherwise lastIndexOf returns -1 and substring
        // throws. For example, "bcm_currencymembertree_currency" gives "bcm_currencymembertree".
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }
}
