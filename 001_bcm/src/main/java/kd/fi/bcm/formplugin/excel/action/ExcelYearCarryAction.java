/*
 * Serves the year-start carry from the Excel add-in in three steps: listing templates, running
 * their data collection, and confirming the carry. Listing and collecting both delegate to an
 * `ExcelFormulaDataCollectAction` built on this action's own `param` map, so they see the same
 * request values. The confirm step resolves model, entity, scenario, year and period ids to tree
 * nodes through `MemberReader`, packs them as id/number pairs into a `CarryContext`, and calls
 * `CarryServiceHelper.carry`. Only the carry call itself turns an exception into a failed output.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;

/**
 * 年初结转Action类
 */
public class ExcelYearCarryAction extends AbstractExcelAction {

    public ExcelYearCarryAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        // The default action only lists templates; collecting and confirming need explicit calls.
        return getYearCarryDataCollectTemplate();
    }

    /**
     * The templates whose formulas collect the carried data (all of the model, or those sent as
     * "templateIds").
     */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate() {
        // Only id, number, name and catalog name are copied into each `YearCarryTemplate`, keeping
        // the input order.
        List<DataCollectTemplate> templates = new ExcelFormulaDataCollectAction(param).getDataCollectTemplate();
        List<YearCarryTemplate> result = new ArrayList<>(templates.size());
        for (DataCollectTemplate template : templates) {
            YearCarryTemplate carry = new YearCarryTemplate();
            carry.setId(template.getId());
            carry.setNumber(template.getNumber());
            carry.setName(template.getName());
            carry.setCatalogName(template.getCatalogName());
            result.add(carry);
        }
        return result;
    }

    /**
     * Collects the sent templates for the sent entities; the data holds the collect status of
     * each template of "entityId".
     */
    public ExcelApiOutput yearCarryPerform() {
        ExcelFormulaDataCollectAction action = new ExcelFormulaDataCollectAction(param);
        // The collect action is kept so that its per-template status can be read after the batch
        // run, which must come first.
        ExcelApiOutput output = action.batchExcuteDataCollect();
        // Data is replaced only on success with an "entityId" present. Otherwise the output from
        // the batch run is returned as it was.
        if (output.isSuccess() && param.get("entityId") != null) {
            output.setData(action.getTemplateExcuteStatus());
        }
        return output;
    }

    /**
     * Carries the balances of the previous period into the sent scenario, year and period for the
     * entities sent as "entityIds", in the currency sent as "currencyNumber" when given.
     */
    public ExcelApiOutput yearCarryConfirmOperation() {
        long modelId = getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> orgs = new HashSet<>(16);
        // Entity numbers go into a set, so duplicate ids count once.
        for (Object org : (List<?>) param.get("entityIds")) {
            orgs.add(MemberReader.findEntityMemberById(modelNumber, LongUtil.toLong(org)).getNumber());
        }
        Object currencyNumber = param.get("currencyNumber");
        // Only the currency number is known, so the pair's id is null. When no currency is sent,
        // the context gets null.
        Pair<Long, String> currency = currencyNumber == null ? null : Pair.onePair(null, currencyNumber.toString());
        // The first listed entity becomes the context's entity. An empty "entityIds" throws here,
        // outside the try, so the call fails instead of returning an output.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNumber, LongUtil.toLong(((List<?>) param.get("entityIds")).get(0)));
        CarryContext ctx = new CarryContext(Pair.onePair(modelId, modelNumber), pair(entity),
                pair(MemberReader.findScenaMemberById(modelNumber, LongUtil.toLong(param.get("scenarioId")))),
                pair(MemberReader.findFyMemberById(modelNumber, LongUtil.toLong(param.get("yearId")))),
                pair(MemberReader.findPeriodMemberById(modelNumber, LongUtil.toLong(param.get("periodId")))),
                currency, orgs, null, null);
        ctx.getAccounts();
        // Lookup errors above are not caught. Only failures inside the carry become a failed
        // output carrying the exception message.
        try {
            CarryServiceHelper.carry(ctx);
        } catch (RuntimeException e) {
            return new ExcelApiOutput(false, e.getMessage());
        }
        return new ExcelApiOutput(true);
    }

    /**
     * Turns a member node into the id/number pair form that `CarryContext` takes.
     */
    private static Pair<Long, String> pair(IDNumberTreeNode node) {
        return Pair.onePair(node.getId(), node.getNumber());
    }
}
