/*
 * Saves the current analysis view as a new theme-analysis board inside a dialog.
 * afterCreateNewData reads the serialized view data passed in by the opener, stores it on the
 * model, and builds dimension filter controls from its queryConfig.dimList. onGetControl and
 * beforeF7Select pass those dynamic controls to AnalysisCommonOperateHelper. The save button
 * checks the number's format and uniqueness, then writes the board and a publish log in one
 * transaction. On success it returns the new id to the parent and closes the view.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * description: 主题分析面板添加插件
 *
 */
public class ThemeAnalysisBoardPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String MODEL = "model";//模型
    private static final String THEMEANALYSIS = "themeanalysis";//主题分析
    private static final String VIEWDATA = "viewdata";//视图数据
    private static final String BTN_SAVE = "btn_save";//保存按钮

    /**
     * Attaches this plugin as the F7 listener of the theme-analysis field so that
     * setCatalogQfilter can narrow its lookup list, and listens for clicks on the save button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(THEMEANALYSIS);
        datasetBasedata.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();
        this.getModel().setValue(MODEL, dmModelId);
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(VIEWDATA);
        getModel().setValue(VIEWDATA, eventArgs);
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");
        if (Objects.nonNull(transferDimList) && transferDimList.size() > 0) {
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            AnalysisCommonOperateHelper.createDynamicControl(dimList, getView(), this, getPageCache());
            AnalysisCommonOperateHelper.setDefaultValue(dimList, getView(), this.getModel(), "");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dimflexpanel", "varflexpanel", "localvarflexpanel"});
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.getControl(e, c, dmModelId, getView(), getModel(), getPageCache(), this, this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (key.equals(THEMEANALYSIS)) {
            setCatalogQfilter(evt);
        } else {
            Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) evt.getSource()).getKey();
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl)
                    && getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null ) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin"));
            }
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.addF7Filter(evt, getModel(), getPageCache(), getView(), dimKey, dmModelId);
        }

    }

    /**
     * The same model-plus-permission filter is added to the list filter and also set as the tree
     * filter. This keeps both panes of the lookup limited to theme analyses in the current model
     * that the user is not barred from.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("主题分析列表", "ThemeAnalysisListPlugin_12", "fi-bcm-formplugin"));
        QFilter qFilter = new QFilter("model", "=", this.getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilter.and(addNoPermAnalysisPackage(this.getDmModelId(), this.getUserId()));
        qFilters.add(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * The model id may arrive as an Integer, for example 7, which is widened to 7L. Any other
     * value is cast straight to Long, and null stays null.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = this.getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = (long)((Integer) temp).intValue();
        } else {
            modelId = (Long) temp;
        }

        return modelId;
    }

    /**
     * Returns false after showing a notification, so click can stop the save. The format rules
     * apply only to a non-empty number. The regex allows letters, digits, '.', '-' and '_' and
     * rejects a leading underscore. The second check also rejects "..", a leading '.' and a
     * leading '-'. For example, "a.b" passes, "_a" fails the regex, and "-a" and "a..b" fail the
     * second check. Uniqueness is then checked within the model, excluding the record's own pk
     * when the view was opened as a bill.
     */
    private boolean validateNumber() {
        String number = (String) this.getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";//只能由半角数字、半角字母、半角小数点、半角横线和半角下划线组成，且不以下划线开头
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "ThemeAnalysisBoardPlugin_0",
                    "fi-bcm-formplugin"), number);
            if (!matcher.matches()) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
        }
        Long pkId = null;
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
        // A null model id falls back to 0L.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }

        int count = QueryServiceHelper.queryOne("far_themeanalysisboard", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "ThemeAnalysisBoardPlugin_1",
                    "fi-bcm-formplugin"), number));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        // The new board gets the next sequence within its model and theme: if the current maximum
        // is 3, it is saved with 4. The lookup uses 0L for a missing model or theme.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            if (!validateNumber()) {
                return;
            }
            Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
            QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
            DynamicObject theme = (DynamicObject) this.getValue(THEMEANALYSIS);
            filter.and(THEMEANALYSIS, "=", Objects.nonNull(theme) ? theme.getLong("id") : 0L);
            int sequence = QueryServiceHelper.queryOne("far_themeanalysisboard", "max(sequence) num", new QFilter[]{filter}).getInt("num");
            boolean isSuccess = true;
            long id = 0l;
            // The board save and the publish-log insert share one transaction. Any exception shows
            // its message and marks the transaction for rollback, so neither row is kept and the
            // dialog stays open.
            try (TXHandle tx = TX.required()) {
                try {
                    //保存
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                    newMyAnalysis.set("number", this.getValue("number"));
                    newMyAnalysis.set("name", this.getValue("name"));
                    newMyAnalysis.set("description", this.getValue("description"));
                    newMyAnalysis.set(THEMEANALYSIS, this.getValue(THEMEANALYSIS));
                    newMyAnalysis.set(VIEWDATA, getView().getFormShowParameter().getCustomParam(VIEWDATA));
                    newMyAnalysis.set(MODEL, this.getValue(MODEL));
                    newMyAnalysis.set("status", this.getValue("status"));
                    newMyAnalysis.set("enable", this.getValue("enable"));
                    // masterid gets a freshly generated global id, and the creator and modifier
                    // are both the current user.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());

                    newMyAnalysis.set("sequence", sequence + 1);
                    List<DynamicObject> logs = new ArrayList<>();
                    Long templateID = (Long) getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) getValue(THEMEANALYSIS);
                    // The log path is the chosen theme's localized name, or empty when no theme is
                    // selected. The log is linked to the templateID custom parameter.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, getValue("name").toString(), path,
                            "2");
                    logs.add(dylog);
                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    id = newMyAnalysis.getLong("id");
                } catch (Exception e) {
                    isSuccess = false;
                    this.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                }
            }
            if (isSuccess) {
                this.returnDataToParent(id);
                this.getView().close();
            }
        }
    }

    /**
     * Builds an "id not in" filter from the set that PermClassEntityHelper returns under key "1"
     * for this model, user and application. The set is copied into a new HashSet before the filter
     * is built.
     */
    private static QFilter addNoPermAnalysisPackage(Long modelId, Long userId) {
        Set<Long> noPermsDataSet = new HashSet<>(16);
        noPermsDataSet.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis",
                modelId, userId, ApplicationTypeEnum.FAR.getAppnum()).get("1"));
        QFilter qFilter = new QFilter("id", "not in", noPermsDataSet);
        return qFilter;
    }

}
