/*
 * Evaluates a batch of formulas against an optional shared context, and reports the formula
 * configurations loaded from external sources. calculateFormulas registers every formula first,
 * runs one batch calculation, then reads each result and returns a JSON map keyed like the input.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CalculateMsServiceImpl implements CalculateMsService {

    public String calculateFormulas(String formulaJson, String commonParam) {

        // Only formulaJson is required; a null commonParam falls back to a default CalContext.
        Objects.requireNonNull(formulaJson, ResManager.loadKDString("公式列表为空", "CalculateMsServiceImpl_0", "fi-bcm-mservice", new Object[0]));
        CalContext calContext;
        if (commonParam != null) {
            Map<String, String> argsMap = ObjectSerialUtil.parseObject(commonParam, Map.class);
            // The model value arrives as a show number and is replaced by the model number; if
            // model is absent, modelNum is null.
            String modelNum = argsMap.computeIfPresent("model", (k, v) -> MemberReader.findModelNumberByShowNum(v));
            String fy = argsMap.get("fy");
            String period = argsMap.get("period");
            String org = argsMap.get("org");
            String scenariod = argsMap.get("scenario");
            String currency = argsMap.get("currency");
            // The constructor takes model, org, fy, period, scenario, currency in that order.
            calContext = new CalContext(
                    modelNum,
                    org,
                    fy,
                    period,
                    scenariod,
                    currency
            );
        } else {
            calContext = new CalContext();
        }
        CalculateService calcService = new CalculateService(calContext);
        Map<String, Object> formulas = ObjectSerialUtil.parseObject(formulaJson, Map.class);
        Map<String, ExpressStatus> exprMap = new HashMap<>();

        // All expressions are added before batchCalculate so that one batch covers them; each key
        // keeps its ExpressStatus for reading afterwards.
        formulas.entrySet()
                .forEach(f -> exprMap.put(f.getKey(), calcService.addCalculateExpress(f.getValue().toString())));

        // The input map is emptied and reused as the result map, under the same formula keys.
        formulas.clear();
        calcService.batchCalculate();

        exprMap.entrySet()
                .forEach(e -> {
                    Object v = calcService.evalExpress(e.getValue());
                    // A failed formula is reported as its exception text plus failed=true without
                    // stopping the others. For example, with b failing, {a, b} returns a as {v:
                    // value} and b as {v: error text, failed: true}.
                    if (v instanceof Exception) {
                        formulas.put(e.getKey(), MapInitHelper.ofMap("v", ThrowableHelper.toString((Exception) v), "failed", Boolean.TRUE));
                    } else {
                        formulas.put(e.getKey(), MapInitHelper.ofMap("v", v));
                    }
                });
        return ObjectSerialUtil.toJson(formulas);
    }

    /**
     * Each loaded config becomes an object holding catalogs, a list of name and number pairs, and
     * formulaDef, the config's formulas; the array is returned as a JSON string.
     */
    public String getFormulaConfig() {
        JSONArray formulaConfigs = new JSONArray();
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()
                .forEach(e -> formulaConfigs.add(MapInitHelper.ofMap(
                        "catalogs", Lists.transform(e.getCatlogs(), catalog -> MapInitHelper.ofMap("name", catalog.getName(), "number", catalog.getNumber())),
                        "formulaDef", e.getFormulas()
                )));
        return formulaConfigs.toJSONString();
    }

}
