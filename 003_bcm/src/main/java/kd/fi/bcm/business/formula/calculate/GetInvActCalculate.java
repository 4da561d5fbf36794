/*
 * Sums actual investment amounts between a shareholder and an investee for a batch of investment
 * formulas. Parameters are resolved in two passes. The first gathers every case, change type and
 * shareholder number and resolves them in bulk into the inherited lookup maps. The second builds
 * per-formula query conditions, adds an optional investment-date range, and sums "investamount"
 * from the share-relation records. Each formula then receives its sum through fillBack, keyed by
 * the formula's key.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetInvPerFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvChangeType;

public class GetInvActCalculate extends GetInvPerCalculate {

    /**
     * Formula key to summed amount. A key is only written when its query returns rows, so the
     * fill-back step reads null for formulas that had errors or no matching records.
     */
    private Map<String, BigDecimal> kvMap = new HashMap<>();


    @Override
    protected void execCalculate(List<GetInvPerFormula> formulas) {

        Long modelId = _ctx.getModelId();
        int size = formulas.size();
        Set<String> icSet = new HashSet<>(size);
        Set<String> changeTypeSet = new HashSet<>(8);
        Set<String> caseSet = new HashSet<>(formulas.size());
        // Bulk collection pass: parameter 0 is the case, 1 the change type (blank or None
        // skipped), 3 the shareholder; these sets feed the three batch lookups below.
        formulas.stream().forEach(s -> {
            caseSet.add(s.getParamList().get(0).toString());
            String changetype = s.getParamList().get(1).toString();
            if (!(StringUtil.isEmpty(changetype) || InvChangeType.None.name().equals(changetype))) {
                changeTypeSet.add(changetype);
            }
            icSet.add(s.getParamList().get(3).toString());
        });
        caseMap = getCaseMap(caseSet);
        changeTypeMap = getChangeTypeMap(changeTypeSet);
        icMap = getIcMap(icSet);

        // Conditions are kept in insertion order before getQfilters turns them into filters. Any
        // unresolved parameter records an InvalidParamException naming its 1-based position (case
        // 1, shareholder 4, investee 5, currency 6) and skips that formula's query.
        for (Formula formula : formulas) {
            LinkedHashMap<String, Object> contionds = new LinkedHashMap<>(8);
            contionds.put("model", modelId);
            Object id = caseMap.get(formula.getParamList().get(0).toString());
                if(id == null){
                    formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 1)));
                    continue;
                }
                contionds.put("sharecase", id);
            id = icMap.get(formula.getParamList().get(3).toString());
            if(id == null ){
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 4)));
                continue;
            }
            contionds.put("shareholder", id);

            String modelnumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(modelnumber, formula.getParamList().get(4).toString());
            if (IDNumberTreeNode.NotFoundTreeNode == invest) {
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 5)));
                continue;
            }
            contionds.put("investeecompany", invest.getId());
            // A blank or None change type adds no change-type condition, so records of every
            // change type are summed.
            String changetype = formula.getParamList().get(1).toString();
            if (!(StringUtil.isEmpty(changetype) || InvChangeType.None.name().equals(changetype))) {
                Set<Long> types = changeTypeMap.get(formula.getParamList().get(1).toString());
                contionds.put("invchangetype", types);
            }

            ParamItem currency = formula.getParamList().get(5);
            IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(modelnumber, currency.toString());
            contionds.put("holderec", cur.getId());
            if (IDNumberTreeNode.NotFoundTreeNode == cur) {
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]), 6)));
                continue;
            }
            List<QFilter> filters = getQfilters(contionds);

            ParamItem startdate = formula.getParamList().get(6);
            ParamItem enddate = formula.getParamList().get(7);

            // Start and end dates (parameters 7 and 8) are each optional and inclusive, so either
            // bound alone gives an open-ended range.
            if (!StringUtil.isEmpty(startdate.toString())) {
                filters.add(new QFilter("investdate", ">=", startdate.toDate()));
            }

            if (!StringUtil.isEmpty(enddate.toString())) {
                filters.add(new QFilter("investdate", "<=", enddate.toDate()));
            }
            DynamicObjectCollection ds = QueryServiceHelper.query(this.getClass().getName(),
                    "bcm_invsharerela", "investamount", filters.toArray(new QFilter[]{})
                    , "investdate asc");
            // Amounts are added from zero, e.g. rows of 100 and 50 give 150.
            if (ds.size() > 0) {
                BigDecimal result = ds.stream().map(s -> s.getBigDecimal("investamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                kvMap.put(formula.getKey(), result);
            }
        }

        // Every formula is filled back, including those skipped above, with the value stored for
        // its key or null.
        formulas.forEach(e -> {
            Map<String, Object> result = new HashMap<>();
            result.put(e.getKey(), kvMap.get(e.getKey()));
            e.fillBack(result);
        });

    }

    @Override
    protected void initFormula() {

    }
}
