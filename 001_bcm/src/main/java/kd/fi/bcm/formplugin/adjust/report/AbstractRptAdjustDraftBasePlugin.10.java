package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.StatusBarModel;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * 查看原始录入页签
     *
     */
    private void actionViewSourcePage() {
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The tab id reuses the part of the current page id before the first "-", then adds the
        // source record id and "source". For example, "abc-12" with source id 77 gives
        // "abc-77source". A linkage source id of 0 falls back to this adjustment's own id, so
        // reopening always finds the same tab.
        String pageId = getView().getPageId().split("-")[0] + "-" + (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
        // If the source tab is already open in the main view, it is activated instead of opened
        // again.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // Sends the activation to the client so the existing tab comes to the front.
            getView().sendFormAction(childFormView);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            soruceAdjust.loadDynaObj2Model(dy);
            String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());

            long modelId = getModelId();
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            param.setCustomParam("isLinkPage",false);
            param.setCustomParam("opentype", opentype);
            param.setCustomParam("model", modelId);
            param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
            param.setCustomParam("process", soruceAdjust.getProcess());
            param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
            param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
            param.setFormId("bcm_adjustoffset_entry");
            int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
            param.setCustomParam("maxgroup",maxgroup);
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
            // Without a parent view the form opens from this view. Otherwise the parent opens it,
            // and its action is sent to the client.
            if (parentView == null) {
                this.getView().showForm(param);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 保存前的数据合法性校验
     *
     * @param effectRow
     * @param balaceType
     * @return
     */
    private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balaceType) {
        // An empty row list always aborts the save with a business exception.
        if (effectRow.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin",new Object[0]));
        }
        // balaceType must be a numeric index string, or parseInt throws.
        BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balaceType));
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
        Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService.checkAdjustBalance(
                isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
        // Only a BALANCE-type save writes group numbers. Rows returned under the empty key get "G"
        // plus the max group number, so a max of 3 gives "G3".
        if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
            String maxGroupNum = "G" + getMaxGroupNum();
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), createOrGetIndexMap().get("groupnum"),
                    getEffectiveSheet(), cellValues, maxGroupNum);
            // The server-side spread model is cached before the new group values are pushed to the
            // client, and the amounts are recalculated afterwards.
            cacheSpreadModel();
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            calMoney();
            //有空分组之后，保存时不关闭，需要清除。
            getPageCache().put("canCloseWindow", "false");
        }
        List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);
        if (!nonBalanceDataWithInfo.isEmpty()) {
            getView().showTipNotification(String.join("\n", nonBalanceDataWithInfo));
        }
        // Returns true only when the check produced no messages. Otherwise all messages are shown
        // in one tip, one per line.
        return nonBalanceDataWithInfo.isEmpty();

    }

    /**
     * 实现状态栏
     */
    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
        StatusBarModel statusBarModel = new StatusBarModel();
        // The status text comes from the adjustment's current status. Only the labels depend on
        // isCalcBefore; the values shown are the same totals.
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        // Groups thousands, keeps up to 15 decimals and drops trailing zeros. For example,
        // 1234567.50 prints as "1,234,567.5".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        if (!isCalcBefore()) {
            info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        } else {
            info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        }
        info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
        // The difference is debit minus credit. For example, 100 and 80 give 20, and a larger
        // credit gives a negative value. Both totals must be non-null, since subtract runs here
        // and below whatever the permission.
        info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
        statusBarModel.setCellNameStr(info.toString());
        // The totals and their difference are cached unmasked, even when the status bar shows
        // "***" for users without data permission.
        getPageCache().put("debit_total", String.valueOf(debit_total));
        getPageCache().put("credit_total", String.valueOf(credit_total));
        getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * Protected so subclasses can change where the status bar content is sent.
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * 切换分录类型
     *
     * @param itemKey
     */
    private void changeJournalType(String itemKey) {
        AdjustModel adjustModel = getAdjustModel();
        DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        // An unrecognised item key leaves the target type empty, so nothing is saved.
        switch (itemKey) {
            case "btn_normal_to_period":
                toJournalType = JournalTypeEnum.PERIOD.getKey();
                getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_normal_to_year":
                toJournalType = JournalTypeEnum.YEAR.getKey();
                getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_continue_to_normal":
                toJournalType = JournalTypeEnum.NORMAL.getKey();
                getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(false, "btn_continue_to_normal");
                break;
        }
        // The record is saved first. The form field and the cached adjust model are then set to
        // the same value so all three agree.
        if (rptAadjust != null && !"".equals(toJournalType)) {
            rptAadjust.set("journaltype", toJournalType);
            rptAadjust.set("modifier", getUserId());
            rptAadjust.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{rptAadjust});
            // 更新模型
            getModel().setValue("journaltype", toJournalType);
            // Journal type keys are expected to be numeric strings.
            adjustModel.setJournaltype(Integer.parseInt(toJournalType));
            cacheAdjustModel(adjust);
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Subclasses override this to make the balance check treat the save as multi-currency.
     */
    protected boolean isMultiCurrencySave() {
        return false;
    }

    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        Map<String, Integer> muitlCurrencyIndexMap = null;
        // The column map is built once per page and then read from the page cache. Header changes
        // made after that are not reflected here.
        if (getPageCache().get("otherCurrencyMap") != null) {
            muitlCurrencyIndexMap = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
        }
        if (muitlCurrencyIndexMap == null) {
            muitlCurrencyIndexMap = new HashMap<>(16);
            Sheet effectiveSheet = getEffectiveSheet();
            for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
                Cell cell = getHeader(i);
                if (cell != null) {
                    String sign = (String) cell.getUserObject("entitysign");
                    // Only non-empty entity signs that don't start with "bcm_" and aren't in
                    // NOT_DIMENSION are kept. If two columns share a sign, the later column index
                    // wins.
                    if (kd.bos.util.StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_") && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
                        muitlCurrencyIndexMap.put(sign, i);
                    }
                }
            }
            getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
        }
        return muitlCurrencyIndexMap;
    }

    /**
     * 设置标题
     */
    protected void setTitle() {
        // Dimensions missing on an entry are skipped, and a missing member shows as "无". A missing
        // Year, Period or unknown business type leaves that part of the title empty.
        Map<String, String> dim = new HashMap<>(16);
        for (CommDimensionEntry comm : getAdjustModel().getCommDimensionEntries()) {
            if (comm.getDimension() == null) {
                continue;
            }
            String dimNumber = comm.getDimension().getNumber();
            if (comm.getMember() == null) {
                dim.put(dimNumber, ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103", "fi-bcm-formplugin", new Object[0]));
            } else {
                dim.put(dimNumber, comm.getMember().getName());
            }
        }
        StringJoiner sj = new StringJoiner(" | ");
        sj.add(ResManager.loadKDString("名称：", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0]).concat(getAdjustModel().getName()));
        sj.add(ResManager.loadKDString("财年：", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Year", "")));
        sj.add(ResManager.loadKDString("期间：", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Period", "")));
        sj.add(ResManager.loadKDString("业务类型：", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0]).concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
        ((Label) getControl("title")).setText(sj.toString());
    }

    /**
     * 更新审核状态、复核人和复核时间
     *
     * @param one
     * @param auditStatus
     */
    private void updateAuditStatus(DynamicObject one, String auditStatus, String auditStatusText) {
        //设置审核状态
        getAdjustModel().setStatus(auditStatus);
        // Every status change stamps the current user and time as reviewer. The model is cached
        // before the log is written and the sheet is locked.
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        // 记录操作日志
        writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        lockAuditedSheet();
    }

}
