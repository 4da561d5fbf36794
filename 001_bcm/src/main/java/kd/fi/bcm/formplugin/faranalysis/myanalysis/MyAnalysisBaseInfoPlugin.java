/*
 * Edits the name, catalog and permission class of one far_myanalysis record, whose id arrives as
 * the custom parameter analysis_id and whose model comes from modelId. When the form is created,
 * initPage loads name, catalog and number into the form, then looks up the record's permission
 * class in bcm_permclass_entity. Clicking btnok checks the read-only flag, then checks that name
 * and catalog are not empty. saveAnalysisInfor then writes the fields, saves the permission class
 * link, returns the id to the parent and closes the form. registerListener restricts the
 * permission class choices and the catalog lookup to the current model.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class MyAnalysisBaseInfoPlugin extends AbstractBaseFormPlugin {

    private static final String btn_save = "btnok";

    private static final String analysis_id = "analysis_id";

    private static final String PERMCLASS = "permclass";

    private static final String FIDMMODEL = "fidmmodel";

    private static final String ANALYSISPERM = "analysisperm";

    private static final String CATALOG = "catalog";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(btn_save);
        // The permission class choices are limited by PermClassEntityHelper to the current model
        // under the fidmmodel field and the app id of the form.
        BasedataEdit permclass = this.getControl(PERMCLASS);
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL,
                this.getView().getFormShowParameter().getAppId());

        BasedataEdit datasetBasedata = this.getControl(CATALOG);
        // Adding this plugin as a before-F7 listener is what sends catalog lookups through
        // beforeF7Select.
        datasetBasedata.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        initPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (btn_save.equals(key)) {
            // 分析编辑页面添加按钮操作权限校验
            // 权限控制
            String msg = this.checkReportPerm();
            // checkReportPerm has already shown the read-only tip, so a non-empty message only has
            // to stop the save here.
            if (!StringUtil.isEmptyString(msg)) {
                return;
            }

            //检查字段是否有空值
            Object name = this.getModel().getValue("name");
            if (StringUtil.isEmptyString((String) name)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("名称不能为空。", "MyAnalysisBaseInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object catalog = getModel().getValue("catalog");
            if(catalog==null){
                this.getView()
                        .showTipNotification(ResManager.loadKDString("分类不能为空。", "MyAnalysisBaseInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //保存基本信息
            this.saveAnalysisInfor();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if(key.equals(CATALOG)){
            setCatalogQfilter(evt);
        }
    }

    private void setCatalogQfilter(BeforeF7SelectEvent evt){
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        // model
        QFilter qFilter = new QFilter("model", QCP.equals, this.getDMModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        // The model filter is added to the list filters and also replaces the tree filters, so
        // both the list and its catalog tree show only the current model's catalogs.
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }
    /**
     * 保存分析的基础信息，名称，分类
     */
    private void saveAnalysisInfor() {
        String name = this.getModel().getValue("name").toString();
        if (StringUtils.isNotEmpty(name)) {
            Long analysisId = this.getAnalysisId();
            try {
                // Only name, catalog and permclass are loaded, so only these are written back by
                // the save.
                DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisId, "far_myanalysis",
                        "name,catalog,permclass");
                analysis.set("name", name);
                Object catalog =  getModel().getValue("catalog");
                analysis.set("catalog", catalog);
                analysis.set("permclass",this.getModel().getValue("permclass"));
                SaveServiceHelper.save(analysis.getDynamicObjectType(), new DynamicObject[] { analysis });
                // The permission class link is saved after the record itself, with EDIT status.
                // The id then goes back to the parent before the view closes.
                savePermClass();
                this.returnDataToParent(analysisId);
                this.getView().close();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private void initPage() {
        //初始化名称，分类，编码，权限类
        Long analysisId = this.getAnalysisId();
        DynamicObject analysis = BusinessDataServiceHelper.loadSingle(analysisId, "far_myanalysis",
                "name,catalog,number");
        // The catalog is read as its id, and that id sets the form's catalog field.
        long catalogId = analysis.getLong("catalog.id");
        String name = analysis.getString("name");
        String number = analysis.getString("number");
        this.getModel().setValue("number", number);
        this.getModel().setValue("name", name);
        this.getModel().setValue("catalog", catalogId);
        // The permission class is read separately because it is stored in bcm_permclass_entity,
        // not in far_myanalysis.
        setPermClass();
    }

    private void setPermClass(){
        QFBuilder permClassEntityFilter = new QFBuilder();
        permClassEntityFilter.add(new QFilter(FIDMMODEL, QCP.equals, this.getDMModelId()));
        // The link row is matched by model, this analysis id, the entity name far_myanalysis and
        // the app of the permission class. When no row matches, the permclass field keeps its
        // default.
        permClassEntityFilter.add(new QFilter("entityid", QCP.equals, this.getAnalysisId()));
        permClassEntityFilter.add(new QFilter("entityname", QCP.equals, "far_myanalysis"));
        permClassEntityFilter.add(new QFilter("permclass.app", QCP.equals, getBizAppId()));

        String selectField ="permclass";
        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField,
                permClassEntityFilter.toArray());
        if(permClassEntity!=null){
            Long permClassId = permClassEntity.getLong("permclass");
            this.getModel().setValue("permclass", permClassId);
        }
    }

    private void savePermClass(){
        PermClassEntityHelper.saveDiscPermClass(this.getModel(), "far_myanalysis", this.getAnalysisId(),
                this.getDMModelId(), OperationStatus.EDIT, FIDMMODEL, this.getBizAppId());
    }

    public Long getAnalysisId() {
        Long analysisId = (Long) this.getFormCustomParam(analysis_id);
        return analysisId;
    }

    public Long getDMModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    protected String checkReportPerm(){
        // 权限控制
        String perm = (String) getView().getFormShowParameter().getCustomParam(ANALYSISPERM);
        String msg = "";
        // Only the value "2" marks read-only access. Any other value, including a missing one,
        // returns an empty message and allows saving.
        if ("2".equals(perm)) {
            msg ="readonly";
        }
        if(!StringUtil.isEmptyString(msg)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前我的分析为只读权限，无法保存。", "MyAnalysisBaseInfoPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return msg;
        }else{
            return msg;
        }
    }
}
