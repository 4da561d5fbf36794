/*
 * Queries organisation report templates and related rows tied to a template model. All three
 * methods filter by the template id. The org lookup also narrows by organisation, model and the
 * not-updated flag, and the two existence checks return Booleans from row counts or field
 * contents.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class MyTemplateUtil {


    public static DynamicObject getOwnOrgTemplate(TemplateModel tmp, long orgId) {
        // The incoming org id is replaced by its base member id before filtering, so callers may
        // pass a non-base entity member.
        orgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        QFBuilder qfBuilder = new QFBuilder("template", "=", tmp.getId())
                .and("org", "=", orgId).add("model", "=", tmp.getModelId())
                .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        // Only spreadjson, data and org.id are fetched; the result is the single matching row, or
        // null when none exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_orgrpttemplate",
                "spreadjson,data,org.id", qfBuilder.toArray());
        if (dynamicObject != null) {
            return dynamicObject;
        }
        return null;
    }


    /**
     * 判断模板是否有单位模板或报表
     */
    public static Boolean isExitOrgTemplateOrReport(TemplateModel tmp, String entity) {
        QFBuilder qfBuilder = new QFBuilder("template.id", "=", tmp.getId());
        // entity names the table to search, so the same check serves templates and reports; any
        // row referencing the template gives true.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity,
                "id", qfBuilder.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {

            return true;
        }
        return false;
    }

    public static  Boolean isExitNewOrgTemplate(TemplateModel tmp,String entity){
        QFBuilder qfBuilder = new QFBuilder("template.id", "=", tmp.getId())
                .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        DynamicObjectCollection orgTemplate = QueryServiceHelper
                .query(entity, "data", qfBuilder.toArray());
        boolean result = false;
        if (orgTemplate.size() != 0) {
            // True when at least one not-updated row for the template has empty data; an empty
            // result gives false.
            result = orgTemplate.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("data")));
        }
        return result;

    }

}
