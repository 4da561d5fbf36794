/*
 * Keys a Gev formula by joining its parameters with '#', so parameters a and b give "a#b".
 * fillBack reads the result map under that key, or the overload accepts any Object directly.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.util.Map;

/**
 * 拓展维获取成员
 * Gev(I:F1:MP01:DEBT,{U1:F7:TRAN:CREDIT},1,1) * gev(I:F1:MP01:DEBT,RELATED)
 * {} 表示可以为空 gev()
 */
public class GevFormula extends Formula {
    @Override
    public void fillBack(Map<String, Object> result) {
        setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return Joiner.on('#').join(getParamList());
    }

    @Override
    public String getName() {
        return FormulaEnum.Gev.name();
    }

    public void fillBack(Object value){
        setValue(value);
    }
}
