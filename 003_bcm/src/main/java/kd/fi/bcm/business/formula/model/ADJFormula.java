package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Description: ADJ(科目,行业项目.过程项目,科目,(行业项目.过程项目,(行业项目.过程项目,[公司(IC00001).币别(CNY).一致性规则(Y).年(2022).期间(2).场景(预算办文).版本(多部门).工作类型(总部),公司(IC00001).币别(CNY).一致性规则(Y).年(2021).期间(2).场景(预算办文).版本(多部门).工作类型(总部)],YTD))
 */
public class ADJFormula extends Formula {

    /**
     * Computed once by getKey and then reused, so parameters changed afterwards are not reflected
     * in the key.
     */
    private String key;

    @Override
    public void fillBack(Map<String, Object> result) {
        /* we know do not need to override this method, becase we used function 'fillBack(Object value)' instead of 'fillBack(Map<String, Object> result)',
        * this method is only to maintain the integrity of inheritance */
    }

    /**
     * Used instead of the map-based fillBack; the caller supplies the value directly.
     */
    public void fillBack(Object value){
        setValue(value);
    }

    @Override
    public String getKey() {
        if (key != null) {
            return key;
        }

        // Keeps the second dot-separated segment of each parameter, e.g. "A.B.C" gives "B"; a
        // parameter with no dot throws ArrayIndexOutOfBoundsException.
        List<String> list = Lists.transform(getParamList(), p -> p.toString().split("\\.")[1]);
        // Segments are joined with "|", e.g. "B|D".
        key = Joiner.on("|").join(list);
        return key;
    }

    @Override
    public String getName() {
        return "ADJ";
    }
}
