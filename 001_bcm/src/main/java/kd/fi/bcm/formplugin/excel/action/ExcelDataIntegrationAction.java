/*
 * Serves an Excel client's requests about the model's integration schemes: listing the schemes,
 * starting collection runs, and reading back the collect logs. execute returns the scheme list.
 * The other public methods read the same param map that the constructor hands to the base class.
 * collectISSchemeData turns the model, currency, scenario, year and period into id/number pairs
 * and submits one task per entity. getDataCollectResult queries bcm_isschemecollectlog for the
 * year and period.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;

/**
 * 数据集成Action类
 */
public class ExcelDataIntegrationAction extends AbstractExcelAction {

    public ExcelDataIntegrationAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        return getISSchemes();
    }

    /**
     * The integration schemes of the model.
     */
    public List<ISSchemesData> getISSchemes() {
        // Filters on the model only and orders by scheme number, so no schemes gives an empty
        // list.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_isscheme", "id,number,name",
                new QFBuilder("model", "=", getModelId()).toArray(), "number");
        List<ISSchemesData> schemes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ISSchemesData scheme = new ISSchemesData();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            schemes.add(scheme);
        }
        return schemes;
    }

    /**
     * Runs the schemes sent as "schemeIds" for each entity sent as "entityIds" in the sent
     * scenario, year and period, in the currency sent as "currencyNumber" (default EC). The runs
     * go on in the background; getDataCollectResult reads their logs.
     */
    public ExcelApiOutput collectISSchemeData() {
        long modelId = getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // "schemeIds" must be sent as a List; its elements are passed as the primary keys to load.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(((List<?>) param.get("schemeIds")).toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        // The loaded array is copied into a collection because submitTask takes the schemes as a
        // DynamicObjectCollection.
        DynamicObjectCollection schemes = new DynamicObjectCollection();
        for (DynamicObject scheme : loaded) {
            schemes.add(scheme);
        }
        // An absent "currencyNumber" falls back to "EC"; any other value is used through toString.
        String currencyNumber = param.get("currencyNumber") == null ? "EC" : param.get("currencyNumber").toString();
        DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
                new QFBuilder("model", "=", modelId).and("number", "=", currencyNumber).toArray());
        // When the model has no currency member with that number, the pair keeps the number with a
        // null id instead of stopping here.
        Pair<Long, String> currency = Pair.onePair(currencyDy == null ? null : currencyDy.getLong("id"), currencyNumber);
        Pair<Long, String> model = Pair.onePair(modelId, modelNumber);
        // Scenario, year and period are read through MemberReader by model number and member id,
        // then reduced to id/number pairs by pair().
        Pair<Long, String> scene = pair(MemberReader.findScenaMemberById(modelNumber, LongUtil.toLong(param.get("scenarioId"))));
        Pair<Long, String> fy = pair(MemberReader.findFyMemberById(modelNumber, LongUtil.toLong(param.get("yearId"))));
        Pair<Long, String> period = pair(MemberReader.findPeriodMemberById(modelNumber, LongUtil.toLong(param.get("periodId"))));
        List<String> refused = new ArrayList<>(4);
        // "entityIds" must be a List. Each entity is submitted on its own, so a refused entity
        // does not stop the rest.
        for (Object org : (List<?>) param.get("entityIds")) {
            Long orgId = LongUtil.toLong(org);
            // A false return means the task was not accepted; the entity's number is looked up and
            // recorded.
            if (!IntegrateDispatcher2.submitTask(false, orgId, schemes, currency, model, scene, currency, fy, period, new HashSet<>(), null)) {
                refused.add(MemberReader.findEntityMemberById(modelNumber, orgId).getNumber());
            }
        }
        // For example, if entities E1 and E2 are refused, the output fails with the message
        // "E1,E2"; with no refusals it succeeds with no message.
        return refused.isEmpty() ? new ExcelApiOutput(true) : new ExcelApiOutput(false, String.join(",", refused));
    }

    /**
     * The collect logs of the sent year and period, for the entities sent as "entityIds" and the
     * schemes sent as "schemeIds" when given, newest first.
     */
    public List<ISSchemesResult> getDataCollectResult() {
        // Model, year and period always filter. Entity and scheme filters are added only when
        // sent, so leaving them out returns the logs of every entity or scheme in that period.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("fy", "=", LongUtil.toLong(param.get("yearId")));
        qf.add("period", "=", LongUtil.toLong(param.get("periodId")));
        if (param.get("entityIds") != null) {
            qf.add("org", "in", param.get("entityIds"));
        }
        if (param.get("schemeIds") != null) {
            qf.add("scheme", "in", param.get("schemeIds"));
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog",
                "org.number,org.name,scheme.number,scheme.name,collectorstate,error,collecttime,collector.name", qf.toArray(), "collecttime desc");
        List<ISSchemesResult> results = new ArrayList<>(logs.size());
        for (DynamicObject log : logs) {
            ISSchemesResult result = new ISSchemesResult();
            result.setEntityNumber(log.getString("org.number"));
            result.setEntityName(log.getString("org.name"));
            result.setSchemeNumber(log.getString("scheme.number"));
            result.setSchemeName(log.getString("scheme.name"));
            // collectorstate is passed on as a raw int code.
            result.setStatus(log.getInt("collectorstate"));
            result.setError(log.getString("error"));
            result.setCollectTime(log.getDate("collecttime"));
            result.setCollector(log.getString("collector.name"));
            results.add(result);
        }
        return results;
    }

    /**
     * Copies a member node's id and number into the Pair shape that submitTask expects.
     */
    private static Pair<Long, String> pair(IDNumberTreeNode node) {
        return Pair.onePair(node.getId(), node.getNumber());
    }
}
