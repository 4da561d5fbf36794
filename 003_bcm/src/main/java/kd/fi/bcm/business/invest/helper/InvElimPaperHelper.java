/*
 * Finds elimination sheet entries (bcm_invlimsheetentity) by template ids or by entity ids. Both
 * lookups run one shared query. The query hands each row's scenario, year, period and entity
 * numbers, plus the sheet number, to a five-argument callback. isPaperGenerate checks only whether
 * any entry exists for the given templates.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.common.util.QFBuilder;

public class InvElimPaperHelper {

    public static boolean isPaperGenerate(Collection<Object> templateIds) {
        // Returns false for an empty id collection without querying.
        if (templateIds.isEmpty()) {
            return false;
        } else {
            return QueryServiceHelper.exists("bcm_invlimsheetentity", new QFBuilder("template", "in", templateIds).toArray());
        }
    }

    public static void getElimSheetLocate(Collection<Object> templateIds, PentaConsumer<String, String, String, String, String> consumer) {
        // The query result is dropped here. Callers get the data only through the consumer.
        final QFBuilder qfBuilder = new QFBuilder("template", "in", templateIds);
        doQuery(consumer, qfBuilder);
    }

    public static DynamicObjectCollection queryElimSheetByEntityIds(Collection<Long> entityIds, PentaConsumer<String, String, String, String, String> consumer) {
        final QFBuilder qfBuilder = new QFBuilder("entity", "in", entityIds);
        return doQuery(consumer, qfBuilder);
    }


    /**
     * Calls the consumer once per row, then also returns the full queried collection.
     */
    private static DynamicObjectCollection doQuery(PentaConsumer<String, String, String, String, String> consumer, QFBuilder qfBuilder) {
        // 查询对应生成的数据
        DynamicObjectCollection invElimSheet = QueryServiceHelper.query("bcm_invlimsheetentity", "number,scenario.number,year.number,period.number,entity.number", qfBuilder.toArray());
        for (DynamicObject dynamicObject : invElimSheet) {
            // 拼接编码
            String scenario = dynamicObject.getString("scenario.number");
            String year = dynamicObject.getString("year.number");
            String period = dynamicObject.getString("period.number");
            String org = dynamicObject.getString("entity.number");
            String number = dynamicObject.getString("number");
            // Argument order to the consumer is scenario, year, period, entity, then sheet number.
            consumer.accept(scenario, year, period, org, number);
        }
        return invElimSheet;
    }

}
