/*
 * Evaluates formulas whose variables are single-value dataset numbers, and checks or inspects such
 * formulas against the datasets of a disclosure model. Values resolve through a CalculateEngine
 * whose resolver first reads valuemap. If the number is not cached but is listed in singleMap, the
 * resolver loads it through DataSetService and caches it; otherwise it yields zero. Callers run
 * initDataSet, register formulas with addWaitCals and optionally seed values with addValue before
 * calMultiDataSet. checkFormulaTextwhenCal replaces the engine, so initDataSet must run again
 * before real evaluation.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * 数据集计算工具类
 */
public class DataSetCalculateHelper {

    private CalculateEngine engine;
    /**
     * Cache of variable number to value, read first by the resolver and filled by addValue,
     * including values loaded lazily from datasets.
     */
    private Map<String, Object> valuemap = new HashMap<>(16);
    /**
     * Dataset id to dataset number; a variable is fetched from DataSetService only when its number
     * appears among the values here.
     */
    private Map<Long, String> singleMap = new HashMap<>(16);
    /**
     * Result key to formula text, evaluated by calMultiDataSet.
     */
    private Map<String, String> waitCals = new HashMap<>(16);
    /**
     * Result key to computed value; entries persist across calMultiDataSet calls and are not
     * emptied by clear.
     */
    private Map<String, Object> resultCals = new HashMap<>(16);


    /**
     * 初始化engine
     */
    public void initDataSet(Map<String, Object> params, DataSetService dataSetService, Map<String, String> dimDefaultMembers, Long chapterId) {
        engine = CalculateEngine.engine((number) -> {
            Object result = valuemap.get(number);
            if (Objects.nonNull(result)) {
                return result;
            }
            if (singleMap.containsValue(number)) {
                Long datasetId = getDatasetIdByNumber(number);
                // The loaded data is cast to BigDecimal and cached, so later references to the
                // same number reuse it until clear is called.
                Object sourceData = dataSetService.getDataByDataSet(datasetId, params, false, dimDefaultMembers, true, chapterId);
                addValue(number, (BigDecimal) sourceData);
                return sourceData;
            } else {
                // A variable that is neither cached nor listed in singleMap evaluates as zero
                // rather than failing.
                return BigDecimal.ZERO;
            }

        });
    }

    /**
     * 根据计算公式进行多次计算
     */
    public Map<String, Object> calMultiDataSet() {
        try {
            // An EvalException from any formula stops the loop and is rethrown as KDException;
            // results already computed stay in resultCals.
            for (Map.Entry<String, String> entry : waitCals.entrySet()) {
                Object value = engine.calculate(entry.getValue());
                resultCals.put(entry.getKey(), value);
            }
        } catch (EvalException e) {
            throw new KDException(e.getMessage());
        }
        return resultCals;
    }

    public void addValue(String key, BigDecimal value) {
        valuemap.put(key, value);
    }

    public void addWaitCals(Map<String, String> waitCals) {
        this.waitCals.putAll(waitCals);
    }

    public void addValue(Map<String, Object> valueMap) {
        valuemap.putAll(valueMap);
    }

    private Long getDatasetIdByNumber(String number) {
        // Takes the first id whose number matches; if several ids share a number, HashMap
        // iteration order decides which one wins. No match gives 0.
        List<Long> list = singleMap.entrySet().stream().filter(s -> Objects.equals(s.getValue(), number)).map(s -> s.getKey()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return 0L;
        }
        return list.get(0);
    }

    public void clear() {
        // Only cached values are dropped; formulas, results and the engine are kept.
        valuemap.clear();
    }

    /**
     * 获取表达式中包含的数据集
     */
    public Map<Long, String> getExpressionNeeds(String formulatext, Long discmodel, CalculateService service) {
        // Only datasets of type "1" in the given disclosure model are candidates, loaded once and
        // indexed both by id and by number.
        QFilter qf = new QFilter("dataset.discmodel", "=", discmodel).and("dataset.type", "=", "1");
        Collection<DynamicObject> singleds = DMDataReader.getSingleDSs(new QFilter[]{qf});
        Map<Long, String> idnumbermaps = new HashMap<>(singleds.size());
        Map<String, Long> numberidmaps = new HashMap<>(singleds.size());
        Set<Long> resultdatasetids = new HashSet<>(16);
        singleds.forEach(s -> {
            idnumbermaps.put(s.getLong("dataset.id"), s.getString("dataset.number"));
            numberidmaps.put(s.getString("dataset.number"), s.getLong("dataset.id"));
        });
        //解析所有的变量
        resultdatasetids.addAll(getAllVars(formulatext, service, numberidmaps));
        return idnumbermaps.entrySet().stream().filter(s -> resultdatasetids.contains(s.getKey())).collect(Collectors.toMap(s -> s.getKey(), s -> s.getValue()));
    }

    /**
     * 检查公式和单值编码
     */
    public void checkFormulaTextwhenCal(String formulatext, Long discmodel) {
        QFilter qf = new QFilter("dataset.discmodel", "=", discmodel).and("dataset.type", "=", "1");
        Collection<DynamicObject> singleds = DMDataReader.getSingleDSs(new QFilter[]{qf});
        Map<String, Long> numberidmaps = new HashMap<>(singleds.size());
        singleds.forEach(s -> numberidmaps.put(s.getString("dataset.number"), s.getLong("dataset.id")));
        //解析所有的变量
        engine = CalculateEngine.engine((number) -> "");
        checkAllVars(formulatext, numberidmaps);
    }

    private void checkAllVars(String expression, Map<String, Long> numberidmaps) {
        FelNode node;
        try {
            node = engine.parse(expression);
        } catch (Exception e) {
            // Any parse failure, whatever its cause, is reported as one localized business error.
            throw new KDBizException(ResManager.loadKDString("数据集计算公式无法解析，请检查数据集设置。", "DataSetCalcluateHelper_1", "fi-bcm-business", new Object[0]));
        }
        checkVarsFormNode(node, numberidmaps);
    }

    private void checkVarsFormNode(FelNode node, Map<String, Long> numberidmaps) {
        if (Objects.isNull(node)) {
            return;
        }
        // The depth-first walk stops at the first variable whose text is not a dataset number and
        // names it in the error; other nodes are only descended into.
        if (node instanceof VarAstNode) {
            if (!numberidmaps.containsKey(node.getText())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单值编码%s不存在请重新输入。", "DataSetCalcluateHelper_0", "fi-bcm-business", new Object[0]), node.getText()));
            }
        }
        if (Objects.nonNull(node.getChildren())) {
            for (FelNode s : node.getChildren()) {
                checkVarsFormNode(s, numberidmaps);
            }
        }
    }


    private Set<Long> getAllVars(String expression, CalculateService service, Map<String, Long> numberidmaps) {
        FelNode node = service.getCalculateEngine().getBigfel().parse(expression);
        Set<Long> result = new HashSet<>(16);
        return getVarsFormNode(node, numberidmaps, result);
    }

    private Set<Long> getVarsFormNode(FelNode node, Map<String, Long> numberidmaps, Set<Long> result) {
        // Variables that match no dataset number are skipped silently; matches accumulate into the
        // shared result set that the recursion returns.
        if (!Objects.isNull(node) && node instanceof VarAstNode) {
            if (numberidmaps.containsKey(node.getText())) {
                result.add(numberidmaps.get(node.getText()));
            }
        }
        if (!Objects.isNull(node) && (!Objects.isNull(node.getChildren()))) {
            for (FelNode s : node.getChildren()) {
                result.addAll(getVarsFormNode(s, numberidmaps, result));
            }
        }
        return result;
    }
}
