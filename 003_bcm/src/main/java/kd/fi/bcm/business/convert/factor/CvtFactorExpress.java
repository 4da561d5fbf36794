/*
 * Builds a formula string from factors while keeping each factor in a map keyed by its output
 * text. Operators are concatenated in call order with no brackets, so new
 * CvtFactorExpress(a).add(b).multiply(c) yields a+b*c in terms of each factor's output.
 */
package kd.fi.bcm.business.convert.factor;

import java.util.HashMap;
import java.util.Map;

/**
 * description: 表间转换因子组成的表达式
 */
public class CvtFactorExpress {
    /**
     * Factors with the same output replace one another here, while the formula still receives the
     * text again.
     */
    private Map<String, CvtFactor> factors = new HashMap<>(16);

    private String formula;

    public CvtFactorExpress(CvtFactor first) {
        factors.put(first.output() , first);
        formula = first.output();
    }

    /**
     * Starts from raw text with no factors registered.
     */
    public CvtFactorExpress(String formula) {
        this.formula = formula;
    }

    public CvtFactorExpress add(CvtFactor f) {
        factors.put(f.output() , f);
        append2Formula(f, "+");
        return this;
    }

    /**
     * Concatenates the factor with no operator, so any operator before it must come from addSign.
     */
    public CvtFactorExpress append(CvtFactor f) {
        factors.put(f.output() , f);
        append2Formula(f);
        return this;
    }



    /**
     * Registers a factor without touching the formula; addSign does the reverse and changes only
     * the text.
     */
    public void appendOnlyFactor(CvtFactor f) {
        factors.put(f.output() , f);
    }

    public CvtFactorExpress subtract(CvtFactor f) {
        factors.put(f.output() , f);
        append2Formula(f, "-");
        return this;
    }

    public CvtFactorExpress multiply(CvtFactor f) {
        factors.put(f.output() , f);
        append2Formula(f, "*");
        return this;
    }

    public CvtFactorExpress divide(CvtFactor f) {
        factors.put(f.output() , f);
        append2Formula(f, "/");
        return this;
    }

    public CvtFactorExpress addSign(String sign) {
        this.formula += sign;
        return this;
    }


    public Map<String, CvtFactor> getFactors() {
        return factors;
    }

    private void append2Formula(CvtFactor f, String oprt) {
        formula += oprt + f.output();
    }

    private void append2Formula(CvtFactor f) {
        formula += f.output();
    }

    public String getFormula() {
        return formula;
    }
}
