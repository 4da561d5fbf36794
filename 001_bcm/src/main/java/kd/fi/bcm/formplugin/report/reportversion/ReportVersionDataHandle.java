/*
 * Looks up the newest saved report version for the model, template, entity, year, period and
 * scenario passed to the page.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Saved versions of report data (bcm_reportversion).
 */
public class ReportVersionDataHandle {

    /** Latest version of the report the page parameters name (model, template, org, year, period, scenario), or null. */
    public static DynamicObject getRptReportVersion(FormShowParameter param) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(param.getCustomParam("KEY_MODEL_ID")));
        filter.and("template", "=", LongUtil.toLong(param.getCustomParam("tmpid")));
        filter.and("entity", "=", LongUtil.toLong(param.getCustomParam("reportOrgId")));
        filter.and("fyear", "=", LongUtil.toLong(param.getCustomParam("yearId")));
        filter.and("period", "=", LongUtil.toLong(param.getCustomParam("periodId")));
        filter.and("scenario", "=", LongUtil.toLong(param.getCustomParam("sceneId")));
        // Ordering by createtime descending with a limit of 1 returns at most one row, the latest
        // version, and only its id field is loaded.
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_reportversion", "id", filter.toArray(), "createtime desc", 1);
        // An empty result gives null, so callers must check before reading the id.
        return versions.isEmpty() ? null : versions.get(0);
    }
}
