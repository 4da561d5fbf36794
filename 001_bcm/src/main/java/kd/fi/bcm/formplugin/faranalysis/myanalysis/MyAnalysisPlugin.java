/*
 * Saves the current analysis view as a new "my analysis" record. The caller passes a viewdata
 * JSON. Its queryConfig.dimList decides whether dimension controls are built from it or the
 * dimension and variable panels are hidden. The catalog picker is limited to the current model and
 * to catalogs the user may see. The other pickers get dimension filters from
 * AnalysisCommonOperateHelper. On save, the code is checked, and then the record, a publish log
 * entry and its permission class are written in one transaction. The new id is returned to the
 * parent form.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 我的分析-收藏
 */
public class MyAnalysisPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String ID = "id";
    /**
     * Key into the map from getFARPermissionMap whose id list names catalogs that are hidden from
     * this user in the catalog picker.
     */
    private static final String FAR_NO_PERM = "1";
    private static final String MODEL = "model";
    private static final String CATALOG = "catalog";

    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";

    private static final String BTN_SAVE = "btn_save";

    /**
     * Hooks the catalog picker to beforeF7Select and limits the permission-class picker to the
     * current model and business app. It also routes the save button to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS),getDMModelId(),FIDMMODEL,getBizAppId());

        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model field is filled from the dmmodelid parameter, so validateNumber and the saved
        // record both read the same model.
        Long dmModelId = getDmModelId();
        getModel().setValue(MODEL, dmModelId);
        //自定义展示参数
        String eventArgs = (String) getView().getFormShowParameter().getCustomParam("viewdata");
        // 解析json中的dimlist
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");
        // 动态生成切换维度/变量控件
        if (Objects.nonNull(transferDimList) && transferDimList.size() > 0) {
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            AnalysisCommonOperateHelper.createDynamicControl(dimList, this.getView(), this, this.getPageCache());
            AnalysisCommonOperateHelper.setDefaultValue(dimList, this.getView(), this.getModel(), "");
        }else {
            this.getView().setVisible(Boolean.FALSE,"dimflexpanel","varflexpanel");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic controls exist only when a page is registered for the view. Each requested key
        // is matched to its page element and handed to the shared helper.
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.getControl(e, c, dmModelId, this.getView(), this.getModel(), this.getPageCache(), this, this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(CATALOG)) {
            setCatalogQfilter(beforeF7SelectEvent);
        } else {
            // 添加过滤条件

            Control scenarioControl = this.getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
            // Period members depend on the scenario. When a scenario control exists but has no
            // value, the picker is refused with a prompt and does not open.
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl)
                    && this.getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin"));
            }
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.addF7Filter(beforeF7SelectEvent, this.getModel(), this.getPageCache(), this.getView(), dimKey, dmModelId);
        }

    }

    /**
     * Limits catalogs to the current model and drops ids listed under FAR_NO_PERM for the current
     * user. The same filter object goes into the list filters and is the only tree filter, so both
     * views show the same set.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter(MODEL, "=", getDmModelId());
        List<QFilter> qFilters = new ArrayList<QFilter>();
        List<Long> list = PermClassEntityHelper.getFARPermissionMap("far_myanalysiscatalog", this.getDmModelId(), getUserId()).get(FAR_NO_PERM);
        if (CollectionUtils.isNotEmpty(list)) {
            qFilter.and(new QFilter(ID, "not in", list));
        }
        qFilters.add(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * Accepts dmmodelid as Integer or Long, widening an Integer such as 5 to 5L. A missing value
     * gives null.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = this.getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long) temp;
        }

        return modelId;
    }


    /**
     * 编码校验
     */
    private boolean validateNumber() {
        // Shows an error and returns false when the code breaks the format or matches another
        // record in the same model.
        String number = (String) this.getValue("number");

        if (StringUtils.isNotEmpty(number)) {
            // Allows letters, digits, '.', '-' and '_' and rejects a leading '_'. The next check
            // catches a leading '.' or '-' and '..', so 'a.b' passes while '_a', '.a' and 'a..b'
            // fail.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString("%s: \u201c编码\u201d 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "MyAnalysisPlugin_0", "fi-bcm-formplugin"), number);
            if (!matcher.matches()) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }

        }
        // When an existing bill is open, its pk is excluded so a record does not count as its own
        // duplicate. A new form has no pk, so every match counts.
        Long pkId = null;
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId)?modelId:0L);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        // Counts far_myanalysis rows with the same model and code. Any hit blocks the save.
        int count = QueryServiceHelper.queryOne("far_myanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: \u201c编码\u201d 已存在。", "MyAnalysisPlugin_3", "fi-bcm-formplugin"), number));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(BTN_SAVE.equals(key)){
            if(!validateNumber()){
                return;
            }
            boolean isSuccess = false;
            long id = 0L;
            // All writes share one transaction. On any exception the message is shown and the
            // transaction is marked for rollback. isSuccess then stays false, so the form stays
            // open.
            try(TXHandle tx = TX.required()){
                try{
                DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");
                newMyAnalysis.set("number",this.getValue("number"));
                newMyAnalysis.set("name",this.getValue("name"));
                newMyAnalysis.set("description",this.getValue("description"));
                newMyAnalysis.set("catalog",this.getValue("catalog"));
                // The full viewdata JSON from the caller is stored, not only the fields shown on
                // this form.
                newMyAnalysis.set("viewdata", this.getView().getFormShowParameter().getCustomParam("viewdata"));
                newMyAnalysis.set("model",this.getValue("model"));
                newMyAnalysis.set("status",this.getValue("status"));
                newMyAnalysis.set("enable",this.getValue("enable"));
                newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                newMyAnalysis.set("createtime", TimeServiceHelper.now());
                newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                newMyAnalysis.set("permclass",getModel().getValue("permclass"));
                List<DynamicObject> logs = new ArrayList<>();
                Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
                DynamicObject dy = (DynamicObject) this.getValue("catalog");
                // The catalog's localized name becomes the log path, or an empty string when no
                // catalog was chosen.
                String path = Objects.nonNull(dy)?dy.getLocaleString("name").getLocaleValue():"";
                // One publish log entry is written per save, tied to the templateID parameter with
                // type "1".
                DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, getValue("name").toString(), path, "1");
                logs.add(dylog);
                SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                PermClassEntityHelper.saveDiscPermClass(newMyAnalysis,FIDMMODEL,getBizAppId());
                // The id is read only after the record, the log and the permission class have all
                // been written.
                id = newMyAnalysis.getLong("id");
                isSuccess = true;
                } catch (Exception e1){
                    this.getView().showErrorNotification(e1.getMessage());
                    tx.markRollback();
                }
            }
            // The new id goes back to the parent, and the form closes, only once the transaction
            // block has ended without error.
            if(isSuccess){
                returnDataToParent(id);
                this.getView().close();
            }
        }
    }

}
