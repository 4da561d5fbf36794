/*
 * Drives a dialog that turns a selected area of a disclosure template sheet into a component
 * record and registers a matching disclosure module. The opener passes the template id, the
 * selected area, a serialized sheet and the page dimensions as form parameters. On confirm,
 * saveComponentInfo validates in a fixed order: model present, required fields, unique number,
 * template exists. It then saves the component, its permission class and the module, in that
 * order. The catalog picker is limited to catalogs of the current model that the user has
 * permission to see.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureReportSectionHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.spread.domain.view.Sheet;

public class ComponentEditPlugin extends AbstractBaseFormPlugin {
    private static String PERMCLASS = "permclass";
    private static String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
        // 分类F7只显示当前体系下有权限的分类
        BasedataEdit catalog = this.getControl("catalog");
        // The same filter is applied both to the list and to its tree, so hidden catalogs appear
        // in neither view.
        catalog.addBeforeF7SelectListener(e -> {
            QFilter qf = new QFilter("model.model", "=", getModelId());
            qf.and("catalogtype", "in", Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));
            // 排除类型为2的根节点
            QFilter qFilter2 = new QFilter("catalogtype", "!=", "2");
            qFilter2.or("number", "!=", "root");
            qf.and(qFilter2);
            addModuleCataLogPermFilter(qf);
            e.addCustomQFilter(qf);
            ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
            p.getTreeFilterParameter().setQFilters(Collections.singletonList(qf));
        });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel", "btn_confrim");
        BasedataEdit permClass = (BasedataEdit) this.getView().getControl(PERMCLASS);
        // Limits the permission-class picker to classes bound to the current model under the
        // "fidm" app.
        PermClassEntityHelper.setPermClassFilter(permClass, this.getFidmmodel(), FIDMMODEL, "fidm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initPageData();
    }

    private void initPageData() {
        this.getView().getModel().setValue("selectedarea", this.getFormCustomParam("selectedarea"));
        this.getView().getModel().setValue("template", this.getFormCustomParam("templateId"));
        // The template comes from the caller and is locked so the component always points at the
        // template it was cut from.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"template"});
        if (Objects.isNull(this.getFidmmodel())) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"catalog"});
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_confrim":
                // The dialog stays open when saving fails, so the user can correct the input shown
                // in the notification.
                if (this.saveComponentInfo()) {
                    this.getView().close();
                }
                break;
            case "btn_cancel":
                this.getView().close();
                break;
        }
    }


    private boolean saveComponentInfo() {
        Long fidmmodelId = this.getFidmmodel();
        if (Objects.isNull(fidmmodelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u62ab\u9732\u4f53\u7cfb\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u521b\u5efa\u62ab\u9732\u4f53\u7cfb\u3002", "ComponentEditPlugin_1", "fi-bcm-formplugin"));
            return false;
        }

        // 必填项校验
        if (this.getModel().getValue("number") == null || this.getModel().getValue("name") == null || this.getModel().getValue("catalog") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5fc5\u586b\u9879\u3002", "ComponentEditPlugin_2", "fi-bcm-formplugin"));
            return false;
        }
        // 编码重复校验
        if (this.checkFidmModuleNumber(fidmmodelId, (String) this.getModel().getValue("number"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u7f16\u7801\u91cd\u590d\u3002", "ReportDesignPlugin_22", "fi-bcm-formplugin"));
            return false;
        }

        // Loading the template must succeed before anything is written; its rptdata and
        // rptspreadjson are copied into the component.
        DynamicObject tem = BusinessDataServiceHelper.loadSingleFromCache(this.getFormCustomParam("templateId"), "bcm_templateentity");
        if (Objects.isNull(tem)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u6a21\u677f\u3002", "ComponentEditPlugin_3", "fi-bcm-formplugin"));
            return false;
        }
        // The sheet arrives as serialized bytes in a String parameter and is reserialized to
        // Base64 for the slice field.
        Sheet sheet = (Sheet) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("sheet"));
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_component_info");
        info.set("template", this.getFormCustomParam("templateId"));
        info.set("selectedarea", this.getFormCustomParam("selectedarea"));
        info.set("number", this.getModel().getValue("number"));
        info.set("name", this.getModel().getValue("name"));
        info.set("permclass", this.getModel().getValue("permclass"));
        info.set("description", this.getModel().getValue("description"));
        info.set("catalog", this.getModel().getValue("catalog") == null ? 0L : this.getModel().getValue("catalog"));
        info.set("slice", SerializationUtils.serializeToBase64(sheet));
        info.set("model", getModelId());
        info.set("rptdata", tem.getString("rptdata"));
        info.set("rptspreadjson", tem.getString("rptspreadjson"));  // spreadjson
        List<Map<String, String>> list = JacksonUtils.fromJson((String) this.getFormCustomParam("pageDimension"), List.class);
        // Keeps only the dimension numbers. For example, pageDimension
        // [{"dim_number":"Entity"},{"dim_number":"Year"}] becomes the JSON text ["Entity","Year"].
        info.set("pagedim", JSON.toJSONString(list.stream().map(t -> t.get("dim_number")).collect(Collectors.toList())));
        // Saving first gives the component its id, which the permission-class save and the
        // module's componentId below depend on.
        SaveServiceHelper.save(new DynamicObject[]{info});

        // 保存权限类
        PermClassEntityHelper.savePermClass(info, FIDMMODEL);

        // 同步保存披露模块
        this.saveFidmMudule(info, fidmmodelId);
        // Tells the parent that a component was created; this runs only after all three saves.
        this.getView().returnDataToParent("true");
        return true;


    }

    /**
     * The nullness checks on the disclosure model depend entirely on getModelId.
     */
    private Long getFidmmodel() {
        return getModelId();
    }

    private boolean checkFidmModuleNumber(Long fidmmodelId, String number) {
        return QueryServiceHelper.exists("fidm_modulerepository", new QFilter("model", "=", fidmmodelId).and("number", "=", number).toArray());
    }

    // 根据组件信息保存披露模块
    private void saveFidmMudule(DynamicObject component, Long fidmmodelId) {
        Map<String, Object> moduleMap = new HashMap();
        moduleMap.put("fidmmodelId", fidmmodelId);
        moduleMap.put("number", component.getString("number"));
        moduleMap.put("name", component.getString("name"));
        moduleMap.put("description", component.getString("description"));
        DynamicObject catalog = (DynamicObject) this.getValue("catalog");
        Long catalogId = Objects.nonNull(catalog) ? catalog.getLong("id") : null;
        moduleMap.put("catalogId", catalogId);
        // permclass.id and id are read from the already-saved component, so the module links to
        // the persisted records.
        moduleMap.put("permclassId", component.getLong("permclass.id"));
        moduleMap.put("componentId", component.getLong("id"));
        // The page dimensions are parsed again from the same parameter and passed as the full
        // maps, not just their numbers.
        List<Map<String, String>> reportDims = JacksonUtils.fromJson((String) this.getFormCustomParam("pageDimension"), List.class);
        moduleMap.put("reportDims", reportDims);
        DisclosureReportSectionHelper.saveModuleByReportSection(moduleMap);
    }

    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet(16);
        // The entry under key "1" is taken as the catalog ids to exclude; when that set is empty
        // no "not in" clause is added.
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog", this.getFidmmodel(), this.getUserId()).get("1"));
        if (noPermsCataLog.size() != 0) {
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }

    }

}
