/*
 * Evaluates a multi-value dataset. Each of its rows either points straight at a single-value
 * dataset (formulatype "1") or holds a formula over single-value dataset numbers. getFormulaMap
 * reads those rows, collects every single-value dataset they need and builds their formulas
 * through modelHandler. getResult evaluates these formulas in one batch, masks any without member
 * permission as "NaN", and then computes the formula rows from the single values. Both methods
 * share the instance maps, so getFormulaMap has to run before getResult on the same object.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * 多值数据集
 */
public class MultipleValueDataSet implements IDataSet {

    /**
     * 数据集id
     */
    private Long dataSetId;

    /**
     * Calculation service used both to parse row formulas and to batch-evaluate the single-value
     * formulas.
     */
    private CalculateService service;

    private boolean isWithName;

    /**
     * 单值数据集 key：单值数据集编码 value：多值行编码(number)
     */
    private Map<String, String> singleNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 多维公式数组 key：编码(number) value：公式
     */
    private Map<String, String> numberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * id：编码(number)
     */
    private Map<Long, String> idNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Model that referenced single datasets must come from (matched against datasrcid), and
     * against which member permissions are checked.
     */
    private Long dataSetModelId;

    /**
     * Maps a single dataset number to its evaluated value, or to "NaN" when permission is missing;
     * the engine in calculate reads formula variables from it.
     */
    private Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(16);


    public MultipleValueDataSet(Long dataSetId, Long modelId, boolean isWithName) {
        this.dataSetId = dataSetId;
        this.isWithName = isWithName;
        this.dataSetModelId = modelId;
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        this.service = new CalculateService(ctx);
    }

    /**
     * 获取所引用单值数据集的取数公式
     *
     * @return Map<Long, String> 单值数据集ID：单值公式
     */
    @Override
    public Map<Long, String> getFormulaMap() {
        // getSingleDataSetId has to run first, because it refills numberMap, which
        // getSingleDataSetIdFormFormula parses; both add into the same id set. With no ids an
        // empty map is returned and idNumberMap is left unchanged.
        Map<Long, String> returnMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> singleIds = getSingleDataSetId();
        this.getSingleDataSetIdFormFormula(singleIds);
        if (CollectionUtils.isEmpty(singleIds)) {
            return returnMap;
        }
        String selectIds = "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,"
            + "value,defvalue,orderby,groupby,top,dataset.id,dataset.number,asc";
        List<DynamicObject> singleDys = QueryServiceHelper.query("fidm_dataset_single",
            selectIds, new QFilter[] {new QFilter("id", "in", singleIds)});
        // idNumberMap lets getResult turn each single dataset id back into its number.
        singleDys.forEach(dy -> this.idNumberMap.put(dy.getLong("dataset.id"), dy.getString("dataset.number")));
        returnMap.putAll(modelHandler(singleDys, this.isWithName));
        return returnMap;
    }

    /**
     * Adds the ids of single datasets that formula rows name as variables. Numeric literals and
     * numbers already referenced directly are skipped. The remaining numbers are matched against
     * this model, and the only check is that the row count equals their count. Example: a formula
     * S1+S2 needs S1 and S2; if only S1 exists in the model, the counts 1 and 2 differ and an
     * exception is thrown.
     */
    private void getSingleDataSetIdFormFormula(Set<Long> singleIds) {
        Set<String> allNumbers = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, String> entry : this.numberMap.entrySet()) {
            FelNode node = this.service.getCalculateEngine().getBigfel().parse(entry.getValue());
            getVarsFormNode(node, allNumbers);
        }
        Set<String> needNumbers = allNumbers.stream()
                .filter(number -> !NumberUtils.isNumber(number) && !singleNumberMap.containsKey(number)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(needNumbers)) {
            return;
        }
        QFilter filter = new QFilter("dataset.number", "in", needNumbers).and(new QFilter("datasrcid", "=", this.dataSetModelId));
        DynamicObjectCollection singleDys = QueryServiceHelper.query("fidm_dataset_single", "id", new QFilter[] {filter});
        if (!CollectionUtils.isEmpty(singleDys) && Objects.equals(needNumbers.size(), singleDys.size())) {
            singleIds.addAll((Collection) singleDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
            return;
        }
        throw new KDBizException(ResManager.loadKDString("存在无法解析单值数据集编码。", "MultipleValueDataSet1", "fi-bcm-business", new Object[0]));
    }

    /**
     * numberMap is replaced on each call, while singleNumberMap is only ever added to.
     */
    private Set<Long> getSingleDataSetId() {
        QFilter qfilter = new QFilter("dataset", "=", this.dataSetId);
        String selectPro = "id,single,number,formulatype"
            + ",formulatext,dataset,dataset.discmodel.id,dataset.discmodel.modelsourcetype";
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_dataset_multivalue",
            selectPro, new QFilter[] {qfilter});
        Set<Long> singleIds = Sets.newHashSetWithExpectedSize(dys.size());
        this.numberMap = Maps.newHashMapWithExpectedSize(dys.size());
        for (DynamicObject dy : dys) {
            if (Objects.equals("1", dy.get("formulatype"))) {
                singleIds.add(dy.getLong("single"));
                // Keyed by formulatext, which on direct rows holds the single dataset number, so
                // that results can be reported under the multi-value row number.
                this.singleNumberMap.put(dy.getString("formulatext"), dy.getString("number"));
            } else {
                this.numberMap.put(dy.getString("number"), dy.getString("formulatext"));
            }
        }
        return singleIds;
    }

    /**
     * Depth-first walk that adds the text of every variable node. Children write into the same
     * set, so the addAll brings in nothing new, and null nodes are ignored.
     */
    private Set<String> getVarsFormNode(FelNode node, Set<String> result) {
        if (!Objects.isNull(node) && node instanceof VarAstNode) {
            result.add(node.getText());
        }
        if (!Objects.isNull(node) && !Objects.isNull(node.getChildren())) {
            for (FelNode s : node.getChildren()) {
                result.addAll(getVarsFormNode(s, result));
            }
        }
        return result;
    }

    /**
     * Every formula is registered before the one batchCalculate and read only after it, keyed by
     * its id as a string. Permission is checked per formula against dataSetModelId.
     */
    @Override
    public Object getResult(Map<Long, String> formulaMap) {
        Set<Long> noPermIds = Sets.newHashSetWithExpectedSize(16);
        Map<String, ExpressStatus> es = Maps.newHashMapWithExpectedSize(formulaMap.size());
        for (Map.Entry<Long, String> entry : formulaMap.entrySet()) {
            ExpressStatus expressStatus = this.service.addCalculateExpress4Book(entry.getValue(), "A1");
            es.put(entry.getKey().toString(), expressStatus);
            if (!checkPerm(entry.getValue(), this.dataSetModelId)) {
                // 没权限时记录下来，后续取值时置为NaN
                noPermIds.add(entry.getKey());
            }
        }
        this.service.batchCalculate();

        for (Map.Entry<Long, String> entry : formulaMap.entrySet()) {
            // The value is still read for entries without permission, but it is then replaced by
            // "NaN".
            Object value = this.service.evalExpress(es.get(entry.getKey().toString()));
            if (noPermIds.contains(entry.getKey())) {
                this.valueMap.put(this.idNumberMap.get(entry.getKey()), "NaN");
            } else {
                this.valueMap.put(this.idNumberMap.get(entry.getKey()), value);
            }
        }
        Map<Object, Object> returnMap = Maps.newHashMapWithExpectedSize(this.valueMap.size());
        for (Map.Entry<String, Object> entry : this.valueMap.entrySet()) {
            // Single datasets reached only through formula variables have no row number, so they
            // stay out of the result and only feed calculate.
            String number = this.singleNumberMap.get(entry.getKey());
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            returnMap.put(number, entry.getValue());
        }
        // Formula row results are added last, so one replaces a direct row result stored under the
        // same number.
        returnMap.putAll(calculate(!CollectionUtils.isEmpty(noPermIds)));
        return returnMap;
    }

    /**
     * Any missing permission rejects all formula rows at once, even those that do not use the
     * masked value; if there are no formula rows it has no effect. Each formula reads its
     * variables by single dataset number from valueMap. An EvalException is rethrown as
     * KDBizException with the same message.
     */
    private Map<String, Object> calculate(boolean exitNoPerm) {
        if (exitNoPerm && !numberMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前数据集存在无权成员。", "IDataSet_1", "fi-bcm-business", new Object[0]));
        }
        CalculateEngine engine = CalculateEngine.engine(this.valueMap::get);
        Map<String, Object> resultCals = Maps.newHashMapWithExpectedSize(16);
        try {
            for (Map.Entry<String, String> entry : this.numberMap.entrySet()) {
                Object value = engine.calculate(entry.getValue());
                resultCals.put(entry.getKey(), value);
            }
        } catch (EvalException e) {
            throw new KDBizException(e.getMessage());
        }
        return resultCals;
    }

    /**
     * Intentionally empty: this dataset does not use the set of dimensions that have all members.
     */
    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        //do nothing
    }


}
