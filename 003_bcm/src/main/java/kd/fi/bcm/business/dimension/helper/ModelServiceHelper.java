/*
 * Looks up bcm_model rows in three ways. It finds a model by one or several report types, resolves
 * the application type of a model id, and checks whether a model has parameter CM006 enabled. Each
 * lookup is an independent single query with no shared state.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * description: 模型服务类
 */
public class ModelServiceHelper {


    /**
     * 根据应用类型查询唯一个模型
     *
     * @param selectFields 查询字段
     * @param reportType   应用类型
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
        // An empty field list or report type returns null before any query is run.
        if (StringUtils.isEmpty(selectFields) || StringUtils.isEmpty(reportType)) {
            return null;
        }
        QFilter qFilter = new QFilter("reporttype", QCP.equals, reportType);
        // queryOne yields one row even when several models share the type.
        return QueryServiceHelper.queryOne("bcm_model", selectFields, new QFilter[]{qFilter});
    }

    /**
     * 根据应用类型查询唯一个模型
     *
     * @param selectFields 查询字段
     * @param reportTypes  应用类型集合
     */
    public static DynamicObject getOneModelByReportTypes(String selectFields, Collection<String> reportTypes) {
        // A null or empty collection also returns null rather than issuing an empty in filter.
        if (StringUtils.isEmpty(selectFields) || reportTypes == null || reportTypes.size() == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("reporttype", "in", reportTypes);
        return QueryServiceHelper.queryOne("bcm_model", selectFields, new QFilter[]{qFilter});
    }

    public static ApplicationTypeEnum getModelApp(final long modelId) {
        QFilter fmodelid = new QFilter("id", QCP.equals, modelId);
        QFilter[] filters = new QFilter[] { fmodelid };
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_model", "reporttype", filters);
        // CM is the fallback when no model row exists for the id; otherwise the stored reporttype
        // decides.
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        if (dcs != null) {
            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);
        }

        return app;
    }

    public static boolean isDynamicComputing(final long modelId) {

        // Reads the model-level boolean configuration parameter CM006 through ConfigServiceHelper.
        return ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM006");
    }
}
