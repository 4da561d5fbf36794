/*
 * Drives the layout designer for one theme analysis, which is rendered by a front end reached
 * through SendToVue. On creation it caches the theme-analysis id in the page cache, shows the save
 * and refresh buttons, hides the query panel, loads the layout, and warns when the permission is
 * read-only. Toolbar save asks the front end for its data, and evThemeSave persists the arguments
 * it receives. The base-info button opens the theme-analysis form modally, and its close and
 * confirm callbacks report a successful save.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ThemeAnalysisLayoutPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {
    private static final String KEY_THEMEANALYSISID = "KEY_THEMEANALYSISID";
    private static final String CTL_TOOLBAR_AP = "toolbarap";
    private static final String FLEXPANELAPQUERY = "flexpanelapquery";
    private static final String BTN_SAVE = "btn_save";//保存
    private static final String BTN_REFRESH = "btn_refresh";//刷新
    private static final String BTN_CLOSE = "btn_close";//关闭
    private static final String BTN_BASEINFO = "btn_baseinfo";//基本信息
    private static final String OPERATION = "operation";//操作方式
    private static final String ADDNEW = "addnew";//新增
    private static final String EDIT = "edit";//编辑

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        this.addClickListeners(BTN_SAVE, BTN_REFRESH, BTN_BASEINFO, BTN_CLOSE);
    }

    /**
     * initThemeAnalysisId must run before dataInit, because dataInit reads the id back through
     * getThemeAnalysisId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initThemeAnalysisId();
        changeView(true);
        dataInit();

        String msg = checkAnalysisPerm();
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Saving is blocked before any request reaches the front end when checkAnalysisPerm
            // returns a message.
            case BTN_SAVE:
                String msg = checkAnalysisPerm();
                if (!StringUtil.isEmptyString(msg)) {
                    getView().showTipNotification(msg);
                    return;
                }
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_THEME_SAVE));
                break;
            case BTN_REFRESH:
                dataInit();
                break;
            case BTN_BASEINFO:
                openThemeAnalysis(getThemeAnalysisId().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "far_themeanalysis":
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "fi-bcm-formplugin"));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "far_themeanalysis":
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads the page config, i18n resources and theme for the cached id and pushes them to the
     * front end together. The refresh button reuses this path. Any exception is passed to
     * dataError instead of being thrown.
     */
    private void dataInit() {
        try {
            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(), this.getThemeAnalysisId());
            this.SendToVue(AnalysisDesignHelper.themeInitResult(true, themeResult.get("pageConfig"),
                    themeResult.get("i18n"), themeResult.get("theme")));
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    /**
     * 打开主题分析信息
     */
    private void openThemeAnalysis(String id) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "far_themeanalysis");
        openParameter.put("pkId", id);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("dmmodelid", getDmModelId());
        formShowParameter.setCustomParam("perm", this.getView().getFormShowParameter().getCustomParam("perm"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (id == null) {
            //新增
            formShowParameter.setCustomParam(OPERATION, ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("主题新增", "ThemeAnalysisListPlugin_6", "fi-bcm-formplugin"));
        } else {
            //编辑
            formShowParameter.setCustomParam(OPERATION, EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("主题编辑", "ThemeAnalysisListPlugin_7", "fi-bcm-formplugin"));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
        getView().showForm(formShowParameter);
    }

    @Override
    public Long getDmModelId() {
        Long modelId = (Long) this.getFormCustomParam("dmmodelid");
        return modelId;
    }

    /**
     * A missing custom parameter is stored as "0" so the cache always holds a string. For example,
     * themeAnalysisId 42 is stored as "42".
     */
    private void initThemeAnalysisId() {
        Long id = (Long) this.getFormCustomParam("themeAnalysisId");
        getPageCache().put(KEY_THEMEANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    /**
     * Uses the cached id unless it is empty or "0", for example "42" becomes 42L. Otherwise it
     * falls back to the custom parameter whose name equals the cache key, which may be null.
     */
    private Long getThemeAnalysisId() {
        Long templateId = null;
        String templateIdTemp = getPageCache().get(KEY_THEMEANALYSISID);
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) this.getFormCustomParam(KEY_THEMEANALYSISID);
        }
        return templateId;
    }

    /**
     * The query panel is hidden whatever designView is.
     */
    private void changeView(boolean designView) {
        this.getView().setVisible(designView, new String[]{BTN_SAVE, BTN_REFRESH});
        this.getView().setVisible(false, new String[]{FLEXPANELAPQUERY});
    }

    @Override
    protected void evThemeSave(String eventArgs) {
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        try {
            if (AnalysisServiceHelper.themeSave(this.getDmModelId(), this.getThemeAnalysisId(), eventArgs)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ThemeAnalysisLayoutPlugin_2",
                        "fi-bcm-formplugin"));
            }
        } catch (KDBizException kdEx) {
            log.error(kdEx);
            this.getView().showErrorNotification(kdEx.getMessage());
        }
    }

    /**
     * Returns an empty string unless the perm custom parameter equals "2", in which case it
     * returns the read-only message that callers show and use to stop the save.
     */
    private String checkAnalysisPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前主题分析为只读权限，无法保存。", "ThemeAnalysisLayoutPlugin_1",
                    "fi-bcm-formplugin");
        }
        return msg;
    }
}
