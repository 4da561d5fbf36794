/*
 * Groups formulas into lists keyed by getName(), creating a list the first time a name is pushed
 * and appending formulas in push order. Callers read the groups back through pull, iteration or a
 * parallel stream. getFormulaMap builds a map from each pooled formula's UUID to its toString
 * text, and clear resets both structures.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * 公式池管理
 *
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {
    private Map<String, List<IFormula>> pool = new ConcurrentHashMap<>();
    private Map<String, Object> formulaMap = new HashMap<>();

    public void push(List<IFormula> formulas) {
        Objects.requireNonNull(formulas);
        formulas.forEach(f -> push(f));
    }

    public void push(IFormula formula) {
        check(formula.getName());
        // check has just made sure the list exists, so get cannot return null here.
        this.pool.get(formula.getName()).add(formula);
    }

    public Map<String, Object> getFormulaMap() {
        // The map is built only while it is empty, so formulas pushed after the first build are
        // missing until clear() runs. When two formulas share a UUID, the map keeps the text of
        // the last one.
        if (this.formulaMap.isEmpty()) {
            this.pool.values().stream().forEach(formulas -> {
                formulas.forEach(formula -> {
                    this.formulaMap.put(formula.getUUID(), formula.toString());
                });
            });
        }
        return this.formulaMap;
    }

    private void check(String formulaName) {
        if (!this.pool.containsKey(formulaName)) {
            this.pool.put(formulaName, new ArrayList<>());
        }
    }

    /**
     * 获取公式缓存池中指定公式集合
     *
     * @param formulaName
     */
    public List<IFormula> pull(String formulaName) {
        // Returns null, not an empty list, for a name that was never pushed.
        return this.pool.get(formulaName);
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return this.pool.entrySet().iterator();
    }

    public void clear() {
        this.pool.clear();
        this.formulaMap.clear();
    }

    public Stream<Map.Entry<String, List<IFormula>>> parallelStreamEntry() {
        return this.pool.entrySet().parallelStream();
    }

    public boolean isEmpty() {
        return this.pool.isEmpty();
    }
}
