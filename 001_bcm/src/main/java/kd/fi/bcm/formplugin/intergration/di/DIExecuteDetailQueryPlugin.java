/*
 * Supplies the rows of the execute detail report. It reads the step, tables, execute id and extra
 * filter from the query's custom parameters, picks a query service by the source stored under
 * ISSRC, has that service build the SQL and runs it through the same service for the step.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.service.IDIDataQueryService;

/**
 * Rows of the execute detail report (di_executdetailreport): the step, tables, execute id and other filter that
 * DIExecuteDetailPlugin.beforeQuery puts in the custom parameters, read through the scheme source's query service.
 */
public class DIExecuteDetailQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Map<String, Object> param = queryParam.getCustomParam();
        Object executeId = param.get(DIExecuteDetailPlugin.EXECUTEID);
        // No execute record selected (or the skipped first search): no rows.
        if (executeId == null) {
            // Returns an empty data set with no columns rather than null, so the report shows
            // nothing.
            return Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
        }
        String curStep = (String) param.get(DIExecuteDetailPlugin.CURSTEP);
        IDIDataQueryService service = DIDataQueryFactory.getDataQueryService((String) param.get(DIExecuteDetailPlugin.ISSRC));
        // The execute id is turned into a Long through its text, so a numeric or string parameter
        // both work.
        String sql = service.buildDataSql(curStep, (String) param.get(DIExecuteDetailPlugin.EXTENDSTABLE),
                (String) param.get(DIExecuteDetailPlugin.EXTENDSTABLE_CP), Long.valueOf(executeId.toString()),
                (String) param.get(DIExecuteDetailPlugin.OTHERFILTER));
        // No SQL parameters are passed; every filter value must already be in the SQL text the
        // service built.
        return service.queryData(sql, new Object[0], curStep);
    }
}
