/*
 * Creates disclosure modules of the report-section type and fills in display details in their
 * stored JSON properties. saveModuleByReportSection reads a parameter map and picks a default
 * catalog when none is given. It adds dimension and member names to each report dimension through
 * MemberReader, serializes the module into a properties string, saves a fidm_modulerepository
 * record, and then stores a data-range permission when a permission class is set.
 * createReportSection does the same name lookup for the dimensions under an existing module's
 * commonProperty, and one failing lookup does not stop the others. repairReportSection adds a
 * report block, holding template name and selected area, to flat report-section properties by
 * finding the component id stored under specialMap.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description: 报表章节帮助类
 */
public class DisclosureReportSectionHelper {

    /**
     * Shared logger; only createReportSection writes to it, when a dimension or member lookup
     * throws.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureReportSectionHelper.class);

    /**
     * 保存报表章节模块
     * @param moduleMap
     */
    public static void saveModuleByReportSection(Map<String, Object> moduleMap) {

        // Each entry is cast directly, so the caller must supply Long ids and String texts.
        // componentId and permclassId must be non-null, because they are dereferenced and unboxed
        // further down.
        Long dmmodelId = (Long) moduleMap.get("fidmmodelId");
        String number = (String) moduleMap.get("number");
        String name = (String) moduleMap.get("name");
        String description = (String) moduleMap.get("description");
        // Report-section modules have no template, so 0 is stored as the template reference.
        Long templateId = 0L;
        Long catalogId = (Long) moduleMap.get("catalogId");
        String scope = (String) moduleMap.get("scope");
        Long permclassId = (Long) moduleMap.get("permclassId");
        Long componentId = (Long) moduleMap.get("componentId");
        // 报表章节维度
        List<Map<String, String>> reportDims = (List<Map<String, String>>) moduleMap.get("reportDims");

        //创建模块ID
        Long moduleId = GlobalIdUtil.genGlobalLongId();

        // if catalog id is empty, we take the catalog only one or has the minimum sequence of catalogs with the lowest level  as the default.
        if (Objects.isNull(catalogId)) {
            QFilter filter = new QFilter("model", "=", dmmodelId);
            filter.and("status", "=", "C");
            // Only catalogs of this model with status "C" are considered, ordered by level and
            // then sequence. If no row comes back, catalogId stays null and the module is saved
            // without a catalog.
            DynamicObjectCollection catalogList = QueryServiceHelper.query("fidm_modulecatalog", "id,number,name", new QFilter[]{filter}, "level,sequence");
            if (catalogList != null && catalogList.size() > 0) {
                catalogId = catalogList.get(0).getLong("id");
            }
        }

        // 组装模块
        JSONObject newModule = new JSONObject();
        // The JSON keeps the generated id as a string, while the record stores the same value as a
        // Long, so both point to one module.
        newModule.put("id", moduleId.toString());
        newModule.put("number", number);
        newModule.put("name", name);
        newModule.put("type", ModuleEnum.REPORT_SECTION.getType());
        // These are fixed layout defaults for a new module: alignment "2", width 15, height 10.
        newModule.put("alignment", "2");
        newModule.put("width", 15);
        newModule.put("height", 10);

        // 报表章节特有属性
        String modelNumber = MemberReader.findModelNumberById(dmmodelId);
        JSONObject reportSection = new JSONObject();
        if (reportDims != null) {
            // The caller's dimension maps are changed in place, gaining dim_name and member_name.
            // Entries whose dim_id matches no dimension are kept unchanged.
            for (Map<String, String> reportDim : reportDims) {
                if (reportDim != null) {
                    DynamicObject dimDy = MemberReader.getDimensionDynById(LongUtil.toLong(reportDim.get("dim_id"))); // 原系统维度
                    if (dimDy != null) {
                        reportDim.put("dim_name", dimDy.getString("name"));
                        String entityName = MemberReader.getEntityNumberByDim(modelNumber, reportDim.get("dim_number"));
                        // member_name is added only when member_id is non-empty and the member is
                        // found in that entity.
                        if (!StringUtil.isEmptyString(reportDim.get("member_id"))) {
                            IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmmodelId, entityName, LongUtil.toLong(reportDim.get("member_id")));
                            if (sourceMember != null) {
                                reportDim.put("member_name", sourceMember.getName());
                            }
                        }
                    }
                }
            }
        }
        // When reportDims was null, the key holds null, and fastjson's default serialization then
        // leaves it out of the properties string.
        reportSection.put("reportDims", reportDims);
        newModule.put("reportSection", reportSection);
        Map<String, Object> specialMap = new HashMap<>();
        // componentId is stored as a string; repairReportSection later reads it back from
        // specialMap to find the component record.
        specialMap.put("componentId",componentId.toString());
        newModule.put("specialMap", specialMap);


        String type = ModuleEnum.REPORT_SECTION.getType();
        // Serialization happens after the name lookup, so the stored properties already contain
        // dim_name and member_name.
        String properties = newModule.toJSONString();

        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", moduleId);
        module.set("model", dmmodelId);
        module.set("number", number);
        module.set("name", name);
        module.set("type", type);
        module.set("description", description);
        module.set("template", templateId);
        module.set("catalog", catalogId);
        // On creation the modifier and the creator are both the current user.
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator", RequestContext.get().getCurrUserId());
        // An empty or missing scope is stored as "1".
        module.set("scope", StringUtils.isNotEmpty(scope) ? scope : "1");
        module.set("status", "1");
        module.set("applytype", ModuleServiceHelper.getModuleApplyType(type));
        module.set("permclass", permclassId);
        module.set("properties", properties);
        module.set("comefrom", ComeFromEnum.CM.getType());
        // The module is saved before permissions, and the same module object is passed to the
        // permission save.
        SaveServiceHelper.save(new DynamicObject[] {module});
        //保存数据范围权限
        if (permclassId > 0) {
            PermClassEntityHelper.saveDiscPermClass(module, dmmodelId, "fidmmodel", ApplicationTypeEnum.FIDM.getAppnum());
        }
    }

    /**
     * 根据原模块公共属性中的报表维度生成报表章节属性
     * @param dmModelId 模型ID
     * @param oldModule 原模块属性
     * @return
     */
    public static JSONObject createReportSection(Long dmModelId, JSONObject oldModule){
        // The result holds only reportDims. The array is the same instance read from oldModule, so
        // the added names also appear in oldModule itself.
        JSONObject reportSection = new JSONObject();
        String modelNumber = MemberReader.findModelNumberById(dmModelId);
        //原属性
        JSONArray jsonArray = DisclosureJsonHelper.getJSONArray(oldModule, "commonProperty", "reportDims");
        // 报表章节特有属性
        if (jsonArray != null && jsonArray.size() > 0) {
            for (Object reportDimObject : jsonArray) {
                JSONObject reportDim = (JSONObject) reportDimObject;
                if (reportDim != null) {
                    // Each dimension gets its own try, so a failing lookup is logged and the
                    // remaining dimensions are still filled in.
                    try {
                        DynamicObject dimDy = MemberReader.getDimensionDynById(reportDim.getLong("dim_id")); // 原系统维度
                        if (dimDy != null) {
                            reportDim.put("dim_name", dimDy.getString("name"));
                            String entityName = MemberReader.getEntityNumberByDim(modelNumber, reportDim.getString("dim_number"));
                            if (!StringUtil.isEmptyString(reportDim.getString("member_id"))) {
                                // member_id is read as a string and converted, so both numeric and
                                // text JSON values are accepted.
                                IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmModelId, entityName, LongUtil.toLong(reportDim.getString("member_id")));
                                if (sourceMember != null) {
                                    reportDim.put("member_name", sourceMember.getName());
                                }
                            }
                        }
                    }catch (Exception ex) {
                        logger.error("dm createReportSection  getMemberInfo Error", ex);
                    }
                }
            }
        }
        // When commonProperty.reportDims is missing or empty, reportDims is set to that null or
        // empty array as read.
        reportSection.put("reportDims", jsonArray);
        return reportSection;
    }

    /**
     * 修复报表章节属性，补充report信息
     * @param moduleProperties
     */
    public static void repairReportSection(JSONObject moduleProperties) {
        if (moduleProperties == null) {
            return;
        }
        // Properties with commonProperty or specialProperty use a different layout and are left
        // untouched. Only the flat layout, with type and reportSection at top level, is repaired.
        if (moduleProperties.get("commonProperty") != null || moduleProperties.get("specialProperty") != null) {
            return;
        }
        String moduleType = moduleProperties.getString("type");
        if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
            return;
        }


        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if (reportSection == null) {
            return;
        }

        //获取填报菜单中的部件配置获取rangeName等信息
        String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
        // If no bcm_component_info row has this id, the properties stay unchanged.
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,selectedarea,template.id,template.name", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if(component == null) {
            return;
        }
        String templateName = component.getString("template.name");
        if(StringUtil.isEmptyString(templateName)) {
            // A template that no longer exists yields an empty name, which is replaced by the
            // localized text meaning "report template deleted".
            templateName = ResManager.loadKDString("报表模板已删除", "DisclosureServiceHelper_9", "fi-bcm-formplugin", new Object[0]);
        }
        String selectedarea = component.getString("selectedarea");
        if(!StringUtil.isEmptyString(selectedarea)) {
            // Colons become hyphens, e.g. "A1:C5" is shown as "A1-C5".
            selectedarea = selectedarea.replace(":", "-");
        }
        JSONObject report = new JSONObject();
        report.put("name", templateName);
        report.put("range", selectedarea);
        // Any existing report entry is overwritten in memory only; nothing is saved here, so the
        // caller must persist the properties if needed.
        reportSection.put("report", report);
    }
}
