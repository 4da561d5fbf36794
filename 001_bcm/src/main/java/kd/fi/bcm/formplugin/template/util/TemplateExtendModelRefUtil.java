/*
 * Finds which templates read an extension model and which of its fields they show.
 * getTemplateRefExtendModelCols queries the reference entity for the model and extension model
 * ids. For each referring template it loads the spread and gathers the columns of its areas bound
 * to this extension model's number. isOnlyReadOrQueryTm separately tells read-only and
 * dynamic-report templates apart.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Templates whose extension data is read, not kept, by the reports.
 */
public class TemplateExtendModelRefUtil {

    /** A read-only template, or a dynamic report, queries its data when opened. */
    public static boolean isOnlyReadOrQueryTm(TemplateModel template) {
        Integer type = template.getTemplateType();
        // A null template type leaves the read-only flag as the only test.
        return template.getIsOnlyRead() || (type != null && type == TemplateTypeEnum.DYNAMICREPORT.getType());
    }

    /**
     * The templates referring to the extension model (id, number, name) and, for each, the fields of the
     * model its extension areas show as columns.
     */
    public static Map<Tuple<String, String, String>, Set<String>> getTemplateRefExtendModelCols(ExtendsModel extendsModel) {
        Map<Tuple<String, String, String>, Set<String>> result = new HashMap<>(16);
        // References must match both the model and the extension model id.
        QFilter filter = new QFilter("model", "=", extendsModel.getModelId()).and("extmodel.id", "=", extendsModel.getId());
        for (DynamicObject ref : QueryServiceHelper.query("bcm_extmodelref", "template.id,template.number,template.name", filter.toArray())) {
            long templateId = ref.getLong("template.id");
            Set<String> cols = new LinkedHashSet<>(16);
            // A template without a spread or an area manager keeps an empty column set but still
            // appears in the result.
            SpreadManager sm = SpreadMemUtil.querySpreadManager(templateId);
            if (sm != null && sm.getAreaManager() != null) {
                for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                    // Areas are matched to the model by its number, not its id.
                    if (ps.getExtendInfo() != null && extendsModel.getNumber().equals(ps.getExtendInfo().getExtModelNumber())) {
                        cols.addAll(ps.getExtendInfo().getCols());
                    }
                }
            }
            // The key uses the template id as a string. computeIfAbsent merges the columns when
            // the same template comes back in several reference rows.
            result.computeIfAbsent(Tuple.create(String.valueOf(templateId), ref.getString("template.number"), ref.getString("template.name")),
                    k -> new LinkedHashSet<>(16)).addAll(cols);
        }
        return result;
    }
}
