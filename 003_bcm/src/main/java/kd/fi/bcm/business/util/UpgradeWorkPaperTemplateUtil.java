/*
 * Upgrades a model's work paper templates in two steps. First it makes sure a merge work paper
 * catalog exists under the model's root template catalog. Then it points every template of the MSN
 * type in that model at this catalog. addMergeWP must run before updateTemplateCatalogId, because
 * the update needs the catalog id it returns, and createFilter builds the model-scoped filters for
 * both lookups.
 */
package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 底稿模版升级
 */
public class UpgradeWorkPaperTemplateUtil {

    public static void upgradeWpTemplate(Long modelId) {
        // An existing catalog is reused, so running this again creates no second catalog and
        // rewrites the same id.
        Long mergewpid = addMergeWP(modelId);
        updateTemplateCatalogId(modelId, mergewpid);
    }

    public static Long addMergeWP(Long modelId) {
        QFBuilder filter = createFilter(modelId, "bcm_templatecatalog");
        // Looks for this model's catalog numbered as MERGE_WP.
        DynamicObject single = BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id", filter.toArray());
        if (single == null) {
            single = BusinessDataServiceHelper.newDynamicObject("bcm_templatecatalog");
            // The empty entity name falls to the default branch of createFilter, so this finds the
            // model's ROOT catalog, which becomes the new catalog's parent.
            long rootId = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", createFilter(modelId, "").toArray()).getLong("id");
            Date now = TimeServiceHelper.now();
            // Creator and modifier are both the current user id, parsed from the request context
            // string.
            single.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            single.set("createtime", now);
            single.set("modifytime", now);
            single.set("level", TemplateCatalogEnum.MERGE_WP.getLevel());
            single.set("enable", "1");
            single.set("status", "C");
            single.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            single.set("model", modelId);
            single.set("isleaf", TemplateCatalogEnum.MERGE_WP.isIsleaf());
            single.set("longnumber", TemplateCatalogEnum.MERGE_WP.getLongnumber());
            single.set("masterid", 0);
            single.set("catalogtype", TemplateCatalogEnum.MERGE_WP.getType());
            single.set("parent", rootId);
            single.set("number", TemplateCatalogEnum.MERGE_WP.getNumber());
            // The display name is looked up as a resource under TemplateCatalogEnum_ plus the
            // catalog number, with the enum's name as the default text.
            single.set("name", LanguageUtil.getValue(TemplateCatalogEnum.MERGE_WP.getName(),
                "TemplateCatalogEnum_" + TemplateCatalogEnum.MERGE_WP.getNumber(),
                "fi-bcm-business"));
            single.set("sequence", TemplateCatalogEnum.MERGE_WP.getSeq());
            single.set("instruction", "");
            SaveServiceHelper.save(new DynamicObject[]{single});
        }
        // After saving, the new object holds its assigned id, so both the found path and the
        // created path return an id.
        return single.getLong("id");
    }

    public static void updateTemplateCatalogId(Long modelId, long id) {
        // The update runs in a required transaction, joining one already open or starting its own;
        // any throwable marks it for rollback and is rethrown.
        try (TXHandle tx = TX.required("bcm_template_save")){
            try {
                String sql = "update T_BCM_Template SET ftemplatecatalogid=? WHERE ftemplatetype=? And fmodelid=?";
                // The template type is bound as text, the MSN type number in string form.
                DB.update(BCMConstant.DBROUTE,sql,new Object[]{id,TemplateTypeEnum.MSN.getType()+"",modelId});
            }catch (Throwable e){
                tx.markRollback();
                throw e;
            }
        }
    }

    private static QFBuilder createFilter(Long modelId, String entity) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // bcm_templatecatalog adds the MERGE_WP number, bcm_templateentity adds the MERGE_WP
        // catalog type as templatetype, and any other name adds the ROOT number.
        switch (entity) {
            case "bcm_templatecatalog":
                qfBuilder.add("number", "=", TemplateCatalogEnum.MERGE_WP.getNumber());
                break;
            case "bcm_templateentity":
                qfBuilder.add("templatetype", "=", TemplateCatalogEnum.MERGE_WP.getType());
                break;

            default:
                qfBuilder.add("number", "=", TemplateCatalogEnum.ROOT.getNumber());
                break;

        }

        return qfBuilder;
    }


}
