/*
 * Serves formula data collection from Excel: listing templates, starting batch collection, reading
 * each template's collect status, and saving page-dimension members on a template.
 * batchExcuteDataCollect pairs every entity with every template and hands these pairs to
 * DataCollectUtil. It also passes the model row and the scenario, year and period rows that
 * member() finds. getTemplateExcuteStatus then reads bcm_datacollect for one entity.
 * savePageDimension edits the template's "pagemembentry" rows in memory and saves the template
 * once. execute returns the template list.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.util.DataCollectUtil;

/**
 * 公式取数Action类
 */
public class ExcelFormulaDataCollectAction extends AbstractExcelAction {

    public ExcelFormulaDataCollectAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        return getDataCollectTemplate();
    }

    /**
     * The templates of the model, or only those sent as "templateIds".
     */
    public List<DataCollectTemplate> getDataCollectTemplate() {
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        // Without "templateIds", every template of the model is returned, ordered by number.
        if (param.get("templateIds") != null) {
            qf.add("id", "in", param.get("templateIds"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog.name", qf.toArray(), "number");
        List<DataCollectTemplate> templates = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DataCollectTemplate template = new DataCollectTemplate();
            template.setId(row.getLong("id"));
            template.setNumber(row.getString("number"));
            template.setName(row.getString("name"));
            template.setCatalogName(row.getString("templatecatalog.name"));
            templates.add(template);
        }
        return templates;
    }

    /**
     * Collects the templates sent as "templateIds" for every entity sent as "entityIds" in the
     * scenario, year and period sent ("isSort" and "reCollect" pass on as sent).
     */
    public ExcelApiOutput batchExcuteDataCollect() {
        // Builds the cross product of entities and templates. For example, 2 entities and 3
        // templates give 6 pairs, and HashMultimap drops any repeated pair. Both "entityIds" and
        // "templateIds" must be sent as Lists.
        Multimap<Long, Long> orgTemplates = HashMultimap.create();
        for (Object org : (List<?>) param.get("entityIds")) {
            for (Object tmp : (List<?>) param.get("templateIds")) {
                orgTemplates.put(LongUtil.toLong(org), LongUtil.toLong(tmp));
            }
        }
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFBuilder("id", "=", getModelId()).toArray());
        // reCollect is true unless the value is exactly Boolean.FALSE, so an absent key means
        // true. isSort is true only for Boolean.TRUE, so an absent key means false.
        ApiResponseModel response = DataCollectUtil.easyBatchExecuteDCNew(orgTemplates, model,
                member(SysDimensionEnum.Scenario, "scenarioId"), member(SysDimensionEnum.Year, "yearId"),
                member(SysDimensionEnum.Period, "periodId"), !Boolean.FALSE.equals(param.get("reCollect")),
                Boolean.TRUE.equals(param.get("isSort")), null, null);
        ExcelApiOutput output = new ExcelApiOutput(response.isSuccess());
        // The success flag always comes from the response. An exception in the back data becomes
        // the message, a success carries the back data as data, and any other failure uses the
        // back data's string form as the message.
        if (response.getBackData() instanceof Exception) {
            output.setMessage(((Exception) response.getBackData()).getMessage());
        } else if (response.isSuccess()) {
            output.setData(response.getBackData());
        } else {
            output.setMessage(String.valueOf(response.getBackData()));
        }
        return output;
    }

    /**
     * Batch collect status (bcm_datacollect, as the collection sets it) of the sent entity ("entityId")
     * and templates ("templateIds") in the sent scenario, year and period, keyed by template id.
     */
    public Map<String, Integer> getTemplateExcuteStatus() {
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        // All filters are required; "templateIds" feeds an "in" filter.
        qf.add("org", "=", LongUtil.toLong(param.get("entityId")));
        qf.add("scenario", "=", LongUtil.toLong(param.get("scenarioId")));
        qf.add("fy", "=", LongUtil.toLong(param.get("yearId")));
        qf.add("period", "=", LongUtil.toLong(param.get("periodId")));
        qf.add("template", "in", param.get("templateIds"));
        Map<String, Integer> status = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_datacollect", "template,collectstatus", qf.toArray())) {
            // Keys are template ids as strings. collectstatus is read as a string and parsed, so a
            // non-numeric value throws NumberFormatException. If a template has several rows, the
            // last row read wins.
            status.put(row.getString("template"), Integer.valueOf(row.getString("collectstatus")));
        }
        return status;
    }

    /**
     * Sets on the template sent as "templateId" the page members sent as "pageDims" (each with
     * "dimensionId", "memberId" and "bound").
     */
    @SuppressWarnings("unchecked")
    public ExcelApiOutput savePageDimension() {
        // The full template is loaded, not just queried, because its entry rows are changed and
        // saved back.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(param.get("templateId")), "bcm_templateentity");
        if (template == null) {
            return new ExcelApiOutput(false, ResManager.loadKDString("模板不存在。", "ExcelFormulaDataCollectAction_0", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection entries = template.getDynamicObjectCollection("pagemembentry");
        for (Map<String, Object> pageDim : (List<Map<String, Object>>) param.get("pageDims")) {
            long dimId = LongUtil.toLong(pageDim.get("dimensionId"));
            // Finds the existing entry for this dimension by its pagedimension id; entries with no
            // pagedimension are ignored.
            DynamicObject entry = entries.stream().filter(e -> e.getDynamicObject("pagedimension") != null
                    && e.getDynamicObject("pagedimension").getLong("id") == dimId).findFirst().orElse(null);
            if (entry == null) {
                // No entry for the dimension yet, so a new row is added for it.
                entry = entries.addNew();
                entry.set("pagedimension", dimId);
            }
            // The member id is always overwritten. The bound changes only when sent, so an
            // existing row keeps its old bound.
            entry.set("pagemembid", LongUtil.toLong(pageDim.get("memberId")));
            if (pageDim.get("bound") != null) {
                entry.set("membbound", pageDim.get("bound"));
            }
        }
        // All page dimensions are saved together in one save after the loop.
        SaveServiceHelper.save(new DynamicObject[]{template});
        return new ExcelApiOutput(true);
    }

    /**
     * Looks up the member row (id, number) by the id under the given param key, in the member tree
     * entity of the given system dimension. It returns null when there is no such row.
     */
    private DynamicObject member(SysDimensionEnum dim, String key) {
        return QueryServiceHelper.queryOne(dim.getMemberTreemodel(), "id,number", new QFBuilder("id", "=", LongUtil.toLong(param.get(key))).toArray());
    }
}
