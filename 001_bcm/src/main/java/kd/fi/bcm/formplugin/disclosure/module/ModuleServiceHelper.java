/*
 * Server-side helper for the disclosure module repository. It creates or finds root catalogs per
 * catalog type, lists catalogs and public modules as tree nodes filtered by apply type, reads and
 * saves modules, and derives a module's apply type from its chart type. Preview runs in two steps:
 * previewModule gathers the module's filter dimensions and opens the preview form, and
 * generateReport then saves a temporary preview report around a one-placeholder document and
 * returns its URL, deleting that report if generation fails.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateService;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;

/**
 * Module repository (fidm_modulerepository) and its catalogs (fidm_modulecatalog).
 */
public class ModuleServiceHelper {

    private static final String MODULE_ENTITY = "fidm_modulerepository";
    private static final String CATALOG_ENTITY = "fidm_modulecatalog";
    /**
     * Fields read for each module. "catalog.id" supplies the parent catalog used in tree nodes.
     */
    private static final String MODULE_FIELDS = "id,number,name,type,properties,applytype,catalog.id";

    /** Catalog types of the module repository: 1 disclosure, 2 analysis. */
    public static final String[] CATALOG_TYPE_VALUE = {"1", "2"};

    /** Disclosure chart/table types that have an analysis counterpart at the same index of FARCOMBOITEM. */
    public static final List<String> FIDMCOMBOITEM = Collections.unmodifiableList(Arrays.asList(
            "2", "3", "4", "5", "6", "7", "8", "9", "12", "13", "14"));

    public static final List<String> FARCOMBOITEM = Collections.unmodifiableList(Arrays.asList(
            "64", "62", "69", "68", "65", "73", "63", "72", "66", "67", "74"));

    /**
     * Returns the root catalog of the given catalog type, creating it when the model has none.
     */
    public static DynamicObject addCatalogRoot(Long dmModelId, String catalogType) {
        // A root is identified by number "root" within the model and catalog type, so each type
        // gets its own root.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("number", "=", "root");
        filter.and("catalogtype", "=", catalogType);
        DynamicObject root = QueryServiceHelper.queryOne(CATALOG_ENTITY, "id,number,name,catalogtype", filter.toArray());
        if (root != null) {
            return root;
        }
        // A new root is level 0, a leaf, and uses "root" as number, long number and name.
        root = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY);
        root.set("model", dmModelId);
        root.set("number", "root");
        root.set("longnumber", "root");
        root.set("name", "root");
        root.set("level", 0);
        root.set("isleaf", true);
        root.set("catalogtype", catalogType);
        root.set("status", "C");
        root.set("enable", "1");
        // The saved object is returned, so a newly created root carries every field, whereas an
        // existing root carries only id, number, name and catalogtype.
        SaveServiceHelper.save(root.getDynamicObjectType(), new Object[]{root});
        return root;
    }

    public static List<Map<String, Object>> getModuleList(Long dmModelId) {
        return getModuleList(dmModelId, null);
    }

    /**
     * Catalogs and public modules of the model as tree nodes; applyType, when given, keeps the modules usable there.
     */
    public static List<Map<String, Object>> getModuleList(Long dmModelId, String applyType) {
        // Catalog nodes come first, ordered by level then sequence, followed by module nodes. Both
        // share the id, name and parentid keys.
        List<Map<String, Object>> list = new ArrayList<>(16);
        QFilter catalogFilter = new QFilter("model", "=", dmModelId);
        catalogFilter.and("catalogtype", "in", Arrays.asList(CATALOG_TYPE_VALUE));
        for (DynamicObject catalog : QueryServiceHelper.query(CATALOG_ENTITY, "id,number,name,parent", catalogFilter.toArray(), "level,sequence")) {
            Map<String, Object> node = new HashMap<>(8);
            node.put("id", catalog.getString("id"));
            node.put("number", catalog.getString("number"));
            node.put("name", catalog.getString("name"));
            node.put("parentid", catalog.getString("parent"));
            node.put("isCatalog", Boolean.TRUE);
            list.add(node);
        }
        QFilter filter = new QFilter("model", "=", dmModelId);
        // Scope "1" keeps only public modules, the scope saveModuleToRepositoryList assigns.
        filter.and("scope", "=", "1");
        for (DynamicObject module : QueryServiceHelper.query(MODULE_ENTITY, MODULE_FIELDS, filter.toArray(), "number")) {
            // With a null applyType every public module is kept.
            if (applyType != null && !isApplyTo(module.getString("applytype"), module.getString("type"), applyType)) {
                continue;
            }
            Map<String, Object> node = new HashMap<>(8);
            node.put("id", module.getString("id"));
            node.put("number", module.getString("number"));
            node.put("name", module.getString("name"));
            node.put("type", module.getString("type"));
            node.put("parentid", module.getString("catalog.id"));
            node.put("isCatalog", Boolean.FALSE);
            list.add(node);
        }
        return list;
    }

    private static boolean isApplyTo(String moduleApplyType, String type, String applyType) {
        // An empty stored apply type is derived from the module type. For example, type "3" gives
        // "1,2", so apply type "2" is accepted.
        String value = moduleApplyType == null || moduleApplyType.isEmpty() ? getModuleApplyType(type) : moduleApplyType;
        // Codes are split on commas and compared exactly, without trimming.
        return Arrays.asList(value.split(",")).contains(applyType);
    }

    /**
     * The module as a map (id, number, name, type, parent, properties), or null when it is not in the model.
     */
    public static Map<String, Object> getModule(Long dmModelId, Long moduleId) {
        QFilter filter = new QFilter("id", "=", moduleId);
        // The model filter makes a module id from another model return null.
        filter.and("model", "=", dmModelId);
        DynamicObject module = QueryServiceHelper.queryOne(MODULE_ENTITY, MODULE_FIELDS, filter.toArray());
        if (module == null) {
            return null;
        }
        return toModuleMap(module);
    }

    private static Map<String, Object> toModuleMap(DynamicObject module) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", module.getString("id"));
        map.put("number", module.getString("number"));
        map.put("name", module.getString("name"));
        map.put("type", module.getString("type"));
        // The catalog id is exposed here as "parent", unlike "parentid" in the tree nodes.
        map.put("parent", module.getString("catalog.id"));
        map.put("properties", module.getString("properties"));
        return map;
    }

    /**
     * Apply type of a module type: "1" disclosure, "2" analysis, "1,2" for disclosure types with an analysis counterpart.
     */
    public static String getModuleApplyType(String type) {
        // Types with an analysis counterpart apply to both. Otherwise a null type or a type known
        // to ModuleEnum gives "1", and anything else gives "2".
        if (FIDMCOMBOITEM.contains(type)) {
            return "1,2";
        }
        return type == null || ModuleEnum.containsType(type) ? "1" : "2";
    }

    public static String getDisplayApplyType(String applyType) {
        // A null apply type shows as empty text.
        if (applyType == null) {
            return "";
        }
        List<String> names = new ArrayList<>(2);
        // Each code is trimmed, and unknown codes are dropped. For example, "1, 2" yields both
        // localized names joined by a comma.
        for (String code : applyType.split(",")) {
            if ("1".equals(code.trim())) {
                names.add(ResManager.loadKDString("信息披露", "ModuleServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
            } else if ("2".equals(code.trim())) {
                names.add(ResManager.loadKDString("财务分析", "ModuleServiceHelper_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return String.join(",", names);
    }

    public static boolean isExsistMoudleNumber(Long dmModelId, String number, String bizAppId) {
        // Duplicates are checked across the whole model, whatever the catalog or scope.
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("number", "=", number);
        return QueryServiceHelper.exists(MODULE_ENTITY, filter.toArray());
    }

    /**
     * Saves a public module from the params (number, name, catalog, permclass, description, type, datasetId, propertiesStr).
     */
    public static Long saveModuleToRepositoryList(Long dmModelId, Map<String, Object> params, String bizAppId) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject(MODULE_ENTITY);
        // A missing type becomes empty text before the apply type is derived from it.
        String type = params.get("type") == null ? "" : params.get("type").toString();
        module.set("model", dmModelId);
        module.set("number", params.get("number"));
        module.set("name", params.get("name"));
        module.set("catalog", params.get("catalog"));
        module.set("permclass", params.get("permclass"));
        module.set("description", params.get("description"));
        module.set("type", type);
        module.set("datasetid", LongUtil.toLong(params.get("datasetId")));
        module.set("properties", params.get("propertiesStr"));
        // Scope "1" makes the module appear in getModuleList.
        module.set("scope", "1");
        module.set("status", "1");
        module.set("applytype", getModuleApplyType(type));
        // The source is "3" when bizAppId is "far", and "1" for any other app, null included.
        module.set("comefrom", AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(bizAppId) ? ComeFromEnum.FAR.getType() : ComeFromEnum.FIDM.getType());
        module.set("creator", RequestContext.get().getCurrUserId());
        module.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{module});
        // The id is read after saving, once the save has assigned it.
        return module.getLong("id");
    }

    /**
     * Opens the preview parameter form for one module; the form calls generateReport.
     */
    public static void previewModule(AbstractFormPlugin plugin, IFormView view, Long dmModelId, Long moduleId) {
        Map<String, Object> module = getModule(dmModelId, moduleId);
        if (module == null) {
            // Fails before any conversion when the module does not belong to the model.
            throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1", "fi-bcm-formplugin"));
        }
        List<JSONObject> modulePropertieList = new ArrayList<>(1);
        // A null conversion result leaves the list empty, and the following call still runs.
        JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, module);
        if (moduleProperties != null) {
            modulePropertieList.add(moduleProperties);
        }
        List<String> filterDimIdList = new ArrayList<>(3);
        Map<String, String> filterMembers = new LinkedHashMap<>(3);
        // filterDimIdList and filterMembers are filled in by this call and then extended for CM
        // and RPT models. Their insertion order is kept by the LinkedHashMap.
        DesignChapterHelper.previewModuleForDimsAndMembers(dmModelId, 0L, modulePropertieList, filterDimIdList, filterMembers);
        String modelType = DMDataReader.getModel(dmModelId).getString("modeltype");
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            DesignChapterHelper.previewModuleByReportSection(modulePropertieList, filterDimIdList, filterMembers);
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("modelId", dmModelId);
        params.put("filterDimIdList", filterDimIdList);
        params.put("filterMembers", filterMembers);
        params.put("filterReadDimNumbers", new ArrayList<String>(1));
        params.put("moduleId", moduleId);
        params.put("previewFormType", PreviewFormType.Module.getType());
        String formId = "fidm_report_preview";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(view.getPageId());
        // Opens the form modally, and the close callback reports back to the given plugin under
        // the form id.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("预览", "AbstractDesignPlugin_9", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(formShowParameter);
    }

    /**
     * Renders the module alone into a temporary preview report and returns the document url.
     */
    public static String generateReport(Long dmModelId, String modelType, DynamicObject moduleDy, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        // The report is marked as an uncommitted, unarchived preview with template 0, owned and
        // last modified by the current user.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        report.set("model", dmModelId);
        report.set("name", "preview-module");
        report.set("status", MyReportStatusEnum.UNCOMMIT.value);
        report.set("isedit", "0");
        report.set("template", 0);
        report.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        report.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        report.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
        report.set("ispreview", Boolean.TRUE);
        // Saves the report together with its dimension values. The returned object is later cast
        // to DynamicObject to get the report id.
        Object save = DmReportGenerateHelper.saveReportDim(modelType, keyValue, report, dimF7Map);
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The document holds one paragraph with the placeholder "{{module name}}", which the
            // generation service fills with the module's content.
            doc.createParagraph().createRun().setText("{{" + moduleDy.getString("name") + "}}");
            doc.write(out);
            // The placeholder document is stored under app "fidm", form "fidm_docpreview", keyed
            // by the module's primary key.
            String docUrl = ReportGenerateUpdateService.saveAsNew(new ByteArrayInputStream(out.toByteArray()), "fidm",
                    "fidm_docpreview", moduleDy.getPkValue(), "module");
            return ReportGenerateService.createOrUpdateUrl(dmModelId, ((DynamicObject) save).getLong("id"), 0L, docUrl, docUrl,
                    "module", new DynamicObject[]{moduleDy}, true);
        } catch (IOException | RuntimeException e) {
            // On any failure the preview report is deleted, so no orphan remains, and the cause is
            // rethrown wrapped with an empty error code.
            DeleteServiceHelper.delete(report.getDataEntityType(), new Object[]{report.getPkValue()});
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
