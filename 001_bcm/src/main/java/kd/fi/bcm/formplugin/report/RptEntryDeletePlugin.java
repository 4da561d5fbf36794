/*
 * Runs a dialog where the user picks fiscal years and periods for the current model. Users with
 * root permission on that model can also choose to reset the report process. Both pickers share
 * one filter hook: it limits choices to the model's members whose parent is not 0, leaves out a
 * fixed set of relative members, and lets adjustment periods through only when they match the
 * chosen years. OK checks that both picks are present and asks for confirmation. Only a Yes sends
 * the selected year ids, period ids and reset flag to the opening form and closes the dialog.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.LongUtil;

public class RptEntryDeletePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String PERIOD = "period";
    private static final String IS_RESET_REPORT_PROCESS = "isresetreportprocess";
    public static final String YEAR = "year";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
        MulBasedataEdit yearF7 = (MulBasedataEdit) this.getControl(YEAR);
        MulBasedataEdit controlF7 = (MulBasedataEdit) this.getControl(PERIOD);
        yearF7.addBeforeF7SelectListener(this);
        controlF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the opening form's KEY_MODEL_ID parameter, which beforeF7Select
        // also reads. Users without root permission on that model never see the reset checkbox.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String userId = RequestContext.get().getUserId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), modelId);
        if (!isAdmin) {
            getView().setVisible(false, IS_RESET_REPORT_PROCESS);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            DynamicObjectCollection yearColl = (DynamicObjectCollection) this.getModel().getValue(YEAR);
            DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue(PERIOD);
            // An empty year or period selection stops here with a tip, and no confirmation is
            // shown.
            if (yearColl.isEmpty() || periodColl.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择财年期间。", "RptEntryDeletePlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // An unset checkbox value counts as false.
            boolean isResetReportProcess = getModel().getValue(IS_RESET_REPORT_PROCESS) == null ? false : (boolean) getModel()
                    .getValue(IS_RESET_REPORT_PROCESS);
            // Both prompts use callback id "del", so confirmCallBack handles either one; only the
            // text depends on the reset flag.
            if (isResetReportProcess) {
                this.getView().showConfirm(ResManager.loadKDString("确定重置所选报表模板、财年、期间的编制状态，且取消编制完成并打回已上报的报表？", "RptEntryDeletePlugin_3", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？", "RptEntryDeletePlugin_0",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("del".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // The selection is read again from the model when the user confirms; it is not carried
            // over from click.
            DynamicObjectCollection yearColl = (DynamicObjectCollection) this.getModel().getValue(YEAR);
            DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue(PERIOD);
            boolean isResetReportProcess = getModel().getValue(IS_RESET_REPORT_PROCESS) == null ? false : (boolean) getModel()
                    .getValue(IS_RESET_REPORT_PROCESS);
            // The parent receives "year" and "period" as lists of selected ids, plus the reset
            // flag as a boolean.
            Map<String, Object> map = new HashMap<>();
            map.put(YEAR, getPKArray(yearColl));
            map.put(PERIOD, getPKArray(periodColl));
            map.put(IS_RESET_REPORT_PROCESS, isResetReportProcess);

            getView().setReturnData(map);
            getView().returnDataToParent(map);
            getView().close();
        }
    }

    /**
     * Each row of a multi-select base-data value holds the picked object under "fbasedataid". This
     * collects that object's id in row order, and an empty collection gives an empty list.
     */
    private List<Object> getPKArray(DynamicObjectCollection coll) {
        List<Object> list = new ArrayList<>();
        coll.forEach(row -> {
            list.add(row.getDynamicObject("fbasedataid").get("id"));
        });
        return list;
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<String> specificPeOrFY = Arrays.asList("LastPeriod", "CurrentPeriod", "LastYear", "CurrentYear",
                "AllYear");
        QFilter adjustFilter = null;
        // For the period picker, ordinary periods are limited to non-adjustment ones. Adjustment
        // periods of the model get in through a second filter only if useyear contains the number
        // of every chosen year, because the like conditions are ANDed. With years Y1 and Y2,
        // useyear must contain both "Y1" and "Y2". With an empty year collection no like condition
        // is added, so all adjustment periods of the model match.
        if (PERIOD.equals(evt.getProperty().getName()) && getModel().getValue(YEAR) != null) {
            DynamicObjectCollection fyDCollection = (DynamicObjectCollection) getModel().getValue(YEAR);
            adjustFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
            adjustFilter.and("isadjust", "=", "1");
            for (DynamicObject fy : fyDCollection) {
                adjustFilter.and("useyear", "like", "%" + fy.getString("fbasedataid.number") + "%");
            }
            qFilter.and("isadjust", "!=", "1");
        }
        // These conditions go only on the main filter, after the adjustment filter was built.
        // Adjustment periods matched through the OR branch are therefore not subject to them.
        qFilter.and("parent", "!=", 0);
        qFilter.and("number", "not in", specificPeOrFY);
        showParameter.getListFilterParameter().setFilter(adjustFilter != null ? qFilter.or(adjustFilter) : qFilter);
    }
}
