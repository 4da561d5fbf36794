/*
 * Creates factors whose type is fixed at creation. Each call returns an anonymous CvtFactor whose
 * getFactor gives the passed enum, built from ConvertUtil.copyArr of the parameters.
 */
package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * description: 表间转换因子生成工厂，按因子类型生成{@link CvtFactor}
 */
public class CvtFactorFactory {

    public static CvtFactor instance(CvtFactorEnum factorEnum, String... params) {
        final String[] copy = ConvertUtil.copyArr(params);
        return new CvtFactor(copy) {
            @Override
            public CvtFactorEnum getFactor() {
                return factorEnum;
            }
        };
    }

}
