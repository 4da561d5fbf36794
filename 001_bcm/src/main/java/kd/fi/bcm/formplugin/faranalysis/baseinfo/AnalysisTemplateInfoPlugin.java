/*
 * Lets the user edit the basic information of one stored analysis template (entity fidm_template),
 * which is located by the custom parameter analysis_id. When the form's data is created, the
 * stored number, name, catalog, description and permission class are copied into the form fields.
 * The catalog picker is limited to the current model and to catalog types that depend on the
 * running app. Clicking OK runs the checks in a fixed order, writes the edited fields back to the
 * same template entity, saves its permission class, returns "Successful" to the parent and closes
 * the dialog.
 */
package kd.fi.bcm.formplugin.faranalysis.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalysisTemplateInfoPlugin  extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener {

    private static final String CATALOG = "catalog";
    private static final String PERMCLASS="permclass";
    private static final String ANALYSIS_ID = "analysis_id";
    private static final String btn_save = "btnok";
    /**
     * Both the initial load and the save load these fields; model is needed for the
     * number-uniqueness scope and for the permission-class calls.
     */
    private static final String SELECT_FIELDS = "number,name,templatecatalog,permclass,description,model";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String DESCRIPTION = "description";
    /**
     * Passed to every PermClassEntityHelper call as the model key, so that loading, filtering and
     * saving the permission class all use the same model link.
     */
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_save);
        BasedataEdit catalog = (BasedataEdit) this.getControl(CATALOG);
        catalog.addBeforeF7SelectListener(this);
        // The caller must put a Long under "model", because the cast fails on any other type; it
        // restricts the permission-class picker to that model and app.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS),modelId,FIDMMODEL,getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The fields are filled from the stored template here, so the form opens with current
        // values rather than blanks.
        this.initAnalysisBaseInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the catalog picker is filtered; every other picker opens unchanged.
        switch (key) {
            case CATALOG:
                setCatalogQfilter(evt);
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)){
            // Checks run in this order: permission, catalog, number present, number unique, name
            // present, number format. The first failure shows a tip and returns, so nothing is
            // saved and the dialog stays open.
            String permMsg = checkAnalysisTemplatePerm();
            if (!StringUtil.isEmptyString(permMsg)) {
                this.getView().showTipNotification(permMsg);
                return;
            }
            Object catalog = this.getModel().getValue(CATALOG);
            // A catalog value whose text is empty counts as missing, just like null.
            if (Objects.isNull(catalog) || StringUtils.isEmpty(catalog.toString())){
                this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。","AnalysisTemplateInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Long analysis_id = (Long) this.getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);
            // The template is loaded again at click time; it supplies the model id for the
            // duplicate check and is the entity that gets saved.
            DynamicObject analysisTemplate = BusinessDataServiceHelper.loadSingle(analysis_id, "fidm_template", SELECT_FIELDS);
            Object number = this.getModel().getValue(NUMBER);
            if(number ==null ||StringUtil.isEmptyString(String.valueOf(number))) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。","ModuleReportityBakPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Uniqueness holds only within the same model, and the template itself is excluded.
            // For example, if template 100 keeps its number A01, the save passes, but it is
            // blocked when template 101 in the same model already uses A01.
            QFilter filter = new QFilter(NUMBER, "=", String.valueOf(number));
            filter.and("id","!=",analysis_id);
            filter.and("model","=",Long.valueOf(analysisTemplate.getLong("model.id")));
            boolean existRepeatNumber = QueryServiceHelper.exists("fidm_template", new QFilter[]{filter});
            if (existRepeatNumber) {
                this.getView().showTipNotification(ResManager.loadKDString("编码重复。","ModuleReportityBakPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object  name = this.getModel().getValue(NAME);
            if(name ==null ||StringUtil.isEmptyString(String.valueOf(name))) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。","ModuleReportityBakPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // A true result means the format is invalid; the helper has already shown its own tip.
            if(checkAnalysisNumber(String.valueOf(number)))
                return;

            saveAnalysisBaseInfo(analysisTemplate, number);
            // The dialog closes only after the save and the parent callback have both run.
            this.getView().close();
        }

    }

    /**
     * 初始化分析模板基本信息
     */
    private void initAnalysisBaseInfo(){
        //取得分析id
        Long analysis_id = (Long) this.getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);
        DynamicObject analysisTemplate = BusinessDataServiceHelper.loadSingle(analysis_id, "fidm_template", SELECT_FIELDS);
        Object number = analysisTemplate.get(NUMBER);
        Object name = analysisTemplate.get(NAME);
        Object description = analysisTemplate.get(DESCRIPTION);
        Object templatecatalog = analysisTemplate.get(TEMPLATECATALOG);
        // The model reference is read directly, so the stored template must have a model set.
        Long modelId = analysisTemplate.getDynamicObject("model").getLong("id");
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_template", analysis_id, modelId, FIDMMODEL, ApplicationTypeEnum.FAR.getAppnum());
        // When no permission-class record exists, the permclass field keeps its default value.
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            this.getModel().setValue(PERMCLASS, permClassId);
        }
        this.getModel().setValue(NUMBER, number);
        this.getModel().setValue(NAME, name);
        this.getModel().setValue(CATALOG, templatecatalog);
        this.getModel().setValue(DESCRIPTION, description);
    }

    /**
     * 保存分析信息
     */
    private void saveAnalysisBaseInfo(DynamicObject analysisTemplate, Object number) {
        //保存数据
        Object name = this.getModel().getValue(NAME);
        Object catalog = this.getModel().getValue(CATALOG);
        Object description = this.getModel().getValue(DESCRIPTION);
        Long modelId = analysisTemplate.getLong("model.id");
        analysisTemplate.set(NUMBER, number);
        analysisTemplate.set(NAME, name);
        analysisTemplate.set(TEMPLATECATALOG, catalog);
        analysisTemplate.set(DESCRIPTION, description);
        // The template is saved first, and its id is then used to store the permission-class link
        // from the form model with EDIT status.
        SaveServiceHelper.save(analysisTemplate.getDynamicObjectType(),new Object[] { analysisTemplate});
        PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_template", Long.valueOf(analysisTemplate.getLong("id")), modelId,
                OperationStatus.EDIT, FIDMMODEL, getView().getFormShowParameter().getAppId());
        returnDataToParent("Successful");
    }

    /**
     * 目录过滤
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter("model", "=", getDMModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);

        // Inside the FAR app the picker offers catalog types 0 and 2; in any other app it offers
        // types 0 and 1. Type 0 appears in both cases.
        if (AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(getBizAppId()))
            qFilter.and("catalogtype", "in", Arrays.asList(new String[]{"0", "2"}));
        else
            qFilter.and("catalogtype", "in", Arrays.asList(new String[]{"0", "1"}));
        // The same filter object is appended to the list filters, while the tree's filters are
        // replaced by a new one-element list.
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * 功能接口: 编码校验 用户只能输入半角数字、半角字母、半角小数点、半角横线， 小数点、半角横线不能开头，小数点不可以连续。
     *
     * @return 校验不通过时返回true
     */
    private boolean checkAnalysisNumber(String number){
        // The character class permits letters, digits, dot and hyphen, with at least one
        // character; the extra tests then reject a leading dot, a leading hyphen and a double dot.
        // For example, "A-1.2" passes, while ".A1", "-A", "A..1" and "A_1" all fail.
        Pattern p = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$");
        Matcher matcherNumber = p.matcher(number);
        if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

}
