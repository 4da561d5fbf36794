/*
 * Base form plugin for a report container page. When the page is created it sets the app id, locks
 * the model field, sets up the parameter F7 pickers and regenerates the report from its chapters.
 * It then runs the subclass hook dataInit, shows the flow buttons that fit the report's status,
 * and warns when the report is not writable. Both the report id and the model id come from the
 * opener's custom parameters, so every step relies on the opener passing them. Toolbar clicks open
 * the base-info dialog, download Word or PDF, or hand flow actions to ReportFlowStatusHelper.
 * closedCallBack then applies the flow result and refreshes the buttons.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportF7Utils;
import kd.fi.bcm.formplugin.disclosure.report.ReportFlowStatusHelper;
import kd.fi.bcm.formplugin.disclosure.util.WordToPdfUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description 报告容器基类
 */
public class AbstractReportViewPlugin extends AbstractBaseDMFormPlugin implements UploadListener {

    /**
     * Control keys for the model field, the toolbar and its buttons; the button keys are matched
     * against ItemClickEvent.getItemKey in itemClick.
     */
    private static final String ctl_model = "model";
    private static final String toolbarap = "toolbarap";
    private static final String btn_save = "btn_save";
    private static final String btn_baseinfo = "btn_baseinfo";
    private static final String btn_downloadword = "btn_downloadword";
    private static final String btn_downloadpdf = "btn_downloadpdf";
    private static final String btn_submit = "btn_submit";
    private static final String btn_back = "btn_back";
    private static final String btn_audit = "btn_audit";
    private static final String btn_unaudit = "btn_unaudit";
    private static final String btn_archiver = "btn_archiver";
    private static final String btn_cancelarchiver = "btn_cancelarchiver";

    /**
     * Custom-parameter key that getReportId reads and that modifyBaseInfo passes on to the
     * base-info form.
     */
    private static final String PARAM_REPORT_ID = "report_id";
    /**
     * Action id of the base-info dialog's close callback, matched in closedCallBack.
     */
    private static final String report_baseinfor_closed = "report_baseinfor_closed";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick never receives the toolbar's button clicks.
        addItemClickListeners(toolbarap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 重置appid
        resetAppId();
        super.afterCreateNewData(e);
        initModel();
        initParamsF7();
        // Regenerates the report before dataInit and initFlowButton run, so both see the latest
        // document state.
        initGetLasestReport();
        // 需要重写的初始化节点（可在子类实现）
        dataInit();
        // 初始化流程按钮显示
        initFlowButton();
        //权限检查提示
        showPermTip();
    }

    /**
     * Uses the app id from getBizAppId when it is non-empty; otherwise it falls back to the
     * opener's "appId" custom parameter, which is null if the opener did not pass one.
     */
    private void resetAppId() {

        String bizAppId = getBizAppId();
        if(StringUtils.isNotEmpty(bizAppId)){
            getView().getFormShowParameter().setAppId(bizAppId);
        }else{
            getView().getFormShowParameter().setAppId((String) getView().getFormShowParameter().getCustomParam("appId"));
        }
    }

    private void showPermTip() {
        // A non-empty result from checkReportPerm marks the report as not writable; here only a
        // tip is shown and the page stays usable.
        if (!StringUtil.isEmptyString(checkReportPerm())) {
            getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                    "AbstractReportViewPlugin_0", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 基本信息
            case btn_baseinfo:
                modifyBaseInfo();
                break;
            case btn_downloadword:
            case btn_downloadpdf:
                downloadReport(itemKey);
                break;
            case btn_submit:
            case btn_back:
            case btn_audit:
            case btn_unaudit:
            case btn_archiver:
            case btn_cancelarchiver:
                // Flow actions are refused outright without write permission, while base info and
                // downloads are not checked here.
                if (!StringUtil.isEmptyString(checkReportPerm())) {
                    getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                            "AbstractReportViewPlugin_0", "fi-bcm-formplugin"));
                    return;
                }
                // The confirmation and the status change are delegated; a flow result that comes
                // back later is handled in closedCallBack.
                ReportFlowStatusHelper.comfirmForm(this, getReportId(), itemKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 提交、退回时保存流程意见
        if (actionId.startsWith("updateReportStatuscallBackId_") && evt.getReturnData() != null && evt.getReturnData() instanceof Map) {
            Map<String, String> returnMap = (Map) evt.getReturnData();
            String remark = returnMap.get("remark");
            // Element 1 of an underscore split becomes the operation type, so a suffix such as
            // "a_b" gives only "a".
            String opType = evt.getActionId().split("_")[1];
            Long reportId = getReportId();
            try {
                ReportFlowStatusHelper.updateFlowStatus(reportId, opType, remark);
                initFlowButton();
                getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。",
                        "AbstractReportViewPlugin_1", "fi-bcm-formplugin"));
                // On success the base-info switch below is skipped; on KDBizException the message
                // is shown and control falls through to a switch that does not match this action
                // id.
                return;
            } catch (KDBizException e) {
                getView().showMessage(e.getMessage());
            }
        }

        Object returnData = getReturnData(evt);

        switch (actionId) {
            case report_baseinfor_closed:
                // The dialog returns data only when something was saved; a plain close shows no
                // message.
                if (returnData != null) {
                    getView().showSuccessNotification(ResManager.loadKDString("修改成功。",
                            "AbstractReportViewPlugin_2", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens fidm_report_baseinfo modally with the model id, the report id and this form's own
     * reportperm parameter; closing it calls back with report_baseinfor_closed.
     */
    private void modifyBaseInfo() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, report_baseinfor_closed));
        fsp.setCaption(ResManager.loadKDString("基本信息", "AbstractReportViewPlugin_3", "fi-bcm-formplugin"));
        fsp.setFormId("fidm_report_baseinfo");
        fsp.setCustomParam("modelId", getDmModelId());
        fsp.setCustomParam("reportperm",getView().getFormShowParameter().getCustomParam("reportperm"));
        Long rportId = getReportId();
        fsp.setCustomParam("report_id", rportId);
        getView().showForm(fsp);
    }

    /**
     * Regenerates the report by chapter first, so the downloaded file holds the latest chapters.
     * It then reads docurl, template id and name from fidm_report. For PDF it converts docurl
     * under the report's name; both kinds of URL are made absolute and sent to the client as a
     * "download" action.
     */
    private void downloadReport(String opKey) {
        String errInfo = ResManager.loadKDString("下载报告失败。", "AbstractReportViewPlugin_4", "fi-bcm-formplugin");
        // A one-element list, because the filter below uses the "in" operator.
        List<Object> reports = new ArrayList<>();
        reports.add(getReportId());

        DmReportGenerateHelper.generateReportByChapter(getReportId());

        DynamicObjectCollection docs = QueryServiceHelper.query("fidm_report",
                "docurl,template.id,name", new QFilter("id", "in", reports).toArray());
        // No row for the report id means there is nothing to download, so an error is shown
        // instead.
        if (docs.size() == 0) {
            getView().showErrorNotification(errInfo);
            return;
        }
        if (opKey.equals(btn_downloadpdf)) {
            String pdfUrl = WordToPdfUtils.getPdfUrl(docs.get(0).getString("docurl"),docs.get(0).getString("name"));
            pdfUrl = UrlService.getAttachmentFullUrl(pdfUrl);
            getView().getService(IClientViewProxy.class).addAction("download", pdfUrl);
        } else {
            String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("docurl"));
            getView().getService(IClientViewProxy.class).addAction("download", docUrl);
        }

    }


    /**
     * Shows the opener's KEY_MODEL_ID in the model field and disables the field so the model
     * cannot be changed here.
     */
    protected void initModel() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        setValue(ctl_model, modelId);
        getView().setEnable(false, ctl_model);
    }

    /**
     * 页签参数F7初始化
     */
    protected void initParamsF7() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        ReportF7Utils.initParamsF7(modelId, getReportId(), this);
    }


    protected void initGetLasestReport() {
        DmReportGenerateHelper.generateReportByChapter(getReportId());
    }

    /**
     * Reads status and isarchived for the report; if no row is found the buttons are left as they
     * are. Per the inline comments, isarchived "5" means not archived and "4" archived. Example:
     * status "3" with isarchived "5" shows unaudit and archive, hides cancel-archive and the rest,
     * and disables save.
     */
    protected void initFlowButton() {
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isarchived",
                new QFilter("id", "=", getReportId()).toArray());
        if (Objects.isNull(report)) {
            return;
        }
        String status = report.getString("status");
        String isarchived = report.getString("isarchived");
        getView().setVisible("1".equals(status) && "5".equals(isarchived), btn_submit);
        getView().setVisible("2".equals(status) && "5".equals(isarchived), btn_back);
        // 审批、未归档时可见审批按钮
        getView().setVisible("2".equals(status) && "5".equals(isarchived), btn_audit);
        // 取消审批 已审批、未归档时可见
        getView().setVisible("3".equals(status) && "5".equals(isarchived), btn_unaudit);
        // 归档 已审批未归档时可见
        getView().setVisible("3".equals(status) && "5".equals(isarchived), btn_archiver);
        // 取消归档 已审批已归档时可见
        getView().setVisible("3".equals(status) && "4".equals(isarchived), btn_cancelarchiver);
        // Saving is allowed only while status is "1", the same state in which submit is shown.
        getView().setEnable("1".equals(status), btn_save);
    }


    /**
     * 获取当前报告的模型id
     *
     * @return
     */
    protected Long getDmModelId() {
        // Null when the opener did not pass KEY_MODEL_ID.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    /**
     * 获取当前报告id
     *
     * @return
     */
    protected Long getReportId() {
        // Null when the opener did not pass report_id, and every query keyed by the report then
        // finds nothing.
        Long reportId = (Long) getFormCustomParam(PARAM_REPORT_ID);
        return reportId;
    }

    /**
     * 子类可以重写此方法自定义数据初始化
     */
    protected void dataInit() {
        // No-op by default; afterCreateNewData calls it after report regeneration and before the
        // flow buttons are set.
        return;
    }

}
