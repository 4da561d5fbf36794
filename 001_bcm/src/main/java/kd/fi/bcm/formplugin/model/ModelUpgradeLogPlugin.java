/*
 * Drives the dynamic-calculation upgrade of one consolidation model from a list form. The user
 * picks an enable fiscal year and optional exception periods, then starts or restarts the upgrade.
 * A start builds an UpgradeContext and seeds it from the upgrade record passed in the "upgradeid"
 * form parameter. It then registers a dimension service and the item services that list it as a
 * prerequisite with UpgradeServieceManager, and runs them. When the run succeeds, per-year shield
 * rule data is written and the model's bcm_upgrade_dyncalcinfo row is inserted or updated, the
 * same two steps the save button performs alone. A progress bar drives polling of the model's
 * bcm_upgradestatus rows, refreshing the status list until no item is still executing.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.AbstractUpgradeService;
import kd.fi.bcm.business.upgrade.AccountMulTransactionUpgradeService;
import kd.fi.bcm.business.upgrade.AnalyticsSolutionDataUpgradeService;
import kd.fi.bcm.business.upgrade.BaseDataConfigUpgradeService;
import kd.fi.bcm.business.upgrade.BizRuleManagerUpgradeService;
import kd.fi.bcm.business.upgrade.CHKUpgradeService;
import kd.fi.bcm.business.upgrade.ConvertRelatedUpgradeService;
import kd.fi.bcm.business.upgrade.DimensionUpgradeIService;
import kd.fi.bcm.business.upgrade.InvlimTempUpgradeService;
import kd.fi.bcm.business.upgrade.LinksourceUpgradeService;
import kd.fi.bcm.business.upgrade.PlatformPermUpgradeService;
import kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService;
import kd.fi.bcm.business.upgrade.ReportAdjustProcessUpgradeService;
import kd.fi.bcm.business.upgrade.ReportTempUpgradeService;
import kd.fi.bcm.business.upgrade.RptAdjustQuerySchemeUpgradeService;
import kd.fi.bcm.business.upgrade.UpgradeContext;
import kd.fi.bcm.business.upgrade.UpgradeServieceManager;
import kd.fi.bcm.business.upgrade.WorkPaperUpgradeService;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * List plugin for the upgrade status list of one model. It also listens to its own progress bar so
 * that onProgress can poll upgrade status. Every query here is scoped by getModelId(), so
 * everything the form shows belongs to the current model.
 */
public class ModelUpgradeLogPlugin extends AbstractBaseListPlugin implements ProgresssListener {

    private static final String BILL_LIST_AP = "billlistap";
    private static final String BTN_START = "btn_start";
    private static final String BTN_RE_START = "btn_re_start";
    private static final String ENABLEYEAR = "enableyear";
    private static final String EXCEPERIOD = "exceperiod";
    private static final String MODELCONSTANT = "model";
    private static final String STATUS = "status";
    private static final String NUMBER = "number";
    private static final String PARENTCHILD = "parentchild";
    private static final String DIMENSION = "dimension";
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Entity holding the enable year and exception periods per model. The start, save and
     * form-open paths all look it up with a filter on its model field.
     */
    private static final String BCM_UPGRADE_DYNCALCINFO ="bcm_upgrade_dyncalcinfo";
    /**
     * Field that now holds the exception periods. Older rows kept them in exceperiod instead,
     * which saveDynamicCalculateInfo and setDynCalcValue read as a fallback.
     */
    private static final String DATA ="data";
    /**
     * Status value, read as a string from bcm_upgradestatus, that isUpgradedSuccessful treats as
     * success.
     */
    private static final String SUCCESS = "1";

    /**
     * Item numbers as stored in the number field of bcm_upgradestatus. On restart, the numbers of
     * the ticked rows are matched against these to choose which services to register again, so
     * each must stay equal to the number passed to its service constructor.
     */
    private static final class UpgradeType {
        public static final String UPGRADE_INVELIM = "InvElim";
        public static final String UPGRADE_ACCOUNT_MUL = "AccountMul";
        public static final String UPGRADE_TEMPLE = "template";
        public static final String UPGRADE_CHK = "chk";
        public static final String UPGRADE_LINK_SOURCE = "Linksource";
        public static final String UPGRADE_REPORTADJUSTPROCESS = "ReportAdjustProcess";
        public static final String UPGRADE_RPTADJUSTQUERYSCHEME = "RptAdjustQueryScheme";
        public static final String UPGRADE_WORKPAPER = "WorkPaper";
        public static final String UPGRADE_CONVERT = "Convert";
        public static final String UPGRADE_RATE = "rate";
        public static final String UPGRADE_ANALYTICSSOLUTIONDATA = "AnalyticsSolutionData";
        public static final String UPGRADE_BASE_DATA = "baseDataConfig";

    }

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModelUpgradeLogPlugin.class);

    /**
     * Registers click handling for the toolbar buttons and subscribes this plugin to the progress
     * bar, which is what makes onProgress fire while an upgrade runs. Keys without their own case
     * in click fall to its default branch and do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_close", "btn_start", "btn_re_start", "btn_re_process", "save");
        ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
        bar.addProgressListener((ProgresssListener) this);
    }

    /**
     * Dispatches on the clicked control's key. The restart case has no break: after collecting the
     * ticked item numbers it runs the whole start path with upgradeItemsSet non-null and
     * flagNewStart false. A fresh start leaves upgradeItemsSet null, which makes every item guard
     * below true.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read once and reused by every case, so all work in one click targets the same model.
        long modelId = getModelId();
        // Null means no selection filter applies and all item services run. Non-null holds the
        // numbers of the rows ticked for a restart.
        Set<String> upgradeItemsSet = null;
        boolean dimensionUpgradedOnly = false;
        boolean flagNewStart = true;
        switch (key) {
            case BTN_RE_START:
                //获取选中的升级失败项
                BillList billList = (BillList) getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Without a selection a restart would register only the dimension service plus the
                // status-gated ones, so it is stopped here with a tip instead.
                if (selectedRows.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选升级项。", "ModelUpgradeLogPlugin_24", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // Selected list rows carry bcm_upgradestatus primary keys. Their number values
                // become the item names compared with the UpgradeType constants below.
                QFilter IdQf = new QFilter("id", "in",
                        selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet()));
                DynamicObjectCollection selectItems = QueryServiceHelper.query("bcm_upgradestatus", NUMBER, new QFilter[] {IdQf});
                upgradeItemsSet = selectItems.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toSet());

                // True when the model has at most one bcm_upgradestatus row. In that case every
                // item service is registered, whatever was ticked.
                dimensionUpgradedOnly = isOnlyDimensionUpgraded(getModelId());
                /**
                 * 点击重启
                 * @see OpItemEnum#CLICK_UPGRADE
                 * @see OpItemEnum#RE_CLICK
                 * @see ResultStatusEnum#SUCCESS
                 */
                writeLog(OpItemEnum.CLICK_UPGRADE.getName(),
                        OpItemEnum.RE_CLICK.getName() + ResultStatusEnum.SUCCESS.getName());

                // Marks the run as a restart so the first-start log entry after the run is
                // skipped. Execution then continues into the BTN_START case.
                flagNewStart = false;
            case BTN_START:
                String enableYear = (String) this.getModel().getValue(ENABLEYEAR);
                if (StringUtils.isEmpty(enableYear)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置动态计算启用年",
                            "ModelUpgradeLogPlugin_0", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // The enable year is a member number such as FY2021. Splitting on FY gives an
                // empty first part and "2021", which yyyy parses as that year. If parsing fails
                // the error is only logged, and date stays null when it is handed to the context.
                String[] enableDateArr = enableYear.split("FY");
                String dateValue = enableDateArr[1];
                DateFormat dateFormat = new SimpleDateFormat("yyyy");
                Date date = null;
                try {
                    date = dateFormat.parse(dateValue);
                } catch (ParseException e) {
                    log.error(e);
                }
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                // The model number identifies the OLAP cube. Without dynamic-calculation support
                // on that cube the upgrade is refused before the progress bar is started.
                boolean isSupportDy = OlapServiceHelper.checkCubeIsEnableDynamic(model.getString(NUMBER));
                if(!isSupportDy) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系数据源不支持动态计算，无法升级。请先通知运维人员升级动态计算数据源，以支持动态计算。", "ModelUpgradeLogPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
                // Starting the bar makes the platform raise progress events, handled in
                // onProgress, which keep the status list refreshed while the services run.
                bar.start();
                UpgradeContext context = new UpgradeContext(model.getString(NUMBER), modelId, date);

                //拿到历史保存的差值成员
                Long upgradeid = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
                // Runs before any service is created, so every service shares one context that
                // already holds the members saved by an earlier run.
                initOldContextMemb(context, upgradeid);

                //这里控制升级逻辑回滚后，重启进入，只升级了未升级成功部分
                UpgradeServieceManager upgrader = new UpgradeServieceManager(upgradeid, context);
                //维度
                upgrader.addUpgradeService(
                        new DimensionUpgradeIService(Lists.newArrayList(), DIMENSION,
                                LanguageUtil.getValue("维度", "ModelUpgradeLogPlugin_3", "fi-bcm-formplugin"), context));
                //权益，依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_INVELIM) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new InvlimTempUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_INVELIM,
                            LanguageUtil.getValue("权益", "ModelUpgradeLogPlugin_4", "fi-bcm-formplugin"), context));
                }
                //对账，依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_ACCOUNT_MUL) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new AccountMulTransactionUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_ACCOUNT_MUL,
                            LanguageUtil.getValue("对账模板", "ModelUpgradeLogPlugin_5", "fi-bcm-formplugin"), context));
                }
                //报表模板，依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_TEMPLE) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new ReportTempUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_TEMPLE,
                            LanguageUtil.getValue("报表模板", "ModelUpgradeLogPlugin_6", "fi-bcm-formplugin"), context));
                }
                //钩稽,依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_CHK) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new CHKUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_CHK,
                            LanguageUtil.getValue("勾稽关系", "ModelUpgradeLogPlugin_7", "fi-bcm-formplugin"), context));
                }

                //联查，依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_LINK_SOURCE) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new LinksourceUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_LINK_SOURCE,
                            LanguageUtil.getValue("主附联动设置", "ModelUpgradeLogPlugin_8", "fi-bcm-formplugin"), context));
                }

                //表式调整,依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_REPORTADJUSTPROCESS) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new ReportAdjustProcessUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_REPORTADJUSTPROCESS,
                            LanguageUtil.getValue("表式调整", "ModelUpgradeLogPlugin_9", "fi-bcm-formplugin"), context));
                }

                //调整抵消查询,依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_RPTADJUSTQUERYSCHEME) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new RptAdjustQuerySchemeUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_RPTADJUSTQUERYSCHEME,
                            LanguageUtil.getValue("调整抵消查询", "ModelUpgradeLogPlugin_10", "fi-bcm-formplugin"), context));
                }

                //工作底稿,依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_WORKPAPER) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new WorkPaperUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_WORKPAPER,
                            LanguageUtil.getValue("工作底稿", "ModelUpgradeLogPlugin_11", "fi-bcm-formplugin"), context));
                }

                //折算相关,依赖维度
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_CONVERT) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new ConvertRelatedUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_CONVERT,
                            LanguageUtil.getValue("折算相关", "ModelUpgradeLogPlugin_12", "fi-bcm-formplugin"), context));
                }

                //业务规则
                if (!isUpgradedSuccessful(getModelId(), "BizRule") || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new BizRuleManagerUpgradeService(Lists.newArrayList(DIMENSION), "BizRule",
                            LanguageUtil.getValue("业务规则", "ModelUpgradeLogPlugin_13", "fi-bcm-formplugin"), context));
                }

                //汇率组织视图
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_RATE) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new RateCslSchemeUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_RATE,
                            LanguageUtil.getValue("汇率组织视图", "ModelUpgradeLogPlugin_14", "fi-bcm-formplugin"), context));
                }
                //多维查询升级
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_ANALYTICSSOLUTIONDATA) || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new AnalyticsSolutionDataUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_ANALYTICSSOLUTIONDATA,
                            LanguageUtil.getValue("多维查询方案", "ModelUpgradeLogPlugin_23", "fi-bcm-formplugin"), context));
                }

                //菜单权限、功能权限
                if (!isUpgradedSuccessful(getModelId(), "perm")  || dimensionUpgradedOnly) {
                    upgrader.addUpgradeService(new PlatformPermUpgradeService(Lists.newArrayList(DIMENSION), "perm",
                            LanguageUtil.getValue("权限", "perm_1", "fi-bcm-formplugin"), context));
                }
                //基础配置数据
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_BASE_DATA) || dimensionUpgradedOnly || !isUpgradedSuccessful(getModelId(), UpgradeType.UPGRADE_BASE_DATA)) {
                    upgrader.addUpgradeService(new BaseDataConfigUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_BASE_DATA,
                            LanguageUtil.getValue("基础配置数据", "ModelUpgradeLogPlugin_25", "fi-bcm-formplugin"), context));
                }
                // Only a true result leads to writing the shield rule data and the enable-year
                // row.
                boolean sucess = upgrader.excuteUpgrade();
                if (sucess) {
                    QFilter modelFilter = new QFilter(MODELCONSTANT, "=", modelId);
                    QFilter[] filters = new QFilter[] {modelFilter};
                    // Checked before saving, so saveDynamicCalculateInfo knows whether to update
                    // the existing row or insert a new one.
                    Boolean dynamicCalcInfoExist = QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
                    try {
                        saveMultiDimensional();
                        // Passing false suppresses the save-only tips (no change, saved). A
                        // failure in either step is logged and rethrown as a business exception
                        // carrying the cause's message.
                        saveDynamicCalculateInfo(modelId, false, dynamicCalcInfoExist, filters);
                    } catch (Exception exception) {
                        log.error(exception);
                        throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "ModelUpgradeLogPlugin_26",
                                "fi-bcm-formplugin", new Object[]{}), exception.getMessage()));
                    }
                }
                // Logged only on a first start, and only after the run; a restart wrote its own
                // entry before running.
                if (flagNewStart) {
                    /**
                     * 首次点击升级
                     * @see OpItemEnum#CLICK_UPGRADE
                     * @see  OpItemEnum#CLICK
                     * @see  ResultStatusEnum#SUCCESS
                     */
                    writeLog(OpItemEnum.CLICK_UPGRADE.getName(),
                            OpItemEnum.CLICK.getName() + ResultStatusEnum.SUCCESS.getName());
                }
                //点完启动就隐藏启动按钮，显示重启按钮
                this.getView().setVisible(false, BTN_START);
                this.getView().setVisible(true, BTN_RE_START);
                break;
            case "progrefresh":
                //手动刷新单据列表。
                BillList billList1 = (BillList) this.getView().getControl(BILL_LIST_AP);
                billList1.refresh();
                break;
            // Save writes the shield rule data and the enable-year row without running any upgrade
            // service. It still requires an enable year, checked just as on start.
            case "save":
                String enableYearVal = (String) this.getModel().getValue(ENABLEYEAR);
                if (StringUtils.isEmpty(enableYearVal)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置动态计算启用年",
                            "ModelUpgradeLogPlugin_0", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // Same model filter as on start, used both for the existence check and as the load
                // filter for an update.
                QFilter modelFilter = new QFilter(MODELCONSTANT, "=", modelId);
                QFilter[] filters = new QFilter[] {modelFilter};
                Boolean dynamicCalcInfoExist = QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
                try {
                    saveMultiDimensional();
                    // Passing true lets this path show the success or no-change tip.
                    saveDynamicCalculateInfo(modelId, true, dynamicCalcInfoExist, filters);
                } catch (Exception exception) {
                    log.error(exception);
                    throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "ModelUpgradeLogPlugin_26",
                            "fi-bcm-formplugin", new Object[]{}), exception.getMessage()));
                }
            // Save reaches this point by falling through, which has no effect; unmatched keys stop
            // here.
            default:
                break;
        }
    }
    /**
     * Reloads the model only to get its number, then rewrites the per-fiscal-year shield rule data
     * from the form's current enable year and exception periods.
     */
    private void saveMultiDimensional() {
        long modelId = getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
        //维护各财年的动态计算屏蔽规则
        this.handleFyShieldRule(model.getString(NUMBER), modelId);
    }

    /**
     * Persists the form's enable year and exception periods into bcm_upgrade_dyncalcinfo for the
     * model. An existing row is written only when a value differs; if no row exists, a new one is
     * inserted. isSaveOperate only controls whether tips are shown.
     */
    private void saveDynamicCalculateInfo(Long modelId,Boolean isSaveOperate, Boolean dynamicCalcInfoExist,QFilter[] filters) {
        String expPeriodVal = (String) this.getModel().getValue(EXCEPERIOD);
        String enableYearVal = (String) this.getModel().getValue(ENABLEYEAR);
        if (dynamicCalcInfoExist) {
            //更新动态计算启用年和例外期间
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BCM_UPGRADE_DYNCALCINFO,
                    String.join(",", new String[] {ENABLEYEAR, EXCEPERIOD, "modifier", "modifydate",DATA}), filters);
            String enableYear = (String) dynamicObject.get(ENABLEYEAR);
            Boolean modelChanged = false;
            // A null enable year on the form never overwrites the stored one; any other differing
            // value counts as a change.
            if (enableYearVal != null && !enableYearVal.equals(enableYear)) {
                dynamicObject.set(ENABLEYEAR, enableYearVal);
                modelChanged = true;
            }
            /**
             * 历史数据兼容:
             * 旧单据无DATA字段数据，exceperiod字段有数据;
             * 现改为保存DATA,将EXCEPERIOD字段置为空;
             */
            String fianleExpPeriod = null;
            // The stored periods are taken from data first, then from the older exceperiod field,
            // and exceperiod is cleared in either case. That clearing is only written to the
            // database if a change is detected below, since nothing is saved otherwise.
            String expPeriod = (String) dynamicObject.get(EXCEPERIOD);
            String expPeriodData = (String)dynamicObject.get(DATA);
            if (StringUtils.isNotEmpty(expPeriodData)){
                fianleExpPeriod = expPeriodData;
                dynamicObject.set(EXCEPERIOD,null);
            }else if(StringUtils.isNotEmpty(expPeriod)){
                fianleExpPeriod = expPeriod;
                dynamicObject.set(EXCEPERIOD,null);
            }
            // The change test treats null as a value. Form null with stored periods present is a
            // change that writes null into data. Form periods equal to the stored ones, even if
            // they came from exceperiod, count as no change.
            if ((expPeriodVal != null &&!expPeriodVal.equals(fianleExpPeriod)) || (expPeriodVal == null && fianleExpPeriod != null)){
                dynamicObject.set(DATA, expPeriodVal);
                modelChanged = true;
            }
            // An unchanged row is left untouched. On the upgrade path it stays silent; on save it
            // shows the no-change tip.
            if (modelChanged) {
                this.updateCalculateInfo(dynamicObject,isSaveOperate);
            }else if(isSaveOperate){
                this.getView().showTipNotification(ResManager.loadKDString("数据无变更。", "ModelUpgradeLogPlugin_19",
                        "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            //保存动态计算启用年和例外期间
            this.addCalculateInfo(modelId,enableYearVal,expPeriodVal,isSaveOperate);
        }
    }

    /**
     * Sets the current user as modifier only when it differs from the stored one, always refreshes
     * modifydate, and updates the row in place. flag decides whether the success tip is shown.
     */
    private void updateCalculateInfo(DynamicObject dynamicObject,Boolean flag) {
        // The request context holds the user id as a string; it is parsed to a long so it can be
        // compared with the stored modifier id.
        Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        Long modifierId = dynamicObject.getLong("modifier.id");
        if (modifierId == null || !modifierId.equals(currentUserId)) {
            dynamicObject.set("modifier", currentUserId);
        }
        dynamicObject.set("modifydate", new Date());
        SaveServiceHelper.update(dynamicObject);
        if(flag)
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelUpgradeLogPlugin_20",
                "fi-bcm-formplugin", new Object[0]));
    }
    /**
     * Inserts a new row for the model with creator and creation date. Exception periods go into
     * data only when present, so a null leaves that field unset.
     */
    private void addCalculateInfo(Long modelId,String enableYear,String expPeriodVal,Boolean flag) {
        Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(BCM_UPGRADE_DYNCALCINFO);
        newDynamicObject.set(MODELCONSTANT, modelId);
        newDynamicObject.set(ENABLEYEAR,enableYear);
        if (expPeriodVal != null) {
            newDynamicObject.set(DATA, expPeriodVal);
        }
        newDynamicObject.set("creater",currentUserId);
        newDynamicObject.set("createdate",new Date());
        SaveServiceHelper.save(new DynamicObject[] {newDynamicObject});
        if(flag)
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelUpgradeLogPlugin_20",
                        "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * For each child of the model's AllYear member, writes dynamic OLAP info through
     * ShieldRuleBulider. Years that must not be dynamically calculated get a real shield rule id,
     * and the rest get 0. Nothing is written when no enable year is set.
     */
    private void handleFyShieldRule(String modelNum, long modelId) {
        String curr_Fy = (String) this.getModel().getValue(ENABLEYEAR);
        if (StringUtils.isNotEmpty(curr_Fy)) {
            //获取所有财年成员树，遍历每一个财年进行处理
            IDNumberTreeNode allYearNode = MemberReader.findFyMemberByNum(modelNum, "AllYear");
            // Shield rules cover every dimension except year, process, entity and audit trail. The
            // remaining short numbers are joined with commas as the rule key, in the key order of
            // the map returned by MemberReader.
            List<String> allDimsShortNum = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).keySet());
            allDimsShortNum.remove(DimTypesEnum.YEAR.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.PROCESS.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.ENTITY.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.AUDITTRIAL.getShortNumber());
            String dimsKey = Joiner.on(',').join(allDimsShortNum);
            String excePeriod =  (String) this.getModel().getValue(EXCEPERIOD);
            Boolean hasExcePeriod = Boolean.FALSE;

            // Year numbers are compared as strings, so FY2020 sorts before FY2021. This agrees
            // with numeric order while the numbers share the prefix and digit count.
            for (IDNumberTreeNode treeNode : allYearNode.getChildren()) {
                String number = treeNode.getNumber();
                // A year gets a rule when it precedes the enable year, or when it is the enable
                // year and exception periods are set. Example with enable year FY2021: with no
                // exceptions, FY2020 gets a rule while FY2021 and FY2022 get 0. With exceptions
                // set, FY2021 gets a rule as well.
                if (StringUtils.isNotEmpty(number) && ((number.compareTo(curr_Fy) < 0) || (number.equals(curr_Fy) && StringUtils.isNotEmpty(excePeriod)))) {
                    ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                    long srid = srb.getShieldRule(treeNode.getDimId(), dimsKey);
                    // For the enable year itself, the number passed on becomes null and
                    // hasExcePeriod becomes true. Earlier years keep their own number and a false
                    // flag.
                    if (number.equals(curr_Fy)){
                        number = null;
                        if(StringUtils.isNotEmpty(excePeriod)){
                            hasExcePeriod = Boolean.TRUE;
                        }
                    }
                    //1.给启用年之前的财年及有例外期间的启用年生成规则ID
                    srb.saveDynOlapInfo(curr_Fy, number, treeNode.getDimId(), treeNode.getId(), srid, excePeriod, hasExcePeriod);
                    // Reset after each save so the flag set for the enable year cannot carry over
                    // to the next child.
                    hasExcePeriod = Boolean.FALSE;
                }else {
                    hasExcePeriod = Boolean.FALSE;
                    //2.给当前财年及以后的财年生成一个没有规则ID的值
                    ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                    // The enable year without exception periods, and every later year, are saved
                    // with rule id 0 and a false flag.
                    srb.saveDynOlapInfo(curr_Fy,number,treeNode.getDimId(),treeNode.getId(),0L,excePeriod,hasExcePeriod);
                }
            }

        }

    }

    /**
     * Finds the upgrade-record entry belonging to the context's model. When its data field holds
     * JSON, copies the entries of its del_bps, del_at and del_c objects, cast to Long, into the
     * map returned by context.getDel_bps(). An entry with empty data leaves the context as it was.
     */
    private void initOldContextMemb(UpgradeContext context, Long upgradeid) {
        DynamicObject upgradeDy = BusinessDataServiceHelper.loadSingle(upgradeid, "bcm_upgradecontent");
        for (DynamicObject modelRecord : upgradeDy.getDynamicObjectCollection("entryentity")) {
            // Compares primitive longs, so model ids match by value.
            if (modelRecord.getLong("model.id") == context.getModelId()) {
                String data = modelRecord.getString("data");
                if (!StringUtils.isEmpty(data)) {
                    JSONObject contextJS = (JSONObject) JSONObject.parse(data);
                    JSONObject del_bps = (JSONObject) contextJS.get("del_bps");
                    JSONObject del_at = (JSONObject) contextJS.get("del_at");
                    JSONObject del_c = (JSONObject) contextJS.get("del_c");
                    for (Map.Entry<String, Object> bpentry : del_bps.entrySet()) {
                        context.getDel_bps().put(bpentry.getKey(), (Long) bpentry.getValue());
                    }
                    for (Map.Entry<String, Object> atentry : del_at.entrySet()) {
                        context.getDel_bps().put(atentry.getKey(), (Long) atentry.getValue());
                    }
                    for (Map.Entry<String, Object> centry : del_c.entrySet()) {
                        context.getDel_bps().put(centry.getKey(), (Long) centry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Prepares the form on open: fills the year and period drop-downs, sets their defaults, limits
     * the status list to this model, then sets the start and restart buttons. setYearCombo must
     * run first because it returns the year list that setDynCalcValue checks defaults against.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = this.getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
        String modelNum = model.getString(NUMBER);
        //设置财年下拉项
        List<String> yearList = this.setYearCombo(modelNum);
        //设置例外期间下拉项
        this.setMounthCombo();

        //设置动态计算启用年和例外期间默认值
        this.setDynCalcValue(modelId,yearList);

        //查询单据列表
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // Restricts the status list to rows whose model is the current model.
        FilterParameter fp =new FilterParameter();
        QFilter filter = new QFilter(MODELCONSTANT,"=",modelId);
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        // 未升级成功时启用启动按钮
        this.setExcuteDynacalTime();

        //根据升级状态设置按钮可见性
        this.setBartonVisibleByUpgradeStatus();

        //多文本提示信息
        this.getModel().setValue("textareafield", ResManager.loadKDString(
                "本次升级将启用动态计算功能。动态计算指：非明细维成员值根据维成员父子结构自动计算，父值=聚合算法“+”的子值合计“减去”聚合算法“-”的子值合计。默认以下维度启用动态计算：科目维、过程维、审计线索维、变动类型维、往来组织维、自定义维。为确保在启用动态计算后，不对历史财年期间的Agg计算结果产生影响，请选择启用年和例外期间。示例说明：启用年选择2021年，例外期间不选，那么，2020年等历史财年均不执行动态计算；启用年选择2021年，例外期间选择1月和2月，那么，2021年1月和2021年2月及2020年等历史财年均不执行动态计算。", "ModelUpgradeLogPlugin_15", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Fills the enable year and exception periods from the saved row. When no enable year is
     * stored, it falls back to FY plus the current calendar year, but only if that number is in
     * yearList; otherwise the field stays empty. Exception periods come from data first, then from
     * the older exceperiod field.
     */
    private void setDynCalcValue(Long modelId,List<String> yearList){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        String currentYear = "FY" + year ;

        QFilter modelFilter = new QFilter(MODELCONSTANT, "=", modelId);
        QFilter[] filters = new QFilter[] {modelFilter};
        Boolean dynamicCalcInfoExist = QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
        if (dynamicCalcInfoExist) {
            //返回动态计算启用年和例外期间数据
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BCM_UPGRADE_DYNCALCINFO,
                    String.join(",", new String[] {ENABLEYEAR, EXCEPERIOD,DATA}), filters);
            String enableYear = (String) dynamicObject.get(ENABLEYEAR);
            if (StringUtils.isNotEmpty(enableYear)) {
                this.getModel().setValue(ENABLEYEAR, enableYear);
            }else{
                if (yearList.contains(currentYear)) {
                    this.getModel().setValue(ENABLEYEAR, currentYear);
                }
            }
            String periodData = (String) dynamicObject.get(DATA);
            String period = (String) dynamicObject.get(EXCEPERIOD);
            if (StringUtils.isNotEmpty(periodData)){
                this.getModel().setValue(EXCEPERIOD, periodData);
            }else if(StringUtils.isNotEmpty(period)){
                this.getModel().setValue(EXCEPERIOD, period);
            }
        } else {
            //设置财年默认值为当前年
            if (yearList.contains(currentYear)) {
                this.getModel().setValue(ENABLEYEAR, currentYear);
            }
        }
    }

    /**
     * Offers every leaf period member of the model except CurrentPeriod and LastPeriod, sorted by
     * number ascending, with the number used as both label and value.
     */
    private void setMounthCombo(){
        ComboEdit enableMonthCombo = (ComboEdit) this.getView().getControl(EXCEPERIOD);
        QFilter modelFilter = new QFilter(MODELCONSTANT, "=", getModelId());
        QFilter leafFilter = new QFilter("isleaf", "=", '1');
        List<String> notInNumbers = new ArrayList<>(2);
        notInNumbers.add("CurrentPeriod");
        notInNumbers.add("LastPeriod");
        QFilter nouNumberFilter = new QFilter(NUMBER, "not in", notInNumbers);
        QFilter[] filters = new QFilter[] {modelFilter, leafFilter,nouNumberFilter};
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", NUMBER, filters,
                "number asc");
        List<ComboItem> monthComboList = new ArrayList<>();
        for (DynamicObject dynamicObject : members) {
            String number = dynamicObject.getString(NUMBER);
            monthComboList.add(new ComboItem(new LocaleString(number), number));
        }
        enableMonthCombo.setComboItems(monthComboList);
    }
    /**
     * Lists the direct children of the AllYear member in tree order and shows them as enable-year
     * options. It returns the same numbers so the default year can be validated against them.
     */
    private List<String> setYearCombo(String modelNum){

        IDNumberTreeNode allYearNode = MemberReader.findFyMemberByNum(modelNum, "AllYear");
        List<String> yearList = new ArrayList<>(allYearNode.getChildren().size());
        allYearNode.getChildren().forEach(c ->{
            String yearNumber = c.getNumber();
            yearList.add(yearNumber);
        });

        ComboEdit enableYearCombo = (ComboEdit) this.getView().getControl(ENABLEYEAR);
        List<ComboItem> FYYearComboList = new ArrayList<>(16);
        for (String FYYear : yearList) {
            FYYearComboList.add(new ComboItem(new LocaleString(FYYear), FYYear));
        }
        enableYearCombo.setComboItems(FYYearComboList);
        return yearList;
    }

    /**
     * When the upgrade record has an entry for this model whose status is false, enables start and
     * hides restart. With a true status, or no entry, it changes nothing. It is also called when
     * polling ends, so a failed run is offered the start button again.
     */
    private void setExcuteDynacalTime() {
        Long upgradeId = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent");
        for (DynamicObject modelRecord : dy.getDynamicObjectCollection("entryentity")) {
            if (modelRecord.getLong("model.id") == getModelId()) {
                if (!modelRecord.getBoolean(STATUS)) {
                    this.getView().setEnable((Boolean) true, new String[] {BTN_START});
                    this.getView().setVisible(false, BTN_RE_START);
                }
            }
        }
    }

    /**
     * Any entry for the model, whatever its status, counts as upgraded: start is hidden and
     * restart shown. Otherwise restart is hidden.
     */
    private void setBartonVisibleByUpgradeStatus() {
        boolean isRestartButtonVisible = false;
        if (this.isUpgraded()) {
            isRestartButtonVisible = true;
            this.getView().setVisible(false, BTN_START);
        }
        this.getView().setVisible(isRestartButtonVisible, BTN_RE_START);
    }
    
    /**
     * Returns true at the first entry of the upgrade record whose model id matches; the entry's
     * status is not consulted.
     */
    private boolean isUpgraded() {
        Long upgradeId = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent");
        for (DynamicObject modelRecord : dy.getDynamicObjectCollection("entryentity")) {
            if (modelRecord.getLong("model.id") == getModelId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the status row matching the model and item number. A missing row, or any status other
     * than the string "1", yields false.
     */
    private boolean isUpgradedSuccessful(long modelId, String number) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_upgradestatus", STATUS,
                getUpgradeRdsFilters(modelId, number));
        if (dy != null && SUCCESS.equals(dy.getString(STATUS))) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the model has zero or one bcm_upgradestatus row, false from two rows on. Only the
     * count is used, not the statuses.
     */
    private boolean isOnlyDimensionUpgraded(long modelId) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_upgradestatus", STATUS,
                new QFilter[] {modelQf});
        if (dys != null && dys.length > 1) {
            return false;
        }
        
        return true;
    }

    /**
     * Model id plus item number, the pair that identifies one status row in the
     * isUpgradedSuccessful lookup.
     */
    private QFilter[] getUpgradeRdsFilters(long modelId,String number) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter numberQf = new QFilter(NUMBER, "=", number);
        return new QFilter[] {modelQf, numberQf};
    }

    /**
     * Hides the progress bar after each data binding; click starts it again when an upgrade runs.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[] {PROGRESSBARAP});
    }

    /**
     * Called by the progress bar on each tick. Only events from PROGRESSBARAP refresh the list,
     * and any exception is logged rather than thrown out of the handler.
     */
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        if (PROGRESSBARAP.equals(control.getKey())) {
            try {
                this.refreshBillList();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Resets the bar to 10 percent, reapplies the model filter, refreshes the list, and selects
     * and clicks the first row. It then reads every status row of the model. When none is
     * executing, the bar stops, the start button is re-evaluated, loading is hidden and the list
     * is refreshed once more.
     */
    private void refreshBillList() {
        ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
        bar.setPercent(10);
        bar.start();

        // 获取单据列表控件
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp =new FilterParameter();
        long modelId = getModelId();
        QFilter filter = new QFilter(MODELCONSTANT,"=",modelId);
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
        billList.selectRows(0);
        billList.entryRowClick(0);
        // 获取所有记录的结果
        DynamicObjectCollection doc =
            QueryServiceHelper.query("bcm_upgradestatus", "status", new QFilter[] {new QFilter("model", "=", getModelId())});

        // 检查是否所有记录都已不在执行中
        boolean isEnd =
            doc.stream().allMatch(d -> d.getInt("status") != AbstractUpgradeService.ExcuteEnum.EXCUTING.getIndex());
        if (isEnd) {
            // 如果所有任务都已完成，停止进度条并刷新列表
            bar.stop();
            // 未升级成功时启用启动按钮
            this.setExcuteDynacalTime();
            this.getView().hideLoading();
            billList.refresh();
        }
    }

}
